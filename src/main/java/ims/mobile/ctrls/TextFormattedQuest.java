/*
 * Shows a text question as a row of short input boxes split by fixed separator labels, built from
 * a format pattern in which runs of '*', '#', '?' and 'A' become boxes and every other character
 * becomes separator text. parseFormat turns the pattern into field runs and separator strings, and
 * addField builds the boxes and labels from them. multiAnsw joins the box contents back into one
 * answer string with the separators, while setText splits a stored answer the other way. When the
 * pattern yields no field, fieldsInfo stays empty and nearly every override delegates to
 * TextQuest, so the question behaves as a plain text question. Filling a box to its length moves
 * focus to the next box, and filling or confirming the last box validates the joined answer and
 * may advance.
 */
package ims.mobile.ctrls;

import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.SystemClock;
import ims.mobile.lib.R;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

import java.util.ArrayList;

/**
 * 
 * Advanced question which not only allows you to enter text in a single line, it also displays stubs where you can enter the information according to a user-defined format.
 * Attributes
 * • format
 * This attribute allows to define templates like(example):
 * – Date:
 * >##/##/####
 * – code:
 * >AAAA-##-#-****
 * A defines one letter or digit, ? one letter, # one digit, and * any character.
 * Default value - empty, in this case the question is used like a plain TextQuest.
 * 
 * Note: 
 *  implements interface View.OnTouchListener to move the focus to the touched field
 * 
 */
public class TextFormattedQuest extends TextQuest implements View.OnTouchListener {
	
	/**
	 * Pattern characters that mark field positions; any other character in the format becomes part
	 * of a separator.
	 */
	private static final char TYPE_ANYTHING 	= '*';
	private static final char TYPE_DIGIT 		= '#';
	private static final char TYPE_LETTER 		= '?';
	private static final char TYPE_LETTER_DIGIT = 'A';
	
	private String format = "";
	private EditText[] texts = null;
	private LinearLayout ll;
	/**
	 * Stays empty until parseFormat finds a field; an empty array is the test most methods use to
	 * fall back to TextQuest behaviour.
	 */
	private FieldsInfo[] fieldsInfo = new FieldsInfo[0];
	/**
	 * True while setText fills the boxes, so onTextChanged does not auto-advance or validate on
	 * those programmatic edits.
	 */
	private boolean isSettingAnswer = false;
	
		
	/**
	 * One input box: the pattern character of its run and the run's length, which caps the box's
	 * text.
	 */
	private class FieldsInfo {
		private char format;
		private int length;
		
		public FieldsInfo(char format, int length) {
			this.format = format;
			this.length = length;
		}		
	}
	
	public TextFormattedQuest(ScreenForm screen, MDQuestion question) {
		super(screen, question);
	}

	/** Separator strings between the fields, in format order */
	private ArrayList<String> separatorList = new ArrayList<String>();
	
	/**
	 * Setting properties of the control.
	 * @param key - key of property
	 * @param val - value of property
	 */
	public void setProperty(String key, String val) {
		super.setProperty(key, val);
		if (key.equals("format")) {
			setFormat(val);
		}
	}

	/**
	 * Sets the field format
	 * @param format
	 */
	private void setFormat(String format) {
		this.format = format;
	}

