package com.wrightia.wm.is.util;

import com.wm.app.b2b.server.ACLManager;

public class ACLAdmin
{
	/**
	 * Creates the ACL in the host, allowing and denying the groups; a null
	 * list of groups is an empty one.
	 */
	public static void createACL( String name, String[] allowGroups, String[] denyGroups)
	{
		if (null == name || name.trim().length() == 0)
			throw new IllegalArgumentException( "An ACL needs a name.");
		ACLManager.addGroup( name, null == allowGroups ? new String[0] : allowGroups, null == denyGroups ? new String[0] : denyGroups);
	}
}
