/*
 * Static helpers that save an NV21 camera frame as a rotated JPEG under SDKConfig.PICPATH and draw
 * a tracked face box on a canvas. savenv21topic first makes sure the directory exists through
 * isFileExist and createSDDir. It then decodes the frame through an in-memory JPEG into a Bitmap,
 * rotates that, and compresses it again into the file.
 */
package com.fendetia.facesdk.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Environment;

import com.selvito.androidapi.face.FaceRect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FacesFeatureUtils {

	/**
	 * 保存nv21为图片文件
	 */
	public static void savenv21topic(final byte[] src, final int quality,
			int roteAngle, String filename) {
		// An empty name makes this check the PICPATH directory itself.
		if (!isFileExist("")) {
			try {
				createSDDir("");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		// The frame is assumed to be 640x480 NV21. This first pass always uses quality 100, so the
		// caller's quality applies only to the final write.
		YuvImage image = new YuvImage(src, ImageFormat.NV21, 640, 480, null);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		image.compressToJpeg(new Rect(0, 0, 640, 480), 100, os);// 质量压缩
		Bitmap rawBitmap = BitmapFactory.decodeByteArray(os.toByteArray(), 0,
				os.toByteArray().length);
		// Rotates by the negative of roteAngle.
		rawBitmap = SuperIDUtils.rotateImage(-roteAngle, rawBitmap);
		try {
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		filename = SDKConfig.PICPATH + filename;
		File file = new File(filename);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		// If decoding failed, the file has already been opened and is left empty.
		if (rawBitmap != null) {
			rawBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断SD卡上的文件是否存在
	 * 
	 */
	public static boolean isFileExist(String fileName) {
		File file = new File(SDKConfig.PICPATH + fileName);
		file.isFile();
		return file.exists();
	}

	/**
	 * mkdir creates only the last path level. When external storage is not mounted, the File is
	 * returned without being created.
	 */
	public static File createSDDir(String dirName) throws IOException {
		File dir = new File(SDKConfig.PICPATH + dirName);
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			dir.getAbsolutePath();
			dir.mkdir();
		}
		return dir;
	}

	/**
	 * 画人脸框
	 * 
	 * @param isFront
	 *            为true时将人脸框上下翻转
	 * @param faceBorder
	 *            是否画完整的人脸矩形框，否则只画四角
	 */
	public static void drawFaceRect(Canvas canvas, FaceRect faceRect,
			int height, int width, boolean isFront, boolean faceBorder) {
		// width and height describe the frame the box is measured in; they set the scale to canvas
		// pixels.
		if (canvas == null) {
			return;
		}
		int canvasHeight = canvas.getHeight();
		int canvasWidth = canvas.getWidth();
		float widthRatio = (float) canvasWidth / (float) width;
		float heightRatio = (float) canvasHeight / (float) height;

		int lineSpace = 35;

		Paint paint = new Paint();
		paint.setTextSize(lineSpace);
		paint.setColor(Color.rgb(255, 203, 15));

		// Same bracket size and stroke rule as FaceDetectUtil: one eighth of the face height,
		// stroke radius/8 with a floor of 2.
		int radius = (faceRect.bound.bottom - faceRect.bound.top) / 8;
		if (radius / 8 >= 2) {
			paint.setStrokeWidth(radius / 8);
		} else {
			paint.setStrokeWidth(2);
		}

		// rect is the caller's own bound object, so the front-camera flip changes the caller's
		// FaceRect; it flips against 640 whatever height is passed.
		Rect rect = faceRect.bound;
		// 前置摄像头
		if (isFront) {
			int tempTop = rect.top;
			rect.top = 640 - rect.bottom;
			rect.bottom = 640 - tempTop;
		}
		// Both modes scale frame coordinates to the canvas by widthRatio and heightRatio.
		if (faceBorder) {
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(rect.left * widthRatio, rect.top * heightRatio,
					rect.right * widthRatio, rect.bottom * heightRatio, paint);
		} else {
			// Brackets sit radius pixels outside the scaled box, one L shape per corner.
			float leftLineX = rect.left * widthRatio - radius;
			float rightLineX = rect.right * widthRatio + radius;
			float topLineY = rect.top * heightRatio - radius;
			float bottomLineY = rect.bottom * heightRatio + radius;
			canvas.drawLine(leftLineX, bottomLineY, leftLineX, bottomLineY
					- radius, paint);
			canvas.drawLine(leftLineX, bottomLineY, leftLineX + radius,
					bottomLineY, paint);

			canvas.drawLine(rightLineX, bottomLineY, rightLineX, bottomLineY
					- radius, paint);
			canvas.drawLine(rightLineX, bottomLineY, rightLineX - radius,
					bottomLineY, paint);

			canvas.drawLine(leftLineX, topLineY, leftLineX, topLineY + radius,
					paint);
			canvas.drawLine(leftLineX, topLineY, leftLineX + radius, topLineY,
					paint);

			canvas.drawLine(rightLineX, topLineY, rightLineX, topLineY + radius,
					paint);
			canvas.drawLine(rightLineX, topLineY, rightLineX - radius, topLineY,
					paint);
		}

	}
}
