package com.elmevex.host;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

/**
 * Stand-in for the phone's camera device (see README: stubs/): as on a phone, a session created
 * with a null Handler reports to the calling thread's looper. Robolectric's shadow does the rest.
 */
@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class ShadowPhoneCameraDevice extends ShadowCameraDeviceImpl {
  @Override
  @Implementation
  protected void createCaptureSession(
      List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
      throws CameraAccessException {
    super.createCaptureSession(
        outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
  }
}
