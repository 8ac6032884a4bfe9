/*
 * A plain stand-in for the device's JPEG encoder behind YuvImage.compressToJpeg, which writes
 * nothing under Robolectric. It converts the NV21 data of the requested rectangle to RGB and
 * encodes it as a real JPEG with javax.imageio at the given quality.
 */
package standin.host;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowYuvImageJpeg {

  @RealObject private YuvImage yuv;

  @Implementation
  protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
    int w = yuv.getWidth(), h = yuv.getHeight();
    // A YUY2 image throws here, unlike Android, which encodes both NV21 and YUY2 images.
    if (yuv.getYuvFormat() != ImageFormat.NV21 || rect.left < 0 || rect.top < 0
        || rect.right > w || rect.bottom > h || rect.width() <= 0 || rect.height() <= 0) {
      throw new IllegalArgumentException("rectangle is not inside the image");
    }
    byte[] d = yuv.getYuvData();
    BufferedImage img = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
    for (int y = rect.top; y < rect.bottom; y++) {
      for (int x = rect.left; x < rect.right; x++) {
        int c = w * h + (y / 2) * w + (x & ~1);
        float yy = d[y * w + x] & 0xFF, v = (d[c] & 0xFF) - 128, u = (d[c + 1] & 0xFF) - 128;
        int r = clamp(yy + 1.402f * v), g = clamp(yy - 0.344f * u - 0.714f * v), b = clamp(yy + 1.772f * u);
        img.setRGB(x - rect.left, y - rect.top, (r << 16) | (g << 8) | b);
      }
    }
    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
    try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
      ImageWriteParam param = writer.getDefaultWriteParam();
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      // A quality outside 0..100 is clamped here, unlike Android, which throws
      // IllegalArgumentException for it.
      param.setCompressionQuality(Math.max(0, Math.min(100, quality)) / 100f);
      writer.setOutput(out);
      writer.write(null, new IIOImage(img, null, null), param);
      return true;
    } catch (IOException e) {
      return false;
    } finally {
      writer.dispose();
    }
  }

  private static int clamp(float c) {
    return c < 0 ? 0 : c > 255 ? 255 : (int) c;
  }
}
