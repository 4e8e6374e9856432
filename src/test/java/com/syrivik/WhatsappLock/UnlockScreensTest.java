package com.syrivik.WhatsappLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;

/** Jobs 2 (opening the app later), 4 (pattern unlock screen) and 10 (setting a pattern). */
@RunWith(RobolectricTestRunner.class)
public class UnlockScreensTest {

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void numberUnlockShowsHintShufflesKeysEditsAndOpensMainOnlyForTheRightPassword() {
		Host.signedUp("1234");
		Host.appPreferences().edit().putString("PasswordHint", "door code").commit();
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("IsRandomPanel", true).commit();
		Robolectric.buildActivity(LaunchActivity.class).setup();
		NumberActivity number = Host.next(NumberActivity.class);
		EditText password = (EditText) number.findViewById(R.id.numboard_pwd_edittext);
		assertEquals("door code", password.getHint().toString());

		Set<String> digits = new HashSet<String>();
		StringBuilder order = new StringBuilder();
		for (int i = 0; i < 10; i++) {
			String digit = text(number, number.getResources().getIdentifier(
					"numboard_num" + i + "_button", "id", number.getPackageName()));
			digits.add(digit);
			order.append(digit);
		}
		assertEquals(10, digits.size());
		assertNotEquals("0123456789", order.toString());

		Host.type(number, "125");
		Host.click(number, R.id.numboard_delete_button);
		assertEquals("12", password.getText().toString());
		Host.type(number, "35");
		assertFalse(number.isFinishing());
		assertNull(shadowOf(number).getNextStartedActivity());
		number.findViewById(R.id.numboard_delete_button).performLongClick();
		assertEquals("", password.getText().toString());
		Host.type(number, "1234");
		assertTrue(number.isFinishing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(number).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void exitGoesHome() {
		Host.signedUp("1234");
		NumberActivity number = Robolectric.buildActivity(NumberActivity.class).setup().get();
		Host.click(number, R.id.numboard_exit_button);
		Intent home = shadowOf(number).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(number.isFinishing());
	}

	@Test
	public void launchOpensTheStoredModeAndStaysOpenForAnUnknownOne() {
		Host.signedUp("1234");
		Host.appPreferences().edit().putInt("UnLockMode", 2).commit();
		Robolectric.buildActivity(LaunchActivity.class).setup();
		PatternUnlockActivity unlock = Host.next(PatternUnlockActivity.class);
		assertEquals(unlock.getPackageName(), unlock.getIntent().getStringExtra("PackName"));

		Host.appPreferences().edit().putInt("UnLockMode", 3).commit();
		Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		assertNull(shadowOf(launch).getNextStartedActivity());
		assertFalse(launch.isFinishing());
	}

	@Test
	public void patternIsDrawnTwiceStoredAndThenUnlocks() {
		ActivityController<PatternActivity> controller = Robolectric.buildActivity(PatternActivity.class).setup();
		PatternActivity pattern = controller.get();
		LockPatternView view = (LockPatternView) pattern.findViewById(R.id.pattern_lock_view);
		Host.draw(view, 0, 1, 2);
		assertEquals(text(R.string.unless_four_cells), text(pattern, R.id.hint_text_view));
		assertEquals(text(R.string.retry_text), text(pattern, R.id.left_button));
		Host.click(pattern, R.id.left_button);
		assertEquals(text(R.string.cancel_text), text(pattern, R.id.left_button));

		Host.draw(view, 0, 1, 2, 5);
		assertEquals(text(R.string.pattern_stored), text(pattern, R.id.hint_text_view));
		assertEquals(text(R.string.continue_text), text(pattern, R.id.right_button));
		Host.click(pattern, R.id.right_button);
		Host.draw(view, 0, 3, 6, 7);
		assertEquals(text(R.string.please_retry), text(pattern, R.id.hint_text_view));
		assertEquals("", text(pattern, R.id.right_button));
		Host.draw(view, 0, 1, 2, 5);
		assertEquals(text(R.string.your_new_pattern), text(pattern, R.id.hint_text_view));
		Host.click(pattern, R.id.right_button);
		assertEquals(Activity.RESULT_OK, shadowOf(pattern).getResultCode());
		assertTrue(pattern.isFinishing());

		Host.signedUp("1234");
		Host.appPreferences().edit().putInt("UnLockMode", 2).commit();
		Robolectric.buildActivity(LaunchActivity.class).setup();
		PatternUnlockActivity unlock = Host.next(PatternUnlockActivity.class);
		Host.draw((LockPatternView) unlock.findViewById(R.id.pattern_unlock_view), 0, 1, 2, 5);
		assertTrue(unlock.isFinishing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(unlock).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void patternCancelReturnsCanceled() {
		PatternActivity pattern = Robolectric.buildActivity(PatternActivity.class).setup().get();
		Host.click(pattern, R.id.left_button);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pattern).getResultCode());
		assertTrue(pattern.isFinishing());
		assertFalse(Host.appPreferences().contains("UnlockPattern"));
	}

	@Test
	public void wrongPatternIsShownAndClearedAfterADelay() throws Exception {
		Host.signedUp("1234");
		Host.appPreferences().edit().putString("UnlockPattern", MD5Encoder.encode("0125")).commit();
		Intent intent = new Intent().putExtra("PackName", Host.app().getPackageName());
		PatternUnlockActivity unlock = Robolectric.buildActivity(PatternUnlockActivity.class, intent).setup().get();
		LockPatternView view = (LockPatternView) unlock.findViewById(R.id.pattern_unlock_view);
		TextView message = (TextView) unlock.findViewById(R.id.app_name_text_view);
		Host.draw(view, 0, 1, 2, 4);
		assertEquals(text(R.string.wrong_pattern), message.getText().toString());
		assertFalse(unlock.isFinishing());
		// a lift meeting no dot reads the pattern still held: still the wrong one
		message.setText("");
		lift(view);
		assertEquals(text(R.string.wrong_pattern), message.getText().toString());
		Thread.sleep(1700);
		Host.idle();
		message.setText("");
		lift(view);
		assertEquals("", message.getText().toString());

		Host.click(unlock, R.id.number_button);
		Intent number = shadowOf(unlock).getNextStartedActivity();
		assertEquals(NumberActivity.class.getName(), number.getComponent().getClassName());
		assertEquals(unlock.getPackageName(), number.getStringExtra("PackName"));
	}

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
