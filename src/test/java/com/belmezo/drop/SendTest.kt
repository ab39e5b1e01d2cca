/*
 * Shares files through ShareActivity and follows them to the server started by startPc, checking
 * toasts, the finish notification and the bytes that arrive in its folder. start pairs with that
 * server's link and points the beacon settings at loopback. sent then runs SendService by hand and
 * waits for its finish notification. The cases cover plain sending, refusals before sending,
 * finding a moved PC, photo compression and no PC answering.
 */
package com.belmezo.drop

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.util.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import pc.PcStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SendTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var pc: PcStandIn

    @Before fun start() {
        pc = startPc()
        Pc.pair(app, pc.link())
        // The beacon goes to this machine only.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("find_broadcast", "127.0.0.1").putString("find_hotspot", "127.0.0.1").apply()
    }

    @After fun stop() = pc.stop()

    private fun share(vararg uris: Uri) {
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris.toList()))
        // setup runs the activity's handling of the share, which shows a toast and starts
        // SendService or MainActivity.
        Robolectric.buildActivity(ShareActivity::class.java, intent).setup()
    }

    /** Runs what the share started, as the host would, and gives the finish notification's title. */
    private fun sent(): String {
        val intent = shadowOf(app).nextStartedService
        // Robolectric only records started services, so the recorded intent is run through a
        // service built here.
        Robolectric.buildService(SendService::class.java, intent).create().startCommand(0, 1)
        val nm = app.getSystemService(NotificationManager::class.java)
        var done: Notification? = null
        // Polls with waitFor until notification id 2, the finish notification, has been posted.
        waitFor(60) { shadowOf(nm).getNotification(2)?.also { done = it } != null }
        return done!!.extras.getString(Notification.EXTRA_TITLE)!!
    }

    private fun arrived(name: String) = File(pc.folder.toFile(), name)

    @Test fun sharedFilesArriveAtThePc() {
        val a = media(app, "a.txt", "text/plain", "first file".toByteArray())
        // 700000 patterned bytes check that a longer body arrives whole and in order.
        val b = media(app, "b.bin", "application/octet-stream", ByteArray(700_000) { (it * 7).toByte() })
        share(a, b)
        assertEquals("Sending 2 files to your PC", ShadowToast.getTextOfLatestToast())
        assertEquals("Sent 2 files to the PC", sent())
        assertArrayEquals("first file".toByteArray(), arrived("a.txt").readBytes())
        assertArrayEquals(ByteArray(700_000) { (it * 7).toByte() }, arrived("b.bin").readBytes())
    }

    @Test fun shareNeedsAPairedPcAndFiles() {
        share()
        assertEquals("Nothing to send", ShadowToast.getTextOfLatestToast())
        // Nothing was started, so the queue of recorded services is empty.
        assertNull(shadowOf(app).nextStartedService)

        Pc.forget(app)
        share(media(app, "a.txt", "text/plain", "x".toByteArray()))
        assertEquals("Open Drop and scan your PC's code first", ShadowToast.getTextOfLatestToast())
        // With no saved Pc, the share opens MainActivity to pair instead of sending.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun movedPcIsFoundAgainByItsBeacon() {
        // The saved address no longer answers: the PC stand-in listens on 127.0.0.1 only.
        Pc.pair(app, "http://127.0.0.2:${pc.port}/?k=${pc.key}")
        share(media(app, "moved.txt", "text/plain", "found".toByteArray()))
        assertEquals("Sent 1 file to the PC", sent())
        assertArrayEquals("found".toByteArray(), arrived("moved.txt").readBytes())
        assertEquals("127.0.0.1", Pc.saved(app)!!.ip)
    }

    @Test fun photosAreCompressedWhenSwitchedOn() {
        val random = Random(1)
        val bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        // Random opaque noise compresses badly, so even at quality 100 the JPEG passes 300000
        // bytes and leaves room to shrink.
        bmp.setPixels(IntArray(640 * 480) { random.nextInt() or 0xFF000000.toInt() }, 0, 640, 0, 0, 640, 480)
        val original = File(app.cacheDir, "photo.jpg")
        original.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        ExifInterface(original).apply {
            setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:01 10:20:30")
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val bytes = original.readBytes()
        assertTrue(bytes.size > 300_000)

        share(media(app, "photo.jpg", "image/jpeg", bytes))
        assertEquals("Sent 1 file to the PC", sent())
        val got = arrived("photo.jpg")
        // The sent copy must be at most 85% of the original size, keep its original date tag and
        // arrive with normal orientation.
        assertTrue(got.length() <= bytes.size * 0.85)
        val exif = ExifInterface(got)
        assertEquals("2024:05:01 10:20:30", exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL))
        assertEquals(ExifInterface.ORIENTATION_NORMAL, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))

        Compress.setEnabled(app, false)
        // Clears the first finish notification, so sent waits for the second send's own.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        share(media(app, "plain.jpg", "image/jpeg", bytes))
        assertEquals("Sent 1 file to the PC", sent())
        // With compression off, the bytes arrive unchanged.
        assertArrayEquals(bytes, arrived("plain.jpg").readBytes())
    }

    @Test fun noPcAnsweringSaysSo() {
        pc.stop()
        share(media(app, "lost.txt", "text/plain", "x".toByteArray()))
        // With the server stopped and nothing answering, the finish title reports failure.
        assertEquals("Can't find your PC", sent())
    }
}
