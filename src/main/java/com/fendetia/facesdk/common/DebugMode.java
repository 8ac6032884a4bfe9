/*
 * Logs messages under one fixed tag at four Android log levels, each call skipped while isshow is
 * false.
 */
package com.fendetia.facesdk.common;

import android.util.Log;

/**
 * 工具类 调试模式
 */
public class DebugMode {
	
	
	/**
	 * Public and mutable, so any code can silence all logging here at runtime.
	 */
	public static boolean isshow = true;
	
	/** 调试TAG */
	private static final String TAG = "SuperID";
	

	public static void error(String exception) {
		if(isshow){
			Log.e(TAG, exception);
		}
	}

	public static void warn(String exception) {
		if(isshow){
			Log.w(TAG, exception);
		}
	}

	public static void debug(String exception) {
		if(isshow){
			Log.d(TAG, exception);
		}
	}

	public static void info(String exception) {
		if(isshow){
			Log.i(TAG, exception);
		}
	}
}
