/*
 * Holds one app's display and lock data: icon, name, package name, lock state, one of the TYPE_
 * category codes and a special-app flag. It is a plain mutable bean with no validation. Every
 * field keeps its Java default (null, false or 0) until a setter runs, so an unset type reads as
 * TYPE_ADVANCE.
 */
package com.syrivik.WhatsappLock.domain;

import android.graphics.drawable.Drawable;

/**
 * App Info bean
 */
public class AppInfo {

	// icon
	private Drawable mIcon;
	// app name
	private String   mAppName;
	// app package name
	private String   mPackName;
	// app lock state
	private boolean  mIsLocked;
	// app lock type
	private int      mAppType;
	// special apps
	private boolean  mIsSpecialApp;
	
	// app types.
	public static final int TYPE_ADVANCE = 0;
	public static final int TYPE_SYSTEM  = 1;
	public static final int TYPE_NORMAL  = 2;
	

	/**
	 *  set if the app is special app
	 * @param specialApp
	 */
	public void setIsSpecialApp(boolean specialApp) {
		this.mIsSpecialApp = specialApp;
	}
	
	/**
	 * @return if the app is special
	 */
	public boolean isSpecialApp() {
		return mIsSpecialApp;
	}
	
	/**
	 * @return get app icon
	 */
	public Drawable getIcon() {
		return mIcon;
	}

	/**
	 * @param param set app icon
	 */
	public void setIcon(Drawable param) {
		mIcon = param;
	}

	/**
	 * @return {@link AppInfo#mAppName}
	 */
	public String getAppName() {
		return mAppName;
	}

	/**
	 * @param appName {@link AppInfo#mAppName} 
	 */
	public void setAppName(String appName) {
		mAppName = appName;
	}

	/**
	 * @return {@link AppInfo#mPackName}
	 */
	public String getPackName() {
		return mPackName;
	}

	/**
	 * @param packName {@link AppInfo#mPackName}
	 */
	public void setPackName(String packName) {
		mPackName = packName;
	}

	/**
	 * @return {@link AppInfo#mIsLocked}
	 */
	public boolean isAppLocked() {
		return mIsLocked;
	}

	/**
	 * @param appLocked {@link AppInfo#mIsLocked}
	 */
	public void setAppLockState(boolean appLocked) {
		// Only records the flag; nothing here writes to the locked_apps table, so this value and
		// the stored lock state can differ.
		mIsLocked = appLocked;
	}
	
	/** 
	 * @param type {@link AppInfo#mAppType}
	 */
	public void setAppType(int type) {
		// Any int is accepted; values outside 0 to 2 match none of the TYPE_ constants.
		mAppType = type;
	}
	
	/**
	 * @return {@link AppInfo#mAppType}
	 */
	public int getAppType() {
		return mAppType;
	}
	
}
