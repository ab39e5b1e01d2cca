/*
 * Runs a ReceiveServer on loopback and talks to it over HTTP the way other devices and the owner
 * page would: uploads, listing, downloads, thumbnails, deletes and key checks. The Received record
 * of every upload is collected in received. Requests go through the http helper with the phone's
 * key unless a test passes none. raw writes bytes straight to the socket for requests the helper
 * cannot shape.
 */
package com.belmezo.drop

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReceiveServerTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val received = mutableListOf<Received>()
    private lateinit var server: ReceiveServer
    private val base get() = "http://127.0.0.1:${server.port}"

    @Before fun start() {
        server = ReceiveServer(ctx) { received.add(it) }
        server.start()
    }

    @After fun stop() = server.stop()

    private fun http(method: String, url: String, body: ByteArray? = null) = http(method, url, body, ReceiveServer.key(ctx))

    private fun names() = JSONObject(http("GET", "$base/api/list").text).getJSONArray("files")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } }

    private fun upload(query: String, body: ByteArray) =
        JSONObject(http("PUT", "$base/api/up?$query", body).also { assertEquals(200, it.code) }.text).getString("name")

    // Raw request: what the client sends is exactly what the server reads.
    private fun raw(request: String): String = Socket("127.0.0.1", server.port).use { s ->
        s.getOutputStream().write(request.toByteArray())
        // Half-closing the output tells the server the request has ended, so a short body meets
        // end of stream instead of waiting.
        s.shutdownOutput()
        // ISO-8859-1 maps every byte to one char, so the reply reads without decoding errors.
        s.getInputStream().readBytes().toString(Charsets.ISO_8859_1)
    }

    @Test fun uploadListDownloadThumbnailDelete() {
        val png = java.io.ByteArrayOutputStream().also {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3D93D1.toInt()) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Name and type come URL-encoded in the query and are decoded, so a%20b.png is stored as a
        // b.png.
        assertEquals("a b.png", upload("name=a%20b.png&type=image%2Fpng", png))
        assertEquals("image/png", received.single().mime)
        assertEquals(listOf("a b.png"), names())

        val down = http("GET", "$base/f/a%20b.png")
        assertArrayEquals(png, down.body)
        assertTrue(down.headers["Content-Disposition"]!![0].startsWith("attachment; filename=\"a b.png\""))

        val thumb = http("GET", "$base/thumb/a%20b.png")
        assertEquals(200, thumb.code)
        assertNotNull(BitmapFactory.decodeByteArray(thumb.body, 0, thumb.body.size))

        val del = http("POST", "$base/api/del", """{"names":["a b.png"]}""".toByteArray())
        assertEquals(1, JSONObject(del.text).getInt("deleted"))
        assertEquals(emptyList<String>(), names())
    }

    @Test fun namesAreCleanAndUnique() {
        assertEquals("x.txt", upload("name=x.txt", "one".toByteArray()))
        // A taken name gets a counter before its extension. Path parts and the colon are removed,
        // so ..%2Fx%3Ay.txt becomes x_y.txt.
        assertEquals("x (1).txt", upload("name=x.txt", "two".toByteArray()))
        assertEquals("x_y.txt", upload("name=..%2Fx%3Ay.txt", "three".toByteArray()))
        assertArrayEquals("two".toByteArray(), http("GET", "$base/f/x%20(1).txt").body)
    }

    @Test fun goneMediaDropsOutOfTheList() {
        upload("name=gone.txt", "bytes".toByteArray())
        // Deleting the media behind an upload is enough for the list to drop it.
        ctx.contentResolver.delete(received.single().uri, null, null)
        assertEquals(emptyList<String>(), names())
    }

    @Test fun badUploadsAreRefused() {
        val key = ReceiveServer.key(ctx)
        // Content-Length promises 1000 bytes but only 10 arrive before end of stream, which is
        // refused with 500. A request with no Content-Length gets 411. Neither leaves a file.
        val cut = raw("PUT /api/up?name=cut.bin&k=$key HTTP/1.1\r\nContent-Length: 1000\r\n\r\n" + "x".repeat(10))
        assertTrue(cut, cut.startsWith("HTTP/1.1 500"))
        assertTrue(raw("PUT /api/up?name=n.bin&k=$key HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 411"))
        assertEquals(emptyList<String>(), names())
    }

    @Test fun thisPhoneGetsTheOwnerPageByItsKeyOnly() {
        upload("name=mine.txt", "mine".toByteArray())
        // Without the key, the page, the list, downloads and deletes are all refused with 403.
        for (path in listOf("/", "/api/list", "/f/mine.txt")) assertEquals(path, 403, http("GET", base + path, key = null).code)
        assertEquals(403, http("POST", "$base/api/del", """{"names":["mine.txt"]}""".toByteArray(), key = null).code)

        val page = http("GET", ReceiveServer.localUrl(server.port, ctx).toString(), key = null)
        assertEquals(200, page.code)
        // The localUrl link serves the owner page flagged with DROP_PC, and app.js is served
        // without a key.
        assertTrue(page.text.contains("window.DROP_PC=true"))
        assertEquals(200, http("GET", "$base/app.js", key = null).code)
        // The page's own requests carry the key in the cookie that it set.
        val cookie = page.headers["Set-Cookie"]!!.single().substringBefore(';')
        val list = raw("GET /api/list HTTP/1.1\r\nCookie: $cookie\r\n\r\n")
        assertTrue(list, list.startsWith("HTTP/1.1 200") && list.contains("mine.txt"))
    }

    @Test fun linkCarriesTheKey() {
        val url = ReceiveServer.urlFor("192.168.1.20", 8787, ctx)
        // The key is 24 lowercase hex digits, and a second call gives the same link.
        assertTrue(url, Regex("http://192\\.168\\.1\\.20:8787/\\?k=[0-9a-f]{24}").matches(url))
        assertEquals(url, ReceiveServer.urlFor("192.168.1.20", 8787, ctx))
    }
}
