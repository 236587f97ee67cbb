package ims.mobile.script.types;

import ims.mobile.script.ScriptRunException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

/**
 * Clock time held as epoch milliseconds. Only the time of day is printed, so the date part never
 * shows in text.
 */
public class Time
{
  private final static SimpleDateFormat sdf =
    new SimpleDateFormat("HH:mm:ss");

  private long time = System.currentTimeMillis();

  public Time(long time)
  {
    this.time = time;
  }

  /**
   * A null string leaves the current time. The pattern has no date fields, so parsed values fall
   * on the epoch day in the default zone.
   */
  public Time(String str) throws ScriptRunException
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
  
  public Time()
  {
    this(System.currentTimeMillis());
  }

  public long getTime()
  {
    return this.time;
  }

  /**
   * Returns a string representation of this time; time -> string
   * @return A string representation of this time
   */
  @Override
  public String toString()
  {
    return sdf.format(new java.sql.Timestamp(this.time));
  }

  /**
   * Adds an interval to this time; time + interval -> time
   * @param i The interval to be added
   * @return This time + the interval i
   */
  public Time add(Interval i)
  {
    // Results past midnight are not wrapped: the date part grows while the text shows only the
    // clock time.
    return new Time(this.time + i.getTime());
  }

  /**
   * Subtracts an interval from this time; time - interval -> time
   * @param i The interval to be subtracted
   * @return This time - the interval i
   */
  public Time rem(Interval i)
  {
    return new Time(this.time - i.getTime());
  }

  /**
   * @param minutes
   * @return This time plus (minutes * 60 * 1000) ms
   */
  public Time add(int minutes)
  {
    // The long factors keep minutes * 60,000 from overflowing int.
    return new Time(getTime() + minutes * 60L * 1000L);
  }

  public Time rem(int minutes)
  {
    return new Time(getTime() - minutes * 60L * 1000L);
  }

  public Date toDate()
  {
    return new Date(getTime());
  }

  public Timestamp toTimestamp()
  {
    return new Timestamp(getTime());
  }

  public Interval diff(Time t)
  {
    // The result is signed and includes any difference in the date part, not only in clock time.
    return new Interval(getTime() - t.getTime());
  }

  public int getHours()
  {
    // Fields are read in the default time zone.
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
}
