/*
 * Provides static helpers shared by the Robolectric tests. It reaches the application context,
 * strings and the app's preference file. It fakes installed packages and the foreground app
 * through Robolectric shadows, and binds the guard service. It also replays user steps such as
 * typing on the shuffled number pad and drawing a pattern. started, awaitLockScreen and
 * drainStarted all take intents from the same queue of started activities, and each read removes
 * one, so their call order decides what each one sees.
 */
package com.syrivik.WhatsappLock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.syrivik.WhatsappLock.services.LockGuardService;
import com.syrivik.WhatsappLock.utils.MD5Encoder;
import com.syrivik.WhatsappLock.widgets.LockPatternView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

/** Host state that a device has and Robolectric leaves empty, and the steps a user takes. */
public final class Host {

	private Host() {
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	public static String text(int id) {
		return app().getString(id);
	}

	public static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	public static SharedPreferences appPreferences() {
		// The file name and the keys written below must match those the app code reads.
		return app().getSharedPreferences("IMLocker_preferences", Context.MODE_PRIVATE);
	}

	/** The state after a finished first start with this number password. */
	public static void signedUp(String password) {
		// The password is stored as the MD5 hex of the digits, so a test that later types the same
		// digits unlocks.
		appPreferences().edit().putBoolean("IsFirstStart", false)
				.putString("Password", MD5Encoder.encode(password)).commit();
	}

	/** Puts an app in front, as the running tasks and processes show it. */
	public static void topApp(String packName) {
		// Tasks and processes are both set to single entries, replacing any earlier app, so after
		// this call the given package is the only one visible as running.
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// The ".Main" name matches the launcher component that install registers.
		task.topActivity = new ComponentName(packName, packName + ".Main");
		shadowOf(am).setTasks(Collections.singletonList(task));
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = packName;
		shadowOf(am).setProcesses(Collections.singletonList(process));
	}

	/** Installs an app, with a launcher activity when asked. */
	public static void install(String packName, boolean launcher) {
		PackageInfo info = new PackageInfo();
		info.packageName = packName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packName;
		shadowOf(app().getPackageManager()).installPackage(info);
		if (launcher) {
			ComponentName main = new ComponentName(packName, packName + ".Main");
			shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			// The MAIN/LAUNCHER filter makes launcher queries list this activity.
			shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
		}
	}

	/** Creates the guard and lets the screens bind to it, as Android would. */
	public static ServiceController<LockGuardService> guard() {
		// create() runs onCreate. The binder from onBind(null) is then registered for
		// LockGuardService, so screens that bind receive the same service instance the test
		// controls.
		ServiceController<LockGuardService> guard = Robolectric.buildService(LockGuardService.class).create();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), LockGuardService.class), guard.get().onBind(null));
		return guard;
	}

	/** Checks that the intent is for this component and hands it back. */
	public static Intent assertFor(Class<?> component, Intent intent) {
		assertNotNull(component.getSimpleName() + " not started", intent);
		// Only the component class is compared; the action and extras are not checked.
		assertEquals(component.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The next screen that was started, checked to be this one. */
	public static Intent started(Class<?> screen) {
		return assertFor(screen, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	public static Intent nextService() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	/** Starts the next screen that was started, checked to be this one, from its intent. */
	public static <T extends Activity> T next(Class<T> screen) {
		Intent intent = started(screen);
		// setup() creates, starts and resumes the screen, and idle then runs the work it posted.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	public static void idle() {
		// Runs main-looper tasks that are due now; work on other threads is not waited for.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	public static void setText(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Presses the number keys that show these digits (the panel may be shuffled). */
	public static void type(Activity activity, String digits) {
		// Each digit is found by its key's label, so if key 3 shows "7", typing "7" clicks key 3.
		// A digit that no key shows is skipped.
		for (char digit : digits.toCharArray()) {
			for (int i = 0; i < 10; i++) {
				if (text(key(activity, i)).equals(String.valueOf(digit))) {
					key(activity, i).performClick();
					break;
				}
			}
		}
		idle();
	}

	/** The number key numboard_num{i}_button. */
	public static View key(Activity activity, int i) {
		return activity.findViewById(app().getResources().getIdentifier(
				"numboard_num" + i + "_button", "id", app().getPackageName()));
	}

	/** Draws a pattern through the cells (row * 3 + column) with one finger. */
	public static void draw(LockPatternView view, int... cells) {
		// Mirrors LockPatternView's cellSize, centerX and centerY so each point lands on a dot
		// centre. On a 300x300 view, cell 5 is row 1, column 2, at (250, 150).
		float size = Math.min(view.getWidth(), view.getHeight()) / 3f;
		float left = (view.getWidth() - 3 * size) / 2;
		float top = (view.getHeight() - 3 * size) / 2;
		for (int i = 0; i < cells.length; i++) {
			float x = left + (cells[i] % 3 + 0.5f) * size;
			float y = top + (cells[i] / 3 + 0.5f) * size;
			// The first point presses and the rest move, then a lift at the last point makes the
			// view report once. A single cell gives a press and a lift, and no cells sends no
			// events.
			touch(view, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
			if (i == cells.length - 1) {
				touch(view, MotionEvent.ACTION_UP, x, y);
			}
		}
		idle();
	}

	private static void touch(LockPatternView view, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Waits for the guard to start a lock screen; null if none comes in time. */
	public static Intent awaitLockScreen(long millis) throws InterruptedException {
		// The guard starts screens from its own thread, so this polls by wall-clock time every 50
		// ms. It returns the first queued intent of any component.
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

	public static void drainStarted() {
		// Discards every queued intent so later waits see only screens started afterwards.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}
}
