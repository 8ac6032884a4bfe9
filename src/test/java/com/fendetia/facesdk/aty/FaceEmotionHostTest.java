/*
 * Subclasses the three base face activities as a host app would and checks what each one hands
 * back. Emotion, Common and Features each build the same layout through hostLayout, and each
 * records the string given to faceDataCallback or whether getFaceDataFail ran. Tests start a host
 * through start, which keeps its controller so close can destroy it afterwards. feed starts
 * detection, idles the main looper, then pushes a frame into the camera view's camera until a
 * condition holds. Before each test, HostApp resets state and fetches an app token.
 */
package com.fendetia.facesdk.aty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.fendetia.facesdk.testing.HostApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.fendetia.facesdk.R;
import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.testing.Frames;
import com.fendetia.facesdk.testing.HostApp;
import com.fendetia.facesdk.view.FaceDetectView;
import com.fendetia.facesdk.view.FaceRegistView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensorManager;

import standin.server.StandIn;

/** Host apps' subclasses of the three base activities: a face in the frames gives the server's answer, or the failure hook. */
@RunWith(RobolectricTestRunner.class)
public class FaceEmotionHostTest {

  /** The host's layout: container (in a RelativeLayout) holding the camera view and the info surface. */
  public static void hostLayout(Activity a, View camera) {
    // Gives the camera view the id R.id.mFaceRegistView, which camera() looks up, and the info
    // surface R.id.infoSurfaceView, both inside R.id.container, with the container filling the
    // root.
    RelativeLayout root = new RelativeLayout(a);
    FrameLayout container = new FrameLayout(a);
    container.setId(R.id.container);
    camera.setId(R.id.mFaceRegistView);
    container.addView(camera);
    SurfaceView info = new SurfaceView(a);
    info.setId(R.id.infoSurfaceView);
    container.addView(info);
    root.addView(container, new RelativeLayout.LayoutParams(-1, -1));
    a.setContentView(root);
  }

  /**
   * Calls super in both hooks and then records the last data and counts answers, so a test can
   * check that one capture gives exactly one answer.
   */
  public static class Emotion extends Aty_FaceEmotion {
    String data;
    boolean failed;
    int answers;

    @Override
    protected void onCreate(Bundle b) {
      super.onCreate(b);
      // initFaceEmotion runs only after the host layout is set, so the views it works with are
      // already in place.
      hostLayout(this, new FaceRegistView(this, null));
      initFaceEmotion();
    }

    @Override
    public void faceDataCallback(String facedata) {
      super.faceDataCallback(facedata);
      data = facedata;
      answers++;
    }

    @Override
    public void getFaceDataFail() {
      super.getFaceDataFail();
      failed = true;
    }
  }

  /**
   * Unlike Emotion and Features, these hooks don't call super; they only record the data or the
   * failure.
   */
  public static class Common extends Aty_CommonFaceEmotion {
    String data;
    boolean failed;

    @Override
    protected void onCreate(Bundle b) {
      super.onCreate(b);
      hostLayout(this, new FaceRegistView(this, null));
      initFaceEmotion();
    }

    @Override
    public void faceDataCallback(String facedata) {
      data = facedata;
    }

    @Override
    public void getFaceDataFail() {
      failed = true;
    }
  }

  /**
   * Aty_FaceFeatures builds its screen through overridable steps. These overrides swap the layout
   * for hostLayout with a FaceDetectView, start face emotion in initView, and leave data and
   * actions empty.
   */
  public static class Features extends Aty_FaceFeatures {
    String data;
    boolean failed;

    @Override
    protected int getContentLayoutId() {
      return R.id.container; // any id: setContentView below builds the host's layout
    }

    @Override
    public void setContentView(int id) {
      hostLayout(this, new FaceDetectView(this, null));
    }

    @Override
    protected void initView() {
      initFaceEmotion();
    }

    @Override
    protected void initData() {}

    @Override
    protected void initActions() {}

    @Override
    public void faceDataCallback(String jsonString) {
      super.faceDataCallback(jsonString);
      data = jsonString;
    }

    @Override
    public void getFaceDataFail() {
      super.getFaceDataFail();
      failed = true;
    }
  }

