package com.elmevex.highlights.encoders

import android.media.MediaCodec
import android.media.MediaFormat
import com.elmevex.highlights.EncodedDataQueue
import java.nio.Buffer
import java.nio.ByteBuffer
import kotlin.concurrent.thread

/**
 * A MediaCodec encoder whose output is drained on a thread of its own into [queue], one record a
 * sample, each with offset 0 in its BufferInfo.
 */
abstract class MediaEncoder(private val name: String, val queue: EncodedDataQueue) {

    protected lateinit var codec: MediaCodec

    @Volatile
    protected var isRunning = false
        private set

    /**
     * The format that the muxer needs for this track; null until the codec reports it.
     */
    @Volatile
    var outputFormat: MediaFormat? = null
        private set

    /**
     * Gets each encoded sample once it is queued: the buffer holds the sample alone.
     */
    @Volatile
    var sampleListener: ((ByteBuffer, MediaCodec.BufferInfo) -> Unit)? = null

    private val threads = ArrayList<Thread>()

    /**
     * Creates and configures [codec].
     */
    abstract fun prepare()

    open fun start() {
        codec.start()
        isRunning = true
        startThread(name) { drain() }
    }

    /**
     * Ends the threads that [startThread] started, then releases the codec.
     */
    open fun stop() {
        isRunning = false
        threads.forEach { it.join() }
        threads.clear()
        codec.stop()
        codec.release()
    }

    protected fun startThread(name: String, block: () -> Unit) {
        threads.add(thread(name = name, block = block))
    }

    private fun drain() {
        val info = MediaCodec.BufferInfo()
        while (isRunning) {
            val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                outputFormat = codec.outputFormat
            } else if (index >= 0) {
                // Codec config data reaches the muxer in the output format, so it is not queued.
                if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                    val buffer = codec.getOutputBuffer(index)!!
                    // Through Buffer: ByteBuffer's own position and limit are missing on older Android.
                    (buffer as Buffer).limit(info.offset + info.size).position(info.offset)
                    val sample = buffer.slice()
                    val sampleInfo = MediaCodec.BufferInfo()
                    sampleInfo.set(0, info.size, info.presentationTimeUs, info.flags)
                    queue.addData(sample, sampleInfo)
                    sampleListener?.invoke(sample, sampleInfo)
                }
                codec.releaseOutputBuffer(index, false)
            }
        }
    }

    companion object {
        const val TIMEOUT_US = 10_000L
    }
}
