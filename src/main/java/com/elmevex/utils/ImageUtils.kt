package com.elmevex.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.elmevex.R
import com.elmevex.highlights.camera.CameraPosition

/**
 * Holds the watermark image and what places it: CameraHighlightsManager.start sets the display
 * orientation and camera position, which every instance shares.
 */
object ImageUtils {
    /**
     * The display's rotation, one of the Surface.ROTATION_* values.
     */
    @Volatile
    var displayOrientation = 0

    @Volatile
    var cameraPosition = CameraPosition.BACK

    fun getStreamWatermarkBitmap(context: Context): Bitmap {
        return BitmapFactory.decodeResource(context.resources, R.drawable.stream_watermark)
    }
}
