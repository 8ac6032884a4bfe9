/*
 * Detects faces in 640x480 NV21 camera frames with a shared native tracker and maps each face box
 * and its landmark points into display orientation. getInstance builds the object, and the
 * constructor creates the tracker only when the core face SDK app-right check passes; without it,
 * checkFace returns an empty list. checkFace picks the orientation code for the tracker, runs it,
 * and then rotateRect rotates each result by camera orientation, with mirrorRect flipping
 * front-camera results. destroyCheck clears the shared tracker, so the next getInstance call
 * rebuilds the instance and repeats the right check.
 */
package com.fendetia.facesdk.common;

import android.content.Context;
import android.hardware.Camera;

import com.selvito.androidapi.face.FaceRect;
import com.selvito.androidapi.face.FaceTrackerBase;
import com.selvito.androidapi.face.Multitrack;

import java.util.ArrayList;

/**
 * this class is used to check whether the image contains a face or not.
 * 
 */
public class SuperIdFaceCheck {
	
	/**
	 * Single shared instance; getInstance replaces it whenever the tracker is null.
	 */
	private static SuperIdFaceCheck instance;

	/**
	 * Static, so every instance uses the same tracker; null means the right check failed or
	 * destroyCheck ran.
	 */
	private static FaceTrackerBase tracker = null;

	/**
	 * Frame size the tracker is created with; the rotation helpers also use these as the frame
	 * dimensions.
	 */
	private final static int PIXEL_WIDTH = 640;
	private final static int PIXEL_HEIGHT = 480;

	public static SuperIdFaceCheck getInstance(Context pContext) {
		// Checking the tracker as well as the instance lets a later call recover after
		// destroyCheck, or once the right check passes.
		if (instance == null || tracker == null) {
			instance = new SuperIdFaceCheck(pContext);
		}
		return instance;
	}

		private SuperIdFaceCheck(Context context) {
			if (tracker == null) {// 检测权限
				if (SuperIDUtils.appActionRight(context, SDKConfig.RIGHT_CORE_FACE_SDK)) {
					tracker = new Multitrack(PIXEL_WIDTH, PIXEL_HEIGHT);
				}
			}

		}

	/**
	 * @param data
	 *            raw frame data
	 * @param mOpenedCamera
	 *            the opened camera, front or backwards.
	 * @param mOrientation
	 *            the camera orientation in degrees.
	 * @param screenOri
	 *            the orientation passed to the tracker.
	 * @return an ArrayList of SuperIdFace, which are used to save the face
	 *         data.
	 */
	public ArrayList<SuperIdFace> checkFace(byte[] data, int mOpenedCamera,
			int mOrientation,int screenOri) {
		ArrayList<SuperIdFace> list = new ArrayList<SuperIdFace>();
		// Read once: destroyCheck may clear the field on another thread while this frame is checked.
		FaceTrackerBase tracker = SuperIdFaceCheck.tracker;
		if (tracker != null) {
			// For the front camera, an odd orientation code has bit 2 flipped: 1 becomes 3 and 3
			// becomes 1, while even codes are left as they are.
			if(mOpenedCamera==Camera.CameraInfo.CAMERA_FACING_FRONT&&(screenOri&1)==1){
				screenOri=screenOri^2;
			}
			
			// Camera orientation then overrides the code: 270 forces 1 and 180 forces 2, so the
			// front-camera swap above only lasts for orientations 0 and 90.
			if(mOrientation ==270){
				screenOri = 1;
			}else if(mOrientation ==180){
				screenOri=2;
			}
			// A null result means no faces, and the list is returned empty.
			FaceRect[] faces = tracker.trackNV21(data, screenOri);
			if (faces != null) {
				for (FaceRect rect : faces) {
					// rotateRect changes rect in place, so SuperIdFace wraps the already
					// transformed box and points.
					rotateRect(rect, mOrientation,mOpenedCamera);
					list.add(new SuperIdFace(rect));
				}
			}
		} else {
			DebugMode.debug("缺少权限！");
		}
		return list;
	}

	public void destroyCheck() {
		tracker = null;
	}

	/**
	 * Box and points are transformed in place by orientation. For 0 with the back camera, or any
	 * value other than 0, 90, 180 or 270, they stay unchanged. For 180 with the front camera, only
	 * the box moves. Front-camera results are then always mirrored.
	 */
	private void rotateRect(FaceRect rect, int mOrientation, int mOpenedCamera) {

		DebugMode.debug(">>>cameraInfo>>>"+mOrientation+">>>mOpenedCamera=>>>"+mOpenedCamera);
		if (mOrientation == 270) {
			rect.bound = com.selvito.androidapi.face.Utils.RotateDeg270(rect.bound, PIXEL_WIDTH,
					PIXEL_HEIGHT);
			for (int i = 0; i < rect.point.length; i++) {
				rect.point[i] = com.selvito.androidapi.face.Utils.RotateDeg270(rect.point[i], PIXEL_WIDTH,
						PIXEL_HEIGHT);
			}
		} else if (mOrientation == 180) {
			if (mOpenedCamera == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				rect.bound = Utils.roateDeg180(rect.bound, PIXEL_WIDTH,
						PIXEL_HEIGHT);
			} else {
				rect.bound = Utils.roteAfterDeg180(rect.bound, PIXEL_WIDTH,
						PIXEL_HEIGHT);
				for (int i = 0; i < rect.point.length; i++) {
					rect.point[i] = Utils.RoteDeg180(rect.point[i], PIXEL_WIDTH,
							PIXEL_HEIGHT);
				}
			}
		} else if (mOrientation == 0) {
			if (mOpenedCamera == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				rect.bound = Utils.roateDeg0(rect.bound, PIXEL_WIDTH,
						PIXEL_HEIGHT);
				for (int i = 0; i < rect.point.length; i++) {
					rect.point[i] = Utils.RotateDeg0(rect.point[i], PIXEL_WIDTH,
							PIXEL_HEIGHT);
				}
			}
		} else if (mOrientation == 90) {
			rect.bound = Utils.RotateDeg90(rect.bound, PIXEL_WIDTH,
					PIXEL_HEIGHT);
			for (int i = 0; i < rect.point.length; i++) {
				rect.point[i] = Utils.RotateDeg90(rect.point[i], PIXEL_WIDTH,
						PIXEL_HEIGHT);
			}
		}
		if (mOpenedCamera == Camera.CameraInfo.CAMERA_FACING_FRONT)
			mirrorRect(rect, mOrientation);
	}

	/**
	 * Flips the box vertically about 640: top 100 and bottom 300 become top 340 and bottom 540,
	 * with left and right kept. Point y flips about 480 for orientations 0 and 180, and about 640
	 * otherwise.
	 */
	private void mirrorRect(FaceRect rect, int mOrientation) {
		int top = rect.bound.top;
		rect.bound.top = PIXEL_WIDTH - rect.bound.bottom;
		rect.bound.bottom = PIXEL_WIDTH - top;
		int height = mOrientation == 0 || mOrientation == 180 ? PIXEL_HEIGHT
				: PIXEL_WIDTH;
		for (int i = 0; i < rect.point.length; i++) {
			rect.point[i].y = height - rect.point[i].y;
		}
	}
}
