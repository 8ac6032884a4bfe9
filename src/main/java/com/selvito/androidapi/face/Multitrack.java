/*
 * Tracks faces across NV21 frames of a fixed size set at construction, by calling native code. It
 * unpacks each face's raw and final bounds and points from one flat int array. Native state is
 * created in the constructor and destroyed once in finalize, guarded by the initialized flag.
 */
package com.selvito.androidapi.face;

import android.graphics.Point;
import android.util.Log;

import com.fendetia.facesdk.common.DebugMode;
import com.fendetia.facesdk.soloader.SoDownloadManager;

public class Multitrack implements FaceTrackerBase {
	static {
		try {
			System.loadLibrary("facesdk");
			System.loadLibrary("face-jni");
		} catch (UnsatisfiedLinkError err) {
			System.load(SoDownloadManager.mFilePath + "/libfacesdk.so");
			System.load(SoDownloadManager.mFilePath + "/libface-jni.so");
		}
	}

	public Multitrack(int width, int height) {
		this.width = width;
		this.height = height;
		doInitResource();
		initialized = true;
	}

	@Override
	public FaceRect[] trackNV21(byte[] data, int angel) {
		int[] faces = doTrackNV21Frame(data, width, height, angel);
		if (faces == null)
			return null;
		// The header is count and then points per face. After it, each face takes nLen ints split
		// into two halves of nHalfLen.
		int count = faces[0];
		int nPts = faces[1];
		// Each half holds an id slot, four bound values and nPts x,y pairs. For example, with nPts
		// 2, nLen is 18 and nHalfLen is 9, so face 1's record starts at index 20.
		int nLen = 2 * (5 + 2 * nPts);
		int nHalfLen = nLen / 2;

		FaceRect[] facesArr = new FaceRect[count];
		for (int i = 0; i < count; i++) {
			facesArr[i] = new FaceRect();
			// The first half gives the id, raw_bound at offsets 1-4 and raw_point from offset 5,
			// which equals index i*nLen+7.
			facesArr[i].id = faces[i * nLen + 2 + 0];
			facesArr[i].raw_bound.left = faces[i * nLen + 2 + 1];
			facesArr[i].raw_bound.top = faces[i * nLen + 2 + 2];
			facesArr[i].raw_bound.right = faces[i * nLen + 2 + 3];
			facesArr[i].raw_bound.bottom = faces[i * nLen + 2 + 4];
			facesArr[i].raw_point = new Point[nPts];
			for (int j = 0; j < nPts; j++) {
				facesArr[i].raw_point[j] = new Point(faces[i * nLen + 7 + 2 * j + 0], faces[i * nLen + 7 + 2 * j + 1]);
			}
			// The second half repeats the layout; its id slot is skipped, bound is read from
			// offsets 1-4 and point from offset 5.
			facesArr[i].bound.left = faces[i * nLen + 2 + nHalfLen + 1];
			facesArr[i].bound.top = faces[i * nLen + 2 + nHalfLen + 2];
			facesArr[i].bound.right = faces[i * nLen + 2 + nHalfLen + 3];
			facesArr[i].bound.bottom = faces[i * nLen + 2 + nHalfLen + 4];
			facesArr[i].point = new Point[nPts];
			DebugMode.debug(String.valueOf(nPts));
			for (int j = 0; j < nPts; j++) {
				facesArr[i].point[j] = new Point(faces[i * nLen + 7 + nHalfLen + 2 * j + 0], faces[i * nLen + 7 + nHalfLen + 2
						* j + 1]);
			}
			// Every tracked face is labeled FRONTAL regardless of the native output.
			facesArr[i].facePos = FaceRect.FacePose.FRONTAL;

		}
		return facesArr;
	}

	@Override
	protected void finalize() {
		Log.d("Multitrack", "destory");
		// The flag keeps doDestroy from running more than once.
		if (initialized) {
			doDestroy();
			initialized = false;
		}

	}

	private native boolean doInitResource();

	private native int[] doTrackNV21Frame(byte[] data, int width, int height, int angel);

	@Override
	public native NativeImageBuffer getPreprocessesBuffer();

	private native void doDestroy();

	private long nativeHandle;
	private int width;
	private int height;
	private boolean initialized = false;
}
