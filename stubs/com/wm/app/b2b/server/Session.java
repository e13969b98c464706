// Stand-in for Integration Server: our own code, not part of the package (see DESIGN.md, "The stand-in host").
package com.wm.app.b2b.server;

import java.util.HashMap;

/**
 * The one session of the stand-in: values kept between invocations, and its user.
 */
public class Session
{
	private final HashMap values = new HashMap();
	private final User user;

	Session( User user)
	{
		this.user = user;
	}

	public synchronized Object get( String key)
	{
		return values.get( key);
	}

	public synchronized void put( String key, Object value)
	{
		values.put( key, value);
	}

	public User getUser()
	{
		return user;
	}
}
