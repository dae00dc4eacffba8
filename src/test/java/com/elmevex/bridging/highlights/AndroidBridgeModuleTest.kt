/*
 * Calls the bridge module as JS would, against Robolectric's camera, broadcasts and an RTMP server
 * on this machine, and checks what reaches JS. JUnit makes a new instance for each test, so each
 * test gets its own ReactHost and module. Most tests start the preview through startPreview, which
 * runs the same sequence as a JS app and waits for the first status event, and the @After hook
 * stops the preview only if one was started. Results are read back from ReactJsSide's record of
 * calls by event or callback name, and awaitCall and pumpUntil wait for the ones that arrive
 * later.
 */
package com.elmevex.bridging.highlights

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import com.elmevex.highlights.camera.CameraPosition
import com.elmevex.host.LoopbackRtmpServer
import com.elmevex.host.ReactHost
import com.elmevex.host.ReactJsSide
import com.elmevex.utils.ImageUtils
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraManager

/**
 * The jobs that JS gives AndroidBridgeModule, as CameraHighlightsReactPackage creates it, on the
 * phone's stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class AndroidBridgeModuleTest {
    private val host = ReactHost(CameraHighlightsReactPackage())
    private val bridge = host.module<CameraHighlightsManagerBridgeModule>("AndroidBridgeModule")
    private var previewStarted = false

    private fun startPreview(isAudioEnabled: Boolean = true, cameraPosition: String = "BACK") {
        bridge.PrepareHighlightsGenerator()
        host.mountView<CameraView>("RTCCameraPreview")
        // 15000 and the audio flag are passed as given; ACTION is registered as the broadcast that
        // triggers a highlight.
        bridge.StartHighlightsGenerator(cameraPosition, JavaOnlyArray.of(ACTION), 15000, isAudioEnabled)
        ReactHost.awaitCall("EventChangeStatus")
        previewStarted = true
    }

    /**
     * Callbacks are recorded under the names success and error, which the tests look up.
     */
    private fun startStream(url: String) =
        bridge.StartStream(url, ReactJsSide.callback("success"), ReactJsSide.callback("error"))

    /**
     * Waits for the named call and returns its first argument as a map.
     */
    private fun payload(name: String) = ReactHost.awaitCall(name).args[0] as ReadableMap

    @After
    fun stopPreview() {
        if (previewStarted) {
            bridge.StopCameraPreview()
            // Pumping lets the stop's queued work finish before the next test.
            ReactHost.pump()
        }
    }

    @Test
    fun packageRegistersTheModuleAndBothViews() {
        assertEquals("AndroidBridgeModule", bridge.name)
        assertEquals(listOf("RTCCameraPreview", "ImageAreaSelectionView"), host.viewManagerNames())
    }

    @Test
    fun prepareHighlightsGeneratorBlackensThePreview() {
        // The preview is one view for every module, so an earlier test may have blackened it.
        val preview = host.mountView<CameraView>("RTCCameraPreview")
        // Cleared first, so the assertion only passes if PrepareHighlightsGenerator sets the
        // color.
        preview.background = null

        bridge.PrepareHighlightsGenerator()
        ReactHost.pump()

        assertEquals(Color.BLACK, (preview.background as ColorDrawable).color)
    }

    @Test
    fun startHighlightsGeneratorStartsThePreviewAndEmitsStarted() {
        startPreview()

        assertEquals("started", payload("EventChangeStatus").getString("status"))
        // One child means the preview is attached; after StopCameraPreview the count is 0.
        assertEquals(1, CameraHighlightsManagerBridgeModule.getCameraView(host.reactContext).childCount)
    }

    /**
     * The shadow makes every openCamera call throw CAMERA_DISABLED.
     */
    @Test
    @Config(shadows = [DisabledCameraManager::class])
    fun startHighlightsGeneratorOnADisabledCameraEmitsFailedAndStillStops() {
        // The @After stop waits for the camera's open to give its permit back.
        startPreview()

        assertEquals("failed", payload("EventChangeStatus").getString("status"))
    }

    @Test
    fun startHighlightsGeneratorWithNoCameraFacingThatWayEmitsFailed() {
        // With camera "1" removed, a FRONT start finds no camera facing that way.
        shadowOf(host.activity.getSystemService(CameraManager::class.java)).removeCamera("1")

        startPreview(cameraPosition = "FRONT")

        assertEquals("failed", payload("EventChangeStatus").getString("status"))
    }

    @Test
    fun stopCallsRightAfterPrepareHighlightsGeneratorWaitForIt() {
        bridge.PrepareHighlightsGenerator()
        // No pump comes between these calls, so the stops are queued while the prepare is still
        // pending.
        bridge.StopStream()
        bridge.StopCameraPreview()

        // Their work runs after PrepareHighlightsGenerator's, which sets up what they stop.
        ReactHost.pump()
    }

    @Test
    fun broadcastOfARegisteredActionEmitsGenerateHighlight() {
        startPreview()

        host.activity.sendBroadcast(Intent(ACTION))

        assertEquals(ACTION, payload("EventGenerateHighlight").getString("intentAction"))
    }

    @Test
    fun generateHighlightResolvesAFileThatClearCachedHighlightsRemoves() {
        startPreview()
        // Gives the encoders a second of samples, so the highlight has something to write.
        Thread.sleep(1000)

        bridge.GenerateHighlight(3000, ReactJsSide.promise("highlight"))
        // The resolved map's url is a file path, so the file can be checked on disk.
        val highlight = File(payload("highlight.resolve").getString("url")!!)
        assertTrue(highlight.length() > 0)

        bridge.ClearCachedHighlights()
        ReactHost.pump()
        assertFalse(highlight.exists())
    }

    @Test
    fun generateHighlightWithNothingRecordedRejectsAndEmitsFailure() {
        // Without audio and without waiting, no track has a sample to write when the request runs.
        startPreview(isAudioEnabled = false)

        bridge.GenerateHighlight(3000, ReactJsSide.promise("highlight"))

        ReactHost.awaitCall("highlight.reject")
        // Both the rejection and the failure event must reach JS.
        ReactHost.awaitCall("EventFailToGenerateHighlight")
    }

    @Test
    fun startStreamCallsSuccessOnceTheServerAnswersAndStopStreamEndsIt() {
        startPreview()
        LoopbackRtmpServer().use { server ->
            startStream(server.url())
            ReactHost.awaitCall("success")
            // The stream carries the recorder's audio.
            ReactHost.pumpUntil { server.bytesReceived() > 0 }

            bridge.StopStream()
            // The server seeing its client disconnect shows that StopStream closed the connection.
            ReactHost.pumpUntil { !server.isClientConnected() }
        }
        assertTrue(ReactJsSide.calls("error").isEmpty())
    }

    @Test
    fun startStreamCallsErrorWhereNothingListens() {
        startPreview()
        // Port 0 takes a free port; the socket is closed at once, so nothing listens there.
        val freePort = ServerSocket(0).use { it.localPort }

        startStream("rtmp://127.0.0.1:$freePort/live")

        // The error callback gets a message string.
        assertTrue(ReactHost.awaitCall("error").args[0] is String)
        assertTrue(ReactJsSide.calls("success").isEmpty())
    }

    @Test
    fun setCameraPositionRestartsOnTheFrontCameraAndRestoresTheStream() {
        startPreview()
        LoopbackRtmpServer().use { server ->
            startStream(server.url())
            ReactHost.awaitCall("success")

            bridge.SetCameraPosition("FRONT")

            // Two status events, from the start and the restart, and two handshakes show that the
            // stream reconnected after the switch.
            ReactHost.pumpUntil { ReactJsSide.calls("EventChangeStatus").size == 2 && server.handshakes() == 2 }
            // ImageUtils holds the camera position that the watermark reads.
            assertEquals(CameraPosition.FRONT, ImageUtils.cameraPosition)
        }
    }

    @Test
    fun stopCameraPreviewDetachesThePreview() {
        startPreview()

        bridge.StopCameraPreview()
        ReactHost.pump()

        assertEquals(0, CameraHighlightsManagerBridgeModule.getCameraView(host.reactContext).childCount)
        // Already stopped here, so the @After hook skips its own stop.
        previewStarted = false
    }

    private companion object {
        const val ACTION = "com.elmevex.test.MAKE_HIGHLIGHT"
    }
}

/** Cameras that device policy has disabled: opening one throws. */
@Implements(CameraManager::class)
class DisabledCameraManager : ShadowCameraManager() {
    @Implementation
    protected fun openCamera(cameraId: String, callback: CameraDevice.StateCallback, handler: Handler?) {
        // Throws for any camera id.
        throw CameraAccessException(CameraAccessException.CAMERA_DISABLED)
    }
}
