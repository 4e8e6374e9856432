/*
 * Runs as a background service that watches which app is in the foreground and opens an unlock
 * screen for apps on the locked list. A worker thread started in init polls every half second. It
 * checks mLockedApps, which LockedAppsObserver refreshes from LockedAppsDao, and mTempStopApps,
 * the packages exempted through the binder. Bound clients use the binder to exempt or re-protect a
 * package, switch between number and pattern unlock, and toggle the service state or the
 * persistent notification. Both toggles move the service into or out of the foreground.
 */
package com.syrivik.WhatsappLock.services;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.syrivik.WhatsappLock.R;
import com.syrivik.WhatsappLock.WhatsAppLockApplication;
import com.syrivik.WhatsappLock.activities.NumberActivity;
import com.syrivik.WhatsappLock.activities.PatternUnlockActivity;
import com.syrivik.WhatsappLock.db.dao.LockedAppsDao;
import com.syrivik.WhatsappLock.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LockGuardService extends Service {
	
	private KeyguardManager keyguardManager;
	/**
	 * Binder threads write this list and the guard thread reads it, so init creates it as a
	 * synchronized list.
	 */
	private List<String> mTempStopApps;
	private Intent mLockAppIntent;
	private LockedAppsDao mDao;
	private ActivityManager am;
	private List<String> mLockedApps;
	private NotificationManager mNotificationManager;
	/**
	 * The field is volatile so the guard thread sees the false written in onDestroy.
	 */
	private volatile boolean mIsGuarding;
	/**
	 * Holds the last foreground package other than this app; a change of that package clears all
	 * exemptions.
	 */
	private String mLastPackName;
	private boolean mIsServiceStart;
	private boolean mIsFirstSignIn;
	private boolean mIsAppearNotification;
	private int mUnlockMode;
	private LockedAppsObserver mObserver;
	
	private NotifyAidlService.Stub mBinder = new NotifyAidlService.Stub() {
		
		@Override
		public void callAppProtectStart(String packName) throws RemoteException {
			appProtectStart(packName);
		}
		
		@Override
		public void callAppProtectStop(String packName) throws RemoteException {
			appProtectStop(packName);
			
		}
		
		@Override
		public void notifyLockModeChange(int unlockMode) throws RemoteException {
			lockModeChange(unlockMode);
		}
		
		@Override
		public void notifyServiceStateChange(boolean isStartOn) throws RemoteException {
			serviceStateChange(isStartOn);
			notificationChange();
		}
		
		@Override
		public void notifyNotificationChange(boolean isAppear) throws RemoteException {
			mIsAppearNotification = isAppear;
			notificationChange();
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Removing a package that is not in the list does nothing, so repeated calls are harmless.
	 */
	public void appProtectStart(final String packName) {
		if (mTempStopApps.contains(packName)) {
			mTempStopApps.remove(packName);
		}
	}
	
	/**
	 * There is no duplicate check, and appProtectStart removes only one occurrence, so a package
	 * added twice stays exempt until the list is cleared.
	 */
	public void appProtectStop(final String packName) {
		mTempStopApps.add(packName);
	}
	
	/**
	 * The mode is persisted so init restores it after a restart. Values other than the number and
	 * pattern constants are stored but leave the lock intent's target class unchanged.
	 */
	public void lockModeChange(final int unLockMode) {
		mUnlockMode = unLockMode;
		getSharedPreferences(WhatsAppLockApplication.SERVICE_PREFERENCES, Context.MODE_PRIVATE)
			.edit()
			.putInt(WhatsAppLockApplication.SP_UNLOCK_MODE, mUnlockMode)
			.commit();
	}
	
	public void serviceStateChange(final boolean isStartOn) {
		mIsServiceStart = isStartOn;
		getSharedPreferences(WhatsAppLockApplication.SERVICE_PREFERENCES, Context.MODE_PRIVATE)
			.edit()
			.putBoolean(WhatsAppLockApplication.SP_IS_SERVICE_ON, isStartOn)
			.commit();
	}
	
	public void notificationChange() {
		// The service shows the notification and runs in the foreground only when both the
		// notification setting and the service state are on; otherwise it cancels the notification
		// and drops foreground status.
		if(mIsAppearNotification && mIsServiceStart) {
        	Notification notification = CommonUtils.generateNotification(this,R.string.notification_content,R.string.notification_title);
    		mNotificationManager.notify(R.id.notification_id,notification);
    		startForeground(R.id.notification_id,notification);			
		}		
		else {
    		mNotificationManager.cancel(R.id.notification_id);
    		stopForeground(true);
		}		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		init();
		// notificationChange needs mNotificationManager, so the manager must be fetched before the
		// call below.
		mIsAppearNotification = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("AppearNotification", false);
		mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notificationChange();
	}
	
	private void init() {
		mObserver = new LockedAppsObserver(new Handler());
		getContentResolver().registerContentObserver(
				Uri.parse("content://com.aries.APPS.provider"), true, mObserver);
		mDao = new LockedAppsDao(this);
		mTempStopApps = Collections.synchronizedList(new ArrayList<String>());
		mIsGuarding = true;
		mLastPackName = "";
		
		SharedPreferences preferences = getSharedPreferences(WhatsAppLockApplication.SERVICE_PREFERENCES, Context.MODE_PRIVATE);
		// When nothing is stored, the defaults are number unlock, service on and first start true.
		mUnlockMode = preferences.getInt(WhatsAppLockApplication.SP_UNLOCK_MODE, WhatsAppLockApplication.UNLOCK_MODE_NUMBER);
		mIsServiceStart = preferences.getBoolean(WhatsAppLockApplication.SP_IS_SERVICE_ON, true);
		mIsFirstSignIn = getSharedPreferences(WhatsAppLockApplication.APP_PREFERENCES, Context.MODE_PRIVATE).getBoolean(WhatsAppLockApplication.SP_IS_FIRST_START, true);
		mLockAppIntent = new Intent();
		// NEW_TASK is required to start an activity from a service context.
		mLockAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The list is loaded once here; later database changes reach the guard thread through
		// LockedAppsObserver.
		mLockedApps = mDao.getPackNames();
		am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		Thread thread = new Thread(new LockGuardRunnable());
		thread.start();
		
	}
	
    @Override
	public void onDestroy() {
    	mNotificationManager.cancel(R.id.notification_id);
		stopForeground(true);
		getContentResolver().unregisterContentObserver(mObserver);
		// Restart the guard unless the user turned it off
		if(mIsServiceStart && !mIsFirstSignIn)
			  startService(new Intent(this, LockGuardService.class));
		super.onDestroy();
		// The guard thread checks this flag on each pass, so it stops within about one polling
		// interval.
		mIsGuarding=false;
	}

	private class LockedAppsObserver extends ContentObserver{

		public LockedAppsObserver(Handler handler) {
			super(handler);
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			mLockedApps = mDao.getPackNames();
		}
		
	}
	
	private class LockGuardRunnable implements Runnable {
		
		@Override
		public void run() {
			while (mIsGuarding) {
				try {
					keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
					// While the keyguard is showing, every exemption is dropped, so each locked
					// app asks again after the device is unlocked.
					if(keyguardManager.inKeyguardRestrictedInputMode()) {
						mTempStopApps.clear();
					}
					String packName ;
					// Below API 21 the top task's package is used; from 21 on, the first running
					// process name is used instead.
					if (Build.VERSION.SDK_INT < 21) {
						ActivityManager.RunningTaskInfo task = am.getRunningTasks(1).get(0);
						packName = task.topActivity.getPackageName();
					} else {
						packName = am.getRunningAppProcesses().get(0).processName;
					}
					
					// Example: moving from locked app A to app B clears the exemptions, so
					// returning to A locks it again. Moving to this app's own unlock screen clears
					// nothing, so an exemption granted there survives.
					if (!getPackageName().equals(packName) && !mLastPackName.equals(packName)) {
						mTempStopApps.clear();
						mLastPackName = packName;
					}
					// A locked package that is not exempt restarts the unlock screen on every poll
					// until it is exempted or leaves the foreground.
					if (mLockedApps.contains(packName)) {
						if (!mTempStopApps.contains(packName)) {
							switch (mUnlockMode) {
								case WhatsAppLockApplication.UNLOCK_MODE_NUMBER:
									mLockAppIntent.setClass(LockGuardService.this, NumberActivity.class);
									break;
								case WhatsAppLockApplication.UNLOCK_MODE_PATTERN:
									mLockAppIntent.setClass(LockGuardService.this, PatternUnlockActivity.class);
									break;
								default:
									break;
							}
							// The unlock screen receives the package it is guarding under the
							// extra key "PackName".
							mLockAppIntent.putExtra("PackName", packName);
							startActivity(mLockAppIntent);
						}
					}
					Thread.sleep(500L);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
}