  /**
   * Holds the controller of the host that start made last; close destroys it, and a test that
   * destroys it itself sets it to null so close skips it.
   */
  private ActivityController<?> controller;

  @Before
  public void appToken() {
    HostApp.fresh();
    HostApp.appToken();
  }

  @After
  public void close() {
    if (controller != null) controller.pause().stop().destroy();
  }

  private static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  private <T extends Activity> T start(Class<T> host) {
    ActivityController<T> c = Robolectric.buildActivity(host).setup();
    controller = c;
    return c.get();
  }

  /** The camera the host's camera view has open. */
  public static Camera camera(Activity host) throws Exception {
    View view = host.findViewById(R.id.mFaceRegistView);
    // Reads the view's private camera field by reflection; this works only if the view's own class
    // declares a field with that name.
    Field f = view.getClass().getDeclaredField("camera");
    f.setAccessible(true);
    return (Camera) f.get(view);
  }

  /** Starts detection, then shows the camera the frame (once the preview runs) until done. */
  public static void feed(Activity host, Runnable faceDetecion, byte[] frame, BooleanSupplier done) throws Exception {
    faceDetecion.run();
    // 300 ms of main-looper time passes before the camera is read and fed, so the preview has
    // started.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    Camera camera = camera(host);
    waitFor(() -> {
      // Each poll delivers the frame again, so the condition is reached however many frames the
      // host takes before it captures.
      shadowOf(camera).invokePreviewCallback(frame);
      return done.getAsBoolean();
    });
  }

  private static void assertFace(String data) throws Exception {
    // face_luma must lie within 6 of 200, the luminance the faces were built with; for example,
    // 195 passes and 193 fails.
    assertEquals(200, new JSONObject(data).getDouble("face_luma"), 6);
  }

  @Test
  public void faceEmotionGivesTheServersAnswerWithTwoFacesInView() throws Exception {
    Emotion host = start(Emotion.class);
    feed(host, host::faceDetecion, Frames.faces(200, 200), () -> host.data != null);
    assertFace(host.data);
    // Waits another second after the first answer and then requires the counter still to be 1, so
    // a second capture of the same frames would be caught.
    long end = System.currentTimeMillis() + 1000;
    waitFor(() -> System.currentTimeMillis() > end);
    assertEquals("one capture, one answer", 1, host.answers);
  }

