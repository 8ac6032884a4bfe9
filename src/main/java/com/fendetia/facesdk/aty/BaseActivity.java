/*
 * Base class for the SDK's activities. onCreate applies the orientation configured in SuperID and
 * calls initData before any view exists. It then inflates getContentLayoutId, sets up analytics
 * and the crash handler, and calls initView and then initActions. A layout id of 0 throws
 * IllegalArgumentException. finish turns off crash catching, and onPause asks SuperID to upload
 * data.
 */
package com.fendetia.facesdk.aty;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.fendetia.facesdk.SuperID;
import com.fendetia.facesdk.analytics.CrashHandler;
import com.fendetia.facesdk.analytics.ExperientialAnalytics;
import com.fendetia.facesdk.common.MResource;

/**
 *
 * SuperID 所有 Activity 的基类
 * */
public abstract class BaseActivity extends Activity {

	protected CrashHandler mCrashHandler;
	protected Bundle savedInstanceState;

	public Context mContext;
	public ExperientialAnalytics mEAnalytics;
	/**
	 * Subclasses can set this to false to skip the orientation override in onCreate.
	 */
	public boolean isSet = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		// A setting of 1 forces portrait when the screen is currently landscape, and 2 forces
		// landscape when it is portrait; any other combination leaves the orientation unchanged.
		if (isSet) {
			if (isLand()) {
				if (SuperID.getInstance().getOrientation() == 1) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			} else {
				if (SuperID.getInstance().getOrientation() == 2) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}
		}
		mContext = getApplicationContext();
		initData();

		if (getContentLayoutId() != 0) {

			setContentView(getContentLayoutId());

			mEAnalytics = ExperientialAnalytics.getAnalyticsInstance(getApplicationContext());

			// The two constants never match, so this branch always runs and crash catching is on
			// until finish.
			if(!"v1".equals("test")) {
				mCrashHandler = CrashHandler.getInstance();
				mCrashHandler.init(getApplicationContext());
				mCrashHandler.mIsCatch = true;
			}

			initView();
			initActions();

		} else {
			throw new IllegalArgumentException(
					"You must return a right contentView layout resource Id");
		}

	}

	/**
	 * 加载布局
	 * */
	protected abstract int getContentLayoutId();

	/**
	 * 初始化所有控件
	 * */
	protected abstract void initView();

	/**
	 * 初始化传递过来的参数和分配基础数据
	 * */
	protected abstract void initData();

	/**
	 * 初始化事件
	 * */
	protected abstract void initActions();


	@Override
	public void finish() {
		CrashHandler.getInstance().mIsCatch = false;
		super.finish();
	}

	@Override
	protected void onPause() {
		SuperID.requestUploadData(this);
		super.onPause();
	}

	/**
	 * Resolves the view id from a resource name through MResource.getId.
	 */
	protected View findViewById(String resName) {
		return findViewById(MResource.getId(this, resName));
	}

	protected boolean isLand() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? true
				: false;
	}


}
