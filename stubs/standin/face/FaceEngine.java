/*
 * A plain stand-in for the vendor's native face engine (libfacesdk.so / libface-jni.so), shared by
 * the shadows in this package. A face is a separate bright region (Regions) of a gray image: its
 * bounding box, when at least MIN_SIZE pixels each way, with 21 landmarks laid out on that box as
 * on an upright face.
 */
package standin.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

final class FaceEngine {

  static final int BRIGHT = Regions.BRIGHT;
  static final int MIN_SIZE = 24;
  static final int POINTS = 21;

  /** Landmarks on an upright face, in thousandths of the box: brows, eyes, nose, mouth, jaw. */
  private static final int[] UPRIGHT = {
    200, 250, 300, 220, 400, 250, 600, 250, 700, 220, 800, 250,
    250, 380, 330, 360, 410, 380, 590, 380, 670, 360, 750, 380,
    500, 450, 430, 580, 570, 580,
    350, 720, 500, 750, 650, 720,
    150, 600, 500, 920, 850, 600
  };

  private FaceEngine() {}

  /** The boxes of the faces in a w x h luminance plane (0..255 each), in scan order. */
  static List<Rect> findFaces(int[] luma, int w, int h) {
    List<Rect> faces = new ArrayList<>();
    for (int[] r : Regions.find(luma, w, h)) {
      if (r[2] - r[0] >= MIN_SIZE && r[3] - r[1] >= MIN_SIZE) faces.add(new Rect(r[0], r[1], r[2], r[3]));
    }
    return faces;
  }

  static int[] lumaOfNV21(byte[] nv21, int w, int h) {
    int[] luma = new int[w * h];
    for (int i = 0; i < luma.length; i++) luma[i] = nv21[i] & 0xFF;
    return luma;
  }

  /** The alpha channel of a bitmap, which an ALPHA_8 bitmap holds the gray values in. */
  static int[] lumaOfAlpha8(Bitmap bitmap) {
    int[] px = pixels(bitmap);
    for (int i = 0; i < px.length; i++) px[i] = px[i] >>> 24;
    return px;
  }

  static int[] pixels(Bitmap bitmap) {
    int w = bitmap.getWidth(), h = bitmap.getHeight();
    int[] px = new int[w * h];
    bitmap.getPixels(px, 0, w, 0, 0, w, h);
    return px;
  }

  /** Writes gray values (0..255) into the alpha of an ALPHA_8 bitmap. */
  static void writeAlpha8(Bitmap dst, int[] luma) {
    int[] px = new int[luma.length];
    for (int i = 0; i < px.length; i++) px[i] = luma[i] << 24;
    dst.setPixels(px, 0, dst.getWidth(), 0, 0, dst.getWidth(), dst.getHeight());
  }

  /**
   * The 21 landmarks as x,y pairs in frame coordinates. orientation is the number of quarter
   * turns counter-clockwise that bring the frame upright, so the upright layout is turned back
   * the other way onto the box.
   */
  static int[] landmarks(Rect box, int orientation) {
    int[] pts = new int[POINTS * 2];
    for (int i = 0; i < POINTS; i++) {
      int u = UPRIGHT[2 * i], v = UPRIGHT[2 * i + 1], fx, fy;
      switch (orientation & 3) {
        case 1: fx = 1000 - v; fy = u; break;
        case 2: fx = 1000 - u; fy = 1000 - v; break;
        case 3: fx = v; fy = 1000 - u; break;
        default: fx = u; fy = v; break;
      }
      pts[2 * i] = box.left + fx * box.width() / 1000;
      pts[2 * i + 1] = box.top + fy * box.height() / 1000;
    }
    return pts;
  }

  /**
   * The trackers' output: [0] face count, [1] points per face, then per face a raw half and a
   * final half, each {id, left, top, right, bottom, x0, y0, ... x20, y20}.
   */
  static int[] trackResult(List<Rect> faces, int[] ids, int orientation) {
    int half = 5 + 2 * POINTS;
    int[] out = new int[2 + 2 * half * faces.size()];
    out[0] = faces.size();
    out[1] = POINTS;
    for (int i = 0; i < faces.size(); i++) {
      Rect box = faces.get(i);
      int[] pts = landmarks(box, orientation);
      for (int k = 0; k < 2; k++) {
        int at = 2 + (2 * i + k) * half;
        out[at] = ids[i];
        out[at + 1] = box.left;
        out[at + 2] = box.top;
        out[at + 3] = box.right;
        out[at + 4] = box.bottom;
        System.arraycopy(pts, 0, out, at + 5, pts.length);
      }
    }
    return out;
  }

  /**
   * A tracker's state over successive NV21 frames: a face keeps its id while it stays in them,
   * faces being matched to the previous frame's by their order.
   */
  static final class Tracker {
    private int lastId;
    private int[] ids = new int[0];

    int[] track(byte[] data, int width, int height, int orientation) {
      List<Rect> faces = findFaces(lumaOfNV21(data, width, height), width, height);
      int[] now = new int[faces.size()];
      for (int i = 0; i < now.length; i++) now[i] = i < ids.length ? ids[i] : ++lastId;
      ids = now;
      return trackResult(faces, ids, orientation);
    }
  }

  /** Gray value of an RGB colour. */
  static int gray(int argb) {
    return (299 * ((argb >> 16) & 0xFF) + 587 * ((argb >> 8) & 0xFF) + 114 * (argb & 0xFF)) / 1000;
  }

  /** NV21 luminance plane into an ALPHA_8 bitmap of the same size. */
  static void nv21ToGray(byte[] src, Bitmap dst) {
    writeAlpha8(dst, lumaOfNV21(src, dst.getWidth(), dst.getHeight()));
  }

  /** ARGB_8888 to ALPHA_8 gray of the same size; false when sizes or configurations don't fit. */
  static boolean argbToGray(Bitmap src, Bitmap dst) {
    if (src.getConfig() != Bitmap.Config.ARGB_8888 || dst.getConfig() != Bitmap.Config.ALPHA_8
        || src.getWidth() != dst.getWidth() || src.getHeight() != dst.getHeight()) return false;
    int[] px = pixels(src);
    for (int i = 0; i < px.length; i++) px[i] = gray(px[i]);
    writeAlpha8(dst, px);
    return true;
  }

  /** Turns an ALPHA_8 bitmap a quarter clockwise into dst (h x w): (x, y) goes to (h - 1 - y, x). */
  static void rotateAlpha8(Bitmap src, Bitmap dst) {
    int w = src.getWidth(), h = src.getHeight();
    int[] in = lumaOfAlpha8(src);
    int[] out = new int[w * h];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) out[x * h + (h - 1 - y)] = in[y * w + x];
    }
    writeAlpha8(dst, out);
  }
}
