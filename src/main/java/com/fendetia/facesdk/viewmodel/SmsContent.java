/*
 * Watches the SMS content provider and fills the given EditText with the digits of the newest
 * unread message from SDKConfig.SMSNUM. It also reports two elapsed times to
 * ExperientialAnalytics. The owner must register it for changes and call the two start-time
 * setters before a message arrives. Otherwise a start field stays 0, and the reported time is the
 * whole current timestamp.
 */
package com.fendetia.facesdk.viewmodel;

import android.app.Activity;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;

import com.fendetia.facesdk.analytics.ExperientialAnalytics;
import com.fendetia.facesdk.common.SDKConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsContent extends ContentObserver {
	public static final String SMS_URI_INBOX = "content://sms/inbox";
	private Activity activity = null;
	private String code = "";
	private EditText codeInput = null;
	/**
	 * Start times in milliseconds, set by the two setters and measured against endTime when a code
	 * is filled in.
	 */
	private long btnStartTime;
	private long netStartTime;
	private long endTime;

	public SmsContent(Activity activity, Handler handler, EditText input) {
		super(handler);
		this.activity = activity;
		this.codeInput = input;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Uri inboxUri = Uri.parse(SMS_URI_INBOX);
		// Matches only unread rows from the configured sender, newest first, so the first row is
		// the latest unread message.
		Cursor cursor = activity.managedQuery(inboxUri, new String[] { "_id", "address", "body", "read" },
				"address=? and read=?", new String[] { SDKConfig.SMSNUM, "0" }, "date desc");
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				String smsbody = cursor.getString(cursor.getColumnIndex("body"));
				// Removes every non-digit, so all digits in the body are joined together; for
				// example, "Code 4821, 5 min" gives "48215".
				Pattern p = Pattern.compile("[^0-9]");
				Matcher m = p.matcher(smsbody);
				ContentValues values = new ContentValues();
				values.put("read", "1");
				code = m.replaceAll("").trim();
				// The EditText and analytics are touched only while the activity is not finishing.
				if (activity != null && !activity.isFinishing()) {
					codeInput.setText(code);
					endTime = System.currentTimeMillis();
					ExperientialAnalytics.getAnalyticsInstance(activity).addSMSBtnTime(endTime - btnStartTime);
					ExperientialAnalytics.getAnalyticsInstance(activity).addSMSNetTime(endTime - netStartTime);
				}
			}
		}
	}

	public void setSMSBtnStarTime() {
		btnStartTime = System.currentTimeMillis();
	}

	public void setSMSNetStarTime() {
		netStartTime = System.currentTimeMillis();
	}
}
