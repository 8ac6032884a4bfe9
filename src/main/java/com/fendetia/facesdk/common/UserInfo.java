/*
 * Process-wide holder of the current user's name, token, avatar, uid, info and phone as public
 * strings; clean resets every field to empty.
 */
package com.fendetia.facesdk.common;

public class UserInfo {
	private static UserInfo m_instance = new UserInfo();
	public String mName;
	public String mAppToken;
	public String mAvatar;
	public String mAppUid;
	public String mUserInfo;
	public String mAppPhone;

	public static UserInfo getInstance() {
		return m_instance;
	}

	private UserInfo() {
		clean();
	}

	public void clean() {
		mName = "";
		mAppToken = "";
		mAvatar = "";
		mAppUid = "";
		mUserInfo = "";
		mAppPhone = "";
	}
}
