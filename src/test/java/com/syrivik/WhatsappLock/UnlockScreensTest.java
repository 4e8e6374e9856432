/*
 * Tests the screens a signed-up user meets. These are the number pad (its hint, shuffled keys and
 * delete button), LaunchActivity choosing a screen from the stored UnLockMode, PatternActivity's
 * draw-twice setup, and PatternUnlockActivity's check, delayed clearing and drawing. Each test
 * signs up through Host.signedUp and edits the preferences before it builds the screen that reads
 * them. Patterns are given to Host.draw as cell indexes, and the tests store the pattern 0,1,2,5
 * as MD5Encoder.encode("0125").
 */
package com.syrivik.WhatsappLock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syrivik.WhatsappLock.activities.MainActivity;
import com.syrivik.WhatsappLock.activities.NumberActivity;
import com.syrivik.WhatsappLock.activities.PatternActivity;
import com.syrivik.WhatsappLock.activities.PatternUnlockActivity;
import com.syrivik.WhatsappLock.utils.MD5Encoder;
import com.syrivik.WhatsappLock.widgets.LockPatternView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** Opening the app later, the pattern unlock screen and setting a pattern. */
@RunWith(RobolectricTestRunner.class)
public class UnlockScreensTest {

	@Test
	public void numberUnlockShowsHintShufflesKeysEditsAndOpensMainOnlyForTheRightPassword() {
		Host.signedUp("1234");
		// Once signed up, the stored hint must appear as the password field's hint, while
		// hint_text_view is not visible.
		Host.appPreferences().edit().putString("PasswordHint", "door code").commit();
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("IsRandomPanel", true).commit();
		Robolectric.buildActivity(LaunchActivity.class).setup();
		NumberActivity number = Host.next(NumberActivity.class);
		EditText password = (EditText) number.findViewById(R.id.numboard_pwd_edittext);
		assertEquals("door code", password.getHint().toString());
		assertNotEquals(View.VISIBLE, number.findViewById(R.id.hint_text_view).getVisibility());

		// With IsRandomPanel on, the ten key labels must cover all ten digits once each, in an
		// order other than 0 to 9.
		Set<String> digits = new HashSet<String>();
		StringBuilder order = new StringBuilder();
		for (int i = 0; i < 10; i++) {
			String digit = Host.text(Host.key(number, i));
			digits.add(digit);
			order.append(digit);
		}
		assertEquals(10, digits.size());
		assertNotEquals("0123456789", order.toString());

		// Typing 125 and deleting gives 12, then typing 35 makes 1235, which must neither finish
		// nor start anything; a long press on delete clears the field.
		Host.type(number, "125");
		Host.click(number, R.id.numboard_delete_button);
		assertEquals("12", password.getText().toString());
		Host.type(number, "35");
		assertFalse(number.isFinishing());
		assertNull(shadowOf(number).getNextStartedActivity());
		number.findViewById(R.id.numboard_delete_button).performLongClick();
		assertEquals("", password.getText().toString());
		// The right password unlocks as soon as it is typed, without pressing sure: the screen
		// finishes and MainActivity starts.
		Host.type(number, "1234");
		assertTrue(number.isFinishing());
		Host.started(MainActivity.class);

		// The exit button starts the home screen and finishes.
		NumberActivity exit = Robolectric.buildActivity(NumberActivity.class).setup().get();
		Host.click(exit, R.id.numboard_exit_button);
		assertTrue(shadowOf(exit).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(exit.isFinishing());
	}

	@Test
	public void launchOpensTheStoredModeAndStaysOpenForAnUnknownOne() {
		Host.signedUp("1234");
		// UnLockMode 2 opens PatternUnlockActivity, with PackName set to the app's own package.
		Host.appPreferences().edit().putInt("UnLockMode", 2).commit();
		Robolectric.buildActivity(LaunchActivity.class).setup();
		PatternUnlockActivity unlock = Host.next(PatternUnlockActivity.class);
		assertEquals(unlock.getPackageName(), unlock.getIntent().getStringExtra("PackName"));

		// Mode 3 maps to no screen, so LaunchActivity starts nothing and does not finish.
		Host.appPreferences().edit().putInt("UnLockMode", 3).commit();
		Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		assertNull(shadowOf(launch).getNextStartedActivity());
		assertFalse(launch.isFinishing());
	}

	@Test
	public void patternIsDrawnTwiceStoredAndThenUnlocksOrCanceled() {
		// Pressing the left button before any drawing returns RESULT_CANCELED and stores no
		// pattern.
		PatternActivity canceled = Robolectric.buildActivity(PatternActivity.class).setup().get();
		Host.click(canceled, R.id.left_button);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(canceled).getResultCode());
		assertFalse(Host.appPreferences().contains("UnlockPattern"));

		PatternActivity pattern = Robolectric.buildActivity(PatternActivity.class).setup().get();
		LockPatternView view = (LockPatternView) pattern.findViewById(R.id.pattern_lock_view);
		Host.draw(view, 0, 1, 2, 5);
		Host.click(pattern, R.id.right_button);
		// A three-cell draw shows the at-least-four-cells hint and turns the left button into
		// retry; pressing retry turns it back into cancel.
		Host.draw(view, 0, 1, 2);
		assertEquals(Host.text(R.string.unless_four_cells), Host.text(pattern.findViewById(R.id.hint_text_view)));
		assertEquals(Host.text(R.string.retry_text), Host.text(pattern.findViewById(R.id.left_button)));
		Host.click(pattern, R.id.left_button);
		assertEquals(Host.text(R.string.cancel_text), Host.text(pattern.findViewById(R.id.left_button)));

		// A four-cell draw is kept and the right button reads continue. A different confirmation
		// (0,3,6,7) asks for a retry and empties the right button, and the same pattern lets the
		// right button finish with RESULT_OK.
		Host.draw(view, 0, 1, 2, 5);
		assertEquals(Host.text(R.string.pattern_stored), Host.text(pattern.findViewById(R.id.hint_text_view)));
		assertEquals(Host.text(R.string.continue_text), Host.text(pattern.findViewById(R.id.right_button)));
		Host.click(pattern, R.id.right_button);
		Host.draw(view, 0, 3, 6, 7);
		assertEquals(Host.text(R.string.please_retry), Host.text(pattern.findViewById(R.id.hint_text_view)));
		assertEquals("", Host.text(pattern.findViewById(R.id.right_button)));
		Host.draw(view, 0, 1, 2, 5);
		assertEquals(Host.text(R.string.your_new_pattern), Host.text(pattern.findViewById(R.id.hint_text_view)));
		Host.click(pattern, R.id.right_button);
		assertEquals(Activity.RESULT_OK, shadowOf(pattern).getResultCode());
		assertTrue(pattern.isFinishing());

		// The pattern stored above must then unlock the app when LaunchActivity is opened with
		// UnLockMode 2, starting MainActivity.
		Host.signedUp("1234");
		Host.appPreferences().edit().putInt("UnLockMode", 2).commit();
		Robolectric.buildActivity(LaunchActivity.class).setup();
		PatternUnlockActivity unlock = Host.next(PatternUnlockActivity.class);
		Host.draw((LockPatternView) unlock.findViewById(R.id.pattern_unlock_view), 0, 1, 2, 5);
		assertTrue(unlock.isFinishing());
		Host.started(MainActivity.class);
	}

