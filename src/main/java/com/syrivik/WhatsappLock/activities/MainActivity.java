/*
 * Builds the main screen and keeps it alive only while the user stays inside the app. On a fresh
 * creation it puts SlidingMenuFragment in the menu frame and AppsListFragment in the content
 * frame. It then clears the first-start flag and starts LockGuardService unless that switch is
 * off. Each instance registers with the lock screen manager on create and leaves it on destroy.
 * The static mIsStartActivity flag is cleared in onResume and read in onStop: if it is unset when
 * the screen stops, the screen finishes.
 */
package com.syrivik.WhatsappLock.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.syrivik.WhatsappLock.R;
import com.syrivik.WhatsappLock.WhatsAppLockApplication;
import com.syrivik.WhatsappLock.fragments.AppsListFragment;
import com.syrivik.WhatsappLock.fragments.SlidingMenuFragment;
import com.syrivik.WhatsappLock.services.LockGuardService;

/**
 * The main screen: the menu pane, opened and closed with the action bar's home button, and the
 * content pane that the menu fills.
 */
public class MainActivity extends SherlockFragmentActivity {

	// set right before another screen of this app is started, so that leaving for it keeps this one
	public static boolean mIsStartActivity = false;
	private View mMenuFrame;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_frame);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mMenuFrame = findViewById(R.id.menu_frame);
		// Only on a fresh start; after a restore the fragment manager brings back the saved
		// fragments, and replacing them here would throw away the content the user had chosen.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.menu_frame, new SlidingMenuFragment())
					.replace(R.id.content_frame, new AppsListFragment())
					.commit();
		}
		// the first start ends here
		getSharedPreferences(WhatsAppLockApplication.APP_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putBoolean(WhatsAppLockApplication.SP_IS_FIRST_START, false).commit();
		// The default of true means a missing preference counts as on, so the guard runs unless it
		// was turned off explicitly.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(WhatsAppLockApplication.SP_IS_SERVICE_ON, true)) {
			startService(new Intent(this, LockGuardService.class));
		}
		// Paired with popActivity in onDestroy, so the manager holds exactly the instances that
		// are created and not yet destroyed.
		WhatsAppLockApplication.LOCK_SCREEN_MANAGER.pushActivity(this);
	}

	public void switchContent(Fragment fragment) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment).commit();
		// Hides the menu after a choice so the new content fills the screen; the home button shows
		// the menu again.
		mMenuFrame.setVisibility(View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			mMenuFrame.setVisibility(mMenuFrame.getVisibility() == View.VISIBLE ? View.GONE
					: View.VISIBLE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on every return, so a later stop finishes this screen unless the flag is set
		// again just before leaving.
		mIsStartActivity = false;
		// the unlock of this app is done
		WhatsAppLockApplication.mIsLockingApp = false;
	}

	@Override
	protected void onStop() {
		// left for another app: the password is asked again next time
		if (!mIsStartActivity) {
			finish();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Removed before destruction so that a later popAllActivities neither holds nor finishes a
		// dead screen.
		WhatsAppLockApplication.LOCK_SCREEN_MANAGER.popActivity(this);
		super.onDestroy();
	}
}
