/*
 * Wraps a millisecond instant as a calendar date that scripts can parse from, and print as,
 * "yyyy-MM-dd". Adding or removing an Interval yields a Timestamp, while adding or removing whole
 * hours yields another Date. The field getters read the instant through a GregorianCalendar in the
 * default time zone.
 */
package ims.mobile.script.types;

import ims.mobile.script.ScriptRunException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class Date
{
  /**
   * One formatter is shared by every instance, for both parsing and printing.
   */
  private final static SimpleDateFormat sdf = 
    new SimpleDateFormat("yyyy-MM-dd");

  private long time = System.currentTimeMillis();

  public Date(long time)
  {
    this.time = time;
  }

  /**
   * A null string leaves the field at its initializer, the current time. A string the pattern
   * cannot read raises ScriptRunException with the parser's message.
   */
  public Date(String str) throws ScriptRunException
  {
    if (str != null)
      {
	try
	  {
	    this.time = sdf.parse(str).getTime();
	  }
	catch(ParseException e)
	  {
	    throw new ScriptRunException(e.getMessage());
	  }
      }
  }
  
  public Date()
  {
    this(System.currentTimeMillis());
  }

  public long getTime()
  {
    return this.time;
  }
  
  @Override
  public String toString()
  {
    return sdf.format(new java.util.Date(this.time));
  }

  public Timestamp add(Interval i)
  {
    return new Timestamp(this.time + i.getTime());
  }

  public Timestamp rem(Interval i)
  {
    return new Timestamp(this.time - i.getTime());
  }

  /**
   * @param hours
   * @return This date plus (hours * 3600 * 1000) ms
   */
  public Date add(int hours)
  {
    return new Date(getTime() + hours * 60L * 60L * 1000L);
  }

  public Date rem(int hours)
  {
    return new Date(getTime() - hours * 60L * 60L * 1000L);
  }

  public Timestamp toTimestamp()
  {
    return new Timestamp(getTime());
  }

  public Time toTime()
  {
    // The remainder keeps only the milliseconds past the last UTC midnight, e.g. 90000000 gives
    // 3600000.
    return new Time(getTime() % 86400000);
  }

  public Interval diff(Date d)
  {
    return new Interval(getTime() - d.getTime());
  }

  public int getYears()
  {
    GregorianCalendar gc = new GregorianCalendar();
    gc.setTime(new java.sql.Timestamp(getTime()));
    return gc.get(GregorianCalendar.YEAR);
  }

  public int getMonths()
  {
    GregorianCalendar gc = new GregorianCalendar();
    gc.setTime(new java.sql.Timestamp(getTime()));
    // Calendar months count from zero, so one is added to report January as 1.
    return gc.get(GregorianCalendar.MONTH) + 1;
  }

  public int getDays()
  {
    GregorianCalendar gc = new GregorianCalendar();
    gc.setTime(new java.sql.Timestamp(getTime()));
    return gc.get(GregorianCalendar.DATE);
  }

  public int getWeeks()
  {
    GregorianCalendar gc = new GregorianCalendar();
    gc.setTime(new java.sql.Timestamp(getTime()));
    // Week numbering follows the default locale's rules for the first day of the week.
    return gc.get(GregorianCalendar.WEEK_OF_YEAR);
  }
}
