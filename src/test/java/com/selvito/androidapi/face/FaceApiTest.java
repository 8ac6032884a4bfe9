/*
 * Checks the face APIs over frames from Frames, whose bright squares are the faces. Both trackers
 * and the frontal detector must find the two faces of a two-face frame in scan order, with the
 * right-hand one second. Drawing must rewrite a face's points, the face check must report a turned
 * box, and the accelerometer must turn the way the phone is held into a direction.
 */
package com.selvito.androidapi.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.SuperIdFace;
import com.fendetia.facesdk.common.SuperIdFaceCheck;
import com.fendetia.facesdk.testing.Frames;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class FaceApiTest {

  /**
   * This is the right-hand face of Frames.faces, at x 360..600 and y 120..360, and since scan
   * order finds the left face first, it is expected at index 1.
   */
  private final Rect right = new Rect(360, 120, 600, 360);

  @Test
  public void readsEachFaceOfAFrameAndChecksIt() {
    byte[] frame = Frames.faces(200, 240);
    FaceTrackerBase[] trackers = {new Multitrack(640, 480), new MultiFaceTracker(640, 480)};
    FaceRect face = null;
    for (FaceTrackerBase tracker : trackers) {
      FaceRect[] faces = tracker.trackNV21(frame, 3);
      assertEquals(2, faces.length);
      assertEquals(right, faces[1].bound);
      assertEquals(right, faces[1].raw_bound);
      assertTrue(right.contains(faces[1].point[20].x, faces[1].point[20].y));
      assertTrue(right.contains(faces[1].raw_point[20].x, faces[1].raw_point[20].y));
      // An empty frame is luma 16 throughout, so no face is found in it.
      assertEquals(0, tracker.trackNV21(Frames.empty(), 3).length);
      face = faces[0];
    }

    DetectorBase detector = new FrontalDetector();
    Bitmap color = Utils.NV21ToRGBABitmap(frame, 640, 480);
    assertEquals(right, detector.detectARGB(color)[1].bound);
    assertEquals(right, detector.detectGray(Utils.ARGB2Gray(color))[1].bound);

    // drawFaceRect is expected to rewrite the face's points in place: with a height of 480, a
    // landmark at y becomes 480 - y.
    int y = face.point[0].y;
    Utils.drawFaceRect(new Canvas(Bitmap.createBitmap(640, 480, Bitmap.Config.ALPHA_8)), face, 480, 1, true, false);
    assertEquals(480 - y, face.point[0].y);

    Context context = RuntimeEnvironment.getApplication();
    // The cached app_action is filled in before the checker instance is first fetched.
    Cache.saveCached(context, "app_action", "{\"canUseCoreFaceSDK\":true}");
    List<SuperIdFace> checked = SuperIdFaceCheck.getInstance(context).checkFace(Frames.face(200), 1, 270, 3);
    // The face box (200,120)-(440,360) comes back with x and y swapped: left 120, top 200, right
    // 360, bottom 440.
    assertEquals(new Rect(120, 200, 360, 440), checked.get(0).face);
    assertTrue(SuperIdFaceCheck.getInstance(context).checkFace(Frames.empty(), 1, 270, 3).isEmpty());
  }

  @Test
  public void directionFollowsHowThePhoneIsHeld() {
    Context context = RuntimeEnvironment.getApplication();
    SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    ShadowSensorManager sensors = shadowOf(manager);
    Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    sensors.addSensor(sensor);
    Accelerometer accelerometer = new Accelerometer(context);
    accelerometer.start();
    float[][] postures = {{0, 9.8f, 0}, {9.8f, 0, 0}, {0, -9.8f, 0}, {-9.8f, 0, 0}};
    // Gravity along +y, +x, -y and -x in turn gives directions 3, 0, 1 and 2, read from the static
    // getDirection after each event.
    int[] directions = {3, 0, 1, 2};
    for (int i = 0; i < postures.length; i++) {
      sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, postures[i]).build());
      assertEquals(directions[i], Accelerometer.getDirection());
    }
    accelerometer.stop();
    // stop() must unregister the listener that start() added.
    assertTrue(sensors.getListeners().isEmpty());
  }
}
