/*
 * Robolectric tests of face sign-in on Aty_FaceDetect, driven through ScanUser helpers that start
 * the screen, tap views, feed camera frames and read the result. Before each test, ScanUser.setUp
 * resets the state and the StandIn server registers the phone as a bound user with face value 200.
 * Faces sent with that value match, and 160 doesn't match. The tests cover result codes 101 for
 * sign-in, 117 for an outdated SDK, 119 for unfreezing and 122 for rebinding, along with the
 * landscape crop, night mode, the face overlay and app-token renewal.
 */
package com.fendetia.facesdk.aty;

import static com.fendetia.facesdk.aty.ScanUser.*;
import static com.fendetia.facesdk.testing.HostApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.provider.Settings;
import android.os.Looper;
import android.view.Surface;
import android.view.View;

import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.FaceDetectUtil;
import com.fendetia.facesdk.common.ScreenModeUtils;
import com.fendetia.facesdk.testing.Frames;
import com.fendetia.facesdk.testing.HostApp;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandIn;

/** Face sign-in on Aty_FaceDetect (action 1). */
@RunWith(RobolectricTestRunner.class)
public class FaceDetectLoginTest {

    static final String PHONE = "13800000001";

    @Before
    public void setUp() {
        ScanUser.setUp();
        // Tests that need another account state overwrite this user with their own StandIn
        // command.
        StandIn.command("user " + PHONE + " 200 bound");
    }

    @Test
    public void knownPhoneSignsIn() {
        Aty_FaceDetect a = start(Aty_FaceDetect.class, "intent_action", 1, "intent_phonenum", PHONE);
        assertEquals(string("superid_title_login"), text(a, "bar_title"));
        tap(a, "btn_gstart");
        face(a, 200);
        // 101 is the sign-in result, and the returned intent must carry the phone.
        assertEquals(101, result(a));
        assertEquals(PHONE, resultData(a).getStringExtra("phone"));
        assertEquals(string("superid_tips_loginsuccess"), loadingText(a));
    }

    /** Held in landscape, the saved face keeps its right edge past the portrait frame's width. */
    @Test
    public void landscapeScanKeepsTheFacesRightEdge() throws Exception {
        // The display is rotated before the screen starts, so the scan reads landscape from the
        // beginning.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Aty_FaceDetect a = start(Aty_FaceDetect.class, "intent_action", 1, "intent_phonenum", PHONE);
        tap(a, "btn_gstart");
        face(a, Frames.nv21(360, 120, 600, 360, 200));
        // The value 600 given to the frame builder must come back unchanged as the right edge of
        // the cached position.
        assertEquals(600, new JSONObject(Cache.getCached(a, "position")).getInt("right"));
    }

