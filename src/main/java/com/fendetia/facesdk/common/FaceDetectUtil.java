/*
 * Wraps a face tracker built for 640x480 NV21 frames in a lazily created singleton, turns the
 * boxes it finds into SuperIdFace objects, and maps boxes between camera-frame and display
 * orientations. checkFace passes a frame to the tracker with a direction code taken from the
 * display angle. drawFace rotates a face in place and then draws corner brackets on a canvas.
 * savePosition and saveGroupPosition map a box into display coordinates and store it in the cache
 * or in a JSON array. The static tracker and instance, and the executor, are shared state that
 * onDestory clears under the lock; the next getInstance call rebuilds them.
 */
package com.fendetia.facesdk.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;

import com.selvito.androidapi.face.FaceRect;
import com.selvito.androidapi.face.FaceTrackerBase;
import com.selvito.androidapi.face.Multitrack;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 人脸相关方法
 */

public class FaceDetectUtil {

    /**
     * Shared singleton; onDestory sets it back to null.
     */
    private static FaceDetectUtil instance;
    /**
     * Static and shared by all callers; while it is null, checkFace returns an empty list.
     */
    private static FaceTrackerBase tracker = null;
    /**
     * Guards getInstance and onDestory, so a rebuild and a teardown cannot interleave.
     */
    private static final Object lock = new Object();
    /**
     * Each new instance creates its own single-thread executor; onDestory shuts it down and nulls
     * the field, so an old reference then gets null from getSingleService.
     */
    private ExecutorService singleService;

    /**
     * Also rebuilds when the tracker was cleared by onDestory, which creates a new Multitrack and
     * a new single-thread executor. The lock, which onDestory takes too, covers the return.
     */
    public static FaceDetectUtil getInstance() {
        synchronized (lock) {
            if (FaceDetectUtil.instance == null || tracker == null) {
                FaceDetectUtil.instance = new FaceDetectUtil();
            }
            return FaceDetectUtil.instance;
        }
    }

    /**
     * Replaces the static tracker on every construction; the 640x480 size matches the frame sizes
     * hard-coded in the rotation and clamping code below.
     */
    private FaceDetectUtil() {
        FaceDetectUtil.tracker = new Multitrack(640, 480);
        singleService = Executors.newSingleThreadExecutor();

    }
    public ExecutorService getSingleService(){
        return singleService;
    }

    /**
     * 检查是否有人脸
     */
    public ArrayList<SuperIdFace> checkFace(byte[] data, int cameraId, int angle, int roteAngle) {

        // The result is never null; it is empty when the tracker has been cleared or nothing was
        // found.
        ArrayList<SuperIdFace> faces = new ArrayList<>();
        faces.clear();
        // Read once: onDestory may clear the field on another thread while this frame is checked.
        FaceTrackerBase tracker = FaceDetectUtil.tracker;
        if (tracker != null) {

            // Starts from roteAngle; for the front camera an odd value has bit 1 flipped, e.g. 1
            // becomes 3 and 3 becomes 1. Any angle of 0, 90, 180 or 270 then overrides this, so
            // roteAngle only decides the direction for other angles.
            int direction = roteAngle;
            // 是否前置摄像头
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT && (roteAngle & 0x01) == 1) {
                direction ^= 0x2;
            }
            // The display angle maps to the tracker direction code as 0→0, 270→1, 180→2 and 90→3.
            if (angle == 90) {
                direction = 0x3;
            } else if (angle == 0) {
                direction = 0x0;
            } else if (angle == 270) {
                direction = 0x1;
            } else if (angle == 180) {
                direction = 0x2;
            }
            // The tracker may return null, which leaves the list empty.
            FaceRect[] rects = tracker.trackNV21(data, direction); // 返回检测到的人脸框
            if (rects != null) {
                for (FaceRect rect : rects) {
                    faces.add(new SuperIdFace(rect));

                }
            }

        }

