/*
 * Builds the side menu and routes each button tap to a destination. Every button uses the same
 * listener class, which switches on the view id. In-app pages are swapped into the hosting
 * activity through MainActivity.switchContent, so the host must be a MainActivity or the cast
 * fails. Settings, sharing and rating start other activities instead, and each of those paths
 * first sets the static flag MainActivity.mIsStartActivity.
 */
package com.syrivik.WhatsappLock.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.syrivik.WhatsappLock.R;
import com.syrivik.WhatsappLock.activities.MainActivity;
import com.syrivik.WhatsappLock.activities.SettingActivity;

public class SlidingMenuFragment extends SherlockFragment {

	private Button mHomeButton;
	private Button mSecurityButton;
	private Button mSettingButton;
	private Button mUnlockModeButton;
	private Button mShareButton;
	private Button mRatingButton;
	private Button mAboutButton;
    private Button mSupportButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated with a null parent, so the fragment host attaches the returned
		// view itself.
		RelativeLayout menuContainer = (RelativeLayout)inflater.inflate(R.layout.sliding_menu_layout, null);
		mHomeButton = menuContainer.findViewById(R.id.menu_home_button);
		mSecurityButton = menuContainer.findViewById(R.id.menu_security_button);
		mUnlockModeButton = menuContainer.findViewById(R.id.menu_unlock_mode_button);
		mSettingButton = menuContainer.findViewById(R.id.menu_setting_button);
		mRatingButton = menuContainer.findViewById(R.id.menu_rating_button);
		mShareButton = menuContainer.findViewById(R.id.menu_share_button);
		mAboutButton = menuContainer.findViewById(R.id.menu_about_button);
		
	    // Each button gets its own listener instance, but the listener holds no state, so every
	    // button behaves as if it shared one.
	    mHomeButton.setOnClickListener(new ButtonClickListener());
	    mSecurityButton.setOnClickListener(new ButtonClickListener());
	    mUnlockModeButton.setOnClickListener(new ButtonClickListener());
	    mSettingButton.setOnClickListener(new ButtonClickListener());
	    mRatingButton.setOnClickListener(new ButtonClickListener());
	    mShareButton.setOnClickListener(new ButtonClickListener());
	    mAboutButton.setOnClickListener(new ButtonClickListener());
		return menuContainer;
	}
	
	/**
	 * Dispatch depends only on v.getId(); a view whose id is not listed reaches default and does
	 * nothing.
	 */
	private class ButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// A new fragment is built on every tap, so each visit rebuilds the page from its
			// layout and stored preferences.
			case R.id.menu_home_button:
				 ((MainActivity)getSherlockActivity()).switchContent(new AppsListFragment());
				break;
			case R.id.menu_security_button:
				 ((MainActivity)getSherlockActivity()).switchContent(new SecurityFragment());
				break;
			case R.id.menu_unlock_mode_button:
				 ((MainActivity)getSherlockActivity()).switchContent(new LockSettingsFragment());
				break;
			case R.id.menu_setting_button:
				// The flag is set before the launch call, so it is already in place when the new
				// screen takes over.
				MainActivity.mIsStartActivity = true;
				 startActivity(new Intent(getActivity(), SettingActivity.class));
				break;
			case R.id.menu_share_button:
				MainActivity.mIsStartActivity = true;
				// This is a plain-text send intent; the chooser, titled with the activity's title,
				// lets the user pick any app that accepts it.
				Intent shareIntent = new Intent(Intent.ACTION_SEND); 
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.menu_share)); 
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content)); 
				startActivity(Intent.createChooser(shareIntent, getSherlockActivity().getTitle()));
				break;
			case R.id.menu_rating_button:
				MainActivity.mIsStartActivity = true;
				// startActivity throws when no app handles the market scheme; the catch below
				// turns that into a dialog instead of a crash.
				try {

					String address = "market://details?id=" + getActivity().getPackageName();
					Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					marketIntent.setData(Uri.parse(address));
					startActivity(marketIntent);

				} catch (Exception e) {
					// No market app available: offer to open the store page in a browser
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.warning);
					builder.setMessage(R.string.no_market);
					// The browser fallback uses the same package name, so the store page it opens
					// matches the installed app.
					builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String packageName = getActivity().getPackageName();
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse("https://play.google.com/store/apps/details?id="
									+ packageName));
							startActivity(i);
						}
					});
					builder.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
				break;
			case R.id.menu_about_button:
				 ((MainActivity)getSherlockActivity()).switchContent(new AboutFragment());
				break;
			default:
				break;
			}
		}
	}
}
