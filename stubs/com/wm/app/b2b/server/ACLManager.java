// Stand-in for Integration Server: our own code, not part of the package (see DESIGN.md, "The stand-in host").
package com.wm.app.b2b.server;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Access control lists: each names the groups it allows and those it denies; folders and services are
 * assigned an ACL by name. The predefined ACLs come from the host's settings.
 */
public class ACLManager
{
	/** One ACL. */
	private static final class Acl
	{
		final String name;
		final String[] allowGroups;
		final String[] denyGroups;

		Acl( String name, String[] allowGroups, String[] denyGroups)
		{
			this.name = name;
			this.allowGroups = allowGroups == null ? new String[0] : allowGroups.clone();
			this.denyGroups = denyGroups == null ? new String[0] : denyGroups.clone();
		}

		public String toString()
		{
			return name + " (allow " + Arrays.asList( allowGroups) + ", deny " + Arrays.asList( denyGroups) + ")";
		}
	}

	private static final HashMap acls = new HashMap();
	private static final HashMap nodeAcls = new HashMap();

	/** The ACL of that name, null when there is no such ACL. */
	public static Object getGroup( String acl)
	{
		Server.init();
		synchronized( acls)
		{
			return acls.get( acl);
		}
	}

	/** Creates the ACL, or replaces the one of that name. */
	public static void addGroup( String acl, String[] allowGroups, String[] denyGroups)
	{
		Server.init();
		synchronized( acls)
		{
			acls.put( acl, new Acl( acl, allowGroups, denyGroups));
		}
	}

	/** Assigns the ACL to the node (a folder "a.b" or a service "a.b:c"). */
	public static void setAclGroup( String node, String acl)
	{
		Server.init();
		synchronized( acls)
		{
			nodeAcls.put( node, acl);
		}
	}

	/** The ACL assigned to exactly that node, null when none is. */
	public static String getAclGroup( String node)
	{
		Server.init();
		synchronized( acls)
		{
			return (String) nodeAcls.get( node);
		}
	}

	/** True when the ACL exists, the user is in none of its denied groups and in one of its allowed groups. */
	public static boolean allow( String acl, User user)
	{
		Acl entry = (Acl) getGroup( acl);
		if( entry == null)
			return false;
		for( int i = 0; i < entry.denyGroups.length; i++)
		{
			if( user.isMemberOf( entry.denyGroups[i]))
				return false;
		}
		for( int i = 0; i < entry.allowGroups.length; i++)
		{
			if( user.isMemberOf( entry.allowGroups[i]))
				return true;
		}
		return false;
	}
}
