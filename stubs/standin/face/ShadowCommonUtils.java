/*
 * A plain stand-in for the vendor's native image helpers behind com.fendetia.facesdk.common.Utils
 * (libfacesdk.so / libface-jni.so): the libraries are not loaded; gray conversions write the
 * luminance into ALPHA_8 bitmaps and the rotation turns an ALPHA_8 bitmap a quarter clockwise.
 */
package standin.face;

import android.graphics.Bitmap;

import com.fendetia.facesdk.common.Utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Utils.class)
public class ShadowCommonUtils {

  @Implementation
  protected static void __staticInitializer__() {}

  @Implementation
  protected static void NV21ToGrayBitmap(byte[] src, Bitmap dst) {
    FaceEngine.nv21ToGray(src, dst);
  }

  @Implementation
  protected static void RotateBitmapAlpha8(Bitmap src, Bitmap dst) {
    FaceEngine.rotateAlpha8(src, dst);
  }

  @Implementation
  protected static boolean doARGB2Gray(Bitmap src, Bitmap dst) {
    return FaceEngine.argbToGray(src, dst);
  }
}
