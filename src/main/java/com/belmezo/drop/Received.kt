package com.belmezo.drop

import android.net.Uri

// A file on the phone that other devices can list and download: received (Store) or offered (Outbox).
// time is in seconds.
data class Received(val name: String, val uri: Uri, val size: Long, val time: Long, val mime: String)
