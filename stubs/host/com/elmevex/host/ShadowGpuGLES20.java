package com.elmevex.host;

import android.opengl.GLES20;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the phone's GPU (see README: stubs/): its extensions include the external textures
 * that camera frames arrive in. Robolectric's GLES20 shadow does the rest.
 */
@Implements(GLES20.class)
public class ShadowGpuGLES20 extends ShadowGLES20 {
  @Implementation
  protected static String glGetString(int name) {
    return name == GLES20.GL_EXTENSIONS ? "GL_OES_EGL_image_external" : "";
  }
}
