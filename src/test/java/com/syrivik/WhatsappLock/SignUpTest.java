/*
 * Walks through the first start and the forgotten-password flow on the real screens.
 * LaunchActivity opens NumberActivity, which asks for a new password twice. SecurityActivity then
 * stores a question, an answer and a hint, and MainActivity opens with the guard service started.
 * The password is compared with its MD5Encoder digest, and the question and answer are decrypted
 * with DESUtils using the key string the test passes in, so the tests check the stored formats as
 * well as the order of the screens. Refused input must leave the preferences untouched and the
 * screen open.
 */
package com.syrivik.WhatsappLock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syrivik.WhatsappLock.activities.MainActivity;
import com.syrivik.WhatsappLock.activities.NumberActivity;
import com.syrivik.WhatsappLock.activities.SecurityActivity;
import com.syrivik.WhatsappLock.services.LockGuardService;
import com.syrivik.WhatsappLock.utils.DESUtils;
import com.syrivik.WhatsappLock.utils.MD5Encoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The first start and the forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

	@Test
	public void firstStartStoresPasswordAndSecurityPairThenOpensMainAndGuard() {
		// With no stored password, launching opens the number screen in sign-up mode, and its hint
		// text view is visible.
		Robolectric.buildActivity(LaunchActivity.class).setup();
		NumberActivity number = Host.next(NumberActivity.class);
		TextView hint = (TextView) number.findViewById(R.id.hint_text_view);
		assertEquals(Host.text(R.string.first_enter_password), hint.getText().toString());
		assertEquals(View.VISIBLE, hint.getVisibility());
		// The first entry and its confirmation must match; the password is then stored as the
		// MD5Encoder digest of 2580.
		Host.type(number, "2580");
		Host.click(number, R.id.numboard_sure_button);
		assertEquals(Host.text(R.string.enter_new_password_again), hint.getText().toString());
		Host.type(number, "2580");
		Host.click(number, R.id.numboard_sure_button);
		SharedPreferences preferences = Host.appPreferences();
		assertEquals(MD5Encoder.encode("2580"), preferences.getString("Password", null));

		SecurityActivity security = Host.next(SecurityActivity.class);
		Host.setText(security, R.id.guide_security_question_edittext, "First pet?");
		Host.setText(security, R.id.guide_security_answer_edittext, "Rex");
		Host.setText(security, R.id.guide_password_hint_edittext, "post code");
		Host.click(security, R.id.guide_save_button);
		// The question is stored encrypted, so the raw string must not contain the typed text, yet
		// DESUtils decrypts it back; the hint alone is stored as typed.
		String storedQuestion = preferences.getString("SecurityQuestion", "");
		assertFalse(storedQuestion.contains("First pet?"));
		assertEquals("First pet?", DESUtils.decryptDES(storedQuestion, "CHANGEME"));
		assertEquals("Rex", DESUtils.decryptDES(preferences.getString("SecurityAnswer", ""), "CHANGEME"));
		assertEquals("post code", preferences.getString("PasswordHint", null));

		// Only after the security step does MainActivity open, IsFirstStart turn false and the
		// guard service start.
		Host.next(MainActivity.class);
		assertFalse(preferences.getBoolean("IsFirstStart", true));
		Host.assertFor(LockGuardService.class, Host.nextService());
	}

	@Test
	public void signUpRefusesEmptyOrDifferingPasswordAndEmptyQuestionOrAnswer() {
		// Before any sign-up, an empty entry is refused with a toast.
		NumberActivity number = Robolectric.buildActivity(NumberActivity.class).setup().get();
		Host.click(number, R.id.numboard_sure_button);
		assertEquals(Host.text(R.string.error_password_empty), ShadowToast.getTextOfLatestToast());
		// Entering 12 and then confirming with 13 must be refused with the mismatch toast, store
		// no Password and keep the screen open.
		Host.type(number, "12");
		Host.click(number, R.id.numboard_sure_button);
		Host.type(number, "13");
		Host.click(number, R.id.numboard_sure_button);
		assertEquals(Host.text(R.string.error_unmatched_confirm_password), ShadowToast.getTextOfLatestToast());
		assertFalse(Host.appPreferences().contains("Password"));
		assertFalse(number.isFinishing());

		// SecurityActivity checks the question first and then the answer; if either is missing,
		// nothing is stored and the screen stays.
		SecurityActivity security = Robolectric.buildActivity(SecurityActivity.class).setup().get();
		Host.click(security, R.id.guide_save_button);
		assertEquals(Host.text(R.string.error_security_question_empty), ShadowToast.getTextOfLatestToast());
		Host.setText(security, R.id.guide_security_question_edittext, "First pet?");
		Host.click(security, R.id.guide_save_button);
		assertEquals(Host.text(R.string.error_security_answer_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(Host.appPreferences().contains("SecurityQuestion"));
		assertFalse(security.isFinishing());
	}

	@Test
	public void forgottenPasswordIsResetAfterTheRightSecurityAnswer() {
		// After signing up with 1111, the question and answer are written encrypted with the same
		// DESUtils call and key that the sign-up check above decrypts with.
		Host.signedUp("1111");
		Host.appPreferences().edit()
				.putString("SecurityQuestion", DESUtils.encryptDES("First pet?", "CHANGEME"))
				.putString("SecurityAnswer", DESUtils.encryptDES("Rex", "CHANGEME")).commit();
		// PackName set to the app's own package opens the number screen as this app's unlock
		// screen, where the retrieve link is pressed.
		Intent unlock = new Intent().putExtra("PackName", RuntimeEnvironment.getApplication().getPackageName());
		NumberActivity number = Robolectric.buildActivity(NumberActivity.class, unlock).setup().get();
		Host.click(number, R.id.numboard_retrieve_pwd);

		SecurityActivity security = Host.next(SecurityActivity.class);
		EditText question = (EditText) security.findViewById(R.id.guide_security_question_edittext);
		// The stored question must appear decrypted in the question field.
		assertEquals("First pet?", question.getText().toString());
		// A wrong answer (Max instead of Rex) gives a toast and keeps the screen open; the right
		// one finishes it.
		Host.setText(security, R.id.guide_security_answer_edittext, "Max");
		Host.click(security, R.id.guide_save_button);
		assertEquals(Host.text(R.string.verify_security_wrong), ShadowToast.getTextOfLatestToast());
		assertFalse(security.isFinishing());
		Host.setText(security, R.id.guide_security_answer_edittext, "Rex");
		Host.click(security, R.id.guide_save_button);
		assertTrue(security.isFinishing());

		// The reset reuses NumberActivity with the new-password hint; two equal entries of 4321
		// open MainActivity and replace the stored digest with that of 4321.
		NumberActivity reset = Host.next(NumberActivity.class);
		assertEquals(Host.text(R.string.enter_new_password),
				Host.text(reset.findViewById(R.id.hint_text_view)));
		Host.type(reset, "4321");
		Host.click(reset, R.id.numboard_sure_button);
		Host.type(reset, "4321");
		Host.click(reset, R.id.numboard_sure_button);
		Host.next(MainActivity.class);
		assertEquals(MD5Encoder.encode("4321"), Host.appPreferences().getString("Password", null));
	}
}
