/*
 * Streams over RTMP through one RtmpDisplay, adding an image watermark before each start and
 * feeding encoded audio from CameraHighlightsManager into the same connection. The audio listener
 * shifts each timestamp by the display's presentTimeUs so audio lines up with the stream.
 */
package com.elmevex.stream

import android.content.Context
import android.media.MediaCodec
import com.elmevex.highlights.CameraHighlightsManager
import com.elmevex.utils.ImageUtils
import com.pedro.encoder.input.gl.render.filters.`object`.ImageObjectFilterRender
import com.pedro.encoder.utils.gl.TranslateTo
import com.pedro.rtplibrary.rtmp.RtmpDisplay
import java.nio.ByteBuffer
import net.ossrs.rtmp.ConnectCheckerRtmp

class StreamManager(
    val context: Context,
    connectionListener: ConnectCheckerRtmp
) {

    @Volatile
    var rtmpDisplay: RtmpDisplay = RtmpDisplay(context, true, connectionListener)

    fun startStream(url: String?) {
        // A null or empty url returns without setting the watermark or starting anything.
        if (url.isNullOrEmpty()) {
            return
        }
        // The filter is set before startStream so the frames sent carry the watermark.
        setWatermark()
        rtmpDisplay.startStream(url)
    }

    fun stopStream(withCompleteStop: Boolean) {
        rtmpDisplay.stopStream(withCompleteStop)
    }

    // Forwards audio to the RTMP stream with timestamps relative to the stream start
    val audioListener: CameraHighlightsManager.AudioListener = object : CameraHighlightsManager.AudioListener {
        override fun onAudio(data: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
            // A fresh BufferInfo leaves the caller's copy untouched; for example, 5,000,000 us
            // minus a presentTimeUs of 4,000,000 us gives 1,000,000 us.
            val bufferInfoLoc = MediaCodec.BufferInfo().apply {
                set(
                    bufferInfo.offset,
                    bufferInfo.size,
                    bufferInfo.presentationTimeUs - rtmpDisplay.presentTimeUs,
                    bufferInfo.flags
                )
            }

            rtmpDisplay.getAacData(data, bufferInfoLoc)
        }
    }

    private fun setWatermark() {
        val imageObjectFilterRender = ImageObjectFilterRender()
        rtmpDisplay.glInterface.setFilter(imageObjectFilterRender)
        imageObjectFilterRender.setImage(ImageUtils.getStreamWatermarkBitmap(context))
        // Scale follows the encoder's output size.
        imageObjectFilterRender.setDefaultScale(
            rtmpDisplay.glInterface.encoderWidth,
            rtmpDisplay.glInterface.encoderHeight
        )
        imageObjectFilterRender.setPosition(TranslateTo.TOP_LEFT)
    }

    fun isStreamStarted() = rtmpDisplay.isStreaming
}
