/*
 * Drives the SDK's request classes against the StandIn server and checks what their callbacks
 * receive and what they leave in Cache. Each constructor starts its request, and its success or
 * error lambda stores the result in the shared got slot. await() runs the main looper until that
 * slot fills, then empties it, so every call here is awaited before the next one starts and no two
 * results can mix. The tests follow a phone's sign-up path, then face attributes and the account
 * calls, each with a success and with error answers.
 */
package com.fendetia.facesdk.net;

import static com.fendetia.facesdk.testing.HostApp.faceFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.SDKConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandIn;

/** The nine calls through HttpRequest and the request layer against the server stand-in: success, an error answer, a failed request. */
@RunWith(RobolectricTestRunner.class)
public class NetCallsTest extends StandInCase {

  @Test
  public void signUpCalls() {
    String phone = "13800000001";
    new MsdkGetAuthCode(ctx, appToken, phone, n -> got.set(n), e -> got.set(e));
    assertEquals(6, await());
    // The server logs each SMS as a line starting with SMS and the phone, and the third
    // space-separated word is the code that the request token call needs.
    String code = StandIn.awaitLine("SMS " + phone, 5000).split(" ")[2];
    // A phone that has only asked for a code is not yet a user, so the check by phone, with a null
    // access token, answers USERNOTEXIST.
    new MsdkAuthorized(ctx, appToken, phone, null, a -> got.set(a), e -> got.set(e));
    assertEquals(SDKConfig.USERNOTEXIST, await());

    new MsdkRequestToken(ctx, faceFile(200), appToken, code, phone, "none", null, j -> got.set(j), j -> got.set(j));
    String requestToken = ((JSONObject) await()).optJSONObject("data").optString("request_token");
    new MsdkAccessToken(ctx, appToken, requestToken, "uid-7", phone, faceFile(200), d -> got.set(d), e -> got.set(e));
    JSONObject data = (JSONObject) await();
    assertEquals("uid-7", data.optString("app_uid"));
    assertEquals(phone, data.optJSONObject("info").optString("phone"));
    // Asked by the saved access token (facesign), the user is bound now and the phone is left in the cache.
    new MsdkAuthorized(ctx, appToken, null, data.optString("access_token"), a -> got.set(a), e -> got.set(e));
    assertEquals(SDKConfig.ISAUTHORIZED, await());
    assertEquals(phone, Cache.getCached(ctx, "phonefromtoken"));

    // On the error paths, an unknown request token is answered with 1011, and an unreadable face
    // file, where no request can be made, reports 1000 through the same error callback.
    new MsdkAccessToken(ctx, appToken, "no-such-token", "", phone, faceFile(200), d -> got.set(d), e -> got.set(e));
    assertEquals(1011, await());
    new MsdkAccessToken(ctx, appToken, requestToken, "", phone, NO_FILE, d -> got.set(d), e -> got.set(e));
    assertEquals(1000, await());
  }

  @Test
  public void faceAttributeCalls() {
    String accessToken = login("13800000002", 200).optString("access_token");
    new MsdkGetAttributes(ctx, appToken, accessToken, faceFile(200), d -> got.set(d), e -> got.set(e));
    // The third argument is a delta: the reported face_luma must lie within 3 of the frame's
    // luminance, which is 200 here and 160 for the app-level call below.
    assertEquals(200, ((JSONObject) await()).optInt("face_luma"), 3);
    new MsdkAppGetAttributes(ctx, appToken, "device-1", faceFile(160), "none", null, d -> got.set(d), e -> got.set(e));
    assertEquals(160, ((JSONObject) await()).optInt("face_luma"), 3);

    StandIn.command("user 13800000002 200 frozen");
    new MsdkGetAttributes(ctx, appToken, accessToken, faceFile(200), "none", null, d -> got.set(d), e -> got.set(e));
    assertEquals(1017, await());
  }

  @Test
  public void accountCalls() {
    String phone = "13800000003";
    String accessToken = login(phone, 200).optString("access_token");
    new MsdkVerify(ctx, faceFile(200), appToken, accessToken, j -> got.set(j), j -> got.set(j));
    assertTrue(((JSONObject) await()).optBoolean("verify"));
    new MsdkHackDetect(ctx, faceFile(200), appToken, () -> got.set("live"), j -> got.set(j));
    assertEquals("live", await());
    assertNotNull(StandIn.awaitLine("POST /v1/app/liveness ", 5000)); // the path as a strict server matches it
    new MsdkRebundleAccount(ctx, faceFile(240), appToken, phone, "none", null, j -> got.set(j), j -> got.set(j));
    assertNotNull(((JSONObject) await()).optString("resource_id", null));

    // Luma 0 writes a frame with no face, so verify fails and the JSON error callback carries
    // error_code 1020.
    new MsdkVerify(ctx, faceFile(0), appToken, accessToken, j -> got.set(j), j -> got.set(j));
    assertEquals(1020, ((JSONObject) await()).optInt("error_code"));

    // The user is frozen first so the thaw has something to undo, and a status of 200 in the
    // answer marks success.
    StandIn.command("user " + phone + " 200 frozen");
    new MsdkThawAccount(ctx, faceFile(200), appToken, phone, "none", null, j -> got.set(j), j -> got.set(j));
    assertEquals(200, ((JSONObject) await()).optInt("status"));
  }
}
