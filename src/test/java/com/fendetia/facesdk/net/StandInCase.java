package com.fendetia.facesdk.net;

import static com.fendetia.facesdk.testing.HostApp.faceFile;

import android.content.Context;

import com.fendetia.facesdk.testing.HostApp;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandIn;

/** Calls against the server stand-in: a fresh stand-in state, an app token, callback results and face files. */
abstract class StandInCase {

  final Context ctx = RuntimeEnvironment.getApplication();
  /** A file part that cannot be read: the request cannot be made. */
  static final File NO_FILE = new File("/nonexistent/face.bin");
  final AtomicReference<Object> got = new AtomicReference<>();
  String appToken;

  @Before
  public void appToken() {
    HostApp.fresh();
    appToken = HostApp.appToken();
  }

  /** Runs the main looper until a callback has put its result in got, and takes it. */
  Object await() {
    HostApp.waitFor(() -> got.get() != null);
    return got.getAndSet(null);
  }

  /** A user bound to the app, signed in with MsdkLogin: its "data" (access_token, face, ...). */
  JSONObject login(String phone, int luma) {
    StandIn.command("user " + phone + " " + luma + " bound");
    new MsdkLogin(ctx, faceFile(luma), appToken, phone, "none", null, j -> got.set(j), j -> got.set(j));
    return ((JSONObject) await()).optJSONObject("data");
  }
}
