/*
 * Loads a bitmap from a URL for an ImageView and hands it to a caller-supplied callback.
 * loadBitmap first looks in a URL-keyed map of soft references. On a hit it posts the bitmap to a
 * Handler. On a miss it starts a thread that fetches the stream through getStreamFromURL, decodes
 * it, stores it in the map, posts it, and then writes it to a file under the SDK temp path. The
 * map is shared by every call on the same loader.
 */
package com.fendetia.facesdk.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.fendetia.facesdk.common.DebugMode;
import com.fendetia.facesdk.common.SDKConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncBitmapLoader {
  /**
   * Keyed by URL, so soft references let the system reclaim bitmaps under memory pressure. It is a
   * concurrent map because download threads write to it while callers read it.
   */
  private Map<String, SoftReference<Bitmap>> bitmapCache = null;

  public AsyncBitmapLoader() {
    bitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
  }

  @SuppressLint("HandlerLeak")
  public void loadBitmap(final Context context, final String fileName, final ImageView imageView,
      final String url, final ImageCallBack callback) {
    // The no-argument Handler binds to the calling thread's Looper. loadBitmap must therefore be
    // called from a thread that has one, and the callback runs on that thread.
    Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        Bitmap bm = (Bitmap) msg.obj;
        callback.imageLoad(imageView, bm);
      }
    };

    // A cached bitmap that was already collected is downloaded again.
    Bitmap cached = (bitmapCache != null && bitmapCache.containsKey(url)) ? bitmapCache.get(url).get() : null;
    if (cached != null) {
      // A cache hit also goes through the Handler, so the callback arrives after loadBitmap
      // returns rather than inside it.
      Message msg = handler.obtainMessage(0, cached);
      handler.sendMessage(msg);
    } else {
      new Thread() {
        @Override
        public void run() {
          InputStream in = getStreamFromURL(url, context);
          if (in != null) {
            Bitmap bm = BitmapFactory.decodeStream(in);
            try {
              in.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
            if (bitmapCache == null)
              bitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
            // A failed decode stores a reference to null, which the next call reads as a miss and
            // downloads again.
            bitmapCache.put(url, new SoftReference<Bitmap>(bm));

            // The bitmap is posted before the file is written, so the caller sees the image
            // without waiting for disk I/O.
            Message msg = handler.obtainMessage(0, bm);
            handler.sendMessage(msg);

            File tempDir = new File(SDKConfig.TEMP_PATH);
            if (!tempDir.exists())
              tempDir.mkdirs();

            String jpgName = SDKConfig.TEMP_PATH + fileName + ".JPEG";

            File jpgFile = new File(jpgName);
            if (!jpgFile.exists()) {
              try {
                jpgFile.createNewFile();
              } catch (IOException e1) {
                e1.printStackTrace();
              }
            }
            FileOutputStream fos;
            // If decoding failed, bm is null and nothing is written, so the file stays empty.
            try {
              fos = new FileOutputStream(jpgFile);
              if (bm != null) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
              }

              fos.close();
            } catch (FileNotFoundException e) {
              e.printStackTrace();
            } catch (IOException e) {
              e.printStackTrace();
            } catch (NullPointerException e) {

            }
          } else {
            // When the fetch yields no stream, the callback is never invoked for this call.
            DebugMode.info("no pic");
          }
        }
      }.start();
    }
  }

  /**
   * Returns the response entity's content stream, or null when one of the caught exceptions is
   * thrown. Reading and closing the stream is left to the caller.
   */
  protected InputStream getStreamFromURL(String imageURL, Context context) {
    InputStream in = null;

    DefaultHttpClient httpClient = new DefaultHttpClient();
    HttpGet httpGet = new HttpGet(imageURL);
    try {
      in = httpClient.execute(httpGet).getEntity().getContent();
    } catch (ClientProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }

    return in;
  }

  /**
   * Receives the target view together with the loaded bitmap, which is null if decoding failed.
   */
  public interface ImageCallBack {
    public void imageLoad(ImageView imageView, Bitmap bitmap);
  }
}
