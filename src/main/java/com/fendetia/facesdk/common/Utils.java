/*
 * Loads the native face libraries and offers drawing, geometry and pixel helpers for face results.
 * The static block tries the system library path first and falls back to .so files under
 * SoDownloadManager.mFilePath, so those files must exist before this class is first used.
 * drawFaceRect paints a box scaled from a 640x480 frame onto a surface. The rotate helpers change
 * the given Rect or Point in place and return that same object. Native methods convert NV21 or
 * ARGB data to grayscale and rotate ALPHA_8 bitmaps, and getBright averages luma bytes.
 */
package com.fendetia.facesdk.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import com.fendetia.facesdk.soloader.SoDownloadManager;
import com.selvito.androidapi.face.FaceRect;

public class Utils
{
	static {
		try {
			System.loadLibrary("facesdk");
			System.loadLibrary("face-jni"); 
		} catch (UnsatisfiedLinkError e) {
			// If either system load fails, both libraries are loaded from the download path; a
			// failure here escapes the static initializer and the class cannot be used.
			System.load(SoDownloadManager.mFilePath+"/"+ "libfacesdk.so"); // 通过路径加载so文件
			System.load(SoDownloadManager.mFilePath+"/"+ "libface-jni.so"); // 通过路径加载so文件
		}
	}

	public static void drawFaceRect(SurfaceHolder holder, Canvas canvas,
			FaceRect face_rect, int height, int width, boolean front,
			boolean isIdentify, int tipColor) {
		if (canvas == null) {
			return;
		}

		// Surface width and height are swapped, so mRateX is surface width / 480 and mRateY is
		// surface height / 640: a 1080x1920 surface gives 2.25 and 3.0.
		final int mWidth = holder.getSurfaceFrame().height();
		final int mHeight = holder.getSurfaceFrame().width();

		float mRateX = mHeight / 480.0f;
		float mRateY = mWidth / 640.0f;

		Paint mPaint = new Paint();
		mPaint.setColor(tipColor);

		// len is one eighth of the box height and sets the corner arm length and margin; the
		// stroke is len/8 when that is at least 2, otherwise 2. Example: height 240 gives len 30
		// and stroke 3.
		int len = (face_rect.bound.bottom - face_rect.bound.top) / 8;

		if (len / 8 >= 2) {
			mPaint.setStrokeWidth(len / 8);
		} else {
			mPaint.setStrokeWidth(2f);
		}

		Rect bound = face_rect.bound;
		// The front-camera flip about height writes into face_rect.bound itself, so the caller's
		// rect changes too.
		if (front) {
			int oldTop = bound.top;
			bound.top = height - bound.bottom;
			bound.bottom = height - oldTop;

		}
		// Identify mode draws the bound unscaled as an outline; otherwise eight scaled lines form
		// corner brackets around the box, widened by len on every side.
		if (isIdentify) {
			mPaint.setStyle(android.graphics.Paint.Style.STROKE);
			canvas.drawRect(bound, mPaint);
		} else {
			int left = bound.left - len;
			int right = bound.right + len;
			int top = bound.top - len;
			int bottom = bound.bottom + len;

			canvas.drawLine(left * mRateX, bottom * mRateY, left * mRateX,
					(bottom - len) * mRateY, mPaint);
			canvas.drawLine(left * mRateX, bottom * mRateY, (left + len)
					* mRateX, bottom * mRateY, mPaint);
			canvas.drawLine(right * mRateX, bottom * mRateY, right * mRateX,
					(bottom - len) * mRateY, mPaint);
			canvas.drawLine(right * mRateX, bottom * mRateY, (right - len)
					* mRateX, bottom * mRateY, mPaint);
			canvas.drawLine(left * mRateX, top * mRateY, left * mRateX,
					(top + len) * mRateY, mPaint);
			canvas.drawLine(left * mRateX, top * mRateY,
					(left + len) * mRateX, top * mRateY, mPaint);
			canvas.drawLine(right * mRateX, top * mRateY, right * mRateX,
					(top + len) * mRateY, mPaint);
			canvas.drawLine(right * mRateX, top * mRateY,
					(right - len) * mRateX, top * mRateY, mPaint);
		}
	}

