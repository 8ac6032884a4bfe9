package com.fendetia.facesdk.aty;

import static com.fendetia.facesdk.aty.ScanUser.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.testing.HostApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandIn;

/** Face attributes on Aty_NormalFaceDetect (action 5). */
@RunWith(RobolectricTestRunner.class)
public class NormalFaceDetectTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ScanUser.setUp();
    }

    @Test
    public void faceAttributesAreReturned() throws Exception {
        HostApp.appToken();
        Aty_NormalFaceDetect a = start(Aty_NormalFaceDetect.class, "intent_action", 5);
        assertEquals(string("superid_title_faceinfo"), text(a, "bar_title"));
        face(a, 200);
        assertEquals(112, result(a));
        assertTrue(new JSONObject(resultData(a).getStringExtra("facedata")).length() > 0);
    }

    /** A signed-in user's request goes with the screen's app token, renewed by the retry. */
    @Test
    public void retryAfterRejectedAppTokenUsesTheNewToken() {
        StandIn.command("user 13800000001 200 bound");
        Aty_FaceDetect login = start(Aty_FaceDetect.class, "intent_action", 1, "intent_phonenum", "13800000001");
        tap(login, "btn_gstart");
        face(login, 200);
        assertEquals(101, result(login));
        Cache.saveCached(app, "app_token", "stale-token");
        Aty_NormalFaceDetect a = start(Aty_NormalFaceDetect.class, "intent_action", 5);
        face(a, 200);
        assertEquals(string("superid_tips_neterror"), dialogText());
        answer(OK);
        assertEquals(112, result(a));
    }
}
