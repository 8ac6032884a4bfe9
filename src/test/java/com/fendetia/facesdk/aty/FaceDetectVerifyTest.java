/*
 * Checks action 3 of Aty_FaceDetect, face verification, for a user that setUp has already signed
 * in. That sign-in uses action 1 with a bound face of luminance 200 and must finish with 101. Each
 * test then shows faces and reads the result code. A face of the same luminance gives 125. A stale
 * cached app token goes through ScanUser's retry dialog. Luminance 160 fails until the
 * intent_count allowance is used up.
 */
package com.fendetia.facesdk.aty;

import static com.fendetia.facesdk.aty.ScanUser.*;
import static com.fendetia.facesdk.testing.HostApp.waitFor;
import static org.junit.Assert.assertEquals;

import com.fendetia.facesdk.common.Cache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandIn;

/** Verifying the signed-in user's face on Aty_FaceDetect (action 3). */
@RunWith(RobolectricTestRunner.class)
public class FaceDetectVerifyTest {

    static final String PHONE = "13800000001";

    /** Signs in first: verification needs the access token a sign-in leaves. */
    @Before
    public void setUp() {
        ScanUser.setUp();
        // Registers the phone as a bound user whose face has luminance 200, matching the face
        // shown next.
        StandIn.command("user " + PHONE + " 200 bound");
        Aty_FaceDetect a = start(Aty_FaceDetect.class, "intent_action", 1, "intent_phonenum", PHONE);
        tap(a, "btn_gstart");
        face(a, 200);
        assertEquals(101, result(a));
    }

    @Test
    public void sameFaceIsVerified() {
        Aty_FaceDetect a = start(Aty_FaceDetect.class, "intent_action", 3);
        assertEquals(string("superid_title_verify"), text(a, "bar_title"));
        face(a, 200);
        assertEquals(125, result(a));
        assertEquals(string("superid_tips_verifysuccess"), loadingText(a));
    }

    /** A rejected app token is renewed from the retry dialog; a renewal that fails offers the retry again. */
    @Test
    public void rejectedAppTokenIsRenewedFromTheRetryDialog() {
        // The cached app token is overwritten, so the screen's first request is rejected and the
        // network-error dialog appears.
        Cache.saveCached(ScreenHost.app(), "app_token", "stale-token");
        Aty_FaceDetect a = start(Aty_FaceDetect.class, "intent_action", 3);
        face(a, 200);
        retryPastAFailedRenewal();
        assertEquals(125, result(a));
    }

    @Test
    public void mismatchesBeyondTheCountEndWith124() {
        // With intent_count 1, the first mismatch only shows the fail tip and the screen stays
        // open; the second mismatch ends it.
        Aty_FaceDetect a = start(Aty_FaceDetect.class, "intent_action", 3, "intent_count", 1);
        face(a, 160);
        waitFor(() -> string("superid_tips_verifyfail").equals(loadingText(a)));
        face(a, 160);
        assertEquals(124, result(a));
    }
}
