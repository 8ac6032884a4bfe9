/*
 * Keeps one session record per application in a lazily created singleton. addEvent appends event
 * codes in order, and the other add methods overwrite single values, all under the instance lock.
 * uploadAnalytics turns the record into key/value pairs for HttpRequest, resets every field to its
 * unset state and only then posts, so anything added while the request runs starts a fresh record.
 * A record with no events is not sent and not cleared, so values set without an event wait for the
 * next upload.
 */
package com.fendetia.facesdk.analytics;

import android.content.Context;

import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.net.HttpRequest;
import com.fendetia.facesdk.net.framework.base.Request;

import org.json.JSONArray;

/**
 * What a user went through in one session: the event codes in order and a few measured values.
 * One instance per application; uploadAnalytics sends what was recorded and starts afresh.
 */
public class ExperientialAnalytics {

	private static ExperientialAnalytics instance;

	private Context mContext;
	private JSONArray events = new JSONArray();
	private String resourceId;
	private String livenessScore;
	/**
	 * -1 means not set; text turns it into null in the upload, as it does for the two times below.
	 */
	private int isPhoneFromToken = -1;
	private int loginPhoneClear = -1;
	private int registPhoneClear = -1;
	private long smsBtnTime = -1;
	private long smsNetTime = -1;

	public static synchronized ExperientialAnalytics getAnalyticsInstance(Context context) {
		if (instance == null) {
			// The application context is kept, so the singleton does not hold on to whichever
			// activity asked for it first.
			instance = new ExperientialAnalytics(context.getApplicationContext());
		}
		return instance;
	}

	private ExperientialAnalytics(Context context) {
		mContext = context;
	}

	public synchronized void addEvent(String event) {
		events.put(event);
	}

	public synchronized void addResourceid(String resourceId) {
		this.resourceId = resourceId;
	}

	public synchronized void addIsPhoneFromToken(int value) {
		isPhoneFromToken = value;
	}

	public synchronized void addLoginPhoneClear(int value) {
		loginPhoneClear = value;
	}

	public synchronized void addRegistPhoneClear(int value) {
		registPhoneClear = value;
	}

	public synchronized void addSMSBtnTime(long time) {
		smsBtnTime = time;
	}

	public synchronized void addSMSNetTime(long time) {
		smsNetTime = time;
	}

	public synchronized void addLivenessScore(String score) {
		livenessScore = score;
	}

	/**
	 * Posts the session's record to ACTION_ANALYTICS and clears it. Values never set are left out;
	 * with no events recorded nothing is sent.
	 */
	public synchronized void uploadAnalytics() {
		if (events.length() == 0) return;
		// The array alternates key and value; for example, smsBtnTime 1500 is sent as "1500", and
		// an unset -1 is sent as null.
		String[] params = { SDKConfig.KEY_APPTOKEN, Cache.getCached(mContext, SDKConfig.KEY_APPTOKEN),
				SDKConfig.KEY_DEVICEID, SuperIDUtils.getSidDeviceID(mContext),
				SDKConfig.KEY_SDKVERSION, SDKConfig.SDKVERSION,
				SDKConfig.KEY_EVENTS, events.toString(),
				SDKConfig.KEY_RESOURCEID, resourceId,
				"is_phone_from_token", text(isPhoneFromToken),
				"login_phone_clear", text(loginPhoneClear),
				"regist_phone_clear", text(registPhoneClear),
				"sms_btn_time", text(smsBtnTime),
				"sms_net_time", text(smsNetTime),
				"liveness_score", livenessScore };
		// The record is cleared before the request, so the next session starts empty even if
		// sending fails; nothing here retries.
		events = new JSONArray();
		resourceId = null;
		livenessScore = null;
		isPhoneFromToken = loginPhoneClear = registPhoneClear = -1;
		smsBtnTime = smsNetTime = -1;
		// Both callbacks are null, so the answer is never examined and a lost upload goes
		// unnoticed.
		new HttpRequest(mContext, Request.HttpMethod.POST, SDKConfig.ACTION_ANALYTICS, null, null, null, null, params);
	}

	private static String text(long value) {
		// Any negative value counts as unset, not just -1.
		return value < 0 ? null : String.valueOf(value);
	}
}
