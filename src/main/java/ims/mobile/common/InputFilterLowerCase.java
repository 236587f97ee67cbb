/*
 * An input filter that returns the lower-case form of each inserted text span.
 */
package ims.mobile.common;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.Locale;

/**
 * Turns typed text into lower case.
 */
public class InputFilterLowerCase implements InputFilter {
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String typed = source.subSequence(start, end).toString();
		String lower = typed.toLowerCase(Locale.US);
		// Returning null keeps the typed text as it is; "Ab" is replaced by "ab", while "ab"
		// returns null.
		return lower.equals(typed) ? null : lower;
	}
}
