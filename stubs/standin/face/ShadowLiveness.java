/*
 * A plain stand-in for the vendor's native liveness check behind Liveness (libfacesdk.so /
 * libface-jni.so). It looks at the gray image under the 21 landmarks: the score is how much
 * brighter they are than the whole image (0..1); the result is 0 when the landmarks are not on a
 * face (dark under them), 2 when the face does not stand out (score below 0.1), 1 otherwise.
 */
package standin.face;

import android.graphics.Bitmap;

import com.selvito.androidapi.face.Liveness;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Liveness.class)
public class ShadowLiveness {

  @Implementation
  protected static void __staticInitializer__() {}

  @Implementation
  protected boolean doInitResource() {
    return true;
  }

  @Implementation
  protected float[] doDetect(Bitmap bitmap, int[] pts) {
    int w = bitmap.getWidth(), h = bitmap.getHeight();
    int[] luma = FaceEngine.lumaOfAlpha8(bitmap);
    long all = 0;
    for (int v : luma) all += v;
    float mean = (float) all / luma.length;
    float atPoints = 0;
    for (int i = 0; i + 1 < pts.length; i += 2) {
      int x = pts[i], y = pts[i + 1];
      atPoints += (x >= 0 && y >= 0 && x < w && y < h) ? luma[y * w + x] : 0;
    }
    atPoints /= pts.length / 2;
    float score = Math.max(0f, Math.min(1f, (atPoints - mean) / 255f));
    int result = atPoints < FaceEngine.BRIGHT ? 0 : score < 0.1f ? 2 : 1;
    return new float[] {score, result};
  }
}
