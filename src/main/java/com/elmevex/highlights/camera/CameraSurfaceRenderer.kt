/*
 * Runs the GL side of the camera preview. When the GL surface is created, it makes a texture and a
 * SurfaceTexture on it. Each drawn frame takes the newest camera image, draws it through
 * GLDrawer2D with the SurfaceTexture's transform and the stored MVP matrix, then notifies the
 * Listener. Surface creation, size changes and new frames are forwarded to the Listener, so it
 * must be set before the surface is created or onSurfaceTextureCreated is missed. A thumbnail
 * request is stored by generateThumbnail and filled once, on the next drawn frame with a known
 * size, by reading back the framebuffer.
 */
package com.elmevex.highlights.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import com.elmevex.highlights.glutils.GLDrawer2D
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 *
 * CameraSurfaceRenderer is separate renderer class that handles drawing from camera
 * in this class surfaceTexture gets created
 */
class CameraSurfaceRenderer(val context: Context) : GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

  var listener: Listener? = null

  var surfaceTexture: SurfaceTexture? = null
    private set
  var texId: Int = 0
    private set

  // NOTE: The complete mvp matrix is stored since setMVPMatrix can be called
  // before GL setup is finished.
  private val mvpMatrix = FloatArray(16)

  /**
   * Refilled each frame from SurfaceTexture.getTransformMatrix and read by CameraSurfaceView to
   * pass to the encoder.
   */
  val textureMatrix = FloatArray(16)

  private var drawer: GLDrawer2D? = null

  private var textureWidth: Int = 0
  private var textureHeight: Int = 0

  private var thumbnailCompletion: ((Bitmap) -> Unit)? = null

  /**
   * Identity until setMVPMatrix is called, so frames are drawn without an extra transform by
   * default.
   */
  init {
    Matrix.setIdentityM(mvpMatrix, 0)
  }

  override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
    val extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS)
    // The camera image arrives through an external texture, so rendering cannot go on without this
    // extension.
    if (!extensions.contains("OES_EGL_image_external")) {
      throw RuntimeException("This system does not support OES_EGL_image_external.")
    }

    texId = GLDrawer2D.initTex()

    surfaceTexture = SurfaceTexture(texId)
    surfaceTexture?.setOnFrameAvailableListener(this)

    GLES20.glClearColor(1f, 1f, 0f, 1f)
    drawer = GLDrawer2D()
    drawer!!.setMatrix(mvpMatrix, 0)
    listener?.onSurfaceTextureCreated(surfaceTexture!!)
  }

  override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
    // skip while width or height is still zero
    if (width == 0 || height == 0) {
      return
    }
    GLES20.glViewport(0, 0, width, height)
    GLES20.glClearColor(1f, 0f, 0f, 1f)
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    // The size is kept for the thumbnail read-back, which waits while it is still zero.
    textureWidth = width
    textureHeight = height
    listener?.onSurfaceTextureSizeChanged(surfaceTexture!!, width, height)
  }

  override fun onDrawFrame(gl: GL10?) {
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

    // Frames drawn before onSurfaceCreated or after release only clear the screen.
    val st = surfaceTexture ?: return

    val drawer = drawer ?: return

    // Takes the newest camera image into texId; this must run on the GL thread whose context owns
    // that texture.
    st.updateTexImage()

    st.getTransformMatrix(textureMatrix)

    drawer.draw(texId, textureMatrix)

    thumbnailCompletion?.let {
      if (textureWidth > 0 && textureHeight > 0) {
        // Four bytes per RGBA pixel, so a 1080x1920 surface reads 1080*1920*4 = 8,294,400 bytes.
        val byteBuffer = ByteBuffer.allocateDirect(textureWidth * textureHeight * 4)
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
        byteBuffer.rewind()
        GLES20.glReadPixels(
            0,
            0,
            textureWidth,
            textureHeight,
            GL10.GL_RGBA,
            GL10.GL_UNSIGNED_BYTE,
            byteBuffer
        )

        val bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888)
        byteBuffer.rewind()
        bitmap.copyPixelsFromBuffer(byteBuffer)
        // glReadPixels gives the bottom row first, so the rows are flipped back into place.
        val flip = android.graphics.Matrix().apply { preScale(1f, -1f) }
        val thumbnail = Bitmap.createBitmap(bitmap, 0, 0, textureWidth, textureHeight, flip, false)

        thumbnailCompletion?.invoke(thumbnail)
        // Cleared after one delivery, so each generateThumbnail call yields exactly one bitmap.
        thumbnailCompletion = null
      }
    }

    listener?.onSurfaceTextureUpdated(surfaceTexture!!)
  }

  /**
   * Can arrive off the GL thread; it only forwards, and the view answers with requestRender.
   */
  override fun onFrameAvailable(surfaceTexture: SurfaceTexture?) {
    listener?.onSurfaceTextureFrameAvailable(surfaceTexture!!)
  }

  fun setMVPMatrix(matrix: FloatArray) {
    if (matrix.size != 16) {
      throw RuntimeException("Invalid matrix")
    }

    System.arraycopy(matrix, 0, mvpMatrix, 0, 16)

    drawer?.setMatrix(matrix, 0)
  }

  /**
   * Deletes GL objects, so the GL context must be current; afterwards onDrawFrame only clears the
   * screen.
   */
  fun release() {
    drawer?.release()
    drawer = null
    surfaceTexture?.release()
    surfaceTexture = null
    GLDrawer2D.deleteTex(texId)
  }

  /**
   * Only stores the callback; the read-back happens inside the next onDrawFrame on the GL thread,
   * and only once a size is known.
   */
  fun generateThumbnail(thumbnailCompletion: (Bitmap) -> Unit) {
    this.thumbnailCompletion = thumbnailCompletion
  }

  interface Listener {
    fun onSurfaceTextureCreated(surfaceTexture: SurfaceTexture)
    fun onSurfaceTextureFrameAvailable(surfaceTexture: SurfaceTexture)
    fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int)
    fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture)

  }
}
