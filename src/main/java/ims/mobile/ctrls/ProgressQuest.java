/*
 * A touch-driven horizontal slider question that records one integer answer between minVal and
 * maxVal. setProperty configures the range, the label spacing and the snap step. Touch positions
 * inside the padded width become snapped values through pos2val, and onDraw maps values back to
 * pixels through val2pos to place the labels, the bar and the thumb. A value is committed when a
 * gesture ends, or later in checkCanGo if a drag left it uncommitted. set and readAns load values
 * from strings or the store, clamped by getInRange.
 */
package ims.mobile.ctrls;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

public class ProgressQuest extends AbstractQuest {

	// configurable attributes
	protected int minVal = 0;
	/**
	 * val2pos and pos2val divide by maxVal - minVal, so the range is expected to be non-empty.
	 */
	protected int maxVal = 100;
	/**
	 * Spacing of axis labels in value units; the defaults give labels 0, 25, 50, 75 and 100.
	 */
	protected int disStep = 25;
	/**
	 * Snap granularity for answers; a step of 5 only allows multiples of 5.
	 */
	protected int ansStep = 1;
	protected boolean showAxisDesc = true;
	protected boolean showLabel = true;

	// local
	// attributes---------------------------------------------------------
	protected Integer val = null;
	/**
	 * textWidth is the width of the "0" glyph and doubles as the thumb width; textHeight is ascent
	 * plus descent and is used as the row unit in onDraw.
	 */
	private int textWidth, mAscent, textHeight;
	private Paint textPaint, activePaint;
	/**
	 * Set by drag moves and cleared when a gesture ends; it tells checkCanGo that the dragged
	 * value has not yet gone through setChanged and onAfter.
	 */
	private boolean notSavedAfterMove = false;

	public ProgressQuest(ScreenForm form, MDQuestion question) {
		super(form, question);
		setPadding(4, 4, 4, 4);
	}

	@Override
	public void initGUI() {
		super.initGUI();
		setFocusableInTouchMode(true);
		textPaint = new Paint();
		textPaint.setColor(getForegroundColor().getRGB());
		textPaint.setTextSize(getFont().getTextSize());
		textPaint.setTypeface(getFont().getTypeface());
		textPaint.setAntiAlias(true);
		textPaint.setUnderlineText(getFont().isUnderline());
		activePaint = new Paint();
		activePaint.setColor(getActiveColor().getRGB());
		activePaint.setAntiAlias(true);

		Rect bounds = new Rect();
		// The thumb is sized from this single digit.
		textPaint.getTextBounds("0", 0, 1, bounds);
		textHeight = (int) (-textPaint.ascent() + textPaint.descent());
		textWidth = bounds.width();

		setOnFocusChangeListener(this);

	}

