// Stand-in for Integration Server: our own code, not part of the package (see DESIGN.md, "The stand-in host").
package com.wm.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The server log: one line a message on standard error.
 */
public class Debug
{
	public static void log( int level, String facility, String message)
	{
		String time = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS").format( new Date());
		System.err.println( time + " [" + facility + "] (" + level + ") " + message);
	}
}
