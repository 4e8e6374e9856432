/*
 * Turns a drawn pattern into a digit string, the form the app stores and compares after hashing.
 */
package com.syrivik.WhatsappLock.utils;

import com.syrivik.WhatsappLock.widgets.LockPatternView;

import java.util.List;

public class LockPatternUtils {

	/**
	 * @return the pattern as the digits of its cells (row * 3 + column), in the order drawn
	 */
	public static String patternToString(List<LockPatternView.Cell> pattern) {
		StringBuilder sb = new StringBuilder();
		for (LockPatternView.Cell cell : pattern) {
			// Each cell gives one digit from 0 to 8, so the top row left to right followed by the
			// centre gives "0124".
			sb.append(cell.getRow() * 3 + cell.getColumn());
		}
		return sb.toString();
	}
}
