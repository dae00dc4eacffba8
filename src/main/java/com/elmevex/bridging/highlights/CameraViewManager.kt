/*
 * Exposes the camera preview to React Native as the RTCCameraPreview component, returning whatever
 * view the bridge module's companion gives for the context.
 */
package com.elmevex.bridging.highlights

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext

class CameraViewManager : SimpleViewManager<CameraView>() {
    override fun getName(): String {
        return "RTCCameraPreview"
    }

    override fun createViewInstance(reactContext: ThemedReactContext): CameraView {
        return CameraHighlightsManagerBridgeModule.Companion.getCameraView(reactContext)
    }
}
