/*
 * Draws a camera frame held in an external OES texture over the whole viewport and then, if a
 * watermark has been set, blends a bitmap quad over one corner. One shader program does both
 * passes. It samples the camera on texture unit 0 and the watermark on unit 1, and the uAlpha
 * uniform picks which sample reaches the output. The constructor builds the program and the
 * buffers, so it and every later call need the same current GLES 2.0 context. setWatermark
 * computes the quad's clip-space corners and leaves the bitmap upload to the next draw, which
 * creates the watermark texture lazily; release deletes the program and that texture.
 */
package com.elmevex.highlights.glutils

import android.graphics.Bitmap
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import android.opengl.Matrix
import android.util.Log
import com.elmevex.filters.Watermark
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Helper class to draw to whole view using specific texture and texture matrix
 */
class GLDrawer2D {
    private val pVertex: FloatBuffer
    private val pTexCoord: FloatBuffer
    /**
     * Starts as the full texture range for aTextureCoordObject; once a watermark is set, that
     * attribute reads mNormalTexCoordBuf instead.
     */
    private val pTexCoordObject: FloatBuffer
    /**
     * Kept in a field because the attribute pointer set in initWatermark keeps reading this buffer
     * on every later draw.
     */
    private var mNormalTexCoordBuf: FloatBuffer? = null
    private var hProgram = 0
    private var maPositionLoc = 0
    private var maTextureCoordLoc = 0
    private var maTextureCoordLocObject = 0
    private var muMVPMatrixLoc = 0
    private var muTexMatrixLoc = 0
    private var muTexMatrixLocObject = 0
    /**
     * Shared by both passes: it is uploaded as uMVPMatrix on every draw, so setMatrix moves the
     * camera frame and the watermark together.
     */
    private val mMvpMatrix = FloatArray(16)

    private var uAlphaHandle = -1
    private var muSamplerHandle = -1
    private var watermarkSamplerHandle = -1
    /**
     * -1 means no watermark texture exists yet; drawWatermark creates one from mWatermarkImg when
     * it sees this value.
     */
    private var mWatermarkTextureId = -1
    /**
     * Resources
     */
    private var mWatermarkImg: Bitmap? = null
    private var mWatermark: Watermark? = null
    private lateinit var mWatermarkVertexBuffer: FloatBuffer
    /**
     * Scales the watermark size and margins before they are turned into clip coordinates; 1.0
     * keeps them as given.
     */
    private var mWatermarkRatio = 1.0f

