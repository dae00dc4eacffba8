/*
 * Feeds frames from a Camera2 device into the SurfaceTexture of a CameraSurfaceView, and can also
 * feed an extra surface for streaming. resume starts a background handler thread and opens the
 * camera, either at once or when the view's texture becomes available. setUpCameraOutputs picks a
 * camera facing cameraPosition and fills videoProfile from a CamcorderProfile. The device's state
 * callback then builds a session with a repeating preview request and reports the start to the
 * listener. configureTransform turns display rotation and video aspect into a texture matrix and
 * runs again on size and orientation changes. A one-permit semaphore orders opening against
 * closing, and pause releases the camera, the thread and the orientation listener.
 */
package com.elmevex.highlights.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.opengl.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.Display
import android.view.OrientationEventListener
import android.view.Surface
import com.elmevex.highlights.encoders.MediaVideoEncoder
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

class CaptureSession(
    private val cameraManager: CameraManager,
    private val cameraPosition: CameraPosition,
    private val display: Display,
    private val context: Context,

    private val listener: Listener
) {
    /**
     * onCaptureSessionError is raised both from camera callbacks, which arrive on the background
     * handler thread, and directly from the thread that called openCamera or the stream methods.
     */
    interface Listener {
        fun onCaptureSessionStarted(captureSession: CaptureSession, videoProfile: VideoProfile)
        fun onSurfaceTextureUpdated(captureSession: CaptureSession, surfaceTexture: SurfaceTexture)
        fun onCaptureSessionError(captureSession: CaptureSession)
    }

    /**
     * size holds the recorder size as the sensor reports it, and orientation holds the sensor
     * orientation in degrees.
     */
    data class VideoProfile(
        var size: Size,
        var framerate: Int,
        var orientation: Int,
        var quality: Int,
        var bitrate: Int
    ) {
        /**
         * Swaps width and height for quarter turns. For example, size 1920x1080 with orientation
         * 90 gives 1080x1920.
         */
        val normalizedSize: Size
        get() = if (orientation == 90 || orientation == 270) Size(size.height, size.width) else size
    }

    private var sensorOrientation = 0

    /**
     * Stays null until setUpCameraOutputs finds a matching camera, and openCamera reports an error
     * while it is null.
     */
    private var cameraId: String? = null
    /**
     * Replaced each time a session reaches onConfigured and closed in closeCamera before the
     * device is closed.
     */
    private var mCaptureSession: CameraCaptureSession? = null
    /**
     * Set in onOpened and cleared on disconnect, error or close; onConfigured checks it so that a
     * session finishing after close is ignored.
     */
    private var mCameraDevice: CameraDevice? = null
    /**
     * Cached by configureTransform so the orientation listener can recompute the matrix without
     * knowing the view size; null until the first transform.
     */
    private var lastViewSize: Size? = null

    /**
     * Rebuilt by every session creation and only built into a request inside onConfigured.
     */
    private var mPreviewRequestBuilder: CaptureRequest.Builder? = null

    private var mPreviewRequest: CaptureRequest?= null


    /**
     * Created by resume and cleared by pause; its Handler carries the device state callbacks and
     * the repeating request callbacks.
     */
    private var mBackgroundThread: HandlerThread? = null

    private var mBackgroundHandler: Handler? = null

    /**
     * One permit guards opening and closing. openCamera takes it and a CameraDevice.StateCallback
     * gives it back (openCamera does, when the open throws), so closeCamera blocks until a pending
     * open has reported a result before it closes anything.
     */
    private val mCameraOpenCloseLock = Semaphore(1)
    /**
     * Every path gives the permit back, which closeCamera depends on so it does not wait forever.
     */
    private val mStateCallback = object: CameraDevice.StateCallback() {
        override fun onOpened(device: CameraDevice) {
            // The device is set before the permit is given back, so closeCamera sees it.
            mCameraDevice = device
            mCameraOpenCloseLock.release()
            createCameraPreviewSession()
        }
        // A disconnect frees the device but does not notify the listener.
        override fun onDisconnected(device: CameraDevice) {
            mCameraOpenCloseLock.release();
            device.close();
            mCameraDevice = null;
        }

        // Same cleanup as a disconnect, plus an error report to the listener.
        override fun onError(device: CameraDevice, error: Int) {
            mCameraOpenCloseLock.release();
            device.close();
            mCameraDevice = null;
            listener.onCaptureSessionError(this@CaptureSession)
        }


    }

    private val MAX_PREVIEW_WIDTH = 1920
    private val MAX_PREVIEW_HEIGHT = 1080

    /**
     * Holds all zeros until setUpCameraOutputs fills it in place, so the listener receives this
     * same mutable object. A zero height makes configureTransform keep a scale of 1.
     */
    var videoProfile: VideoProfile = VideoProfile(Size(0, 0), 0, 0,0,0)
        private set

    /**
     * Its SurfaceTexture is the preview output, and texId and textureMatrix read straight through
     * to it.
     */
    val mTextureView: CameraSurfaceView = CameraSurfaceView(context)

    val texId: Int
    get()  = mTextureView.getTexId()

    val textureMatrix: FloatArray?
    get() = mTextureView.textureMatrix

    /**
     * No per-frame result handling is done; this callback only satisfies setRepeatingRequest.
     */
    private val mCaptureCallback = object : CameraCaptureSession.CaptureCallback() {}

    /**
     * Installed by resume only when the texture was not yet available, so the camera opens once
     * the texture exists.
     */
    private val mSurfaceTextureListener = object: CameraSurfaceView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
           openCamera(width, height)
        }

        // A view size change only recomputes the matrix; the session and buffer size stay as they
        // are.
        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            configureTransform(width, height)
        }

        // Fires for each new frame and passes the texture on to the listener.
        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            listener.onSurfaceTextureUpdated(this@CaptureSession,surface)
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            return true
        }

    }

    /**
     * A new listener is created on every resume and dropped on pause.
     */
    private var orientationEventListener: OrientationEventListener? = null

    /**
     * The background thread must exist before openCamera, because openCamera hands its Handler to
     * the camera manager.
     */
    fun resume() {
        startBackgroundThread()
        if (mTextureView.isAvailable()) {
            openCamera(mTextureView.width, mTextureView.height)
        } else {
            mTextureView.surfaceTextureListener = mSurfaceTextureListener
        }

        orientationEventListener = object : OrientationEventListener(context) {
            // Runs for every orientation reading from the sensor and does nothing until a view
            // size has been recorded.
            override fun onOrientationChanged(orientation: Int) {
                val viewSize = lastViewSize ?: return
                configureTransform(viewSize.width, viewSize.height)
            }
        }
        orientationEventListener?.enable()
    }

    /**
     * The camera closes before the thread stops. If the thread stopped first, a pending open could
     * lose the callback that gives the permit back, and closeCamera would then wait.
     */
    fun pause() {
        closeCamera()
        stopBackgroundThread()
        orientationEventListener?.disable()
        orientationEventListener = null
    }

    fun setVideoEncoder(videoEncoder: MediaVideoEncoder) {
        mTextureView.setVideoEncoder(videoEncoder)
    }

    fun generateThumbnail(thumbnailCompletion: (bitmap: Bitmap) -> Unit) {
        mTextureView.generateThumbnail(thumbnailCompletion)
    }

    /**
     * setUpCameraOutputs runs first so that cameraId and videoProfile are filled before the
     * transform uses the video size and the device is opened.
     */
    private fun openCamera(width: Int, height: Int) {
        setUpCameraOutputs()
        configureTransform(width, height)
        // No camera faces cameraPosition, so there is nothing to open.
        if (cameraId == null) {
            listener.onCaptureSessionError(this@CaptureSession)
            return
        }

        try {
            // Waits at most 2500 ms for a previous open or close to finish; a timeout throws out
            // of this method uncaught.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("Time out waiting to lock camera opening.");
            }
            // The open is asynchronous. The permit stays taken until one of mStateCallback's
            // methods releases it.
            cameraManager.openCamera(cameraId!!, mStateCallback, mBackgroundHandler);
        } catch (e: CameraAccessException) {
            // No state callback will give the permit back.
            mCameraOpenCloseLock.release()
            e.printStackTrace();
            listener.onCaptureSessionError(this@CaptureSession)
        } catch (e: InterruptedException) {
            // An interrupt during tryAcquire means the permit was never taken, so nothing is
            // released here.
            throw RuntimeException("Interrupted while trying to lock camera opening.", e);
        } catch (e: SecurityException) {
            mCameraOpenCloseLock.release()
            listener.onCaptureSessionError(this@CaptureSession)
        }
    };

    /**
     * Acquiring the permit waits for a pending open to report, so the device field is settled
     * before it is read. The session closes before the device, and the finally block always
     * returns the permit.
     */
    private fun closeCamera() {
        try {
            mCameraOpenCloseLock.acquire()
            mCaptureSession?.let {
                it.close()
                mCaptureSession = null
            }
            mCameraDevice?.let {
                it.close()
                mCameraDevice = null
            }
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            mCameraOpenCloseLock.release()
        }
    }

    /**
     * Builds a preview-only session whose single output is the view's texture. It runs from
     * onOpened and from stopStream.
     */
    private fun createCameraPreviewSession() {
        try {
            val texture = mTextureView.getSurfaceTexture()!!

            // We configure the size of default buffer to be the size of camera preview we want.
            texture.setDefaultBufferSize(videoProfile.size.width, videoProfile.size.height);
            // This is the output Surface we need to start preview.
            val surface = Surface(texture);
            val surfaceList = ArrayList<Surface>()
            surfaceList.add(surface)

            // We set up a CaptureRequest.Builder with the output Surface.
            mPreviewRequestBuilder = mCameraDevice
                ?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            // Continuous-video autofocus focuses smoothly during recording instead of hunting as
            // it does for stills.
            mPreviewRequestBuilder?.set(
                CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
            )

            setAutoFlash(mPreviewRequestBuilder);
            mPreviewRequestBuilder?.addTarget(surface)

            // Here, we create a CameraCaptureSession for camera preview.
            mCameraDevice!!.createCaptureSession(
                surfaceList,
                object : CameraCaptureSession.StateCallback() {


                    // The device can close between the createCaptureSession call and this
                    // callback, so a null device means the session is not used.
                    override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                        // The camera is already closed
                        if (mCameraDevice == null) {
                            return
                        }

                        // When the session is ready, we start displaying the preview.
                        mCaptureSession = cameraCaptureSession
                        try {
                            // Finally, we start displaying the camera preview.
                            mCaptureSession!!.setRepeatingRequest(
                                mPreviewRequestBuilder!!.build(),
                                mCaptureCallback, mBackgroundHandler
                            )
                            // The start notification is passed to mTextureView.queueEvent instead
                            // of being called on the session callback's thread.
                            mTextureView.queueEvent {
                                listener.onCaptureSessionStarted(this@CaptureSession, videoProfile)
                            }

                        } catch (e: CameraAccessException) {
                            e.printStackTrace()
                            listener.onCaptureSessionError(this@CaptureSession)
                        }

                    }

                    // A failed configuration leaves the earlier session, if any, unusable, and the
                    // listener is told.
                    override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
                        listener.onCaptureSessionError(this@CaptureSession)
                    }
                }, null
            )
        } catch (e: CameraAccessException) {
            e.printStackTrace()
            listener.onCaptureSessionError(this@CaptureSession)
        }
    }

    /**
     * Returning to a preview-only session drops the stream surface, because creating a new session
     * on the device replaces the previous one.
     */
    fun stopStream() {
        createCameraPreviewSession()
    }

    /**
     * Same steps as createCameraPreviewSession, except that both the texture surface and
     * streamMediaSurface are outputs and targets. Each repeating request therefore fills both.
     */
    fun startStream(streamMediaSurface: Surface) {
        try {
            val texture = mTextureView.getSurfaceTexture()!!

            // We configure the size of default buffer to be the size of camera preview we want.
            texture.setDefaultBufferSize(videoProfile.size.width, videoProfile.size.height);
            // This is the output Surface we need to start preview.
            val surface = Surface(texture);
            val surfaceList = ArrayList<Surface>()
            surfaceList.add(surface)
            surfaceList.add(streamMediaSurface)

            // We set up a CaptureRequest.Builder with the output Surface.
            mPreviewRequestBuilder = mCameraDevice
                ?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            mPreviewRequestBuilder?.set(
                CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
            )

            setAutoFlash(mPreviewRequestBuilder);
            mPreviewRequestBuilder?.addTarget(surface)
            mPreviewRequestBuilder?.addTarget(streamMediaSurface)

            // Here, we create a CameraCaptureSession for camera preview.
            mCameraDevice!!.createCaptureSession(
                surfaceList,
                object : CameraCaptureSession.StateCallback() {


                    override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                        // The camera is already closed
                        if (mCameraDevice == null) {
                            return
                        }

                        // When the session is ready, we start displaying the preview.
                        mCaptureSession = cameraCaptureSession
                        try {
                            // Finally, we start displaying the camera preview.
                            mCaptureSession!!.setRepeatingRequest(
                                mPreviewRequestBuilder!!.build(),
                                mCaptureCallback, mBackgroundHandler
                            )
                            mTextureView.queueEvent {
                                listener.onCaptureSessionStarted(this@CaptureSession, videoProfile)
                            }
                        } catch (e: CameraAccessException) {
                            e.printStackTrace()
                            listener.onCaptureSessionError(this@CaptureSession)
                        }

                    }

                    override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
                        listener.onCaptureSessionError(this@CaptureSession)
                    }
                }, null
            )
        } catch (e: CameraAccessException) {
            e.printStackTrace()
            listener.onCaptureSessionError(this@CaptureSession)

        }
    }

    /**
     * The first camera in cameraIdList that passes the facing filter wins, and the loop returns
     * after filling the fields. A camera with a null facing is skipped. One facing neither front
     * nor back, such as an external camera, passes for either position.
     */
    private fun setUpCameraOutputs() {
        for (cameraId in cameraManager.cameraIdList) {
            val characteristics = cameraManager.getCameraCharacteristics(cameraId);
            // Skip cameras that don't face the requested direction.
            val facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing == null || (facing == CameraCharacteristics.LENS_FACING_FRONT &&
                        (cameraPosition != CameraPosition.FRONT)) ||
                (facing == CameraCharacteristics.LENS_FACING_BACK &&
                        (cameraPosition != CameraPosition.BACK))) {
                continue;
            }

            val map = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // These are the sizes the camera can deliver to a MediaRecorder.
            val videoSizes = map!!.getOutputSizes(MediaRecorder::class.java)


            // The target profile is 1080p if the camera has one, otherwise 720p, otherwise
            // QUALITY_LOW. Its frame rate, quality and bit rate go into videoProfile as they are.
            val quality = if (CamcorderProfile.hasProfile(cameraId.toInt(), CamcorderProfile.QUALITY_1080P)) {
                CamcorderProfile.get(cameraId.toInt(),CamcorderProfile.QUALITY_1080P)
            }  else if (CamcorderProfile.hasProfile(cameraId.toInt(), CamcorderProfile.QUALITY_720P)) {
                CamcorderProfile.get(cameraId.toInt(),CamcorderProfile.QUALITY_720P)
            } else {
                CamcorderProfile.get(cameraId.toInt(),CamcorderProfile.QUALITY_LOW)
            }

            // The QUALITY_LOW frame size is the fallback when no listed size fits inside the
            // target profile.
            val fullCameraRes = CamcorderProfile.get(cameraId.toInt(),CamcorderProfile.QUALITY_LOW)
            var videoWidth = fullCameraRes.videoFrameWidth
            var videoHeight = fullCameraRes.videoFrameHeight
            // Takes the first size, in the order the map returns them, that fits within the target
            // on both axes. For example, with a 1920x1080 target and sizes [3840x2160, 1920x1080,
            // 1280x720], it picks 1920x1080.
            for (sz in videoSizes) {
                if (sz.width <= quality.videoFrameWidth && sz.height <= quality.videoFrameHeight) {
                    videoWidth = sz.width
                    videoHeight = sz.height
                    break
                }
            }
            videoProfile.size = Size(videoWidth, videoHeight)
            videoProfile.framerate = quality.videoFrameRate
            videoProfile.quality = quality.quality
            videoProfile.bitrate = quality.videoBitRate


            // The sensor orientation becomes the profile orientation, which decides normalizedSize
            // and so the aspect used in configureTransform.
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!!
            videoProfile.orientation = sensorOrientation

            this.cameraId = cameraId

            // We've found a viable camera and finished setting up member variables,
            // so we don't need to iterate through other available cameras.
            return
        }
    }


    /**
     * Builds a texture matrix that rotates by the display rotation and then stretches one axis to
     * match the view's aspect. An unknown rotation value leaves the angle at 0.
     */
    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
        lastViewSize = Size(viewWidth,viewHeight)
        val rotation = display.rotation
        var rotationFloat = 0f
        when (rotation) {
            Surface.ROTATION_0 -> {
                rotationFloat = 0f
            }
            Surface.ROTATION_90 -> {
                rotationFloat = 90f
            }
            Surface.ROTATION_180 -> {
                rotationFloat = 180f
            }
            Surface.ROTATION_270 -> {
                rotationFloat = 270f
            }
        }

        val videoSize = videoProfile.normalizedSize
        var videoWidth: Int
        var videoHeight: Int
        // When the display is turned a quarter, video width and height swap so the aspect is
        // compared in display terms.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            videoWidth = videoSize.height
            videoHeight = videoSize.width
        } else {
            videoWidth =  videoSize.width
            videoHeight =  videoSize.height
        }

        var sx = 1f
        var sy = 1f
        // Only one axis is scaled, chosen by which aspect is wider. Example: display ROTATION_0,
        // profile 1920x1080 at orientation 90 (normalized 1080x1920), view 1080x2400. The view
        // ratio 0.45 is not above 0.5625, so sx = (2400/1920)*(1080/1080) = 1.25 and sy stays 1.
        if (viewHeight > 0 &&  videoHeight > 0) {
            if (viewWidth.toFloat()/viewHeight >  videoWidth.toFloat()/videoHeight) {
                sy = ( viewWidth.toFloat()/videoWidth) * ( videoHeight.toFloat()/viewHeight)
            } else {
                sx = ( viewHeight.toFloat()/videoHeight) * ( videoWidth.toFloat()/viewWidth)
            }
        }

        // Matrix.rotateM multiplies on the right, giving scale times rotation, so a coordinate is
        // rotated first and then scaled.
        val textureMatrix = FloatArray(4 * 4)
        Matrix.setIdentityM(textureMatrix, 0)
        Matrix.scaleM(textureMatrix, 0, sx, sy, 1f)
        Matrix.rotateM(textureMatrix, 0, rotationFloat, 0f, 0f, 1f)

        mTextureView.setTransform(textureMatrix)
    }

    private fun areDimensionsSwapped(displayRotation: Int): Boolean {
        var swappedDimensions = false;
        when (displayRotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 -> {
                if (sensorOrientation == 90 || sensorOrientation == 270) {
                    swappedDimensions = true;
                }
            }
            Surface.ROTATION_90, Surface.ROTATION_270 -> {
                if (sensorOrientation == 0 || sensorOrientation == 180) {
                    swappedDimensions = true;
                }
            }
            else -> {
                Log.e("CameraHighlightsManager", "Display rotation is invalid: " + displayRotation);
            }
        }
        return swappedDimensions;
    }

    /**
     * Starts a background thread and its Handler.
     */
    private fun startBackgroundThread() {
        // A fresh thread is made on each resume, because a quit HandlerThread cannot be restarted.
        mBackgroundThread = HandlerThread("CameraBackground");
        mBackgroundThread!!.start();
        mBackgroundHandler = Handler( mBackgroundThread!!.looper)
    }

    /**
     * Stops the background thread and its Handler.
     */
    private fun stopBackgroundThread() {
        // quitSafely lets messages already due finish, and join waits for that. The fields are
        // cleared only if the join is not interrupted.
        mBackgroundThread?.quitSafely();
        try {
            mBackgroundThread?.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (e: InterruptedException) {
            e.printStackTrace();
        }

    }

    private fun setAutoFlash(requestBuilder: CaptureRequest.Builder?) {
    }
}
