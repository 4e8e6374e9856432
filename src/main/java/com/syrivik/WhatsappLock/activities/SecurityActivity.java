/*
 * Saves or verifies the security question used to recover a forgotten unlock code. Without the
 * "ForgetPassword" extra, it saves a question, an answer and a hint, then goes to MainActivity.
 * With the extra, it shows the stored question read-only and, on a matching answer, opens
 * NumberActivity with "ResetPassword" set. Question and answer are stored encrypted through
 * DESUtils, and both paths must use the same key for decryption to succeed.
 */
package com.syrivik.WhatsappLock.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syrivik.WhatsappLock.R;
import com.syrivik.WhatsappLock.WhatsAppLockApplication;
import com.syrivik.WhatsappLock.utils.DESUtils;

public class SecurityActivity extends Activity {
	private EditText mSecurityAEditText, mSecurityQEditText, mHintEditText;
	private TextView mSecurityTitleTextView;
	private Button mSaveButton;
	private SharedPreferences mSharedPreferences;
	/**
	 * Still-encrypted stored values, filled only in the forgotten-password path and decrypted when
	 * used.
	 */
	private String mSecurityQ;
	private String mSecurityA;
	private boolean mIsForgetPassword;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_security);
		mSharedPreferences = getSharedPreferences(WhatsAppLockApplication.APP_PREFERENCES,
				Context.MODE_PRIVATE);
		mIsForgetPassword = getIntent().getBooleanExtra("ForgetPassword", false);
		mSecurityAEditText = findViewById(R.id.guide_security_answer_edittext);
		mSecurityQEditText = findViewById(R.id.guide_security_question_edittext);
		mHintEditText = findViewById(R.id.guide_password_hint_edittext);
		mSaveButton = findViewById(R.id.guide_save_button);
		mSecurityTitleTextView = findViewById(R.id.security_title);
		
		// Recovery mode: the stored question is decrypted for display, and disabling plus
		// unfocusing the field keeps it read-only.
		if (mIsForgetPassword) {
			mSecurityQ = mSharedPreferences.getString(WhatsAppLockApplication.SP_SECURITY_Q, "").trim();
			mSecurityA = mSharedPreferences.getString(WhatsAppLockApplication.SP_SECURITY_A, "").trim();
			mSecurityTitleTextView.setText(R.string.confirm_security);
			// Hide the hint edit text
			mHintEditText.setVisibility(View.GONE);
			mSecurityQEditText.setText(DESUtils.decryptDES(mSecurityQ, "CHANGEME"));
			mSecurityQEditText.setEnabled(false);
			mSecurityQEditText.setFocusable(false);
			mSaveButton.setText(getString(R.string.reset_password));
		}
		
		mSaveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mIsForgetPassword) {
					// Emptiness is checked on the raw text, before trimming.
					if (mSecurityQEditText.getText().toString().equals("")) {
						Toast.makeText(SecurityActivity.this,
								getString(R.string.error_security_question_empty), Toast.LENGTH_LONG)
								.show();
					} else if (mSecurityAEditText.getText().toString()
							.equals("")) {
						Toast.makeText(SecurityActivity.this,
								getString(R.string.error_security_answer_empty), Toast.LENGTH_LONG)
								.show();
					} else {
						String securityQ = mSecurityQEditText.getText()
								.toString().trim();
						String securityA = mSecurityAEditText.getText()
								.toString().trim();
						// Question and answer are encrypted after trimming; the hint is saved as
						// typed, unencrypted.
						securityQ = DESUtils.encryptDES(securityQ, "CHANGEME");
						securityA = DESUtils.encryptDES(securityA, "CHANGEME");

						SharedPreferences.Editor editor = mSharedPreferences.edit();
						editor.putString(WhatsAppLockApplication.SP_SECURITY_Q, securityQ);
						editor.putString(WhatsAppLockApplication.SP_SECURITY_A, securityA);
						editor.putString(WhatsAppLockApplication.SP_PASSWORD_HINT, mHintEditText.getText()
								.toString());
						editor.commit();
						Intent intent = new Intent(SecurityActivity.this,
								MainActivity.class);
						startActivity(intent);
						finish();
					}
				} else {
					// The stored answer was trimmed when saved and the input is trimmed here, but
					// String.equals keeps the match case-sensitive, so "Paris" does not accept
					// "paris".
					String answer = DESUtils.decryptDES(mSecurityA, "CHANGEME");
					if (answer.equals(mSecurityAEditText.getText().toString().trim())) {
						Intent resetPasswordIntent = new Intent(SecurityActivity.this, NumberActivity.class);
						resetPasswordIntent.putExtra("ResetPassword", true);
						startActivity(resetPasswordIntent);
						finish();
					} else {
						Toast.makeText(SecurityActivity.this, R.string.verify_security_wrong, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
