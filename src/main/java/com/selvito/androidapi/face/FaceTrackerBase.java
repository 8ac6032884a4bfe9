/*
 * Contract for trackers that turn NV21 frames into face rectangles.
 */
package com.selvito.androidapi.face;

public interface FaceTrackerBase {
    FaceRect[] trackNV21(byte[] data, int angel);
    NativeImageBuffer getPreprocessesBuffer();
}
