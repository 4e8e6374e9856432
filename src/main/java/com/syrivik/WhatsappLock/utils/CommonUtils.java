/*
 * Holds two static helpers: one returns a shuffled index sequence, the other builds the guard's
 * ongoing notification whose tap opens LaunchActivity.
 */
package com.syrivik.WhatsappLock.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.syrivik.WhatsappLock.LaunchActivity;
import com.syrivik.WhatsappLock.R;

import java.util.Random;

public class CommonUtils {

	/**
	 * @return the numbers 0 to n - 1, each once, in a random order
	 */
	public static int[] getSequence(int n) {
		int[] sequence = new int[n];
		for (int i = 0; i < n; i++) {
			sequence[i] = i;
		}
		Random random = new Random();
		// This is a Fisher–Yates shuffle: each position, from the end down, swaps with a random
		// position at or below it, so every order is equally likely. For n = 3, the array starts
		// as {0,1,2}, i = 2 draws j from 0–2 and i = 1 draws j from 0–1. An n of 0 or 1 skips the
		// loop, and a negative n already throws when the array is created.
		for (int i = n - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int temp = sequence[i];
			sequence[i] = sequence[j];
			sequence[j] = temp;
		}
		return sequence;
	}

	/**
	 * @return the guard's ongoing notification; a tap on it opens LaunchActivity
	 */
	public static Notification generateNotification(Context context, int textId, int titleId) {
		// FLAG_IMMUTABLE keeps the wrapped intent from being altered by whoever fires it.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, LaunchActivity.class), PendingIntent.FLAG_IMMUTABLE);
		return new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(titleId))
				.setContentText(context.getString(textId))
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.build();
	}
}
