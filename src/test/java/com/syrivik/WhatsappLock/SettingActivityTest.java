/*
 * Tests SettingActivity's check-box preferences on a signed-up app whose guard service is running,
 * a state the SignedUpWithGuard base class sets up. settings() builds a fresh screen and click()
 * presses a box by its key; both idle afterwards, so each assert sees the toast, notification,
 * stored value or component change that the step caused. One test covers the service, notification
 * and random-panel switches, and the other covers hiding the icon, which first sends the user to
 * the dialer.
 */
package com.syrivik.WhatsappLock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import com.syrivik.WhatsappLock.activities.SettingActivity;
import com.syrivik.WhatsappLock.services.LockGuardService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends SignedUpWithGuard {

	/**
	 * setup() takes the activity through create, start and resume, so each call gives a new screen
	 * that reads the stored state again.
	 */
	private static SettingActivity settings() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		Host.idle();
		return settings;
	}

	/**
	 * The key must name a CheckBoxPreference or the cast fails; performClick toggles it the way a
	 * tap on the preference screen would.
	 */
	private static CheckBoxPreference click(SettingActivity settings, String key) {
		CheckBoxPreference preference = (CheckBoxPreference) settings.findPreference(key);
		preference.performClick(settings.getPreferenceScreen());
		Host.idle();
		return preference;
	}

	@Test
	public void serviceNotificationAndRandomPanelSwitches() {
		SettingActivity settings = settings();
		NotificationManager notifications = (NotificationManager) Host.app()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Turning the notification on must post exactly one notification, make the running guard a
		// foreground service and leave the switch enabled.
		CheckBoxPreference notification = click(settings, "AppearNotification");
		assertTrue(notification.isEnabled());
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		assertNotNull(shadowOf(mGuard.get()).getLastForegroundNotification());
		click(settings, "AppearNotification");
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());

		// Turning the service off must show a toast, grey out the notification switch, stop the
		// guard and write false to Service_preferences, a file apart from the default preferences.
		click(settings, "IsServiceTurnOn");
		assertEquals(Host.text(R.string.service_turn_off), ShadowToast.getTextOfLatestToast());
		assertFalse(notification.isEnabled());
		Host.assertFor(LockGuardService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		assertFalse(Host.app().getSharedPreferences("Service_preferences", Context.MODE_PRIVATE)
				.getBoolean("IsServiceTurnOn", true));
		// Turning it back on reverses each of these steps and starts the guard again.
		click(settings, "IsServiceTurnOn");
		assertEquals(Host.text(R.string.service_turn_on), ShadowToast.getTextOfLatestToast());
		assertTrue(notification.isEnabled());
		Host.assertFor(LockGuardService.class, Host.nextService());

		// IsRandomPanel is read from the default preferences, where the number screen in
		// UnlockScreensTest also expects it.
		click(settings, "IsRandomPanel");
		assertTrue(PreferenceManager.getDefaultSharedPreferences(Host.app()).getBoolean("IsRandomPanel", false));

		// Binding LockGuardService now yields a null binder; even so, a fresh screen's
		// notification box must end up checked after one click.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(Host.app(), LockGuardService.class), null);
		assertTrue(click(settings(), "AppearNotification").isChecked());
	}

	@Test
	public void hidingTheIconAsksForTheDialerCheckFirst() {
		SettingActivity settings = settings();
		// Without CheckDialOpen, the click must not take effect: the box stays unchecked and a
		// warning dialog shows instead.
		CheckBoxPreference hideIcon = click(settings, "HideIcon");
		assertFalse(hideIcon.isChecked());
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Host.text(R.string.hide_icon_warning), shadowOf(warning).getMessage().toString());
		// Accepting the warning starts the dialer with ACTION_DIAL, where the code from
		// ReceiversTest can be dialled to set CheckDialOpen.
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(Intent.ACTION_DIAL, shadowOf(settings).getNextStartedActivity().getAction());

		// With CheckDialOpen set, a fresh screen hides the icon at once by disabling the launcher
		// component, and a second click enables it again, each time with its own toast.
		Host.appPreferences().edit().putBoolean("CheckDialOpen", true).commit();
		settings = settings();
		ComponentName launcher = new ComponentName(Host.app(), LaunchActivity.class);
		PackageManager packageManager = Host.app().getPackageManager();
		click(settings, "HideIcon");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				packageManager.getComponentEnabledSetting(launcher));
		assertEquals(Host.text(R.string.icon_hided), ShadowToast.getTextOfLatestToast());
		click(settings, "HideIcon");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				packageManager.getComponentEnabledSetting(launcher));
		assertEquals(Host.text(R.string.icon_shown), ShadowToast.getTextOfLatestToast());
	}
}
