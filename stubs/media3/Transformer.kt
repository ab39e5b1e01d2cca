// Stand-in for androidx.media3:media3-transformer, which no registry here serves. It holds only the
// members that Compress.kt calls. It cannot re-encode video (a codec's work): start() copies the
// MediaItem's content to the output path unchanged and then reports completion, so Compress's own
// rules decide what is sent (a copy is never 15% smaller, so the original goes).
package androidx.media3.transformer

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import java.io.File

class Composition internal constructor(val item: MediaItem)

class ExportResult internal constructor(val fileSizeBytes: Long)

class ExportException(message: String, cause: Throwable?) : Exception(message, cause)

class ProgressHolder {
    @JvmField var progress = 0
}

// The encoder settings are taken and not used: nothing is encoded here.
class VideoEncoderSettings private constructor() {
    class Builder {
        fun setBitrate(@Suppress("UNUSED_PARAMETER") bitrate: Int) = this
        fun setBitrateMode(@Suppress("UNUSED_PARAMETER") mode: Int) = this
        fun build() = VideoEncoderSettings()
    }
}

class DefaultEncoderFactory private constructor() {
    class Builder(@Suppress("UNUSED_PARAMETER") ctx: Context) {
        fun setRequestedVideoEncoderSettings(@Suppress("UNUSED_PARAMETER") s: VideoEncoderSettings) = this
        fun setEnableFallback(@Suppress("UNUSED_PARAMETER") on: Boolean) = this
        fun build() = DefaultEncoderFactory()
    }
}

class Transformer private constructor(private val ctx: Context, private val listeners: List<Listener>) {
    companion object {
        const val PROGRESS_STATE_NOT_STARTED = 0
        const val PROGRESS_STATE_AVAILABLE = 2
    }

    interface Listener {
        fun onCompleted(composition: Composition, exportResult: ExportResult) {}
        fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {}
    }

    class Builder(private val ctx: Context) {
        private val listeners = mutableListOf<Listener>()
        fun setVideoMimeType(@Suppress("UNUSED_PARAMETER") mime: String) = this
        fun setEncoderFactory(@Suppress("UNUSED_PARAMETER") factory: DefaultEncoderFactory) = this
        fun addListener(l: Listener) = apply { listeners.add(l) }
        fun build() = Transformer(ctx, listeners.toList())
    }

    @Volatile private var copied = false

    /** Copies the item to [path]; the listeners hear of it on the calling thread's looper, as media3 does. */
    fun start(item: MediaItem, path: String) {
        // Unlike media3, whose start returns at once and exports on its own thread, this copies on
        // the calling thread and returns only when the copy has finished or failed.
        val composition = Composition(item)
        val out = File(path)
        val error = runCatching {
            val uri = item.localConfiguration!!.uri
            ctx.contentResolver.openInputStream(uri)!!.use { i -> out.outputStream().use { i.copyTo(it) } }
            copied = true
        }.exceptionOrNull()
        val result = ExportResult(out.length())
        Handler(Looper.myLooper() ?: Looper.getMainLooper()).post {
            if (error == null) listeners.forEach { it.onCompleted(composition, result) }
            else listeners.forEach { it.onError(composition, result, ExportException("Copy failed", error)) }
        }
    }

    /**
     * media3 reports progress as the export goes; here the state stays NOT_STARTED until a copy
     * succeeds and jumps straight to 100.
     */
    fun getProgress(holder: ProgressHolder): Int {
        if (!copied) return PROGRESS_STATE_NOT_STARTED
        holder.progress = 100
        return PROGRESS_STATE_AVAILABLE
    }
}
