package com.syrivik.WhatsappLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Job 3 (locking an app) and the guard's restart. */
@RunWith(RobolectricTestRunner.class)
public class LockGuardServiceTest {

	private static final String LOCKED = "com.whatsapp";
	private ServiceController<LockGuardService> mGuard;

	@Before
	public void lockAnApp() {
		Host.signedUp("1234");
		Host.install(LOCKED, true);
		new LockedAppsDao(Host.app()).add(LOCKED);
		Host.topApp("com.android.launcher");
		mGuard = Host.guard();
	}

	@After
	public void stopGuard() {
		mGuard.destroy();
	}

	/** Waits for the guard to start a lock screen; null if none comes in time. */
	private static Intent awaitLockScreen(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(50);
		}
		return null;
	}

	private static void drainStarted() {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	@Test
	public void lockedAppIsLockedUntilUnlockedAndAgainOnceAnotherAppCameInFront() throws Exception {
		Host.topApp(LOCKED);
		Intent lock = awaitLockScreen(3000);
		assertNotNull(lock);
		assertEquals(NumberActivity.class.getName(), lock.getComponent().getClassName());
		assertEquals(LOCKED, lock.getStringExtra("PackName"));

		NumberActivity number = Robolectric.buildActivity(NumberActivity.class, lock).setup().get();
		Host.idle();
		ImageView icon = (ImageView) number.findViewById(R.id.app_icon_image_view);
		// the locked app has no icon of its own: Android's default app icon, not this app's
		assertEquals(android.R.drawable.sym_def_app_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
		Host.type(number, "1234");
		assertTrue(number.isFinishing());
		Thread.sleep(600);
		drainStarted();
		assertNull(awaitLockScreen(1200));

		Host.topApp("com.android.launcher");
		Thread.sleep(1000);
		Host.topApp(LOCKED);
		assertNotNull(awaitLockScreen(3000));
	}

	@Test
	public void keyguardEndsTheUnlockAndPatternModeOpensThePatternScreen() throws Exception {
		Host.topApp(LOCKED);
		assertNotNull(awaitLockScreen(3000));
		NotifyAidlService guard = NotifyAidlService.Stub.asInterface(mGuard.get().onBind(null));
		guard.callAppProtectStop(LOCKED);
		guard.notifyLockModeChange(2);
		Thread.sleep(600);
		drainStarted();
		assertNull(awaitLockScreen(1200));

		KeyguardManager keyguard = (KeyguardManager) Host.app().getSystemService(Context.KEYGUARD_SERVICE);
		shadowOf(keyguard).setinRestrictedInputMode(true);
		Intent lock = awaitLockScreen(3000);
		assertNotNull(lock);
		assertEquals(PatternUnlockActivity.class.getName(), lock.getComponent().getClassName());
	}

	@Test
	public void destroyedGuardRestartsItselfAfterTheFirstStartUnlessTurnedOff() throws Exception {
		mGuard.destroy();
		Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(restart);
		assertEquals(LockGuardService.class.getName(), restart.getComponent().getClassName());

		mGuard = Host.guard();
		NotifyAidlService.Stub.asInterface(mGuard.get().onBind(null)).notifyServiceStateChange(false);
		mGuard.destroy();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		Host.appPreferences().edit().putBoolean("IsFirstStart", true).commit();
		mGuard.get().getSharedPreferences("Service_preferences", Context.MODE_PRIVATE).edit()
				.putBoolean("IsServiceTurnOn", true).commit();
		mGuard = Host.guard();
		mGuard.destroy();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