    init {
        pVertex = ByteBuffer.allocateDirect(VERTEX_SZ * FLOAT_SZ)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()
        pVertex.put(VERTICES)
        pVertex.flip()
        pTexCoord = ByteBuffer.allocateDirect(VERTEX_SZ * FLOAT_SZ)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()
        pTexCoord.put(TEXCOORD)
        pTexCoord.flip()
        pTexCoordObject = ByteBuffer.allocateDirect(VERTEX_SZ * FLOAT_SZ)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()
        pTexCoordObject.put(TEXCOORD)
        pTexCoordObject.flip()
        // The program must be in use before the glUniform calls below, because they set uniforms
        // of the current program.
        hProgram = loadShader(vss, fss)
        GLES20.glUseProgram(hProgram)
        maPositionLoc = GLES20.glGetAttribLocation(hProgram, "aPosition")
        maTextureCoordLoc = GLES20.glGetAttribLocation(hProgram, "aTextureCoord")
        maTextureCoordLocObject =
            GLES20.glGetAttribLocation(hProgram, "aTextureCoordObject")
        muMVPMatrixLoc = GLES20.glGetUniformLocation(hProgram, "uMVPMatrix")
        muTexMatrixLoc = GLES20.glGetUniformLocation(hProgram, "uTexMatrix")
        muTexMatrixLocObject = GLES20.glGetUniformLocation(hProgram, "uTexMatrixObject")
        muSamplerHandle = GLES20.glGetUniformLocation(hProgram, "sTexture")
        // Ties sTexture to unit 0 and, two lines down, filterTexture to unit 1, matching the
        // glActiveTexture calls in draw and drawWatermark.
        GLES20.glUniform1i(muSamplerHandle, 0)
        watermarkSamplerHandle = GLES20.glGetUniformLocation(hProgram, "filterTexture")
        GLES20.glUniform1i(watermarkSamplerHandle, 1)
        uAlphaHandle = GLES20.glGetUniformLocation(hProgram, "uAlpha")
        // All three matrices start as identity; uTexMatrixObject is never set again, so watermark
        // texture coordinates pass through unchanged.
        Matrix.setIdentityM(mMvpMatrix, 0)
        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mMvpMatrix, 0)
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, mMvpMatrix, 0)
        GLES20.glUniformMatrix4fv(muTexMatrixLocObject, 1, false, mMvpMatrix, 0)
        // A stride of VERTEX_SZ is 8 bytes, exactly two 4-byte floats, so the coordinate pairs are
        // read tightly packed.
        GLES20.glVertexAttribPointer(
            maPositionLoc, 2, GLES20.GL_FLOAT, false, VERTEX_SZ, pVertex
        )
        GLES20.glEnableVertexAttribArray(maPositionLoc)
        GLES20.glVertexAttribPointer(
            maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, VERTEX_SZ, pTexCoord
        )
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc)
        GLES20.glVertexAttribPointer(
            maTextureCoordLocObject, 2, GLES20.GL_FLOAT, false, VERTEX_SZ, pTexCoordObject
        )
        GLES20.glEnableVertexAttribArray(maTextureCoordLocObject)
    }

    /**
     * Copies vtx into a native-order direct buffer and rewinds it to position 0, so GL reads from
     * the first float.
     */
    private fun createWatermarkTextureCoordinatesBuffer(vtx: FloatArray): FloatBuffer {
        val buf = ByteBuffer.allocateDirect(vtx.size * FLOAT_SZ)
        buf.order(ByteOrder.nativeOrder())
        val fb = buf.asFloatBuffer()
        fb.put(vtx)
        fb.position(0)
        return fb
    }

    fun release() {
        if (hProgram >= 0) GLES20.glDeleteProgram(hProgram)
        // Setting -1 keeps a second release() from deleting the program again.
        hProgram = -1
        if (mWatermarkTextureId != -1) {
            deleteTex(mWatermarkTextureId)
            mWatermarkTextureId = -1
        }
    }

    /**
     * Viewport sizes share units with the watermark width, height and margins, since initWatermark
     * subtracts one from the other.
     */
    fun setWatermark(watermark: Watermark, viewportWidth: Int, viewportHeight: Int) {
        initWatermark(watermark, viewportWidth, viewportHeight)
    }

    /**
     * Offset the watermark
     */
    private fun initWatermark(watermark: Watermark?, viewportWidth: Int, viewportHeight: Int) {
        // A zero or negative viewport would divide by zero below, so the call is ignored and any
        // earlier watermark stays.
        if (viewportWidth <= 0 || viewportHeight <= 0) return
        mWatermark = watermark
        if (watermark != null) {
            val watermarkWidth = (watermark.width * mWatermarkRatio).toInt()
            val watermarkHeight = (watermark.height * mWatermarkRatio).toInt()
            var hMargin = (watermark.hMargin * mWatermarkRatio).toInt()
            var vMargin = (watermark.vMargin * mWatermarkRatio).toInt()
            // At 90 or 270 degrees the horizontal and vertical margins trade places.
            if ((watermark.cameraOrientation == 90f) || (watermark.cameraOrientation == 270f)) {
                val tmp = vMargin
                vMargin = hMargin
                hMargin = tmp
            }
            // orientation picks the corner: 2 gives top-right, 1 top-left, 4 bottom-right, and any
            // other value bottom-left.
            val isYFlipped =
                (watermark.orientation == 1) || (watermark.orientation == 2)
            val isXFlipped =
                (watermark.orientation == 2) || (watermark.orientation == 4)
            // Each bound turns a pixel offset from the centre into clip space by dividing by the
            // half-size, starting from the top-right corner. Example: width 1000, watermark 200
            // and hMargin 20 give x2 = (500-20-200)/500 = 0.56 and x1 = 0.96.
            var x2 = (viewportWidth / 2.0f - hMargin - watermarkWidth) / (viewportWidth / 2.0f)
            var x1 = (viewportWidth / 2.0f - hMargin) / (viewportWidth / 2.0f)
            var y2 = (viewportHeight / 2.0f - vMargin) / (viewportHeight / 2.0f)
            var y1 =
                (viewportHeight / 2.0f - vMargin - watermarkHeight) / (viewportHeight / 2.0f)
            // Negating and swapping mirrors the range to the other side while keeping x2 below x1,
            // so 0.56..0.96 becomes -0.96..-0.56.
            if (!isXFlipped) {
                val x = -x1
                x1 = -x2
                x2 = x
            }
            if (!isYFlipped) {
                val y = -y1
                y1 = -y2
                y2 = y
            }
            // The strip runs left-bottom, left-top, right-bottom, right-top. Because x2 < x1 and
            // y1 < y2 in every case, orientation moves the image but never mirrors it.
            val watermarkVtx = floatArrayOf(
                x2, y1,
                x2, y2,
                x1, y1,
                x1, y2
            )
            val bb = ByteBuffer.allocateDirect(watermarkVtx.size * FLOAT_SZ)
            bb.order(ByteOrder.nativeOrder())
            mWatermarkVertexBuffer = bb.asFloatBuffer()
            mWatermarkVertexBuffer.put(watermarkVtx)
            mWatermarkVertexBuffer.position(0)
            // t runs from 1 at the bottom vertices to 0 at the top, because texImage2D stores the
            // bitmap's first row at t = 0; this keeps the watermark upright.
            mNormalTexCoordBuf = createWatermarkTextureCoordinatesBuffer(
                floatArrayOf(
                    0f, 1f,
                    0f, 0f,
                    1f, 1f,
                    1f, 0f
                )
            )
            // This pointer is set only here and in the constructor; draw does not reset it, so it
            // stays in effect for all later frames.
            GLES20.glVertexAttribPointer(
                maTextureCoordLocObject,
                2,
                GLES20.GL_FLOAT,
                false,
                VERTEX_SZ,
                mNormalTexCoordBuf
            )
            GLES20.glEnableVertexAttribArray(maTextureCoordLocObject)
            // The texture of an earlier watermark is deleted, so the next draw uploads this one.
            if (mWatermarkTextureId != -1) {
                deleteTex(mWatermarkTextureId)
                mWatermarkTextureId = -1
            }
            // Assigned last, after mWatermarkVertexBuffer, so a non-null image always comes with
            // an initialized lateinit buffer.
            mWatermarkImg = watermark.markImg
        }
    }

    /**
     * drawing to GLSurface
     * binds tex_id as external texture on GL_TEXTURE0, then draws the watermark.
     * @param tex_id texture ID
     * @param tex_matrix texture matrix, left unchanged if null
     */
    fun draw(tex_id: Int, tex_matrix: FloatArray?) {
        // The mid-grey clear shows wherever the camera quad does not cover the viewport, for
        // example when the MVP matrix shrinks it.
        GLES20.glClearColor(.5f, .5f, .5f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

        GLES20.glUseProgram(hProgram)
        // drawWatermark points aPosition at the watermark quad, so the full-screen quad must be
        // restored at the start of each frame.
        pVertex.position(0)
        GLES20.glVertexAttribPointer(
            maPositionLoc, 2, GLES20.GL_FLOAT, false,
            VERTEX_SZ, pVertex
        )
        GLES20.glEnableVertexAttribArray(maPositionLoc)

        // bind the texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex_id)
        // With uAlpha at 0, mix() returns only the camera sample, whatever unit 1 holds.
        GLES20.glUniform1f(uAlphaHandle, 0f)
        if (tex_matrix != null) {
            GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, tex_matrix, 0)
        }
        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mMvpMatrix, 0)
        // Four strip vertices make two triangles that fill clip space.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_NUM)
        drawWatermark()
    }

    /**
     * Draw watermarks
     */
    private fun drawWatermark() {
        // No image means setWatermark has not yet run, so there is nothing to draw.
        if (mWatermarkImg == null) return
        mWatermarkVertexBuffer.position(0)
        GLES20.glVertexAttribPointer(
            maPositionLoc, 2, GLES20.GL_FLOAT, false,
            VERTEX_SZ, mWatermarkVertexBuffer
        )
        GLES20.glEnableVertexAttribArray(maPositionLoc)
        // The bitmap is uploaded only while the id is -1. This happens on the first watermark draw
        // and again after release() or setWatermark().
        if (mWatermarkTextureId == -1) {
            val textures = IntArray(1)
            GLES20.glGenTextures(1, textures, 0)

            // bind the texture
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
            // Uploads the bitmap as mip level 0, with format and type taken from the bitmap
            // itself.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mWatermarkImg, 0)
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR
            )
            // Filtering for magnification
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR
            )
            // Clamp to edge in the S direction outside the 0~1 range.
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE
            )
            // Clamp to edge in the T direction outside the 0~1 range.
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE
            )
            mWatermarkTextureId = textures[0]
        }
        // bind the texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mWatermarkTextureId)
        // With uAlpha at 1 the output is the watermark sample alone; blending then lays it over
        // the camera frame by the sample's own alpha.
        GLES20.glUniform1f(uAlphaHandle, 1f)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_NUM)
        // Blending is switched off again so that the next frame's camera pass overwrites the
        // framebuffer instead of blending into it.
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    fun setMatrix(matrix: FloatArray?, offset: Int) {
        // Copies 16 floats starting at offset; a null or too-short array resets the matrix to
        // identity instead. Example: a 16-float array with offset 1 needs 17 floats, so identity
        // is used. The new value takes effect at the next draw.
        if (matrix != null && matrix.size >= offset + 16) System.arraycopy(
            matrix,
            offset,
            mMvpMatrix,
            0,
            16
        ) else Matrix.setIdentityM(mMvpMatrix, 0)
    }

    companion object {
        private val TAG = GLDrawer2D::class.java.simpleName
        private const val DEBUG = false

        /*
     * For camera preview
     */
        private const val vss =
            "uniform mat4 uMVPMatrix;\n" +
                    "uniform mat4 uTexMatrix;\n" +
                    "uniform mat4 uTexMatrixObject;\n" +
                    "attribute highp vec4 aPosition;\n" +
                    "attribute highp vec4 aTextureCoord;\n" +
                    "attribute highp vec4 aTextureCoordObject;\n" +
                    "varying highp vec2 vTextureCoord;\n" +
                    "varying highp vec2 vTextureCoordObject;\n" +
                    "\n" +
                    "void main() {\n" +
                    "\tgl_Position = uMVPMatrix * aPosition;\n" +
                    "\tvTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                    "\tvTextureCoordObject = (uTexMatrixObject * aTextureCoordObject).xy;\n" +
                    "}\n"
        /**
         * The vertex shader passes each texture-coordinate set through its own matrix. This
         * fragment shader outputs mix(camera, watermark, uAlpha), so uAlpha 0 in draw and 1 in
         * drawWatermark each show a single texture.
         */
        private const val fss =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "uniform samplerExternalOES sTexture;\n" +
                    "uniform sampler2D filterTexture;\n" +
                    "varying highp vec2 vTextureCoord;\n" +
                    "varying highp vec2 vTextureCoordObject;\n" +
                    "uniform float uAlpha;\n" +
                    "void main() {\n" +
                    "  vec4 t_camera = texture2D(sTexture, vTextureCoord);\n" +
                    "  vec4 t_overlayer = texture2D(filterTexture, vTextureCoordObject);\n" +
                    "  gl_FragColor = mix(t_camera, t_overlayer, uAlpha);\n" +
                    "}"
        /**
         * Corners in strip order top-right, top-left, bottom-right, bottom-left, spanning clip
         * space from -1 to 1.
         */
        private val VERTICES = floatArrayOf(1.0f, 1.0f, -1.0f, 1.0f, 1.0f, -1.0f, -1.0f, -1.0f)
        /**
         * Matching texture corners, so each screen corner samples the same corner of the camera
         * image before uTexMatrix is applied.
         */
        private val TEXCOORD = floatArrayOf(1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f)
        private const val FLOAT_SZ = Float.SIZE_BYTES
        private const val VERTEX_NUM = 4
        /**
         * Used as a float count (4 vertices × 2) when sizing buffers and as a byte stride for
         * attributes; both come to 8, giving 8 × 4 = 32-byte buffers.
         */
        private const val VERTEX_SZ = VERTEX_NUM * 2
        /**
         * create external texture
         * @return texture ID
         */
        @JvmStatic
        fun initTex(): Int {
            if (DEBUG) Log.v(TAG, "initTex:")
            // Makes the external texture passed to draw as tex_id. External textures accept only
            // clamp-to-edge wrapping and nearest or linear filtering, which is why these
            // parameters are set.
            val tex = IntArray(1)
            GLES20.glGenTextures(tex.size, tex, 0)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0])
            GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE
            )
            GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE
            )
            GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR
            )
            GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR
            )
            return tex[0]
        }

        /**
         * Deleting a Texture
         */
        @JvmStatic
        fun deleteTex(hTex: Int) {
            if (DEBUG) Log.v(TAG, "deleteTex:")
            // glDeleteTextures takes an array, so the single id is wrapped in a one-element array.
            val tex = IntArray(1)
            tex[0] = hTex
            GLES20.glDeleteTextures(tex.size, tex, 0)
        }

        /**
         * Loading, Compiling a Shader
         * @return Shader Program
         */
        @JvmStatic
        fun loadShader(vss: String, fss: String): Int {
            if (DEBUG) Log.v(TAG, "loadShader:")
            // A shader that fails to compile is deleted and its id set to 0 before it is attached.
            var vs = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER)
            GLES20.glShaderSource(vs, vss)
            GLES20.glCompileShader(vs)
            // The same status array serves both compile checks.
            val status = IntArray(1)
            GLES20.glGetShaderiv(vs, GLES20.GL_COMPILE_STATUS, status, 0)
            if (status[0] == GLES20.GL_FALSE) {
                if (DEBUG) Log.e(
                    TAG, "Failed to compile vertex shader:" + GLES20.glGetShaderInfoLog(vs)
                )
                GLES20.glDeleteShader(vs)
                vs = 0
            }
            var fs = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER)
            GLES20.glShaderSource(fs, fss)
            GLES20.glCompileShader(fs)
            GLES20.glGetShaderiv(fs, GLES20.GL_COMPILE_STATUS, status, 0)
            if (status[0] == GLES20.GL_FALSE) {
                if (DEBUG) Log.w(
                    TAG, "Failed to compile fragment shader:" + GLES20.glGetShaderInfoLog(fs)
                )
                GLES20.glDeleteShader(fs)
                fs = 0
            }
            val program = GLES20.glCreateProgram()
            GLES20.glAttachShader(program, vs)
            GLES20.glAttachShader(program, fs)
            GLES20.glLinkProgram(program)
            // The linked program keeps what it needs; the shaders go when it is deleted.
            GLES20.glDeleteShader(vs)
            GLES20.glDeleteShader(fs)
            return program
        }
    }
}
