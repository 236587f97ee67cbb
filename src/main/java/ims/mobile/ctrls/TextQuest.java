/*
 * Builds a free-text question field, either a plain edit text or, when a dictionary is set, an
 * auto-complete field fed by DictAdapter, and ties validation, keyboard handling and answer
 * storage to it. Typed text is checked against the func property, which may hold only a regular
 * expression in the form return /.../.test(value);. The check runs when the IME Done or Next
 * action fires, when the field loses focus, when the question goes inactive and on the back key.
 * isEditorAction lets setInactive skip recording latency and change a second time after the editor
 * action has already done so. A keyboard icon drawn at the right end of the field hides the soft
 * keyboard when tapped.
 */
package ims.mobile.ctrls;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.DictAdapter;
import ims.mobile.common.RE;
import ims.mobile.common.SystemClock;
import ims.mobile.lib.R;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;
import ims.mobile.store.MDSetAnswer;

public class TextQuest extends AbstractQuest implements TextView.OnEditorActionListener, TextWatcher {

	/**
	 * Caps input through the LengthFilter in addField and sets the minimum field width through
	 * countTextWidth, so it must be set before initGUI.
	 */
	private int maxLength = 20;

	private String dictionary = null;

	protected DictAdapter dictAdapter;

	protected EditText text = null;

	private String func = "";

	/**
	 * Text that afterTextChanged restores when a typing check returns a message.
	 */
	private CharSequence lastProperValue = "";

	/**
	 * Set by onEditorAction just before moving on, so the following setInactive skips a second
	 * setLatency and setChanged, then cleared there.
	 */
	boolean isEditorAction = false;

	private boolean isMultiLine = false;

	private boolean searchBegin = true;

	/**
	 * Cached keyboard icon, filled only once the field has a laid-out height; dispatchTouchEvent
	 * uses its bounds to find taps on it.
	 */
	public Drawable keyDraw;

	public TextQuest(ScreenForm screen, MDQuestion question) {
		super(screen, question);
	}

	/**
	 * The superclass handles the key first; only dictionary, func and searchBegin are read here,
	 * and they take effect only if set before addField runs.
	 */
	public void setProperty(String key, String val) {
		super.setProperty(key, val);
		if (key.equals("dictionary")) {
			setDictionary(val);
		} else if (key.equals("func")) {
			setFunc(val);
		} else if (key.equals("searchBegin")) {
			setSearchBegin(val);
		}
	}

	@Override
	public void initGUI() {
		super.initGUI();
		setFocusableInTouchMode(false);

		addField();
	}

