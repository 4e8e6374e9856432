/*
 * A single shared instance keeps a list of the app's activities. Screens push themselves when
 * created and pop themselves when destroyed. popAllActivities finishes every screen still listed.
 * All three methods synchronize on the instance, so the list is never changed by two threads at
 * once.
 */
package com.syrivik.WhatsappLock.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the app's open screens so that they can all be closed at once, on screen off or when
 * another app comes in front.
 */
public class ScreenManager {

	private static final ScreenManager mScreenManager = new ScreenManager();
	/**
	 * Duplicates are allowed; remove drops only the first equal entry, so each push needs its own
	 * pop.
	 */
	private final List<Activity> mActivities = new ArrayList<Activity>();

	private ScreenManager() {
	}

	public static ScreenManager getScreenManager() {
		return mScreenManager;
	}

	public synchronized void pushActivity(Activity activity) {
		mActivities.add(activity);
	}

	public synchronized void popActivity(Activity activity) {
		mActivities.remove(activity);
	}

	/**
	 * Finishes every activity still held and forgets them.
	 */
	public synchronized void popAllActivities() {
		// The list is copied and cleared before anything is finished, so any popActivity reached
		// during the loop finds an empty list rather than changing the one being walked.
		List<Activity> activities = new ArrayList<Activity>(mActivities);
		mActivities.clear();
		for (Activity activity : activities) {
			activity.finish();
		}
	}
}
