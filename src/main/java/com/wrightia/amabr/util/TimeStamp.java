package com.wrightia.amabr.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A moment in time, given as text or as its milliseconds in a radix.
 */
public class TimeStamp
{
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	private final long mMilliseconds;

	/** The moment of creation. */
	public TimeStamp()
	{
		this( new Date());
	}

	public TimeStamp( Date date)
	{
		mMilliseconds = date.getTime();
	}

	/** @return the moment as "yyyy-MM-dd HH:mm:ss.SSS" */
	public String getValue()
	{
		return new SimpleDateFormat( FORMAT).format( new Date( mMilliseconds));
	}

	/** @return the moment's milliseconds since the epoch in the radix */
	public String getValue( int radix)
	{
		return Long.toString( mMilliseconds, radix);
	}
}
