package com.fendetia.facesdk.testing;

import android.hardware.Camera;

import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

/** Camera frames for the tests: what the face engine stand-in sees as a face is the bright region of the luminance plane. */
public final class Frames {

  public static final int WIDTH = 640;
  public static final int HEIGHT = 480;

  private Frames() {}

  /** A 640x480 NV21 frame, dark but for a square of the given luminance (a face of that "look"). */
  public static byte[] face(int luma) {
    return nv21(200, 120, 440, 360, luma);
  }

  /** A 640x480 NV21 frame with two faces apart, of the given luminances: one left, one right. */
  public static byte[] faces(int left, int right) {
    byte[] data = nv21(40, 120, 280, 360, left);
    for (int y = 120; y < 360; y++) Arrays.fill(data, y * WIDTH + 360, y * WIDTH + 600, (byte) right);
    return data;
  }

  /** A 640x480 NV21 frame with no face in it. */
  public static byte[] empty() {
    return nv21(0, 0, 0, 0, 16);
  }

  public static byte[] nv21(int left, int top, int right, int bottom, int luma) {
    byte[] data = new byte[WIDTH * HEIGHT * 3 / 2];
    Arrays.fill(data, 0, WIDTH * HEIGHT, (byte) 16);
    Arrays.fill(data, WIDTH * HEIGHT, data.length, (byte) 128);
    for (int y = top; y < bottom; y++) {
      Arrays.fill(data, y * WIDTH + left, y * WIDTH + right, (byte) luma);
    }
    return data;
  }

  /** Registers a back (0) and a front (1) camera, as a phone has. */
  public static void cameras() {
    ShadowCamera.clearCameraInfo();
    Camera.CameraInfo back = new Camera.CameraInfo();
    back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    back.orientation = 90;
    Camera.CameraInfo front = new Camera.CameraInfo();
    front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    front.orientation = 270;
    ShadowCamera.addCameraInfo(0, back);
    ShadowCamera.addCameraInfo(1, front);
  }
}
