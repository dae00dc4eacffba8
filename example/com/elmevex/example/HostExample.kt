/*
 * Drives the bridge module and both views the way a JS app would, under Robolectric, and prints
 * what comes back to JS. run goes through one fixed order: prepare, mount the camera preview,
 * start the generator, trigger a highlight by broadcast, generate one, stream to an RTMP server on
 * this machine, switch cameras, stop, clear, then load an image into the selection view and copy
 * it. Results arrive later than the calls, so each step waits with awaitCall or pumpUntil for what
 * JS would see before the next one runs. main runs the class through JUnitCore and exits with 0 or
 * 1.
 */
package com.elmevex.example

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import com.elmevex.bridging.highlights.CameraHighlightsManagerBridgeModule
import com.elmevex.bridging.highlights.CameraHighlightsReactPackage
import com.elmevex.cropper.ImageAreaSelectionView
import com.elmevex.host.LoopbackRtmpServer
import com.elmevex.host.ReactHost
import com.elmevex.host.ReactJsSide
import com.facebook.react.bridge.JavaOnlyArray
import java.io.ByteArrayOutputStream
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Does the React Native host's part for this package under Robolectric, then makes the calls that
 * JS makes, printing each event, callback and promise result that reaches JS. Not a test: JUnit only
 * starts Robolectric here (README: "Start").
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostExample {

    @Test
    fun run() {
        // Set before any bridge call, so every step's output is printed.
        ReactJsSide.printer = java.util.function.Consumer { println("JS <- $it") }
        val host = ReactHost(CameraHighlightsReactPackage())
        // The module name is written out by hand; only the view manager names come from the host.
        println("Native modules: AndroidBridgeModule; view managers: ${host.viewManagerNames()}")
        val bridge = host.module<CameraHighlightsManagerBridgeModule>("AndroidBridgeModule")

        bridge.PrepareHighlightsGenerator()
        host.mountView<android.view.View>("RTCCameraPreview")
        // HIGHLIGHT_ACTION becomes a broadcast action that triggers a highlight, and true turns
        // audio on, which the stream step below needs before the server receives any bytes.
        bridge.StartHighlightsGenerator("BACK", JavaOnlyArray.of(HIGHLIGHT_ACTION), 15000, true)
        // Returns once the first status event arrives, whether it says started or failed.
        ReactHost.awaitCall("EventChangeStatus")

        host.activity.sendBroadcast(Intent(HIGHLIGHT_ACTION))
        ReactHost.awaitCall("EventGenerateHighlight")

        // Gives the encoders a few seconds of samples; if nothing has been recorded, the highlight
        // promise is rejected instead of resolved.
        Thread.sleep(4000)
        // The promise reaches JS as GenerateHighlight.resolve or GenerateHighlight.reject, so the
        // wait below matches the prefix.
        bridge.GenerateHighlight(3000, ReactJsSide.promise("GenerateHighlight"))
        ReactHost.pumpUntil { ReactJsSide.calls().any { it.name.startsWith("GenerateHighlight.") } }

        // use closes the server after the block, even when a step throws.
        LoopbackRtmpServer().use { server ->
            bridge.StartStream(server.url(), ReactJsSide.callback("StartStream.success"), ReactJsSide.callback("StartStream.error"))
            // Either StartStream.success or StartStream.error ends this wait.
            ReactHost.pumpUntil { ReactJsSide.calls().any { it.name.startsWith("StartStream.") } }
            // The callback alone doesn't show that data flows, so this waits for audio bytes to
            // reach the server.
            ReactHost.pumpUntil { server.bytesReceived() > 0 }
            println("RTMP server on this machine: ${server.bytesReceived()} bytes of audio so far")

            bridge.SetCameraPosition("FRONT")
            // The count reaches 2 when the camera switch restarts the preview: the first event
            // came from StartHighlightsGenerator.
            ReactHost.pumpUntil { ReactJsSide.calls("EventChangeStatus").size == 2 }
            // Stopped inside the block, while the server is still open.
            bridge.StopStream()
        }
        bridge.StopCameraPreview()
        // Pumping lets the stop's queued work finish before the cache is cleared.
        ReactHost.pump()
        bridge.ClearCachedHighlights()
        ReactHost.pump()

        val selection = host.mountView<ImageAreaSelectionView>("ImageAreaSelectionView")
        // The image goes in as a Base64 prop, and the command then asks the view to send back the
        // selected area.
        host.setProp("ImageAreaSelectionView", selection, "base64EncodedImage", base64Png())
        host.dispatchCommand("ImageAreaSelectionView", selection, "copySelectedAreaImage")
    }

    /** A 4x2 PNG, red on its left half and blue on its right. */
    private fun base64Png(): String {
        val bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.RED)
        // Columns 2 and 3 of both rows turn blue, so the 4x2 image is red on the left and blue on
        // the right.
        for (y in 0 until 2) for (x in 2 until 4) bitmap.setPixel(x, y, Color.BLUE)
        val png = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument has no effect on pixel values.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)
        return Base64.encodeToString(png.toByteArray(), Base64.DEFAULT)
    }

    companion object {
        private const val HIGHLIGHT_ACTION = "com.elmevex.example.MAKE_HIGHLIGHT"

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(HostExample::class.java)
            // Prints the trace of each failure, so a failed run shows its cause before exiting
            // with 1.
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
