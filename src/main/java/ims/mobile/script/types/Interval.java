/*
 * Holds a signed length of time in milliseconds and converts it to and from text such as "2 hours
 * 30 minutes". Parsing sums every number-unit pair the pattern finds, counting a month as 30 days
 * and a year as 365 days. Printing breaks the absolute number of whole seconds into the largest
 * fitting units, by recursion. The arithmetic methods each return a new Interval, and the getters
 * split the length into year, month, week, day and clock parts using the same fixed-length units.
 */
package ims.mobile.script.types;

import ims.mobile.common.RE;
import ims.mobile.script.ScriptRunException;

public class Interval
{
  /**
   * Group 1 is the count and group 2 the unit word, singular or plural.
   */
  public final static RE re =
    new RE("(\\d+)\\s+(seconds?|minutes?|hours?|days?|months?|years?)",
	   RE.MATCH_CASEINDEPENDENT);

  private long time = 0;

  public Interval(long time)
  {
    this.time = time;
  }
  
  public Interval(String str) throws ScriptRunException
  {
    parse(str);
  }
  
  public Interval()
  {
    this(0);
  }

  /**
   * Resets the length to zero first, so an empty or blank string yields zero. For example, "1 day
   * 2 hours" yields 86400000 + 7200000 = 93600000.
   */
  public void parse(String str) throws ScriptRunException
  {
    int pos = 0;

    this.time = 0;

    while (re.match(str, pos))
      {
	// Only whitespace may sit between the end of the previous match and the start of this one; any
	// other text there is rejected.
	if (!str.substring(pos, re.getParenStart(0)).trim().isEmpty())
	  {
	    throw new ScriptRunException("Invalid interval " + 
					 str.substring(pos,
						       re.getParenStart(0)));
	  }
	
	if (re.getParen(2).startsWith("second"))
	  {
	    this.time += 1000L * (new Integer(re.getParen(1))).intValue();
	  }
	else if (re.getParen(2).startsWith("minute"))
	  {
	    this.time += 60L * 1000 * (new Integer(re.getParen(1))).intValue();
	  }
	else if (re.getParen(2).startsWith("hour"))
	  {
	    this.time += 60L * 60 * 1000 * 
	      (new Integer(re.getParen(1))).intValue();
	  }
	else if (re.getParen(2).startsWith("day"))
	  {
	    this.time += 24L * 60 * 60 * 1000 *
	      (new Integer(re.getParen(1))).intValue();
	  }
	else if (re.getParen(2).startsWith("month"))
	  {
	    this.time += 30L * 24 * 60 * 60 * 1000 *
	      (new Integer(re.getParen(1))).intValue();
	  }
	else if (re.getParen(2).startsWith("year"))
	  {
	    this.time += 365L * 24 * 60 * 60 * 1000 *
	      (new Integer(re.getParen(1))).intValue();
	  }

	// The next search starts right after this match, so pieces are consumed left to right.
	pos = re.getParenEnd(0);
      }
    
    // Any text left after the last match must also be blank, or the whole string is rejected.
    if (!str.substring(pos).trim().isEmpty())
      {
	throw new ScriptRunException("Invalid interval " + str.substring(pos));
      }
  }

  public long getTime()
  {
    return this.time;
  }

  @Override
  public String toString()
  {
    // The sign and any leftover milliseconds below one second are dropped before formatting.
    return toString(Math.abs(this.time / 1000));
  }
  
