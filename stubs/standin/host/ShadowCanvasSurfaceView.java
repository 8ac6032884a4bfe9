/*
 * A plain stand-in for a device's display surface behind SurfaceView, whose holder under
 * Robolectric never has a surface (lockCanvas is always null). As on a device, the surface exists
 * while the view is attached, shown and laid out: the holder's callbacks hear surfaceCreated and
 * surfaceChanged (format, size) at the next traversal and surfaceDestroyed when it goes; meanwhile
 * lockCanvas hands out a Canvas on a bitmap of the surface's size (the view's, or the fixed size
 * set on the holder). It extends Robolectric's own shadow, so getFakeSurfaceHolder still works.
 */
package standin.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowCanvasSurfaceView extends ShadowSurfaceView {

  @RealObject private SurfaceView surfaceView;
  private final CanvasHolder holder = new CanvasHolder();
  private ViewTreeObserver observer;
  private final ViewTreeObserver.OnPreDrawListener preDraw = () -> {
    holder.update();
    return true;
  };
  private boolean watchingDetach;

  @Implementation
  @Override
  protected void onAttachedToWindow() {

    observer = surfaceView.getViewTreeObserver();
    observer.addOnPreDrawListener(preDraw);
    if (!watchingDetach) {
      watchingDetach = true;
      surfaceView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {}

        @Override
        public void onViewDetachedFromWindow(View v) {
          if (observer != null && observer.isAlive()) observer.removeOnPreDrawListener(preDraw);
          observer = null;
          holder.destroy();
        }
      });
    }
  }

  @Implementation
  @Override
  protected SurfaceHolder getHolder() {
    return holder;
  }

  @Override
  public FakeSurfaceHolder getFakeSurfaceHolder() {
    return holder;
  }

  /** The holder: a surface while the view is shown, and a Canvas on a bitmap of its size. */
  public class CanvasHolder extends FakeSurfaceHolder {
    private volatile boolean created;
    private volatile int width;
    private volatile int height;
    private int format = -1;
    private int fixedWidth;
    private int fixedHeight;
    private Bitmap bitmap;

    void update() {
      int w = fixedWidth > 0 ? fixedWidth : surfaceView.getWidth();
      int h = fixedHeight > 0 ? fixedHeight : surfaceView.getHeight();
      if (!surfaceView.isShown() || w <= 0 || h <= 0) {
        destroy();
        return;
      }
      if (!created) {
        created = true;
        for (SurfaceHolder.Callback c : new ArrayList<>(getCallbacks())) c.surfaceCreated(this);
      }
      if (w != width || h != height || getRequestedFormat() != format) {
        width = w;
        height = h;
        format = getRequestedFormat();
        for (SurfaceHolder.Callback c : new ArrayList<>(getCallbacks())) c.surfaceChanged(this, format, w, h);
      }
    }

    void destroy() {
      if (!created) return;
      created = false;
      width = height = 0;
      format = -1;
      for (SurfaceHolder.Callback c : new ArrayList<>(getCallbacks())) c.surfaceDestroyed(this);
    }

    @Override
    public void setFixedSize(int w, int h) {
      fixedWidth = w;
      fixedHeight = h;
      surfaceView.requestLayout();
    }

    /** As on a device, a new format reaches the callbacks at once while the surface exists. */
    @Override
    public void setFormat(int format) {
      super.setFormat(format);
      if (created) update();
    }

    @Override
    public void setSizeFromLayout() {
      fixedWidth = fixedHeight = 0;
      surfaceView.requestLayout();
    }

    @Override
    public synchronized Canvas lockCanvas() {
      if (!created) return null;
      if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      }
      return new Canvas(bitmap);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
      return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {}

    @Override
    public Rect getSurfaceFrame() {
      return new Rect(0, 0, width, height);
    }
  }
}
