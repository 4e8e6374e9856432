/*
 * Lets the user view and change the security question and answer kept in the app preferences.
 * onCreate must run before onCreateView, because the view code reads mPreferences. The stored
 * values are decrypted with DESUtils into the two fields. The save button then trims, validates
 * and re-encrypts them with the same key before writing them back.
 */
package com.syrivik.WhatsappLock.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.syrivik.WhatsappLock.R;
import com.syrivik.WhatsappLock.WhatsAppLockApplication;
import com.syrivik.WhatsappLock.utils.DESUtils;

public class SecurityFragment extends SherlockFragment {

	private Button mSaveButton;
	private EditText mSecurityQEditText;
	private EditText mSecurityAEditText;
	private SharedPreferences mPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both reading and saving go through this one private preferences instance, which holds
		// the question and answer keys.
		mPreferences = getActivity().getSharedPreferences(WhatsAppLockApplication.APP_PREFERENCES, Context.MODE_PRIVATE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ScrollView rootView = (ScrollView) inflater.inflate(R.layout.security_frame, null);
		mSecurityQEditText = rootView.findViewById(R.id.retrieve_security_question_edittext);
		mSecurityAEditText = rootView.findViewById(R.id.retrieve_security_answer_edittext);
		mSaveButton = rootView.findViewById(R.id.retrieve_password_setting_save_button);
		// The stored question and answer are DES-encrypted
		mSecurityQEditText.setText(DESUtils.decryptDES(mPreferences.getString(WhatsAppLockApplication.SP_SECURITY_Q, ""),"CHANGEME"));
		mSecurityAEditText.setText(DESUtils.decryptDES(mPreferences.getString(WhatsAppLockApplication.SP_SECURITY_A, ""),"CHANGEME"));
		mSaveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Trimming means input made only of spaces counts as empty, so it is rejected by
				// the checks below rather than stored.
				String securityQ = mSecurityQEditText.getText().toString().trim();
				String securityA = mSecurityAEditText.getText().toString().trim();
				if (securityQ.equals("")) {
					Toast.makeText(getSherlockActivity(), R.string.security_question_null, Toast.LENGTH_SHORT).show();
				} else if (securityA.equals("")) {
					Toast.makeText(getSherlockActivity(), R.string.security_answer_null, Toast.LENGTH_SHORT).show();
				} else {
					// Both fields are validated before either is written, so a rejected entry
					// leaves the stored pair unchanged.
					mPreferences.edit().putString(WhatsAppLockApplication.SP_SECURITY_Q, DESUtils.encryptDES(securityQ, "CHANGEME")).commit();
					mPreferences.edit().putString(WhatsAppLockApplication.SP_SECURITY_A, DESUtils.encryptDES(securityA, "CHANGEME")).commit();
					Toast.makeText(getSherlockActivity(), R.string.save_security_success, Toast.LENGTH_SHORT).show();
				}
			}
		});
		return rootView;
	}

}
