/*
 * Encodes preview frames to H.264 by drawing them onto the codec's input Surface. The preview's GL
 * thread first hands over its EGL context and camera texture with setEglContext, then calls
 * frameAvailableSoon for each frame; both only store values under frameLock and notify. The render
 * thread that start launches waits for that context, creates its own context sharing it plus a
 * window surface over inputSurface, then loops: it takes the latest matrices, draws the texture
 * with the watermark, stamps the time and swaps, which submits the frame to the codec. Frames that
 * arrive during a draw are merged into one draw. Once stop clears the running flag, the loop ends
 * and the thread frees its EGL objects and the input surface.
 */
package com.elmevex.highlights.encoders

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLExt
import android.util.Size
import android.view.Surface
import com.elmevex.filters.Watermark
import com.elmevex.highlights.EncodedDataQueue
import com.elmevex.highlights.glutils.GLDrawer2D

/**
 * H.264 MediaCodec fed through its input Surface: on a thread of its own, in an EGL14 context
 * shared with the preview's, it draws each preview frame's texture, with the watermark on top.
 */
class MediaVideoEncoder(
    queue: EncodedDataQueue,
    private val size: Size,
    private val frameRate: Int,
    private val bitRate: Int,
    private val watermark: Watermark
) : MediaEncoder("MediaVideoEncoder", queue) {

    /**
     * Created in prepare; the render thread builds its EGL window surface on it and releases it
     * when the thread exits.
     */
    private var inputSurface: Surface? = null

    /**
     * Guards the fields below, which the preview's GL thread sets and the render thread reads.
     */
    private val frameLock = Object()
    /**
     * Null until setEglContext runs, and render waits for it before any EGL setup.
     */
    private var sharedContext: EGLContext? = null
    private var texId = 0
    /**
     * Counts frames announced since the last draw; render resets it to 0 and draws once, whatever
     * the count.
     */
    private var pendingFrames = 0
    private val texMatrix = FloatArray(16)
    private val mvpMatrix = FloatArray(16)

    override fun prepare() {
        val format = MediaFormat.createVideoFormat(MIME_TYPE, size.width, size.height)
        // With the Surface color format, the codec takes its input from createInputSurface rather
        // than from byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
        // One key frame each second; writeHighlight starts video at a key frame, so up to about a
        // second at the start of a requested window can be skipped.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL)
        codec = MediaCodec.createEncoderByType(MIME_TYPE)
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        // Created after configure and before start, which calls codec.start through the base
        // class.
        inputSurface = codec.createInputSurface()
    }

    override fun start() {
        // super.start sets isRunning before the render thread begins, so the thread's loops don't
        // exit at once.
        super.start()
        startThread("MediaVideoRenderer") { render() }
    }

    /**
     * Called on the preview's GL thread with its current context and camera texture.
     */
    fun setEglContext(context: EGLContext, texId: Int) {
        synchronized(frameLock) {
            sharedContext = context
            this.texId = texId
            // Wakes a render thread that is waiting for the context.
            frameLock.notifyAll()
        }
    }

    /**
     * Called on the preview's GL thread for each frame, which the render thread then draws.
     */
    fun frameAvailableSoon(texMatrix: FloatArray, mvpMatrix: FloatArray) {
        synchronized(frameLock) {
            // The matrices are copied rather than kept, so later changes to the caller's arrays
            // can't reach a draw in progress.
            System.arraycopy(texMatrix, 0, this.texMatrix, 0, 16)
            System.arraycopy(mvpMatrix, 0, this.mvpMatrix, 0, 16)
            // A frame announced while render is drawing raises the count; the next pass draws once
            // with the latest matrices.
            pendingFrames++
            frameLock.notifyAll()
        }
    }

    private fun render() {
        val shareContext = synchronized(frameLock) {
            while (isRunning && sharedContext == null) {
                // Timed waits make the thread notice within WAIT_MS, 100 ms, that stop cleared
                // isRunning, since stop does not notify.
                frameLock.wait(WAIT_MS)
            }
            sharedContext
        } ?: return

        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        EGL14.eglInitialize(display, version, 0, version, 1)
        val configs = arrayOfNulls<EGLConfig>(1)
        // Asks for a single config; the recordable attribute in CONFIG_ATTRIBUTES is what lets a
        // codec input surface be a target.
        EGL14.eglChooseConfig(display, CONFIG_ATTRIBUTES, 0, configs, 0, 1, IntArray(1), 0)
        // Sharing the preview's context makes its texture id valid in this context.
        val context = EGL14.eglCreateContext(display, configs[0], shareContext, CONTEXT_ATTRIBUTES, 0)
        val surface = EGL14.eglCreateWindowSurface(display, configs[0], inputSurface, intArrayOf(EGL14.EGL_NONE), 0)
        // Every GL call below runs on this thread, where this context is current.
        EGL14.eglMakeCurrent(display, surface, surface, context)

        val drawer = GLDrawer2D()
        drawer.setWatermark(watermark, size.width, size.height)
        val frameTexMatrix = FloatArray(16)
        while (isRunning) {
            val frameTexId = synchronized(frameLock) {
                while (isRunning && pendingFrames == 0) {
                    frameLock.wait(WAIT_MS)
                }
                // Reached with no frames only when isRunning turned false, so the null breaks the
                // loop.
                if (pendingFrames == 0) {
                    null
                } else {
                    pendingFrames = 0
                    System.arraycopy(texMatrix, 0, frameTexMatrix, 0, 16)
                    // The MVP matrix is handed to the drawer under the lock, since
                    // frameAvailableSoon may overwrite it; the texture matrix is copied to a local
                    // array that the draw uses outside the lock.
                    drawer.setMatrix(mvpMatrix, 0)
                    texId
                }
            } ?: break
            drawer.draw(frameTexId, frameTexMatrix)
            // Nanoseconds from System.nanoTime; the codec reports them in microseconds on the same
            // clock as the audio track's timestamps.
            EGLExt.eglPresentationTimeANDROID(display, surface, System.nanoTime())
            // Swapping submits the drawn frame to the codec.
            EGL14.eglSwapBuffers(display, surface)
        }

        // The drawer is released while the context is still current; then the context is unbound
        // before the surface and context are destroyed.
        drawer.release()
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(display, surface)
        EGL14.eglDestroyContext(display, context)
        inputSurface?.release()
    }

    companion object {
        private const val MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC
        private const val I_FRAME_INTERVAL = 1
        private const val WAIT_MS = 100L
        private val CONFIG_ATTRIBUTES = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGLExt.EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_NONE
        )
        private val CONTEXT_ATTRIBUTES = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
    }
}
