/*
 * Lets the user choose between number and pattern unlocking, set a password with a hint, open the
 * pattern editor and toggle pattern visibility, keeping every choice in the shared preferences.
 * While the fragment exists it stays bound to LockGuardService. Each unlock mode change is also
 * pushed to that service through NotifyAidlService when the binding is up. Choosing pattern mode
 * with no saved pattern starts PatternActivity for a result, and onActivityResult then either
 * commits pattern mode or falls back to the number button.
 */
package com.syrivik.WhatsappLock.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.syrivik.WhatsappLock.R;
import com.syrivik.WhatsappLock.WhatsAppLockApplication;
import com.syrivik.WhatsappLock.activities.MainActivity;
import com.syrivik.WhatsappLock.activities.PatternActivity;
import com.syrivik.WhatsappLock.services.LockGuardService;
import com.syrivik.WhatsappLock.services.NotifyAidlService;
import com.syrivik.WhatsappLock.utils.MD5Encoder;

public class LockSettingsFragment extends SherlockFragment {

	// used when the pattern radio button be checked and haven't set the pattern
	private final static int     PATTERN_REQUEST    = 1;
	private SharedPreferences    mPreferences;
	private RadioGroup           mUnlockRadioGroup;
	private RadioButton          mNumberRadioButton;
	private RadioButton          mPatternRadioButton;
	private EditText             mPasswordEditText;
	private EditText             mSecondPasswordEditText;
	private EditText             mPasswordHintEditText;
	private CheckBox             mPatternVisibleCheckBox;
	private Button               mSaveButton;
	private Button               mSetPatternButton;
	private RelativeLayout       mPatternVisibleLayout;
	
	// remote interface of the lock guard service
	private NotifyAidlService    mNotifyService     = null;
	
	// connection to the lock guard service
	private ServiceConnection mConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared when the service connection drops; every call site checks for null before
			// use.
			mNotifyService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the binder in the AIDL proxy; calls through it can throw RemoteException.
			mNotifyService = NotifyAidlService.Stub.asInterface(service);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreferences        = getActivity().
				getSharedPreferences(WhatsAppLockApplication.APP_PREFERENCES, Context.MODE_PRIVATE);
		
