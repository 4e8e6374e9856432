/*
 * Handles a broadcast whose data URI host carries a code. Every call records in the app
 * preferences that this path was used. A matching code re-enables the LaunchActivity component,
 * clears the HideIcon setting and opens that activity.
 */
package com.syrivik.WhatsappLock.services;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.syrivik.WhatsappLock.LaunchActivity;
import com.syrivik.WhatsappLock.WhatsAppLockApplication;

public class SecretCodeReceiver extends BroadcastReceiver {

    @Override
	public void onReceive(Context context, Intent intent) {
		Uri uri = intent.getData();
		String host = uri.getHost();
		// The flag is written before the host check, so it is set for any code received, matching
		// or not.
		context.getSharedPreferences(WhatsAppLockApplication.APP_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(WhatsAppLockApplication.SP_CHECK_DIAL_OPEN, true).commit();
		// Dialing the secret code restores the hidden launcher icon and opens the app
		if ("12345".equals(host)) {
			context.getPackageManager().setComponentEnabledSetting(
					new ComponentName(context, LaunchActivity.class),
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 
					PackageManager.DONT_KILL_APP);
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putBoolean("HideIcon", false).commit();
			Intent launchIntent = new Intent(context, LaunchActivity.class);
			// NEW_TASK is needed because a receiver's context is not an activity.
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launchIntent);
		}
	}
}
