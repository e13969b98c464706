// Stand-in for Integration Server: our own code, not part of the package (see DESIGN.md, "The stand-in host").
package com.wm.app.b2b.server;

/**
 * The one user of the stand-in, with the groups the host's settings give it.
 */
public class User
{
	private final String name;
	private final String[] groups;

	User( String name, String[] groups)
	{
		this.name = name;
		this.groups = groups.clone();
	}

	public String getName()
	{
		return name;
	}

	public boolean isMemberOf( String group)
	{
		for( int i = 0; i < groups.length; i++)
		{
			if( groups[i].equals( group))
				return true;
		}
		return false;
	}

	public String toString()
	{
		return name;
	}
}
