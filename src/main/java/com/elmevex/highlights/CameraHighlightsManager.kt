package com.elmevex.highlights

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraManager
import android.media.MediaCodec
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Display
import android.view.View
import com.elmevex.highlights.camera.CameraPosition
import com.elmevex.highlights.camera.CaptureSession
import com.elmevex.highlights.encoders.MediaAudioEncoder
import com.elmevex.highlights.encoders.MediaVideoEncoder
import com.elmevex.stream.StreamManager
import com.elmevex.utils.ImageUtils
import java.nio.ByteBuffer
import net.ossrs.rtmp.ConnectCheckerRtmp

class CameraHighlightsManager(
  /**
   * CameraManager object for camera2 API
   */
  private val cameraManager: CameraManager,
  /**
   * Display object which can be retrieved from Activity or WindowManager
   */
  private val display: Display,

  private val context: Context,
  ) :
  HighlightsGenerator.Listener,
  CaptureSession.Listener {

  /**
   * Listener for this object
   */
  var listener: Listener? = null

  private var captureSession: CaptureSession? = null
  private var highlightsGenerator: HighlightsGenerator? = null
  private var previewVideoProfile: CaptureSession.VideoProfile? = null

  private var backgroundHandler: Handler? = null
  private var backgroundThread: HandlerThread? = null

  private var requestedMaxHighlightDuration = 0.0
  private var requestedDeviceOrientation = 0
  private var requestedIsAudioEnabled = true
  private var requestedHighlightGenerateIntentActions: Array<String> = arrayOf()

  /**
   * Preview read-only property which returns TextureView used for preview
   */
  val cameraPreview: View
    get() {
      // Throws before start and after stop, because captureSession is null then.
      return captureSession!!.mTextureView
    }

  /**
   * Read-only property. True if generator has already been started
   */
  var isStarted = false
    private set
  /**
   * Read-only property. indicates if last preview stream is started
   */
  val isStreamStarted: Boolean
    get() = streamManager.isStreamStarted()

  private var sessionForStreamRequested = false
  private var rtmpReceivedConnectionListener: ConnectCheckerRtmp? = null
  private var streamUrl: String? = null
  private var wasStreamStarted = false

  /**
   * Read when the next capture session creates a generator, which restarts the stream at
   * streamUrl.
   */
  fun setStreamLastState(wasStreamStarted: Boolean, streamUrl: String?) {
    this.wasStreamStarted = wasStreamStarted
    this.streamUrl = streamUrl
  }

  // Forwards RTMP connection events to the listener passed to startStream
  private val rtmpConnectionListener = object : ConnectCheckerRtmp {
    override fun onConnectionSuccessRtmp() {
      rtmpReceivedConnectionListener?.onConnectionSuccessRtmp()
    }

    override fun onConnectionFailedRtmp(reason: String) {
      rtmpReceivedConnectionListener?.onConnectionFailedRtmp(reason)
    }

    override fun onDisconnectRtmp() {
      rtmpReceivedConnectionListener?.onDisconnectRtmp()
    }

    override fun onAuthErrorRtmp() {
      rtmpReceivedConnectionListener?.onAuthErrorRtmp()
    }

    override fun onAuthSuccessRtmp() {
      rtmpReceivedConnectionListener?.onAuthSuccessRtmp()
    }
  }

  private var streamManager: StreamManager = StreamManager(context, rtmpConnectionListener)

  private val highlightGenerateBroadcastReceivers = ArrayList<BroadcastReceiver>()

  fun startStream(url: String?, connectionListener: ConnectCheckerRtmp?) {
    // A null or empty URL is ignored silently, and the previous connection listener is kept.
    if (url == null || url.isEmpty()) {
      return
    }

    // previewVideoProfile is only set by onCaptureSessionStarted. Before that this throws, and no
    // stream state has changed yet.
    val normalizedSize = previewVideoProfile?.size
      ?: throw IllegalArgumentException("Preview has not started yet. Stream can be started after preview is initialized")

    streamUrl = url
    streamManager.rtmpDisplay.prepare(
      normalizedSize.width,
      normalizedSize.height,
      requestedDeviceOrientation)
    // This flag makes the next onCaptureSessionStarted start the push through streamManager.
    sessionForStreamRequested = true

    rtmpReceivedConnectionListener = connectionListener
    // With no capture session the display is still prepared, but no surface is attached.
    captureSession?.startStream(streamManager.rtmpDisplay.surface)
  }

  fun stopStream(shouldResetCaptureSession: Boolean = true, withCompleteStop: Boolean = false) {
    // Cleared first, so no later RTMP event reaches the previous caller.
    rtmpReceivedConnectionListener = null

    streamManager.stopStream(withCompleteStop)
    highlightsGenerator?.audioListener = null

    sessionForStreamRequested = false

    if (shouldResetCaptureSession) {
      captureSession?.stopStream()
    }
  }

  /**
   * Starts generation of highlights according to the options.
   *
   * @param maxHighlightDuration max duration in seconds
   * @param deviceOrientation    device orientation
   * @param cameraPosition       camera position: [CameraPosition.BACK] or [CameraPosition.FRONT]
   * @param isAudioEnabled       should audio of video be presented?
   * @param highlightGenerateIntentActions makes highlight on broadcast intent with specified Action. Could be any number of IntentActions
   */
  fun start(
    maxHighlightDuration: Double,
    deviceOrientation: Int,
    cameraPosition: CameraPosition,
    isAudioEnabled: Boolean,
    highlightGenerateIntentActions: Array<String>,
  ) {
    if (isStarted) {
      throw RuntimeException("CameraHighlightsManager is already started")
    }

    requestedMaxHighlightDuration = maxHighlightDuration
    requestedDeviceOrientation = deviceOrientation
    // ImageUtils holds these globally, so they are shared by every instance.
    ImageUtils.displayOrientation = deviceOrientation
    ImageUtils.cameraPosition = cameraPosition
    requestedIsAudioEnabled = isAudioEnabled
    requestedHighlightGenerateIntentActions = highlightGenerateIntentActions

    startBackgroundThread()

    // Create Camera Session
    if (captureSession == null) {
      captureSession = CaptureSession(this.cameraManager, cameraPosition, display, context, this)
      captureSession!!.resume()
    }

    //Register for Highlight Generating broadcast receiver if needed
    unregisterAllHighlightGenerateBroadcastReceivers()
    highlightGenerateIntentActions.forEach { intentAction ->
      val filter = IntentFilter(intentAction)
      val br: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
          if (listener != null) {
            // Each receiver reports only the action it was registered for.
            listener!!.onCameraHighlightsManagerGenerateHighlightIntentReceived(this@CameraHighlightsManager, intentAction)
          }
        }
      }
      context.registerReceiver(br, filter)
      highlightGenerateBroadcastReceivers.add(br)
    }

    isStarted = true
  }

  /**
   * Stops preview generator
   */
  fun stop() {
    // The background thread is joined before the session is paused, so stop blocks until queued
    // work on it has finished.
    stopBackgroundThread()
    captureSession?.pause()
    captureSession = null
    highlightsGenerator?.stop()
    highlightsGenerator = null
    isStarted = false

    // The capture session is already paused and null here, so it is not reset. A complete stop
    // leaves streamManager unusable, which is why it is replaced below.
    stopStream(shouldResetCaptureSession = false, withCompleteStop = true)
    sessionForStreamRequested = false

    // Cleanup object states
    streamManager = StreamManager(context, rtmpConnectionListener)
    unregisterAllHighlightGenerateBroadcastReceivers()


  }

  /**
   * Changes camera position. Call this method only if [CameraHighlightsManager.isStarted] return true.
   * First of all camera session and highlights generator will be stopped and then started again
   * @param position Camera Position
   */
  fun setCameraPosition(position: CameraPosition) {
    // stop clears isStarted, so start does not throw. It reuses the settings stored by the last
    // start. An active stream ends here and is not restored.
    stop()
    start(
      requestedMaxHighlightDuration,
      requestedDeviceOrientation,
      position,
      requestedIsAudioEnabled,
      requestedHighlightGenerateIntentActions
    )
  }

  /**
   * Generates highlight clip with duration [seconds]. Call this method only if [CameraHighlightsManager.isStarted]
   * return true.
   * @param seconds    duration of a highlight
   * @param thumbnailCompletion    block to call when thumbnail was generated
   * @param completion block to call when the highlight has been generated
   */
  fun makeHighlight(
          seconds: Double,
          thumbnailCompletion: ((Bitmap) -> Unit)? = null,
          completion: ((HighlightsGenerator.Highlight?) -> Unit)? = null
  ) {
    if (thumbnailCompletion != null) {
      // Both calls do nothing when the session or generator is null. In that case completion is
      // never invoked.
      captureSession?.generateThumbnail(thumbnailCompletion)
    }
    highlightsGenerator?.makeHighlight(seconds, completion)
  }

  /**
   * Callback, triggers when the video encoder has been prepared
   */
  override fun onMediaVideoEncoderPrepared(encoder: MediaVideoEncoder) {
    // Connects the prepared encoder to the capture session.
    captureSession?.setVideoEncoder(encoder)
  }

  override fun onMediaAudioEncoderPrepared(encoder: MediaAudioEncoder) {
    // Nothing to do
  }

  override fun onCaptureSessionStarted(
          captureSession: CaptureSession,
          videoProfile: CaptureSession.VideoProfile
  ) {
    previewVideoProfile = videoProfile
    // Create HighlightsGenerator instance
    if (highlightsGenerator == null) {
      // The generator is built on the main thread, so highlightsGenerator stays null until this
      // block runs, and makeHighlight does nothing until then.
      Handler(context.mainLooper).post {
        val normalizedSize = videoProfile.normalizedSize
        val highlightsGenerator = HighlightsGenerator(context)
        this@CameraHighlightsManager.highlightsGenerator = highlightsGenerator
        highlightsGenerator.audioListener = streamManager.audioListener
        highlightsGenerator.setListener(this@CameraHighlightsManager)
        highlightsGenerator.start(
                videoProfile,
                requestedMaxHighlightDuration,
                requestedDeviceOrientation,
                Size(normalizedSize.width, normalizedSize.height),
                requestedIsAudioEnabled
        )
        if (listener != null) {
          listener!!.onCameraHighlightsManagerStarted(this@CameraHighlightsManager)
        }
      }

      // Restores a stream recorded through setStreamLastState, once only. It is posted after the
      // generator block on the same looper, so it runs after the generator exists. The null
      // listener means RTMP events for it reach no caller.
      if (wasStreamStarted) {
        wasStreamStarted = false
        Handler(context.mainLooper).post {
          startStream(streamUrl, null)
        }
      }
    } else {
      // With a generator already running, a session start after startStream begins the RTMP push
      // and routes generator audio into the stream.
      if (sessionForStreamRequested) {
        highlightsGenerator!!.audioListener = streamManager.audioListener
        streamManager.startStream(streamUrl)
      }
    }
  }

  override fun onCaptureSessionError(captureSession: CaptureSession) {
    if (listener != null) {
      listener!!.onCameraHighlightsManagerError(this)
    }
  }

  /**
   * Starts the background thread
   */
  private fun startBackgroundThread() {
    backgroundThread = HandlerThread("CameraBackground")
    backgroundThread!!.start()
    backgroundHandler = Handler(backgroundThread!!.looper)
  }

  /**
   * Stops the background thread
   */
  private fun stopBackgroundThread() {
    if (backgroundThread != null) {
      // quitSafely lets already queued messages run before the looper ends.
      backgroundThread!!.quitSafely()
    }
    try {
      if (backgroundThread != null) {
        backgroundThread!!.join()
      }
      backgroundThread = null
      backgroundHandler = null
    } catch (e: InterruptedException) {
      e.printStackTrace()
    }
  }

  override fun onSurfaceTextureUpdated(
          captureSession: CaptureSession,
          surfaceTexture: SurfaceTexture
  ) {
    // Nothing to do here
  }

  interface AudioListener {
    fun onAudio(data: ByteBuffer, bufferInfo: MediaCodec.BufferInfo)
  }

  /**
   * Highlight generation manager listener
   */
  interface Listener {
    /**
     * Callback, happens when preview has been successfully started
     * @param cameraHighlightsManager Caller of the listener
     */
    fun onCameraHighlightsManagerStarted(cameraHighlightsManager: CameraHighlightsManager?)

    /**
     * Callback, happens when an intent, which was set during start to generate highlight, was received
     * @param cameraHighlightsManager Caller of the listener
     * @param intentAction   broadcast action from intent, which was received
     */
    fun onCameraHighlightsManagerGenerateHighlightIntentReceived(
      cameraHighlightsManager: CameraHighlightsManager?,
      intentAction: String?
    )

    /**
     * Callback, happens when an error has occurred
     * @param cameraHighlightsManager Caller of the listener
     */
    fun onCameraHighlightsManagerError(cameraHighlightsManager: CameraHighlightsManager?)
  }

  companion object {
    fun clearCachedHighlights(context: Context) {
      HighlightsGenerator.clearCachedHighlights(context)
    }
  }

  private fun unregisterAllHighlightGenerateBroadcastReceivers() {
    for (br in highlightGenerateBroadcastReceivers) {
      // The list only holds receivers that were registered and is cleared afterwards, so none is
      // unregistered twice.
      context.unregisterReceiver(br)
    }
    highlightGenerateBroadcastReceivers.clear()
  }
}
