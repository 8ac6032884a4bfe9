package com.fendetia.facesdk.aty;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fendetia.facesdk.SuperID;
import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.net.MsdkRequestToken;
import com.fendetia.facesdk.testing.Frames;
import com.fendetia.facesdk.testing.HostApp;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.server.StandIn;

/** The host's part for the screens' tests: credentials, a fresh server stand-in state and app token, sign-up's request token. */
final class ScreenHost {

    private ScreenHost() {}

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets the stand-in's users and tokens and fetches a new app token, as a host does before opening a screen. */
    static void appToken() {
        HostApp.credentials("demo-app", "demo-secret");
        StandIn.start();
        StandIn.command("reset");
        Cache.saveCached(app(), "app_token", "", "request_token", "", "access_token", "");
        SuperID.requestApptoken(app(), null, null);
        await(() -> !Cache.getCached(app(), "app_token").isEmpty());
    }

    /** Sign-up's first step for a known, unbound user with a face of the given luminance; caches its request token as signUp does. */
    static void requestToken(String phone, int luma) {
        StandIn.command("user " + phone + " " + luma + " unbound");
        new File(SDKConfig.TEMP_PATH).mkdirs(); // a device's external storage exists; the SDK makes only its own folder
        SuperIDUtils.savenv21topic(app(), Frames.face(luma), 80, 0);
        String appToken = Cache.getCached(app(), "app_token");
        new MsdkRequestToken(app(), new File(SDKConfig.TEMP_PATH + "/face.bin"), appToken, appToken, phone, "none", "",
                data -> Cache.saveCached(app(), "request_token", data.optJSONObject("data").optString("request_token")), null);
        await(() -> !Cache.getCached(app(), "request_token").isEmpty());
    }

    /** Runs the main looper until done holds: the requests answer from their own threads. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
