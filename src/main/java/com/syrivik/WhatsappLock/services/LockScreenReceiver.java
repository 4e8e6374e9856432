/*
 * Once registered at runtime, it receives screen on and off broadcasts. On screen off it clears
 * all activities tracked by LOCK_SCREEN_MANAGER, unless an app lock is in progress or the first
 * start is not yet finished. isRegisterReceiver makes repeated register or unregister calls do
 * nothing. The context used to register is kept for the matching unregister.
 */
package com.syrivik.WhatsappLock.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import com.syrivik.WhatsappLock.WhatsAppLockApplication;

public class LockScreenReceiver extends BroadcastReceiver {
	
	private static final String TAG = "LockScreenReceiver";
	private boolean isRegisterReceiver = false;
	private Context mContext = null;

	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		SharedPreferences sp = context.getSharedPreferences(WhatsAppLockApplication.APP_PREFERENCES,  Context.MODE_PRIVATE);
		boolean isFirstStart = sp.getBoolean(WhatsAppLockApplication.SP_IS_FIRST_START, true);
		// Screen-on broadcasts are registered for but have no effect here.
		if(action.equals(Intent.ACTION_SCREEN_OFF) && !WhatsAppLockApplication.mIsLockingApp && !isFirstStart) {
			Log.i(LockScreenReceiver.class.toString(), "Pop All Activities");
			WhatsAppLockApplication.LOCK_SCREEN_MANAGER.popAllActivities();		
		}
	}

	public void registerScreenActionReceiver(Context context) {
		if (!isRegisterReceiver) {
			isRegisterReceiver = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			mContext = context;
			mContext.registerReceiver(this, filter);
		}
	}
	
	/**
	 * Calling this before registering does nothing, so mContext is never dereferenced while it is
	 * null.
	 */
	public void unRegisterScreenActionReceiver() {
		if (isRegisterReceiver) {
			isRegisterReceiver = false;
			mContext.unregisterReceiver(this);
			mContext = null;
		}
	}
	
}
