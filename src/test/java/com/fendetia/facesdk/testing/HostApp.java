package com.fendetia.facesdk.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;

import com.fendetia.facesdk.SuperID;
import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.common.SuperIDUtils;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import standin.server.StandIn;

/**
 * The host app's part: the SDK credentials in its manifest meta-data and a signing certificate, as
 * an installed app has; a test's fresh start, its app token and face file, and waiting on the main looper.
 */
public final class HostApp {

  private HostApp() {}

  /** Gives the app the credentials SuperIDUtils.getappinfo reads ("SUPERID_APPKEY", "SUPERID_SECRET"); a null appId gives no meta-data. */
  public static void credentials(String appId, String secret) {
    Context c = RuntimeEnvironment.getApplication();
    PackageInfo info = shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName());
    Bundle meta = new Bundle();
    meta.putString("SUPERID_APPKEY", appId);
    meta.putString("SUPERID_SECRET", secret);
    info.applicationInfo.metaData = appId == null ? null : meta;
    info.signatures = new Signature[] {new Signature("308201a53082010ea003020102")};
  }

  /** A test's start: fresh stand-in data, an empty Cache, the demo app's credentials, cameras and the SDK's folder. */
  public static void fresh() {
    StandIn.command("reset");
    // Cache keeps the preferences of the first application it saw, so they outlive a test.
    Cache.clearCached(RuntimeEnvironment.getApplication());
    credentials("demo-app", "demo-secret");
    Frames.cameras();
    new File(SDKConfig.TEMP_PATH).mkdirs(); // external storage, as a device has it
  }

  /** Gives the device an accelerometer; the manager returned lists the listeners of every context. */
  public static ShadowSensorManager accelerometer() {
    ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    return sensors;
  }

  /** Fetches an app token, as a host does before it opens a screen, and gives it. */
  public static String appToken() {
    Context c = RuntimeEnvironment.getApplication();
    SuperID.requestApptoken(c, null, () -> {
      throw new AssertionError("no app token");
    });
    waitFor(() -> !Cache.getCached(c, "app_token").isEmpty());
    return Cache.getCached(c, "app_token");
  }

  /** The face file the SDK writes from a camera frame (face.bin); luma 0 gives a frame with no face. */
  public static File faceFile(int luma) {
    SuperIDUtils.savenv21topic(RuntimeEnvironment.getApplication(), luma == 0 ? Frames.empty() : Frames.face(luma), 80, 0);
    return new File(SDKConfig.TEMP_PATH + "/face.bin");
  }

  /** Advances the main looper until the condition holds (20 s at most in real time). */
  public static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
