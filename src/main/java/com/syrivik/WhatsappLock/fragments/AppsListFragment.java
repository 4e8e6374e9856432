/*
 * Shows installed apps as two tables of toggle rows, one for normal lock apps and one for advanced
 * apps. Each row switches its app's package name in or out of the locked_apps table. onCreateView
 * inflates the layout and starts AppInfosTask, which builds the lists off the UI thread through
 * AppInfoProvider. onPostExecute then hides the progress bar, fills both tables and, the first
 * time only, asks the user to rate the app. The shared mIsDestroy flag lets the task skip its work
 * and its UI updates once the fragment is destroyed.
 */
package com.syrivik.WhatsappLock.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.syrivik.WhatsappLock.AppInfoProvider;
import com.syrivik.WhatsappLock.R;
import com.syrivik.WhatsappLock.WhatsAppLockApplication;
import com.syrivik.WhatsappLock.activities.MainActivity;
import com.syrivik.WhatsappLock.db.dao.LockedAppsDao;
import com.syrivik.WhatsappLock.domain.AppInfo;
import com.syrivik.WhatsappLock.widgets.SwitchButton;

import java.util.List;

/**
 * This class is a sub fragment which show the apps
 * and their inner lock state.
 */
public class AppsListFragment extends SherlockFragment {
	
	//where the provider data.
	private AppInfoProvider         mProvider;
	//where the locked app's package name.
	private LockedAppsDao           mDao;
	//normal lock apps tags.
	private TableLayout             mLockAppsLayout;
	//special app tags.
	private TableLayout             mAdvanceAppsLayout;
	//main container
	private LinearLayout            mMainContainerLayout;
	// progress bar
	private ProgressBar             mProgressBar;
	/**
	 * Filled by AppInfosTask; index 0 feeds mLockAppsLayout and index 1 feeds mAdvanceAppsLayout,
	 * so the provider must return at least two lists.
	 */
	private List<List<AppInfo>>     mAppInfos;
	private SharedPreferences       mPreferences;
	/**
	 * Read once in onCreate; the preference written after the dialog only affects later fragment
	 * instances.
	 */
	private boolean                 mHasShowRateUs;

