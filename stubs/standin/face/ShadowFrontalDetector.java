/*
 * A plain stand-in for the vendor's native frontal face detector behind FrontalDetector
 * (libfacesdk.so / libface-jni.so). It finds the faces as FaceEngine does in the gray (ALPHA_8)
 * image and gives the detector's six ints for each: left, top, right, bottom, pose index (1,
 * frontal) and score (the box's mean gray value as a percentage of 255).
 */
package standin.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.selvito.androidapi.face.FrontalDetector;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FrontalDetector.class)
public class ShadowFrontalDetector {

  @Implementation
  protected static void __staticInitializer__() {}

  @Implementation
  protected boolean doInitResource(int num) {
    return true;
  }

  @Implementation
  protected int[] doDetect(Bitmap bitmap) {
    int w = bitmap.getWidth();
    int[] luma = FaceEngine.lumaOfAlpha8(bitmap);
    List<Rect> faces = FaceEngine.findFaces(luma, w, bitmap.getHeight());
    int[] out = new int[6 * faces.size()];
    for (int i = 0; i < faces.size(); i++) {
      Rect face = faces.get(i);
      long sum = 0;
      for (int y = face.top; y < face.bottom; y++) {
        for (int x = face.left; x < face.right; x++) sum += luma[y * w + x];
      }
      int score = (int) (sum * 100 / (255L * face.width() * face.height()));
      System.arraycopy(new int[] {face.left, face.top, face.right, face.bottom, 1, score}, 0, out, 6 * i, 6);
    }
    return out;
  }
}
