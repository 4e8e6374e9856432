/*
 * Holds the nine Cell objects, made once in the constructor and reused, so a pattern is a list of
 * these references and contains() compares them by identity. Touch events add cells to mPattern
 * and call the listener. onDraw reads the same list, mDisplayMode and mInStealthMode. Hit testing
 * and drawing share one geometry from cellSize, centerX and centerY: a square 3x3 grid centred in
 * the view, which Host.draw in the tests computes the same way.
 */
package com.syrivik.WhatsappLock.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3x3 pattern pad. A press starts a new pattern, moving over a dot adds it once, lifting ends
 * the pattern. The listener is handed the view's own live list of cells.
 */
public class LockPatternView extends View {

	/**
	 * The constructor is private, so only the view's own grid creates cells and each position has
	 * exactly one Cell.
	 */
	public static class Cell {
		private final int mRow;
		private final int mColumn;

		private Cell(int row, int column) {
			mRow = row;
			mColumn = column;
		}

		public int getRow() {
			return mRow;
		}

		public int getColumn() {
			return mColumn;
		}
	}

	public enum DisplayMode {
		Correct, Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private static final int COLOR_DOT = Color.rgb(0x9E, 0x9E, 0x9E);
	private static final int COLOR_CORRECT = Color.rgb(0x43, 0xA0, 0x47);
	private static final int COLOR_WRONG = Color.rgb(0xE5, 0x39, 0x35);

	private final Cell[][] mCells = new Cell[3][3];
	/**
	 * Cells in the order they were drawn, each at most once; at most nine entries.
	 */
	private final List<Cell> mPattern = new ArrayList<Cell>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnPatternListener mOnPatternListener;
	private DisplayMode mDisplayMode = DisplayMode.Correct;
	/**
	 * When set, lines and highlighted dots are hidden, but cells are still recorded and reported.
	 */
	private boolean mInStealthMode;

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				mCells[row][column] = new Cell(row, column);
			}
		}
	}

	public void setOnPatternListener(OnPatternListener onPatternListener) {
		mOnPatternListener = onPatternListener;
	}

	public void setDisplayMode(DisplayMode displayMode) {
		mDisplayMode = displayMode;
		invalidate();
	}

	public void setInStealthMode(boolean inStealthMode) {
		mInStealthMode = inStealthMode;
		invalidate();
	}

	/**
	 * Empties the pattern list (the one handed to the listener) and shows the pad as new.
	 */
	public void clearPattern() {
		// Inside ACTION_DOWN this runs first, so the listener hears onPatternCleared before
		// onPatternStart.
		mPattern.clear();
		mDisplayMode = DisplayMode.Correct;
		invalidate();
		if (mOnPatternListener != null) {
			mOnPatternListener.onPatternCleared();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// When the height is unconstrained the view is a square as wide as allowed; otherwise the
		// height is capped at the width. A width of 300 with 500 allowed gives 300x300, and with
		// 200 allowed gives 300x200.
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? width
				: Math.min(width, MeasureSpec.getSize(heightMeasureSpec));
		setMeasuredDimension(width, height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A second finger's pointer actions and ACTION_CANCEL go to the default branch, so they
		// add nothing and report nothing.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			clearPattern();
			if (mOnPatternListener != null) {
				mOnPatternListener.onPatternStart();
			}
			// The press itself can take the first dot, so a one-dot pattern needs no move.
			addCellAt(event.getX(), event.getY());
			return true;
		case MotionEvent.ACTION_MOVE:
			addCellAt(event.getX(), event.getY());
			return true;
		case MotionEvent.ACTION_UP:
			// A lift that hit no dot reports nothing. The listener gets mPattern itself, so a
			// later clearPattern empties the list it was handed.
			if (!mPattern.isEmpty() && mOnPatternListener != null) {
				mOnPatternListener.onPatternDetected(mPattern);
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	private float cellSize() {
		// The grid is a square on the shorter side, split into three cells per row.
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float centerX(int column) {
		// For a 300x450 view the cell size is 100, the x offset is 0 and the y offset is (450 −
		// 300) / 2 = 75. Column 1 is then centred at x = 150 and row 0 at y = 125.
		return (getWidth() - 3 * cellSize()) / 2 + (column + 0.5f) * cellSize();
	}

	private float centerY(int row) {
		return (getHeight() - 3 * cellSize()) / 2 + (row + 0.5f) * cellSize();
	}

	private void addCellAt(float x, float y) {
		// A touch counts within a third of a cell from a dot's centre, 33.3 px for 100 px cells.
		// Only points that events actually report are tested, so a dot crossed between two move
		// events is not added.
		float hitRadius = cellSize() / 3;
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				Cell cell = mCells[row][column];
				if (Math.hypot(x - centerX(column), y - centerY(row)) <= hitRadius
						&& !mPattern.contains(cell)) {
					mPattern.add(cell);
					invalidate();
					if (mOnPatternListener != null) {
						mOnPatternListener.onPatternCellAdded(mPattern);
					}
				}
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cellSize = cellSize();
		int color = mDisplayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;
		if (!mInStealthMode) {
			mPaint.setColor(color);
			mPaint.setStrokeWidth(cellSize / 16);
			// The loop starts at 1 because each line joins a cell to the one drawn before it.
			for (int i = 1; i < mPattern.size(); i++) {
				Cell from = mPattern.get(i - 1);
				Cell to = mPattern.get(i);
				canvas.drawLine(centerX(from.mColumn), centerY(from.mRow), centerX(to.mColumn),
						centerY(to.mRow), mPaint);
			}
		}
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				boolean selected = !mInStealthMode && mPattern.contains(mCells[row][column]);
				mPaint.setColor(selected ? color : COLOR_DOT);
				// For 100 px cells, a selected dot has a radius of about 16.7 px and an idle one
				// 10 px.
				canvas.drawCircle(centerX(column), centerY(row), cellSize / (selected ? 6 : 10),
						mPaint);
			}
		}
	}
}
