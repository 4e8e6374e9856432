/*
 * Shows a numeric keypad that either sets a new password or unlocks a protected package. The
 * password is set on first start or when the "ResetPassword" extra is given, must be entered
 * twice, and is stored as an MD5 hash. The protected package's name arrives in the "PackName"
 * extra. onCreate reads its mode flags from shared preferences and the intent, binds
 * LockGuardService so a successful unlock can call callAppProtectStop through the
 * NotifyAidlService binder, and then initUI picks the screen layout and wires every key to
 * ButtonClickListener. In unlock mode that listener compares the hash of the field with the stored
 * hash after every key, so no confirm button is needed.
 */
package com.syrivik.WhatsappLock.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.adsmogo.adview.AdsMogoLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.umeng.analytics.MobclickAgent;
import com.syrivik.WhatsappLock.AppInfoProvider;
import com.syrivik.WhatsappLock.R;
import com.syrivik.WhatsappLock.WhatsAppLockApplication;
import com.syrivik.WhatsappLock.domain.AppInfo;
import com.syrivik.WhatsappLock.services.LockGuardService;
import com.syrivik.WhatsappLock.services.NotifyAidlService;
import com.syrivik.WhatsappLock.utils.CommonUtils;
import com.syrivik.WhatsappLock.utils.MD5Encoder;

public class NumberActivity extends Activity implements TextWatcher{

	/**
	 * Created only on the openings where the open counter has reached SHOW_ADS_COUNT;
	 * displayInterstitial is reached only from this ad's own listener, so it is set whenever that
	 * runs.
	 */
	private InterstitialAd mInterstitial;  
	private static final String AdUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    /**
     * Defaults to true when the preference is absent, so a fresh install starts in set-password
     * mode; together with mIsResetPassword it selects the set mode in initUI, ButtonClickListener
     * and onTextChanged.
     */
    private boolean mIsFirstSignIn;
    /**
     * False while the first entry is typed, true after the confirm button has saved that entry
     * into mPassword; the exit button turns it back to false.
     */
    private boolean mIsConfirmPassword;
    private boolean mIsResetPassword;
    private boolean mIsRandomPanel;
    private int mOpenTimes;
    private String mPackName;
    
    
    private Button[] mNumberButtons;
    private Button mConfirmButton;     
    private EditText mPasswordEditText;
    private ImageButton mDeleteButton;
    private ImageButton mExitButton;
    private ImageView mIconImageView;
    private TextView mHintTextView;
    private TextView mForgetPasswordTextView;
    private AdsMogoLayout mAdView;
    
    private ButtonClickListener mButtonClickListener;
    private NotifyAidlService mNotifyService = null;
    private SharedPreferences mSharedPreferences;
    private AppInfoProvider mProvider;
    /**
     * Holds two kinds of value: in set mode the plain first entry, in unlock mode the stored hash
     * read lazily from preferences on the first click.
     */
    private String mPassword;
    
	/**
	 * mNotifyService stays null until the bind completes and again after a disconnect, so callers
	 * must check it before use.
	 */
	private ServiceConnection mConnection = new ServiceConnection() 
	{
		public void onServiceDisconnected(ComponentName name) 
		{
			mNotifyService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			mNotifyService = NotifyAidlService.Stub.asInterface(service);
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.activity_number);   
        
        /* bind unlock service */
        Intent lockerGuardIntent = new Intent(this, LockGuardService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; onDestroy unbinds, and on
		// first sign-in it also calls stopService.
		bindService(lockerGuardIntent, mConnection, Context.BIND_AUTO_CREATE);
		
        mProvider = new AppInfoProvider(this);
        mPackName = getIntent().getStringExtra("PackName");
        mSharedPreferences = getSharedPreferences(WhatsAppLockApplication.APP_PREFERENCES, 0);
        mIsFirstSignIn = mSharedPreferences.getBoolean(WhatsAppLockApplication.SP_IS_FIRST_START, true);
        mIsConfirmPassword = false;
        mIsResetPassword = getIntent().getBooleanExtra("ResetPassword", false);
        mOpenTimes = mSharedPreferences.getInt(WhatsAppLockApplication.SP_OPEN_TIMES, 0);
        
        // Read from the default preferences file, not from APP_PREFERENCES like the other flags.
        mIsRandomPanel = PreferenceManager.getDefaultSharedPreferences(this).
				getBoolean(WhatsAppLockApplication.SP_IS_RANDOM_PANEL, false);
           
        
        // Must run after the flags above are read, because initUI chooses the mode from them.
        initUI();
        WhatsAppLockApplication.LOCK_SCREEN_MANAGER.pushActivity(this);
    }
	
	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	protected void onResume()
	{
		/* kill background process */
		if(mPackName!=null)
		{
			// While the lock screen covers a protected package, that package's background process
			// is killed, and the shared static flag records whether a package is currently being
			// locked.
			ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE); 
			activityManager.killBackgroundProcesses(mPackName); 
			WhatsAppLockApplication.mIsLockingApp=true;
		}
		else
		{
			WhatsAppLockApplication.mIsLockingApp=false;
		}
		/* umeng statistics */
        MobclickAgent.onResume(this);
        super.onResume();
	}
	
