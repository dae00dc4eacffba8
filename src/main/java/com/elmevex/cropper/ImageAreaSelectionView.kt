/*
 * Wraps a third-party crop view so React Native can load a Base64 image into it and get the
 * selected area back as a Base64 PNG through an event. When the view is built, reflection replaces
 * the library's private overlay paints with black stroke paints. The manager calls setImageToCrop
 * when the prop changes. copySelectedAreaImage reads the current crop, encodes it and sends either
 * the image or an error string to JS under this view's id.
 */
package com.elmevex.cropper

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.util.Base64

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.theartofdev.edmodo.cropper.CropImageView
import com.theartofdev.edmodo.cropper.CropOverlayView

import java.io.ByteArrayOutputStream
import java.lang.reflect.Field

@SuppressLint("ViewConstructor")
class ImageAreaSelectionView(context: Context) : CropImageView(context) {
    fun setImageToCrop(base64EncodedImage: String) {
        // Input that is not Base64 image data is rejected: the view keeps what it showed, and a
        // copy without an image sends JS an error.
        val rawData: ByteArray = try {
            Base64.decode(base64EncodedImage, Base64.DEFAULT)
        } catch (exception: IllegalArgumentException) {
            return
        }
        // A null bitmap from bytes that are not a known image format ends the method the same way.
        val image: Bitmap = BitmapFactory.decodeByteArray(rawData, 0, rawData.size) ?: return
        setImageBitmap(image)
    }

    fun setStrokeColor(hexColor: String) {
    }

    fun setSelectionBoxFillColor(hexColor: String) {
    }

    fun setMode() {
    }

    fun copySelectedAreaImage() {
        // The cast holds because the manager builds this view with a ThemedReactContext, which is
        // a ReactContext; any other context would throw ClassCastException here.
        val reactContext: ReactContext = context as ReactContext
        val event: WritableMap = Arguments.createMap()
        val croppedImage: Bitmap? = getCroppedImage()
        // A null crop is reported to JS as the image-not-selected error instead of being thrown.
        if (croppedImage != null) {
            val byteArrayOutputStream: ByteArrayOutputStream = ByteArrayOutputStream()
            // PNG is lossless, so the quality value 100 has no effect; Base64.DEFAULT then wraps
            // the encoded text with line breaks every 76 characters.
            croppedImage.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
            event.putString(
                ON_COPY_AREA_CALLBACK_IMAGE_KEY,
                Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
            )
        } else {
            event.putString(ON_COPY_AREA_CALLBACK_ERROR_KEY, "image-not-selected")
        }
        // The event name must match the key the manager exports as a bubbling event, and getId()
        // ties the event to the React view that receives it.
        reactContext.getJSModule<RCTEventEmitter>(RCTEventEmitter::class.java).receiveEvent(
            getId(),
            FUNCTION_NAME_ON_COPY_AREA_CALLBACK,
            event
        )
    }

    /**
     * Stroke-only style draws the crop window's outline without filling the selected area.
     */
    private fun getPaintForCroppingWindow(strokeWidth: Float, color: Int): Paint {
        val paint: Paint = Paint()
        paint.setColor(color)
        paint.setStrokeWidth(strokeWidth)
        paint.setStyle(Paint.Style.STROKE)
        paint.setAntiAlias(true)
        return paint
    }

    companion object {
        /**
         * Public because the manager exports this same string as the bubbling event's registration
         * name.
         */
        const val FUNCTION_NAME_ON_COPY_AREA_CALLBACK: String = "onCopySelectedAreaImage"
        private const val BORDER_CORNER_STROKE_WIDTH: Float = 2f
        private const val BORDER_STROKE_WIDTH: Float = 2f
        private const val CROP_LINES_COLOR: String = "#000000"
        private const val GUIDELINE_STROKE_WIDTH: Float = 1f
        private const val ON_COPY_AREA_CALLBACK_IMAGE_KEY: String = "base64EncodedImage"
        private const val ON_COPY_AREA_CALLBACK_ERROR_KEY: String = "error"
    }

    /**
     * Runs after the parent constructor, and every new instance gets its own replacement paints.
     */
    init {
        val cropLinesColor: Int = Color.parseColor(CROP_LINES_COLOR)
        try {
            // using reflection for changing visual cropping params
            val fieldCropOverlayView: Field = CropImageView::class.java.getDeclaredField("mCropOverlayView")
            fieldCropOverlayView.setAccessible(true)
            val fieldBorderCornerPaint: Field = CropOverlayView::class.java.getDeclaredField("mBorderCornerPaint")
            fieldBorderCornerPaint.setAccessible(true)
            fieldBorderCornerPaint.set(
                fieldCropOverlayView.get(this),
                getPaintForCroppingWindow(
                    BORDER_CORNER_STROKE_WIDTH,
                    cropLinesColor
                )
            )
            val fieldBorderPaint: Field = CropOverlayView::class.java.getDeclaredField("mBorderPaint")
            fieldBorderPaint.setAccessible(true)
            fieldBorderPaint.set(
                fieldCropOverlayView.get(this),
                getPaintForCroppingWindow(
                    BORDER_STROKE_WIDTH,
                    cropLinesColor
                )
            )
            val fieldGuidelinePaint: Field = CropOverlayView::class.java.getDeclaredField("mGuidelinePaint")
            fieldGuidelinePaint.setAccessible(true)
            fieldGuidelinePaint.set(
                fieldCropOverlayView.get(this),
                getPaintForCroppingWindow(
                    GUIDELINE_STROKE_WIDTH,
                    cropLinesColor
                )
            )
        } catch (exception: NoSuchFieldException) {
            throw exception
        } catch (exception: IllegalAccessException) {
            throw exception
        }
    }
}
