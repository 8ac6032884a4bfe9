/*
 * Image helpers for the face classes: NV21 and ARGB conversions, rotation of rectangles and points
 * by 90 or 270 degrees, and drawing a face's box and landmarks on a Canvas. Most helpers change
 * their Rect, Point or FaceRect arguments in place rather than copying them. Native conversions
 * load the same libraries with the downloaded-directory fallback.
 */
package com.selvito.androidapi.face;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.fendetia.facesdk.soloader.SoDownloadManager;

import java.io.ByteArrayOutputStream;

public class Utils {
	static {
		try {
			System.loadLibrary("facesdk");
			System.loadLibrary("face-jni");
		} catch (UnsatisfiedLinkError err) {
			System.load(SoDownloadManager.mFilePath + "/libfacesdk.so");
			System.load(SoDownloadManager.mFilePath + "/libface-jni.so");
		}
	}
	
	public static native void NV21ToGrayBitmap(byte[] src, Bitmap dst);
	public static native void RotateBitmapAlpha8(Bitmap src, Bitmap dst);

	/**
	 * Converts by compressing the frame to JPEG at quality 100 and decoding the bytes with
	 * BitmapFactory's default options, so the result is a lossy copy.
	 */
	public static Bitmap NV21ToRGBABitmap(byte[] data, int width, int height) {
	    YuvImage yuvimage = new YuvImage(  
	            data,  
	            ImageFormat.NV21,  
	            width,  
	            height,  
	            null);  
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();  
	    yuvimage.compressToJpeg(new Rect(0, 0, width, height), 100, baos);// JPG图片的质量[0-100],100最高  
	    byte[] rawImage = baos.toByteArray();  
	    return BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);  
	}
	
	/**
	 * Works on res's own bound and points, so a flip stays in the FaceRect after the call; calling
	 * it again on the same FaceRect flips it back.
	 */
	public static void drawFaceRect(Canvas canvas, FaceRect res, int height, int scale, boolean filp, boolean showRawData ){
		if (canvas == null) return;

	    Paint p = new Paint();
	    p.setColor(Color.rgb(0xFF, 0xCB, 0x0F));
	    
	    Rect bound = res.bound;
	    // The corner arm is one eighth of the box height, and the stroke is arm/8 with a floor of
	    // 2. For example, a 160 px box gives arm 20 and stroke 2, and a 320 px box gives arm 40
	    // and stroke 5.
	    int arm = (bound.bottom-bound.top)/8;
	    if (arm/8 >= 2) p.setStrokeWidth(arm/8);
	    else p.setStrokeWidth(2);
	    
	    // Mirrors vertically within height by swapping and reflecting top and bottom, so the rect
	    // keeps top below bottom.
	    if (filp) {
	    	int t = bound.top;
	    	bound.top = height - bound.bottom;
	    	bound.bottom = height - t;
	    }

		if (showRawData) {
			p.setStyle(Paint.Style.STROKE);
			canvas.drawRect(bound, p);
		} else {
		    // Without raw data, it draws L-shaped corners set arm pixels outside the box, each
		    // made of two arm-long lines.
		    int l = bound.left-arm;
		    int r = bound.right+arm;
		    int t = bound.top-arm;
		    int b = bound.bottom+arm;

		    canvas.drawLine(l, b, l, b-arm, p);
		    canvas.drawLine(l, b, l+arm, b, p);
		    canvas.drawLine(r, b, r, b-arm, p);
		    canvas.drawLine(r, b, r-arm, b, p);
		    
		    canvas.drawLine(l, t, l, t+arm, p);
		    canvas.drawLine(l, t, l+arm, t, p);
		    canvas.drawLine(r, t, r, t+arm, p);
		    canvas.drawLine(r, t, r-arm, t, p);
		}
	    
	    if (res.point!=null) {
	    	for(Point pp : res.point) {
	    		if (filp) {
	    			pp.y = height - pp.y;
	    		}
	    		canvas.drawPoint(pp.x, pp.y, p);
	    	}
	    }
	    
	}

	/**
	 * Rotates in place and returns the same Rect; only h is read. For example, with h 480, (left
	 * 10, top 20, right 110, bottom 220) becomes (260, 10, 460, 110).
	 */
	public static Rect RotateDeg90(Rect r, int w, int h){
		int tmp = r.left;
		r.left = h - r.bottom;
		r.bottom=r.right;
		r.right = h - r.top;
		r.top = tmp;
		return r;
	}
	
	/**
	 * Rotates in place and returns the same Rect; only w is read. For example, with w 640, (10,
	 * 20, 110, 220) becomes (20, 530, 220, 630).
	 */
	public static Rect RotateDeg270(Rect r,int w, int h){
		int tmp = r.left;
		r.left = r.top;
		r.top = w - r.right;
		r.right = r.bottom;
		r.bottom =  w-tmp;
		return r;
	}
	
	/**
	 * Sets x to h-y and y to the old x; for example, (10, 20) with h 480 becomes (460, 10).
	 */
	public static Point RotateDeg90(Point p,int w, int h){
		int tmp = p.x;
		p.x = h - p.y;
		p.y = tmp;
		return p;
	}
	
	/**
	 * Sets x to y and y to w minus the old x; for example, (10, 20) with w 640 becomes (20, 630).
	 */
	public static Point RotateDeg270(Point p,int w, int h){
		int tmp = p.x;
		p.x =  p.y;
		p.y = w - tmp;
		return p;
	}
	
	/**
	 * Returns a new ALPHA_8 bitmap of the same size, or null when the input is not ARGB_8888 or
	 * the native conversion reports failure.
	 */
	public static Bitmap ARGB2Gray(Bitmap bmp) {
		if (bmp.getConfig() != Bitmap.Config.ARGB_8888) return null;
		
		Bitmap dstbmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ALPHA_8); 
		if (doARGB2Gray(bmp, dstbmp)==false) return null;
		return dstbmp;
	}
	
	private static native boolean doARGB2Gray(Bitmap src, Bitmap dst);
}
