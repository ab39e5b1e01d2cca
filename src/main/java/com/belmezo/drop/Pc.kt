/*
 * Stores the paired PC's address, port, key and name in private preferences and finds the PC again
 * when its address changes. pair parses a scanned link and saves it. resolve first checks the
 * saved target with reachable. If that fails, discover broadcasts a UDP beacon and accepts only
 * replies whose id matches a hash of the key. Each candidate is verified before resolve saves it.
 * saved returns null until both ip and key exist, and forget clears everything.
 */
package com.belmezo.drop

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.net.wifi.WifiManager
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.security.MessageDigest

// Pairing with the PC and finding it again on the LAN.
object Pc {
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("pc", Context.MODE_PRIVATE)

    fun saved(ctx: Context): Target? {
        val p = prefs(ctx)
        val ip = p.getString("ip", null) ?: return null
        val key = p.getString("key", null) ?: return null
        return Target(ip, p.getInt("port", 8787), key, p.getString("name", "") ?: "")
    }

    private fun store(ctx: Context, t: Target) = prefs(ctx).edit()
        .putString("ip", t.ip).putInt("port", t.port)
        .putString("key", t.key).putString("name", t.name).apply()

    fun forget(ctx: Context) = prefs(ctx).edit().clear().apply()

    // Scanned pairing link: http://host:port/...?k=<key>
    fun pair(ctx: Context, raw: String): Target? {
        val u = Uri.parse(raw.trim())
        val key = u.getQueryParameter("k") ?: return null
        val host = u.host ?: return null
        // Non-http links and keys shorter than 16 characters are rejected. Uri.port is -1 when the
        // link has no port, so 8787 is used then.
        if (u.scheme != "http" || key.length < 16) return null
        val t = Target(host, if (u.port > 0) u.port else 8787, key)
        store(ctx, t)
        return t
    }

    /**
     * The id is the first 12 hex characters of the key's SHA-256. Replies carry this id, never the
     * key itself.
     */
    private fun idOf(key: String): String =
        MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(12)

    /**
     * The check is true only for HTTP 200 from /api/list with the key in X-Key. Any exception,
     * including the 2.5 s connect or 4 s read timeout, gives false.
     */
    fun reachable(t: Target): Boolean = try {
        val c = URL("${t.base}/api/list").openConnection() as HttpURLConnection
        c.connectTimeout = 2500
        c.readTimeout = 4000
        c.setRequestProperty("X-Key", t.key)
        (c.responseCode == 200).also { c.disconnect() }
    } catch (e: Exception) {
        false
    }

    // Saved address first (instant); if the PC moved, one active knock finds it.
    fun resolve(ctx: Context): Target? {
        val t = saved(ctx) ?: return null
        if (reachable(t)) return t
        // Only a discovered target that already passed reachable is saved, replacing the old
        // address.
        return discover(ctx, t)?.also { store(ctx, it) }
    }

    // A magic-word beacon out; a reply carrying OUR key's id comes back.
    private fun discover(ctx: Context, t: Target): Target? {
        val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The lock is held for the whole search. With reference counting off, the single release
        // in finally undoes the acquire.
        val lock = wifi.createMulticastLock("drop-find").apply { setReferenceCounted(false); acquire() }
        try {
            val id = idOf(t.key)
            DatagramSocket().use { s ->
                s.broadcast = true
                s.soTimeout = 1200
                val magic = "drop-find".toByteArray()
                // global broadcast, then the subnet broadcast, then a fixed hotspot address; the
                // first and the last can be pointed elsewhere (this machine, in runs and tests)
                val settings = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
                val targets = mutableListOf(InetAddress.getByName(settings.getString("find_broadcast", "255.255.255.255")))
                wifi.dhcpInfo?.let { d ->
                    if (d.ipAddress != 0 && d.netmask != 0) {
                        val bcast = (d.ipAddress and d.netmask) or d.netmask.inv()
                        targets.add(InetAddress.getByAddress(byteArrayOf(
                            (bcast and 0xff).toByte(), (bcast shr 8 and 0xff).toByte(),
                            (bcast shr 16 and 0xff).toByte(), (bcast shr 24 and 0xff).toByte())))
                    }
                }
                targets.add(InetAddress.getByName(settings.getString("find_hotspot", "192.168.137.1")))
                // There are three rounds. Each sends the beacon to every target on port+1 (8788
                // for 8787), then listens for up to 1.2 s. A failed send to one address doesn't
                // stop the others.
                repeat(3) {
                    for (a in targets) runCatching {
                        s.send(DatagramPacket(magic, magic.size, a, t.port + 1))
                    }
                    val buf = ByteArray(512)
                    val until = System.currentTimeMillis() + 1200
                    while (System.currentTimeMillis() < until) {
                        val p = DatagramPacket(buf, buf.size)
                        // A timeout ends only this round's listening, so waiting totals about 3.6
                        // s plus any reachable checks.
                        try { s.receive(p) } catch (e: SocketTimeoutException) { break }
                        val msg = runCatching { JSONObject(String(buf, 0, p.length)) }.getOrNull()
                            ?: continue
                        // Non-JSON replies and replies with another id are skipped. The packet's
                        // sender becomes the IP, and the port falls back to the saved one.
                        if (msg.optString("id") != id) continue
                        val ip = p.address.hostAddress ?: continue
                        val cand = Target(ip, msg.optInt("port", t.port), t.key, msg.optString("name"))
                        // A candidate is returned only once its HTTP check succeeds. A failing
                        // candidate lets the loop keep listening.
                        if (reachable(cand)) return cand
                    }
                }
            }
        } catch (e: Exception) {
            // socket failures just mean the PC was not found
        } finally {
            lock.release()
        }
        return null
    }
}
