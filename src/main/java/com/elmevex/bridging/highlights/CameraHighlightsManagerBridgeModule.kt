/*
 * Bridges a JavaScript app to a CameraHighlightsManager: each @ReactMethod posts its work to the
 * Android main thread, where it drives the manager and the shared CameraView preview.
 * PrepareHighlightsGenerator must run first, since it builds the manager that every other method
 * except ClearCachedHighlights reads. The manager reports back through the Listener methods and
 * the RTMP connection checker, and those reports reach JavaScript as device events, one-shot
 * callbacks or promises. The stream's started flag and URL are kept in fields across preview stops
 * and camera switches and handed back to the manager through notifyForStreamLastState.
 */
package com.elmevex.bridging.highlights

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.WindowManager
import com.elmevex.highlights.CameraHighlightsManager
import com.elmevex.highlights.camera.CameraPosition
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.ThemedReactContext
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import net.ossrs.rtmp.ConnectCheckerRtmp

class CameraHighlightsManagerBridgeModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), CameraHighlightsManager.Listener {

    /**
     * Set only inside PrepareHighlightsGenerator and, like every use of it, on the main thread;
     * every other method needs that call to have run first, or reading this throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cameraHighlightsManager: CameraHighlightsManager

    /**
     * Values last passed to cameraHighlightsManager.start; cameraPosition is also what
     * SetCameraPosition overwrites before switching.
     */
    private var maxHighlightDuration = 0.0
    private var deviceRotation = 0
    private var cameraPosition = CameraPosition.BACK

    /**
     * Held from StartStream until the RTMP checker reports; each is cleared after its first call,
     * as React Native lets a callback be invoked only once.
     */
    private var streamSuccessCallback: Callback? = null
    private var streamErrorCallback: Callback? = null
    /**
     * wasStreamStarted changes only through setIsStreamStarted, which copies it from the manager.
     */
    private var requestedStreamUrl: String? = null
    private var wasStreamStarted = false

    /**
     * Passed to startStream; its methods settle the JavaScript callbacks stored by StartStream.
     */
    private val rtmpConnectionListener: ConnectCheckerRtmp = object : ConnectCheckerRtmp {
        override fun onConnectionSuccessRtmp() {
            streamSuccessCallback?.let {
                it()
            }
            streamSuccessCallback = null
        }

        override fun onConnectionFailedRtmp(reason: String?) {
            streamErrorCallback?.let {
                it(reason)
            }
            streamErrorCallback = null
        }

        override fun onDisconnectRtmp() {

        }

        // Reported through the same error callback as a failed connection, with a fixed message in
        // place of a reason.
        override fun onAuthErrorRtmp() {
            streamErrorCallback?.let {
                it("Authentication failed")
            }
            streamErrorCallback = null
        }

        override fun onAuthSuccessRtmp() {

        }
    }

    override fun getName(): String {
        // JavaScript reaches this module under this name, not the class name.
        return "AndroidBridgeModule"
    }

