/*
 * Sends each system broadcast the app listens for and checks what its receivers do: boot
 * completed, screen off and the dialer's secret code. Every send is followed by Host.idle() before
 * the asserts read the result, such as started services, finishing activities, preferences and the
 * launcher component's state. The secret code is handed to the receivers directly rather than
 * sent.
 */
package com.syrivik.WhatsappLock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.syrivik.WhatsappLock.activities.MainActivity;
import com.syrivik.WhatsappLock.activities.NumberActivity;
import com.syrivik.WhatsappLock.services.LockGuardService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Boot, screen off and the secret code, each through its broadcast. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	@Test
	public void bootStartsTheGuardUnlessTheServiceIsTurnedOff() {
		// With nothing written to the preferences, a boot broadcast alone is expected to start
		// LockGuardService.
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle();
		Host.assertFor(LockGuardService.class, Host.nextService());

		// IsServiceTurnOn is written to the default preferences here; once it is false, a second
		// boot must start no service at all.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("IsServiceTurnOn", false).commit();
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle();
		assertNull(Host.nextService());
	}

	@Test
	public void screenOffClosesTheScreensOnlyAfterTheFirstStartAndWhileNoAppIsBeingUnlocked() {
		// Before any sign-up, screen off must leave the first-start number screen open.
		NumberActivity number = Robolectric.buildActivity(NumberActivity.class).setup().get();
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.idle();
		assertFalse(number.isFinishing());

		// Once signed up, an unlock screen opened for another app (PackName com.whatsapp) must
		// also stay open, because that app is being unlocked.
		Host.signedUp("1234");
		Host.install("com.whatsapp", false);
		Intent locked = new Intent().putExtra("PackName", "com.whatsapp");
		NumberActivity lockedApp = Robolectric.buildActivity(NumberActivity.class, locked).setup().get();
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.idle();
		assertFalse(lockedApp.isFinishing());

		// Launching and typing the right password reaches MainActivity, the only screen in this
		// test that screen off is expected to close.
		Robolectric.buildActivity(LaunchActivity.class).setup();
		Host.type(Host.next(NumberActivity.class), "1234");
		MainActivity main = Host.next(MainActivity.class);
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void secretCodeShowsTheIconAgainAndOpensTheApp() {
		// The launcher icon is disabled and HideIcon is set to true first, the hidden state that
		// the secret code must undo.
		ComponentName launcher = new ComponentName(Host.app(), LaunchActivity.class);
		PackageManager packageManager = Host.app().getPackageManager();
		packageManager.setComponentEnabledSetting(launcher,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Host.app());
		settings.edit().putBoolean("HideIcon", true).commit();

		Intent secretCode = new Intent("android.provider.Telephony.SECRET_CODE",
				Uri.parse("android_secret_code://12345"));
		// Robolectric keeps the manifest filter's action but not its data, so sendBroadcast would
		// miss the receiver: it is handed the broadcast as the manifest resolves it
		for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(secretCode)) {
			receiver.onReceive(Host.app(), secretCode);
		}
		// CheckDialOpen in the app's own preferences records that the code reached the receiver;
		// SettingActivityTest needs this flag before the icon can be hidden directly.
		assertTrue(Host.appPreferences().getBoolean("CheckDialOpen", false));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				packageManager.getComponentEnabledSetting(launcher));
		// The launcher component and HideIcon must both be restored, and LaunchActivity must be
		// started.
		assertFalse(settings.getBoolean("HideIcon", true));
		Host.started(LaunchActivity.class);
	}
}
