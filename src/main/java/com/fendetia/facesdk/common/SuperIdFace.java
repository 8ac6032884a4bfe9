/*
 * Holds one detected face's landmark points, bounding Rect and id, taken by reference from a
 * FaceRect or from the given points and rect, where id stays 0.
 */
package com.fendetia.facesdk.common;

import android.graphics.Point;
import android.graphics.Rect;

import com.selvito.androidapi.face.FaceRect;

public class SuperIdFace {
    public Point[] facePoints;
    public Rect face = new Rect();
    public int id;

    public SuperIdFace(Point[] points, Rect rect) {
        facePoints = points;
        face = rect;
    }

    public SuperIdFace(FaceRect faceRect) {
        facePoints = faceRect.point;
        face = faceRect.bound;
        id = faceRect.id;
    }
}