    @ReactMethod
    fun PrepareHighlightsGenerator() {
        Handler(Looper.getMainLooper()).post {
            val cameraManager = reactContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val display = (reactContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            // Replaces any earlier manager; the stored stream state is given to the new one before
            // it gets its listener.
            cameraHighlightsManager = CameraHighlightsManager(cameraManager, display, reactContext)
            notifyForStreamLastState()
            cameraHighlightsManager.listener = this

            // Needs a current activity, since !! throws when none is attached.
            currentActivity!!.window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
            getCameraView(reactContext).background = ColorDrawable(Color.BLACK)
        }
    }

    @ReactMethod
    fun StartHighlightsGenerator(cameraPosition: String, highlightGenerateIntentActions: ReadableArray, maxHighlightDurationInMilliseconds: Int, isAudioEnabled: Boolean) {
        Handler(Looper.getMainLooper()).post {
            val display = (reactContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            // Int plus the Long buffer gives a Long, and toSeconds truncates: 15000 ms becomes
            // 16000 ms and then 16.0, and 15500 ms also gives 16.0.
            maxHighlightDuration = TimeUnit.MILLISECONDS.toSeconds(maxHighlightDurationInMilliseconds + HIGHLIGHT_BUFFER_DURATION).toDouble()
            deviceRotation = display.rotation
            this.cameraPosition = this.cameraPosition(cameraPosition)
            cameraHighlightsManager.start(maxHighlightDuration, deviceRotation, this.cameraPosition, isAudioEnabled, typedHighlightGenerateIntentActions(highlightGenerateIntentActions))

            val cameraView = getCameraView(reactContext)
            cameraView.preview = cameraHighlightsManager.cameraPreview
        }
    }

    @ReactMethod
    fun SetCameraPosition(cameraPosition: String) {
        // Records the stream state before the posted work changes the camera.
        // notifyForStreamLastState then hands it on to the manager.
        Handler(Looper.getMainLooper()).post {
            setIsStreamStarted()
            val cameraView = getCameraView(reactContext)
            // The view is cleared before the switch and given cameraPreview again only after
            // setCameraPosition has run.
            cameraView.preview = null
            notifyForStreamLastState()
            this.cameraPosition = this.cameraPosition(cameraPosition)
            cameraHighlightsManager.setCameraPosition(this.cameraPosition)
            cameraView.preview = cameraHighlightsManager.cameraPreview
        }
    }

    @ReactMethod
    fun GenerateHighlight(highlightDurationInMilliseconds: Int, promise: Promise) {
        Handler(Looper.getMainLooper()).post {

            // Whole seconds only: 2500 ms asks for 2.0, and anything under 1000 ms for 0.0.
            cameraHighlightsManager.makeHighlight(TimeUnit.MILLISECONDS.toSeconds(highlightDurationInMilliseconds.toLong()).toDouble(), null) {
                // The result is posted back to the main thread before the promise is settled,
                // whichever thread the manager completes on.
                Handler(Looper.getMainLooper()).post {
                    if (it != null) {
                        val result = Arguments.createMap()
                        result.putString("url", it.file.absolutePath)
                        promise.resolve(result)
                    } else {
                        // A null result both rejects the promise and emits
                        // EventFailToGenerateHighlight with no params.
                        promise.reject(Throwable("Unable to generate thumbnail"))

                        sendEvent("EventFailToGenerateHighlight", null)
                    }
                }
            }
        }
    }

    @ReactMethod
    fun StopCameraPreview() {
        Handler(Looper.getMainLooper()).post {
            // Stream state is recorded before stopping, so a later PrepareHighlightsGenerator
            // hands it to the new manager.
            setIsStreamStarted()
            if (cameraHighlightsManager.isStarted) {
                val cameraView = getCameraView(reactContext)
                cameraView.preview = null
                cameraHighlightsManager.stop()
            }
        }
    }

    private fun notifyForStreamLastState() {
        cameraHighlightsManager.setStreamLastState(wasStreamStarted, requestedStreamUrl)
    }

    private fun setIsStreamStarted() {
        wasStreamStarted = cameraHighlightsManager.isStreamStarted
    }

    @ReactMethod
    fun StopHighlightsGenerator() {
        Handler(Looper.getMainLooper()).post{
            // Unlike StopCameraPreview, this neither checks isStarted, records stream state nor
            // detaches the view's preview.
            cameraHighlightsManager.stop()
        }
    }

    @ReactMethod
    fun setReadyForHighlightsForWatch(flag: Boolean) {
        Handler(Looper.getMainLooper()).post {

        }
    }

    @ReactMethod
    fun ClearCachedHighlights() {
        Handler(Looper.getMainLooper()).post{
            // Called on the class, so it works before PrepareHighlightsGenerator has built a
            // manager.
            CameraHighlightsManager.clearCachedHighlights(reactContext)
        }
    }

    @ReactMethod
    fun ResumeCameraPreview(highlightGenerateIntentActions: ReadableArray) {

    }

    @ReactMethod
    fun StartStream(url: String, connectionSuccessCallback: Callback, connectionErrorCallback: Callback) {
        // Stored on the calling thread before the post, so they are in place when the posted
        // startStream runs; a second StartStream replaces the first one's callbacks.
        requestedStreamUrl = url
        streamSuccessCallback = connectionSuccessCallback
        streamErrorCallback = connectionErrorCallback

        Handler(Looper.getMainLooper()).post {
            cameraHighlightsManager.startStream(url, rtmpConnectionListener)
        }
    }

    @ReactMethod
    fun StopStream() {
        Handler(Looper.getMainLooper()).post {
            cameraHighlightsManager.stopStream()
        }
    }

    override fun onCameraHighlightsManagerStarted(cameraHighlightsManager: CameraHighlightsManager?) {
        // The manager argument is not read; each report is posted to the main thread and emitted
        // as EventChangeStatus with status "started" or "failed".
        Handler(Looper.getMainLooper()).post {
            val emit = Arguments.createMap()
            emit.putString("status", "started")
            sendEvent("EventChangeStatus", emit)
        }
    }

    override fun onCameraHighlightsManagerError(cameraHighlightsManager: CameraHighlightsManager?) {
        Handler(Looper.getMainLooper()).post {
            val emit = Arguments.createMap()
            emit.putString("status", "failed")
            sendEvent("EventChangeStatus", emit)
        }
    }

    override fun onCameraHighlightsManagerGenerateHighlightIntentReceived(cameraHighlightsManager: CameraHighlightsManager?, intentAction: String?) {
        Handler(Looper.getMainLooper()).post {
            val emit = Arguments.createMap()
            // intentAction may be null and is emitted as given.
            emit.putString("intentAction", intentAction)
            sendEvent("EventGenerateHighlight", emit)
        }
    }

    fun sendEvent(eventName: String, params: WritableMap?) {
        // Events go through RCTDeviceEventEmitter, so JavaScript subscribes by eventName; params
        // may be null.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, params)
    }

    // Methods for converting data types
    private fun base64EncodedBitmap(bitmap: Bitmap): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument has no effect; Base64.DEFAULT breaks the output
        // into lines.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }

    private fun cameraPosition(cameraPosition: String): CameraPosition {
        // Matching is exact and case-sensitive: "FRONT" gives FRONT, while "front", "" or any
        // other string gives BACK.
        return when (cameraPosition) {
            "BACK" -> CameraPosition.BACK
            "FRONT" -> CameraPosition.FRONT
            else -> CameraPosition.BACK
        }
    }

    private fun typedHighlightGenerateIntentActions(highlightGenerateIntentActions: ReadableArray): Array<String> {
        val listOfActions: MutableList<String> = ArrayList<String>()
        // Keeps the array's order; an empty array gives an empty result, and a null entry makes !!
        // throw NullPointerException.
        for (i in 0 until highlightGenerateIntentActions.size()) {
            val action = highlightGenerateIntentActions.getString(i)!!
            listOfActions.add(action)
        }
        return listOfActions.toTypedArray<String>()
    }

    companion object {
        /**
         * Milliseconds added to the requested maximum in StartHighlightsGenerator before it is
         * turned into seconds.
         */
        private const val HIGHLIGHT_BUFFER_DURATION: Long = 1000
        /**
         * One view shared by every module instance. The view manager, which passes a
         * ThemedReactContext, gets a new one, kept from then on, while the shared view still has
         * a parent from an earlier mount, as a view can have only one parent.
         */
        private var cameraView: CameraView? = null
        fun getCameraView(context: Context): CameraView {
            // && binds tighter than ||, so a new view is made when none exists, or when a
            // ThemedReactContext asks while the shared view is attached; a call with a
            // ReactApplicationContext gets the existing view even if it is attached.
            if (cameraView == null || context is ThemedReactContext && cameraView!!.parent != null) {
                cameraView = CameraView(context)
            }
            return cameraView!!
        }
    }
}
