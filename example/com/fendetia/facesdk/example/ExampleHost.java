/*
 * An example host app for the SDK, with Robolectric as the device: it does the host's part and
 * nothing more. Its credentials are the meta-data a host's merged manifest carries
 * (SUPERID_APPKEY, SUPERID_SECRET), given here through Robolectric's package manager; the SDK
 * reads them its own way. It starts the sign-in service stand-in with one known user, opens the
 * SDK's scan screen to log that user in, taps the start guide, shows the camera a face and prints
 * the result code and extras the screen returns. The device's part, as a phone gives it: a back
 * and a front camera (Robolectric's camera shadow), mounted storage, the camera and storage
 * permissions granted as the user would; native graphics (robolectric.properties) make a captured frame a real image.
 *
 * Run: mvn -B test -Dtest=ExampleHost
 */
package com.fendetia.facesdk.example;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.fendetia.facesdk.aty.Aty_FaceDetect;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.testing.Frames;
import com.fendetia.facesdk.testing.HostApp;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.server.StandIn;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    static final String PHONE = "13800138000";
    static final int FACE = 200;

    @Test
    public void logInWithFace() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostApp.credentials("demo-app", "demo-secret");
        Frames.cameras();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        StandIn.start();
        try {
            System.out.println("stand-in: " + StandIn.command("user " + PHONE + " " + FACE + " bound"));

            Intent intent = new Intent(app, Aty_FaceDetect.class)
                    .putExtra(SDKConfig.INTENT_ACTION, SDKConfig.INTENT_ACTION_LOGIN)
                    .putExtra(SDKConfig.INTENT_PHONE, PHONE);
            final Activity screen = Robolectric.buildActivity(Aty_FaceDetect.class, intent).setup().get();

            final View start = screen.findViewById(id(screen, "btn_gstart"));
            until(() -> start.isShown(), 20_000);
            System.out.println("host: the start guide shows; tapping it");
            start.performClick();

            final View cameraView = screen.findViewById(id(screen, "mFaceRegistView"));
            until(() -> {
                Camera camera = camera(cameraView);
                if (camera != null) shadowOf(camera).invokePreviewCallback(Frames.face(FACE));
                return screen.isFinishing();
            }, 30_000);

            Intent result = shadowOf(screen).getResultIntent();
            System.out.println("host: result code " + shadowOf(screen).getResultCode());
            if (result != null && result.getExtras() != null)
                for (String key : result.getExtras().keySet())
                    System.out.println("host: extra " + key + " = " + result.getExtras().get(key));
        } finally {
            StandIn.stop();
        }
    }

    static int id(Activity a, String name) {
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    static Camera camera(View faceView) throws ReflectiveOperationException {
        Field f = faceView.getClass().getDeclaredField("camera");
        f.setAccessible(true);
        return (Camera) f.get(faceView);
    }

    interface Step { boolean done() throws Exception; }

    /** Lets the main looper and the SDK's background work run until done, or fails after millis. */
    static void until(Step step, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!step.done()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the screen did not get there in time");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
