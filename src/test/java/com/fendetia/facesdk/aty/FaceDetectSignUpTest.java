/*
 * Drives Aty_FaceDetect through its sign-up paths, chosen by the intent_action extra: 2 binds a
 * phone, 9 is fake-ID, 1 with the onekeySignup right signs up, and 12 is the liveness check.
 * ScanUser's helpers start each screen, tap views, feed a face frame and wait for the finished
 * result code. Each test starts from ScanUser.setUp, so server data and permissions are fresh. For
 * binding, registerForm brings up the register form and smsCode reads the code the server logged
 * for the phone. The test then builds the Aty_Auth screen from the intent the scan screen started
 * for result, and hands that screen's result back with receiveResult.
 */
package com.fendetia.facesdk.aty;

import static com.fendetia.facesdk.aty.ScanUser.*;
import static com.fendetia.facesdk.testing.HostApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.fendetia.facesdk.testing.HostApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandIn;

/** Binding a new phone with its SMS code, fake-ID and one-key sign-up, liveness on Aty_FaceDetect. */
@RunWith(RobolectricTestRunner.class)
public class FaceDetectSignUpTest {

    /**
     * The phone every test here scans; smsCode looks for the SMS line logged for this number, so
     * it must match the intent_phonenum extra.
     */
    static final String PHONE = "13800000002";

    @Before
    public void setUp() {
        ScanUser.setUp();
    }

    /** Scans a new phone for binding (with the app's user info) and waits for the register form, its code sent and counting down. */
    private Aty_FaceDetect registerForm(String userInfo) {
        // Action 2 opens the binding flow, and the bundle title check confirms the screen took
        // that branch before any face is shown.
        Aty_FaceDetect a = start(Aty_FaceDetect.class, "intent_action", 2, "intent_phonenum", PHONE, "intent_userinfo", userInfo);
        assertEquals(string("superid_title_bundle"), text(a, "bar_title"));
        tap(a, "btn_gstart");
        face(a, 200);
        waitFor(() -> shown(a, "pop_registview"));
        assertEquals("+86 " + PHONE, text(a, "r_tvphone"));
        // The %1$d placeholder becomes \d+, so the button text matches the countdown at any
        // remaining second count, while the button must also be disabled.
        String countdown = string("superid_scan_code_wait").replace("%1$d", "\\d+");
        waitFor(() -> text(a, "r_btncode").matches(countdown) && !view(a, "r_btncode").isEnabled());
        return a;
    }

    private static String smsCode() {
        // Blocks up to 10000 ms for the server's line starting with "SMS " and the phone; the code
        // is its third space-separated token, so a line with fewer tokens throws
        // ArrayIndexOutOfBoundsException.
        String line = StandIn.awaitLine("SMS " + PHONE, 10000);
        return line.split(" ")[2];
    }

    @Test
    public void newPhoneIsBoundWithItsSmsCodeThroughAuth() {
        Aty_FaceDetect a = registerForm("");
        type(a, "r_edcode", smsCode());
        tap(a, "r_btnreg");
        // The scan screen starts Aty_Auth for a result instead of finishing, and Robolectric does
        // not launch it, so the test builds that screen itself from the captured intent.
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent auth = shadowOf(a).getNextStartedActivityForResult().intent;
        Aty_Auth au = Robolectric.buildActivity(Aty_Auth.class, auth).setup().get();
        tap(au, "btn_auth");
        assertEquals(109, result(au));
        // Returns Aty_Auth's code 109 and its data to the scan screen, which only then finishes
        // with 101 and the bound phone.
        shadowOf(a).receiveResult(auth, 109, resultData(au));
        assertEquals(101, result(a));
        assertEquals(PHONE, resultData(a).getStringExtra("phone"));
    }

    /** After a screen closed before, the app's user info gives the name and avatar, so the auth screen opens past its edit step. */
    @Test
    public void appUserInfoGivesNameAndAvatar() {
        // A screen opened and destroyed first gives the "closed before" state the second screen
        // needs before it reads the user info JSON.
        open(Aty_FaceDetect.class, "intent_action", 2).pause().stop().destroy();
        Aty_FaceDetect a = registerForm("{\"name\":\"Ann\",\"avatar\":\"http://cdn.faceauth.example/a.jpg\"}");
        type(a, "r_edcode", smsCode());
        tap(a, "r_btnreg");
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent auth = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("http://cdn.faceauth.example/a.jpg", auth.getStringExtra("avatar"));
        // The default is true, so this passes only when the intent carries isjump2edit set to
        // false explicitly.
        assertFalse(auth.getBooleanExtra("isjump2edit", true));
    }

    @Test
    public void wrongSmsCodeShowsTheFormAgain() {
        Aty_FaceDetect a = registerForm("");
        String code = smsCode();
        // Types whichever of 0000 and 1111 differs from the real code, so the entry is wrong
        // whatever the server sent.
        type(a, "r_edcode", code.equals("0000") ? "1111" : "0000");
        tap(a, "r_btnreg");
        waitFor(() -> string("superid_tips_codeerror").equals(loadingText(a)));
        waitFor(() -> shown(a, "pop_registview"));
        // Besides the tip and the form returning, the code field itself carries the code-error
        // text as its error.
        assertEquals(string("superid_tips_codeerror"), ((TextView) view(a, "r_edcode")).getError().toString());
    }

    @Test
    public void fakeIdSignsUp() {
        // Action 9 has its own title and start button, btn_gfakeidstart; one face of luminance 200
        // is enough to finish with 127.
        Aty_FaceDetect a = start(Aty_FaceDetect.class, "intent_action", 9, "intent_phonenum", PHONE);
        assertEquals(string("superid_title_fakeid"), text(a, "bar_title"));
        tap(a, "btn_gfakeidstart");
        face(a, 200);
        assertEquals(127, result(a));
    }

    /** With the app's onekeySignup right known at start, a sign-in with phone and name signs up. */
    @Test
    public void oneKeySignUp() {
        // The right is set on the server before HostApp.appToken fetches the token, so the screen
        // opened next knows it at start.
        StandIn.command("app demo-app onekeySignup true");
        HostApp.appToken();
        Aty_FaceDetect a = start(Aty_FaceDetect.class, "intent_action", 1, "intent_phonenum", PHONE, "intent_appname", "Ann");
        tap(a, "btn_gstart");
        face(a, 200);
        assertEquals(101, result(a));
        assertEquals(PHONE, resultData(a).getStringExtra("phone"));
    }

    @Test
    public void livenessCheckGivesThePhone() {
        // Action 12 needs only one face; the phone from intent_phonenum comes back in the result
        // data with code 131.
        Aty_FaceDetect a = start(Aty_FaceDetect.class, "intent_action", 12, "intent_phonenum", PHONE);
        tap(a, "btn_gstart");
        face(a, 200);
        assertEquals(131, result(a));
        assertEquals(PHONE, resultData(a).getStringExtra("phone"));
    }
}
