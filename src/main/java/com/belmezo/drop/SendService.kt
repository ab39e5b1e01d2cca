package com.belmezo.drop

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.PowerManager
import android.provider.OpenableColumns

import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlin.collections.ArrayDeque

/**
 * Pushes shared/dropped files to the paired PC. A foreground service so it
 * keeps going if the user leaves the app or locks the screen.
 *
 * Sources are streamed (contentResolver URI -> HTTP body) so a large video does
 * not have to fit in memory. Exact size is not always known for content URIs;
 * when it isn't we fall back to chunked transfer encoding.
 */
class SendService : Service() {

    companion object {
        private const val CHANNEL = "send"
        private const val NOTE_PROGRESS = 1
        private const val NOTE_DONE = 2

        /** Called on the worker thread after each file is done, so an open window can refresh. */
        @Volatile var listener: (() -> Unit)? = null

        fun channel(ctx: Context) {
            ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, "Sending files", NotificationManager.IMPORTANCE_LOW))
        }

        fun start(ctx: Context, uris: List<Uri>) {
            if (uris.isEmpty()) return
            // Passing the URIs as ClipData rather than extras lets FLAG_GRANT_READ_URI_PERMISSION
            // extend read access to every item, not just the first.
            val clip = ClipData.newRawUri("files", uris[0]).also { cd ->
                for (u in uris.drop(1)) cd.addItem(ClipData.Item(u))
            }
            val i = Intent(ctx, SendService::class.java).apply {
                clipData = clip
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            ctx.startForegroundService(i)
        }
    }

    private class Job(
        val uri: Uri,
        var name: String,
        var size: Long,
        val mime: String?,
        // Set once a file has been compressed: the smaller file to send, instead of the original.
        var small: File? = null,
    )

    private val queue = ArrayDeque<Job>()
    private var totalFiles = 0
    private var doneFiles = 0
    private var failed = 0
    private var totalBytes = 0L
    private var sentBytes = 0L
    @Volatile private var running = false
    // How much compression made the batch smaller, reported in the final notification.
    private var savedBytes = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        channel(this)
        // Called first, before any content queries, because a service started with
        // startForegroundService must enter the foreground promptly.
        startForeground(NOTE_PROGRESS, progressNote("Getting ready…", 0, 0),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)

        // Queue whatever this share brought along.
        val clip = intent?.clipData
        // The worker thread pops from the same queue, so additions happen under its lock; add()
        // relies on the caller holding it.
        synchronized(queue) {
            if (clip != null) {
                for (i in 0 until clip.itemCount) {
                    clip.getItemAt(i).uri?.let { add(it) }
                }
            }
        }
        // A share arriving mid-batch only appends to the queue; the running worker picks those
        // files up, so only one worker thread is started.
        if (!running) {
            running = true
            Thread { work() }.start()
        }
        // If the process is killed the batch is not redelivered; queued files are lost.
        return START_NOT_STICKY
    }

    private fun add(uri: Uri) {
        // Fallback name when the provider gives no display name; substringAfterLast drops any
        // slashes left in an encoded segment.
        var name = uri.lastPathSegment?.substringAfterLast('/') ?: "file"
        var size = -1L
        // A failing query leaves the defaults, and size -1 means "unknown", which later selects
        // chunked streaming.
        runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    c.getString(0)?.let { name = it }
                    if (!c.isNull(1)) size = c.getLong(1)
                }
            }
        }
        val mime = runCatching { contentResolver.getType(uri) }.getOrNull()
        queue.addLast(Job(uri, name, size, mime))
        totalFiles++
        if (size > 0) totalBytes += size
    }

    private fun work() {
        // A foreground service keeps the process alive, but not the radio or the CPU.
        // These locks hold both for the whole batch: a low-latency Wi-Fi lock, and a CPU
        // wake lock so sending still runs with the screen off. Both are released in the
        // finally below.
        val wifi = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION")
        val wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "drop-send")
        wifiLock.setReferenceCounted(false)
        wifiLock.acquire()
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        val wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "drop:send")
        wakeLock.setReferenceCounted(false)
        // Times out after 10,800,000 ms (three hours). If it has already expired, the isHeld check
        // below skips releasing it.
        wakeLock.acquire(3 * 60 * 60 * 1000L)   // backstop, in case anything below wedges
        try {
            notify(progressNote("Looking for your PC…", 0, 0))
            val pc = Pc.resolve(this)
            if (pc == null) {
                finishNote("Can't find your PC",
                    "Is Drop running on the PC, and is this phone on the same Wi-Fi? Open Drop to check.")
                // Also drops files queued by shares that arrived while the PC was being resolved.
                synchronized(queue) { queue.clear() }
                return
            }

            while (true) {
            val job = synchronized(queue) { queue.removeFirstOrNull() } ?: break
            // Shrink photos and videos right before they leave the phone. With compression on,
            // the copy we make is what actually gets sent, and the batch total drops by what
            // was saved so the progress bar still fills exactly.
            val line = (doneFiles + 1).toString() + " of " + totalFiles + " · " + job.name
            if (Compress.enabled(this)) {
                notify(progressNote("Compressing " + line, progressPct(), 100))
                val compressed = when {
                    job.mime?.startsWith("video/") == true ->
                        Compress.video(this, job.uri, job.mime, job.size) { pct ->
                            notify(progressNote("Compressing video " + pct + "% · " + line, pct, 100))
                        }?.also {
                            // The compressed video is MP4, so the extension is forced: "clip.mov"
                            // becomes "clip.mp4", and a name without a dot, "clip", becomes
                            // "clip.mp4".
                            if (!job.name.endsWith(".mp4", ignoreCase = true)) {
                                job.name = job.name.substringBeforeLast('.') + ".mp4"
                            }
                        }
                    // Every non-video file, including one of unknown type, goes through the photo
                    // path.
                    else -> Compress.photo(this, job.uri, job.mime, job.size)
                }
                if (compressed != null) {
                    // For example, 8,000,000 bytes compressed to 3,000,000 saves 5,000,000 and
                    // lowers the batch total by the same amount. A file of unknown size (-1) saves
                    // nothing that can be told, and its copy's length joins the total. A share's
                    // add() changes the total too, under the queue's lock.
                    if (job.size >= 0) savedBytes += job.size - compressed.length()
                    synchronized(queue) { totalBytes -= job.size.coerceAtLeast(0) - compressed.length() }
                    job.small = compressed
                    // The copy's exact length is now known, so send() uses fixed-length streaming.
                    job.size = compressed.length()
                }
            }
            try {
                if (!sendWithRetry(pc, job)) failed++
            } finally {
                // Runs even if sending throws, for example if a retry sleep is interrupted.
                job.small?.delete()   // the compressed copy is temporary, never kept on the phone
            }
            // Counts failed files as well as sent ones; the loop moves on after a failure.
            doneFiles++
            listener?.invoke()
            }

            val ok = doneFiles - failed
            val saved = if (savedBytes > 0L) " Compressed at high quality: " + fmt(savedBytes) + " less to send." else ""
            if (failed == 0) {
                finishNote("Sent $ok file${if (ok == 1) "" else "s"} to the PC",
                    "Saved in Downloads\\Drop on the PC.$saved")
            } else {
                finishNote("$failed of $doneFiles files failed",
                    "The others were sent. Check the Wi-Fi and try the failed ones again.")
            }
        } finally {
            wifiLock.release()
            if (wakeLock.isHeld) wakeLock.release()
            // The counters are shared across shares, so they are cleared for the next batch on
            // this instance. Under the queue's lock, so that a share that came after the queue ran
            // dry, and found the worker still running, is sent by a new worker and not lost.
            val more = synchronized(queue) {
                running = queue.isNotEmpty()
                if (!running) { totalFiles = 0; doneFiles = 0; failed = 0; totalBytes = 0L; sentBytes = 0L; savedBytes = 0L }
                running
            }
            if (more) Thread { work() }.start() else {
                // Removes only the progress notification; the finish notification has its own id
                // and stays.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    /**
     * Sends one file, trying up to three times with a growing pause after each failed
     * attempt. Each attempt reopens the source and rewinds the sent-byte count.
     */
    private fun sendWithRetry(pc: Target, job: Job): Boolean {
        // Each attempt restarts from the byte count before this file, so a retried file is not
        // counted twice.
        val sentBase = sentBytes
        repeat(3) { attempt ->
            sentBytes = sentBase
            // Any exception, including a null input stream, counts as a failed attempt.
            if (runCatching { send(pc, job) }.getOrDefault(false)) return true
            // Pauses of 1.5 s, 3 s and 4.5 s; the last one also runs after the final failure.
            Thread.sleep(1500L * (attempt + 1))
        }
        return false
    }

    private fun send(pc: Target, job: Job): Boolean {
        val base = pc.base
        val url = URL(base + "/api/up?name=" +
            URLEncoder.encode(job.name, "UTF-8").replace("+", "%20"))
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            doOutput = true
            connectTimeout = 5000
            readTimeout = 60000
            setRequestProperty("X-Key", pc.key)
            setRequestProperty("Content-Type", "application/octet-stream")
            // A known size, including 0, gets an exact Content-Length; otherwise the body goes in
            // 256 KiB chunks.
            if (job.size >= 0) setFixedLengthStreamingMode(job.size)
            else setChunkedStreamingMode(256 * 1024)
        }

        // Closed however the attempt ends, a network error included.
        try {
            var lastUpdate = 0L
            // Read the compressed copy if there is one, otherwise the original.
            val source = job.small?.let { FileInputStream(it) }
                ?: contentResolver.openInputStream(job.uri)!!
            source.use { input ->
                conn.outputStream.use { out ->
                    val buf = ByteArray(256 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        sentBytes += n
                        val now = System.currentTimeMillis()
                        // Notifications update at most every 400 ms, however fast the loop runs.
                        if (now - lastUpdate > 400) {
                            val line = "Sending ${doneFiles + 1} of $totalFiles · ${job.name}"
                            notify(progressNote(line, progressPct(), 100))
                            lastUpdate = now
                        }
                    }
                }
            }
            // Blocks until the PC replies after the whole body; only 200 counts as success.
            return conn.responseCode == 200
        } finally {
            conn.disconnect()
        }
    }

    private fun progressPct(): Int =
        if (totalBytes > 0) (sentBytes * 100 / totalBytes).toInt().coerceIn(0, 100) else 0

    private fun fmt(n: Long): String = when {
        // Integer KB: 512,000 gives "500 KB". 5,242,880 gives "5.0 MB".
        n < 1024L * 1024 -> "${n / 1024} KB"
        n < 1024L * 1024 * 1024 -> "%.1f MB".format(n / 1048576.0)
        else -> "%.2f GB".format(n / 1073741824.0)
    }

    // --- notifications ----------------------------------------------------

    private fun openApp(): PendingIntent = PendingIntent.getActivity(
        this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE)

    /**
     * A total of 0 shows an indeterminate bar.
     */
    private fun progressNote(text: String, done: Int, total: Int): Notification =
        Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_drop)
            .setContentTitle("Sending to PC")
            .setContentText(text)
            .setProgress(total, done, total == 0)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp())
            .build()

    private fun notify(n: Notification) {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTE_PROGRESS, n)
    }

    private fun finishNote(title: String, text: String) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTE_DONE, Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_drop)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(openApp())
            .build())
    }
}
