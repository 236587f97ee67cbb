/*
 * Wraps a millisecond instant as a date and clock time, printed and parsed as "yyyy-MM-dd
 * HH:mm:ss". Adding or removing an Interval gives a new Timestamp, and diff returns the signed gap
 * as an Interval. Conversions and field getters go through a GregorianCalendar in the default time
 * zone.
 */
package ims.mobile.script.types;

import ims.mobile.script.ScriptRunException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class Timestamp
{
  /**
   * Shared by all instances. Seconds are the finest unit in the pattern, so toString drops
   * milliseconds.
   */
  private final static SimpleDateFormat sdf =
    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  private long time = System.currentTimeMillis();

  public Timestamp(long time)
  {
    this.time = time;
  }

  /**
   * A null string keeps the current time from the field initializer. Unparsable text raises
   * ScriptRunException.
   */
  public Timestamp(String str) throws ScriptRunException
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
  
  public Timestamp()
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
    return sdf.format(new java.sql.Timestamp(this.time));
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
   * Clears hour, minute, second and millisecond, so the Date lands on local midnight of the same
   * day.
   */
  public Date toDate() 
  {
    GregorianCalendar gc = new GregorianCalendar();
    gc.setTime(new java.sql.Timestamp(getTime()));
    gc.set(GregorianCalendar.HOUR_OF_DAY, 0);
    gc.set(GregorianCalendar.MINUTE, 0);
    gc.set(GregorianCalendar.SECOND, 0);
    gc.set(GregorianCalendar.MILLISECOND, 0);

    return new Date(gc.getTimeInMillis()); 
  }

  /**
   * Moves the calendar to day 1 of 1970 while keeping the hour, minute and second, so the result
   * carries only the clock time on the epoch date.
   */
  public Time toTime ()
  {
    GregorianCalendar gc = new GregorianCalendar();
    gc.setTime(new java.sql.Timestamp(getTime()));
    gc.set(GregorianCalendar.DAY_OF_YEAR, 1);
    gc.set(GregorianCalendar.YEAR, 1970);
	  
    return new Time (gc.getTimeInMillis());
  }

  public Interval diff(Timestamp ts)
  {
    // The result is positive when this timestamp is later than the argument.
    return new Interval(getTime() - ts.getTime());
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
    // One is added because calendar months count from zero.
    return gc.get(GregorianCalendar.MONTH) + 1;
  }

  public int getDays()
  {
    GregorianCalendar gc = new GregorianCalendar();
    gc.setTime(new java.sql.Timestamp(getTime()));
    return gc.get(GregorianCalendar.DATE);
  }

  public int getHours()
  {
    GregorianCalendar gc = new GregorianCalendar();
    gc.setTime(new java.sql.Timestamp(getTime()));
    return gc.get(GregorianCalendar.HOUR_OF_DAY);
  }

  public int getMinutes()
  {
    GregorianCalendar gc = new GregorianCalendar();
    gc.setTime(new java.sql.Timestamp(getTime()));
    return gc.get(GregorianCalendar.MINUTE);
  }

  public int getSeconds()
  {
    GregorianCalendar gc = new GregorianCalendar();
    gc.setTime(new java.sql.Timestamp(getTime()));
    return gc.get(GregorianCalendar.SECOND);
  }

  public int getWeeks()
  {
    GregorianCalendar gc = new GregorianCalendar();
    gc.setTime(new java.sql.Timestamp(getTime()));
    // Week numbering follows the default locale's first day of the week and its minimal days in
    // the first week.
    return gc.get(GregorianCalendar.WEEK_OF_YEAR);
  }
}
