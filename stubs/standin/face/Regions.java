/*
 * Part of the plain stand-ins for the vendor's face engine and the sign-in service: the separate
 * bright regions (luminance >= 128, 4-connected) of a luminance plane, each a face. Plain Java, so
 * that the service's own JVM can use it too.
 */
package standin.face;

import java.util.ArrayList;
import java.util.List;

public final class Regions {

  public static final int BRIGHT = 128;

  private Regions() {}

  /** Each region of a w x h plane (0..255 each) in scan order: {left, top, right, bottom, pixels, luminance sum}. */
  public static List<int[]> find(int[] luma, int w, int h) {
    List<int[]> found = new ArrayList<>();
    boolean[] seen = new boolean[w * h];
    int[] stack = new int[w * h];
    for (int start = 0; start < w * h; start++) {
      if (seen[start] || luma[start] < BRIGHT) continue;
      int[] region = {w, h, 0, 0, 0, 0};
      int n = 0;
      stack[n++] = start;
      seen[start] = true;
      while (n > 0) {
        int p = stack[--n], x = p % w, y = p / w;
        region[0] = Math.min(region[0], x);
        region[1] = Math.min(region[1], y);
        region[2] = Math.max(region[2], x + 1);
        region[3] = Math.max(region[3], y + 1);
        region[4]++;
        region[5] += luma[p];
        int[] next = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
        for (int q : next) {
          if (q >= 0 && !seen[q] && luma[q] >= BRIGHT) {
            seen[q] = true;
            stack[n++] = q;
          }
        }
      }
      found.add(region);
    }
    return found;
  }
}
