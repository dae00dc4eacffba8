/*
 * Holds a watermark bitmap with its size, orientation, camera position and margins as mutable
 * fields, with no behaviour of its own.
 */
package com.elmevex.filters

import android.graphics.Bitmap
import com.elmevex.highlights.camera.CameraPosition

class Watermark(var markImg: Bitmap,  var width: Int, var height: Int,  var orientation: Int,
                var cameraOrientation: Float, var cameraPosition: CameraPosition, var vMargin: Int, var hMargin: Int) {

}
