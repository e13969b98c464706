/*
 * Formats a Time duration as trimmed clock text: getTrimmedTime writes the parts from days down to
 * milliseconds, and appendPadded zero-pads each one.
 */
package com.wrightia.wm.is.profiler.ui;

import com.wrightia.amabr.util.Time;

public class ValueHelper
{
	/**
	 * Renders the duration as "D HH:MM:SS.mmm" with the zero leading parts left
	 * out (e.g. "0.005", "1:01.000", "1:00:00.000", "1 00:00:00.002"), which
	 * TimeFormat reads back. A negative duration gets a leading '-'.
	 */
	public static String getTrimmedTime( Time time)
	{
		StringBuffer sb = new StringBuffer();
		if (time.getAsMilliseconds() < 0)
			sb.append( '-');

		int days = Math.abs( time.get( Time.DAYS));
		int hours = Math.abs( time.get( Time.HOURS));
		int minutes = Math.abs( time.get( Time.MINUTES));
		// Stays true until a part is written, so the first written part is unpadded and later ones
		// take two digits, e.g. 3 h 5 min 7 s gives "3:05:07.000".
		boolean isLeading = true;
		if (days > 0)
		{
			sb.append( days).append( ' ');
			isLeading = false;
		}
		if (!isLeading || hours > 0)
		{
			appendPadded( sb, hours, isLeading ? 1 : 2).append( ':');
			isLeading = false;
		}
		if (!isLeading || minutes > 0)
		{
			appendPadded( sb, minutes, isLeading ? 1 : 2).append( ':');
			isLeading = false;
		}
		appendPadded( sb, Math.abs( time.get( Time.SECONDS)), isLeading ? 1 : 2).append( '.');
		return appendPadded( sb, Math.abs( time.get( Time.MILLISECONDS)), 3).toString();
	}

	private static StringBuffer appendPadded( StringBuffer sb, int value, int width)
	{
		String digits = String.valueOf( value);
		// Pads only shorter values; a value wider than width is written whole.
		for (int i = digits.length(); i < width; i++)
			sb.append( '0');
		return sb.append( digits);
	}
}
