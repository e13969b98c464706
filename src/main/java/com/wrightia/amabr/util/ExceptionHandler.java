package com.wrightia.amabr.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler
{
	/** @return the stack trace as printed, with its causes; null for no throwable */
	public static String stackTraceToString( Throwable throwable)
	{
		if (null == throwable)
			return null;
		StringWriter writer = new StringWriter();
		PrintWriter printer = new PrintWriter( writer);
		throwable.printStackTrace( printer);
		printer.flush();
		return writer.toString();
	}
}
