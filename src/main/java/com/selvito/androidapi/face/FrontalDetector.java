/*
 * Detects faces in bitmaps through native code and unpacks the native int results into FaceRect
 * objects. ARGB_8888 input is first converted to ALPHA_8 through Utils. The libraries load from
 * the app first, then from SoDownloadManager's directory. Native resources are set up in the
 * constructor and released in finalize.
 */
package com.selvito.androidapi.face;

import android.graphics.Bitmap;
import android.util.Log;

import com.fendetia.facesdk.soloader.SoDownloadManager;

public class FrontalDetector implements DetectorBase {
	static {
		try {
			System.loadLibrary("facesdk");
			System.loadLibrary("face-jni");
		} catch (UnsatisfiedLinkError err) {
			// Reached when a bundled library is missing; both libraries are then loaded by full
			// path from the downloaded directory.
			System.load(SoDownloadManager.mFilePath + "/libfacesdk.so");
			System.load(SoDownloadManager.mFilePath + "/libface-jni.so");
		}
	}
	public FrontalDetector() {
		// The no-argument form passes 1 to the native setup.
		doInitResource(1);
	}
	public FrontalDetector(int num) {
		doInitResource(num);
	}
	@Override
	protected void finalize() {
		Log.d("FrontalDetector","destory");
		doDestroy();
	}
	@Override
	public FaceRect[] detectARGB(Bitmap bitmap) {
		// Inputs that are not ARGB_8888 return null before any conversion.
		if (bitmap.getConfig().equals(Bitmap.Config.ARGB_8888) == false) return null;
		
		return detectGray(Utils.ARGB2Gray(bitmap));
	}

	@Override
	public FaceRect[] detectGray(Bitmap bitmap) {
		if (bitmap.getConfig().equals(Bitmap.Config.ALPHA_8) == false) return null;
		
		int[] data = doDetect(bitmap);
		if (data == null) return null;
		
		// The native result holds six ints per face: bound left, top, right and bottom, a FacePose
		// ordinal, then the score. For example, 12 ints give two faces, and any leftover ints past
		// a multiple of six are ignored.
		FaceRect[] res = new FaceRect[data.length/6];
		for(int i = 0; i<res.length; ++i) {
			res[i] = new FaceRect();
			res[i].bound.left = data[i*6+0];
			res[i].bound.top = data[i*6+1];
			res[i].bound.right = data[i*6+2];
			res[i].bound.bottom = data[i*6+3];
			res[i].facePos = FaceRect.FacePose.values()[Math.round(data[i*6+4])];
			res[i].score = (float)data[i*6+5];
		}
		
		return res;
	}
	private native boolean doInitResource(int num);
	private native int[] doDetect(Bitmap bitmap);
	private native void doDestroy();

	/**
	 * Not written by any Java code in this class; it is left for the native methods.
	 */
	private long nativeHandle;
}
