// Stand-in for the device's media provider (authority "media"): one files table in SQLite behind
// the MediaStore Files, Images and Video URIs. A row is added from a real file, as the device's
// scanner would, by inserting its path as _data.
package device.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection

class MediaProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER, " +
                "date_added INTEGER, date_modified INTEGER, mime_type TEXT)",
        )
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val file = File(requireNotNull(values?.getAsString("_data")))
        val row = ContentValues().apply {
            put("_data", file.absolutePath)
            put("_display_name", file.name)
            put("_size", file.length())
            put("date_added", System.currentTimeMillis() / 1000)
            put("date_modified", file.lastModified() / 1000)
            put("mime_type", URLConnection.guessContentTypeFromName(file.name))
        }
        return ContentUris.withAppendedId(uri, db.insert("files", null, row))
    }

    /**
     * query ignores the URI and reads the whole files table, unlike the device's provider, which
     * limits Images and Video URIs to their media type and an item URI to its one row.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        db.query("files", projection, selection, args, null, null, order)

    // Files, Images and Video item URIs all end in the row's _ID.
    private fun column(uri: Uri, name: String) =
        db.query("files", arrayOf(name), "_id=?", arrayOf(ContentUris.parseId(uri).toString()), null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null }

    override fun getType(uri: Uri) = column(uri, "mime_type")

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File(column(uri, "_data") ?: throw FileNotFoundException(uri.toString())),
        ParcelFileDescriptor.MODE_READ_ONLY,
    )

    // An image answers "image/*" with itself. No video decoder runs here, so a video answers with
    // one plain frame of its own.
    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor? {
        if (getType(uri)?.startsWith("video/") != true) return super.openTypedAssetFile(uri, mimeTypeFilter, opts)
        val frame = File.createTempFile("frame", ".png", context!!.cacheDir)
        frame.outputStream().use {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val descriptor = ParcelFileDescriptor.open(frame, ParcelFileDescriptor.MODE_READ_ONLY)
        frame.delete()
        return AssetFileDescriptor(descriptor, 0, AssetFileDescriptor.UNKNOWN_LENGTH)
    }

    /**
     * update and delete always throw here, while the device's media provider changes or removes
     * the matching rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = throw UnsupportedOperationException()
}
