// Stand-in for Integration Server: our own code, not part of the package (see DESIGN.md, "The stand-in host").
package com.wm.app.b2b.server;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * A loaded package: its name, the folders the host's settings give it, and the values of its manifest.v3.
 */
public class Package
{
	private final String name;
	private final String[] folders;
	private final HashMap properties;

	Package( String name, String[] folders, HashMap properties)
	{
		this.name = name;
		this.folders = folders.clone();
		this.properties = properties;
	}

	public String getName()
	{
		return name;
	}

	String[] getFolders()
	{
		return folders.clone();
	}

	/** A manifest value: a String, or a String[] for a list (startup_services...); null when absent. */
	public Object getProperty( String key)
	{
		return properties.get( key);
	}

	/**
	 * The package's services "folder:name", sorted: the public static void name(IData) methods of the
	 * top-level classes found on the classpath (directories and jars) under the package's folders
	 * whose folder belongs to this package (the longest folder prefix decides).
	 */
	public String[] getServiceNames()
	{
		ClassLoader loader = Server.getClassLoader();
		TreeSet classNames = new TreeSet();
		for( int i = 0; i < folders.length; i++)
			collectClassNames( folders[i], loader, classNames);

		TreeSet services = new TreeSet();
		for( Iterator it = classNames.iterator(); it.hasNext(); )
		{
			String className = (String) it.next();
			if( Server.getPackageOfFolder( className) != this)
				continue;
			try
			{
				Method[] methods = Class.forName( className, false, loader).getDeclaredMethods();
				for( int m = 0; m < methods.length; m++)
				{
					if( ServiceEntry.isServiceMethod( methods[m]))
						services.add( className + ":" + methods[m].getName());
				}
			}
			catch( ClassNotFoundException e)
			{
				ServerAPI.logError( e);
			}
			catch( LinkageError e)
			{
				ServerAPI.logError( e);
			}
		}
		return (String[]) services.toArray( new String[services.size()]);
	}

	/** Adds the top-level classes under the folder (and its subfolders) from the class path and the loader's resources. */
	private static void collectClassNames( String folder, ClassLoader loader, Set classNames)
	{
		String path = folder.replace( '.', '/');
		String[] classPath = System.getProperty( "java.class.path", "").split( File.pathSeparator);
		for( int i = 0; i < classPath.length; i++)
		{
			if( classPath[i].length() == 0)
				continue;
			File root = new File( classPath[i]);
			try
			{
				if( root.isDirectory())
					collectFromDirectory( new File( root, path), folder, classNames);
				else if( root.isFile() && root.getName().endsWith( ".jar"))
					collectFromJar( new JarFile( root), path, classNames);
			}
			catch( IOException e)
			{
				ServerAPI.logError( e);
			}
		}
		try
		{
			Enumeration urls = loader.getResources( path);
			while( urls.hasMoreElements())
			{
				URL url = (URL) urls.nextElement();
				if( "file".equals( url.getProtocol()))
				{
					collectFromDirectory( new File( URLDecoder.decode( url.getPath(), "UTF-8")), folder, classNames);
				}
				else if( "jar".equals( url.getProtocol()))
				{
					URLConnection connection = url.openConnection();
					if( connection instanceof JarURLConnection)
					{
						connection.setUseCaches( false);
						collectFromJar( ((JarURLConnection) connection).getJarFile(), path, classNames);
					}
				}
			}
		}
		catch( IOException e)
		{
			ServerAPI.logError( e);
		}
	}

	private static void collectFromDirectory( File dir, String folder, Set classNames)
	{
		File[] files = dir.listFiles();
		if( files == null)
			return;
		for( int i = 0; i < files.length; i++)
		{
			String fileName = files[i].getName();
			if( files[i].isDirectory())
				collectFromDirectory( files[i], folder + "." + fileName, classNames);
			else if( fileName.endsWith( ".class") && fileName.indexOf( '$') < 0)
				classNames.add( folder + "." + fileName.substring( 0, fileName.length() - ".class".length()));
		}
	}

	private static void collectFromJar( JarFile jar, String path, Set classNames)
		throws IOException
	{
		try
		{
			String prefix = path + "/";
			for( Enumeration entries = jar.entries(); entries.hasMoreElements(); )
			{
				String entryName = ((JarEntry) entries.nextElement()).getName();
				if( entryName.startsWith( prefix) && entryName.endsWith( ".class") && entryName.indexOf( '$') < 0)
					classNames.add( entryName.substring( 0, entryName.length() - ".class".length()).replace( '/', '.'));
			}
		}
		finally
		{
			jar.close();
		}
	}

	public String toString()
	{
		return name;
	}
}
