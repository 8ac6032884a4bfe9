/*
 * Covers the SDK's public calls that no screen makes on its own, each run against the StandIn
 * server: group compare, LeTV sign-up, app uid update, rebundle, star faces and the bitmap loader.
 * Results arrive through the got slot and await() inherited from StandInCase, and login() gives a
 * bound, signed-in user. The group tests host a FaceRegistView in a small activity driven through
 * Robolectric's lifecycle, so that the face.jpg it saves under SDKConfig.PICPATH can be uploaded
 * by the compare call.
 */
package com.fendetia.facesdk.net;

import static com.fendetia.facesdk.testing.HostApp.faceFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;

import com.fendetia.facesdk.R;
import com.fendetia.facesdk.aty.FaceEmotionHostTest;
import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.testing.Frames;
import com.fendetia.facesdk.view.FaceRegistView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import standin.server.StandIn;

/** The public calls no screen makes, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest extends StandInCase {

  /** A host app's screen: a FaceRegistView in the GROUP model, set to save the faces it sees. */
  public static class GroupHost extends Activity {
    FaceRegistView view;
    /**
     * The face callback sets this, and the tests feed frames until it turns true.
     */
    boolean faced;

    @Override
    protected void onCreate(Bundle b) {
      super.onCreate(b);
      view = new FaceRegistView(this, null);
      FaceEmotionHostTest.hostLayout(this, view);
      view.setSurfaceView(findViewById(R.id.infoSurfaceView));
      view.setModel(FaceRegistView.Model.GROUP);
      view.mIsGetFaces = true;
      view.setFaceCallback(() -> faced = true);
    }

    @Override
    protected void onResume() {
      super.onResume();
      // Preview and detection start on every resume, so a pause followed by a resume opens the
      // camera again, as groupScreenHasItsCameraAgainAfterAPause checks.
      view.onStartPreview(this);
      view.detection();
    }

    @Override
    protected void onPause() {
      view.pause();
      super.onPause();
    }
  }

  @Test
  public void groupCompareFindsTheUsersOfTheSavedFaces() throws Exception {
    String first = login("13800000011", 160).optJSONObject("info").optString("open_id");
    String second = login("13800000012", 240).optJSONObject("info").optString("open_id");
    // This third bound user, of luma 200, is not in the frame, so the count of 2 below shows that
    // only the users of the saved faces come back.
    StandIn.command("user 13800000017 200 bound");
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a device
    ActivityController<GroupHost> c = Robolectric.buildActivity(GroupHost.class).setup();
    try {
      GroupHost host = c.get();
      // Each frame holds two faces, luma 160 on the left and 240 on the right, matching the two
      // logins, and frames are fed until the face callback sets faced.
      FaceEmotionHostTest.feed(host, host.view.sThread::start, Frames.faces(160, 240), () -> host.faced);
      // the first face, seen by the front camera (the app's camera_type) at display rotation 0: turned a quarter
      assertEquals("[{\"top\":40,\"bottom\":280,\"left\":120,\"right\":360}]", Cache.getCached(ctx, "facesfeature"));
      new MsdkGroupCompare(ctx, appToken, "group-1", null, new File(SDKConfig.PICPATH + "face.jpg"),
          j -> got.set(j), j -> got.set(j));
      JSONArray faces = ((JSONObject) await()).optJSONObject("data").optJSONArray("faces");
      assertEquals(2, faces.length());
      assertTrue(faces.toString().contains(first) && faces.toString().contains(second));
    } finally {
      c.pause().stop().destroy();
    }
  }

  /** Storage not mounted: the faces' picture folder cannot be made, yet the host still hears of the faces. */
  @Test
  public void groupFacesWithoutStorageStillReachTheHost() throws Exception {
    // The file is deleted before its folder, because File.delete leaves a non-empty directory in
    // place.
    new File(SDKConfig.PICPATH, "face.jpg").delete();
    new File(SDKConfig.PICPATH).delete();
    ActivityController<GroupHost> c = Robolectric.buildActivity(GroupHost.class).setup();
    try {
      GroupHost host = c.get();
      FaceEmotionHostTest.feed(host, host.view.sThread::start, Frames.faces(160, 240), () -> host.faced);
      assertFalse(new File(SDKConfig.PICPATH, "face.jpg").exists());
    } finally {
      c.pause().stop().destroy();
    }
  }

  @Test
  public void groupScreenHasItsCameraAgainAfterAPause() {
    // setup() already resumes, so the added pause() and resume() run onPause and onResume once
    // more before the check.
    ActivityController<GroupHost> c = Robolectric.buildActivity(GroupHost.class).setup().pause().resume();
    try {
      assertFalse(c.get().view.isCameraNull());
    } finally {
      c.pause().stop().destroy();
    }
  }

  @Test
  public void leTVSignUpCachesTheNewSession() {
    StandIn.command("app demo-app letvSignup true");
    // The parts map names the face file part face, and the success callback gets the data object
    // that the access_token check below reads.
    new MsdkLeTVSignUp(ctx, Collections.singletonMap("face", faceFile(200)), appToken, "sso-1", null,
        d -> got.set(d), j -> got.set(j));
    JSONObject data = (JSONObject) await();
    assertNotNull(StandIn.awaitLine("POST /v1/user/sdk_letv_signup ", 5000)); // the path as a strict server matches it
    assertEquals(data.optString("access_token"), Cache.getCached(ctx, "access_token"));
    assertEquals("sso:sso-1", Cache.getCached(ctx, "phone"));
  }

  @Test
  public void updateAppUidRenewsTheExpiry() {
    String accessToken = login("13800000013", 200).optString("access_token");
    // Expiry is kept in Unix seconds. Setting it only 60 s ahead means that the later check, which
    // needs it more than an hour ahead, proves the call renewed it.
    Cache.saveIntCached(ctx, "access_token_expired", (int) (System.currentTimeMillis() / 1000) + 60);
    new MsdkUpdateAppUid(ctx, appToken, accessToken, "uid-42", s -> got.set(s), e -> got.set(e));
    assertEquals(200, await());
    assertTrue(Cache.getIntCached(ctx, "access_token_expired", 0) > System.currentTimeMillis() / 1000 + 3600);
  }

  @Test
  public void rebundleGivesARequestTokenOrTheError() {
    String phone = "13800000014";
    StandIn.command("user " + phone + " 200 bound");
    new MsdkGetAuthCode(ctx, appToken, phone, n -> got.set(n), e -> got.set(e));
    await();
    String code = StandIn.awaitLine("SMS " + phone, 5000).split(" ")[2];
    // A wrong code, x, gets error_code 1008 in the error JSON, while the real code from the SMS
    // line gives a request token.
    new MsdkRebundle(ctx, faceFile(240), appToken, "x", phone, "none", null, j -> got.set(j), j -> got.set(j));
    assertEquals(1008, ((JSONObject) await()).optInt("error_code"));
    new MsdkRebundle(ctx, faceFile(240), appToken, code, phone, "none", null, j -> got.set(j), j -> got.set(j));
    assertNotNull(((JSONObject) await()).optJSONObject("data").optString("request_token", null));
  }

  @Test
  public void getStarFacesGivesTheFacesStarOrTheMappedError() {
    String accessToken = login("13800000015", 200).optString("access_token");
    // The success string is prefixed so that a success can be told apart from an error code
    // arriving in the same slot.
    new MsdkGetStarFaces(ctx, appToken, accessToken, faceFile(150), s -> got.set("star " + s), e -> got.set(e));
    Object star = await();
    assertTrue(star.toString().startsWith("star "));
    assertNotNull(StandIn.awaitLine("POST /v1/user/get_star_faces ", 5000));
    new MsdkGetStarFaces(ctx, appToken, accessToken, faceFile(240), s -> got.set("star " + s), e -> got.set(e));
    Object other = await();
    assertTrue(other.toString().startsWith("star "));
    assertNotEquals(star, other);
    // Once the server expires the access token, the call fails with 1007 and the cached
    // access_token is cleared to an empty string.
    StandIn.command("expire access");
    new MsdkGetStarFaces(ctx, appToken, accessToken, faceFile(240), s -> got.set(s), e -> got.set(e));
    assertEquals(1007, await());
    assertEquals("", Cache.getCached(ctx, "access_token"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void asyncBitmapLoaderDownloadsCachesAndSaves() throws Exception {
    String url = login("13800000016", 200).optString("face");
    AsyncBitmapLoader loader = new AsyncBitmapLoader();
    ImageView view = new ImageView(ctx);
    loader.loadBitmap(ctx, "avatar", view, url, (v, bm) -> got.set(bm));
    Bitmap bitmap = (Bitmap) await();
    assertEquals(640, bitmap.getWidth());
    assertNotNull(StandIn.awaitLine("GET http /face/", 5000));
    File saved = new File(SDKConfig.TEMP_PATH + "avatar.JPEG");
    // The file may be written after the callback, so this polls its length up to 100 times at 50
    // ms, about 5 s.
    for (int i = 0; i < 100 && saved.length() == 0; i++) Thread.sleep(50);
    assertTrue(saved.length() > 0);

    loader.loadBitmap(ctx, "avatar", view, url, (v, bm) -> got.set(bm));
    // The second load must be served from memory: it gives the same Bitmap instance and makes no
    // GET within 500 ms.
    assertSame(bitmap, await());
    assertNull(StandIn.awaitLine("GET http /face/", 500));

    // Reflection reaches the private bitmapCache map from URL to SoftReference, and clearing that
    // reference, as the collector would, forces a new download.
    Field cache = AsyncBitmapLoader.class.getDeclaredField("bitmapCache");
    cache.setAccessible(true);
    ((Map<String, SoftReference<Bitmap>>) cache.get(loader)).get(url).clear(); // as memory pressure does
    loader.loadBitmap(ctx, "avatar", view, url, (v, bm) -> got.set(bm));
    assertEquals(640, ((Bitmap) await()).getWidth());
    assertNotNull(StandIn.awaitLine("GET http /face/", 5000));
  }
}