  /**
   * Takes seconds, not milliseconds. For example, 3725 becomes "1 hour " plus the text for 125,
   * which is "2 minutes 5 seconds".
   */
  public String toString(long s)
  {
    if (s == 0)
      {
	return "0 seconds";
      }
    if (s == 1)
      {
	return "1 second";
      }
    if (s < 60)
      {
	return s + " seconds";
      }
    if (s == 60)
      {
	return "1 minute";
      }
    // These checks depend on their order: each branch assumes the earlier, smaller ranges have
    // already returned.
    if (s < 60 * 60 & s % 60 == 0)
      {
	return (s / 60) + " minutes";
      }
    if (s < 2 * 60 & s % 60 != 0)
      {
	return s / 60 + " minute " + toString(s % 60);
      }
    if (s < 60 * 60 & s % 60 != 0)
      {
	return s / 60 + " minutes " + toString(s % 60);
      }
    if (s == 60 * 60)
      {
	return "1 hour";
      }
    if (s < 24 * 60 * 60 & s % (60 * 60) == 0)
      {
	return (s / (60 * 60)) + " hours";
      }
    if (s < 2 * (60 * 60) & s % (60 * 60) != 0)
      {
	return (s / (60 * 60)) + " hour " + toString(s % (60 * 60));
      }
    if (s < 24 * 60 * 60 & s % (60 * 60) != 0)
      {
	return (s / (60 * 60)) + " hours " + toString(s % (60 * 60));
      }
    if (s == 24 * 60 * 60)
      {
	return "1 day";
      }
    if (s < 30 * 24 * 60 * 60 & s % (24 * 60 * 60) == 0)
      {
	return (s / (24 * 60 * 60)) + " days";
      }
    if (s < 2 * (24 * 60 * 60) & s % (24 * 60 * 60) != 0)
      {
	return (s / (24 * 60 * 60)) + " day " + toString(s % (24 * 60 * 60));
      }
    if (s < 30 * 24 * 60 * 60 & s % (24 * 60 * 60) != 0)
      {
	return (s / (24 * 60 * 60)) + " days " + toString(s % (24 * 60 * 60));
      }
    if (s == 30 * 24 * 60 * 60)
      {
	return "1 month";
      }
    if (s < 365 * 24 * 60 * 60 & s % (30 * 24 * 60 * 60) == 0)
      {
	return (s / (30 * 24 * 60 * 60)) + " months";
      }
    if (s < 2 * (30 * 24 * 60 * 60) & s % (30 * 24 * 60 * 60) != 0)
      {
	return (s / (30 * 24 * 60 * 60)) + " month " + 
	  toString(s % (30 * 24 * 60 * 60));
      }
    if (s < 365 * 24 * 60 * 60 & s % (30 * 24 * 60 * 60) != 0)
      {
	return (s / (30 * 24 * 60 * 60)) + " months " + 
	  toString(s % (30 * 24 * 60 * 60));
      }
    if (s == 365 * 24 * 60 * 60)
      {
	return "1 year";
      }
    // Past one year there is no upper bound, so any exact multiple of a year prints as whole years
    // alone.
    if (s % (365 * 24 * 60 * 60) == 0)
      {
	return (s / (365 * 24 * 60 * 60)) + " years";
      }
    if (s < 2 * (365 * 24 * 60 * 60) & s % (365 * 24 * 60 * 60) != 0)
      {
	return (s / (365 * 24 * 60 * 60)) + " year " + 
	  toString(s % (365 * 24 * 60 * 60));
      }
    if (s % (365 * 24 * 60 * 60) != 0)
      {
	return (s / (365 * 24 * 60 * 60)) + " years " + 
	  toString(s % (365 * 24 * 60 * 60));
      }
    return "" + s;
  }

  // method functions
  
  public Date toDate()
  {
    return new Date(getTime());
  }

  public Timestamp toTimestamp()
  {
    return new Timestamp(getTime());
  }
  
  public Time toTime()
  {
    // The base is midnight of 1 January 1970 in the default time zone, so the result is the clock
    // time that many milliseconds later.
    return new Time(new java.sql.Time(0, 0, 0).getTime() + getTime());
  }

  public Interval add(Interval i)
  {
    return new Interval(this.time + i.getTime());
  }

  public Interval rem(Interval i)
  {
    return new Interval(this.time - i.getTime());
  }

  public Interval div(int i) throws ScriptRunException
  {
    // Integer division truncates toward zero, whereas the double form rounds to the nearest
    // millisecond.
    if (i != 0) return new Interval(this.time / i);
    else throw new ScriptRunException("division by 0");
  }

  public Interval div(double i) throws ScriptRunException
  {
    if (i != 0) return new Interval(Math.round(this.time / i));
    else throw new ScriptRunException("division by 0");
  }

  public Interval mpt(int i)
  {
    return new Interval(i * this.time);
  }

  public Interval mpt(double i)
  {
    return new Interval(Math.round(this.time * i));
  }

  public int getYears()
  {
    // For example, 400 days gives 1 year and leaves 35 days, which getMonths reports as 1 month,
    // getWeeks as 5 weeks and getDays as 5 days.
    return (int)(getTime() / 1000 / (365 * 24 * 60 * 60));
  }
  
  public int getMonths()
  {
    return (int)(getTime() / 1000 % (365 * 24 * 60 * 60)) / 
        (30 * 24 * 60 * 60);
  }

  public int getWeeks()
  {
    return (int)(getTime() / 1000 % (365 * 24 * 60 * 60)) / 
        (7 * 24 * 60 * 60);
  }

  public int getDays()
  {
    return ((int)(getTime() / 1000 % (365 * 24 * 60 * 60)) % 
        (30 * 24 * 60 * 60)) / (24 * 60 * 60);
  }

  /**
   * Hours, minutes and seconds come from what is left after removing whole days, whole hours and
   * whole minutes respectively.
   */
  public int getHours()
  {
    return (int)((getTime() / 1000) % (60 * 60 * 24)) / (60 * 60);
  }

  public int getMinutes()
  {
    return (int)((getTime() / 1000) % (60 * 60)) / 60;
  }

  public int getSeconds()
  {
    return (int) (getTime() / 1000) % 60;
  }
}
