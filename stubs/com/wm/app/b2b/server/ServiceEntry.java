// Stand-in for Integration Server: our own code, not part of the package (see DESIGN.md, "The stand-in host").
package com.wm.app.b2b.server;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

import com.wm.data.IData;

/**
 * A service the host knows: the public static method name(IData) returning void of the class named by the folder,
 * in a folder that a loaded package holds. The host holds Java services only.
 */
public class ServiceEntry
{
	private static final HashMap entries = new HashMap();

	private final String name;
	private final Package pkg;
	private final Method method;

	private ServiceEntry( String name, Package pkg, Method method)
	{
		this.name = name;
		this.pkg = pkg;
		this.method = method;
	}

	/** The service "folder:name", null when there is no such service or its folder belongs to no loaded package. */
	public static ServiceEntry find( String fullName)
	{
		if( fullName == null)
			return null;
		int colon = fullName.indexOf( ':');
		if( colon <= 0 || colon == fullName.length() - 1)
			return null;
		synchronized( entries)
		{
			ServiceEntry entry = (ServiceEntry) entries.get( fullName);
			if( entry != null)
				return entry;
		}
		String folder = fullName.substring( 0, colon);
		String methodName = fullName.substring( colon + 1);
		Package pkg = Server.getPackageOfFolder( folder);
		if( pkg == null)
			return null;
		Method method;
		try
		{
			method = findServiceMethod( Class.forName( folder, true, Server.getClassLoader()), methodName);
		}
		catch( ClassNotFoundException e)
		{
			return null;
		}
		catch( LinkageError e)
		{
			ServerAPI.logError( e);
			return null;
		}
		if( method == null)
			return null;
		synchronized( entries)
		{
			ServiceEntry entry = (ServiceEntry) entries.get( fullName);
			if( entry == null)
			{
				entry = new ServiceEntry( fullName, pkg, method);
				entries.put( fullName, entry);
			}
			return entry;
		}
	}

	/** The class's public static void methodName(IData), null when it has none. */
	static Method findServiceMethod( Class folderClass, String methodName)
	{
		Method[] methods = folderClass.getDeclaredMethods();
		for( int i = 0; i < methods.length; i++)
		{
			if( methods[i].getName().equals( methodName) && isServiceMethod( methods[i]))
				return methods[i];
		}
		return null;
	}

	static boolean isServiceMethod( Method method)
	{
		int modifiers = method.getModifiers();
		Class[] parameters = method.getParameterTypes();
		return Modifier.isPublic( modifiers) && Modifier.isStatic( modifiers)
			&& method.getReturnType() == Void.TYPE
			&& parameters.length == 1 && parameters[0] == IData.class;
	}

	Method getMethod()
	{
		return method;
	}

	/** "folder:name". */
	public String getName()
	{
		return name;
	}

	public Package getPackage()
	{
		return pkg;
	}

	public String getType()
	{
		return "java";
	}

	public String toString()
	{
		return name;
	}
}
