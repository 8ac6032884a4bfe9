/*
 * Scores liveness on an ALPHA_8 face image plus 21 landmark points through native code, and wraps
 * the native pair of floats in a LiveResult. The native state is created in the constructor,
 * cleared by reset and released in finalize. Library loading falls back to SoDownloadManager's
 * directory, as in the other native classes.
 */
package com.selvito.androidapi.face;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import com.fendetia.facesdk.soloader.SoDownloadManager;

public class Liveness {
	static {
		try {
			System.loadLibrary("facesdk");
			System.loadLibrary("face-jni");
		} catch (UnsatisfiedLinkError err) {
			System.load(SoDownloadManager.mFilePath + "/libfacesdk.so");
			System.load(SoDownloadManager.mFilePath + "/libface-jni.so");
		}
	}
	public Liveness() {
		doInitResource();
	}
	@Override
	protected void finalize() {
		Log.d("Liveness","destory");
		doDestroy();
	}
	public void reset() {
		Log.d("Liveness","reset");
		doReset();
	}
	
	public LiveResult livenessGray(Bitmap bitmap, Point[] pts) {
		if (bitmap.getConfig().equals(Bitmap.Config.ALPHA_8) == false) return null;
		// Any bitmap config other than ALPHA_8, or any point count other than 21, returns null
		// before the native call.
		if (pts.length != 21) return null;
		
		// Flattens the points to x,y pairs, so point i sits at indices 2i and 2i+1 of a 42-int
		// array.
		int[] point = new int[pts.length*2];
		for(int i=0; i<pts.length; ++i) {
			point[i*2] = pts[i].x;
			point[i*2+1] = pts[i].y;
		}
		
		float[] data = doDetect(bitmap, point);
		
		LiveResult res = new LiveResult();
		// The native array gives the score in element 0 and the result, stored as a float, in
		// element 1; it is truncated to int here.
		res.score = data[0];
		res.result = (int) data[1];

		return res;
	}
	public class LiveResult {
		public int getResult() {
			return result;
		}

		public float getScore() {
			return score;
		}

		float score;
		int result;
	}
	
	private native boolean doInitResource();
	private native float[] doDetect(Bitmap bitmap, int[] pts);
	private native void doReset();
	private native void doDestroy();

	private long nativeHandle;
}
