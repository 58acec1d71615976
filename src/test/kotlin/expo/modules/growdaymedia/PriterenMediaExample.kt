// The start: Robolectric plays the app around the module, and prints what each call gives.
package expo.modules.growdaymedia

import android.app.Activity
import android.content.ContentValues
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.ImageView
import device.media.MediaProvider
import expo.modules.kotlin.AppContext
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The run prints instead of asserting, so its output shows what each PriterenMedia call resolves
 * with against the stub host.
 */
@RunWith(RobolectricTestRunner::class)
class PriterenMediaExample {
    @Test
    fun run() {
        val host = startApp()
        val overlay = host.currentActivity!!.window.decorView.findViewWithTag<ImageView>("priteren-launch-screen")
        // The hide call runs twice, so the second line shows what a call gives once the overlay is
        // already out of the view tree.
        repeat(2) {
            val before = overlay.parent != null
            val result = host.callAsync("PriterenMedia", "hideLaunchScreen")
            println("hideLaunchScreen() -> $result; overlay shown before: $before, after: ${overlay.parent != null}")
        }
        // Paths come from the comma-separated system property files; empty pieces are filtered
        // out, so with the property unset nothing is scanned.
        for (path in System.getProperty("files", "").split(',').filter { it.isNotEmpty() }) {
            val uri = scan(host, File(path))
            // The inserted URI ends in the new row's id, and that id is what the module's calls
            // take.
            val id = uri.lastPathSegment
            // The provider answers getType with the mime type it guessed from the file name at
            // insert, so the video flag follows the file's extension.
            val isVideo = host.reactContext!!.contentResolver.getType(uri)!!.startsWith("video/")
            println("details($id, $isVideo) -> ${host.callAsync("PriterenMedia", "details", id, isVideo)}")
            val thumbnail = host.callAsync("PriterenMedia", "thumbnail", id, isVideo, 256.0) as String
            // Only the bounds are decoded, so the thumbnail's size is printed without loading its
            // pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(Uri.parse(thumbnail).path, bounds)
            println("thumbnail($id, $isVideo, 256) -> $thumbnail, ${bounds.outWidth}x${bounds.outHeight}")
        }
        // The run expects id 999 to have no row; the rejection is printed rather than ending the
        // run.
        try {
            host.callAsync("PriterenMedia", "details", "999", false)
        } catch (e: IllegalArgumentException) {
            println("details(999, false) -> error: ${e.message}")
        }
    }
}

// The app's part: its activity, with the launch overlay, is current; the device serves "media".
fun startApp(): AppContext {
    // Registering the stub under the MediaStore authority makes the module's content resolver
    // calls reach it.
    Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val overlay = ImageView(activity).apply { tag = "priteren-launch-screen" }
    overlay.setImageDrawable(ColorDrawable(Color.BLUE))
    (activity.window.decorView as ViewGroup).addView(overlay)
    // The activity is made current by hand, as the host app would; the module test shows
    // hideLaunchScreen still resolves with null once it is cleared.
    return AppContext(activity.applicationContext).apply { currentActivity = activity }
}

// Adds a file to the media provider as the device's scanner would.
fun scan(host: AppContext, file: File): Uri = host.reactContext!!.contentResolver.insert(
    MediaStore.Files.getContentUri("external"),
    ContentValues().apply { put(MediaStore.MediaColumns.DATA, file.path) },
)!!