    /** A screen closed just after its start button does nothing when the scan was due. */
    @Test
    public void screenClosedRightAfterStartStaysQuiet() {
        ActivityController<Aty_FaceDetect> c = open(Aty_FaceDetect.class, "intent_action", 1, "intent_phonenum", PHONE);
        tap(c.get(), "btn_gstart");
        // The screen is torn down before its delayed scan runs. Idling the main looper for a
        // second then runs anything still posted, and the test passes only if nothing throws.
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A few dark frames light the screen up; it goes back after many bright ones. Off before on keeps the user's brightness. */
    @Test
    public void darkFramesTurnOnNightModeAndLightTurnsItOff() {
        ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 100);
        Aty_FaceDetect a = start(Aty_FaceDetect.class, "intent_action", 1, "intent_phonenum", PHONE);
        // Night mode is switched off before it was ever on, and the user's brightness of 100 must
        // stay.
        new ScreenModeUtils(a).setOffNightMode();
        assertEquals(100, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS, -1));
        // The camera is private to the scan view, so the test reads it by reflection.
        Camera camera = (Camera) field(view(a, "mFaceRegistView"), "camera");
        // Ten empty frames are enough to show the night-mode view.
        for (int i = 0; i < 10; i++) shadowOf(camera).invokePreviewCallback(Frames.empty());
        assertTrue(shown(a, "nightmodeview"));
        // Fifty bright full-frame images hide the night-mode view again.
        for (int i = 0; i < 50; i++) shadowOf(camera).invokePreviewCallback(Frames.nv21(0, 0, 640, 480, 200));
        assertFalse(shown(a, "nightmodeview"));
    }

    /** Before the capture, the face's corners are drawn on the overlay surface above the preview. */
    @Test
    public void faceCornersAreDrawnOverThePreview() throws Exception {
        Aty_FaceDetect a = start(Aty_FaceDetect.class, "intent_action", 1, "intent_phonenum", PHONE);
        tap(a, "btn_gstart");
        View v = view(a, "mFaceRegistView");
        // The frame is sent only once the view's detecting flag is set, so detection actually runs
        // on it.
        waitFor(() -> (Boolean) field(v, "detecting"));
        shadowOf((Camera) field(v, "camera")).invokePreviewCallback(Frames.face(200));
        // Waiting on an empty task submitted after the frame lets the frame's work on that service
        // finish before the overlay is read.
        FaceDetectUtil.getInstance().getSingleService().submit(() -> { }).get();
        ShadowSurfaceView overlay = Shadow.extract(field(v, "overlayView"));
        Bitmap drawn = (Bitmap) field(overlay.getFakeSurfaceHolder(), "bitmap");
        int painted = 0;
        for (int x = 0; x < drawn.getWidth(); x++) {
            // The corners count as drawn if any pixel has the overlay color rgb(255, 203, 15).
            for (int y = 0; y < drawn.getHeight(); y++) if (drawn.getPixel(x, y) == Color.rgb(255, 203, 15)) painted++;
        }
        assertTrue(painted > 0);
    }

    @Test
    public void noPhoneSignsInThroughTheLoginForm() {
        Aty_FaceDetect a = start(Aty_FaceDetect.class, "intent_action", 1);
        tap(a, "btn_gstart");
        face(a, 200);
        // Seven digits is not a valid number, so the login button stays disabled until the full
        // phone is typed.
        type(a, "l_edphone", "1380000");
        assertFalse(view(a, "l_btnlogin").isEnabled());
        type(a, "l_edphone", PHONE);
        tap(a, "l_btnlogin");
        assertEquals(101, result(a));
        assertEquals(PHONE, resultData(a).getStringExtra("phone"));
    }

    /** A renewal that fails offers the retry again. */
    @Test
    public void rejectedAppTokenIsRenewedFromTheRetryDialog() {
        // The stale token makes the first request fail with the network-error dialog.
        Cache.saveCached(RuntimeEnvironment.getApplication(), "app_token", "stale-token");
        Aty_FaceDetect a = start(Aty_FaceDetect.class, "intent_action", 1, "intent_phonenum", PHONE);
        tap(a, "btn_gstart");
        face(a, 200);
        assertEquals(string("superid_tips_neterror"), dialogText());
        // The first retry's renewal fails and the dialog is offered again; the next retry succeeds
        // and ends with 101.
        retryPastAFailedRenewal();
        assertEquals(101, result(a));
    }

    /** With the app's data cleared, the access token a sign-in stored on the storage is asked about; its retry sends the renewed app token. */
    @Test
    public void storedTokenSignsInAfterTheAppTokenIsRenewed() {
        // The earlier sign-in leaves its stored access token behind. Clearing the cache removes
        // only the app's data, so the screen asks about that stored token.
        knownPhoneSignsIn();
        Cache.clearCached(RuntimeEnvironment.getApplication());
        Cache.saveCached(RuntimeEnvironment.getApplication(), "app_token", "stale-token");
        Aty_FaceDetect a = start(Aty_FaceDetect.class, "intent_action", 1);
        tap(a, "btn_gstart");
        face(a, 200);
        answer(OK);
        assertEquals(101, result(a));
        assertEquals(PHONE, resultData(a).getStringExtra("phone"));
    }

    /** The app's token was issued before its minimum SDK version rose above this SDK's. */
    @Test
    public void outdatedSdkEndsWith117() {
        HostApp.appToken();
        // The server raises the app's minimum SDK version after the token was issued, so the scan
        // ends with 117.
        StandIn.command("app demo-app min_sdk_version 99999999");
        Aty_FaceDetect a = start(Aty_FaceDetect.class, "intent_action", 1, "intent_phonenum", PHONE);
        tap(a, "btn_gstart");
        face(a, 200);
        assertEquals(117, result(a));
    }

    @Test
    public void frozenAccountIsThawed() {
        // The account is frozen, so after the scan the lock guide shows the phone with its +86
        // prefix.
        StandIn.command("user " + PHONE + " 200 frozen");
        Aty_FaceDetect a = start(Aty_FaceDetect.class, "intent_action", 1, "intent_phonenum", PHONE);
        tap(a, "btn_gstart");
        face(a, 200);
        waitFor(() -> shown(a, "rl_guidelock"));
        assertEquals("+86" + PHONE, text(a, "gl_tv1"));
        tapText(a, "superid_scan_unfreeze");
        // The second scan unfreezes the account, ends with 119 and retitles the screen.
        face(a, 200);
        assertEquals(119, result(a));
        assertEquals(string("superid_title_unfreeze"), text(a, "bar_title"));
    }

    @Test
    public void threeMismatchesLeadToRebind() {
        Aty_FaceDetect a = start(Aty_FaceDetect.class, "intent_action", 1, "intent_phonenum", PHONE);
        tap(a, "btn_gstart");
        // Face value 160 doesn't match the registered 200. The first mismatch shows the rescan
        // tip, and the third opens the rebind guide.
        face(a, 160);
        waitFor(() -> string("superid_tips_rescan").equals(loadingText(a)));
        face(a, 160);
        face(a, 160);
        waitFor(() -> shown(a, "rl_guiderebundle"));
        assertEquals("+86" + PHONE, text(a, "grb_tv1"));
        tapText(a, "superid_scan_rebundle");
        // Rebinding with the new face asks for confirmation; answering ONLY ends with 122.
        face(a, 160);
        assertEquals(string("superid_tips_rebundleapplication"), dialogText());
        answer(ONLY);
        assertEquals(122, result(a));
    }
}