	/**
	 * Parse given format of field 'text'
	 * @return true if the format contains at least one field and false in opposite case
	 */
	private boolean parseFormat() {
		// Groups consecutive equal pattern characters into one field, so '##/##/####' gives fields
		// of 2, 2 and 4 digits and separators '/' and '/'. Two different pattern characters side
		// by side, as in '##??', give two boxes with no separator between them. Separator text is
		// collected until the next field character or the end of the format.
		int len = 0;
		separatorList.clear();
		String separ = "";
		ArrayList<FieldsInfo> ret = new ArrayList<FieldsInfo>();
		for (int i = 0; i < format.length(); i++) {
			char c = format.charAt(i);
			if (!isFieldChar(c)) {
				separ += c; 
			}
			// For a field character that is not last, the pending separator is flushed first, then
			// the run closes when the next character differs.
			if (isFieldChar(c) && i+1 < format.length()) {
				if (separ != "") { separatorList.add(separ); separ = ""; }
				len++;
				if (format.charAt(i+1) != c) {
					ret.add(new FieldsInfo(c, len));
					len = 0;
				}		
			}
			// The last character closes any open run and any pending separator, so a trailing
			// separator is kept as well.
			if (i + 1 == format.length()) {
				if (isFieldChar(c)) {
					len++;
					ret.add(new FieldsInfo(c, len));
				}
				if (separ != "") { separatorList.add(separ); }
			}			
		}
		fieldsInfo = ret.toArray(new FieldsInfo[0]);
		// A non-empty format with no pattern character is logged and shown as a toast; an empty
		// format quietly keeps the plain text question.
		if (fieldsInfo.length == 0) {
			if (format.length() > 0) {
				DebugMessage.println("Incorrect question format: " + format + ". Turning back to TextQuest.", 3);
				Toast.makeText(getProjectActivity(), getProjectActivity().getString(R.string.quest_textFormatted_badFormat, format), Toast.LENGTH_SHORT).show();
			}
			return false;
		} else {
			return true;
		}
	}
	
	private boolean isFieldChar(char c) {
		return c == TYPE_LETTER_DIGIT || c == TYPE_DIGIT || c == TYPE_ANYTHING || c == TYPE_LETTER;
	}
	
