/*
 * Feeds mono 16-bit PCM from the microphone into an AAC encoder, and the base class drains the
 * encoded output into the queue. prepare builds both the codec and the AudioRecord, and it must
 * run before start. start begins recording, then starts the codec and its drain thread, and then a
 * second thread that copies recorder reads into codec input buffers until the running flag turns
 * false. stop joins both threads and releases the codec before it releases the recorder.
 */
package com.elmevex.highlights.encoders

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import com.elmevex.highlights.EncodedDataQueue
import java.nio.Buffer

/**
 * Records the microphone with AudioRecord into an AAC MediaCodec.
 */
class MediaAudioEncoder(queue: EncodedDataQueue) : MediaEncoder("MediaAudioEncoder", queue) {

    private lateinit var audioRecord: AudioRecord

    // The app asks for RECORD_AUDIO before it enables audio.
    @SuppressLint("MissingPermission")
    override fun prepare() {
        val format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1)
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
        codec = MediaCodec.createEncoderByType(MIME_TYPE)
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        val minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        // The record buffer is twice the smallest size the platform allows for this rate, channel
        // and encoding.
        audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, minBufferSize * 2)
    }

    override fun start() {
        audioRecord.startRecording()
        super.start()
        // Started through startThread, so stop in the base class joins this thread along with the
        // drain thread.
        startThread("MediaAudioRecorder") { record() }
    }

    override fun stop() {
        super.stop()
        audioRecord.stop()
        audioRecord.release()
    }

    private fun record() {
        while (isRunning) {
            // Waits at most TIMEOUT_US, 10 ms; on a timeout the loop comes back and sees isRunning
            // turn false.
            val index = codec.dequeueInputBuffer(TIMEOUT_US)
            if (index < 0) {
                continue
            }
            val buffer = codec.getInputBuffer(index)!!
            (buffer as Buffer).clear()
            val size = audioRecord.read(buffer, buffer.capacity())
            // A negative read result, which is an error code, becomes an empty input so the buffer
            // index is still given back; the timestamp is System.nanoTime in microseconds, the
            // clock the video track also uses.
            codec.queueInputBuffer(index, 0, size.coerceAtLeast(0), System.nanoTime() / 1000, 0)
        }
    }

    companion object {
        private const val MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC
        private const val SAMPLE_RATE = 44100
        private const val BIT_RATE = 64000
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
    }
}