  @Test
  public void landscapeCaptureKeepsTheFacesRightEdge() throws Exception {
    shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90); // the device held in landscape
    Emotion host = start(Emotion.class);
    // Robolectric's camera keeps each display orientation set as its sensor's, so the sensors' are set again
    // before the landscape host fixes the rotation: the front camera's is then 0, as on a device
    Frames.cameras();
    ((FaceRegistView) host.findViewById(R.id.mFaceRegistView)).setPortrait(false, true);
    // The cached position's right edge must equal the 600 given to Frames.nv21, so the landscape
    // rotation must not shift the face's right edge.
    feed(host, host::faceDetecion, Frames.nv21(360, 120, 600, 360, 200), () -> host.data != null);
    assertEquals(600, new JSONObject(Cache.getCached(context(), "position")).getInt("right"));
  }

  @Test
  public void resizedFrameKeepsThePreviewRunning() throws Exception {
    Emotion host = start(Emotion.class);
    // After a frame-size change and 100 ms of looper time, the camera must still be previewing.
    host.setFrameSize(200, 150);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertTrue(shadowOf(camera(host)).isPreviewing());
  }

  @Test
  public void zoomIsSupportedOnlyWhenTheCameraSaysSo() throws Exception {
    Emotion host = start(Emotion.class);
    FaceRegistView view = host.findViewById(R.id.mFaceRegistView);
    assertFalse(view.isSupportZoom());
    Camera.Parameters p = camera(host).getParameters();
    // isSupportZoom follows the camera's current parameters: false by default, and true once
    // smooth-zoom-supported is set to true on that same camera.
    p.set("smooth-zoom-supported", "true");
    camera(host).setParameters(p);
    assertTrue(view.isSupportZoom());
  }

  @Test
  public void screenClosedBeforeItsSurfaceReleasesTheCamera() throws Exception {
    // Stopping at resume, without setup's visible step, closes the screen before its surface
    // exists; destroying it must still release the camera.
    ActivityController<Emotion> c = Robolectric.buildActivity(Emotion.class).create().start().resume();
    Camera camera = camera(c.get());
    c.pause().stop().destroy();
    assertTrue(shadowOf(camera).isReleased());
  }

  @Test
  public void expiredSdkEndsWith117() throws Exception {
    // A minimum SDK version set far ahead makes the host finish with 117, and faceDataCallback
    // never receives data.
    StandIn.command("app demo-app min_sdk_version 29991231");
    Emotion host = start(Emotion.class);
    feed(host, host::faceDetecion, Frames.face(200), host::isFinishing);
    assertEquals(117, shadowOf(host).getResultCode());
    assertNull(host.data);
  }

  /** A retry whose token renewal fails is offered again. */
  @Test
  public void expiredAppTokenOffersRetryWhichAnswers() throws Exception {
    StandIn.command("expire app");
    Common host = start(Common.class);
    // With the app token expired, feed's condition is the retry dialog appearing;
    // retryPastAFailedRenewal then answers it until the request succeeds.
    feed(host, host::faceDetecion, Frames.face(200), () -> ShadowDialog.getLatestDialog() != null);
    ScanUser.retryPastAFailedRenewal();
    waitFor(() -> host.data != null);
    assertFace(host.data);
  }

  @Test
  public void commonFaceEmotionGivesTheServersAnswer() throws Exception {
    Common host = start(Common.class);
    feed(host, host::faceDetecion, Frames.face(200), () -> host.data != null);
    assertFace(host.data);
  }

  @Test
  public void rejectedAccessTokenGoesToGetFaceDataFail() throws Exception {
    // An unusable access token makes the request fail, so Common gets getFaceDataFail while the
    // screen stays open.
    Cache.saveCached(context(), "access_token", "not-a-token");
    Common host = start(Common.class);
    feed(host, host::faceDetecion, Frames.face(200), () -> host.failed);
    assertNull(host.data);
    assertFalse(host.isFinishing());
  }

  /** Each host's accelerometer stops on pause and starts again on resume. */
  @Test
  public void accelerometerRunsWhileTheHostIsInFront() {
    ShadowSensorManager sensors = HostApp.accelerometer();
    // Runs the same pause and resume check for each of the three hosts, destroying each one before
    // the next so its listener can't linger.
    for (Class<? extends Activity> host : Arrays.asList(Emotion.class, Common.class, Features.class)) {
      ActivityController<? extends Activity> c = Robolectric.buildActivity(host).setup();
      c.pause();
      assertTrue(host.getSimpleName(), sensors.getListeners().isEmpty());
      c.resume();
      assertFalse(host.getSimpleName(), sensors.getListeners().isEmpty());
      c.pause().stop().destroy();
    }
  }

  /** A detection and its time limit, started just before the host is destroyed (as on a rotation), do nothing after. */
  @Test
  public void faceFeaturesDetectionDueAfterDestroyDoesNothing() {
    Features host = start(Features.class);
    // cancleFacedete arms the time limit and faceDetecion starts detection just before the
    // destroy; 2 s of looper time then runs anything due, and failed must stay false.
    host.cancleFacedete(1);
    host.faceDetecion();
    controller.pause().stop().destroy();
    // Cleared so close doesn't destroy the same controller a second time.
    controller = null;
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertFalse(host.failed);
  }

  @Test
  public void faceFeaturesGivesTheServersAnswer() throws Exception {
    Features host = start(Features.class);
    feed(host, host::faceDetecion, Frames.face(200), () -> host.data != null);
    assertFace(host.data);
  }

  @Test
  public void noFaceBeforeTheTimeLimitGoesToGetFaceDataFail() throws Exception {
    Features host = start(Features.class);
    // With empty frames no face is found, so feed keeps going until the limit armed by
    // cancleFacedete(5) calls getFaceDataFail.
    host.cancleFacedete(5);
    feed(host, host::faceDetecion, Frames.empty(), () -> host.failed);
    assertNull(host.data);
  }
}
