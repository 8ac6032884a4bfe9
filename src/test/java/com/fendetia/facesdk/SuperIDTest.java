/*
 * Robolectric tests of the SDK's entry points, run against the StandIn server. They cover asking
 * for an app token and caching it, whether the app counts as a business app, sending the host's
 * user info after a face login, and uploading analytics events and a recorded crash when a page
 * pauses. HostApp.fresh resets the host app before each test. The app configuration belongs to the
 * process, so the @After method asks for the demo app's token again to leave the state the next
 * test expects.
 */
package com.fendetia.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.fendetia.facesdk.testing.HostApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.fendetia.facesdk.analytics.ExperientialAnalytics;
import com.fendetia.facesdk.aty.BaseActivity;
import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.net.MsdkLogin;
import com.fendetia.facesdk.presenter.AuthPresenter;
import com.fendetia.facesdk.testing.HostApp;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.server.StandIn;

@RunWith(RobolectricTestRunner.class)
public class SuperIDTest {

  /** A page of the SDK: BaseActivity with nothing of its own. */
  public static class Page extends BaseActivity {
    /**
     * BaseActivity needs a layout id, and the platform's simple list item gives it something to
     * inflate without adding SDK resources.
     */
    @Override protected int getContentLayoutId() { return android.R.layout.simple_list_item_1; }
    @Override protected void initView() {}
    @Override protected void initData() {}
    @Override protected void initActions() {}
  }

  private Activity activity;

  @Before
  public void setUp() {
    HostApp.fresh();
    // A plain activity serves as the context and as the page whose result code and finishing state
    // the tests check.
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  /** requestApptoken as the screens call it; true when SuccessCallback, false when FailCallback was called. */
  private boolean requestToken(String appId, String secret) {
    // The credentials stand for the manifest's meta-data; null for both gives a manifest without
    // that block.
    HostApp.credentials(appId, secret);
    AtomicReference<Boolean> result = new AtomicReference<>();
    SuperID.requestApptoken(activity, r -> result.set(true), () -> result.set(false));
    // The call returns before a callback runs, so the test polls until either callback has set the
    // result.
    waitFor(() -> result.get() != null);
    return result.get();
  }

  @Test
  public void tokenIsCachedAndTheAppConfigurationFollowsTheServer() {
    assertTrue(requestToken("business-app", "business-secret"));
    assertFalse(Cache.getCached(activity, "app_token").isEmpty());
    assertEquals("true", SuperID.getInstance().getIsbusiness());

    // The token is deleted first, so the empty cache checked after the failed request can't be
    // left over from the successful one.
    Cache.deleCached(activity, "app_token");
    assertFalse(requestToken("demo-app", "not-the-secret"));
    assertTrue(Cache.getCached(activity, "app_token").isEmpty());
    assertFalse(requestToken(null, null)); // a manifest without the meta-data block
  }

  /** The configuration is the process's: leave the demo app's for the tests that follow. */
  @After
  public void demoAppConfiguration() {
    requestToken("demo-app", "demo-secret");
  }

  @Test
  public void updateAppInfoSendsTheHostUserInfoForTheSignedInUser() {
    assertTrue(requestToken("demo-app", "demo-secret"));
    // The StandIn command registers this phone as a bound user with face value 200;
    // HostApp.faceFile(200) below supplies the matching face.
    StandIn.command("user 13800000001 200 bound");
    AtomicReference<Boolean> login = new AtomicReference<>();
    new MsdkLogin(activity, HostApp.faceFile(200), Cache.getCached(activity, "app_token"),
        "13800000001", null, null, j -> login.set(true), j -> login.set(false));
    waitFor(() -> login.get() != null);
    assertTrue(login.get());

    // No view is passed. The test watches the activity, which is expected to finish with result
    // 109.
    new AuthPresenter(null, activity).updateAppInfo("{\"nickname\":\"Lin\"}");
    waitFor(activity::isFinishing);
    assertEquals(109, shadowOf(activity).getResultCode());
  }

  @Test
  public void pausingAPageUploadsTheEventsAndTheRecordedCrash() {
    assertTrue(requestToken("demo-app", "demo-secret"));
    AtomicReference<Throwable> handedOn = new AtomicReference<>();
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
    try {
      ActivityController<Page> page = Robolectric.buildActivity(Page.class).setup();
      ExperientialAnalytics analytics = ExperientialAnalytics.getAnalyticsInstance(activity);
      analytics.addEvent("101");
      analytics.addEvent("198");
      IllegalStateException crash = new IllegalStateException("camera gone");
      // The handler installed by the time the page is set up receives the crash. The assert below
      // requires that it passes the same exception on to the handler that was in place before.
      Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), crash);
      assertSame(crash, handedOn.get());

      // Pausing is what triggers both uploads. Each awaitLine waits up to 10000 ms for the server
      // to log the line.
      page.pause();
      String events = StandIn.awaitLine("EVENTS demo-app", 10000);
      // The events must arrive in the order they were added, 101 then 198.
      assertTrue(events, events.contains("\"101\",\"198\"]"));
      String log = StandIn.awaitLine("CRASH demo-app", 10000);
      assertTrue(log, log.contains("IllegalStateException: camera gone"));
      // The crash log is removed from the cache once it has been sent.
      waitFor(() -> Cache.getCached(activity, "crash_log").isEmpty());
    } finally {
      // The JVM-wide handler is restored even when an assert fails, so other tests keep the
      // default.
      Thread.setDefaultUncaughtExceptionHandler(before);
    }
  }
}
