/*
 * Tracks faces in NV21 camera frames through native libraries and turns the flat int array the
 * native tracker returns into FaceRect objects. The constructor fixes the frame size and sets up
 * native resources. Each trackNV21 call sends one frame with that size. finalize frees the native
 * side once, guarded by the initialized flag.
 */
package com.selvito.androidapi.face;

import android.graphics.Point;
import android.util.Log;

import com.fendetia.facesdk.soloader.SoDownloadManager;

/**
 * 多人脸检测实现
 */

public class MultiFaceTracker implements FaceTrackerBase {
    private boolean initialized = false;
    /**
     * Width and height are fixed at construction and passed with every frame, so each frame must
     * have this size.
     */
    private int width;
    private int height;
    private long nativeHandle;

    public MultiFaceTracker(int w, int h) {
        width = w;
        height = h;
        doInitResource();
        initialized = true;
    }

    @Override
    public FaceRect[] trackNV21(byte[] data, int angel) {

        // The rotation argument goes to the native format parameter, and a null result from native
        // is passed on as null.
        int[] faces = doTrackNV21Frame(data, width, height, angel);
        if (faces == null) {
            return null;
        }

        int num_face = faces[0];
        int num_point = faces[1];
        // per face: a raw block and a processed block, each 1 + 4 + 2 * num_point ints
        int cell_length = (5 + (num_point << 1)) << 1;
        // With num_point 2, cell_length is 18 and offset is 9. For face 0 the raw bound is at
        // indices 3 to 6 and raw points at 7 to 10. The processed bound is at 12 to 15 and
        // processed points at 16 to 19.
        int offset = cell_length / 2;
        FaceRect faceRect[] = new FaceRect[num_face];
        // raw data
        for (int i = 0; i < num_face; i++) {
            faceRect[i] = new FaceRect();
            faceRect[i].raw_bound.left = faces[i * cell_length + 1 + 2];
            faceRect[i].raw_bound.top = faces[i * cell_length + 1 + 3];
            faceRect[i].raw_bound.right = faces[i * cell_length + 1 + 4];
            faceRect[i].raw_bound.bottom = faces[i * cell_length + 1 + 5];
            faceRect[i].raw_point = new Point[num_point];
            for (int j = 0; j < num_point; j++) {
                faceRect[i].raw_point[j] = new Point(
                        faces[i * cell_length + 2 + 5 + j * 2],
                        faces[i * cell_length + 2 + 5 + j * 2 + 1]
                );
            }

            // The processed block starts offset ints after the raw one and is read with the same
            // layout.
            faceRect[i].bound.left = faces[i * cell_length + offset + 1 + 2];
            faceRect[i].bound.top = faces[i * cell_length + offset + 2 + 2];
            faceRect[i].bound.right = faces[i * cell_length + offset + 3 + 2];
            faceRect[i].bound.bottom = faces[i * cell_length + offset + 4 + 2];
            faceRect[i].point = new Point[num_point];
            for (int j = 0; j < num_point; j++) {
                faceRect[i].point[j] = new Point(
                        faces[i * cell_length + 2 + 5 + offset + j * 2],
                        faces[i * cell_length + 2 + 5 + offset + j * 2 + 1]
                );
            }
        }

        return faceRect;
    }

    @Override
    protected void finalize()
    {
        Log.d("MultiFaceTracker", "destory");
        // The flag keeps native teardown to a single call.
        if (initialized) {
            doDestroy();
            initialized = false;
        }
    }
    @Override
    public native NativeImageBuffer getPreprocessesBuffer();

    private native boolean doInitResource();

    private native void doDestroy();

    private native int[] doTrackNV21Frame(byte[] input, int width, int height, int format);

    static {
        // The libraries load from the system library path first. If that fails, both load from the
        // SoDownloadManager directory instead.
        try {
            System.loadLibrary("facesdk");
            System.loadLibrary("face-jni");
        } catch (UnsatisfiedLinkError err) {
            System.load(SoDownloadManager.mFilePath + "/libfacesdk.so");
            System.load(SoDownloadManager.mFilePath + "/libface-jni.so");
        }
    }
}