	protected void addField() {
		if (parseFormat()) {
			// Each box gets a length cap from its run, plus either a letter or letter-or-digit
			// filter, or a number or text input type, chosen by its pattern character.
			texts = new EditText[fieldsInfo.length];
			for (int i = 0; i < fieldsInfo.length; i++) {
				EditText text = new AppCompatEditText(getProjectActivity());
				ArrayList<InputFilter> filters = new ArrayList<InputFilter>();
				filters.add(new InputFilter.LengthFilter(fieldsInfo[i].length));
				switch (fieldsInfo[i].format) {
				case TYPE_LETTER_DIGIT:
					filters.add(new InputFilterLetterOrDigit());
					break;
				case TYPE_DIGIT:
					text.setInputType(InputType.TYPE_CLASS_NUMBER);
					break;
				case TYPE_ANYTHING:
					text.setInputType(InputType.TYPE_CLASS_TEXT);
					break;
				case TYPE_LETTER:
					filters.add(new InputFilterLetter());
					break;
				}
				text.setFilters(filters.toArray(new InputFilter[0]));
				text.setTextColor(getForegroundColor().getRGB());
				text.setTypeface(getFont().getTypeface());
				text.setTextSize(getFont().getTextSize());
				text.getPaint().setUnderlineText(getFont().isUnderline());
				// Minimum width grows with run length: a 4-character run at text size 20 gives 4 ×
				// 20 × 0.85 + 30 = 98.
				int widthTxt = (int)(fieldsInfo[i].length * getFont().getTextSize() * 0.85 + 30);
				// The question itself listens for editor actions, text changes, focus and touches
				// on every box, which is why the overrides below branch on fieldsInfo.
				text.setOnEditorActionListener(this);
				text.addTextChangedListener(this);
				text.setOnFocusChangeListener(this);
				text.setMinWidth(widthTxt);
				text.setOnTouchListener(this);
				texts[i] = text;
			}
			ll = new LinearLayout(getProjectActivity());
			ll.setOrientation(LinearLayout.HORIZONTAL);
			int sepNr  = 0;
			int editNr = 0;
			// Walks the format again, jumping over each separator or field run by its length, so
			// boxes and labels are added in format order; multiAnsw relies on this order to join
			// the answer.
			for (int charNr = 0; charNr < format.length(); ) {
				char c = format.charAt(charNr);		
				if (!isFieldChar(c)) {
					TextView tv = new AppCompatTextView(getProjectActivity());
					tv.setTextColor(getForegroundColor().getRGB());
					tv.setTypeface(getFont().getTypeface());
					tv.setTextSize(getFont().getTextSize());
					tv.getPaint().setUnderlineText(getFont().isUnderline());
					tv.setText(String.valueOf(separatorList.get(sepNr)));
					charNr +=  separatorList.get(sepNr).length();
					sepNr++;
					ll.addView(tv);
				}
				else if (isFieldChar(c)){
					ll.addView(texts[editNr]);
					charNr += fieldsInfo[editNr].length;
					editNr++;
				}
			}

			HorizontalScrollView sv = new HorizontalScrollView(getProjectActivity());
			sv.addView(ll);
			addView(sv);
		} else {
			super.addField();
		}
	}

	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// On release of the back key, a message is shown only when every box holds text and the
		// joined answer fails checkContent; the key is passed on either way.
		if (fieldsInfo.length > 0) {
			if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				String msg;
				Boolean isFull = true;
				for (int i = 0; i < texts.length; i++) {
					if (texts[i].getText().length() == 0) {
						isFull = false;
						break;
					}
				}
				if (isFull) {
					msg = checkContent(multiAnsw(), false);
				} else {
					msg = "";
				}
				if (msg != null && msg !=  "") {
					Toast.makeText(getProjectActivity(), msg, Toast.LENGTH_SHORT).show();
				}
			}
		}
		return super.dispatchKeyEventPreIme(event);
	}
	
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		super.onFocusChange(view, hasFocus);
		// Each focus change records latency and marks the answer changed.
		setLatency(null, null);
		setChanged();
	}
	
	@Override
	protected void onFocusChangeAction(View view, boolean hasFocus) {
		// In formatted mode the base focus action is skipped; the null check covers calls made
		// after close.
		if (fieldsInfo != null && fieldsInfo.length == 0) { super.onFocusChangeAction(view, hasFocus); }
	}
	
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		boolean handled = true;
		if (fieldsInfo.length == 0) { 
			handled = super.onEditorAction(view, actionId, event);
		} else if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
			if (!view.equals(texts[texts.length-1])) { 
				EditText v = (EditText) focusSearch(view, View.FOCUS_RIGHT);
				v.requestFocus(); 
			} else {
				String error = checkContent(multiAnsw(), false);
				if (error != null) {
					Toast.makeText(getProjectActivity(), error, Toast.LENGTH_SHORT).show();
				} else {
					setLatency(null, null);
					setChanged();
					if (onAfter()) {
						if (isGoNext()) {
							next();
						} else {
							getProjectActivity().hideKeyboard((EditText) view);
						}
						handled = false;
					}
				}
			}
		} else {
			// Other editor actions are left unhandled.
			handled = false;
		}
		return handled;
	}
	
	protected String checkContent(TextView tv) {
		String s;
		if (fieldsInfo.length == 0) {
			s = super.checkContent(tv); 
		}
		else {
			s = checkContent(multiAnsw(), false);
		}
		return s;
	}
	
	public void onTextChanged (CharSequence s, int start, int before, int count) {
		if (fieldsInfo.length == 0) { 
			super.onTextChanged(s, start, before, count);
		} else {
			// Programmatic fills from setText must not trigger the focus jump or validation below.
			if (isSettingAnswer) return;
			// Only the box holding focus is considered; when it reaches its run length, focus
			// jumps right, or in the last box the answer is validated as for the DONE action.
			TextView tv = (TextView) ll.getFocusedChild();
			int pos = -1;
			for (int i = 0; i < texts.length; i++ ) {
				if (tv == texts[i]) { 
					pos = i;
					break;
				}
			}
			if (tv != null && pos != -1) {
				if (tv.getText().length() == fieldsInfo[pos].length) {
					if (tv.equals(texts[texts.length-1])) { 
						String error = checkContent(multiAnsw(), false);
						if (error != null) {
							Toast.makeText(getProjectActivity(), error, Toast.LENGTH_SHORT).show();
						} else {
							setLatency(null, null);
							setChanged();
							if (onAfter()) {
								if (isGoNext()) {
									next();
								} else {
									getProjectActivity().hideKeyboard((EditText)tv);
								}
							}
						}
					} else {
						EditText v = (EditText) focusSearch(tv, View.FOCUS_RIGHT);
						v.requestFocus();
					}
				}
			}
		}
	}
	
	
	/**
	 * Overridden with an empty body, so this class adds nothing through this hook.
	 */
	protected void addKeybordImg2Text(TextView tv) {}
	
	public void afterTextChanged(Editable s) {
		// In formatted mode the per-box work is done only in onTextChanged.
		if (fieldsInfo.length == 0) { super.afterTextChanged(s); }
	}
	
	protected void activeAction() {
		if (fieldsInfo.length == 0) {
			super.activeAction(); 
		} else {
			// Activation focuses the first box and opens the keyboard on it.
			texts[0].requestFocus();
			getProjectActivity().showKeyboard(texts[0]);
		}
	}
	
	protected void inactiveAction() {
		if (fieldsInfo.length == 0) {
			super.inactiveAction(); 
		} else {
			// Leaving the question with a blank box (spaces count as blank) only shows a toast;
			// with all boxes filled, a failing check clears every box before showing the message.
			boolean isNull = false;
			for (int i = 0; i < texts.length; i++) {
				if (texts[i].getText().toString().trim().equals("")) {
					isNull = true;
					break;
				}
			}
			if (isNull) {
				Toast.makeText(getProjectActivity(), R.string.ctrl_text_notFilled, Toast.LENGTH_SHORT).show();
			} else {
				String error = checkContent(multiAnsw(), false);
				if (error != null) {
					for(EditText text : texts) {
						text.setText("");
					}
					Toast.makeText(getProjectActivity(), error, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/** Check whether or not you can go to other questions */
	public boolean checkCanGo() {
		boolean ret = true;
		if (fieldsInfo.length == 0) { ret = super.checkCanGo(); }
		else {
			// A required question can be left only when no box is blank after trimming; an
			// optional one always can.
			if (isAnswerRequired()) { 
				for (int i = 0; i < texts.length ; i++) {
					if (texts[i].getText().toString().trim().equals("")) {
						ret = false;
						break;
					}
				}
			}
		}
		return ret;
	}
		
	public void clear() {
		if (fieldsInfo.length == 0) {
			super.clear();
		} else {
			for (int i = 0; i < texts.length ; i++) {
				texts[i].setText("");
			}
		}
	}
		
	public MDSetAnswer[] getAnswersSet(MDSubQuest sq) {
		MDSetAnswer[] answers = null;
		if (fieldsInfo.length == 0) {
			answers = super.getAnswersSet(null);
		} else {
			// Returns null while any box is blank; otherwise returns one answer with no code,
			// whose response is the joined text with separators, e.g. '12/05/2020'.
			boolean isNull = false;
			for (int i = 0; i < texts.length; i++) { 
				if (texts[i].getText().toString().trim().equals("")) { 
					isNull = true;
					break;
				}
			}
			if (!isNull) {
				MDSetAnswer msa = new MDSetAnswer();
				msa.code = null;
				msa.response = multiAnsw();
				msa.time = SystemClock.currentTimeMillis();
				msa.latency = getLatency(null, null);
				answers = new MDSetAnswer[] {msa};
			}			
		}
		return answers;
	}
			
	protected void readAns() {
		if (fieldsInfo.length == 0) {
			super.readAns();
		} else {
			MDSetAnswer[] msa = getStore(getStoreKey()); 
			// Only a single stored answer is restored: latency first, then the text is split back
			// into the boxes, stored again and redrawn.
			if (msa != null && msa.length == 1) {
				readLatency(null, null, msa[0].latency);
				setText(msa[0].response);
				setChanged();
				storeAns();
				repaint();
			}
		}
	}
	
	/**
	 * Each separator ends the current field's text. For example, "12/05/2020" with separators "/",
	 * "/" fills "12", "05", "2020". The tail after the last separator is set only when exactly the
	 * last field remains. A leading separator, as in "NL-#### ??", ends no field.
	 */
	private void setText (String text) {
		// The flag is cleared in finally, so a malformed answer cannot leave auto-advance switched
		// off.
		isSettingAnswer = true; 
		try {
			int start = 0;
			int index = 0;
			for (String separator : separatorList) {
				int end = text.indexOf(separator, start);
				if (end == -1) {
					throw new IllegalArgumentException("Data doesn't meet format '" + format + "'");
				}
				else if (end > start) {
					texts[index++].setText(text.substring(start, end));
				}
				start = end + separator.length();
			}
			if (start < text.length() && index == texts.length - 1) {
				texts[index].setText(text.substring(start));
			}
		} catch (Exception e) {
			DebugMessage.println(e);
			Toast.makeText(getProjectActivity(), getProjectActivity().getString(R.string.quest_hotmap_ansError, text), Toast.LENGTH_SHORT).show();
		} finally {
			isSettingAnswer = false; 
		}
	}
	
	protected void set(MDSubQuest sq, String ans) {
		if (fieldsInfo.length == 0) {
			super.set(sq, ans);
		} else {
			// While isInit() holds, the answer goes straight to the store without touching the
			// boxes; a null or empty answer removes the stored entry.
			if (isInit()) {
				if (ans == null || ans.equals("")) {
					setStore(getStoreKey(), null);
				} else {
					MDSetAnswer msa = new MDSetAnswer();
					msa.code = null;
					msa.response = ans;
					msa.time = SystemClock.currentTimeMillis();
					msa.latency = getLatency(null, null);
					setStore(getStoreKey(), new MDSetAnswer[] {msa});
				}
			} else {
				/** Set text in controls */
				if (ans == null) {
					for(EditText text : texts) {
						text.setText("");
					}
				} else {
					setText(ans);
				}
				setChanged();
				storeAns();
				repaint();
			}
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		/** Set cursor focus on pressed view v */
		v.requestFocus();
		// Returning false leaves the touch unconsumed, so the box still handles it normally after
		// taking focus.
		return false;
	}

	/**
	 * Combining multiple fields into a single  
	 * @return text
	 */
	private String multiAnsw() {
		// Reads the layout's children in order: each EditText adds its text, and each other child
		// is a separator label that adds the next separator string, so boxes '12', '05', '2020'
		// give '12/05/2020'. Requires the layout built by addField.
		String answ = "";
		int k = 0;
		for (int i = 0; i < ll.getChildCount(); i++) {
			if (ll.getChildAt(i) instanceof EditText) {
				EditText et = (EditText) ll.getChildAt(i);
				answ += et.getText();
			} else {
				answ += separatorList.get(k);
				k ++;
			}
		}
	 return answ;
	}
	
	@Override
	public void close() {
		// Drops references and detaches this question's listeners from each box, then empties the
		// separator list.
		super.close();

		format = null;
		fieldsInfo = null;
		ll = null;
		if (texts != null) {
			for(EditText text : texts) {
				if (text != null) {
					text.removeTextChangedListener(this);
					text.setOnTouchListener(null);
					text.setOnClickListener(null);
				}
			}
			texts = null;
		}

		if (separatorList != null) {
			separatorList.clear();
			separatorList = null;
		}
	}
	
	private class InputFilterLetter implements InputFilter {
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// An editable builder is changed in place, scanning from the end so a deletion never
			// shifts characters still to be checked. Any other source is copied keeping only
			// letters, and the copy replaces the input.
			if (source instanceof SpannableStringBuilder) {
			    SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;
			    for (int i = end - 1; i >= start; i--) { 
			        char currentChar = source.charAt(i);
			        if (!Character.isLetter(currentChar)) {
			            sourceAsSpannableBuilder.delete(i, i+1);
			        }
			    }
					return source;
		    } else {
		        StringBuilder filteredStringBuilder = new StringBuilder();
		        for (int i = start; i < end; i++) { 
		            char currentChar = source.charAt(i);
		            if (Character.isLetter(currentChar)) {
		                filteredStringBuilder.append(currentChar);
		            }
		        }
		        source = filteredStringBuilder.toString();
		        return source;
		    }
		}
	}
	
	private class InputFilterLetterOrDigit implements InputFilter {
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Works like the letter filter but keeps both letters and digits.
			if (source instanceof SpannableStringBuilder) {
			    SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;
			    for (int i = end - 1; i >= start; i--) { 
			        char currentChar = source.charAt(i);
			        if (!Character.isLetterOrDigit(currentChar)) {
			            sourceAsSpannableBuilder.delete(i, i+1);
			        }
			    }
					return source;
		    } else {
		        StringBuilder filteredStringBuilder = new StringBuilder();
		        for (int i = start; i < end; i++) { 
		            char currentChar = source.charAt(i);
		            if (Character.isLetterOrDigit(currentChar)) {
		                filteredStringBuilder.append(currentChar);
		            }
		        }
		        source = filteredStringBuilder.toString();
		        return source;
		    }
		}
	}

}
