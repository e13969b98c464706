// Stand-in for Integration Server: our own code, not part of the package (see DESIGN.md, "The stand-in host").
package com.wm.app.b2b.server;

public class PackageManager
{
	/** The loaded package of that name, null when there is none. */
	public static Package getPackage( String name)
	{
		return Server.getLoadedPackage( name);
	}
}
