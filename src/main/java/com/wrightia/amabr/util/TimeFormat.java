package com.wrightia.amabr.util;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a duration in the format "D HH:MM:SS.m", whose leading parts may be
 * left out ("HH:MM:SS.m", "MM:SS.m", "SS.m") and whose fraction of a second
 * (1 to 3 digits) is optional. The leading part may be of any size; the parts
 * after it have 1 or 2 digits and stay below 24 hours or 60 minutes/seconds.
 */
public class TimeFormat
{
	private static final Pattern FORMAT = Pattern.compile( "(?:(?:(?:(\\d+)\\s+)?(\\d+):)?(\\d+):)?(\\d+)(?:\\.(\\d{1,3}))?");

	private static final String[] PART_NAMES = { "days", "hours", "minutes", "seconds"};
	private static final long[] PART_LIMITS = { Long.MAX_VALUE, 24L, 60L, 60L};
	private static final long[] PART_MILLISECONDS = { Time.MS_PER_DAY, Time.MS_PER_HOUR, Time.MS_PER_MINUTE, Time.MS_PER_SECOND};

	public TimeFormat()
	{
	}

	/**
	 * @throws ParseException when the text is null or not in the format
	 */
	public Time parse( String text) throws ParseException
	{
		if (null == text)
			throw new ParseException( "No duration given: the format is 'D HH:MM:SS.m'.", 0);

		Matcher matcher = FORMAT.matcher( text.trim());
		if (!matcher.matches())
			throw new ParseException( "Invalid duration '" + text + "': the format is 'D HH:MM:SS.m'.", 0);

		long milliseconds = 0L;
		boolean isLeading = true;
		try
		{
			for (int i = 0; i < PART_NAMES.length; i++)
			{
				String part = matcher.group( i + 1);
				if (null == part)
					continue;
				long value = Long.parseLong( part);
				if (!isLeading && (part.length() > 2 || value >= PART_LIMITS[i]))
					throw new ParseException( "Invalid duration '" + text + "': " + PART_NAMES[i] + " must be 1 or 2 digits below " + PART_LIMITS[i] + ".", matcher.start( i + 1));
				milliseconds = Math.addExact( milliseconds, Math.multiplyExact( value, PART_MILLISECONDS[i]));
				isLeading = false;
			}
			String fraction = matcher.group( 5);
			if (null != fraction)
				milliseconds = Math.addExact( milliseconds, Long.parseLong( (fraction + "00").substring( 0, 3)));
		}
		catch (NumberFormatException | ArithmeticException e)
		{
			throw new ParseException( "Duration '" + text + "' is out of range.", 0);
		}
		if (milliseconds / Time.MS_PER_DAY > Integer.MAX_VALUE)
			throw new ParseException( "Duration '" + text + "' is out of range.", 0);
		return new Time( milliseconds);
	}
}
