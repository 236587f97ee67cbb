/*
 * Lets the user enter a time of day in a text question only through a 24-hour picker dialog, not
 * by typing. A touch on the text field opens the dialog, seeded from the field's "HH:mm" text or
 * else the current clock time. OK writes the chosen time back as zero-padded "HH:mm" and runs the
 * question's change and after-answer steps. When a "timeRange" property is set, setRange stores
 * bounds in fields that onTimeChanged then uses to clamp each change and to narrow the picker's
 * hour and minute wheels, which it reaches through reflection.
 */
package ims.mobile.ctrls;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Utils;
import ims.mobile.lib.R;
import ims.mobile.quest.MDQuestion;

import java.lang.reflect.Field;
import java.util.Calendar;

public class TimeQuest extends TextQuest implements TimePicker.OnTimeChangedListener, View.OnTouchListener {

	protected AlertDialog pickerDialog;
	private String        range = null;
	private NumberPicker mMinuteSpinner;
	/**
	 * Bounds written by setRange and read by onTimeChanged, which is only registered as a listener
	 * once setRange has set them.
	 */
	private int          minHour, maxHour, minMinute, maxMinute;

	public TimeQuest(ScreenForm screen, MDQuestion question) {
		super(screen, question);
	}

	@Override
	public void initGUI() {
		super.initGUI();
		this.text.setOnTouchListener(this);
		// Without a key listener the field takes no typing, so the picker is the only way to
		// change the value.
		this.text.setKeyListener(null);
	}

	@Override
	public void setProperty(String key, String val) {
		if (key.equals("timeRange")) {
			this.range = val;
		} else {
			super.setProperty(key, val);
		}
	}

	@Override
	protected int getIcon() {
		return R.drawable.time;
	}

	@Override
	protected void activeAction() {
	}

	@SuppressLint("NewApi")
	protected void openPicker() {
		final LinearLayout ll = new LinearLayout(getProjectActivity());
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		ll.setGravity(Gravity.CENTER);
		final TimePicker time = new TimePicker(getProjectActivity());
		time.setIs24HourView(true);
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		// A too-short or non-numeric value is logged and keeps whatever parsed before the failure,
		// e.g. "9:30" fails on the hour and keeps the clock time.
		if (this.text.getText().length() > 0) {
			try {
				String txt = this.text.getText().toString(); // HH:mm
				hour = Integer.parseInt(txt.substring(0, 2));
				minute = Integer.parseInt(txt.substring(3, 5));
			} catch (Exception e) {
				DebugMessage.println(e);
			}
		}

		// setHour and setMinute exist from API 23; older releases need setCurrentHour and
		// setCurrentMinute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			time.setHour(hour);
			time.setMinute(minute);
		} else {
			time.setCurrentHour(hour);
			time.setCurrentMinute(minute);
		}

		if (Utils.isNotEmpty(this.range)) {
			setRange(time);
		}

