/*
 * Runs a small HTTP/1.1 server over raw sockets so devices on the local network can list, upload,
 * download, thumbnail and delete files kept in Outbox and Store. One accept thread hands each
 * connection to a pooled worker. The worker reads the header block with readHead, builds a Req in
 * handle, and dispatches it in route, which writes a single response and closes the connection.
 * Every route except static assets and the installer requires the shared key from key(), given as
 * the k query parameter, the k cookie or an X-Key header. start() must run before the server is
 * reachable, and stop() ends both the accept loop and the workers.
 */
package com.belmezo.drop

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import java.io.BufferedInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * Local HTTP server for the Receive mode: other devices on the same network list,
 * upload, download and delete files through it.
 */
class ReceiveServer(
    private val ctx: Context,
    private val onReceived: (Received) -> Unit,
) {
    /**
     * Holds the bound listening socket once start() succeeds; stop() closes it, which makes the
     * blocked accept() throw and ends the accept loop.
     */
    private var server: ServerSocket? = null
    /**
     * A cached pool, so each accepted connection gets its own worker thread and a slow upload does
     * not hold up other clients.
     */
    private val pool = Executors.newCachedThreadPool()
    /**
     * Stays 0 until start() binds a socket, then holds the actual local port, which is the
     * OS-chosen one when the fallback port 0 is used.
     */
    var port = 0
        private set

    /**
     * Returns the bound port, or throws IllegalStateException when all four bind attempts fail.
     */
    fun start(): Int {
        // Try the fixed ports first, then let the OS pick one.
        for (p in listOf(8787, 8797, 8807, 0)) {
            val s = ServerSocket()
            try {
                // reuseAddress is set before bind because the option only takes effect on an
                // unbound socket; a failed bind closes that socket and the loop moves on to the
                // next port.
                s.apply { reuseAddress = true; bind(InetSocketAddress("0.0.0.0", p)) }
                server = s; port = s.localPort; break
            } catch (e: Exception) { s.close() /* try next */ }
        }
        val s = server ?: throw IllegalStateException("Could not open a port")
        // The accept loop runs on its own plain thread so start() can return at once.
        Thread {
            while (!s.isClosed) {
                // accept() throws once stop() closes the socket, and the loop then exits.
                val sock = try { s.accept() } catch (e: Exception) { break }
                // Once stop() has shut the pool down, a connection accepted in that moment is closed.
                try { pool.execute { try { handle(sock) } catch (_: Throwable) {}; try { sock.close() } catch (_: Throwable) {} } }
                catch (_: Throwable) { sock.close() }
            }
        }.start()
        return port
    }

    /**
     * Closing the server socket first stops new connections; shutdownNow() then interrupts the
     * workers still serving requests.
     */
    fun stop() { try { server?.close() } catch (_: Throwable) {}; pool.shutdownNow() }

    // --- request parsing ---

    private class Req(val method: String, val path: String, val query: Map<String, String>,
                      val headers: Map<String, String>, val body: InputStream)

    /**
     * Reads one byte at a time so nothing past the blank line is consumed, leaving the body in the
     * stream. It returns null on end of stream or once 16384 bytes arrive without a terminator.
     */
    private fun readHead(input: InputStream): String? {
        val buf = java.io.ByteArrayOutputStream()
        var last = 0
        while (buf.size() < 16384) {
            val c = input.read(); if (c < 0) return null
            buf.write(c)
            // Keeps the last four bytes in an Int, with older bytes shifted out of the top. After
            // reading \r \n \r \n the value is exactly 0x0D0A0D0A.
            last = (last shl 8) or c
            if (last == 0x0D0A0D0A) return buf.toString("ISO-8859-1")
        }
        return null
    }

    /**
     * A key without '=' maps to an empty string, and when a key repeats the last value wins,
     * because associate keeps the later pair.
     */
    private fun parseQuery(q: String?): Map<String, String> =
        q?.split('&')?.filter { it.isNotEmpty() }?.associate {
            val eq = it.indexOf('=')
            if (eq < 0) dec(it) to "" else dec(it.substring(0, eq)) to dec(it.substring(eq + 1))
        } ?: emptyMap()

    /**
     * Decodes percent-escapes as UTF-8. A malformed escape makes URLDecoder throw, and the input
     * is then returned as it was.
     */
    private fun dec(s: String) = try {
        URLDecoder.decode(s.replace("+", ""), "UTF-8")
    } catch (_: Throwable) {
        s
    }

    /**
     * The worker's whole job for one connection. If the head is missing, oversized or has fewer
     * than two request-line tokens, it returns without writing anything and the caller closes the
     * socket.
     */
    private fun handle(sock: Socket) {
        sock.soTimeout = 60_000
        // The body is read from this same buffered stream, so bytes buffered past the head are not
        // lost.
        val input = BufferedInputStream(sock.getInputStream(), 256 * 1024)
        val out = sock.getOutputStream()
        val head = readHead(input) ?: return
        val lines = head.split("\r\n")
        val first = lines[0].split(' ')
        if (first.size < 2) return
        val rawPath = first[1]
        val qi = rawPath.indexOf('?')
        val path = if (qi >= 0) rawPath.substring(0, qi) else rawPath

        // Header names are lowercased so lookups such as "content-length" ignore case. For
        // repeated headers only the last one is kept.
        val headers = lines.drop(1).filter { ':' in it }
            .associate { it.substringBefore(':').trim().lowercase(Locale.ROOT) to it.substringAfter(':').trim() }

        // The query is taken from the raw target, while path excludes it, so routes match on path
        // alone.
        val req = Req(first[0], path, parseQuery(rawPath.substringAfter('?', "")), headers, input)
        route(req, out, sock)
        out.flush()
    }

    // --- responses ---

    private fun send(out: OutputStream, code: Int, body: ByteArray, type: String, extra: Map<String, String> = emptyMap()) {
        val status = mapOf(200 to "", 400 to "Bad Request", 403 to "Forbidden", 404 to "Not Found",
            411 to "Length Required", 500 to "Error")[code] ?: ""
        // Every response sets Content-Length from the body size and sends Connection: close, so
        // each connection carries exactly one request.
        val sb = StringBuilder("HTTP/1.1 $code $status\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\n")
        // no-store is the default, and callers override it by passing their own Cache-Control in
        // extra.
        if ("Cache-Control" !in extra) sb.append("Cache-Control: no-store\r\n")
        sb.append("X-Content-Type-Options: nosniff\r\nConnection: close\r\n")
        extra.forEach { (k, v) -> sb.append("$k: $v\r\n") }
        sb.append("\r\n")
        out.write(sb.toString().toByteArray()); out.write(body)
    }

    private fun json(out: OutputStream, code: Int, o: Any) = send(out, code, o.toString().toByteArray(), "application/json")

    private fun html(out: OutputStream, code: Int, s: String, extra: Map<String, String> = emptyMap()) =
        send(out, code, s.toByteArray(), "text/html; charset=utf-8", extra)

    // --- auth: the address key, on this phone as from another device ---

    private fun cookie(req: Req, name: String): String? {
        // Returns the text after the first '=' of the first cookie named name, or null when there
        // is no such cookie.
        val header = req.headers["cookie"] ?: return null
        return header.split(';').map { it.trim() }.firstOrNull { it.startsWith("$name=") }?.substringAfter('=')
    }

    private fun allowed(req: Req): Boolean {
        // The query parameter takes precedence over the cookie, and the cookie over the header. A
        // request with none of them is refused.
        val token = req.query["k"] ?: cookie(req, "k") ?: req.headers["x-key"] ?: return false
        // MessageDigest.isEqual compares the whole byte arrays instead of stopping at the first
        // mismatch.
        return MessageDigest.isEqual(token.toByteArray(), key(ctx).toByteArray())
    }

    // --- routes ---

    private val ASSETS = mapOf(
        "/app.js" to ("app.js" to "text/javascript"),
        "/compress.js" to ("compress.js" to "text/javascript"),
        "/shortcut.js" to ("shortcut.js" to "text/javascript"),
        "/app.css" to ("app.css" to "text/css"),
        "/icon.png" to ("icon.png" to "image/png"),
        "/icon.svg" to ("icon.svg" to "image/svg+xml"),
    )

    private fun route(req: Req, out: OutputStream, sock: Socket) {
        // A loopback peer is this phone's own browser, which gets the owner page at "/".
        val trusted = sock.inetAddress.isLoopbackAddress

        // Static assets (CSS, JS, images) — fetched by the page itself.
        ASSETS[req.path]?.let { (file, mime) ->
            val data = ctx.assets.open(file).use { it.readBytes() }
            // Assets are matched before the key check. They are cached for 3600 s, and a ?v=
            // suffix does not affect the match because only the path is compared.
            return send(out, 200, data, mime, mapOf("Cache-Control" to "max-age=3600"))
        }

        // Installer — served without the key check.
        if (req.path == "/drop.apk" && req.method == "GET") {
            // Streams the app's own installed package from its sourceDir, with Content-Length
            // taken from the file size.
            val file = java.io.File(ctx.applicationInfo.sourceDir)
            val head = ("HTTP/1.1 200 OK\r\nContent-Type: application/vnd.android.package-archive\r\n" +
                "Content-Length: ${file.length()}\r\nContent-Disposition: attachment; filename=\"Drop.apk\"\r\n" +
                "Cache-Control: no-store\r\nConnection: close\r\n\r\n")
            out.write(head.toByteArray())
            file.inputStream().use { it.copyTo(out, 256 * 1024) }
            return
        }

        // Every route after this point needs a valid key.
        if (!allowed(req)) {
            // Without a valid key, only a hint on how to connect.
            return html(out, 403, page(
                "<main><div class=\"card\"><h1>Scan to connect</h1>" +
                "<p>Open Drop on the Android phone, tap Receive, and scan its code with this phone's Camera.</p></div></main>"
            ))
        }

        if (req.path == "/") {
            // Max-Age 315360000 s is 3650 days. Once a device has opened the URL with ?k=, later
            // requests authenticate through this cookie, which is HttpOnly and SameSite=Strict.
            val extra = mapOf("Set-Cookie" to "k=" + key(ctx) + "; Max-Age=315360000; Path=/; HttpOnly; SameSite=Strict")
            // This phone's own browser gets the file list; any other device gets the upload page.
            return html(out, 200, if (trusted) ownerPage() else phonePage(), extra)
        }

        if (req.path == "/api/list" && req.method == "GET") {
            val list = JSONArray()
            // Outbox entries come first and are marked "out": true, followed by the received files
            // from Store.
            Outbox.list().forEach { list.put(JSONObject().put("name", it.name).put("size", it.size).put("time", it.time).put("out", true)) }
            Store.list(ctx).forEach { list.put(JSONObject().put("name", it.name).put("size", it.size).put("time", it.time)) }
            return json(out, 200, JSONObject().put("files", list))
        }

        if (req.path == "/api/up" && req.method == "PUT") {
            // The body length must be declared because it is passed to Store.receive, and a
            // missing or non-numeric header gets 411.
            val len = req.headers["content-length"]?.toLongOrNull()
                ?: return json(out, 411, JSONObject().put("error", "Length required"))
            // The client-supplied name is reduced to a bare file name before it reaches Store.
            val name = cleanName(req.query["name"] ?: "file")
            // A null result is reported as a cut-off upload with status 500.
            val saved = Store.receive(ctx, name, req.query["type"], req.body, len)
                ?: return json(out, 500, JSONObject().put("error", "Upload was cut off"))
            // Runs on the worker thread that handled this request, not on the main thread.
            onReceived(saved)
            return json(out, 200, JSONObject().put("", true).put("name", saved.name))
        }

        if (req.path.startsWith("/f/") && req.method == "GET") {
            val name = dec(req.path.removePrefix("/f/"))
            val item = Outbox.find(name) ?: Store.find(ctx, name)
                ?: return send(out, 404, "Not found".toByteArray(), "text/plain")
            // Control characters, quotes and backslashes become '_' so the name cannot break out
            // of the quoted filename parameter.
            val safe = item.name.replace(Regex("[\\x00-\\x1f\\x7f\"\\\\]"), "_")
            // URLEncoder turns a space into '+', so '+' is rewritten to %20 to match the
            // percent-encoding filename* expects. For example, "my pic.jpg" becomes my%20pic.jpg.
            val star = java.net.URLEncoder.encode(item.name, "UTF-8").replace("+", "%20")
            val head = ("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: ${item.size}\r\n" +
                "Content-Disposition: attachment; filename=\"$safe\"; filename*=UTF-8''$star\r\n" +
                "Cache-Control: no-store\r\nConnection: close\r\n\r\n")
            out.write(head.toByteArray())
            ctx.contentResolver.openInputStream(item.uri)?.use { it.copyTo(out, 256 * 1024) }
            return
        }

        if (req.path.startsWith("/thumb/") && req.method == "GET") {
            val name = dec(req.path.removePrefix("/thumb/"))
            val item = Outbox.find(name) ?: Store.find(ctx, name)
                ?: return send(out, 404, ByteArray(0), "text/plain")
            val jpg = try {
                // ContentResolver.loadThumbnail returns a bitmap scaled to fit 240×240. Any
                // failure while loading or encoding falls through to a 404 with an empty body.
                val bmp = ctx.contentResolver.loadThumbnail(item.uri, android.util.Size(240, 240), null)
                java.io.ByteArrayOutputStream().also { o ->
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, o)
                    bmp.recycle()
                }.toByteArray()
            } catch (_: Throwable) { null }
                ?: return send(out, 404, ByteArray(0), "text/plain")
            // Thumbnails may be cached by the browser for 86400 s (one day) but are marked
            // private.
            return send(out, 200, jpg, "image/jpeg", mapOf("Cache-Control" to "private, max-age=86400"))
        }

        if (req.path == "/api/del" && req.method == "POST") {
            // A missing length gives an empty buffer, so the JSON parse fails and the name list
            // ends up empty.
            val len = req.headers["content-length"]?.toIntOrNull() ?: 0
            // At most 1,000,000 bytes are read, and the loop stops early at end of stream, with n
            // counting the bytes actually read.
            val buf = ByteArray(len.coerceAtMost(1_000_000))
            var n = 0
            while (n < buf.size) {
                val c = req.body.read(buf, n, buf.size - n); if (c < 0) break; n += c
            }
            // Any malformed body or missing "names" array yields an empty list, so nothing is
            // deleted and the response reports 0.
            val names = try {
                JSONObject(String(buf, 0, n)).getJSONArray("names")
            } catch (_: Throwable) {
                null
            }?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
            // Names found in the outbox are removed there; the rest are deleted from the store.
            val fromOutbox = Outbox.remove(names)
            // List minus removes every occurrence of the outbox names, so Store is asked only
            // about the remaining names.
            val deleted = fromOutbox.size + Store.delete(ctx, names - fromOutbox)
            return json(out, 200, JSONObject().put("", true).put("deleted", deleted))
        }

        // Falls through here for unknown paths and for known paths with the wrong method.
        send(out, 404, "Not found".toByteArray(), "text/plain")
    }

    /**
     * Strips any directory part, with backslashes treated as separators, replaces characters that
     * are control or reserved in file names with '_', falls back to "file" when empty, and caps
     * the result at 180 characters. For example, "C:\\a\\b?.jpg" becomes "C:/a/b?.jpg", then
     * "b?.jpg", then "b_.jpg".
     */
    private fun cleanName(n: String): String =
        n.replace('\\', '/').substringAfterLast('/').replace(Regex("[\\x00-\\x1f\\x7f<>:\"|?*]"), "_")
            .trim(*charArrayOf()).ifEmpty { "file" }.take(180)

    // --- page templates ---

    private fun page(body: String, tail: String = "") =
        "<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\">" +
        "\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, viewport-fit=cover\">" +
        "\n<meta name=\"theme-color\" content=\"#3D93D1\"><meta name=\"apple-mobile-web-app-capable\" content=\"yes\">" +
        "\n<meta name=\"apple-mobile-web-app-title\" content=\"Drop\"><title>Drop</title>" +
        "\n<link rel=\"icon\" href=\"/icon.svg\"><link rel=\"apple-touch-icon\" href=\"/icon.png\">" +
        "\n<link rel=\"stylesheet\" href=\"/app.css?v=10\"></head><body>$body$tail</body></html>"

    /**
     * The page for other devices, with the file picker, compression option, remote file list and
     * shortcut box, followed by three scripts.
     */
    private fun phonePage() = page("<header><span class=\"logo\">Drop <small class=\"tag\">to Android · Wi-Fi, no data</small></span></header>" +
        "\n<main>\n  <label class=\"pick\"><input type=\"file\" id=\"files\" multiple>\n    <strong>Send to Android</strong>" +
        "<span>Straight over Wi-Fi, no mobile data</span></label>\n  <label class=\"opt\"><input type=\"checkbox\" id=\"compress\" checked> " +
        "Compress photos (keeps high quality)</label>\n  <div id=\"queue\"></div>\n  <div class=\"bar\"><h2>On the Android phone <span id=\"count\"></span></h2>" +
        "\n    <div class=\"actions\"><button id=\"refresh\" class=\"link\">Refresh</button>\n    <button id=\"delsel\" class=\"btn small danger\" disabled>Delete</button></div></div>" +
        "\n  <label class=\"all\"><input type=\"checkbox\" id=\"selall\"> Select all</label>\n  <ul id=\"list\"></ul>" +
        "\n  <p id=\"empty\" class=\"muted\" hidden>Nothing here yet.</p>" +
        "\n  <p id=\"offline\" class=\"err center\" hidden>Can't reach the Android phone. Is Drop on it set to Receive, on the same Wi-Fi?</p>" +
        "\n  " + shortcutBox() + "\n</main>",
        "<script src=\"/compress.js?v=5\"></script><script src=\"/app.js?v=9\"></script><script src=\"/shortcut.js?v=3\"></script>")

    /**
     * Reads the template from assets on every call and fills in the key. It is only reached after
     * the key check has passed, so the key goes only to clients that already hold it.
     */
    private fun shortcutBox(): String {
        val tpl = ctx.assets.open("shortcut-box.html").use { it.readBytes().toString(Charsets.UTF_8) }
        return tpl.replace("{{KEY}}", key(ctx)).replace("{{DEST}}", "Android").replace("", "")
    }

    /**
     * Carries the same element ids as phonePage, some of them hidden, and loads the same app.js
     * with window.DROP_PC set before it.
     */
    private fun ownerPage() = page("<main>\n  <div class=\"bar\"><h2>Files <span id=\"count\"></span></h2>" +
        "\n    <div class=\"actions\"><button id=\"refresh\" class=\"link\">Refresh</button>\n    <button id=\"delsel\" class=\"btn small danger\" disabled>Delete</button></div></div>" +
        "\n  <label class=\"all\"><input type=\"checkbox\" id=\"selall\"> Select all</label>\n  <ul id=\"list\"></ul>" +
        "<p id=\"empty\" class=\"muted\" hidden>Nothing received yet.</p>" +
        "\n  <div id=\"queue\" hidden></div><input type=\"file\" id=\"files\" hidden><p id=\"offline\" hidden></p>\n</main>",
        "<script>window.DROP_PC=true</script><script src=\"/app.js?v=9\"></script>")

    // --- helpers ---

    companion object {
        // Generated once and then reused from the "receive" preferences.
        fun key(ctx: Context): String {
            val prefs = ctx.getSharedPreferences("receive", Context.MODE_PRIVATE)
            prefs.getString("key", null)?.let { return it }
            // 12 random bytes give a 24-character lowercase hex key. apply() writes it in the
            // background while the value is returned at once.
            val b = ByteArray(12).also { SecureRandom().nextBytes(it) }
            return b.joinToString("") { "%02x".format(it) }.also { prefs.edit().putString("key", it).apply() }
        }

        /** This phone's site-local IPv4 addresses, each with a label. */
        fun addresses(): List<Pair<String, String>> {
            // Each pair holds a label first and the dotted address second.
            val out = ArrayList<Pair<String, String>>()
            try {
                for (ni in NetworkInterface.getNetworkInterfaces()) {
                    // Skips interfaces that are down or loopback, and those whose names start with
                    // rmnet, tun, ccmni or dummy.
                    if (!ni.isUp || ni.isLoopback || ni.name.startsWith("rmnet") || ni.name.startsWith("tun") || ni.name.startsWith("ccmni") || ni.name.startsWith("dummy")) continue
                    for (addr in ni.inetAddresses) {
                        // Keeps only private-range IPv4 addresses: 10/8, 172.16/12 and 192.168/16.
                        if (addr is Inet4Address && addr.isSiteLocalAddress) {
                            out.add((if (ni.name.startsWith("wlan0")) "" else "This phone's hotspot") to addr.hostAddress)
                        }
                    }
                }
            } catch (_: Throwable) {}
            // If enumeration throws, the addresses gathered so far are still returned.
            return out
        }

        // Puts the key in the k parameter, which the "/" route turns into a cookie.
        fun urlFor(ip: String, port: Int, ctx: Context) = "http://$ip:$port/?k=${key(ctx)}"
        fun localUrl(port: Int, ctx: Context) = Uri.parse(urlFor("127.0.0.1", port, ctx))
    }
}
