/*
 * Settings screen for the lock service, its notification and the launcher icon. It binds
 * LockGuardService so that changes to the service and notification options can be pushed over AIDL
 * as they happen. Hiding the icon disables the LaunchActivity component, but only after the dialer
 * check flag is set; until then the user is sent to the dialer instead. It registers with the lock
 * screen manager, and it always finishes when paused.
 */
package com.syrivik.WhatsappLock.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.syrivik.WhatsappLock.LaunchActivity;
import com.syrivik.WhatsappLock.R;
import com.syrivik.WhatsappLock.WhatsAppLockApplication;
import com.syrivik.WhatsappLock.services.LockGuardService;
import com.syrivik.WhatsappLock.services.NotifyAidlService;

public class SettingActivity extends SherlockPreferenceActivity {
	private CheckBoxPreference mHideIconCheckBox;
	private CheckBoxPreference mTurnOnCheckBox;
	private CheckBoxPreference mIsAppearNotificationCheckBox;
	/**
	 * Read once in onCreate; because onPause always finishes, leaving for the dialer closes this
	 * screen, and the flag is read again on the next open.
	 */
	private boolean mIsCheckDialOpen;
	
	/**
	 * Null until the bind completes and after a disconnect, so each use is guarded.
	 */
	private NotifyAidlService mNotifyService = null;
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mNotifyService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mNotifyService = NotifyAidlService.Stub.asInterface(service);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.menu_setting);
		addPreferencesFromResource(R.xml.setting_preference);
		Intent lockerGuardIntent = new Intent(this, LockGuardService.class);
		bindService(lockerGuardIntent, mConnection, Context.BIND_AUTO_CREATE);
		mIsCheckDialOpen = getSharedPreferences(
				WhatsAppLockApplication.APP_PREFERENCES, Context.MODE_PRIVATE).getBoolean(WhatsAppLockApplication.SP_CHECK_DIAL_OPEN, false);
		mHideIconCheckBox = (CheckBoxPreference) findPreference("HideIcon");
		mTurnOnCheckBox = (CheckBoxPreference) findPreference(WhatsAppLockApplication.SP_IS_SERVICE_ON);
		mIsAppearNotificationCheckBox = (CheckBoxPreference) findPreference("AppearNotification");

		mTurnOnCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// newValue is the checkbox's new state; toString and valueOf turn it into a
				// Boolean.
				Boolean serviceState = Boolean.valueOf(newValue.toString());
				// The notification option is only usable while the service is on.
				mIsAppearNotificationCheckBox.setEnabled(serviceState); 
				Intent intent = new Intent(SettingActivity.this,
						LockGuardService.class);
				try {
					// The running service is told first, then started or stopped; if not yet
					// connected, only the start or stop happens.
					if (mNotifyService != null)
						mNotifyService.notifyServiceStateChange(serviceState);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				if (serviceState) {
					startService(intent);
					Toast.makeText(SettingActivity.this, R.string.service_turn_on, Toast.LENGTH_SHORT).show();
				} else {
					stopService(intent);
					Toast.makeText(SettingActivity.this, R.string.service_turn_off, Toast.LENGTH_SHORT).show();
				}
				// Returning true lets the preference store the new value.
				return true;
			}
		});

		// Matches the notification option's enabled state to the saved service state on open.
		if (!mTurnOnCheckBox.isChecked()) {
			mIsAppearNotificationCheckBox.setEnabled(false);
		}

		mIsAppearNotificationCheckBox
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						Boolean isAppearNotification = Boolean
								.valueOf(newValue.toString());
						try {
							// Without a connection the new value is only saved, not pushed to the
							// service.
							if (mNotifyService != null)
								mNotifyService
										.notifyNotificationChange(isAppearNotification);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						return true;
					}
				});

		mHideIconCheckBox
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Until the dialer check has been done, keep the icon shown and ask the user to open the dialer
						if (!mIsCheckDialOpen) {
							// Keeps the box unchecked, and the dialog's single button opens the
							// dialer.
							mHideIconCheckBox
									.setChecked(false);
							AlertDialog.Builder builder = new AlertDialog.Builder(
									SettingActivity.this);
							builder.setTitle(R.string.warning).setMessage(
									R.string.hide_icon_warning).setPositiveButton(R.string.go_and_check,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent();
											intent.setAction(Intent.ACTION_DIAL);
											SettingActivity.this
													.startActivity(intent);
											dialog.dismiss();
										}
									});
							builder.create().show();
						}
						return true;
					}
				});

		mHideIconCheckBox
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						Boolean isHideIcon = Boolean.valueOf(newValue
								.toString());
						// Without the dial check, the launcher component is left unchanged and
						// only the box state is saved.
						if (mIsCheckDialOpen) {
							if (isHideIcon) {
								// Disabling LaunchActivity removes the launcher entry;
								// DONT_KILL_APP keeps this process running through the change.
								getPackageManager().setComponentEnabledSetting(
										new ComponentName(
												SettingActivity.this,
												LaunchActivity.class),
										PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
										PackageManager.DONT_KILL_APP);
								Toast.makeText(SettingActivity.this, R.string.icon_hided, Toast.LENGTH_SHORT).show();
							} else {
								getPackageManager().setComponentEnabledSetting(
										new ComponentName(
												SettingActivity.this,
												LaunchActivity.class),
										PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
										PackageManager.DONT_KILL_APP);
								Toast.makeText(SettingActivity.this, R.string.icon_shown, Toast.LENGTH_SHORT).show();
							}
							ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
							// Asks the system to kill the background processes of the package
							// named "com.android.launcher", and of no other launcher, after the
							// change.
							activityManager.killBackgroundProcesses("com.android.launcher");
						}
						
						return true;
					}
				});
		// Paired with popActivity in onDestroy.
		WhatsAppLockApplication.LOCK_SCREEN_MANAGER.pushActivity(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Up navigation finishes the screen; super still runs after it.
			case android.R.id.home:
				finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	

	@Override
	protected void onPause() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// If the top task belongs to another package, the user left the app, so every registered
		// lock screen is removed.
		ActivityManager.RunningTaskInfo runningTaskInfo = am.getRunningTasks(1).get(0);
		String packName = runningTaskInfo.topActivity.getPackageName();
		if (!getPackageName().equals(packName)) {
			WhatsAppLockApplication.LOCK_SCREEN_MANAGER.popAllActivities();
		}
		// Always finishes on pause, whether the user left the app or moved to another of its
		// screens.
		finish();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Releases the binding made in onCreate.
		unbindService(mConnection);
		WhatsAppLockApplication.LOCK_SCREEN_MANAGER.popActivity(this);
		super.onDestroy();
	}
}
