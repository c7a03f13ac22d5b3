/*
 * Sets an EditText's text and moves the caret past its last character.
 */
package com.zenlavex.kepler.util;

import android.widget.EditText;

/**
 * EditText helpers.
 */
public class EditTextUtil {

	/**
	 * Sets the text (null clears it) and puts the caret at its end. A null EditText is ignored.
	 */
	public static void setText(EditText editText, String text) {
		if (editText == null) {
			return;
		}
		editText.setText(text);
		// Reads the length after setText, so a null text gives 0.
		editText.setSelection(editText.getText().length());
	}
}
