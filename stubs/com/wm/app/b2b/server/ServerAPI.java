// Stand-in for Integration Server: our own code, not part of the package (see DESIGN.md, "The stand-in host").
package com.wm.app.b2b.server;

import java.io.PrintWriter;
import java.io.StringWriter;

import com.wm.util.Debug;

public class ServerAPI
{
	/** Names of the loaded packages, sorted (the host's own WmPublic and WmRoot among them). */
	public static String[] getPackages()
	{
		Package[] packages = Server.getLoadedPackages();
		String[] names = new String[packages.length];
		for( int i = 0; i < packages.length; i++)
			names[i] = packages[i].getName();
		return names;
	}

	public static String getServerName()
	{
		return Server.getSetting( "server.name", "localhost");
	}

	/** The port of the request being served: the stand-in serves none, so always -1. */
	public static int getCurrentPort()
	{
		return -1;
	}

	/** Logs the error and its stack trace. */
	public static void logError( Throwable error)
	{
		StringWriter text = new StringWriter();
		PrintWriter writer = new PrintWriter( text);
		if( error == null)
			writer.print( "null");
		else
			error.printStackTrace( writer);
		writer.flush();
		Debug.log( 1, "Server", "Error: " + text.toString().trim());
	}
}
