package com.wrightia.wm.is.util;

import com.wm.app.b2b.server.ACLManager;

public class ACLAdmin
{
	/** Creates the ACL in the host, allowing and denying the groups (a null list: none). */
	public static void createACL( String name, String[] allowGroups, String[] denyGroups)
	{
		ACLManager.addGroup( name, allowGroups, denyGroups);
	}
}
