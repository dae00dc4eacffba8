package com.elmevex.bridging.highlights

import com.elmevex.cropper.ImageAreaSelectionViewManager
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers one native bridge module and two view managers, the preview's and the image area
 * selection's, with React Native. Each call builds new lists for the given context.
 */
class CameraHighlightsReactPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        val nativeModules: MutableList<NativeModule> = ArrayList()
        nativeModules.add(CameraHighlightsManagerBridgeModule(reactContext))
        return nativeModules
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        val viewManagers: MutableList<ViewManager<*, *>> = ArrayList()
        viewManagers.add(CameraViewManager())
        viewManagers.add(ImageAreaSelectionViewManager())
        return viewManagers
    }
}
