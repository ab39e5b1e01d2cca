package com.belmezo.drop

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

/**
 * Where "send to PC" lands. We take the files out of the share intent and hand
 * them to SendService, then get out of the way immediately — the transfer runs
 * as a foreground service, so the user goes back to whatever they were doing.
 */
class ShareActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val uris = mutableListOf<Uri>()
        val clip = intent.clipData
        if (clip != null) {
            // ClipData is read first; it is what carries the read grants for multiple items.
            for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let { uris.add(it) }
        }
        if (uris.isEmpty()) {
            // Fallback for senders that put the URIs only in EXTRA_STREAM.
            @Suppress("DEPRECATION")
            when (intent.action) {
                Intent.ACTION_SEND -> intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { uris.add(it) }
                Intent.ACTION_SEND_MULTIPLE -> intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let { uris.addAll(it) }
            }
        }

        // Without a paired PC the share is dropped and the app opens for pairing, even if there
        // are files.
        if (Pc.saved(this) == null) {
            Toast.makeText(this, "Open Drop and scan your PC's code first", Toast.LENGTH_LONG).show()
            startActivity(Intent(this, MainActivity::class.java))
        } else if (uris.isEmpty()) {
            Toast.makeText(this, "Nothing to send", Toast.LENGTH_SHORT).show()
        } else {
            // Duplicate URIs are removed here; the service does not deduplicate.
            SendService.start(this, uris.distinct())
            val n = uris.distinct().size
            Toast.makeText(this,
                "Sending $n file${if (n == 1) "" else "s"} to your PC", Toast.LENGTH_SHORT).show()
        }
        // Finishes in every branch; this activity never shows a screen.
        finish()
    }
}
