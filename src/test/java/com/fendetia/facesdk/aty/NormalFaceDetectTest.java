/*
 * Checks Aty_NormalFaceDetect opened with action 5, using ScanUser's helpers after a fresh setUp.
 * One test reads the face attributes returned with result 112. Another first signs in through
 * Aty_FaceDetect, then goes through the retry dialog with a stale app token. The last pauses,
 * resumes and destroys the screen while watching the accelerometer listener.
 */
package com.fendetia.facesdk.aty;

import static com.fendetia.facesdk.aty.ScanUser.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.testing.HostApp;
import com.fendetia.facesdk.view.FaceDetectView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensorManager;

import standin.server.StandIn;

/** Face attributes on Aty_NormalFaceDetect (action 5). */
@RunWith(RobolectricTestRunner.class)
public class NormalFaceDetectTest {

    /**
     * Context the token test uses to overwrite the cached app token.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ScanUser.setUp();
    }

    @Test
    public void faceAttributesAreReturned() throws Exception {
        // The screen opens only after HostApp.appToken has fetched a token.
        HostApp.appToken();
        Aty_NormalFaceDetect a = start(Aty_NormalFaceDetect.class, "intent_action", 5);
        assertEquals(string("superid_title_faceinfo"), text(a, "bar_title"));
        face(a, 200);
        assertEquals(112, result(a));
        // Any non-empty JSON object in facedata passes; the individual attributes aren't checked.
        assertTrue(new JSONObject(resultData(a).getStringExtra("facedata")).length() > 0);
    }

    /** A signed-in user's request goes with the screen's app token, renewed by the retry; a failed renewal offers the retry again. */
    @Test
    public void retryAfterRejectedAppTokenUsesTheNewToken() {
        StandIn.command("user 13800000001 200 bound");
        Aty_FaceDetect login = start(Aty_FaceDetect.class, "intent_action", 1, "intent_phonenum", "13800000001");
        tap(login, "btn_gstart");
        face(login, 200);
        assertEquals(101, result(login));
        // The token is replaced only after the sign-in, so just the attribute request meets it and
        // gets the network-error dialog.
        Cache.saveCached(app, "app_token", "stale-token");
        Aty_NormalFaceDetect a = start(Aty_NormalFaceDetect.class, "intent_action", 5);
        face(a, 200);
        assertEquals(string("superid_tips_neterror"), dialogText());
        retryPastAFailedRenewal();
        assertEquals(112, result(a));
    }

    /** The accelerometer runs while the screen is in front; a double tap or camera error just before it goes does nothing after. */
    @Test
    public void screenLeftAloneAfterPauseOrDestroy() {
        HostApp.appToken();
        ShadowSensorManager sensors = HostApp.accelerometer();
        ActivityController<Aty_NormalFaceDetect> c = open(Aty_NormalFaceDetect.class, "intent_action", 5);
        c.pause();
        assertTrue(sensors.getListeners().isEmpty());
        c.resume();
        assertFalse(sensors.getListeners().isEmpty());
        Aty_NormalFaceDetect a = c.get();
        // Two clicks in a row on the root, then the camera-error listener called directly through
        // reflection, all land just before the destroy.
        a.mRlroot.performClick();
        a.mRlroot.performClick();
        ((FaceDetectView.ICameraError) field(view(a, "mFaceRegistView"), "cameraErrorListener")).cameraError();
        c.pause().stop().destroy();
        // One second of looper time runs whatever the clicks and camera error scheduled, now on a
        // destroyed screen; the test passes if nothing throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