	@Test
	public void wrongPatternIsShownAndClearedAfterADelay() throws Exception {
		Host.signedUp("1234");
		Host.appPreferences().edit().putString("UnlockPattern", MD5Encoder.encode("0125")).commit();
		Intent intent = new Intent().putExtra("PackName", Host.app().getPackageName());
		PatternUnlockActivity unlock = Robolectric.buildActivity(PatternUnlockActivity.class, intent).setup().get();
		LockPatternView view = (LockPatternView) unlock.findViewById(R.id.pattern_unlock_view);
		TextView message = (TextView) unlock.findViewById(R.id.app_name_text_view);
		// The stored pattern is 0,1,2,5, so drawing 0,1,2,4 must show wrong_pattern and keep the
		// screen open.
		Host.draw(view, 0, 1, 2, 4);
		assertEquals(Host.text(R.string.wrong_pattern), message.getText().toString());
		assertFalse(unlock.isFinishing());
		// a lift meeting no dot reads the pattern still held: still the wrong one
		message.setText("");
		lift(view);
		assertEquals(Host.text(R.string.wrong_pattern), message.getText().toString());
		// The test waits 1.7 s of real time and then idles; after that the held pattern must be
		// cleared, so a lift writes no message.
		Thread.sleep(1700);
		Host.idle();
		message.setText("");
		lift(view);
		assertEquals("", message.getText().toString());

		// The number button switches to NumberActivity and passes on the same PackName.
		Host.click(unlock, R.id.number_button);
		Intent number = Host.started(NumberActivity.class);
		assertEquals(unlock.getPackageName(), number.getStringExtra("PackName"));
	}

	/**
	 * Builds an ACTION_UP at 0,0 with no down before it, then idles so that anything the lift
	 * posts runs before the caller reads the message.
	 */
	private static void lift(LockPatternView view) {
		MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
		view.dispatchTouchEvent(up);
		Host.idle();
	}

	@Test
	public void drawnPathIsHiddenWhenThePatternIsNotVisible() {
		Host.signedUp("1234");
		Host.appPreferences().edit().putString("UnlockPattern", MD5Encoder.encode("0125")).commit();
		assertEquals(1, linesDrawn(true));
		assertEquals(0, linesDrawn(false));
	}

	/**
	 * Counts the lines drawn onto a fresh Canvas after a two-dot draw: one segment joins dots 0
	 * and 1 when IsPatternVisible is true, and none when it is false.
	 */
	private static int linesDrawn(boolean visible) {
		Host.appPreferences().edit().putBoolean("IsPatternVisible", visible).commit();
		PatternUnlockActivity unlock = Robolectric.buildActivity(PatternUnlockActivity.class).setup().get();
		LockPatternView view = (LockPatternView) unlock.findViewById(R.id.pattern_unlock_view);
		Host.draw(view, 0, 1);
		Canvas canvas = new Canvas();
		view.draw(canvas);
		return shadowOf(canvas).getLinePaintHistoryCount();
	}
}
