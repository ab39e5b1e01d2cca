/*
 * Keeps an in-memory, newest-first list of shared files that the PC can fetch by name. add looks
 * up each URI's display name, size and type, then stores it under a name made unique against the
 * current list. list, find, size and remove read or trim that same list. Every access locks items,
 * and unique is only called from inside add's lock.
 */
package com.belmezo.drop

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns

// Files staged for delivery to the PC, kept in memory only. Each entry points at
// its content URI; nothing is copied.
object Outbox {
    private val items = mutableListOf<Received>()

    fun add(ctx: Context, uris: List<Uri>): Int {
        var n = 0
        synchronized(items) {
            for (u in uris) {
                runCatching {
                    // Persisting the read grant keeps the URI readable after the sharing screen
                    // closes. Providers that offer no persistable grant throw, and that failure is
                    // ignored.
                    ctx.contentResolver.takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                var name = "file"
                var size = -1L
                runCatching {
                    ctx.contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                        null, null, null)?.use { c ->
                        if (c.moveToFirst()) {
                            c.getString(0)?.let { name = it }
                            if (!c.isNull(1)) size = c.getLong(1)
                        }
                    }
                }
                // When the provider reports no size, the code falls back to the length of an
                // opened descriptor. If opening fails or returns null, the size is 0.
                if (size < 0) size = runCatching {
                    ctx.contentResolver.openAssetFileDescriptor(u, "r")?.use { it.length }
                }.getOrNull() ?: 0L
                // The duplicate check comes after the lookups. An already staged URI therefore
                // still triggers the query but is skipped and not counted in n.
                if (items.any { it.uri == u }) continue
                // Inserting at index 0 keeps the newest first. The timestamp is in seconds.
                items.add(0, Received(unique(name), u, size, System.currentTimeMillis() / 1000,
                    Store.mimeFor(name, ctx.contentResolver.getType(u))))
                n++
            }
        }
        return n
    }

    // Outgoing names must be unique; a duplicate becomes "name (1).ext", "name (2).ext", ...
    private fun unique(name: String): String {
        if (items.none { it.name == name }) return name
        // The counter goes before the last dot unless that dot is absent or at index 0. For
        // example, "a.txt" becomes "a (1).txt", and ".bashrc" becomes ".bashrc (1)".
        val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
        var i = 1
        while (true) {
            val c = name.substring(0, dot) + " (" + i + ")" + name.substring(dot)
            if (items.none { it.name == c }) return c
            i++
        }
    }

    fun list(): List<Received> = synchronized(items) { items.toList() }
    fun find(name: String): Received? = synchronized(items) { items.firstOrNull { it.name == name } }
    val size: Int get() = synchronized(items) { items.size }

    /**
     * Only names actually present come back, so unknown names are dropped from the result.
     */
    fun remove(names: List<String>): Set<String> = synchronized(items) {
        val removed = items.filter { names.contains(it.name) }.map { it.name }.toSet()
        items.removeAll { it.name in removed }
        removed
    }
}
