/*
 * A plain stand-in for the vendor's native face engine behind MultiFaceTracker (libfacesdk.so /
 * libface-jni.so): the libraries are not loaded, and tracking is FaceEngine.Tracker's: the faces in
 * the luminance plane of each NV21 frame, each keeping its id while it stays in successive frames.
 */
package standin.face;

import com.selvito.androidapi.face.MultiFaceTracker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MultiFaceTracker.class)
public class ShadowMultiFaceTracker {

  private final FaceEngine.Tracker tracker = new FaceEngine.Tracker();

  @Implementation
  protected static void __staticInitializer__() {}

  @Implementation
  protected boolean doInitResource() {
    return true;
  }

  @Implementation
  protected int[] doTrackNV21Frame(byte[] data, int width, int height, int orientation) {
    return tracker.track(data, width, height, orientation);
  }
}
