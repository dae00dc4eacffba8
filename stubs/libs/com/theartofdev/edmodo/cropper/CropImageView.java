package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Stand-in for the image cropper library's view (see README: stubs/): it shows an image under a
 * selection window, which starts as the whole image, and copies the pixels inside the window.
 */
public class CropImageView extends FrameLayout {
  private final ImageView mImageView;
  private final CropOverlayView mCropOverlayView;
  private Bitmap mBitmap;

  public CropImageView(Context context) {
    super(context);
    mImageView = new ImageView(context);
    mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    addView(mImageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    mCropOverlayView = new CropOverlayView(context);
    addView(mCropOverlayView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
  }

  public void setImageBitmap(Bitmap bitmap) {
    mBitmap = bitmap;
    mImageView.setImageBitmap(bitmap);
    mCropOverlayView.setCropWindow(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
  }

  /** A new bitmap of the pixels inside the selection window, or null while no image is set. */
  public Bitmap getCroppedImage() {
    if (mBitmap == null) {
      return null;
    }
    Rect window = mCropOverlayView.getCropWindow();
    // Bitmap.createBitmap(source, x, y, ...) may hand back the source itself.
    Bitmap cropped = Bitmap.createBitmap(window.width(), window.height(), Bitmap.Config.ARGB_8888);
    new Canvas(cropped).drawBitmap(mBitmap, window, new Rect(0, 0, window.width(), window.height()), null);
    return cropped;
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // The overlay draws the window where the image view shows the image.
    mCropOverlayView.setImageMatrix(new Matrix(mImageView.getImageMatrix()));
  }
}
