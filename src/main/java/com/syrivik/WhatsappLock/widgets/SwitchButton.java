/*
 * Draws an on/off pill with a white knob from mSwitchState. setSwitchState stores the value and
 * redraws. The view has no touch handling of its own, so the owner flips the state and reads it
 * back with getSwitchState.
 */
package com.syrivik.WhatsappLock.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The on/off switch of a row in the apps list: green with the knob right when on, grey with the
 * knob left when off.
 */
public class SwitchButton extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mSwitchState;

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwitchState(boolean switchState) {
		mSwitchState = switchState;
		invalidate();
	}

	public boolean getSwitchState() {
		return mSwitchState;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// The size is fixed at 52x28 dp whatever the parent offers; at a density of 2 that is
		// 104x56 px.
		setMeasuredDimension((int) (52 * density), (int) (28 * density));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float height = getHeight();
		// A radius of half the height rounds the track's ends fully and lets the knob span the
		// height.
		float radius = height / 2;
		mPaint.setColor(mSwitchState ? Color.rgb(0x43, 0xA0, 0x47) : Color.rgb(0xBD, 0xBD, 0xBD));
		canvas.drawRoundRect(new RectF(0, 0, getWidth(), height), radius, radius, mPaint);
		mPaint.setColor(Color.WHITE);
		// The knob's centre sits one radius in from the right edge when on and from the left edge
		// when off. Its radius is 3 px less than the track's, so a ring of track colour stays
		// visible around it.
		canvas.drawCircle(mSwitchState ? getWidth() - radius : radius, radius, radius - 3, mPaint);
	}
}