	protected void onPause()
	{
		/* umeng statistics */
        MobclickAgent.onPause(this);
        ActivityManager activityManager = (ActivityManager) 
        		getSystemService(Context.ACTIVITY_SERVICE); 
        // Only the topmost task is queried; if its top activity belongs to another package, every
        // lock activity registered with LOCK_SCREEN_MANAGER is popped.
        RunningTaskInfo runningTaskInfo = activityManager.getRunningTasks(1).get(0); 
        String packageName = runningTaskInfo.topActivity.getPackageName();    
        
        /* monitor activities' top application is imlocker or not
         * if current top is not imlocker then pop imlocker's activities
         * that exist in current activity stack to avoid the situation
         * that current top is other application but imlocker's activities
         * still exist in stack. */
        if(!this.getPackageName().equals(packageName))
        {
        	WhatsAppLockApplication.LOCK_SCREEN_MANAGER.popAllActivities();
        }
        
		super.onPause();
	}

	protected void onDestroy()
	{
		/* unbind service */
		unbindService(mConnection);
		
		// Only on first sign-in is the guard service also stopped, besides being unbound.
		if(mIsFirstSignIn)
		{
			Intent lockerGuardIntent = new Intent(this, LockGuardService.class);
			stopService(lockerGuardIntent);
		}
		
		WhatsAppLockApplication.LOCK_SCREEN_MANAGER.popActivity(this);
		// Clears the ad library's static state first, then the thread of this layout if it was
		// found.
		AdsMogoLayout.clear();
		if(mAdView!=null)
		{
			mAdView.clearThread();
		}
		
		super.onDestroy();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{ 
	   // Back or Home leaves the lock screen for the home screen instead of revealing the
	   // protected app; the key is still passed on to super.
	   if (keyCode ==  KeyEvent.KEYCODE_BACK || keyCode ==  KeyEvent.KEYCODE_HOME) 
	   {   
	       /* back to home screen */
		   backHome();
	   } 
	
	   return super.onKeyDown(keyCode, event);
	} 

	private void backHome()
	{
		Intent i= new Intent();
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
		finish();
	}
	
	private void initUI()
	{
		mButtonClickListener = new ButtonClickListener();
		// Indexed by digit: without the random panel, index i carries the layout's label for digit
		// i.
		mNumberButtons = new Button[10];
		
		mHintTextView = findViewById(R.id.hint_text_view);
		mPasswordEditText = findViewById(R.id.numboard_pwd_edittext);
		mNumberButtons[0] = findViewById(R.id.numboard_num0_button);
		mNumberButtons[1] = findViewById(R.id.numboard_num1_button);
		mNumberButtons[2] = findViewById(R.id.numboard_num2_button);
		mNumberButtons[3] = findViewById(R.id.numboard_num3_button);
		mNumberButtons[4] = findViewById(R.id.numboard_num4_button);
		mNumberButtons[5] = findViewById(R.id.numboard_num5_button);
		mNumberButtons[6] = findViewById(R.id.numboard_num6_button);
		mNumberButtons[7] = findViewById(R.id.numboard_num7_button);
		mNumberButtons[8] = findViewById(R.id.numboard_num8_button);
		mNumberButtons[9] = findViewById(R.id.numboard_num9_button);
		mConfirmButton = findViewById(R.id.numboard_sure_button);
		mExitButton = findViewById(R.id.numboard_exit_button);
		mDeleteButton = findViewById(R.id.numboard_delete_button);   
		mForgetPasswordTextView = findViewById(R.id.numboard_retrieve_pwd);
		mAdView = findViewById(R.id.ads_layout);
		mIconImageView = findViewById(R.id.app_icon_image_view);
		
		mPasswordEditText.addTextChangedListener(this);
		
		// The app icon is shown only when a non-empty package name was passed.
		if(mPackName != null&&!mPackName.equals("")){
		    AppInfo appInfo=mProvider.getAppInfoByPackName(mPackName);
            mIconImageView.setImageDrawable(appInfo.getIcon());
		}
        
		
		// Hidden by default; only the unlock branch below shows it.
		mAdView.setVisibility(View.GONE);

		if(mIsFirstSignIn || mIsResetPassword )	// the first time to sign up or in reseting password 
		{
			mConfirmButton.setVisibility(View.VISIBLE);
			mHintTextView.setVisibility(View.VISIBLE);
			mForgetPasswordTextView.setVisibility(View.INVISIBLE);
			if(mIsResetPassword)
			{
				mHintTextView.setText(R.string.enter_new_password);
			}
		}
		else	// the non-first time to sign in
		{
			MobclickAgent.onEvent(this, "UnlockNumber");
			if(mIsRandomPanel)
			{
				// Each button is relabelled with one value from CommonUtils.getSequence(10); since
				// digit clicks append the button's text, the typed digit follows the label, not
				// the button's position.
				int[] numSequences = CommonUtils.getSequence(10);
				
				for(int i = 0; i < numSequences.length; i++)
				{
					mNumberButtons[i].setText(String.valueOf(numSequences[i]));
				}
				
				MobclickAgent.onEvent(this, "OpenRandomPanel");
			}
			
			mConfirmButton.setVisibility(View.GONE);
			mForgetPasswordTextView.setVisibility(View.VISIBLE);
			mAdView.setVisibility(View.VISIBLE);
			
			String passwordHint = mSharedPreferences.getString(WhatsAppLockApplication.SP_PASSWORD_HINT, "");
			if(passwordHint.equals(""))
			{
				mPasswordEditText.setHint(getString(R.string.enter_password));
			}
			else
			{
				mPasswordEditText.setHint(passwordHint);
			}
			
			
			// Every unlock-screen opening increments the stored counter until it reaches
			// SHOW_ADS_COUNT, and then that opening requests an ad and resets it to 0. With a
			// count of N, openings 1 to N raise the counter to N and opening N+1 shows the ad.
			if(mOpenTimes>=WhatsAppLockApplication.SHOW_ADS_COUNT)
			{
				 mInterstitial = new InterstitialAd(this);  
		            mInterstitial.setAdUnitId(AdUnitId);  

		            // Create ad request.  
		            AdRequest adRequest = new AdRequest.Builder().build();

		            // Begin loading your interstitial.  
		            mInterstitial.loadAd(adRequest);  

		            // Set the ad listener.  
		            mInterstitial.setAdListener(new AdListener() {  
		                public void onAdLoaded() {  
		                	super.onAdLoaded();
		                	displayInterstitial();  
		                }  
		            });  
				mSharedPreferences.edit().putInt(WhatsAppLockApplication.SP_OPEN_TIMES, 0).commit();
			}
			else
			{
				mSharedPreferences.edit().putInt(WhatsAppLockApplication.SP_OPEN_TIMES, ++mOpenTimes).commit();
			}
		}
		
		for(int i = 0; i < mNumberButtons.length; i++)
		{
			mNumberButtons[i].setOnClickListener(mButtonClickListener);
		}
		mConfirmButton.setOnClickListener(mButtonClickListener);
		mExitButton.setOnClickListener(mButtonClickListener);
		mDeleteButton.setOnClickListener(mButtonClickListener);
		// Clears the whole field on a long press. Returning false leaves the press unconsumed, so
		// the normal click may still run, and on the now empty field the delete branch does
		// nothing.
		mDeleteButton.setOnLongClickListener(new OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				if(!mPasswordEditText.getText().equals(""))
				{
					mPasswordEditText.setText("");
				}
				return false;
			}
		});
		mForgetPasswordTextView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Opens SecurityActivity with ForgetPassword set, leaving this activity on the
				// stack.
				Intent intent = new Intent(NumberActivity.this, SecurityActivity.class);
				intent.putExtra("ForgetPassword", true);
				startActivity(intent);
			}
		});
	}

	
	/**
	 * Handles every keypad button, first applying the pressed key and then, in unlock mode,
	 * checking the result against the stored hash.
	 */
	class ButtonClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			if(v.getId() == R.id.numboard_exit_button)
			{
				// During the first entry, exit leaves for home; during confirmation it only
				// returns to the first entry and restores the hint.
				if(!mIsConfirmPassword)
				{
					backHome();
					finish();	
				}
				else {
					mIsConfirmPassword = false;
					mPasswordEditText.setText("");
					mHintTextView.setVisibility(View.VISIBLE);
					
					if(mIsResetPassword)
					{
						mHintTextView.setText(R.string.enter_new_password);
					}
					
					// When both flags are set, this text wins because it is applied last.
					if(mIsFirstSignIn)
					{
						mHintTextView.setText(R.string.first_enter_password);
					}
					
					mExitButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), 
							R.drawable.navigation_back));
				}
			}
			else if(v.getId() == R.id.numboard_delete_button)
			{
				// Drops the last character; an empty field is left alone.
				String password = mPasswordEditText.getText().toString();
				
				if(!password.equals(""))
				{
					password = password.substring(0, password.length() - 1);
					mPasswordEditText.setText(password);
				}
			}
			else if(v.getId() == R.id.numboard_sure_button)
			{
				String inputPWD = mPasswordEditText.getText().toString();
				
				if(inputPWD.equals(""))
				{
					Toast.makeText(NumberActivity.this, getString(R.string.error_password_empty), 
							Toast.LENGTH_SHORT).show();
					return ;
				}
				
				// The first press of confirm keeps the entry and asks for it again; the second
				// press must match it exactly.
				if(!mIsConfirmPassword)
				{
					mPassword = inputPWD;
					mIsConfirmPassword = true;
					mPasswordEditText.setText("");
					mHintTextView.setText(R.string.enter_new_password_again);
				}
				else
				{
					if(mPassword.equals(inputPWD))
					{
						// Only the MD5 hash is stored. A first sign-in continues to
						// SecurityActivity, while a reset goes to MainActivity.
						mSharedPreferences.edit().putString(WhatsAppLockApplication.SP_PASSWORD, 
								MD5Encoder.encode(mPassword)).commit();
						
						if(!mIsResetPassword)
						{
							startActivity(new Intent(NumberActivity.this, SecurityActivity.class));
						}
						else
						{
							startActivity(new Intent(NumberActivity.this, MainActivity.class));
						}
						
						finish();
					}
					else
					{
						Toast.makeText(NumberActivity.this, 
								getString(R.string.error_unmatched_confirm_password), 
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			else
			{
				// Any other button is a digit key, and its current label is appended, which
				// respects a shuffled panel.
				mPasswordEditText.append(((Button)v).getText());
			}
			
			// The check runs after every click, delete included. For example, if the stored hash
			// is of 1234, typing 1, 2 and 3 finds no match, and typing 4 matches and unlocks at
			// once.
			if(!mIsFirstSignIn && !mIsResetPassword)
			{
				if(mPassword == null)
				{
					// Loaded once and cached in mPassword for later clicks.
					mPassword = mSharedPreferences.getString(WhatsAppLockApplication.SP_PASSWORD, "");
				}
				
				String inputPWD = mPasswordEditText.getText().toString();
				inputPWD = MD5Encoder.encode(inputPWD);
				if(mPassword.equals(inputPWD))
				{
					// Unlocking this app itself opens MainActivity; any other package is released
					// through the bound service.
					if(getPackageName().equals(mPackName))
					{
						Intent i = new Intent(NumberActivity.this,MainActivity.class);
						startActivity(i);
					}
					else
					{
						try
						{
							// If the service is not bound yet, the stop call is skipped but the
							// activity still finishes.
							if (mNotifyService != null)
								mNotifyService.callAppProtectStop(mPackName);
						}
						catch(RemoteException e)
						{
							e.printStackTrace();
						}
					}
					finish();
				}
			}
		}
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// In set mode the hint is shown only while the field is empty, so it never overlaps typed
		// digits.
		if(mIsFirstSignIn || mIsResetPassword)
		{
			if(s == null || s.length() == 0)
			{
				mHintTextView.setVisibility(View.VISIBLE);
			}
			else
			{
				mHintTextView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	/**
	 * Shows the ad only if it is fully loaded at the time of the call.
	 */
	private void displayInterstitial() {  
        if (mInterstitial.isLoaded()) {  
            mInterstitial.show();  
        } 
    }  

}
