package com.elmevex.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Size;
import java.nio.ByteBuffer;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Stand-in for the phone's cameras and microphone (see README: stubs/): a back camera "0" and a
 * front camera "1", registered with Robolectric's camera shadows, and a microphone that gives
 * silence at a recording's real rate.
 */
public final class PhoneHardware {
  private static final Size[] VIDEO_SIZES = {new Size(3840, 2160), new Size(1920, 1080), new Size(1280, 720)};

  private PhoneHardware() {}

  public static void install(Context context) {
    CameraManager cameraManager = context.getSystemService(CameraManager.class);
    addCamera(cameraManager, 0, CameraCharacteristics.LENS_FACING_BACK, 90);
    addCamera(cameraManager, 1, CameraCharacteristics.LENS_FACING_FRONT, 270);
    // The rate counts two bytes per sample for every recording, as 16-bit PCM takes, so a
    // recording set to another encoding is paced at a rate it would not have on a phone.
    ShadowAudioRecord.setSourceProvider(audioRecord -> new RealTimeSilence(audioRecord.getSampleRate() * audioRecord.getChannelCount() * 2));
  }

  private static void addCamera(CameraManager cameraManager, int id, int facing, int sensorOrientation) {
    CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
    shadow.set(CameraCharacteristics.LENS_FACING, facing);
    shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
    StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
    for (Size size : VIDEO_SIZES) {
      sizes.addOutputSize(size);
    }
    shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
    shadowOf(cameraManager).addCamera(String.valueOf(id), characteristics);
    ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_1080P, profile(CamcorderProfile.QUALITY_1080P, 1920, 1080, 17_000_000));
    ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_LOW, profile(CamcorderProfile.QUALITY_LOW, 176, 144, 192_000));
  }

  private static CamcorderProfile profile(int quality, int width, int height, int bitRate) {
    return ShadowCamcorderProfile.createProfile(
        30, quality, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, bitRate,
        30, width, height, MediaRecorder.AudioEncoder.AAC, 96_000, 44_100, 1);
  }

  /** Fills each read with silence in the time that the microphone would take to record it. */
  private static final class RealTimeSilence implements ShadowAudioRecord.AudioRecordSource {
    private final int bytesPerSecond;

    RealTimeSilence(int bytesPerSecond) {
      this.bytesPerSecond = bytesPerSecond;
    }

    @Override
    public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
      int size = Math.min(buffer.remaining(), sizeInBytes);
      try {
        // This sleep comes even when isBlocking is false, unlike AudioRecord's non-blocking read,
        // which returns at once with what is already recorded.
        Thread.sleep(size * 1000L / bytesPerSecond);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return 0;
      }
      ByteBuffer silence = buffer.duplicate();
      for (int i = 0; i < size; i++) {
        silence.put((byte) 0);
      }
      return size;
    }
  }
}