        return faces;
    }

    /**
     * rotateFace changes the passed face in place, so drawing the same object twice rotates it
     * twice. isHdpi chooses a 640x480 reference frame for scaling, otherwise 480x640.
     */
    public void drawFace(Canvas canvas, SuperIdFace rect, int cameraId, int angle, boolean isHdpi) {
        rotateFace(rect, angle, cameraId);
        if (isHdpi) {
            drawFaceCorners(canvas, rect, 640, 480);
        } else {
            drawFaceCorners(canvas, rect, 480, 640);
        }
    }

    /**
     * 画人脸轮廓
     */
    private void drawFaceCorners(Canvas canvas, SuperIdFace face, int refWidth, int refHeight) {
        // With a null canvas nothing is drawn, but drawFace has already rotated the face.
        if (canvas == null) {
            return;
        }
        int canvasHeight = canvas.getHeight();
        int canvasWidth = canvas.getWidth();
        // These ratios scale frame coordinates to canvas pixels; e.g. a 1080-pixel-wide canvas
        // with a 480 reference width gives 2.25.
        float widthRatio = (float) canvasWidth / (float) refWidth;
        float heightRatio = (float) canvasHeight / (float) refHeight;
        int lineSpace = 35;
        Paint paint = new Paint();
        paint.setTextSize(lineSpace);
        paint.setColor(Color.rgb(255, 203, 15));
        // radius is one eighth of the face height in frame pixels, not scaled; it sets both the
        // bracket length and the outward offset. Stroke width is radius/8 with a floor of 2: a
        // height of 200 gives radius 25 and stroke 3, and a height of 100 gives radius 12 and
        // stroke 2.
        int radius = (face.face.bottom - face.face.top) / 8;
        if (radius / 8 >= 2) {
            paint.setStrokeWidth(radius / 8);
        } else {
            paint.setStrokeWidth(2);
        }
        // Each edge is pushed outward by radius from the scaled box, so the brackets sit just
        // outside the face.
        float leftLineX = face.face.left * widthRatio - radius;
        float rightLineX = face.face.right * widthRatio + radius;
        float topLineY = face.face.top * heightRatio - radius;
        float bottomLineY = face.face.bottom * heightRatio + radius;
        // Each pair of lines draws one L-shaped corner, a vertical and a horizontal stroke from
        // the same point: bottom-left, bottom-right, top-left, then top-right.
        canvas.drawLine(leftLineX, bottomLineY, leftLineX, bottomLineY - radius, paint);
        canvas.drawLine(leftLineX, bottomLineY, leftLineX + radius, bottomLineY, paint);
        canvas.drawLine(rightLineX, bottomLineY, rightLineX, bottomLineY - radius, paint);
        canvas.drawLine(rightLineX, bottomLineY, rightLineX - radius, bottomLineY, paint);
        canvas.drawLine(leftLineX, topLineY, leftLineX, topLineY + radius, paint);
        canvas.drawLine(leftLineX, topLineY, leftLineX + radius, topLineY, paint);
        canvas.drawLine(rightLineX, topLineY, rightLineX, topLineY + radius, paint);
        canvas.drawLine(rightLineX, topLineY, rightLineX - radius, topLineY, paint);
    }


    /**
     * Angle 270 uses the rotation helpers from the tracker library; the other angles use the Utils
     * class in this package. At 180 with the front camera only the box is rotated, not the
     * landmark points. At 0 with the back camera, and at any other angle, the face is left as it
     * is.
     */
    private void rotateFace(SuperIdFace face, int angle, int cameraid) {
        if (angle == 270) {
            face.face = com.selvito.androidapi.face.Utils.RotateDeg270(face.face, 640, 480);
            for (int j = 0; j < face.facePoints.length; j++) {
                face.facePoints[j] = com.selvito.androidapi.face.Utils.RotateDeg270(face.facePoints[j], 640, 480);
            }
        } else if (angle == 180) {
            if (cameraid == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                face.face = Utils.roateDeg180(face.face, 640, 480);
            } else {
                face.face = Utils.roteAfterDeg180(face.face, 640, 480);
                for (int j = 0; j < face.facePoints.length; j++) {
                    face.facePoints[j] = Utils.RoteDeg180(face.facePoints[j], 640, 480);
                }
            }
        } else if (angle == 0) {
            if (cameraid == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                face.face = Utils.roateDeg0(face.face, 640, 480);
                for (int j = 0; j < face.facePoints.length; j++) {
                    face.facePoints[j] = Utils.RotateDeg0(face.facePoints[j], 640, 480);
                }
            }
        } else if (angle == 90) {
            face.face = Utils.RotateDeg90(face.face, 640, 480);
            for (int j = 0; j < face.facePoints.length; j++) {
                face.facePoints[j] = Utils.RotateDeg90(face.facePoints[j], 640, 480);
            }
        }

        // The front camera is flipped after any rotation, at every angle, including angles that
        // had no rotation above.
        if (cameraid == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // 前置摄像头
            flipFaceVertically(face, angle);
        }
    }

    /**
     * 上下镜像翻转
     */
    private void flipFaceVertically(SuperIdFace face, int angle) {
        // The box is flipped against 640 at every angle; e.g. top 100 and bottom 300 become 340
        // and 540. Landmark y values are flipped against 480 at 0 and 180 and against 640
        // otherwise.
        int tempTop = face.face.top;
        face.face.top = 640 - face.face.bottom;
        face.face.bottom = 640 - tempTop;
        int height = angle == 0 || angle == 180 ? 480 : 640;
        for (int j = 0; j < face.facePoints.length; j++) {
            face.facePoints[j].y = height - face.facePoints[j].y;
        }
    }

    /**
     * Display orientation becomes a rotation in degrees: 90 gives 90 for the front camera and -90
     * for the back, 270 gives the opposite, 180 stays 180, and anything else gives 0.
     */
    public int getAngle(int angle, boolean isFront) {
        DebugMode.debug(">>>>cameraDisplayOrientation>>>>" + angle);
        switch (angle) {
            case 0:
                return 0;
            case 90:
                return isFront ? 90 : -90;
            case 180:
                return 180;
            case 270:
                return isFront ? -90 : 90;
            default:
                return 0;
        }
    }

    /**
     * Maps the box into display coordinates and appends {top, bottom, left, right} to the array;
     * an angle outside 0, 90, 180 and 270 appends all zeros. Example at 90 with the front camera:
     * left 100, right 200, top 50, bottom 150 gives left 50, right 150, top 440, bottom 540. With
     * the back camera at 90 the axes are only swapped.
     */
    public void saveGroupPosition(Rect face, JSONArray array, int angle, boolean isFront) {
        JSONObject jsonObject = new JSONObject();
        int top = 0, buttom = 0, left = 0, right = 0;

        switch (angle) {
            case 0:
                // 不需交换
                top = face.top;
                buttom = face.bottom;
                left = face.left;
                right = face.right;
                break;
            case 90:

                if (isFront) {
                    left = face.top;
                    buttom = 640 - face.left;
                    right = face.bottom;
                    top = 640 - face.right;
                } else {
                    left = face.top;
                    buttom = face.right;
                    right = face.bottom;
                    top = face.left;
                }
                break;
            case 180:
                top = 480 - face.bottom;
                buttom = 480 - face.top;
                left = 640 - face.right;
                right = 640 - face.left;
                break;
            case 270:
                if (isFront) {
                    left = face.top;
                    buttom = face.right;
                    right = face.bottom;
                    top = face.left;
                } else {
                    left = face.top;
                    buttom = 640 - face.left;
                    right = face.bottom;
                    top = 640 - face.right;
                }
                break;
        }
        // On a JSONException the error is only logged and nothing is appended.
        try {
            jsonObject.put("top", top);
            jsonObject.put("bottom", buttom);
            jsonObject.put("left", left);
            jsonObject.put("right", right);
            array.put(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clamps to the frame as rotated: top and left to at least 0, bottom and right to its last row
     * and column (640 wide and 480 high at angle 0 and 180, 480 wide and 640 high at 90 and 270).
     * "position" is always written; the four int keys are written only when isRecognize is true.
     */
    public void savePosition(Context context, SuperIdFace face, int cameraid, int angle, boolean isRecognize) {
        // Rotation works on a copy, so face.face stays unchanged.
        Rect rotated = rotateRect(new Rect(face.face.left, face.face.top, face.face.right, face.face.bottom), cameraid, angle);
        int left = rotated.left;
        int top = rotated.top;
        int bottom = rotated.bottom;
        int right = rotated.right;
        if (top < 0) {
            top = 0;
        }
        int width = (angle % 180 == 0) ? 640 : 480;
        int height = (angle % 180 == 0) ? 480 : 640;
        if (bottom >= height) {
            bottom = height - 1;
        }
        if (left < 0) {
            left = 0;
        }
        if (right >= width) {
            right = width - 1;
        }
        DebugMode.debug(">>>>top>>>>>>" + top + ">>left>>>" + left + ">>>right>>>" + right + ">>bottom>>>>>" + bottom);

        // The position JSON is built by string concatenation from the clamped ints.
        Cache.saveCached(context, SDKConfig.KEY_POSITION, "{\"top\":" + top + ", \"left\":" + left + ", \"right\":" + right + ", \"bottom\":" + bottom + "}");
        if (isRecognize) {
            Cache.saveIntCached(context, "facerect_top", top);
            Cache.saveIntCached(context, "facerect_bottom", bottom);
            Cache.saveIntCached(context, "facerect_left", left);
            Cache.saveIntCached(context, "facerect_right", right);
        }
    }

    /**
     * Same mapping as saveGroupPosition, except that the back camera at 90 also mirrors
     * horizontally: top 50, bottom 150, left 100, right 200 gives left 330, right 430, top 100,
     * bottom 200. An unlisted angle returns Rect(0, 0, 0, 0).
     */
    private Rect rotateRect(Rect face, int cameraid, int angle) {
        int top = 0, buttom = 0, left = 0, right = 0;
        switch (angle) {
            case 0:
                // 不需交换
                top = face.top;
                buttom = face.bottom;
                left = face.left;
                right = face.right;
                break;
            case 90:

                if (cameraid == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    left = face.top;
                    buttom = 640 - face.left;
                    right = face.bottom;
                    top = 640 - face.right;
                } else {
                    left = 480 - face.bottom;
                    buttom = face.right;
                    right = 480 - face.top;
                    top = face.left;
                }
                break;
            case 180:
                top = 480 - face.bottom;
                buttom = 480 - face.top;
                left = 640 - face.right;
                right = 640 - face.left;
                break;
            case 270:
                if (cameraid == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    left = face.top;
                    buttom = face.right;
                    right = face.bottom;
                    top = face.left;
                } else {
                    left = face.top;
                    buttom = 640 - face.left;
                    right = face.bottom;
                    top = 640 - face.right;
                }
                break;
        }
        return new Rect(left, top, right, buttom);
    }

    /**
     * The tracker is cleared first, so a concurrent checkFace that has not yet read it returns an
     * empty list. shutdown lets queued tasks finish but rejects new ones.
     */
    public void onDestory() {
        synchronized (lock) {
            tracker = null;
            singleService.shutdown();
            singleService = null;
            instance = null;
        }
    }
}
