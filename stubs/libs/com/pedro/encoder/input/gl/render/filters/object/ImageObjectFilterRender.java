package com.pedro.encoder.input.gl.render.filters.object;

import android.graphics.Bitmap;
import com.pedro.encoder.utils.gl.TranslateTo;

/**
 * Stand-in for the RTMP streaming library's image overlay filter (see README: stubs/). It keeps the
 * image, its scale and its position; the library's renderer, which would draw it on the stream, is
 * not rebuilt.
 */
public class ImageObjectFilterRender {
  private Bitmap image;
  /** The image's size in percent of the stream's width and height. */
  private float scaleX = 100f;
  private float scaleY = 100f;
  private TranslateTo position = TranslateTo.TOP_LEFT;

  public void setImage(Bitmap image) {
    this.image = image;
  }

  /** Scales the image to its own pixel size on a stream of the given size. */
  public void setDefaultScale(int streamWidth, int streamHeight) {
    scaleX = image.getWidth() * 100f / streamWidth;
    scaleY = image.getHeight() * 100f / streamHeight;
  }

  public void setPosition(TranslateTo position) {
    this.position = position;
  }
}
