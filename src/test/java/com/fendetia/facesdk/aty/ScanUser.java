package com.fendetia.facesdk.aty;

import static com.fendetia.facesdk.testing.HostApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendetia.facesdk.common.FaceDetectUtil;
import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.testing.Frames;
import com.fendetia.facesdk.testing.HostApp;
import com.fendetia.facesdk.view.FaceDetectView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

import standin.server.StandIn;

/**
 * What a user of the scan screens does in the tests: start a screen with its extras, hold a face
 * to the camera, tap buttons and dialogs, wait for the result. Main-looper time is advanced while
 * waiting, so the screens' delays pass.
 */
final class ScanUser {

    private ScanUser() {
    }

    /** Fresh server data, the host's credentials, cameras and permissions. */
    static void setUp() {
        HostApp.fresh();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new File(SDKConfig.TEMP_PATH, "a089ddpew3fd0m8hgv1.bin").delete();
    }

    /** Starts a screen; extras are name/value pairs (String or Integer values). */
    static <T extends Activity> T start(Class<T> screen, Object... extras) {
        return open(screen, extras).get();
    }

    /** Starts a screen as start does and gives its controller, to pause, resume or destroy it. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        return Robolectric.buildActivity(screen, intent).setup();
    }

    static View view(Activity a, String id) {
        return a.findViewById(MResource.getId(a, id));
    }

    static boolean shown(Activity a, String id) {
        return view(a, id).isShown();
    }

    static String text(Activity a, String id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    /** Waits for a view to show and taps it. */
    static void tap(final Activity a, final String id) {
        waitFor(() -> shown(a, id));
        view(a, id).performClick();
    }

    /** Waits for a shown button with this string's text and taps it. */
    static void tapText(final Activity a, String stringName) {
        final String label = string(stringName);
        waitFor(() -> find(a.getWindow().getDecorView(), label) != null);
        find(a.getWindow().getDecorView(), label).performClick();
    }

    private static View find(View v, String label) {
        if (v instanceof TextView && v.isShown() && label.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The text LoadingView shows under its progress or result image. */
    static String loadingText(Activity a) {
        return ((TextView) ((ViewGroup) view(a, "wiget_loading")).getChildAt(2)).getText().toString();
    }

    static void type(Activity a, String id, String text) {
        waitFor(() -> shown(a, id));
        ((TextView) view(a, id)).setText(text);
    }

    /** Holds a face of this luminance to the camera until the screen has captured it. */
    static void face(Activity a, int luma) {
        face(a, Frames.face(luma));
    }

    /** Holds this frame to the camera until the screen has captured it. */
    static void face(Activity a, final byte[] frame) {
        final FaceDetectView v = (FaceDetectView) view(a, "mFaceRegistView");
        waitFor(() -> (Boolean) field(v, "detecting"));
        waitFor(() -> {
            shadowOf((Camera) field(v, "camera")).invokePreviewCallback(frame);
            try {
                FaceDetectUtil.getInstance().getSingleService().submit(() -> { }).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return !(Boolean) field(v, "detecting");
        });
    }

    /** Waits for a dialog, taps its button (BUTTON_POSITIVE or BUTTON_NEGATIVE) and waits for it to close. */
    static void answer(int button) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        waitFor(() -> !dialog.isShowing());
    }

    /** Taps the network-error dialog's retry while the app token cannot be renewed, sees the dialog again, and retries once it can. */
    static void retryPastAFailedRenewal() {
        StandIn.command("app demo-app secret wrong-secret");
        answer(OK);
        assertEquals(string("superid_tips_neterror"), dialogText());
        StandIn.command("app demo-app secret demo-secret");
        answer(OK);
    }

    static String dialogText() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** Waits for the screen to finish and gives its result code. */
    static int result(final Activity a) {
        waitFor(a::isFinishing);
        return shadowOf(a).getResultCode();
    }

    static Intent resultData(Activity a) {
        return shadowOf(a).getResultIntent();
    }

    static String string(String name) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getString(MResource.getStringId(app, name));
    }

    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static final int OK = DialogInterface.BUTTON_POSITIVE;
    static final int ONLY = DialogInterface.BUTTON_NEGATIVE;
}