		ll.addView(time);
		this.pickerDialog = new AlertDialog.Builder(getProjectActivity())
				.setTitle(R.string.ctrl_time_time)
				.setView(ll)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int hour, minute;
						String txt = "";
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							hour = time.getHour();
							minute = time.getMinute();
						} else {
							hour = time.getCurrentHour();
							minute = time.getCurrentMinute();
						}
						// Pads each part to two digits, e.g. 7 and 5 give "07:05", matching the
						// fixed positions openPicker parses.
						if (hour < 10) txt += "0";
						txt += hour + ":";
						if (minute < 10) txt += "0";
						txt += minute;
						TimeQuest.this.text.setText(txt);
						setLatency(null,null);
						setChanged();
						if (onAfter() && isGoNext()) next();
					}
				})
				.setNegativeButton(android.R.string.cancel,null)
				.show();
	}

	/**
	 * Range is "min,max" and each side is "H:mm" or a "%var%" resolved through replaceVars. A
	 * missing comma makes substring throw, and a side without a colon uses the defaults; 0, 0, 23
	 * and 59 are passed to StrToInt as defaults.
	 */
	@SuppressLint("NewApi")
	private void setRange(final TimePicker time) {
		// set range
		String minVal = this.range.substring(0, this.range.indexOf(",")).trim();
		String maxVal = this.range.substring(this.range.indexOf(",")+1).trim();
		if (minVal.startsWith("%") && minVal.endsWith("%")) {
			minVal = getScreen().replaceVars(minVal);
		}
		// e.g. "8:30,17:15" yields minHour 8, minMinute 30, maxHour 17, maxMinute 15.
		int minColon = minVal.indexOf(":");
		minHour = minColon < 0 ? 0 : Utils.StrToInt(minVal.substring(0, minColon), 0);
		minMinute = minColon < 0 ? 0 : Utils.StrToInt(minVal.substring(minColon+1), 0);

		if (maxVal.startsWith("%") && maxVal.endsWith("%")) {
			maxVal = getScreen().replaceVars(maxVal);
		}
		int maxColon = maxVal.indexOf(":");
		maxHour = maxColon < 0 ? 23 : Utils.StrToInt(maxVal.substring(0, maxColon), 23);
		maxMinute = maxColon < 0 ? 59 : Utils.StrToInt(maxVal.substring(maxColon+1), 59);
		try {
			// If either reflective lookup fails, the error is logged and the wheels keep their
			// full span, while onTimeChanged still clamps the values.
			NumberPicker mHourSpinner = getPicker(time,"mHourSpinner");
			setMinMaxSpinner(mHourSpinner, minHour, maxHour, 12);
			mMinuteSpinner = getPicker(time,"mMinuteSpinner");
		} catch (Exception e) {
			DebugMessage.println(e);
		}

		// One manual call clamps the seeded time and bounds the minute wheel before the user
		// touches anything.
		time.setOnTimeChangedListener(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) onTimeChanged(time, time.getHour(), time.getMinute());
		else onTimeChanged(time, time.getCurrentHour(), time.getCurrentMinute());
	}

	@SuppressLint("NewApi")
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Hour is clamped first because the minute limits depend on it; with 8:30-17:15, 8:10
		// becomes 8:30 and 18:40 becomes 17:15.
		if (hourOfDay < minHour) hourOfDay = minHour;
		if (hourOfDay > maxHour) hourOfDay = maxHour;
		if (hourOfDay == minHour && minute < minMinute) minute = minMinute;
		if (hourOfDay == maxHour && minute > maxMinute) minute = maxMinute;

		int min = 0;
		int max = 59;
		// With 8:30-17:15 the minute wheel spans 30..59 at hour 8, 0..15 at hour 17 and 0..59 in
		// between.
		if (hourOfDay == minHour) min = minMinute;
		if (hourOfDay == maxHour) max = maxMinute;
		setMinMaxSpinner(mMinuteSpinner, min, max, 15);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			view.setHour(hourOfDay);
			view.setMinute(minute);
		} else {
			view.setCurrentHour(hourOfDay);
			view.setCurrentMinute(minute);
		}
	}

	private void setMinMaxSpinner(NumberPicker spinner, int min, int max, int wrapLimit) {
		try {
			spinner.setMinValue(min);
			spinner.setMaxValue(max);
			// e.g. an hour span 8..17 has 10 values, below the limit 12, so it does not wrap;
			// exceptions, including one from a null spinner, are logged instead of thrown.
			spinner.setWrapSelectorWheel(max-min+1 >= wrapLimit);
		} catch (Exception e) {
			DebugMessage.println(e);
		}
	}

	/**
	 * getDeclaredField searches only the picker's own runtime class, not its superclasses.
	 */
	private NumberPicker getPicker(TimePicker view, String fieldName) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		Class<?> viewClass = view.getClass();
		Field mTimePickerField = viewClass.getDeclaredField(fieldName);
		mTimePickerField.setAccessible(true);
		return(NumberPicker)mTimePickerField.get(view);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (pickerDialog == null || !pickerDialog.isShowing()) {
				openPicker();
			}
		}
		// Returning false leaves the touch unconsumed, so the field's own touch handling still
		// runs.
		return(false);
	}

}