	// this value will be set to true when the activity destroyed.
	private volatile boolean        mIsDestroy       = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDao = new LockedAppsDao(getActivity());
		mPreferences = getSherlockActivity().getSharedPreferences(WhatsAppLockApplication.APP_PREFERENCES, Context.MODE_PRIVATE);
		mHasShowRateUs = mPreferences.getBoolean(WhatsAppLockApplication.SP_HAS_SHOW_RATE, false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the root tag's layout params are not resolved against
		// container.
		RelativeLayout rootContainerLayout = (RelativeLayout) inflater.inflate(R.layout.activity_main, null);
		mLockAppsLayout            = rootContainerLayout.findViewById(R.id.lock_app_layout);
		mAdvanceAppsLayout         = rootContainerLayout.findViewById(R.id.advance_app_layout);
		mProgressBar               = rootContainerLayout.findViewById(R.id.app_progress_bar);
		mMainContainerLayout       = rootContainerLayout.findViewById(R.id.main_container_layout);
		
		// A new task starts every time the view is created, so a recreated view reloads the lists
		// from scratch.
		AppInfosTask task = new AppInfosTask();
		task.execute();
		
		return rootContainerLayout;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy() {
		// Set on the UI thread and read by doInBackground on a worker thread; volatile makes the
		// write visible there.
		mIsDestroy = true;
		super.onDestroy();
	}
	
	/**
	 * setup apps infos' views
	 */
	private void init() {
		// Must run only after mAppInfos is set, which onPostExecute ensures.
		initTableLayout(mAppInfos.get(0), mLockAppsLayout);
		initTableLayout(mAppInfos.get(1), mAdvanceAppsLayout);
	}
	
	/**
	 * add app's info views when it's necessary.
	 * @param data			normal/special app's info list.
	 * @param layout		where to add the views.		
	 */
	private void initTableLayout(List<AppInfo> data, final TableLayout layout)
	{
		for (final AppInfo info : data)
		{
			try {
				TableRow tablerow = (TableRow) getActivity().
			    		getLayoutInflater().
			    			inflate(R.layout.list_view_item, null);
				if (tablerow == null) {
					continue;
				}
				tablerow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
				tablerow.setClickable(true);
				
				final RelativeLayout rv    = tablerow.findViewById(R.id.item_layout);
				ImageView iv            = rv.findViewById(R.id.icon_image_view);
				iv.setImageDrawable(info.getIcon());
				
				final TextView tv       = rv.findViewById(R.id.summary_text_view);
				// The summary text comes from SUMMARIES_MAP by package name, not from the app
				// name. A package with no map entry throws here, and the catch below then stops
				// adding the remaining rows.
				tv.setText(WhatsAppLockApplication.SUMMARIES_MAP.get(info.getPackName()).intValue());
				// The package name kept in the tag is the key the click handler passes to the DAO
				// and uses to find twin rows.
				tv.setTag(info.getPackName());
				tv.setSelected(true);
				
				final SwitchButton sb   = rv.findViewById(R.id.switch_button);
				sb.setSwitchState(info.isAppLocked());
				// Not clickable or focusable, so touches reach the row and only the row's listener
				// flips it.
				sb.setClickable(false);
				sb.setFocusable(false);
				
				
				// setup the background of the row.
				
				// only one item's condition
				if (data.size() == 1) {
					tablerow.setBackgroundDrawable(getResources().
							getDrawable(R.drawable.circle_block_bg));
				} 
				// first item's condition
				else if (info == data.get(0)) {
					tablerow.setBackgroundDrawable(getResources().
							getDrawable(R.drawable.circle_list_header_bg));
				}
				// last item's condition
				else if (info == data.get(data.size() - 1)){
					tablerow.setBackgroundDrawable(getResources().
							getDrawable(R.drawable.circle_list_footer_bg));
				}
				// normal item's condition
				else {
					tablerow.setBackgroundDrawable(getResources().
							getDrawable(R.drawable.circle_list_normal_bg));
				}
				
				// add onclick listener to row view.
				tablerow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SwitchButton btn = v.findViewById(R.id.switch_button);
						// Flipped first, so the new state decides between add and delete: on means
						// lock, off means unlock.
						btn.setSwitchState(!btn.getSwitchState());
						TextView tv = v.findViewById(R.id.summary_text_view);
						String key = tv.getTag().toString();
						if (btn.getSwitchState()) {
							mDao.add(key);
						} 
						else {
							mDao.delete(key);
						}
						
						
						// Other rows in the same table with the same package name are flipped too,
						// so they stay in step; rows in the other table are not touched.
						for (int i = 0; i < layout.getChildCount(); ++i) {
							TableRow t = (TableRow) layout.getChildAt(i);
							TextView textView = t.findViewById(R.id.summary_text_view);
							SwitchButton b    = t.findViewById(R.id.switch_button);
							
							// Skips the clicked row itself by comparing its TextView, since that
							// row was already flipped.
							if (tv.equals(textView)) {
								continue;
							}
							
							if (textView.getTag().toString().equals(key)) {
								b.setSwitchState(!b.getSwitchState());
							}
						}
					}
				});
				
				// add to layout
				layout.addView(tablerow);
			
			} catch (Exception e) {
				e.printStackTrace();
				// stop adding rows after a failure
				break;
			}
		}
	}
	
	private class AppInfosTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// If the fragment is destroyed before the task runs, mAppInfos stays null and
			// onPostExecute returns early on the same flag.
			if (!mIsDestroy) {
				mProvider  = new AppInfoProvider(getActivity());
				mAppInfos  = mProvider.getAppInfosByFlag(AppInfoProvider.DEFAULT);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// the fragment was left before its list was loaded
			if (mIsDestroy) {
				return;
			}
			mProgressBar.setVisibility(View.GONE);
			mMainContainerLayout.setVisibility(View.VISIBLE);
			// Runs on the UI thread after doInBackground, so views are only touched here.
			init();
        	
            // show rate us dialog
            if (!mHasShowRateUs) {
            	AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
            	builder.setMessage(R.string.rate_us);
            	builder.setPositiveButton(R.string.yes_now, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Set before leaving for the market activity, as LockSettingsFragment also
						// does before starting PatternActivity.
						MainActivity.mIsStartActivity = true;
		            	try {
		            		// The market scheme needs an installed store app; if starting it
		            		// throws, a second dialog offers the Play Store web page instead.
		            		String address = "market://details?id=" + getSherlockActivity().getPackageName();
							Intent marketIntent = new Intent(Intent.ACTION_VIEW);
							marketIntent.setData(Uri.parse(address));
							startActivity(marketIntent);
						} catch (Exception e) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
							builder.setTitle(R.string.warning);
							builder.setMessage(R.string.no_market);
							builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String packName = getSherlockActivity().getPackageName();
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packName));
									startActivity(intent);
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
					}
				});
            	builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
            	builder.create().show();
            	// Written as soon as the dialog is shown, whatever the user picks, so the prompt
            	// appears only once for these preferences.
            	mPreferences.edit().putBoolean(WhatsAppLockApplication.SP_HAS_SHOW_RATE, true).commit();
            }
		}
		
	}
}
