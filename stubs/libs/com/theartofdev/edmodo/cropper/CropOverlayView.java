/*
 * Draws the selection window, mapped from image pixels through the image matrix: two grey
 * guidelines each way at thirds, then the white border, then 20-pixel corner strokes pointing
 * inward; nothing is drawn while the window is empty.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * Stand-in for the image cropper library's overlay (see README: stubs/): it draws the selection
 * window's border, its corners and the guidelines that split it in thirds, each with its own Paint.
 */
public class CropOverlayView extends View {
  private static final float CORNER_LENGTH = 20f;

  private Paint mBorderPaint = strokePaint(3f, Color.WHITE);
  private Paint mBorderCornerPaint = strokePaint(6f, Color.WHITE);
  private Paint mGuidelinePaint = strokePaint(1f, Color.LTGRAY);

  /** The selection window, in the image's pixels. */
  private final Rect mCropWindow = new Rect();
  /** Maps the image's pixels to this view's. */
  private Matrix mImageMatrix = new Matrix();

  public CropOverlayView(Context context) {
    super(context);
  }

  private static Paint strokePaint(float width, int color) {
    Paint paint = new Paint();
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(width);
    paint.setColor(color);
    return paint;
  }

  void setCropWindow(Rect window) {
    mCropWindow.set(window);
    invalidate();
  }

  Rect getCropWindow() {
    return new Rect(mCropWindow);
  }

  void setImageMatrix(Matrix matrix) {
    mImageMatrix = matrix;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (mCropWindow.isEmpty()) {
      return;
    }
    RectF window = new RectF(mCropWindow);
    mImageMatrix.mapRect(window);
    float thirdWidth = window.width() / 3;
    float thirdHeight = window.height() / 3;
    for (int i = 1; i < 3; i++) {
      canvas.drawLine(window.left + thirdWidth * i, window.top, window.left + thirdWidth * i, window.bottom, mGuidelinePaint);
      canvas.drawLine(window.left, window.top + thirdHeight * i, window.right, window.top + thirdHeight * i, mGuidelinePaint);
    }
    canvas.drawRect(window, mBorderPaint);
    for (float x : new float[] {window.left, window.right}) {
      for (float y : new float[] {window.top, window.bottom}) {
        float dx = x == window.left ? CORNER_LENGTH : -CORNER_LENGTH;
        float dy = y == window.top ? CORNER_LENGTH : -CORNER_LENGTH;
        canvas.drawLine(x, y, x + dx, y, mBorderCornerPaint);
        canvas.drawLine(x, y, x, y + dy, mBorderCornerPaint);
      }
    }
  }
}
