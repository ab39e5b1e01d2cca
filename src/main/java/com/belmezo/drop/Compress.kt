/*
 * Shrinks media before it is sent. video() transcodes large videos with Media3 Transformer on a
 * dedicated Looper thread, and photo() re-encodes large JPEGs and copies selected EXIF tags onto
 * the result. Each writes a new file under the app cache dir and returns it, or returns null so
 * the caller sends the original bytes; any output file it has already created is deleted before it
 * returns null. Two boolean switches, both defaulting to true, live in the "settings"
 * SharedPreferences. video() blocks its caller until the export ends or three hours pass.
 */
package com.belmezo.drop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import androidx.exifinterface.media.ExifInterface
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import androidx.media3.common.MediaItem
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object Compress {

    private const val QUALITY = 90                 // JPEG re-encode quality

    // decode ceiling; anything bigger is not compressed and the original is sent
    private const val MAX_PIXELS = 52_000_000L

    // EXIF tags carried over from the original photo to the re-encoded one
    private val EXIF_TAGS = arrayOf(
        ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED,
        ExifInterface.TAG_OFFSET_TIME, ExifInterface.TAG_OFFSET_TIME_ORIGINAL, ExifInterface.TAG_OFFSET_TIME_DIGITIZED,
        ExifInterface.TAG_SUBSEC_TIME, ExifInterface.TAG_SUBSEC_TIME_ORIGINAL, ExifInterface.TAG_SUBSEC_TIME_DIGITIZED,
        ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_SOFTWARE,
        ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_ISO_SPEED_RATINGS,
        ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM,
        ExifInterface.TAG_FLASH, ExifInterface.TAG_WHITE_BALANCE,
        ExifInterface.TAG_LENS_MAKE, ExifInterface.TAG_LENS_MODEL,
        ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
        ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
        ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
        ExifInterface.TAG_IMAGE_DESCRIPTION
    )

    /// whether received media gets shrunk (default on)
    fun shrinkReceived(ctx: Context): Boolean =
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("shrink_received", true)
    /**
     * apply() commits to disk asynchronously, but a later shrinkReceived() call in the same
     * process already reads the new value.
     */
    fun setShrinkReceived(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("shrink_received", on).apply()
    }

    /// master switch for compressing outgoing media (default on)
    fun enabled(ctx: Context): Boolean =
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("compress", true)

    fun setEnabled(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("compress", on).apply()
    }

    /**
     * Matches any encoder listing the MIME type, ignoring case, without checking resolution or
     * profile support. The encoder factory's fallback setting handles a mismatch later.
     */
    private fun hasEncoder(mime: String): Boolean {
        for (info in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
            if (!info.isEncoder) continue
            if (info.supportedTypes.any { it.equals(mime, ignoreCase = true) }) return true
        }
        return false
    }

    /// Transcode a video to HEVC (AVC when no HEVC encoder exists). Returns null to send the original
    /// (small, unreadable, already at or below the target bitrate, failed, or not enough smaller).
    fun video(ctx: Context, uri: Uri, mime: String?, size: Long, onProgress: (Int) -> Unit): File? {
        if (mime == null || !mime.startsWith("video/")) return null
        // The size must be known for this skip to apply: an unknown size such as -1 falls outside
        // 0..5,000,000 and continues to the transcode.
        if (size in 0..5_000_000) return null

        val retriever = MediaMetadataRetriever()
        // A missing width or height makes video() return null, and the finally block still
        // releases the retriever. A missing bitrate becomes 0, which turns off the bitrate skip
        // below.
        val (width, height, sourceBitrate) = try {
            retriever.setDataSource(ctx, uri)
            val w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()
                ?: return null
            val h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()
                ?: return null
            val br = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toLongOrNull() ?: 0L
            Triple(w, h, br)
        } catch (e: Exception) {
            return null
        } finally {
            runCatching { retriever.release() }
        }

        // Uses Long so large frames cannot overflow Int. For example, 1920x1080 = 2,073,600 falls
        // in the 7,000,000 bucket, and 3840x2160 = 8,294,400 falls in the 20,000,000 bucket.
        val pixels = width.toLong() * height
        val hevc = hasEncoder("video/hevc")
        // target bitrate bucketed by pixel count
        val base = when {
            pixels >= 7_464_960 -> 20_000_000
            pixels >= 3_317_760 -> 12_000_000
            pixels >= 1_866_240 -> 7_000_000
            pixels >= 829_440   -> 4_000_000
            else                -> 2_000_000
        }
        // AVC needs more bitrate than HEVC for the same quality
        val bitrate = if (hevc) base else base * 8 / 5
        // source is already light enough → send the original
        if (sourceBitrate in 1..bitrate.toLong() * 5 / 4) return null

        // Reaching here means the source bitrate is unknown or above 1.25 times the target. For
        // 1080p with HEVC, the target is 7,000,000 and the bar is 8,750,000. With AVC, the target
        // is 11,200,000 and the bar is 14,000,000.
        val out = File(ctx.cacheDir, "send-${System.nanoTime()}.mp4")
        val latch = CountDownLatch(1)
        // The handler thread writes this flag before countDown(), so the read after await() sees
        // it once the latch has opened.
        var success = false
        // The Transformer is built, started and polled on this thread's looper, so its listener
        // callbacks and onProgress run here, not on the caller's thread.
        val handlerThread = HandlerThread("drop-video").apply { start() }
        val handler = Handler(handlerThread.looper)

        // Transformer runs on a Looper thread; progress is polled on the same thread
        handler.post {
            try {
                val factory = DefaultEncoderFactory.Builder(ctx)
                    .setRequestedVideoEncoderSettings(
                        VideoEncoderSettings.Builder()
                            .setBitrate(bitrate)
                            .setBitrateMode(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
                            .build()
                    ).setEnableFallback(true).build()
                val transformer = Transformer.Builder(ctx)
                    .setVideoMimeType(if (hevc) "video/hevc" else "video/avc")
                    .setEncoderFactory(factory)
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(c: Composition, res: ExportResult) {
                            // Setting success before countDown() keeps the order the waiting
                            // caller relies on.
                            success = true; latch.countDown()
                        }
                        override fun onError(c: Composition, res: ExportResult, e: ExportException) {
                            latch.countDown()
                        }
                    }).build()
                transformer.start(MediaItem.fromUri(uri), out.path)
                val holder = ProgressHolder()
                val tick = object : Runnable {
                    override fun run() {
                        // Polling stops once either listener callback or the catch has opened the
                        // latch. Until then, progress (in percent) is reported every 700 ms.
                        if (latch.count == 0L) return
                        if (transformer.getProgress(holder) ==
                            Transformer.PROGRESS_STATE_AVAILABLE) onProgress(holder.progress)
                        handler.postDelayed(this, 700)
                    }
                }
                handler.post(tick)
            } catch (e: Throwable) {
                // If building or starting the Transformer fails, the caller is released at once
                // with success still false.
                latch.countDown()
            }
        }

        // give up waiting after 3 hours
        latch.await(3L, TimeUnit.HOURS)
        // quitSafely() drops the still-pending delayed tick and ends the looper thread.
        handlerThread.quitSafely()
        // Keeps the output only if the export completed, is non-empty and, when the size is known,
        // is at most 85% of the source. For example, with a 100,000,000-byte source, an output
        // above 85,000,000 is discarded.
        if (!success || out.length() == 0L || (size > 0 && out.length() > size * 0.85)) {
            out.delete(); return null
        }
        return out
    }

    /// JPEG re-encode. Non-JPEG, small, undecodable, too large or not enough smaller → null
    /// (send the original bytes).
    fun photo(ctx: Context, uri: Uri, mime: String?, size: Long): File? {
        if (mime == null || !mime.equals("image/jpeg", ignoreCase = true)) return null
        // As in video(), an unknown negative size does not skip. Known sizes up to 300,000 bytes
        // are sent as-is.
        if (size in 0..300_000) return null
        val out = File(ctx.cacheDir, "send-${System.nanoTime()}.jpg")
        // The header lambda runs before pixels are allocated. Throwing there aborts anything over
        // MAX_PIXELS (8000x7000 = 56,000,000, for example) cheaply, and runCatching turns it into
        // null. Nothing has been written to out at that point.
        val bm = runCatching {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(ctx.contentResolver, uri)) { dec, info, _ ->
                val px = info.size.width.toLong() * info.size.height
                if (px > MAX_PIXELS) throw IllegalStateException("too big")
                dec.allocator = ImageDecoder.ALLOCATOR_SOFTWARE   // decode into a software bitmap
            }
        }.getOrNull() ?: run { out.delete(); return null }
        // A failed compress may leave a partial file, which is deleted below. The bitmap is
        // recycled either way.
        val wrote = runCatching {
            out.outputStream().buffered().use { bm.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
            true
        }.getOrDefault(false)
        bm.recycle()
        if (!wrote) { out.delete(); return null }
        // For example, a 2,000,000-byte source keeps the re-encode only if it is at most 1,700,000
        // bytes.
        if (size > 0 && out.length() > size * 0.85) { out.delete(); return null }   // not worth it → original

        // carry the source EXIF onto the re-encoded file; failures are ignored. The decoded pixels are
        // upright, so the orientation is reset to normal.
        runCatching {
            // Reads a fresh stream of the source. A null stream throws inside runCatching, so the
            // file is returned without copied tags.
            val src = ctx.contentResolver.openInputStream(uri)!!.use { ExifInterface(it) }
            val dst = ExifInterface(out.path)
            // Tags absent from the source are left untouched on the destination rather than
            // cleared.
            for (tag in EXIF_TAGS) src.getAttribute(tag)?.let { dst.setAttribute(tag, it) }
            dst.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())  // "1"
            // Rewrites the JPEG on disk with the new tags. If this throws, out is still returned.
            dst.saveAttributes()
        }
        return out
    }
}
