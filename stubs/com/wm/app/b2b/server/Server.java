// Stand-in for Integration Server: our own code, not part of the package (see DESIGN.md, "The stand-in host").
package com.wm.app.b2b.server;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Debug;

/**
 * The stand-in host: its settings (classpath resource server.cnf), its packages (the host's own ones, and
 * packages/NAME/manifest.v3 under the working directory), their startup and shutdown services, and the console.
 */
public class Server
{
	private static final String SETTINGS_RESOURCE = "server.cnf";

	private static boolean initialized;
	private static boolean started;
	private static boolean stopped;
	private static Properties settings = new Properties();
	private static TreeMap packages = new TreeMap();
	private static Session session;

	// ---( the host )---

	/** Loads the settings, the ACLs, the user's session and the packages, once per JVM (without running services). */
	static synchronized void init()
	{
		if( initialized)
			return;
		initialized = true;
		settings = loadSettings();
		session = new Session( new User( getSetting( "user.name", "Administrator"), getList( "user.groups")));
		String[] acls = getList( "acl.names");
		for( int i = 0; i < acls.length; i++)
			ACLManager.addGroup( acls[i], getList( "acl." + acls[i] + ".allow"), getList( "acl." + acls[i] + ".deny"));

		TreeMap loaded = new TreeMap();
		String[] hostPackages = getList( "packages.host");
		for( int i = 0; i < hostPackages.length; i++)
			loaded.put( hostPackages[i], new Package( hostPackages[i], getList( "package." + hostPackages[i] + ".folders"), new HashMap()));
		File[] dirs = new File( "packages").listFiles();
		if( dirs != null)
		{
			Arrays.sort( dirs);
			for( int i = 0; i < dirs.length; i++)
			{
				File manifest = new File( dirs[i], "manifest.v3");
				// Each folder with a manifest.v3 is loaded here, whatever the manifest's enabled
				// value says, unlike Integration Server, which does not load a package it has
				// disabled.
				if( !manifest.isFile())
					continue;
				String name = dirs[i].getName();
				try
				{
					// The package's folders come from the host setting package.NAME.folders, not
					// from the package itself; Integration Server finds them in the package's ns
					// directory.
					loaded.put( name, new Package( name, getList( "package." + name + ".folders"), readManifest( manifest)));
				}
				catch( Exception e)
				{
					Debug.log( 1, "Server", "Package " + name + " not loaded: " + e.getMessage());
				}
			}
		}
		packages = loaded;
	}

	private static Properties loadSettings()
	{
		Properties properties = new Properties();
		InputStream in = Server.class.getClassLoader().getResourceAsStream( SETTINGS_RESOURCE);
		try
		{
			properties.load( new InputStreamReader( in, StandardCharsets.UTF_8));
		}
		catch( IOException e)
		{
			ServerAPI.logError( e);
		}
		finally
		{
			close( in);
		}
		return properties;
	}

