package com.fendetia.facesdk.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

/** The host app's part: the SDK credentials in its manifest meta-data and a signing certificate, as an installed app has. */
public final class HostApp {

  private HostApp() {}

  /** Gives the app the credentials SuperIDUtils.getappinfo reads ("SUPERID_APPKEY", "SUPERID_SECRET"). */
  public static void credentials(String appId, String secret) {
    Context c = RuntimeEnvironment.getApplication();
    PackageInfo info = shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName());
    Bundle meta = new Bundle();
    meta.putString("SUPERID_APPKEY", appId);
    meta.putString("SUPERID_SECRET", secret);
    info.applicationInfo.metaData = meta;
    info.signatures = new Signature[] {new Signature("308201a53082010ea003020102")};
  }
}
