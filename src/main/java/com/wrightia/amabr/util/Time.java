package com.wrightia.amabr.util;

/**
 * A duration in milliseconds, with its parts as fields. A negative duration
 * has negative parts.
 */
public class Time
{
	public static final int DAYS = 1;
	public static final int HOURS = 2;
	public static final int MINUTES = 3;
	public static final int SECONDS = 4;
	public static final int MILLISECONDS = 5;

	static final long MS_PER_SECOND = 1000L;
	static final long MS_PER_MINUTE = 60L * MS_PER_SECOND;
	static final long MS_PER_HOUR = 60L * MS_PER_MINUTE;
	static final long MS_PER_DAY = 24L * MS_PER_HOUR;

	private long mMilliseconds;

	public Time()
	{
		this( 0L);
	}

	public Time( long milliseconds)
	{
		mMilliseconds = milliseconds;
	}

	/** A null value is a zero duration. */
	public Time( Long milliseconds)
	{
		this( null == milliseconds ? 0L : milliseconds.longValue());
	}

	/** Adds the milliseconds. @return this */
	public Time add( long milliseconds)
	{
		mMilliseconds += milliseconds;
		return this;
	}

	/**
	 * @param field DAYS (whole days), HOURS (0-23), MINUTES (0-59), SECONDS (0-59) or MILLISECONDS (0-999)
	 */
	public int get( int field)
	{
		switch (field)
		{
			case DAYS:			return (int)(mMilliseconds / MS_PER_DAY);
			case HOURS:			return (int)(mMilliseconds % MS_PER_DAY / MS_PER_HOUR);
			case MINUTES:		return (int)(mMilliseconds % MS_PER_HOUR / MS_PER_MINUTE);
			case SECONDS:		return (int)(mMilliseconds % MS_PER_MINUTE / MS_PER_SECOND);
			case MILLISECONDS:	return (int)(mMilliseconds % MS_PER_SECOND);
			default:			throw new IllegalArgumentException( "Unknown time field: " + field);
		}
	}

	public int compareTo( Time other)
	{
		long otherMilliseconds = other.getAsMilliseconds();
		return mMilliseconds < otherMilliseconds ? -1 : (mMilliseconds == otherMilliseconds ? 0 : 1);
	}

	public long getAsMilliseconds()
	{
		return mMilliseconds;
	}

	public void set( long milliseconds)
	{
		mMilliseconds = milliseconds;
	}
}