	/**
	 * The AppCompatEditText made first is replaced when a dictionary is set, so text always ends
	 * up as the auto-complete field in that case.
	 */
	protected void addField() {
		text = new AppCompatEditText(getProjectActivity());
		if (getDictionary() != null) {
			text = new AppCompatAutoCompleteTextView(getProjectActivity());
			dictAdapter = new DictAdapter(this, getDictionary(), isSearchBegin());
			((AutoCompleteTextView) text).setAdapter(dictAdapter);
		}
		text.setTextColor(getForegroundColor().getRGB());
		text.setTypeface(getFont().getTypeface());
		text.setTextSize(getFont().getTextSize());
		text.getPaint().setUnderlineText(getFont().isUnderline());
		int inputType = InputType.TYPE_CLASS_TEXT;
		if (isMultiLine) {
			inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}
		text.setInputType(inputType);
		text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				getMaxLength()) });
		text.setOnEditorActionListener(this);
		text.addTextChangedListener(this);
		if (isVisible()) {
			addKeybordImg2Text(text);
		}
		addView(text);
	}
	
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				String msg = checkContent(text);
				// A back key release shows the message but leaves the text in place, unlike losing
				// focus, which clears it.
				if (msg != null && msg != "") {
					Toast.makeText(getProjectActivity(), msg, Toast.LENGTH_LONG)
					.show();
				}
			}
		}
		return super.dispatchKeyEventPreIme(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = super.dispatchTouchEvent(ev);
		if (keyDraw != null) {
			// A touch counts as on the icon when its x lies right of the field's right edge minus
			// its right padding minus the icon's wider bound, which is the strip where the
			// compound drawable sits.
			boolean isActionOnKeyBoard = (text.getRight()
					- text.getPaddingRight() - Math.max(keyDraw.getBounds().right,
					keyDraw.getBounds().left) < ev.getX());
			if (ev.getAction() == MotionEvent.ACTION_UP
					&& getProjectActivity().isKeyboardVisible()
					&& isActionOnKeyBoard) {
				getProjectActivity().hideKeyboard(text);
			}
		}
		return ret;
	}

	@Override
	public void setVisible(boolean visible){
		super.setVisible(visible);
		if(visible && text != null){
			addKeybordImg2Text(text);			
		}
	}
	
	protected int getIcon() {
		return R.drawable.keyboard;
	}

	private Drawable getKeyboardDrawable(final TextView tv) {
		Drawable drawable;
		if (keyDraw != null) {
			drawable = keyDraw;
		} else {
			Bitmap bm = BitmapFactory.decodeResource(getResources(), getIcon());
			// Scales the icon to one text line: a 96-pixel-high bitmap in a field with 48-pixel
			// lines gets factor 0.5.
			float scaleFactor = tv.getLineHeight() * 1.0f / bm.getHeight();
			Matrix m = new Matrix();
			m.preScale(scaleFactor, scaleFactor);
			bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
					m, true);
			drawable = new BitmapDrawable(getResources(), bm);
			// Before layout the height is 0 and the line height may not be final, so the scaled
			// icon is cached only after the field has been measured.
			if (tv.getHeight() != 0)
				keyDraw = drawable;
		}
		return drawable;
	}

	protected void addKeybordImg2Text(TextView tv) {
		final TextView tv1 = tv;
		ViewTreeObserver vto = tv.getViewTreeObserver();
		// Waits for a layout pass so line height and paddings are known, then removes itself so
		// the icon and width are set just once.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			public void onGlobalLayout() {
				tv1.setCompoundDrawablesWithIntrinsicBounds(null, null,
						getKeyboardDrawable(tv1), null);
				tv1.setCompoundDrawablePadding(7);
				if (text != null) {
					int textWidth = countTextWidth();
					// Minimum width fits maxLength wide glyphs plus the total paddings, which
					// include the icon and its 7-pixel gap, plus 2 pixels.
					int width = tv1.getTotalPaddingLeft() + textWidth
							+ tv1.getTotalPaddingRight() + 2;
					tv1.setMinimumWidth(width);
				}
				ViewTreeObserver obs = tv1.getViewTreeObserver();
				obs.removeOnGlobalLayoutListener(this);
			}
		});
	}

	/**
	 * Measures maxLength copies of W as the width bound: with the default 20, a 20-character W
	 * string is measured with the field's own paint.
	 */
	protected int countTextWidth() {
		String txt = "";
		while (txt.length() < getMaxLength()) {
			txt += "W";
		}
		android.graphics.Rect bounds = new android.graphics.Rect();
		Paint textPaint = text.getPaint();
		textPaint.getTextBounds(txt, 0, txt.length(), bounds);
		return bounds.width();
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		super.onFocusChange(view, hasFocus);

		onFocusChangeAction(view, hasFocus);
	}

	protected void onFocusChangeAction(View view, boolean hasFocus) {
		// On losing focus, text that fails the check is cleared before the message is shown.
		if (!hasFocus && view instanceof TextView) {
			String msg = checkContent((TextView) view);
			if (msg != null) {
				((TextView) view).setText("");
				Toast.makeText(getProjectActivity(), msg, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Only Done and Next are handled; on a failed check or when onAfter refuses, true consumes the
	 * action so the field keeps focus, and any other action returns false for default handling.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean ret = false;
		if (actionId == EditorInfo.IME_ACTION_DONE
				|| actionId == EditorInfo.IME_ACTION_NEXT) {
			String msg = checkContent(v);
			if (msg != null) {
				Toast.makeText(getProjectActivity(), msg, Toast.LENGTH_LONG).show();
				return ret = true;
			}

			setLatency(null, null);

			this.setChanged();
			if (!onAfter()) {
				return ret = true;
			}

			isEditorAction = true;
			if (isGoNext()) {
				next();
			} else {
				getProjectActivity().hideKeyboard(text);
			}
		}

		return ret;
	}

	protected String checkContent(TextView tv) {
		return checkContent(tv.getText().toString().trim(), false);
	}

	/**
	 * Returns a message when the value breaks the rule, or null when it passes, is empty, the func
	 * is blank, typing is in progress, the func is return true; or its format is unknown, in which
	 * case it is only logged.
	 */
	protected String checkContent(String ret, boolean isTyping) {
		String s = null;
		try {
			String reg = getFunc();

			if (!ret.equals("") && !isTyping && reg != null
					&& !reg.equals("")) {
				reg = reg.trim();
				if (reg.equalsIgnoreCase("return true;")) {

				} else if (reg.startsWith("return /")
						&& reg.endsWith("/.test(value);")) {
					// For return /^[0-9]+$/.test(value); the text between the prefix and suffix,
					// ^[0-9]+$, becomes the pattern passed to RE.
					reg = reg.substring("return /".length(),
							reg.indexOf("/.test(value);"));
					RE re = new RE(reg);
					if (!re.match(ret)) {
						s = getProjectActivity().getString(R.string.quest_func);
					}
				} else {
					DebugMessage.println(
							String.format("Bad regExp format %s", getFunc()),
							3);
				}
			}

		} catch (Exception e) {
			DebugMessage.println(e);
		}
		return s;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int,
	 * int, int)
	 */
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int,
	 * int)
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	public void afterTextChanged(Editable s) {
		// With isTyping set, checkContent here returns null, so every edit becomes the last accepted
		// value; an override such as NumberQuest's may still refuse it, and the old text returns.
		String msg = checkContent(s.toString(), true);
		if (msg != null) {
			Toast.makeText(getProjectActivity(), msg, Toast.LENGTH_LONG).show();
			s.replace(0, s.length(), lastProperValue);
		} else {
			lastProperValue = s.toString();
		}
	}

	@Override
	protected void setActive() {
		super.setActive();

		activeAction();
	}

	/**
	 * Focuses the field and opens the soft keyboard when the question becomes active.
	 */
	protected void activeAction() {
		if (text != null) {
			text.requestFocus();
			getProjectActivity().showKeyboard(text);
		}
	}

	@Override
	protected void setInactive() throws ScriptGoException, ScriptBreakException {
		getProjectActivity().hideKeyboard(text);

		inactiveAction();

		// Leaving by other means than the editor action still records latency and marks the answer
		// changed.
		if (!isEditorAction) {
			setLatency(null, null);
			this.setChanged();
		} else
			isEditorAction = false;

		super.setInactive();
	}

	protected void inactiveAction() {
		String msg = checkContent(text);
		if (msg != null) {
			text.setText("");
			Toast.makeText(getProjectActivity(), msg, Toast.LENGTH_LONG).show();
		}
	}

	public boolean checkCanGo() {
		DebugMessage.println("check:" + text.getText().toString());
		// A whitespace-only entry counts as empty for a required question.
		return !isAnswerRequired() || !text.getText().toString().trim().equals("");
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public String getDictionary() {
		return dictionary;
	}

	public void setDictionary(String dictionary) {
		// Null or empty leaves any earlier dictionary in place, so addField keeps a plain field.
		if (dictionary != null && !dictionary.equals("")) {
			this.dictionary = dictionary;
		}
	}

	public String getFunc() {
		return func;
	}

	public void setFunc(String func) {
		this.func = func;
	}

	public void setMultiLine(boolean multiLine) {
		this.isMultiLine = multiLine;
	}

	public void setSearchBegin(String value) {
		// Only the exact string yes turns prefix search on; any other value turns it off.
		this.searchBegin = value.equals("yes");
	}

	public boolean isSearchBegin() {
		return searchBegin;
	}

	public void clear() {
		text.setText("");
	}

	public MDSetAnswer[] getAnswersSet(MDSubQuest sq) {

		MDSetAnswer[] answers = null;

		// Whitespace-only text yields null, but stored answers keep the untrimmed text with a null
		// code.
		if (!text.getText().toString().trim().equals("")) {
			MDSetAnswer msa = new MDSetAnswer();
			msa.code = null;
			msa.response = text.getText().toString();
			msa.time = SystemClock.currentTimeMillis();

			msa.latency = getLatency(null, null);

			answers = new MDSetAnswer[] { msa };
		}

		return answers;
	}

	protected void readAns() {
		MDSetAnswer[] msa = getStore(getStoreKey());
		// Restores latency and text only when exactly one answer is stored.
		if (msa != null && msa.length == 1) {
			readLatency(null, null, msa[0].latency);
			text.setText(msa[0].response);
		}
	}

	protected void set(MDSubQuest sq, String ans) {
		super.set(sq, ans);
		// When isInit() is true the value goes straight to the store, with null or empty clearing
		// it; otherwise the field is updated, marked changed, stored and repainted.
		if (isInit()) {
			if (ans == null || ans.equals("")) {
				setStore(getStoreKey(), null);
			} else {
				MDSetAnswer msa = new MDSetAnswer();
				msa.code = null;
				msa.response = ans;
				msa.time = SystemClock.currentTimeMillis();

				msa.latency = getLatency(null, null);

				setStore(getStoreKey(), new MDSetAnswer[] { msa });
			}
		} else {
			if (ans == null) {
				text.setText("");
			} else {
				text.setText(ans);
			}
			setChanged();
			storeAns();
			repaint();
		}
	}

	@Override
	public void close() {
		if (text != null) {
			text.removeTextChangedListener(this);
			text.setOnClickListener(null);
			text = null;
		}

		dictionary = null;
		dictAdapter = null;
		func = null;
	}

}