	@Override
	public void setProperty(String name, String val) {

		super.setProperty(name, val);
		if (name.equals("min")) {
			setMinVal(Utils.StrToInt(val));
		} else if (name.equals("max")) {
			setMaxVal(Utils.StrToInt(val));
		} else if (name.equals("dis")) {
			setDisStep(Utils.StrToInt(val));
		} else if (name.equals("step")) {
			setAnsStep(Utils.StrToInt(val));
		} else if (name.equals("header")) {
			// Any value other than "no" turns the axis labels on.
			setShowAxisDesc(!val.equals("no"));
		} else if (name.equals("label")) {
			setShowLabel(!val.equals("no"));
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec));
	}

	/**
	 * The slider always takes the full offered width, whatever the spec mode.
	 */
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specSize = View.MeasureSpec.getSize(measureSpec);
		result = specSize;
		return result;
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = View.MeasureSpec.getMode(measureSpec);
		int specSize = View.MeasureSpec.getSize(measureSpec);

		// Before initGUI, or after close, there is no paint to measure text with, so the spec size
		// is accepted as is.
		if (textPaint != null) {
			mAscent = (int) textPaint.ascent();

			// Otherwise the height is four text lines plus vertical padding; with ascent -15,
			// descent 4 and padding 4 this gives 19*4 + 8 = 84.
			if (specMode == View.MeasureSpec.EXACTLY) {
				// We were told how big to be
				result = specSize;
			} else {
				// Measure the text
				result = (int) (-mAscent + textPaint.descent()) * 4
						+ getPaddingTop() + getPaddingBottom();
				if (specMode == View.MeasureSpec.AT_MOST) {
					// Respect AT_MOST value if that was what is called for by
					// measureSpec
					result = Math.min(result, specSize);
				}
			}
		} else {
			result = specSize;
		}
		return result;
	}

	@Override
	public boolean checkCanGo() {
		boolean res;
		// A drag that ended without an UP-style event is committed here, before navigation is
		// allowed.
		if (notSavedAfterMove && val != null) {
			DebugMessage.println("notSavedAfterMove", 2);
			setChanged();
			setLatency(null, null);
			onAfter();
			notSavedAfterMove = false;
		}
		// A required question passes only once it has a value.
		res = !isAnswerRequired() || (val != null);
		return res;
	}

	public int getMinVal() {
		return minVal;
	}

	public void setMinVal(int minVal) {
		this.minVal = minVal;
	}

	public int getMaxVal() {
		return maxVal;
	}

	public void setMaxVal(int maxVal) {
		this.maxVal = maxVal;
	}

	public int getDisStep() {
		return disStep;
	}

	public void setDisStep(int disStep) {
		// Non-positive steps are ignored, which keeps the label loop in onDraw advancing.
		if (disStep > 0)
			this.disStep = disStep;
	}

	public int getAnsStep() {
		return ansStep;
	}

	public void setAnsStep(int ansStep) {
		// Non-positive steps are ignored, which keeps the modulo in pos2val and str2ProgressValue
		// away from zero.
		if (ansStep > 0)
			this.ansStep = ansStep;
	}

	public boolean isShowAxisDesc() {
		return showAxisDesc;
	}

	public void setShowAxisDesc(boolean showAxisDesc) {
		this.showAxisDesc = showAxisDesc;
	}

	public boolean isShowLabel() {
		return showLabel;
	}

	public void setShowLabel(boolean showLabel) {
		this.showLabel = showLabel;
	}

	public Integer getVal() {
		return val;
	}

	public void setVal(Integer val) {
		this.val = getInRange(val);
	}

	public void clear() {
		setVal(null);
	}

	/**
	 * Linear map from value to pixel offset; with range 0..100 and width 300, value 25 gives 75.
	 */
	private int val2pos(int val, int width) {
		int div = getMaxVal() - getMinVal();
		int x = (int) Math.round((val - getMinVal()) * 1.0 * width / div);
		return x;
	}

	/**
	 * Inverse of val2pos with snapping relative to minVal. With range 0..100, width 300, ansStep 5
	 * and x 100: v = 33.33, then 35.83, minus 0.83 gives 35. Positions outside the bar are
	 * clamped.
	 */
	private Integer pos2val(int x, int width) {
		int div = getMaxVal() - getMinVal();
		double v = div * x * 1.0 / width;
		// snap to the nearest answer step
		v = v + getAnsStep() / 2.0;
		v = v - (v % getAnsStep());
		int val = (int) (getMinVal() + v);
		return getInRange(val);
	}

	/**
	 * null passes through unchanged and means no answer.
	 */
	private Integer getInRange(Integer val) {
		Integer res;
		if (val == null) {
			res = null;
		} else if (val > getMaxVal()) {
			res = getMaxVal();
		} else if (val < getMinVal()) {
			res = getMinVal();
		} else {
			res = val;
		}
		return res;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean res = true;
		// DOWN is consumed without changing the value.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			notSavedAfterMove = true;
			// -1 marks no previous value; the redraw is skipped when the snapped value is
			// unchanged.
			int oldVal = val == null ? -1 : val;
			val = pos2val((int) event.getX() - getPaddingLeft(), getWidth() - getPaddingLeft()
					- getPaddingRight());
			if (oldVal != val)
				invalidate();
			res = super.onTouchEvent(event);

		} else {
			// Any action other than DOWN or MOVE ends the gesture. The view takes focus, UP sets
			// the final position, and then the answer is committed. next() runs only when onAfter
			// and isGoNext both return true.
			DebugMessage.println("other event " + event.getAction() + " x:"
					+ event.getX() + " y:" + event.getY(), 1);

			if (!isFocused())
				requestFocus();

			if (event.getAction() == MotionEvent.ACTION_UP) {
				val = pos2val((int) event.getX() - getPaddingLeft(), getWidth() - getPaddingLeft()
						- getPaddingRight());
				invalidate();
			}

			notSavedAfterMove = false;
			setChanged();
			setLatency(null, null);
			if (onAfter() && isGoNext()) {
				next();
			}
		}
		return res;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (textPaint != null) {
			// Baseline of the axis-label row.
			int y = textHeight + getPaddingTop();
			if (isShowAxisDesc()) {
				for (int d = getMinVal(); d <= getMaxVal(); d = d
						+ getDisStep()) {
					int x = val2pos(d, getWidth() - getPaddingLeft()
							- getPaddingRight());
					String str = String.valueOf(d);
					// The first label is left-aligned and the last one right-aligned, so both stay
					// inside the view. With 0..100 and step 30, the label 90 is right-aligned
					// because 120 exceeds 100.
					if (d == getMinVal()) {
						textPaint.setTextAlign(Paint.Align.LEFT);
						canvas.drawText(str,
								getPaddingLeft() + x, y, textPaint);
					} else if (d + getDisStep() > getMaxVal()) {
						textPaint.setTextAlign(Paint.Align.RIGHT);
						canvas.drawText(str,
								getPaddingLeft() + x, y, textPaint);
					} else {
						textPaint.setTextAlign(Paint.Align.CENTER);
						canvas.drawText(str,
								getPaddingLeft() + x, y, textPaint);
					}

				}
			}
			// The bar starts half a line below the label baseline, is one line tall and uses the
			// text colour.
			y = y + textHeight / 2;
			canvas.drawRect(getPaddingLeft(), y, getWidth() - getPaddingRight(),
					y + textHeight, textPaint);

			int pos;
			// With no answer the thumb sits in the middle, but no value label is drawn.
			if (val == null) {
				pos = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
			} else {
				pos = val2pos(val, getWidth() - getPaddingLeft() - getPaddingRight());
			}
			// The thumb is textWidth wide, centred on pos, and inset 1 pixel at the top and 2 at
			// the bottom.
			RectF rect = new RectF(getPaddingLeft() + pos - textWidth / 2, y + 1, getPaddingLeft() + pos
					- textWidth / 2 + textWidth, y + textHeight - 2);
			canvas.drawRoundRect(rect, 2, 2, activePaint);

			y = y + textHeight * 2;
			if (val != null && isShowLabel()) {
				textPaint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(val.toString() + "/" + getMaxVal(),
						getWidth() / 2, y, textPaint);
			}

		}

	}

	@Override
	protected void set(MDSubQuest sq, String result) {
		super.set(sq, result);
		// During initialisation the store is written directly and val is left alone; otherwise the
		// control is updated, stored and redrawn. An empty string or -1 means no answer.
		if (isInit()) {
			if (result.equals("") || Utils.StrToInt(result) == -1) {
				setStore(getStoreKey(), null);
			} else {
				Integer val = str2ProgressValue(result);

				MDSetAnswer msa = new MDSetAnswer();
				msa.code = null;
				msa.response = String.valueOf(val);
				msa.time = SystemClock.currentTimeMillis();
				msa.latency = getLatency(null, null);

				setStore(getStoreKey(), new MDSetAnswer[] { msa });

			}
		} else {
			if (result.equals("") || Utils.StrToInt(result) == -1) {
				setChanged();
				clear();
			} else {
				Integer val = str2ProgressValue(result);
				setVal(val);
			}
			storeAns();
			repaint();
		}
	}

	/**
	 * Snaps to multiples of ansStep counted from zero, not from minVal; "37" with step 5 gives 39
	 * - 4 = 35, then clamped.
	 */
	private Integer str2ProgressValue(String result) {
		int val = Utils.StrToInt(result);
		val += getAnsStep()/2;
		return getInRange(val - (val % getAnsStep()));
	}

	@Override
	public void repaint() {
		super.repaint();
		invalidate();
	}

	@Override
	public MDSetAnswer[] getAnswersSet(MDSubQuest subq) {
		// Returns null when there is no answer.
		MDSetAnswer[] res = null;
		if (val != null) {
			MDSetAnswer msa = new MDSetAnswer();
			msa.code = null;
			msa.response = String.valueOf(val);
			msa.time = SystemClock.currentTimeMillis();
			msa.latency = getLatency(null, null);
			res = new MDSetAnswer[] { msa };
		}
		return res;
	}

	@Override
	protected void readAns() {
		MDSetAnswer[] msa = getStore(getStoreKey());
		// Only a single stored answer is read; a non-numeric response makes Integer.parseInt
		// throw.
		if (msa != null && msa.length == 1) {
			readLatency(null, null, msa[0].latency);
			int val = Integer.parseInt(msa[0].response);
			setVal(val);
		}
	}

	@Override
	public void close() {
		// After this, onDraw draws nothing and measureHeight falls back to the spec size until
		// initGUI creates the paints again.
		textPaint = null;
		activePaint = null;
	}

}
