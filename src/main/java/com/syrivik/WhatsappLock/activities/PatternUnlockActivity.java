/*
 * Guards a locked app behind a drawn pattern. onCreate reads the saved pattern hash and the target
 * package from the "PackName" extra, binds LockGuardService for its AIDL interface, and registers
 * this screen with the lock screen manager. The view's cell callback records the latest cells, and
 * onTouch checks them when the finger lifts. A match either releases the app through the service
 * or opens MainActivity. A wrong pattern is flashed and then cleared 1.5 s later through a Timer
 * and ClearHandler. An open counter kept in preferences decides when an interstitial ad is loaded.
 */
package com.syrivik.WhatsappLock.activities;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.adsmogo.adview.AdsMogoLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.umeng.analytics.MobclickAgent;
import com.syrivik.WhatsappLock.AppInfoProvider;
import com.syrivik.WhatsappLock.R;
import com.syrivik.WhatsappLock.WhatsAppLockApplication;
import com.syrivik.WhatsappLock.domain.AppInfo;
import com.syrivik.WhatsappLock.services.LockGuardService;
import com.syrivik.WhatsappLock.services.NotifyAidlService;
import com.syrivik.WhatsappLock.utils.LockPatternUtils;
import com.syrivik.WhatsappLock.utils.MD5Encoder;
import com.syrivik.WhatsappLock.widgets.LockPatternView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PatternUnlockActivity extends SherlockActivity implements
		LockPatternView.OnPatternListener, View.OnTouchListener {
	
	private SharedPreferences mPreferences;
	/**
	 * Hash saved under SP_UNLOCK_PATTERN, compared against the MD5Encoder output for the drawn
	 * cells.
	 */
	private String mPattern;
	private String mPackName;
	private int mOpenTimes;
	private Button mNumberButton;
	private TextView mAppNameTextView;
	private ImageView mIconImageView;
	private LockPatternView mPatternView;
	/**
	 * Latest cell list reported by the view while drawing; it is null until the first cell of the
	 * first attempt is added.
	 */
	private List<LockPatternView.Cell> mPatternCells;
	/**
	 * Replaced by a new instance on each wrong attempt, because a cancelled Timer cannot schedule
	 * tasks again.
	 */
	private Timer mTimer;
	private ClearHandler mHandler;
	private AdsMogoLayout mAdsView;
	private AppInfoProvider mProvider;
	private InterstitialAd mInterstitial;
	private static final String AdUnitId = "ca-app-pub-0000000000000000/0000000000";
	
	/**
	 * Null until the bind completes and again after a disconnect, so every call site checks it
	 * before use.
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pattern_unlock);
		Intent lockerGuardIntent = new Intent(this, LockGuardService.class);
		// BIND_AUTO_CREATE starts the service if needed; the matching unbindService is in
		// onDestroy.
		bindService(lockerGuardIntent, mConnection, Context.BIND_AUTO_CREATE);
		mProvider = new AppInfoProvider(this);
		mHandler = new ClearHandler();
		mTimer = new Timer();
		mPreferences = getSharedPreferences(WhatsAppLockApplication.APP_PREFERENCES,
				Context.MODE_PRIVATE);
		mPattern = mPreferences.getString(WhatsAppLockApplication.SP_UNLOCK_PATTERN, "");
		mPackName = getIntent().getStringExtra("PackName");
		mOpenTimes = mPreferences.getInt(WhatsAppLockApplication.SP_OPEN_TIMES, 0);
		mPatternView = (LockPatternView) findViewById(R.id.pattern_unlock_view);
		mAppNameTextView = (TextView) findViewById(R.id.app_name_text_view);
		mNumberButton = (Button)findViewById(R.id.number_button);
		mIconImageView = (ImageView) findViewById(R.id.app_icon_image_view);
		mAdsView = (AdsMogoLayout) findViewById(R.id.ads_layout);
		// The icon is looked up only when a package name came with the intent.
		if (mPackName != null && !mPackName.equals("")) {
			AppInfo lockedApp = mProvider.getAppInfoByPackName(mPackName);
			mIconImageView.setImageDrawable(lockedApp.getIcon());
		}
		mPatternView.setOnPatternListener(this);
		mPatternView.setOnTouchListener(this);
		// Hide the drawn pattern unless it is set to be visible
		mPatternView.setInStealthMode(!mPreferences.getBoolean(
				WhatsAppLockApplication.SP_IS_PATTERN_VISIBLE, true));
		
		// Hands the same package to the number unlock screen and finishes this one, so only one
		// unlock screen stays open.
		mNumberButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PatternUnlockActivity.this, NumberActivity.class);
				intent.putExtra("PackName", mPackName);
				startActivity(intent);
				finish();
			}
		});
		
		MobclickAgent.onEvent(this, "UnlockPattern");
		// With a threshold of 3, stored counts 0, 1 and 2 are each bumped and saved, and the open
		// that reads 3 loads an ad and resets the count to 0, so an ad comes on every fourth open.
		if (mOpenTimes >= WhatsAppLockApplication.SHOW_ADS_COUNT) {
			mInterstitial = new InterstitialAd(this);
			mInterstitial.setAdUnitId(AdUnitId);
			AdRequest adRequest = new AdRequest.Builder().build();
			mInterstitial.loadAd(adRequest);
			// The listener shows the ad once loading finishes; displayInterstitial rechecks
			// isLoaded first.
			mInterstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					displayInterstitial();
				}
			});
			mPreferences.edit().putInt(WhatsAppLockApplication.SP_OPEN_TIMES, 0).commit();
		} else {
			mPreferences.edit().putInt(WhatsAppLockApplication.SP_OPEN_TIMES, ++mOpenTimes).commit();
		}
		// Paired with popActivity in onDestroy; onPause may instead pop every registered screen at
		// once.
		WhatsAppLockApplication.LOCK_SCREEN_MANAGER.pushActivity(this);
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	protected void onResume() {
		// Each time this screen comes to the front, the locked package's background processes are
		// killed and the global locking flag is set; with no package the flag is cleared.
		if (mPackName != null) {
			ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.killBackgroundProcesses(mPackName);
			WhatsAppLockApplication.mIsLockingApp = true;
		} else {
			WhatsAppLockApplication.mIsLockingApp = false;
		}
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is checked: if it belongs to another package, the user has left this
		// app, so all registered lock screens are removed.
		ActivityManager.RunningTaskInfo runningTaskInfo = am.getRunningTasks(1).get(0);
		String packName = runningTaskInfo.topActivity.getPackageName();
		if (!getPackageName().equals(packName)) {
			WhatsAppLockApplication.LOCK_SCREEN_MANAGER.popAllActivities();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops any pending clear so it cannot post to the view after the activity is gone.
		mTimer.cancel();
		unbindService(mConnection);
		WhatsAppLockApplication.LOCK_SCREEN_MANAGER.popActivity(this);
		AdsMogoLayout.clear();
		if (mAdsView != null) {
			mAdsView.clearThread();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Home both go to backHome, and the key is still passed on to super.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_HOME:
				backHome();
				break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Starts the home screen in a new task and finishes, so leaving this screen lands on the
	 * launcher rather than on the task beneath it.
	 */
	private void backHome() {
		Intent homeIntent = new Intent();
		homeIntent.setAction(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(homeIntent);
		finish();
	}
	
	private void displayInterstitial() {
		if (mInterstitial.isLoaded()) {
			mInterstitial.show();
		}
	}

	/**
	 * Created in onCreate on the UI thread, so messages sent from the Timer's background thread
	 * clear the view on the UI thread.
	 */
	private class ClearHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			mPatternView.clearPattern();
			super.handleMessage(message);
		}
	}

	@Override
	public void onPatternStart() {

	}

	@Override
	public void onPatternCleared() {

	}

	@Override
	public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
		mPatternCells = pattern;
	}

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern) {

	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A new touch cancels the pending clear, so an earlier wrong attempt's timer
				// cannot wipe the pattern now being drawn.
				mTimer.cancel();
				mTimer.purge();
				break;
			case MotionEvent.ACTION_UP: {
				// A lift with no cells drawn has nothing to check.
				if (mPatternCells == null
					|| mPatternCells.size() == 0) {
					return false;
				}
				String pattern = MD5Encoder.encode(LockPatternUtils
						.patternToString(mPatternCells));
				// Fewer than four cells always counts as wrong, whatever the hash.
				if (mPatternCells.size() >= 4
					&& mPattern.equals(pattern)) {
					// When the locked package is this app, success opens MainActivity; for any
					// other package the service is told to stop protecting it, which is skipped if
					// the bind has not completed.
					if (getPackageName().equals(mPackName)) {
						Intent intent = new Intent(this, MainActivity.class);
						startActivity(intent);
					} else {
						try {
							if (mNotifyService != null)
								mNotifyService.callAppProtectStop(mPackName);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					finish();
					break;
				} else {
					mPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
					mAppNameTextView.setText(R.string.wrong_pattern);
					TimerTask timerTask = new TimerTask() {
						@Override
						public void run() {
							mHandler.sendEmptyMessage(0);
						}
					};
					// The drawing stays marked wrong for 1500 ms, then ClearHandler clears it.
					mTimer = new Timer();
					mTimer.schedule(timerTask, 1500);
				}
			}
		}
		// Returning false leaves the touch to the pattern view's own handling.
		return false;
	}
}
