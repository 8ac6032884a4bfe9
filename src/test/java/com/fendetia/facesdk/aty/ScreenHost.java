package com.fendetia.facesdk.aty;

import android.content.Context;

import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.net.MsdkRequestToken;
import com.fendetia.facesdk.testing.HostApp;

import org.robolectric.RuntimeEnvironment;

import standin.server.StandIn;

/** The host's part for the screens' tests: a fresh stand-in and app token, and sign-up's request token. */
final class ScreenHost {

    private ScreenHost() {}

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Fetches an app token, as a host does before it opens a screen. */
    static void appToken() {
        ScanUser.setUp();
        HostApp.appToken();
    }

    /** Sign-up's first step for a known, unbound user with a face of the given luminance; caches its request token as signUp does. */
    static void requestToken(String phone, int luma) {
        StandIn.command("user " + phone + " " + luma + " unbound");
        String appToken = Cache.getCached(app(), "app_token");
        new MsdkRequestToken(app(), HostApp.faceFile(luma), appToken, appToken, phone, "none", "",
                data -> Cache.saveCached(app(), "request_token", data.optJSONObject("data").optString("request_token")), null);
        HostApp.waitFor(() -> !Cache.getCached(app(), "request_token").isEmpty());
    }
}
