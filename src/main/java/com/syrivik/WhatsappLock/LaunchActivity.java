/*
 * Routes app start to an unlock screen: a first start goes to NumberActivity, otherwise the saved
 * unlock mode picks NumberActivity or PatternUnlockActivity, and the launcher then finishes so
 * Back does not return to it.
 */
package com.syrivik.WhatsappLock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.syrivik.WhatsappLock.activities.NumberActivity;
import com.syrivik.WhatsappLock.activities.PatternUnlockActivity;

public class LaunchActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sharedPreferences = getSharedPreferences(
				WhatsAppLockApplication.APP_PREFERENCES, 0);
		// The default of true means a missing key, as on a fresh install, counts as a first start.
		boolean isFirstSignIn = sharedPreferences.getBoolean(
				WhatsAppLockApplication.SP_IS_FIRST_START, true);
		Intent intent = null;
		if (isFirstSignIn) {
			intent = new Intent(LaunchActivity.this, NumberActivity.class);
		} else {
			int unlockMode = sharedPreferences.getInt(WhatsAppLockApplication.SP_UNLOCK_MODE,
					WhatsAppLockApplication.UNLOCK_MODE_NUMBER);
			switch (unlockMode) {
			case WhatsAppLockApplication.UNLOCK_MODE_NUMBER:
				intent = new Intent(this, NumberActivity.class);
				break;
			case WhatsAppLockApplication.UNLOCK_MODE_PATTERN:
				intent = new Intent(this, PatternUnlockActivity.class);
				break;
			}
		}
		// A stored mode other than 1 or 2 leaves intent null, so nothing is started and this
		// activity is not finished.
		if (intent != null) {
			// The unlock screen receives this app's own package name under the "PackName" key.
			intent.putExtra("PackName", getPackageName());
			startActivity(intent);
			finish();
		}
	}

}