		// bind local service
        Intent intent = new Intent(getSherlockActivity(), LockGuardService.class);
        // BIND_AUTO_CREATE starts the service if needed; this binding is released in onDestroy.
        getActivity().
        	bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
        case PATTERN_REQUEST:
        	if (resultCode == Activity.RESULT_OK) {
        		// The radio is normally already checked from the user's tap, so this does not fire
        		// the listener again; the mode is stored and sent here instead.
        		mPatternRadioButton.setChecked(true);
        		mPreferences.edit().putInt(WhatsAppLockApplication.SP_UNLOCK_MODE, WhatsAppLockApplication.UNLOCK_MODE_PATTERN).commit();
        		try {
					if (mNotifyService != null)
						mNotifyService.notifyLockModeChange(WhatsAppLockApplication.UNLOCK_MODE_PATTERN);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
        	} else if (resultCode == Activity.RESULT_CANCELED) {
        		// Checking the number button fires the group listener, which stores number mode
        		// and notifies the service.
        		mNumberRadioButton.setChecked(true);
        	}
        	break;
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		ScrollView rootLayout            = (ScrollView) inflater.inflate(R.layout.lock_settings_frame, null);
		mUnlockRadioGroup                = rootLayout.findViewById(R.id.unlock_mode_radio_group);
		mNumberRadioButton               = rootLayout.findViewById(R.id.unlock_number);
		mPatternRadioButton              = rootLayout.findViewById(R.id.unlock_pattern);
		mPasswordEditText                = rootLayout.findViewById(R.id.secure_password_edit_text);
		mSecondPasswordEditText          = rootLayout.findViewById(R.id.secure_confirm_password_edit_text);
		mSaveButton                      = rootLayout.findViewById(R.id.secure_password_setting_save_button);
		mSetPatternButton                = rootLayout.findViewById(R.id.set_pattern_button);
		mPatternVisibleLayout            = rootLayout.findViewById(R.id.pattern_visible_layout);
		mPatternVisibleCheckBox          = rootLayout.findViewById(R.id.pattern_visible_checkbox);
		mPasswordHintEditText            = rootLayout.findViewById(R.id.retrieve_password_hint_edit_text);
		
		// read the unlock mode settings
		int originalUnlockMode           = mPreferences.getInt(WhatsAppLockApplication.SP_UNLOCK_MODE, WhatsAppLockApplication.UNLOCK_MODE_NUMBER);
		
		// read pattern visible settings
		boolean isPatternVisible         = mPreferences.getBoolean(WhatsAppLockApplication.SP_IS_PATTERN_VISIBLE, true);
		mPatternVisibleCheckBox.setChecked(isPatternVisible);
		
		// initialize the views
		switch (originalUnlockMode) {
		case WhatsAppLockApplication.UNLOCK_MODE_NUMBER:
			mNumberRadioButton.setChecked(true);
			break;
		case WhatsAppLockApplication.UNLOCK_MODE_PATTERN:
			mPatternRadioButton.setChecked(true);
			break;
		}
		
		// setup the event
		mUnlockRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Stays at number mode unless a saved pattern exists.
				int unlockMode = WhatsAppLockApplication.UNLOCK_MODE_NUMBER;
				if (checkedId == mNumberRadioButton.getId()) {
					unlockMode = WhatsAppLockApplication.UNLOCK_MODE_NUMBER;
					mPreferences.edit().putInt(WhatsAppLockApplication.SP_UNLOCK_MODE, unlockMode).commit();
				}
				
				if (checkedId == mPatternRadioButton.getId()) {
					String originalPattern = mPreferences.getString(WhatsAppLockApplication.SP_UNLOCK_PATTERN, "");
					// With no saved pattern the mode is not stored yet; onActivityResult commits
					// it once PatternActivity returns RESULT_OK.
					if (!"".equals(originalPattern)) {
						unlockMode = WhatsAppLockApplication.UNLOCK_MODE_PATTERN;
						mPreferences.edit().putInt(WhatsAppLockApplication.SP_UNLOCK_MODE, unlockMode).commit();
					} 
					else {
						MainActivity.mIsStartActivity = true;
						startActivityForResult(
								new Intent(getSherlockActivity(), PatternActivity.class),
								PATTERN_REQUEST);
					}
				}
				
				// In the no-pattern case the service is still sent number mode here. If the
				// binding is not connected yet, the notice is skipped.
				try {
					if (mNotifyService != null)
						mNotifyService.notifyLockModeChange(unlockMode);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
			}
		});
		
		mSaveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Emptiness is checked before the match, so two empty fields report the empty
				// error.
				if (mPasswordEditText.getText().toString().equals("")) {
					Toast.makeText(getActivity(), R.string.error_password_empty, Toast.LENGTH_SHORT).show();
				} 
				else if (!mPasswordEditText.getText().toString().
						equals(mSecondPasswordEditText.getText().toString())) {
					Toast.makeText(getActivity(), R.string.error_unmatched_confirm_password, Toast.LENGTH_SHORT).show();
				} else {
					// Only the MD5Encoder output of the password is stored, not the typed text;
					// the hint is saved as typed, in a separate commit.
					mPreferences.edit().
						putString(WhatsAppLockApplication.SP_PASSWORD, 
								MD5Encoder.encode(mPasswordEditText.getText().toString())).
						commit();
					mPreferences.edit().
						putString(WhatsAppLockApplication.SP_PASSWORD_HINT, 
								mPasswordHintEditText.getText().toString())
								.commit();
					Toast.makeText(getActivity(), R.string.save_password_success, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		mSetPatternButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Started without a result, so saving a pattern here does not change the unlock
				// mode.
				MainActivity.mIsStartActivity = true;
				Log.i(MainActivity.class.toString(), "Set new activity");
				startActivity(new Intent(getSherlockActivity(), PatternActivity.class));
			}
		});
		
		
		
		mPatternVisibleLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The whole row toggles the box; the new value is derived from the checkbox and
				// written before the box is updated, so the preference and the box agree.
				boolean state = !mPatternVisibleCheckBox.isChecked();
				mPreferences.edit().putBoolean(WhatsAppLockApplication.SP_IS_PATTERN_VISIBLE, state).commit();
				mPatternVisibleCheckBox.setChecked(state);
			}
		});
		
		return rootLayout;
	}
	
	@Override
	public void onDestroy() {
		// Pairs with bindService in onCreate.
		getActivity().unbindService(mConnection);
		super.onDestroy();
	}
}
