/*
 * Test helpers that drive the app from outside: they put files into MediaStore as a gallery would,
 * talk HTTP to a PcStandIn started on the first ports it can bind, walk a view tree and poll until
 * a condition holds. Replies come back whole, error statuses included, so tests can check refusals
 * as well as successes.
 */
package com.belmezo.drop

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import pc.PcStandIn

class Reply(val code: Int, val body: ByteArray, val headers: Map<String, List<String>>) {
    val text get() = String(body)
}

fun http(method: String, url: String, body: ByteArray? = null, key: String? = null): Reply {
    val c = URL(url).openConnection() as HttpURLConnection
    c.requestMethod = method
    if (key != null) c.setRequestProperty("X-Key", key)
    if (body != null) {
        c.doOutput = true
        // Fixed-length mode sends a Content-Length and streams the body without buffering it, so
        // the size given must equal the bytes written.
        c.setFixedLengthStreamingMode(body.size)
        c.outputStream.use { it.write(body) }
    }
    // HttpURLConnection throws from inputStream for a status of 400 or more, so errorStream is
    // read there; a null errorStream gives an empty body.
    val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
    return Reply(c.responseCode, stream?.use { it.readBytes() } ?: ByteArray(0), c.headerFields).also { c.disconnect() }
}

/** A file handed to the app as a gallery or a picker would: a media entry with its size. */
fun media(ctx: Context, name: String, mime: String, bytes: ByteArray): Uri {
    val collection = when {
        mime.startsWith("image/") -> MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        mime.startsWith("video/") -> MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        else -> MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    }
    val uri = ctx.contentResolver.insert(collection, ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        put(MediaStore.MediaColumns.SIZE, bytes.size.toLong())
    })!!
    ctx.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
    return uri
}

/** The view and all views under it. */
fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

fun waitFor(seconds: Int = 30, what: () -> Boolean) {
    // With the default of 30 the deadline is 30000 ms ahead; the condition is checked every 50 ms,
    // and check throws IllegalStateException if it is still false after that.
    val until = System.currentTimeMillis() + seconds * 1000L
    while (!what()) {
        check(System.currentTimeMillis() < until) { "timed out" }
        Thread.sleep(50)
    }
}

/** The PC stand-in on the first free pair of ports from 18800 up. */
fun startPc(): PcStandIn {
    // Steps of 2 keep port+1 free for the UDP socket. A taken pair makes the constructor throw,
    // runCatching swallows it, and the return inside leaves on the first success, after at most
    // fifty pairs.
    for (port in 18800 until 18900 step 2) {
        runCatching { return PcStandIn(port, "0123456789abcdef01234567", Files.createTempDirectory("pc")).start() }
    }
    error("no free port")
}
