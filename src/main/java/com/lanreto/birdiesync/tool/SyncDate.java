package com.lanreto.birdiesync.tool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * An instant viewed in the local zone or in UTC: get, set, clearTime and toNoon work on the
 * fields of that zone. New dates, and dates parsed from text, are in the local zone.
 * <p>
 * On the wire a date is "yyyy-MM-dd HH:mm:ss.SSS UTC" (formatUtc); formatLocal writes the local
 * wall-clock time followed by "Local". parseOrNull reads both.
 */
public class SyncDate implements Cloneable
{
	private static final String PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
	private static final String SHORT_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static final TimeZone utcZone = TimeZone.getTimeZone("UTC");
	private static volatile TimeZone localZone = TimeZone.getDefault();

	private Calendar calendar;
	private boolean utc;

	public SyncDate()
	{
		calendar = new GregorianCalendar(localZone);
	}

	public SyncDate(Date date)
	{
		this();
		calendar.setTime(date);
	}

	public SyncDate(SyncDate other)
	{
		calendar = (Calendar) other.calendar.clone();
		utc = other.utc;
	}

	public static SyncDate now()
	{
		return new SyncDate();
	}

	public static SyncDate ofSeconds(int seconds)
	{
		SyncDate date = new SyncDate();
		date.setTimeInMillis(seconds * 1000L);
		return date;
	}

	public static TimeZone getUtcZone()
	{
		return utcZone;
	}

	/**
	 * Takes the device's current zone as the local zone.
	 */
	public static void initZones()
	{
		localZone = TimeZone.getDefault();
	}

	/**
	 * Reads the text of formatUtc or formatLocal (milliseconds may be left out); anything else
	 * gives null.
	 */
	public static SyncDate parseOrNull(String text)
	{
		if (text == null)
			return null;
		text = text.trim();
		int space = text.lastIndexOf(' ');
		if (space < 0)
			return null;
		String zoneName = text.substring(space + 1);
		TimeZone zone;
		if (zoneName.equals("UTC"))
			zone = utcZone;
		else if (zoneName.equals("Local"))
			zone = localZone;
		else
			return null;
		String value = text.substring(0, space);
		SimpleDateFormat format = new SimpleDateFormat(value.indexOf('.') >= 0 ? PATTERN : SHORT_PATTERN);
		format.setLenient(false);
		format.setTimeZone(zone);
		try
		{
			return new SyncDate(format.parse(value));
		}
		catch (ParseException e)
		{
			return null;
		}
	}

	private String format(String pattern, TimeZone zone)
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(zone);
		return format.format(calendar.getTime());
	}

	public String formatUtc()
	{
		return format(PATTERN, utcZone) + " UTC";
	}

	public String formatLocal()
	{
		return format(PATTERN, localZone) + " Local";
	}

	/**
	 * Date and time to the minute, in this date's zone.
	 */
	public String formatMinute()
	{
		return format("yyyy-MM-dd HH:mm", calendar.getTimeZone());
	}

	public long getTimeInMillis()
	{
		return calendar.getTimeInMillis();
	}

	public void setTimeInMillis(long millis)
	{
		calendar.setTimeInMillis(millis);
	}

	/**
	 * The local wall-clock time as milliseconds since the epoch.
	 */
	public long getLocalMillis()
	{
		long millis = calendar.getTimeInMillis();
		return millis + localZone.getOffset(millis);
	}

	public Date getTime()
	{
		return calendar.getTime();
	}

	public void setTime(Date date)
	{
		calendar.setTime(date);
	}

	public int get(int field)
	{
		return calendar.get(field);
	}

	public void set(int field, int value)
	{
		calendar.set(field, value);
	}

	public boolean after(SyncDate other)
	{
		return getTimeInMillis() > other.getTimeInMillis();
	}

	public boolean isLocalZone()
	{
		return !utc;
	}

	/**
	 * The same instant, now viewed in the local zone.
	 */
	public void useLocalZone()
	{
		calendar.setTimeZone(localZone);
		utc = false;
	}

	/**
	 * The same instant, now viewed in UTC.
	 */
	public void useUtcZone()
	{
		calendar.setTimeZone(utcZone);
		utc = true;
	}

	public SyncDate asLocal()
	{
		SyncDate copy = new SyncDate(this);
		copy.useLocalZone();
		return copy;
	}

	public SyncDate asUtc()
	{
		SyncDate copy = new SyncDate(this);
		copy.useUtcZone();
		return copy;
	}

	/**
	 * Midnight of the same day, in this date's zone.
	 */
	public void clearTime()
	{
		setTimeOfDay(0);
	}

	/**
	 * Noon of the same day, in this date's zone.
	 */
	public void toNoon()
	{
		setTimeOfDay(12);
	}

	private void setTimeOfDay(int hour)
	{
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.getTimeInMillis();
	}

	private SyncDate plus(int field, int amount)
	{
		SyncDate result = new SyncDate(this);
		result.calendar.add(field, amount);
		return result;
	}

	public SyncDate plusDays(int days)
	{
		return plus(Calendar.DAY_OF_MONTH, days);
	}

	public SyncDate plusSeconds(int seconds)
	{
		return plus(Calendar.SECOND, seconds);
	}

	public SyncDate plusYears(int years)
	{
		return plus(Calendar.YEAR, years);
	}

	/**
	 * The Windows FILETIME of this instant (100 ns units since 1601-01-01 UTC): high part in x,
	 * low part in y.
	 */
	public Point toFileTime()
	{
		long fileTime = (getTimeInMillis() + 11644473600000L) * 10000L;
		Point point = new Point();
		point.x = (int) (fileTime >>> 32);
		point.y = (int) fileTime;
		return point;
	}

	@Override
	public Object clone()
	{
		return new SyncDate(this);
	}

	@Override
	public String toString()
	{
		return calendar.getTime().toString();
	}
}
