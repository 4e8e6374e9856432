/*
 * Drives MainActivity and its fragments the way a user would, through clicks, typed text and
 * received results. The tests check both the screen and what is stored in the app's preferences,
 * the guard's preferences and LockedAppsDao. The areas covered are the apps list, the menu and the
 * screens and intents it opens, the security question screens, and the unlock mode, password and
 * pattern settings. A password of "1234" is already stored when each test starts.
 */
package com.syrivik.WhatsappLock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.syrivik.WhatsappLock.activities.MainActivity;
import com.syrivik.WhatsappLock.activities.NumberActivity;
import com.syrivik.WhatsappLock.activities.PatternActivity;
import com.syrivik.WhatsappLock.activities.SecurityActivity;
import com.syrivik.WhatsappLock.activities.SettingActivity;
import com.syrivik.WhatsappLock.db.dao.LockedAppsDao;
import com.syrivik.WhatsappLock.fragments.AboutFragment;
import com.syrivik.WhatsappLock.fragments.AppsListFragment;
import com.syrivik.WhatsappLock.fragments.LockSettingsFragment;
import com.syrivik.WhatsappLock.fragments.SecurityFragment;
import com.syrivik.WhatsappLock.utils.MD5Encoder;
import com.syrivik.WhatsappLock.widgets.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The apps list, the menu, security, unlock mode and password, and about. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends SignedUpWithGuard {

	/**
	 * Each call builds a fresh MainActivity that has been created, started and resumed.
	 */
	private static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * The list loads off the main thread, so this waits up to 100 × 50 ms = 5 s, running the main
	 * looper, for main_container_layout to appear, and fails otherwise.
	 */
	private static void awaitList(Activity main) throws InterruptedException {
		for (int i = 0; i < 100 && main.findViewById(R.id.main_container_layout).getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(50);
			Host.idle();
		}
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_container_layout).getVisibility());
	}

	/**
	 * The fragment that the last switchContent put in the content frame.
	 */
	private static Object content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void appsListRowsSwitchTheLockWhichTheGuardPicksUp() throws Exception {
		// The packages are installed before the screen is built so the list includes them.
		Host.install("com.whatsapp", true);
		Host.install("com.android.settings", true);
		MainActivity main = main();
		awaitList(main);
		// The first opening shows the rating dialog and records that it was shown.
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Host.text(R.string.rate_us), shadowOf(rate).getMessage().toString());
		assertTrue(Host.appPreferences().getBoolean("HasShowRate", false));

		TableLayout special = (TableLayout) main.findViewById(R.id.advance_app_layout);
		assertEquals(Host.text(R.string.setting_summary_text), Host.text(special.getChildAt(0).findViewById(R.id.summary_text_view)));
		// The settings row starts switched on because a fresh table already locks settings.
		assertTrue(((SwitchButton) special.getChildAt(0).findViewById(R.id.switch_button)).getSwitchState());
		TableLayout messaging = (TableLayout) main.findViewById(R.id.lock_app_layout);
		assertEquals(1, messaging.getChildCount());
		TableRow row = (TableRow) messaging.getChildAt(0);
		assertEquals(Host.text(R.string.whatsapp_summary_text), Host.text(row.findViewById(R.id.summary_text_view)));
		SwitchButton lockSwitch = (SwitchButton) row.findViewById(R.id.switch_button);
		assertFalse(lockSwitch.getSwitchState());

		// A tap on the row flips its switch and adds the package to LockedAppsDao; the running
		// guard then locks the package once it comes in front.
		row.performClick();
		Host.idle();
		assertTrue(lockSwitch.getSwitchState());
		assertTrue(new LockedAppsDao(Host.app()).find("com.whatsapp"));
		Host.topApp("com.whatsapp");
		Intent lock = Host.awaitLockScreen(3000);
		assertNotNull(lock);
		assertEquals("com.whatsapp", lock.getStringExtra("PackName"));
		// A second tap unlocks the package and removes it from the table.
		row.performClick();
		assertFalse(lockSwitch.getSwitchState());
		assertFalse(new LockedAppsDao(Host.app()).find("com.whatsapp"));

		// A second MainActivity shows no rating dialog because HasShowRate is already set.
		ShadowAlertDialog.reset();
		awaitList(main());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void menuSwapsTheContentAndOpensSettingsShareAndStore() {
		// The paused executor holds the list's AsyncTask work until runAll, so the menu is checked
		// while the load is still pending.
		PausedExecutorService listLoader = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(listLoader);
		MainActivity main = main();
		View menu = main.findViewById(R.id.menu_frame);
		// The menu frame starts hidden and the home item toggles it.
		assertEquals(View.GONE, menu.getVisibility());
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertEquals(View.VISIBLE, menu.getVisibility());
		Host.click(main, R.id.menu_security_button);
		// The menu buttons go through switchContent, which also hides the menu.
		assertTrue(content(main) instanceof SecurityFragment);
		listLoader.runAll();
		Host.idle();
		assertEquals(View.GONE, menu.getVisibility());
		Host.click(main, R.id.menu_unlock_mode_button);
		assertTrue(content(main) instanceof LockSettingsFragment);
		Host.click(main, R.id.menu_about_button);
		assertTrue(content(main) instanceof AboutFragment);
		TextView about = (TextView) ((ViewGroup) ((AboutFragment) content(main)).getView()).getChildAt(0);
		// The expected text uses the test build's versionName of "1.0".
		assertEquals(Host.text(R.string.app_name) + " 1.0", about.getText().toString());
		Host.click(main, R.id.menu_home_button);
		assertTrue(content(main) instanceof AppsListFragment);

		Host.click(main, R.id.menu_setting_button);
		// The flag is set before SettingActivity starts, so MainActivity is not finished when it
		// stops.
		assertTrue(MainActivity.mIsStartActivity);
		Host.started(SettingActivity.class);
		Host.click(main, R.id.menu_share_button);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		// Share opens a chooser around an intent that carries share_content as its text.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Host.text(R.string.share_content), share.getStringExtra(Intent.EXTRA_TEXT));
		Host.click(main, R.id.menu_rating_button);
		// Rating first opens the store's details intent with this app's package id.
		assertEquals("market://details?id=" + main.getPackageName(),
				shadowOf(main).getNextStartedActivity().getDataString());

		// With this check on, starting an intent that no activity handles fails, so the store
		// intent fails and the no_market dialog appears. The check is turned off again before the
		// dialog's button is pressed so the web intent is recorded.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Host.click(main, R.id.menu_rating_button);
		AlertDialog noStore = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Host.text(R.string.no_market), shadowOf(noStore).getMessage().toString());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		noStore.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// The dialog's positive button opens the store's web page for the same package id.
		assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName(),
				shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void securityScreenShowsTheFirstStartPairAndSavesOneTheForgottenPasswordCheckTakes() {
		// Without extras, SecurityActivity is the first-start form: saving the pair starts
		// MainActivity.
		SecurityActivity firstStart = Robolectric.buildActivity(SecurityActivity.class).setup().get();
		Host.setText(firstStart, R.id.guide_security_question_edittext, "First pet?");
		Host.setText(firstStart, R.id.guide_security_answer_edittext, "Rex");
		Host.click(firstStart, R.id.guide_save_button);
		MainActivity main = Host.next(MainActivity.class);
		Host.click(main, R.id.menu_security_button);
		// The security fragment loads the pair saved at first start.
		assertEquals("First pet?", Host.text(main.findViewById(R.id.retrieve_security_question_edittext)));
		assertEquals("Rex", Host.text(main.findViewById(R.id.retrieve_security_answer_edittext)));

		// A question of only a space counts as empty, as does an empty answer; each gets its own
		// toast, and only a full pair is saved.
		Host.setText(main, R.id.retrieve_security_question_edittext, " ");
		Host.click(main, R.id.retrieve_password_setting_save_button);
		assertEquals(Host.text(R.string.security_question_null), ShadowToast.getTextOfLatestToast());
		Host.setText(main, R.id.retrieve_security_question_edittext, "Home town?");
		Host.setText(main, R.id.retrieve_security_answer_edittext, "");
		Host.click(main, R.id.retrieve_password_setting_save_button);
		assertEquals(Host.text(R.string.security_answer_null), ShadowToast.getTextOfLatestToast());
		Host.setText(main, R.id.retrieve_security_answer_edittext, "Oslo");
		Host.click(main, R.id.retrieve_password_setting_save_button);
		assertEquals(Host.text(R.string.save_security_success), ShadowToast.getTextOfLatestToast());

		// With the ForgetPassword extra, the same screen shows the stored question, and the right
		// answer leads to NumberActivity.
		Intent forgot = new Intent().putExtra("ForgetPassword", true);
		SecurityActivity check = Robolectric.buildActivity(SecurityActivity.class, forgot).setup().get();
		assertEquals("Home town?", Host.text(check.findViewById(R.id.guide_security_question_edittext)));
		Host.setText(check, R.id.guide_security_answer_edittext, "Oslo");
		Host.click(check, R.id.guide_save_button);
		Host.started(NumberActivity.class);
	}

	@Test
	public void unlockModePasswordPatternAndVisibilitySettings() {
		MainActivity main = main();
		Host.click(main, R.id.menu_unlock_mode_button);
		// Number mode is chosen by default.
		assertTrue(((RadioButton) main.findViewById(R.id.unlock_number)).isChecked());
		Host.click(main, R.id.unlock_pattern);
		Intent request = Host.started(PatternActivity.class);
		// A cancelled pattern request leaves number mode selected and UnLockMode at 1.
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
		Host.idle();
		assertTrue(((RadioButton) main.findViewById(R.id.unlock_number)).isChecked());
		assertEquals(1, Host.appPreferences().getInt("UnLockMode", 1));

		Host.click(main, R.id.unlock_pattern);
		request = shadowOf(main).getNextStartedActivity();
		// The test stores a pattern hash itself, in patternToString form, before returning OK. The
		// mode then becomes 2 in both the app's and the guard's preference files.
		Host.appPreferences().edit().putString("UnlockPattern", MD5Encoder.encode("0125")).commit();
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		Host.idle();
		assertTrue(((RadioButton) main.findViewById(R.id.unlock_pattern)).isChecked());
		assertEquals(2, Host.appPreferences().getInt("UnLockMode", 1));
		assertEquals(2, Host.app().getSharedPreferences("Service_preferences", Context.MODE_PRIVATE)
				.getInt("UnLockMode", 1));

		Host.click(main, R.id.secure_password_setting_save_button);
		assertEquals(Host.text(R.string.error_password_empty), ShadowToast.getTextOfLatestToast());
		Host.setText(main, R.id.secure_password_edit_text, "55");
		Host.setText(main, R.id.secure_confirm_password_edit_text, "56");
		Host.click(main, R.id.secure_password_setting_save_button);
		// Mismatched entries are rejected and the stored hash stays that of "1234".
		assertEquals(Host.text(R.string.error_unmatched_confirm_password), ShadowToast.getTextOfLatestToast());
		assertEquals(MD5Encoder.encode("1234"), Host.appPreferences().getString("Password", null));
		Host.setText(main, R.id.secure_confirm_password_edit_text, "55");
		Host.setText(main, R.id.retrieve_password_hint_edit_text, "fives");
		// Matching entries store the new password as MD5 hex, together with its hint.
		Host.click(main, R.id.secure_password_setting_save_button);
		assertEquals(Host.text(R.string.save_password_success), ShadowToast.getTextOfLatestToast());
		assertEquals(MD5Encoder.encode("55"), Host.appPreferences().getString("Password", null));
		assertEquals("fives", Host.appPreferences().getString("PasswordHint", null));

		Host.click(main, R.id.set_pattern_button);
		Host.started(PatternActivity.class);
		// A tap on the row flips the checkbox from its default of checked and stores false.
		Host.click(main, R.id.pattern_visible_layout);
		assertFalse(((CheckBox) main.findViewById(R.id.pattern_visible_checkbox)).isChecked());
		assertFalse(Host.appPreferences().getBoolean("IsPatternVisible", true));
	}
}
