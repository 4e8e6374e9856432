/*
 * Lets the user draw an unlock pattern, confirm it by drawing it again, and store its MD5 hash
 * under SP_UNLOCK_PATTERN, finishing with RESULT_OK or, on cancel, RESULT_CANCELED.
 * LockPatternView hands its cell list to onPatternCellAdded, and the touch listener evaluates it
 * when the finger lifts. A wrong or too-short pattern is cleared after 1.5 s by a Timer task that
 * posts to ClearHandler. The two buttons are told apart by their current label text, so the labels
 * set in the touch handler act as the screen's state.
 */
package com.syrivik.WhatsappLock.activities;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.syrivik.WhatsappLock.R;
import com.syrivik.WhatsappLock.WhatsAppLockApplication;
import com.syrivik.WhatsappLock.utils.LockPatternUtils;
import com.syrivik.WhatsappLock.utils.MD5Encoder;
import com.syrivik.WhatsappLock.widgets.LockPatternView;
import com.syrivik.WhatsappLock.widgets.LockPatternView.Cell;
import com.syrivik.WhatsappLock.widgets.LockPatternView.DisplayMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PatternActivity extends SherlockActivity 
{
	
	private Button mLeftButton;
	private Button mRightButton;
	private TextView mHintTextView;
	
	private LockPatternView mPatternView;
	
	/**
	 * The list reference last passed in by the view; it is read when the finger lifts and when
	 * Continue is pressed.
	 */
	private List<Cell> mPatternCells;

	/**
	 * The string form of the first accepted pattern, compared against the second drawing.
	 */
	private String mPatternString;
	
	/**
	 * A cancelled Timer cannot schedule again, so each delayed clear creates a new one.
	 */
	private Timer mTimer;
	
	/**
	 * Created in onCreate, so it runs on the main thread; the timer tasks run on the timer's
	 * thread and must not touch views themselves.
	 */
	private ClearHandler mHandler;

	private static final int MESSAGE_CLEAR	= 2;
	
	private boolean mConfirmPattern = false;
	
	private SharedPreferences mPreferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pattern_frame);
		
		mPreferences = getSharedPreferences(WhatsAppLockApplication.APP_PREFERENCES, 0);
		mHandler = new ClearHandler();
		mPatternView = (LockPatternView)findViewById(R.id.pattern_lock_view);
		mLeftButton = (Button)findViewById(R.id.left_button);
		mRightButton = (Button)findViewById(R.id.right_button);
		mHintTextView = (TextView)findViewById(R.id.hint_text_view);
	
		mPatternCells = new ArrayList<Cell>();
		
		mLeftButton.setOnClickListener(new ButtonClickListener());
		mRightButton.setOnClickListener(new ButtonClickListener());
		
		mTimer = new Timer();
		// Returning false lets the pattern view still receive the events and draw the pattern.
		mPatternView.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					{
						// A new touch cancels any pending clear so it cannot wipe the pattern
						// being drawn.
						mHintTextView.setText(R.string.release_to_finish);
						mLeftButton.setText("");
						mTimer.cancel();
						mTimer.purge();
						break;
					}
					case MotionEvent.ACTION_UP:
					{
						if(mPatternCells == null || mPatternCells.size() == 0)
						{
							break;
						}
						
						// Patterns of one to three cells are shown as wrong and cleared 1.5 s
						// later; Retry resets the state.
						if(mPatternCells.size() < 4)
						{
							mPatternView.setDisplayMode(DisplayMode.Wrong);
							mLeftButton.setText(R.string.retry_text);
							mHintTextView.setText(R.string.unless_four_cells);
							
							TimerTask task = new TimerTask() 
							{
			                    public void run() 
			                    {
			                        Message message = new Message();  
									message.what = MESSAGE_CLEAR;  
									mHandler.sendMessage(message);  
			                    }
			                }; 
			                
			                mTimer = new Timer();
			                mTimer.schedule(task, 1500);
							break;
						}
						
						if(mConfirmPattern)
						{
							String pattern = LockPatternUtils.patternToString(mPatternCells);
							
							// A match only offers Submit; the hash is written when Submit is
							// pressed.
							if(mPatternString.equals(pattern))
							{
								mPatternView.setDisplayMode(DisplayMode.Correct);
								mHintTextView.setText(R.string.your_new_pattern);
								mLeftButton.setText(R.string.cancel_text);
								mRightButton.setText(R.string.submit_text);
							}
							else
							{
								mPatternView.setDisplayMode(DisplayMode.Wrong);
								mHintTextView.setText(R.string.please_retry);
								mLeftButton.setText(R.string.cancel_text);
								mRightButton.setText("");
								
								TimerTask task = new TimerTask() 
								{
				                    public void run() 
				                    {
				                        Message message = new Message();  
										message.what = MESSAGE_CLEAR;  
										mHandler.sendMessage(message);
				                    }
				                }; 
				                
				                mTimer = new Timer();
				                mTimer.schedule(task, 1500);
							}
							
							break;
						}
						
						// First valid pattern: it is kept and the user is offered Retry or
						// Continue.
						mPatternView.setDisplayMode(DisplayMode.Correct);
						mHintTextView.setText(R.string.pattern_stored);
						mLeftButton.setText(R.string.retry_text);
						mRightButton.setText(R.string.continue_text);
						mPatternString = LockPatternUtils.patternToString(mPatternCells);
						break;
					}
					default:
						break;
				}
				return false;
			}
		});
		mPatternView.setOnPatternListener(new LockPatternView.OnPatternListener()
		{
			@Override
			public void onPatternStart() 
			{
			}

			@Override
			public void onPatternCleared() 
			{
			}

			@Override
			public void onPatternCellAdded(List<LockPatternView.Cell> pattern) 
			{
				mPatternCells = pattern;
			}

			@Override
			public void onPatternDetected(List<LockPatternView.Cell> pattern) 
			{
			}
		});
		
		WhatsAppLockApplication.LOCK_SCREEN_MANAGER.pushActivity(this);
	}
	
	protected void onPause()
	{
        ActivityManager activityManager = (ActivityManager) 
        		getSystemService(Context.ACTIVITY_SERVICE); 
        // Same check as the other lock screens: if another package is on top, all lock activities
        // are popped.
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
		// Cancels the timer so no clear message is sent after the activity is gone.
		mTimer.cancel();
		WhatsAppLockApplication.LOCK_SCREEN_MANAGER.popActivity(this);
		super.onDestroy();
	}
	
	private class ButtonClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			// Dispatches on the label text; an empty label matches no branch, so a blank button
			// does nothing.
			Button button = (Button)v;
			String text = button.getText().toString();
			
			if(text.equals(getString(R.string.retry_text)))
			{
				mPatternString = "";
				mPatternView.clearPattern();
				mLeftButton.setText(R.string.cancel_text);
				mRightButton.setText("");
				mConfirmPattern = false;
			}
			else if(text.equals(getString(R.string.cancel_text)))
			{
				setResult(RESULT_CANCELED);
				finish();
			}
			else if(text.equals(getString(R.string.continue_text)))
			{
				// Taken again from the current cells, then the confirm pass begins on a cleared
				// view.
				mPatternString = LockPatternUtils.patternToString(mPatternCells);
				mPatternView.clearPattern();
				mLeftButton.setText(R.string.cancel_text);
				mRightButton.setText("");
				mConfirmPattern = true;
			}
			else if(text.equals(getString(R.string.submit_text)))
			{
				// Stores the hash of the first-pass string, which the confirm step has just
				// matched.
				mPreferences.edit().putString(WhatsAppLockApplication.SP_UNLOCK_PATTERN, 
						MD5Encoder.encode(mPatternString)).commit();
				setResult(RESULT_OK);
				finish();
			}
		}
	}
	
	/**
	 * Clears the drawn pattern for any message, regardless of what.
	 */
	private class ClearHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			mPatternView.clearPattern();
			
			super.handleMessage(msg);
		}
	}
}
