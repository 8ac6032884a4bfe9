package com.selvito.androidapi.face;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * One face found by a tracker or detector. bound and point are the final values, raw_bound and
 * raw_point what the engine found before its own processing.
 */
public class FaceRect {
	/**
	 * The engine's pose index is the ordinal.
	 */
	public enum FacePose {
		UNKNOWN, FRONTAL
	}

	public Rect bound = new Rect();
	public Rect raw_bound = new Rect();
	public Point[] point;
	public Point[] raw_point;
	public int id;
	public FacePose facePos;
	public float score;
}
