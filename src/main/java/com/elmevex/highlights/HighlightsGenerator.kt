package com.elmevex.highlights

import android.content.Context
import android.media.MediaCodec
import android.media.MediaMuxer
import android.util.Log
import android.util.Size
import com.elmevex.filters.Watermark
import com.elmevex.highlights.camera.CaptureSession
import com.elmevex.highlights.encoders.MediaAudioEncoder
import com.elmevex.highlights.encoders.MediaEncoder
import com.elmevex.highlights.encoders.MediaVideoEncoder
import com.elmevex.utils.ImageUtils
import java.io.File
import kotlin.concurrent.thread

/**
 * Keeps the last seconds of encoded video and audio, one EncodedDataQueue a track, and writes
 * highlights from them into MP4 files in the app's cache.
 */
class HighlightsGenerator(private val context: Context) {

    interface Listener {
        fun onMediaVideoEncoderPrepared(encoder: MediaVideoEncoder)
        fun onMediaAudioEncoderPrepared(encoder: MediaAudioEncoder)
    }

    class Highlight(val file: File)

    /**
     * Gets every encoded audio frame.
     */
    @Volatile
    var audioListener: CameraHighlightsManager.AudioListener? = null

    private var listener: Listener? = null
    private var videoEncoder: MediaVideoEncoder? = null
    private var audioEncoder: MediaAudioEncoder? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * Starts the encoders.
     *
     * @param maxHighlightDuration seconds that each track keeps
     * @param deviceOrientation    the display's rotation; the watermark reads it from ImageUtils
     * @param size                 the video's size
     */
    fun start(
        videoProfile: CaptureSession.VideoProfile,
        maxHighlightDuration: Double,
        deviceOrientation: Int,
        size: Size,
        isAudioEnabled: Boolean
    ) {
        val markImg = ImageUtils.getStreamWatermarkBitmap(context)
        val watermark = Watermark(
            markImg, markImg.width, markImg.height, ImageUtils.displayOrientation,
            videoProfile.orientation.toFloat(), ImageUtils.cameraPosition, WATERMARK_MARGIN, WATERMARK_MARGIN
        )
        val videoEncoder = MediaVideoEncoder(
            EncodedDataQueue(VIDEO_NODE_SIZE, maxHighlightDuration), size, videoProfile.framerate,
            videoProfile.bitrate, watermark
        )
        videoEncoder.prepare()
        this.videoEncoder = videoEncoder
        listener?.onMediaVideoEncoderPrepared(videoEncoder)
        videoEncoder.start()

        if (isAudioEnabled) {
            val audioEncoder = MediaAudioEncoder(EncodedDataQueue(AUDIO_NODE_SIZE, maxHighlightDuration))
            audioEncoder.prepare()
            audioEncoder.sampleListener = { data, bufferInfo -> audioListener?.onAudio(data, bufferInfo) }
            this.audioEncoder = audioEncoder
            listener?.onMediaAudioEncoderPrepared(audioEncoder)
            audioEncoder.start()
        }
    }

    fun stop() {
        videoEncoder?.stop()
        audioEncoder?.stop()
    }

    /**
     * Off the caller's thread, writes the last [seconds] of each track into a new .mp4, and calls
     * [completion] with it, or with null when there is nothing to write or writing fails.
     */
    fun makeHighlight(seconds: Double, completion: ((Highlight?) -> Unit)?) {
        val encoders = listOfNotNull<MediaEncoder>(videoEncoder, audioEncoder)
        thread(name = "HighlightWriter") {
            val highlight = try {
                writeHighlight(encoders, seconds)
            } catch (e: Exception) {
                Log.e(TAG, "Unable to write highlight", e)
                null
            }
            completion?.invoke(highlight)
        }
    }

    private fun writeHighlight(encoders: List<MediaEncoder>, seconds: Double): Highlight? {
        // While locked, the queues drop nothing, so the iterators' data stays in place.
        encoders.forEach { it.queue.lockModifications() }
        try {
            // Each track with a sample to write, and that sample: video starts at a key frame.
            val tracks = encoders.mapNotNull { encoder ->
                val format = encoder.outputFormat ?: return@mapNotNull null
                val samples = encoder.queue.createIterator(seconds)
                while (samples.hasNext()) {
                    val first = samples.next()
                    if (encoder !is MediaVideoEncoder || first.bufferInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0) {
                        return@mapNotNull Triple(format, samples, first)
                    }
                }
                null
            }
            if (tracks.isEmpty()) {
                return null
            }

            val directory = File(context.cacheDir, HIGHLIGHTS_DIRECTORY)
            directory.mkdirs()
            val file = File.createTempFile("highlight_", ".mp4", directory)
            val muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            try {
                val trackIndexes = tracks.map { (format) -> muxer.addTrack(format) }
                muxer.start()
                tracks.forEachIndexed { i, (_, samples, first) ->
                    var sample = first
                    while (true) {
                        muxer.writeSampleData(trackIndexes[i], sample.data, sample.bufferInfo)
                        if (!samples.hasNext()) break
                        sample = samples.next()
                    }
                }
                muxer.stop()
            } finally {
                muxer.release()
            }
            return Highlight(file)
        } finally {
            encoders.forEach { it.queue.unlockModifications() }
        }
    }

    companion object {
        private const val TAG = "HighlightsGenerator"
        private const val HIGHLIGHTS_DIRECTORY = "highlights"
        private const val VIDEO_NODE_SIZE = 1024 * 1024
        private const val AUDIO_NODE_SIZE = 64 * 1024
        private const val WATERMARK_MARGIN = 16

        /**
         * Deletes every highlight that makeHighlight wrote.
         */
        fun clearCachedHighlights(context: Context) {
            File(context.cacheDir, HIGHLIGHTS_DIRECTORY).deleteRecursively()
        }
    }
}
