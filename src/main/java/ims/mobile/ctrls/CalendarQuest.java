/*
 * Date question built on TimeQuest. The picker is a DatePicker dialog, and the chosen date is
 * written into the inherited text field through a SimpleDateFormat. The dateFormat, separator and
 * range properties arrive through setProperty before initGUI runs. initGUI builds the formatter
 * first and parses the range afterwards, because range parsing and its error message use the
 * formatter. The range limits which dates can be picked; each bound can be open, an offset in days
 * from now, or a written date.
 */
package ims.mobile.ctrls;

import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Toast;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.RE;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.lib.R;
import ims.mobile.quest.MDQuestion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarQuest extends TimeQuest {

	/**
	 * Tokens are separated by single spaces, and each space is replaced by the separator. For
	 * example, the default with separator "." becomes "yyyy.MM.dd".
	 */
	private String dateFormat = "YYYY MM DD";
	private String separator = " ";
	private String range = null;
	private Long minDate = null;
	private Long maxDate = null;
	private SimpleDateFormat sdf;
	
	public CalendarQuest(ScreenForm parent, MDQuestion q) {
		super(parent, q);
		
	}
	
	public void initGUI() {
		super.initGUI();
		// Upper-case Y and D become lower-case so SimpleDateFormat reads them as calendar year and
		// day of month. "MMM" becomes "LLLL", the stand-alone full month name. For example, "DD
		// MMM YYYY" with separator "-" gives "dd-LLLL-yyyy".
		String pattern = dateFormat.replace(" ", separator).replace('Y','y').replace('D','d').replace("MMM","LLLL");
		sdf = new SimpleDateFormat(pattern,getProjectActivity().getProjectLocale());
		setRange();
	}

	public void setProperty(String name, String val) {
		super.setProperty(name, val);
		if (name.equals("dateFormat")) {
			setDateFormat(val);
		} else if (name.equals("separator")) {
			separator = val;
		} else if (name.equals("range")) {
			range = val;
		}
	}
	
	// range is given as "min,max"
	private void setRange() {
		if (range==null || range.trim().equals("")) {
			return;
		}
		try {
			// With no comma, indexOf returns -1 and substring throws. The exception is caught and
			// logged, and no limits are set. For example, "-7,0" means from a week ago up to now.
			String minVal = range.substring(0,range.indexOf(",")).trim();
			String maxVal = range.substring(range.indexOf(",")+1).trim();
			minDate = getDate(minVal);
			maxDate = getDate(maxVal);
			// Equal or reversed bounds show a toast and drop only the maximum, so the minimum
			// still applies.
			if (minDate!=null && maxDate!=null && minDate>=maxDate) {
				getProjectActivity().showToastInUiThread("minDate '" + sdf.format(new Date(minDate)) + "' >= maxDate '" + sdf.format(new Date(maxDate)) + "'", Toast.LENGTH_LONG);
				maxDate=null;
			}
			
		} catch (Exception e) {
			DebugMessage.println(e);
		}
	}
	
	// "*" means no limit, a number is an offset in days from today, anything else is a date
	private Long getDate(String val) {
		Long result;
		// A value wrapped in percent signs is first replaced through the screen's variables.
		if (val.startsWith("%") && val.endsWith("%")) {
			val = getScreen().replaceVars(val);
		}
		if (val.equals("*")) {
			result = null;
		} else if (val.equals("0")) {
			result = SystemClock.currentTimeMillis();
		} else if (Utils.StrToIntObj(val)!=null) {
			int days = Utils.StrToInt(val);
			// "0" means the current time, and any other integer is an offset in days; for example,
			// "30" gives now plus 30 × 86,400,000 ms. The final 1000L makes the last
			// multiplication a long.
			result = SystemClock.currentTimeMillis() + days * 24 * 60 *60 * 1000L;
		} else {
			result=parseDate(val);
		} 
		return result;
	}
	
	private Long parseDate(String val) {
		int y;
		int m;
		int d;
		try {
			Calendar cal = sdf.getCalendar();
			// year-first or day-first dates
			RE yearFirst = new RE("^\\d{4}([ ./-]).*[ ./-]\\d{1,2}$", RE.MATCH_CASEINDEPENDENT);
			RE dayFirst = new RE("^\\d{1,2}([ ./-]).*[ ./-]\\d{4}$", RE.MATCH_CASEINDEPENDENT);
			if (yearFirst.match(val)) {
				String sep = yearFirst.getParen(1);
				ArrayList<String> vals = Utils.extractValues(val, sep);
				y=Utils.StrToInt(vals.get(0));
				String monthVal = vals.get(1);
				d=Utils.StrToInt(vals.get(2));
				m=Utils.StrToInt(monthVal); 
				// A month that is not a number, so StrToInt gives -1 here, is parsed as a full
				// month name with "MMMM" in the default locale.
				if (m==-1) {
					cal.setTime(new SimpleDateFormat("MMMM").parse(monthVal));
					m = cal.get(Calendar.MONTH);
				} else {
					m--; //month is 0-11
				}
			} else if (dayFirst.match(val)) {
				String sep = dayFirst.getParen(1);
				ArrayList<String> vals = Utils.extractValues(val, sep);
				y=Utils.StrToInt(vals.get(2));
				String monthVal = vals.get(1);
				d=Utils.StrToInt(vals.get(0));
				m=Utils.StrToInt(monthVal); 
				if (m==-1) {
					cal.setTime(new SimpleDateFormat("MMMM").parse(monthVal));
					m=cal.get(Calendar.MONTH);
				} else {
					m--; //month is 0-11
				}
			} else {
				throw new IllegalArgumentException("Date format not recognized:" + val);
				
			}
			DebugMessage.println("y:"+y+" m:"+(m+1)+" d:"+d);
			// The calendar belongs to the formatter, so fields not set here, such as time of day,
			// keep their values from earlier use.
			cal.set(y, m, d);
			return cal.getTimeInMillis();
		} catch (Throwable e) {
			// Any parse failure shows its message as a toast and returns null, which leaves that
			// bound open.
			getProjectActivity().showToastInUiThread(e.getMessage(), Toast.LENGTH_LONG);
			DebugMessage.println(e);
			return null;
		}
	}
	
	private void setDateFormat(String val) {
		if (val==null || val.equals("")) {
			return;
		}
		dateFormat = val;
	}
	
	@Override
	protected int getIcon() {
		return R.drawable.calendar;
	}
	
	@Override
	protected void openPicker() {
		
		LinearLayout ll = new LinearLayout(getProjectActivity());
		ll.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		ll.setGravity(Gravity.CENTER);
		final DatePicker date = new DatePicker(getProjectActivity());
		String txt;
		// The picker starts at the date in the current text. Text that cannot be parsed leaves the
		// picker on its own default date.
		if (text.getText().length()>0) {
			try {
				txt = text.getText().toString();
				Calendar cal = sdf.getCalendar();
				cal.setTime(sdf.parse(txt));
				date.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			} catch (Exception e) {
				DebugMessage.println(e);
			}
		}
		
		setPickerRange(date);
		ll.addView(date);

		pickerDialog = new AlertDialog.Builder(getProjectActivity())
		.setTitle(R.string.ctrl_date_date)
		.setView(ll)
		.setPositiveButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						Calendar cal = sdf.getCalendar();
						// The date is set in the formatter's calendar and formatted back, so the
						// text always follows dateFormat.
						cal.set(date.getYear(), date.getMonth(), date.getDayOfMonth());
						DebugMessage.println(sdf.format(cal.getTime())+" Y:"+date.getYear()+" M:"+date.getMonth()+" D:"+date.getDayOfMonth());
						text.setText(sdf.format(cal.getTime()));
					} catch (Exception e) {
						DebugMessage.println(e);
					}
					setLatency(null, null);
					setChanged();
					if (onAfter()) {
						if (isGoNext()) {
							next();
						}
					}
				}
			})
			.setNegativeButton(android.R.string.cancel,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			}).show();
		
	}
	
	private void setPickerRange(DatePicker date) {
		try {
			if (Build.VERSION.SDK_INT < 19) {
				// Below API 19 only the spinners are shown, not the calendar view.
				date.setCalendarViewShown(false);
			}
			if (minDate!=null) {
				date.setMinDate(minDate);
			}
			if (maxDate!=null) {
				date.setMaxDate(maxDate);
			}
		} catch (Throwable e) {
			// Errors while setting limits are only logged, and the dialog still opens without
			// them.
			DebugMessage.println(e);
		}
	}
	

}
