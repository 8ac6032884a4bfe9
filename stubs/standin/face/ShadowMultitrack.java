/*
 * A plain stand-in for the vendor's native face engine behind Multitrack (libfacesdk.so /
 * libface-jni.so): the libraries are not loaded, and tracking finds the face as FaceEngine does in
 * the luminance plane of each NV21 frame. A face keeps its id while it stays in successive frames.
 */
package standin.face;

import android.graphics.Rect;

import com.selvito.androidapi.face.Multitrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Multitrack.class)
public class ShadowMultitrack {

  private int lastId;
  private boolean tracking;

  @Implementation
  protected static void __staticInitializer__() {}

  @Implementation
  protected boolean doInitResource() {
    return true;
  }

  @Implementation
  protected int[] doTrackNV21Frame(byte[] data, int width, int height, int orientation) {
    Rect face = FaceEngine.findFace(FaceEngine.lumaOfNV21(data, width, height), width, height);
    if (face != null && !tracking) lastId++;
    tracking = face != null;
    return FaceEngine.trackResult(face, lastId, orientation);
  }
}
