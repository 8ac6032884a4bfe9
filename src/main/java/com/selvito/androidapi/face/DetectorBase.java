package com.selvito.androidapi.face;

import android.graphics.Bitmap;

/**
 * A detector that finds faces in a still bitmap.
 */
public interface DetectorBase {
    FaceRect[] detectARGB(Bitmap bitmap);
    FaceRect[] detectGray(Bitmap bitmap);
}