	/**
	 * Example with nHeight 480: left 10, top 20, right 110, bottom 220 becomes left 260, top 10,
	 * right 460, bottom 110; nWidth is unused.
	 */
	public static Rect RotateDeg90(Rect rect, int nWidth, int nHeight) {
		int oldLeft = rect.left;
		rect.left = nHeight - rect.bottom;
		rect.bottom = rect.right;
		rect.right = nHeight - rect.top;
		rect.top = oldLeft;
		return rect;
	}

	/**
	 * Mirrors both axes about nWidth, so left/right and top/bottom swap roles; nHeight is unused.
	 */
	public static Rect roateDeg0(Rect rect, int nWidth, int nHeight) {

		int oldLeft = rect.left;
		int oldTop = rect.top;
		rect.top = nWidth - rect.bottom;
		rect.bottom = nWidth - oldTop;
		rect.left = nWidth - rect.right;
		rect.right = nWidth - oldLeft;

		return rect;
	}

	public static Point RotateDeg90(Point pt, int nWidth, int nHeight) {
		int x = pt.x;
		pt.x = nHeight - pt.y;
		pt.y = x;
		return pt;
	}

	public static Point RotateDeg0(Point pt, int nWidth, int nHeight) {
		int oldX = pt.x;
		pt.y = nHeight - pt.y;
		pt.x = nWidth - oldX;
		return pt;
	}

	/**
	 * Only shifts top and bottom by nWidth - nHeight (160 for 640x480), keeping left and right.
	 */
	public static Rect roateDeg180(Rect rect, int nWidth, int nHeight) {
		rect.top = nWidth - nHeight + rect.top;
		rect.bottom = nWidth - nHeight + rect.bottom;
		return rect;
	}

	public static Point RoteDeg180(Point pt, int nWidth, int nHeight) {
		pt.y = nHeight - pt.y;
		pt.x = nWidth - pt.x;
		return pt;
	}

	public static Rect roteAfterDeg180(Rect rect, int nWidth, int nHeight) {
		rect.left = nWidth - rect.left;
		rect.bottom = nHeight - rect.bottom;
		rect.right = nWidth - rect.right;
		rect.top = nHeight - rect.top;
		return rect;
	}

	public static Point roteAfterDeg0(Point pt, int nWidth, int nHeight) {
		pt.x = nWidth - pt.x;
		return pt;
	}

	public static Rect roteAfterDeg0(Rect rect, int nWidth, int nHeight) {
		int oldLeft = rect.left;
		rect.left = nWidth - rect.right;
		rect.right = nWidth - oldLeft;
		return rect;
	}

	public native static void NV21ToGrayBitmap(byte[] bits, Bitmap bmGray);

	/**
	 * Returns null unless the input is ARGB_8888 and the native conversion reports success.
	 */
	public static Bitmap ARGB2Gray(Bitmap bmColor) {
		Bitmap bmGray = null;
		if (bmColor.getConfig() == Bitmap.Config.ARGB_8888) {
			bmGray = Bitmap.createBitmap(bmColor.getWidth(),
					bmColor.getHeight(), Bitmap.Config.ALPHA_8);

			if (!doARGB2Gray(bmColor, bmGray)) {
				bmGray = null;
			}
		}

		return bmGray;
	}

	private static native boolean doARGB2Gray(Bitmap bmColor, Bitmap bmGray);

	/**
	 * Averages the first nWidth*nHeight bytes, the Y plane in NV21, each read unsigned as 0 to
	 * 255. A zero width or height yields NaN, and a shorter array throws.
	 */
	public static double getBright(byte[] bits, int nWidth, int nHeight) {

		int offset = 0;
		double avg = 0;
		for (int j = 0; j < nHeight; j++) {
			for (int k = 0; k < nWidth; k++) {
				int luma = 0xFF & bits[offset++];
				if (luma < 0) {
					luma = 0;
				}
				avg += luma;

			}
		}
		avg = avg / (nWidth * nHeight);
		return avg;
	}

	public static native void RotateBitmapAlpha8(Bitmap inBitmap,
			Bitmap outBitmap);
}
