package com.belmezo.drop

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.InputStream

// Files that have actually arrived, backed by MediaStore — images and videos land in Pictures/Drop
// and Movies/Drop, everything else in Download/Drop — plus a small JSON index in the app's private dir
// that maps each shown name to its media URI (so the same file can be found and deleted later).
object Store {

    private val lock = Any()

    private fun indexFile(ctx: Context) = File(ctx.filesDir, "received.json")

    private fun load(ctx: Context): MutableList<Received> {
        val f = indexFile(ctx)
        if (!f.exists()) return mutableListOf()
        // An unreadable or unparsable index counts as empty.
        val arr = runCatching { JSONArray(f.readText()) }.getOrElse { return mutableListOf() }
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Received(o.getString("name"), Uri.parse(o.getString("uri")),
                o.getLong("size"), o.getLong("time"), o.optString("mime"))
        }.toMutableList()
    }

    private fun save(ctx: Context, list: List<Received>) {
        val arr = JSONArray()
        for (r in list) arr.put(JSONObject().put("name", r.name).put("uri", r.uri.toString())
            .put("size", r.size).put("time", r.time).put("mime", r.mime))
        indexFile(ctx).writeText(arr.toString())
    }

    // Files whose media entry still exists (the user may have cleared things from the gallery).
    fun list(ctx: Context): List<Received> = synchronized(lock) {
        val all = load(ctx)
        val alive = all.filter { r ->
            runCatching { ctx.contentResolver.openFileDescriptor(r.uri, "r")?.use { true } ?: false }
                .getOrDefault(false)
        }
        // Records whose media can no longer be opened are dropped from the index.
        if (alive.size != all.size) save(ctx, alive)
        alive.sortedByDescending { it.time }
    }

    fun find(ctx: Context, name: String): Received? = synchronized(lock) {
        load(ctx).find { it.name == name }
    }

    fun mimeFor(name: String, given: String?): String {
        // A given type without '/' is ignored and the extension decides.
        if (!given.isNullOrBlank() && '/' in given) return given
        val ext = name.substringAfterLast('.', "").lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: when (ext) {
            "heic" -> "image/heic"
            "heif" -> "image/heif"
            "mov" -> "video/quicktime"
            else -> "application/octet-stream"
        }
    }

    // Streams the upload into a new MediaStore entry; if fewer than `length` bytes arrive, the entry
    // is removed and null returned. A name already in the index gets " (1)", " (2)", ... appended.
    fun receive(ctx: Context, rawName: String, mimeGiven: String?, input: InputStream, length: Long): Received? {
        val mime = mimeFor(rawName, mimeGiven)
        val (collection, dir) = when {
            mime.startsWith("image/") -> MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) to "Pictures/Drop"
            mime.startsWith("video/") -> MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) to "Movies/Drop"
            else -> MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) to "Download/Drop"
        }
        val resolver = ctx.contentResolver
        val cv = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, rawName)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, dir)
            // The entry stays pending, and hidden from other apps, until the copy completes; the
            // update after the copy clears the flag.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, cv) ?: return null

        val copied = try {
            resolver.openOutputStream(uri)!!.use { out ->
                val buf = ByteArray(256 * 1024); var got = 0L
                while (got < length) {
                    // Never reads past length: for 300 KiB the reads are 256 KiB and then 44 KiB.
                    val n = input.read(buf, 0, minOf(buf.size.toLong(), length - got).toInt())
                    if (n < 0) break
                    out.write(buf, 0, n); got += n
                }
                got
            }
        } catch (e: Exception) { -1L }

        // A stream that ends early or throws (-1) leaves a partial entry, so it is deleted.
        if (copied != length) {
            runCatching { resolver.delete(uri, null, null) }
            return null
        }
        resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)

        // The display name MediaStore actually saved the file under.
        val saved = resolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) ?: rawName else rawName } ?: rawName

        // Only the index update holds the lock, so several uploads can stream at once.
        return synchronized(lock) {
            val list = load(ctx)
            var name = saved
            var i = 1
            // Suffixes are built from the saved name each time, so a.jpg becomes "a (1).jpg" and
            // then "a (2).jpg", never "a (1) (1).jpg".
            while (list.any { it.name == name }) {
                // A leading dot is not treated as an extension: ".env" becomes ".env (1)".
                val dot = saved.lastIndexOf('.')
                name = if (dot > 0) "${saved.substring(0, dot)} ($i)${saved.substring(dot)}" else "$saved ($i)"
                i++
            }
            // Time is stored in seconds.
            val entry = Received(name, uri, length, System.currentTimeMillis() / 1000, mime)
            list.add(entry)
            save(ctx, list)
            entry
        }
    }

    // Replaces a file with a smaller MP4 re-encode of it: the new copy is stored first, then the old
    // media entry is deleted. The entry is named after the original with ".mp4" and keeps its time.
    fun replace(ctx: Context, old: Received, small: File): Received? {
        val base = old.name.substringBeforeLast('.')
        val inserted = small.inputStream().use {
            receive(ctx, "$base.mp4", "video/mp4", it, small.length())
        } ?: return null
        return synchronized(lock) {
            runCatching { ctx.contentResolver.delete(old.uri, null, null) }
            // Drops both the old record and the one receive just added, so only one record is
            // re-added for the new file.
            val list = load(ctx).filter { it.name != old.name && it.name != inserted.name }.toMutableList()
            // If another record already holds "$base.mp4", the suffixed name chosen by receive is
            // kept.
            val finalName = if (list.any { it.name == "$base.mp4" }) inserted.name else "$base.mp4"
            val entry = Received(finalName, inserted.uri, inserted.size, old.time, "video/mp4")
            list.add(entry)
            save(ctx, list)
            entry
        }
    }

    // Deletes the media entries and the index records; returns how many were found.
    fun delete(ctx: Context, names: List<String>): Int = synchronized(lock) {
        var n = 0
        val keep = ArrayList<Received>()
        for (r in load(ctx)) {
            // Names with no record are not counted.
            if (names.contains(r.name)) {
                runCatching { ctx.contentResolver.delete(r.uri, null, null) }
                n++
            } else {
                keep.add(r)
            }
        }
        // The index is rewritten even when no names matched.
        save(ctx, keep)
        n
    }
}
