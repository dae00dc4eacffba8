/*
 * Starts the generator, waits until its video encoder has an output format, and queues three
 * one-byte samples at 0, 1 and 2 seconds, where only the middle one is a key frame. The 10-second
 * highlight it then asks for must hold bytes 1 and 2 alone, so the sample before the first key
 * frame is left out.
 */
package com.elmevex.highlights

import android.media.MediaCodec
import android.util.Size
import com.elmevex.highlights.camera.CaptureSession
import com.elmevex.highlights.encoders.MediaAudioEncoder
import com.elmevex.highlights.encoders.MediaVideoEncoder
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HighlightsGeneratorTest {

    @Test
    fun highlightVideoStartsAtAKeyFrame() {
        val generator = HighlightsGenerator(RuntimeEnvironment.getApplication())
        val prepared = CompletableFuture<MediaVideoEncoder>()
        generator.setListener(object : HighlightsGenerator.Listener {
            override fun onMediaVideoEncoderPrepared(encoder: MediaVideoEncoder) {
                prepared.complete(encoder)
            }

            override fun onMediaAudioEncoderPrepared(encoder: MediaAudioEncoder) {}
        })
        val profile = CaptureSession.VideoProfile(Size(1920, 1080), 30, 90, 0, 17_000_000)
        generator.start(profile, 10.0, 0, profile.normalizedSize, false)
        val video = prepared.get()
        // Polls every 10 ms, with no time limit, until the encoder has an output format.
        while (video.outputFormat == null) Thread.sleep(10)

        // What the codec would give: a frame that needs an earlier one, then a key frame and one more.
        listOf(0 to 0, 1 to MediaCodec.BUFFER_FLAG_KEY_FRAME, 2 to 0).forEach { (second, flags) ->
            val info = MediaCodec.BufferInfo()
            // Each sample's one byte equals its second, so bytes 1 and 2 in the file mark the key
            // frame at 1 s and the frame at 2 s.
            info.set(0, 1, second * 1_000_000L, flags)
            video.queue.addData(ByteBuffer.wrap(byteArrayOf(second.toByte())), info)
        }
        val highlight = CompletableFuture<HighlightsGenerator.Highlight?>()
        generator.makeHighlight(10.0) { highlight.complete(it) }

        // Robolectric's muxer writes each sample's bytes as they come.
        val written = highlight.get(5, TimeUnit.SECONDS)!!.file.readBytes()
        assertEquals(listOf<Byte>(1, 2), written.toList())
        generator.stop()
    }
}
