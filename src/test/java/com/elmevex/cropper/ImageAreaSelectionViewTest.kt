/*
 * Checks the selection view through its view manager: a Base64 image is set as a prop, then the
 * copySelectedAreaImage command is dispatched, and the answer arrives as the
 * onCopySelectedAreaImage event. On a freshly mounted view, the copy covers the whole image pixel
 * for pixel; with an unusable image, the event carries an error and no image.
 */
package com.elmevex.cropper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import com.elmevex.bridging.highlights.CameraHighlightsReactPackage
import com.elmevex.host.ReactHost
import com.elmevex.host.ReactJsSide
import com.facebook.react.bridge.ReadableMap
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes Bitmap compress and decode work on real pixels, which the pixel
 * comparisons need.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageAreaSelectionViewTest {
    private val host = ReactHost(CameraHighlightsReactPackage())
    private val view = host.mountView<ImageAreaSelectionView>(MANAGER)

    private fun copySelectedArea(): ReadableMap {
        host.dispatchCommand(MANAGER, view, "copySelectedAreaImage")
        // single() fails the test if the command sent no event or more than one.
        return ReactJsSide.calls("onCopySelectedAreaImage").single().args[0] as ReadableMap
    }

    @Test
    fun copySelectedAreaImageSendsThePngOfTheWholeImage() {
        // Four different colors, so a shifted or flipped copy fails the comparison.
        val image = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        image.setPixel(0, 0, Color.RED)
        image.setPixel(1, 0, Color.GREEN)
        image.setPixel(0, 1, Color.BLUE)
        image.setPixel(1, 1, Color.WHITE)
        val png = ByteArrayOutputStream()
        // PNG is lossless, so the copied pixels can be compared exactly.
        image.compress(Bitmap.CompressFormat.PNG, 100, png)
        host.setProp(MANAGER, view, "base64EncodedImage", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT))

        val copy = Base64.decode(copySelectedArea().getString("base64EncodedImage"), Base64.DEFAULT)

        val selection = BitmapFactory.decodeByteArray(copy, 0, copy.size)
        assertEquals(2, selection.width)
        assertEquals(2, selection.height)
        for (y in 0 until 2) for (x in 0 until 2) assertEquals(image.getPixel(x, y), selection.getPixel(x, y))
    }

    @Test
    fun copySelectedAreaImageWithoutAValidImageSendsAnError() {
        // Neither data that is not Base64 nor Base64 that is not an image is taken.
        host.setProp(MANAGER, view, "base64EncodedImage", "not base64!")
        // Valid Base64 whose bytes are not an image; set last, so it is the prop in effect when
        // the copy runs.
        host.setProp(MANAGER, view, "base64EncodedImage", "bm90IGFuIGltYWdl")

        val event = copySelectedArea()

        assertEquals("image-not-selected", event.getString("error"))
        // On error the map has no image key at all, not an empty one.
        assertFalse(event.hasKey("base64EncodedImage"))
    }

    private companion object {
        const val MANAGER = "ImageAreaSelectionView"
    }
}
