/*
 * Drives MainActivity through its buttons and switches and checks effects beyond the screen:
 * started activities and services, the saved Pc, Outbox, Compress settings and a live
 * ReceiveServer reached over HTTP. Each test gets an activity set up in open, and close pauses,
 * stops and destroys it, which also stops any server. Scanner and picker answers are fed back
 * through answer, and links to the server come from clicking Files.
 */
package com.belmezo.drop

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import java.net.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var activity: MainActivity
    private val link = "http://127.0.0.1:8787/?k=0123456789abcdef01234567"

    @Before fun open() {
        activity = controller.setup().get()
    }

    @After fun close() {
        controller.pause().stop().destroy()
        // Outbox keeps its files beyond the activity, so whatever a test offered is removed to
        // keep the next test's count at zero.
        Outbox.remove(Outbox.list().map { it.name })
    }

    private fun views() = views(activity.window.decorView)

    private fun find(text: String) = views().first { it is TextView && it.text.toString() == text } as TextView
    private fun shown(text: String) = views().any { it is TextView && it.isShown && it.text.toString() == text }

    /** Clicks the button, then answers the activity that it asked for as the scanner or the picker would. */
    private fun answer(button: String, result: Intent): Intent {
        find(button).performClick()
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, result)
        return asked
    }

    private fun picked(vararg uris: Uri) = Intent().apply {
        // The first uri creates the ClipData and the rest are added to it, so at least one uri
        // must be passed.
        clipData = ClipData.newRawUri("", uris[0]).also { c -> uris.drop(1).forEach { c.addItem(ClipData.Item(it)) } }
    }

    /** The owner page's link, as Files opens it. */
    private fun files() = find("Files").let {
        it.performClick()
        // Files starts a view intent for ReceiveServer.localUrl. With no server running nothing is
        // started and !! throws; the link's port is the server's port.
        shadowOf(activity).nextStartedActivity.data!!
    }

    private fun port() = files().port

    @Test fun scannedLinkPairsAndForgetUnpairs() {
        val asked = answer("Scan PC's code", Intent().putExtra("SCAN_RESULT", link))
        assertEquals("com.google.zxing.client.android.SCAN", asked.action)
        assertTrue(shown("Paired with 127.0.0.1:8787"))

        find("Open PC page").performClick()
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(Uri.parse(link), page.data)

        find("Forget").performClick()
        assertNull(Pc.saved(app))
        assertTrue(shown("No PC paired yet: scan the code that Drop shows on your PC."))
    }

    @Test fun refusedLinkAndMissingScanner() {
        // An https link is refused, so nothing is saved and the toast points to the right code.
        answer("Scan PC's code", Intent().putExtra("SCAN_RESULT", "https://127.0.0.1:8787/?k=0123456789abcdef01234567"))
        assertNull(Pc.saved(app))
        assertEquals("That is not a Drop code. Scan the code that Drop shows on your PC.", ShadowToast.getTextOfLatestToast())

        // Makes startActivity throw when nothing handles the intent, as on a phone without a
        // scanner app.
        shadowOf(app).checkActivities(true)
        find("Scan PC's code").performClick()
        assertEquals("Install a QR code scanner app to scan your PC's code", ShadowToast.getTextOfLatestToast())
    }

    @Test fun sendFilesStartsTheServiceWithThePicked() {
        val a = Uri.parse("content://media/external/file/1")
        val b = Uri.parse("content://media/external/file/2")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer("Send files", picked(a, b)).action)
        val service = shadowOf(app).nextStartedService
        assertEquals(SendService::class.java.name, service.component!!.className)
        // The picked uris reach the service in order, through its clipData.
        assertEquals(listOf(a, b), (0 until service.clipData!!.itemCount).map { service.clipData!!.getItemAt(it).uri })
    }

    @Test fun receiveSwitchServesAndShowsEachAddress() {
        find("Receive from other devices on this Wi-Fi").performClick()
        val files = files()
        val port = files.port
        assertEquals(200, http("GET", files.toString()).code)
        for ((_, ip) in ReceiveServer.addresses()) {
            val url = find(ReceiveServer.urlFor(ip, port, activity))
            // refresh adds each address's QR ImageView right after its link, so the QR is the next
            // child of the same parent.
            val qr = (url.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(url) + 1) } as ImageView
            assertNotNull(qr.drawable)
        }
        find("Receive from other devices on this Wi-Fi").performClick()
        // Turning off hides the receiving section, and the Files button with it.
        assertFalse(shown("Files"))
        // The JDK closes a listening socket that a thread waits on when that thread wakes, a moment
        // after stop(); a connection in that moment is closed unanswered, so only connect here.
        waitFor(5) { runCatching { Socket("127.0.0.1", port).close() }.isFailure }
    }

    @Test fun addedFilesAreOfferedToOtherDevices() {
        val uri = media(app, "offer.txt", "text/plain", "offered".toByteArray())
        // A single choice arrives as data only, the path uris takes when clipData is null.
        answer("Add files for other devices", Intent().setData(uri))
        assertTrue(shown("Offered to other devices: 1"))

        find("Receive from other devices on this Wi-Fi").performClick()
        val base = "http://127.0.0.1:${port()}"
        val key = ReceiveServer.key(app)
        val file = JSONObject(http("GET", "$base/api/list", key = key).text).getJSONArray("files").getJSONObject(0)
        assertEquals("offer.txt", file.getString("name"))
        // out marks a file offered from Outbox rather than received.
        assertTrue(file.getBoolean("out"))
        assertArrayEquals("offered".toByteArray(), http("GET", "$base/f/offer.txt", key = key).body)
        http("POST", "$base/api/del", """{"names":["offer.txt"]}""".toByteArray(), key)
        // Deleting through the server removes the file from Outbox too.
        assertEquals(0, Outbox.size)
    }

    @Test fun switchesPersist() {
        find("Compress photos and videos (high quality)").performClick()
        find("Shrink received videos").performClick()
        // Both switches start on, so one click each turns them off.
        assertFalse(Compress.enabled(app))
        assertFalse(Compress.shrinkReceived(app))
        // A second activity reads the stored values, so its switches come up off.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse((find("Compress photos and videos (high quality)") as Switch).isChecked)
        assertFalse((find("Shrink received videos") as Switch).isChecked)
    }

    @Test fun receivedVideoIsShrunkOffTheUploadThreadAndKeptWhenNotSmaller() {
        // The upload is the first video entry of this test's media provider.
        val uri = Uri.withAppendedPath(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), "1")
        val source = DataSource.toDataSource(app, uri)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080")
        // Six million bytes, with the metadata above declaring a 1920 by 1080 video, so a shrink
        // is attempted.
        val video = ByteArray(6_000_000) { it.toByte() }

        find("Receive from other devices on this Wi-Fi").performClick()
        val base = "http://127.0.0.1:${port()}"
        val before = Thread.getAllStackTraces().keys
        val key = ReceiveServer.key(app)
        assertEquals(200, http("PUT", "$base/api/up?name=clip.mp4&type=video%2Fmp4", video, key).code)
        // The upload has been answered; the shrinking runs on a thread of its own (and media3's).
        val shrinking = (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }
        assertEquals(1, shrinking.size)
        shrinking.single().join(30_000)
        // The download still matches the upload byte for byte, so the stored file was kept as it
        // was, and no send- file is left in the cache.
        assertArrayEquals(video, http("GET", "$base/f/clip.mp4", key = key).body)
        assertTrue(app.cacheDir.listFiles()!!.none { it.name.startsWith("send-") })
    }
}
