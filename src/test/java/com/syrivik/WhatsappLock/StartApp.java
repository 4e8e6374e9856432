/*
 * Starts the app the way the launcher does and prints what the first screen shows. start builds
 * LaunchActivity from a MAIN/LAUNCHER intent, then builds the activity it started, using the
 * intent LaunchActivity sent. It prints that activity's class name, and then print walks the
 * window's view tree from the decor view.
 */
package com.syrivik.WhatsappLock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): starts LaunchActivity in Robolectric as the launcher does and prints
 * the screen that opens, its activity and its visible texts. Run with mvn -B -q test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity launch = Robolectric.buildActivity(LaunchActivity.class, launcherIntent).setup().get();
		// LaunchActivity is expected to start an activity; the component's class name is loaded
		// with reflection and must be an Activity subclass.
		Intent next = shadowOf(launch).getNextStartedActivity();
		Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, next).setup().get();
		System.out.println("Screen: " + screen.getSimpleName());
		print(activity.getWindow().getDecorView());
	}

	/**
	 * Walks the tree depth first. A view that is not VISIBLE returns at once, so its whole subtree
	 * is skipped even where its children are visible.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			// An empty text falls back to the hint, which may be null; the next check skips both
			// null and empty values.
			CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
			if (text != null && text.length() > 0) {
				System.out.println("  [" + view.getClass().getSimpleName() + "] " + text);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
