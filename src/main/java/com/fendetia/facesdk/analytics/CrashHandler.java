package com.fendetia.facesdk.analytics;

import android.content.Context;
import android.os.Build;

import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.SDKConfig;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records an uncaught exception while an SDK page is shown (mIsCatch). The record is kept in the
 * cache, because the process ends with the crash; SuperID.requestUploadData sends it later.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;

	public boolean mIsCatch = false;
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	private CrashHandler() {
	}

	public void init(Context context) {
		mContext = context.getApplicationContext();
		// Installed once; the handler found before is the one the exception is handed on to.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (mIsCatch && mContext != null) {
			StringWriter log = new StringWriter();
			ex.printStackTrace(new PrintWriter(log));
			JSONObject others = new JSONObject();
			try {
				others.put("thread", thread.getName());
				others.put(SDKConfig.KEY_DEVICENAME, Build.MODEL);
				others.put(SDKConfig.KEY_OSVERSION, Build.VERSION.RELEASE);
				others.put(SDKConfig.KEY_SDKVERSION, SDKConfig.SDKVERSION);
				others.put(SDKConfig.KEY_DATE, System.currentTimeMillis() / 1000);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Cache.saveCached(mContext, "crash_log", log.toString(), "crash_others", others.toString());
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
