/*
 * Shows the camera preview on an OpenGL ES 2 GLSurfaceView, handing the GL work to a
 * CameraSurfaceRenderer and acting as its Listener. Renderer events are passed on to an optional
 * SurfaceTextureListener. Each new camera frame triggers requestRender, and after each drawn frame
 * the attached encoder is told a frame is coming, with the current texture matrix. Calls that
 * touch GL state, setting the encoder and requesting a thumbnail, are posted with queueEvent so
 * they run on the GL thread.
 */
package com.elmevex.highlights.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.util.AttributeSet
import com.elmevex.highlights.encoders.MediaVideoEncoder

/**
 *
 * CameraSurfaceView is view class that handles drawing and viewing from camera
 */
class CameraSurfaceView : GLSurfaceView, CameraSurfaceRenderer.Listener {

  private val renderer: CameraSurfaceRenderer
  /**
   * Passed as the second matrix to the encoder on every frame and never changed from identity.
   */
  private val identityMatrix = FloatArray(16)

  private var videoEncoder: MediaVideoEncoder? = null

  var surfaceTextureListener: SurfaceTextureListener? = null

  constructor(context: Context) : this(context, null, 0)

  constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs) {

    renderer = CameraSurfaceRenderer(context)

    renderer.listener = this

    Matrix.setIdentityM(identityMatrix, 0)

    // Must come before setRenderer, which starts the GL thread with this context version.
    setEGLContextClientVersion(2)
    setRenderer(renderer)
  }

  override fun onSurfaceTextureCreated(surfaceTexture: SurfaceTexture) {
    surfaceTextureListener?.onSurfaceTextureAvailable(surfaceTexture, width, height)
  }

  override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
    surfaceTextureListener?.onSurfaceTextureSizeChanged(surfaceTexture, width, height)
  }

  override fun onSurfaceTextureFrameAvailable(surfaceTexture: SurfaceTexture) {

    // Asks the GL thread to run onDrawFrame, which consumes the new camera frame.
    requestRender()
  }

  override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
    // let the encoder know a new frame is coming
    videoEncoder?.frameAvailableSoon(textureMatrix, identityMatrix)

    surfaceTextureListener?.onSurfaceTextureUpdated(surfaceTexture)
  }

  /**
   * False before the GL surface is created and after the renderer is released.
   */
  fun isAvailable() = getSurfaceTexture() != null

  fun getSurfaceTexture() = renderer.surfaceTexture

  fun setTransform(matrix: FloatArray) {

    if (matrix.size != 16) {
      throw RuntimeException("Invalid matrix")
    }

    renderer.setMVPMatrix(matrix)
  }

  fun getTexId() = renderer.texId

  val textureMatrix: FloatArray
    get() = renderer.textureMatrix

  fun setVideoEncoder(videoEncoder: MediaVideoEncoder) {
    queueEvent {
      // Runs on the GL thread, so this is the renderer's current context, given to the encoder
      // together with texId.
      val ctx = EGL14.eglGetCurrentContext()
      videoEncoder.setEglContext(ctx, getTexId())
      this.videoEncoder = videoEncoder
    }
  }

  fun generateThumbnail(thumbnailCompletion: (Bitmap) -> Unit) {
    queueEvent {
      renderer.generateThumbnail(thumbnailCompletion)
    }
  }

  interface SurfaceTextureListener {
    fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int)
    fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int)
    fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean
    fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture)
  }

}
