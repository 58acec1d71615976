/*
 * Exposes three asynchronous functions to JavaScript through an Expo module named PriterenMedia.
 * hideLaunchScreen runs on the main queue, finds an ImageView in the current activity's decor view
 * by the companion object's tag, and detaches it. details looks up a MediaStore row by id and
 * returns its file URI, name, size, millisecond timestamps and, for images, date EXIF tags.
 * thumbnail writes JPEG thumbnails into a cache directory keyed by id and size, reuses them, and
 * prunes that directory on every call.
 */
package expo.modules.growdaymedia

import android.content.ContentUris
import android.graphics.Bitmap
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import android.view.ViewGroup
import android.widget.ImageView
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.IOException

class PriterenMediaModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("PriterenMedia")

        // Returns null quietly when there is no activity, window or tagged view, so repeated calls
        // do nothing; the main queue is needed because it edits the view hierarchy.
        AsyncFunction("hideLaunchScreen") {
            val activity = appContext.currentActivity ?: return@AsyncFunction null
            val decorView = activity.window?.decorView ?: return@AsyncFunction null
            val overlay = decorView.findViewWithTag<ImageView>(LAUNCH_SCREEN_TAG)
                ?: return@AsyncFunction null
            (overlay.parent as? ViewGroup)?.removeView(overlay)
            // Clearing the drawable after detaching drops the view's hold on the launch image.
            overlay.setImageDrawable(null)
        }.runOnQueue(Queues.MAIN)

        // The id is a MediaStore row id as a decimal string; it is matched in the Files table, so
        // isVideo only chooses the content URI and whether EXIF is read.
        AsyncFunction("details") { id: String, isVideo: Boolean ->
            val context = requireNotNull(appContext.reactContext)
            val resolver = context.contentResolver
            val projection = arrayOf(
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns.DATE_MODIFIED,
            )
            // A null cursor and a missing row both end in the same "File no longer available"
            // error.
            resolver.query(
                MediaStore.Files.getContentUri("external"),
                projection,
                "${MediaStore.Files.FileColumns._ID}=?",
                arrayOf(id),
                null,
            )?.use { cursor ->
                if (!cursor.moveToFirst()) throw IllegalArgumentException("File no longer available")

                val uri = ContentUris.withAppendedId(
                    if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    id.toLong(),
                )
                val exif = mutableMapOf<String, String>()
                if (!isVideo) {
                    resolver.openInputStream(uri)?.use { input ->
                        try {
                            // Only the three date tags are copied, and absent tags are skipped, so
                            // the map can be empty.
                            val metadata = ExifInterface(input)
                            for (name in listOf(
                                ExifInterface.TAG_DATETIME_ORIGINAL,
                                ExifInterface.TAG_DATETIME_DIGITIZED,
                                ExifInterface.TAG_DATETIME,
                            )) {
                                metadata.getAttribute(name)?.let { exif[name] = it }
                            }
                        } catch (_: IOException) {
                            // Unreadable EXIF data leaves the map with whatever was collected.
                        }
                    }
                }

                // Columns are read by their position in the projection. DATE_ADDED and
                // DATE_MODIFIED are in seconds, so 1700000000 becomes 1.7e12 milliseconds.
                mapOf(
                    "uri" to Uri.fromFile(File(cursor.getString(0))).toString(),
                    "fileName" to cursor.getString(1),
                    "fileSize" to cursor.getLong(2).toDouble(),
                    "creationTime" to cursor.getLong(3) * 1000.0,
                    "modificationTime" to cursor.getLong(4) * 1000.0,
                    "exif" to exif,
                )
            } ?: throw IllegalArgumentException("File no longer available")
        }

        AsyncFunction("thumbnail") { id: String, isVideo: Boolean, size: Double ->
            val context = requireNotNull(appContext.reactContext)
            val dir = context.cacheDir.resolve("priteren-picker-thumbs").apply { mkdirs() }
            // Truncating the size means id "42" at size 256.7 gives "42-256.jpg"; a non-numeric id
            // throws from toLong.
            val target = dir.resolve("${id.toLong()}-${size.toLong()}.jpg")
            // A cached file is reused without decoding the media again.
            if (!target.exists()) {
                val uri = ContentUris.withAppendedId(
                    if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    id.toLong(),
                )
                // From Android Q the thumbnail is requested at size by size; older versions use
                // MINI_KIND and ignore size.
                val thumbnail = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    context.contentResolver.loadThumbnail(uri, Size(size.toInt(), size.toInt()), null)
                } else {
                    @Suppress("DEPRECATION")
                    if (isVideo) {
                        MediaStore.Video.Thumbnails.getThumbnail(
                            context.contentResolver,
                            id.toLong(),
                            MediaStore.Video.Thumbnails.MINI_KIND,
                            null,
                        )
                    } else {
                        MediaStore.Images.Thumbnails.getThumbnail(
                            context.contentResolver,
                            id.toLong(),
                            MediaStore.Images.Thumbnails.MINI_KIND,
                            null,
                        )
                    }
                } ?: throw IllegalArgumentException("Thumbnail unavailable")
                try {
                    target.outputStream().use { output ->
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, output)
                    }
                } finally {
                    // The recycle call in the finally block frees the bitmap even if writing the
                    // JPEG fails.
                    thumbnail.recycle()
                }
            }
            // Touching the modification time marks the file as most recently used, so the pruning
            // below sorts it first.
            target.setLastModified(System.currentTimeMillis())
            // Keep at most 128 recent thumbnails, none older than an hour, within 16 MiB.
            dir.listFiles()
                ?.sortedByDescending { it.lastModified() }
                ?.let { files ->
                    var retained = 0L
                    // The loop walks from newest to oldest and keeps a file only if it is among
                    // the first 128, under an hour old, and still fits the 16 MiB running total. A
                    // large file can be deleted while smaller, older ones after it are still kept.
                    files.forEachIndexed { index, file ->
                        val expired = System.currentTimeMillis() - file.lastModified() > 60 * 60 * 1000
                        if (index < 128 && !expired && retained + file.length() <= 16 * 1024 * 1024) {
                            retained += file.length()
                        } else {
                            file.delete()
                        }
                    }
                }
            Uri.fromFile(target).toString()
        }
    }

    private companion object {
        /**
         * This tag is the only way hideLaunchScreen locates the overlay view.
         */
        const val LAUNCH_SCREEN_TAG = "priteren-launch-screen"
    }
}
