/*
 * Holds the app-wide constants shared by the other files: lockable package names, preference file
 * names and keys, and unlock mode codes. At process start it registers a screen on/off receiver
 * and fills a package-to-summary-string map. AppInfoProvider reads the package constants to decide
 * which list each launcher app joins. LaunchActivity reads SP_IS_FIRST_START and SP_UNLOCK_MODE
 * from APP_PREFERENCES to choose its unlock screen.
 */
package com.syrivik.WhatsappLock;

import android.app.Application;

import com.syrivik.WhatsappLock.services.LockScreenReceiver;
import com.syrivik.WhatsappLock.utils.ScreenManager;

import java.util.HashMap;

public class WhatsAppLockApplication extends Application {

	//Locked applications
	public static final String[] SPECIAL_APPS = new String[] {
			"com.android.settings", "com.android.vending",
			"com.android.packageinstaller" };
	/**
	 * Messaging package names: the apps that AppInfoProvider lists as messaging apps, and
	 * SUMMARIES_MAP keys.
	 */
	public static final String WHATSAPP_PACKAGE = "com.whatsapp";
	/**
	 * A new package constant is only listed if it is also added to the chained equals test in
	 * AppInfoProvider.getAppInfosByFlag, and it only gets a summary if put into SUMMARIES_MAP in
	 * onCreate.
	 */
	public static final String MMS_PACKAGE = "com.android.mms";
	public static final String SONY_CONVERSATION = "com.sonyericsson.conversations";
	public static final String WECHAT_PACKAGE = "com.tencent.mm";
	public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
	public static final String FACEBOOK_MESSENGER_PACKAGE = "com.facebook.orca";
	public static final String LINE_PACKAGE = "jp.naver.line.android";
	public static final String KAKAO_PACKAGE = "com.kakao.talk";
	public static final String HANGOUT_MESSAGE = "com.google.android.talk";
	public static final String KIK_PACKAGE = "kik.android";
	public static final String VK_PACKAGE = "com.vkontakte.android";
	public static final String TANGO_PACKAGE = "com.sgiggle.production";
	/**
	 * volatile makes a write from one thread visible to reads on other threads without locking.
	 */
	public static volatile boolean mIsLockingApp = false;
	public static byte[] mLock = new byte[0];
	/**
	 * Maps a package name to a string resource id. It is filled only in onCreate, so lookups
	 * before Application.onCreate return null, and as a plain HashMap it is not synchronized for
	 * concurrent writes.
	 */
	public static final HashMap<String, Integer> SUMMARIES_MAP = new HashMap<String, Integer>();
	//Unlock mode
	public static final int UNLOCK_MODE_NUMBER = 1;
	/**
	 * Codes stored under SP_UNLOCK_MODE; LaunchActivity falls back to UNLOCK_MODE_NUMBER when no
	 * mode is saved.
	 */
	public static final int UNLOCK_MODE_PATTERN = 2;
	//SharedPreferences values
	public static final String APP_PREFERENCES= "IMLocker_preferences";
	/**
	 * Name of a preferences file separate from APP_PREFERENCES. The SP_ constants below are key
	 * names, not file names.
	 */
	public static final String SERVICE_PREFERENCES = "Service_preferences";
	public static final String SP_PASSWORD = "Password";
	public static final String SP_PASSWORD_HINT = "PasswordHint";
	public static final String SP_UNLOCK_MODE = "UnLockMode";
	public static final String SP_IS_PATTERN_VISIBLE = "IsPatternVisible";
	public static final String SP_OPEN_TIMES = "OpenTimes";
	public static final String SP_IS_SERVICE_ON = "IsServiceTurnOn";
	public static final String SP_IS_FIRST_START = "IsFirstStart";
	public static final String SP_CHECK_DIAL_OPEN = "CheckDialOpen";
	public static final String SP_UNLOCK_PATTERN = "UnlockPattern";
	public static final String SP_IS_RANDOM_PANEL = "IsRandomPanel";
	public static final String SP_SECURITY_Q = "SecurityQuestion";
	public static final String SP_SECURITY_A = "SecurityAnswer";
	public static final String SP_FORGET_PASSWORD = "ForgetPassword";
	public static final String SP_HAS_SHOW_RATE = "HasShowRate";
	public static final int SHOW_ADS_COUNT  = 14;

	/**
	 * Obtained once when this class is initialised and then shared through this static field.
	 */
	public static final ScreenManager LOCK_SCREEN_MANAGER = ScreenManager
			.getScreenManager();

	public static final String KEY_STORE = "KEY_STORE_PLACEHOLDER";

	@Override
	public void onCreate() {

		super.onCreate();

		// Listen for screen on/off events
		LockScreenReceiver receiver = new LockScreenReceiver();
		// The Application itself is passed as the context, which is not tied to any activity's
		// lifecycle.
		receiver.registerScreenActionReceiver(this);
		
		// MMS and the Sony conversations app share one summary. SPECIAL_APPS is read by index, so
		// reordering that array changes which summary each system package gets; for example, index
		// 1 is com.android.vending and receives play_summary_text.
		SUMMARIES_MAP.put(MMS_PACKAGE, R.string.mms_summary_text);
		SUMMARIES_MAP.put(SONY_CONVERSATION, R.string.mms_summary_text);
		SUMMARIES_MAP.put(SPECIAL_APPS[0], R.string.setting_summary_text);
		SUMMARIES_MAP.put(SPECIAL_APPS[1], R.string.play_summary_text);
		SUMMARIES_MAP.put(SPECIAL_APPS[2], R.string.uninstall_summary_text);
		SUMMARIES_MAP.put(WECHAT_PACKAGE, R.string.wechat_summary_text);
		SUMMARIES_MAP
				.put(FACEBOOK_PACKAGE, R.string.facebook_summary_text);
		SUMMARIES_MAP.put(FACEBOOK_MESSENGER_PACKAGE,
				R.string.facebook_messenger_summary_text);
		SUMMARIES_MAP.put(WHATSAPP_PACKAGE,
				R.string.whatsapp_summary_text);
		SUMMARIES_MAP.put(KAKAO_PACKAGE,
				R.string.kakao_summary_text);
		SUMMARIES_MAP.put(LINE_PACKAGE, R.string.line_summary_text);
		SUMMARIES_MAP.put(HANGOUT_MESSAGE,
				R.string.hangout_summary_text);
		SUMMARIES_MAP.put(KIK_PACKAGE, R.string.kik_summary_text);
		SUMMARIES_MAP.put(VK_PACKAGE, R.string.vk_summary_text);
		SUMMARIES_MAP.put(TANGO_PACKAGE,
				R.string.tango_summary_text);
	}

}
