/*
 * Checks the PriterenMedia module's hideLaunchScreen, details and thumbnail through the stub host.
 * Each test starts the app lazily and, where it needs media, writes a real JPEG that addPhoto
 * registers with the stub provider so its row id can be passed to the module. The cache test seeds
 * the module's thumbnail folder under cacheDir with files of chosen size and age to see which ones
 * a thumbnail call keeps.
 */
package expo.modules.growdaymedia

import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.widget.ImageView
import java.awt.image.BufferedImage
import java.io.File
import java.io.RandomAccessFile
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PriterenMediaModuleTest {
    private val host by lazy { startApp() }
    private val photo = File.createTempFile("photo", ".jpg")

    private fun call(name: String, vararg args: Any?) = host.callAsync("PriterenMedia", name, *args)

    // A 64x48 JPEG with DateTimeOriginal (ExifInterface adds DateTime), added to the media provider.
    private fun addPhoto(): String {
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        ExifInterface(photo).apply {
            setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:06 07:08:09")
            saveAttributes()
        }
        return scan(host, photo).lastPathSegment!!
    }

    @Test
    fun hideLaunchScreenRemovesTheOverlayOnce() {
        val overlay = host.currentActivity!!.window.decorView.findViewWithTag<ImageView>("priteren-launch-screen")
        assertNull(call("hideLaunchScreen"))
        assertNull(overlay.parent)
        assertNull(overlay.drawable)
        // A second call and a call with no current activity must both resolve with null rather
        // than throw.
        assertNull(call("hideLaunchScreen"))
        host.currentActivity = null
        assertNull(call("hideLaunchScreen"))
    }

    @Test
    fun detailsOfAPhotoAndOfAMissingId() {
        val id = addPhoto()
        val details = call("details", id, false) as Map<*, *>
        assertEquals(Uri.fromFile(photo).toString(), details["uri"])
        assertEquals(photo.name, details["fileName"])
        assertEquals(photo.length().toDouble(), details["fileSize"])
        assertEquals(System.currentTimeMillis().toDouble(), details["creationTime"] as Double, 2000.0)
        // The provider stores date_modified in whole seconds, so the expected time is the file's
        // millis cut to a second, as 12345 becomes 12000.0.
        assertEquals(photo.lastModified() / 1000 * 1000.0, details["modificationTime"])
        // DateTimeDigitized is not in the file, so it is left out.
        val time = "2024:05:06 07:08:09"
        assertEquals(mapOf("DateTimeOriginal" to time, "DateTime" to time), details["exif"])
        // Flagged as a video, the same photo id yields an empty exif map.
        assertEquals(emptyMap<String, String>(), (call("details", id, true) as Map<*, *>)["exif"])
        val missing = assertThrows(IllegalArgumentException::class.java) { call("details", "999", false) }
        assertEquals("File no longer available", missing.message)
    }

    @Test
    fun thumbnailIsAJpegCachedByIdAndSize() {
        val id = addPhoto()
        val target = File(host.reactContext!!.cacheDir, "priteren-picker-thumbs/$id-32.jpg")
        // Size 32.7 gives a file named with 32, so the size is cut to a whole number; the 64x48
        // photo scales to 32x24, keeping its aspect.
        val uri = call("thumbnail", id, false, 32.7)
        assertEquals(Uri.fromFile(target).toString(), uri)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(target.path, bounds)
        assertEquals("image/jpeg 32x24", "${bounds.outMimeType} ${bounds.outWidth}x${bounds.outHeight}")
        target.writeText("cached")
        target.setLastModified(0)
        // The overwritten, aged file comes back with the same URI and its content untouched, yet
        // its modification time is set to now.
        assertEquals(uri, call("thumbnail", id, false, 32.7))
        assertEquals("cached", target.readText())
        assertTrue(target.lastModified() > System.currentTimeMillis() - 60_000)
        assertThrows(NumberFormatException::class.java) { call("thumbnail", "abc", false, 200.0) }
    }

    @Test
    fun thumbnailCacheKeepsTheNewest128WithinAnHourAnd16MiB() {
        val id = addPhoto()
        val dir = File(host.reactContext!!.cacheDir, "priteren-picker-thumbs").apply { mkdirs() }
        fun cached(name: String, age: Long, size: Long) = File(dir, name).apply {
            RandomAccessFile(this, "rw").use { it.setLength(size) }
            setLastModified(System.currentTimeMillis() - age)
        }
        val large = cached("large", 60_000, 16L * 1024 * 1024)
        val small = cached("small", 120_000, 1)
        val expired = cached("expired", 61 * 60_000, 1)
        call("thumbnail", id, false, 100.0)
        // large is newer than small, yet it must go while small stays, so the 16 MiB limit is not
        // met by dropping only the oldest files.
        assertFalse(large.exists() || expired.exists())
        assertTrue(small.exists())
        repeat(130) { cached("$it", 1_000L + it * 10, 1) }
        call("thumbnail", id, false, 100.0)
        // The folder holds 132 files: the thumbnail, small and 130 one-byte files aged 1000 ms
        // plus 10 ms per index; keeping the newest 128 leaves the refreshed thumbnail and files 0
        // to 126, so 127, 128, 129 and small go.
        assertEquals(128, dir.list()!!.size)
        assertTrue(File(dir, "126").exists())
    }
}
