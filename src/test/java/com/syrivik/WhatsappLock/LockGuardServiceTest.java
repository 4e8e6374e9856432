/*
 * Tests run against a live LockGuardService. Before each test the user is signed up with "1234",
 * the LOCKED package is installed and added to LockedAppsDao, a launcher package is put in front
 * and the guard is created. The guard is destroyed after each test. The guard watches from its own
 * thread, so the tests wait in real time and drain stale lock intents before each negative check.
 */
package com.syrivik.WhatsappLock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.syrivik.WhatsappLock.activities.NumberActivity;
import com.syrivik.WhatsappLock.activities.PatternUnlockActivity;
import com.syrivik.WhatsappLock.db.dao.LockedAppsDao;
import com.syrivik.WhatsappLock.services.LockGuardService;
import com.syrivik.WhatsappLock.services.NotifyAidlService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Locking an app and the guard's restart. */
@RunWith(RobolectricTestRunner.class)
public class LockGuardServiceTest {

	private static final String LOCKED = "com.whatsapp";
	private ServiceController<LockGuardService> mGuard;

	@Before
	public void lockAnApp() {
		Host.signedUp("1234");
		Host.install(LOCKED, true);
		new LockedAppsDao(Host.app()).add(LOCKED);
		// The launcher goes in front before the guard starts, so the locked app counts as opened
		// only when a test calls topApp with it.
		Host.topApp("com.android.launcher");
		mGuard = Host.guard();
	}

	@After
	public void stopGuard() {
		mGuard.destroy();
	}

	@Test
	public void lockedAppIsLockedUntilUnlockedAndAgainOnceAnotherAppCameInFront() throws Exception {
		Host.topApp(LOCKED);
		Intent lock = Host.assertFor(NumberActivity.class, Host.awaitLockScreen(3000));
		// The lock screen is told which package it guards through the "PackName" extra.
		assertEquals(LOCKED, lock.getStringExtra("PackName"));

		NumberActivity number = Robolectric.buildActivity(NumberActivity.class, lock).setup().get();
		Host.idle();
		ImageView icon = (ImageView) number.findViewById(R.id.app_icon_image_view);
		// the locked app has no icon of its own: Android's default app icon, not this app's
		assertEquals(android.R.drawable.sym_def_app_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
		Host.type(number, "1234");
		// The right code finishes the number screen.
		assertTrue(number.isFinishing());
		// Lock intents started before the unlock took effect are drained, then no new one may come
		// for 1.2 s: the unlocked app stays open while it is in front.
		Thread.sleep(600);
		Host.drainStarted();
		assertNull(Host.awaitLockScreen(1200));

		// Another app in front for a second ends the unlock, so the locked app is locked again
		// when it returns.
		Host.topApp("com.android.launcher");
		Thread.sleep(1000);
		Host.topApp(LOCKED);
		assertNotNull(Host.awaitLockScreen(3000));
	}

	@Test
	public void keyguardEndsTheUnlockAndPatternModeOpensThePatternScreen() throws Exception {
		Host.topApp(LOCKED);
		assertNotNull(Host.awaitLockScreen(3000));
		// The binder's interface can end an app's unlock and switch the lock mode; mode 2 is the
		// pattern mode, as the UnLockMode values in MainScreenTest show.
		NotifyAidlService guard = NotifyAidlService.Stub.asInterface(mGuard.get().onBind(null));
		guard.callAppProtectStop(LOCKED);
		guard.notifyLockModeChange(2);
		Thread.sleep(600);
		Host.drainStarted();
		assertNull(Host.awaitLockScreen(1200));

		KeyguardManager keyguard = (KeyguardManager) Host.app().getSystemService(Context.KEYGUARD_SERVICE);
		// With the keyguard in restricted input mode, the unlock given above ends and the next
		// lock screen is the pattern screen.
		shadowOf(keyguard).setinRestrictedInputMode(true);
		Host.assertFor(PatternUnlockActivity.class, Host.awaitLockScreen(3000));
	}

	@Test
	public void destroyedGuardRestartsItselfAfterTheFirstStartUnlessTurnedOff() throws Exception {
		// A guard destroyed while still switched on starts LockGuardService again.
		mGuard.destroy();
		Host.assertFor(LockGuardService.class, Host.nextService());

		mGuard = Host.guard();
		// Once it is turned off through the binder, destruction starts nothing.
		NotifyAidlService.Stub.asInterface(mGuard.get().onBind(null)).notifyServiceStateChange(false);
		mGuard.destroy();
		assertNull(Host.nextService());

		// While IsFirstStart is true there is no restart, even with "IsServiceTurnOn" set in the
		// guard's own file.
		Host.appPreferences().edit().putBoolean("IsFirstStart", true).commit();
		mGuard.get().getSharedPreferences("Service_preferences", Context.MODE_PRIVATE).edit()
				.putBoolean("IsServiceTurnOn", true).commit();
		mGuard = Host.guard();
		mGuard.destroy();
		assertNull(Host.nextService());
	}
}
