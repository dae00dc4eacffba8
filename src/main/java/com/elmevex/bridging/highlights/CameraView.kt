/*
 * Hosts one camera preview view inside a frame layout; setting a new preview removes the old child
 * before adding the new one, and setting null just empties the frame.
 */
package com.elmevex.bridging.highlights

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * View that contains a preview of the camera.
 */
class CameraView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) :
    FrameLayout(
        context, attrs,
        defStyle
    ) {
    var preview: View? = null
        set(preview) {
            if (field != null) {
                removeView(field)
            }
            field = preview
            if (preview != null) {
                addView(preview)
                // The new child is given this layout's current bounds at once so it fills the
                // frame before the next layout pass; before the first layout these are zero by
                // zero.
                val measuredHeight: Int = bottom - top
                val measuredWidth: Int = right - left
                preview.top = 0
                preview.bottom = measuredHeight
                preview.left = 0
                preview.right = measuredWidth
            }
        }
}