	/** Reads the Values XML of a manifest: value -> String, array -> String[]. */
	private static HashMap readManifest( File file)
		throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences( false);
		Element root = factory.newDocumentBuilder().parse( file).getDocumentElement();
		HashMap values = new HashMap();
		for( Node child = root.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if( !(child instanceof Element))
				continue;
			Element element = (Element) child;
			String name = element.getAttribute( "name");
			if( "value".equals( element.getTagName()))
			{
				values.put( name, element.getTextContent().trim());
			}
			else if( "array".equals( element.getTagName()))
			{
				ArrayList items = new ArrayList();
				NodeList list = element.getElementsByTagName( "value");
				for( int i = 0; i < list.getLength(); i++)
					items.add( list.item( i).getTextContent().trim());
				values.put( name, items.toArray( new String[items.size()]));
			}
		}
		return values;
	}

	/** A setting of the host (server.cnf), def when absent or blank. For the host's own services. */
	public static String getSetting( String key, String def)
	{
		init();
		String value = settings.getProperty( key);
		return value == null || value.trim().length() == 0 ? def : value.trim();
	}

	/** A comma-separated setting as a list (none when absent). */
	private static String[] getList( String key)
	{
		String value = settings.getProperty( key, "");
		ArrayList items = new ArrayList();
		String[] parts = value.split( ",");
		for( int i = 0; i < parts.length; i++)
		{
			if( parts[i].trim().length() > 0)
				items.add( parts[i].trim());
		}
		return (String[]) items.toArray( new String[items.size()]);
	}

	static Session getSession()
	{
		init();
		return session;
	}

	static Package getLoadedPackage( String name)
	{
		init();
		return name == null ? null : (Package) packages.get( name);
	}

	/** The loaded packages, by name. */
	static Package[] getLoadedPackages()
	{
		init();
		return (Package[]) packages.values().toArray( new Package[packages.size()]);
	}

	/** The loaded package holding the folder: the one whose folder is its longest prefix (equal, or followed by '.'). */
	static Package getPackageOfFolder( String folder)
	{
		Package[] loaded = getLoadedPackages();
		Package found = null;
		int foundLength = -1;
		for( int i = 0; i < loaded.length; i++)
		{
			String[] folders = loaded[i].getFolders();
			for( int j = 0; j < folders.length; j++)
			{
				String f = folders[j];
				boolean holds = folder.equals( f) || (folder.startsWith( f) && folder.charAt( f.length()) == '.');
				if( holds && f.length() > foundLength)
				{
					found = loaded[i];
					foundLength = f.length();
				}
			}
		}
		return found;
	}

	static ClassLoader getClassLoader()
	{
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : Server.class.getClassLoader();
	}

	/** Loads the host and runs each package's startup services, by package name; once per JVM. */
	public static void start()
	{
		synchronized( Server.class)
		{
			init();
			if( started)
				return;
			started = true;
		}
		// Startup services run in package-name order here, and a manifest's list of required
		// packages plays no part; Integration Server loads a package only after the packages it
		// requires.
		Package[] loaded = getLoadedPackages();
		for( int i = 0; i < loaded.length; i++)
			runServices( loaded[i], "startup_services");
	}

	/** Runs each package's shutdown services, in reverse package order; once, and only after start(). */
	public static void stop()
	{
		synchronized( Server.class)
		{
			if( !started || stopped)
				return;
			stopped = true;
		}
		Package[] loaded = getLoadedPackages();
		for( int i = loaded.length - 1; i >= 0; i--)
			runServices( loaded[i], "shutdown_services");
	}

	/** Runs the services a manifest list names, each on a fresh pipeline; a failing one is logged. */
	private static void runServices( Package pkg, String list)
	{
		Object services = pkg.getProperty( list);
		if( !(services instanceof String[]))
			return;
		String[] names = (String[]) services;
		for( int i = 0; i < names.length; i++)
		{
			try
			{
				Service.doInvoke( NSName.create( names[i]), IDataFactory.create());
				Debug.log( 4, "Server", pkg.getName() + ": " + list.substring( 0, list.indexOf( '_')) + " service " + names[i] + " done.");
			}
			catch( Exception e)
			{
				Debug.log( 1, "Server", pkg.getName() + ": " + list.substring( 0, list.indexOf( '_')) + " service " + names[i] + " failed: " + e.getMessage());
			}
		}
	}

	// ---( the console )---

	/** Starts the host, runs the commands of the file args[0] (or of standard input) on one pipeline, stops the host. */
	public static void main( String[] args)
		throws IOException
	{
		InputStream in = args.length > 0 ? new FileInputStream( args[0]) : System.in;
		BufferedReader reader = new BufferedReader( new InputStreamReader( in, StandardCharsets.UTF_8));
		start();
		try
		{
			IData pipeline = IDataFactory.create();
			String line;
			while( (line = reader.readLine()) != null)
				runCommand( pipeline, line, System.out);
			System.out.flush();
		}
		finally
		{
			if( args.length > 0)
				reader.close();
			stop();
		}
	}

	/** One console command on the pipeline; a mistake or a failing service prints "error: message". */
	private static void runCommand( IData pipeline, String line, PrintStream out)
	{
		String command = line.trim();
		if( command.length() == 0 || command.startsWith( "#"))
			return;
		try
		{
			String[] words = command.split( "\\s+");
			int equals = command.indexOf( '=');
			if( words[0].equals( "print"))
			{
				if( words.length == 1)
					printPairs( out, "", pipeline);
				else
					for( int i = 1; i < words.length; i++)
						printKey( out, pipeline, words[i]);
			}
			else if( words[0].equals( "drop"))
			{
				IDataCursor cursor = pipeline.getCursor();
				for( int i = 1; i < words.length; i++)
				{
					while( cursor.first( words[i]))
						cursor.delete();
				}
			}
			else if( equals > 0 && command.charAt( equals - 1) == ':')
			{
				put( pipeline, command.substring( 0, equals - 1).trim(), toValue( Json.parse( command.substring( equals + 1))));
			}
			else if( equals > 0)
			{
				String name = command.substring( 0, equals).trim();
				String text = command.substring( equals + 1);
				if( text.startsWith( "@"))
				{
					put( pipeline, name, new String( readAll( new FileInputStream( text.substring( 1).trim())), StandardCharsets.UTF_8));
				}
				else if( text.startsWith( "$"))
				{
					String other = text.substring( 1).trim();
					IDataCursor cursor = pipeline.getCursor();
					if( !cursor.first( other))
						throw new IllegalArgumentException( "no key '" + other + "' in the pipeline");
					put( pipeline, name, cursor.getValue());
				}
				else
				{
					put( pipeline, name, text);
				}
			}
			else if( words.length == 1 && command.indexOf( ':') > 0)
			{
				Service.doInvoke( NSName.create( command), pipeline);
			}
			else
			{
				throw new IllegalArgumentException( "unknown command: " + command);
			}
		}
		catch( Exception e)
		{
			out.println( "error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
		}
	}

	/** Replaces the first pair of the key, or appends it. */
	private static void put( IData pipeline, String name, Object value)
	{
		if( name.length() == 0)
			throw new IllegalArgumentException( "a name is missing before '='");
		IDataUtil.put( pipeline.getCursor(), name, value);
	}

	/** JSON to pipeline values: object -> IData, array of objects -> IData[], of strings -> String[], true/false -> Boolean, whole number -> Integer. */
	private static Object toValue( JsonValue json)
	{
		if( json.isObject())
		{
			IData data = IDataFactory.create();
			IDataCursor cursor = data.getCursor();
			for( Iterator it = ((JsonObject) json).iterator(); it.hasNext(); )
			{
				JsonObject.Member member = (JsonObject.Member) it.next();
				cursor.insertAfter( member.getName(), toValue( member.getValue()));
			}
			return data;
		}
		if( json.isArray())
		{
			JsonArray array = (JsonArray) json;
			Object[] items = new Object[array.size()];
			boolean allData = true;
			boolean allStrings = true;
			for( int i = 0; i < items.length; i++)
			{
				items[i] = toValue( array.get( i));
				allData &= items[i] instanceof IData;
				allStrings &= items[i] instanceof String;
			}
			if( allData && items.length > 0)
				return Arrays.asList( items).toArray( new IData[items.length]);
			if( allStrings)
				return Arrays.asList( items).toArray( new String[items.length]);
			return items;
		}
		if( json.isBoolean())
			return Boolean.valueOf( json.asBoolean());
		if( json.isString())
			return json.asString();
		if( json.isNumber())
		{
			String literal = json.toString();
			if( literal.indexOf( '.') < 0 && literal.indexOf( 'e') < 0 && literal.indexOf( 'E') < 0)
			{
				long whole = Long.parseLong( literal);
				if( whole >= Integer.MIN_VALUE && whole <= Integer.MAX_VALUE)
					return Integer.valueOf( (int) whole);
				return Long.valueOf( whole);
			}
			return Double.valueOf( json.asDouble());
		}
		return null;
	}

	private static void printKey( PrintStream out, IData pipeline, String key)
		throws Exception
	{
		IDataCursor cursor = pipeline.getCursor();
		if( !cursor.first( key))
		{
			out.println( key + " = null");
			return;
		}
		Object value = cursor.getValue();
		Object printed = printValue( out, "", key, value);
		if( printed != value)
		{
			cursor.delete();
			cursor.insertAfter( key, printed);
		}
	}

	/** Prints every pair, each stream replaced in place by a new one of the same bytes. */
	private static void printPairs( PrintStream out, String indent, IData data)
		throws Exception
	{
		IDataCursor cursor = data.getCursor();
		while( cursor.next())
		{
			String key = cursor.getKey();
			Object value = cursor.getValue();
			Object printed = printValue( out, indent, key, value);
			if( printed != value)
			{
				cursor.delete();
				cursor.insertAfter( key, printed);
			}
		}
	}

	/** Prints "label = value", or the label and the content indented below it; returns the value to keep. */
	private static Object printValue( PrintStream out, String indent, String label, Object value)
		throws Exception
	{
		if( value instanceof IData)
		{
			if( !((IData) value).getCursor().next())
			{
				out.println( indent + label + " = {}");
			}
			else
			{
				out.println( indent + label);
				printPairs( out, indent + "  ", (IData) value);
			}
		}
		else if( value instanceof Object[])
		{
			Object[] array = (Object[]) value;
			if( array.length == 0)
				out.println( indent + label + " = []");
			else
				out.println( indent + label);
			for( int i = 0; i < array.length; i++)
				array[i] = printValue( out, indent + "  ", "[" + i + "]", array[i]);
		}
		else if( value instanceof InputStream)
		{
			byte[] bytes = readAll( (InputStream) value);
			out.println( indent + label + " = " + new String( bytes, StandardCharsets.UTF_8));
			return new ByteArrayInputStream( bytes);
		}
		else if( value instanceof Node)
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter text = new StringWriter();
			transformer.transform( new DOMSource( (Node) value), new StreamResult( text));
			out.println( indent + label + " = " + text);
		}
		else
		{
			out.println( indent + label + " = " + value);
		}
		return value;
	}

	private static byte[] readAll( InputStream in)
		throws IOException
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while( (n = in.read( buffer)) != -1)
				bytes.write( buffer, 0, n);
			return bytes.toByteArray();
		}
		finally
		{
			close( in);
		}
	}

	private static void close( InputStream in)
	{
		try
		{
			in.close();
		}
		catch( IOException e)
		{
			ServerAPI.logError( e);
		}
	}
}
