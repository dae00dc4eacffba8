/*
 * Registers the crop view with React Native under the ImageAreaSelectionView name, passes its
 * three string props to the view's setters, and routes two numbered commands to it. JS looks up a
 * command by name in getCommandsMap and sends the matching id; receiveCommand dispatches on that
 * id. A copy request makes the view emit onCopySelectedAreaImage, which
 * getExportedCustomBubblingEventTypeConstants declares as a bubbling event.
 */
package com.elmevex.cropper

import com.facebook.infer.annotation.Assertions
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class ImageAreaSelectionViewManager : SimpleViewManager<ImageAreaSelectionView>() {
    override fun getName(): String {
        return REACT_CLASS
    }

    override fun createViewInstance(reactContext: ThemedReactContext): ImageAreaSelectionView {
        // Each mount gets a new view, and the ThemedReactContext passed here is what the view
        // later casts to send events.
        return ImageAreaSelectionView(reactContext)
    }

    @ReactProp(name = "base64EncodedImage")
    fun setBase64EncodedImage(view: ImageAreaSelectionView, base64EncodedImage: String) {
        view.setImageToCrop(base64EncodedImage)
    }

    @ReactProp(name = "selectionBoxStrokeColor")
    fun setSelectionBoxStrokeColor(view: ImageAreaSelectionView, selectionBoxStrokeColor: String) {
        view.setStrokeColor(selectionBoxStrokeColor)
    }

    @ReactProp(name = "selectionBoxFillColor")
    fun setSelectionBoxFillColor(view: ImageAreaSelectionView, selectionBoxFillColor: String) {
        view.setSelectionBoxFillColor(selectionBoxFillColor)
    }

    override fun getCommandsMap(): Map<String, Int> {
        // The ids exported here and the ones receiveCommand compares against come from the same
        // pair constants, so they cannot drift apart.
        return MapBuilder.of(
            COMMAND_SET_MODE.commandName,
            COMMAND_SET_MODE.commandId,
            COMMAND_COPY_SELECTED_AREA_IMAGE.commandName,
            COMMAND_COPY_SELECTED_AREA_IMAGE.commandId
        )
    }

    override fun receiveCommand(root: ImageAreaSelectionView, commandId: Int, args: ReadableArray?) {
        Assertions.assertNotNull(root)
        Assertions.assertNotNull(commandId)
        // An unknown id matches neither branch and is ignored; args is never read.
        if (commandId == COMMAND_SET_MODE.commandId) {
            root.setMode()
        } else if (commandId == COMMAND_COPY_SELECTED_AREA_IMAGE.commandId) {
            root.copySelectedAreaImage()
        }
    }

    override fun getExportedCustomBubblingEventTypeConstants(): Map<String, Any> {
        // Declaring the event as bubbling lets JS receive it through a component prop with the
        // same onCopySelectedAreaImage name.
        return MapBuilder.builder<String, Any>()
            .put(
                ImageAreaSelectionView.FUNCTION_NAME_ON_COPY_AREA_CALLBACK,
                MapBuilder.of(
                    "phasedRegistrationNames",
                    MapBuilder.of("bubbled", ImageAreaSelectionView.FUNCTION_NAME_ON_COPY_AREA_CALLBACK)
                )
            )
            .build()
    }

    companion object {
        private const val REACT_CLASS: String = "ImageAreaSelectionView"

        /**
         * Ids 1 and 2 only need to differ from each other within this manager.
         */
        private val COMMAND_SET_MODE: ReactCommandPair = ReactCommandPair("setMode", 1)

        // Use for getting cropped image
        private val COMMAND_COPY_SELECTED_AREA_IMAGE: ReactCommandPair = ReactCommandPair("copySelectedAreaImage", 2)
    }
}
