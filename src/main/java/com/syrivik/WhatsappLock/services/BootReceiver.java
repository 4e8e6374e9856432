/*
 * On any broadcast it receives, reads the service-on flag from the default shared preferences and
 * starts LockGuardService when that flag is set.
 */
package com.syrivik.WhatsappLock.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.syrivik.WhatsappLock.WhatsAppLockApplication;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The default is true, so where the flag was never written the guard service is started.
		boolean isServiceTurnOn = PreferenceManager.getDefaultSharedPreferences(context)
					.getBoolean(WhatsAppLockApplication.SP_IS_SERVICE_ON, true);
		Log.i(BootReceiver.class.toString(), "Boot Receiver!");
		if (isServiceTurnOn) {
			Log.i(BootReceiver.class.toString(), "Start Service");
			Intent startServiceIntent = new Intent(context, LockGuardService.class);
			context.startService(startServiceIntent);
		}
	}
}
