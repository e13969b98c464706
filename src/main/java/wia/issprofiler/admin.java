package wia.issprofiler;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Debug;
import com.wrightia.amabr.util.ExceptionHandler;
import com.wrightia.wm.is.profiler.ServiceProfiler;
import com.wrightia.wm.is.profiler.install.Completer;
import com.wrightia.wm.is.util.ACLAdmin;

/**
 * A CLASSLOADER B2B package specification element. This class has static methods only. 
 *
 */
public final class admin
{
	/** lazy initialization done at class loading, avoiding *ANY* synchronization 
 */
static final admin _instance = new admin();

/** clean package constructor
 */
static admin _newInstance () { return new admin(); }

/** Utility, casting input to this type.
 */
static admin _cast (Object o) { return (admin)o; }

/**
 * Provides Solution information.
 *
 * Makes IS Service Profiler appears in the IS' menu at Solutions | IS Service Profiler
 *
 * @throws	com.wm.app.b2b.server.ServiceException
 *			A standard exception thrown by the service
 * @param 		data IData pipeline object.
 * @ispec 		outputs RECORD solutionInfo
 * 					[out] STRING(id) 	name "the solution's package name"
 * 					[out] STRING(id) 	text "the solution's text (caption)."
 * 					[out] STRING(id) 	url "the link to be executed when clicking on the solution."
 * 					[opt] STRING(id) 	target "target window for the URL."
 */
public static final void getSolutionInfo (IData data)
    throws ServiceException
{
	// BEGIN MODIFY user implementation code
	IDataCursor cursor = data.getCursor();

		IDataUtil.put( cursor, "name", "issprofiler" );
		IDataUtil.put( cursor, "text", "Service Profiler" );
		IDataUtil.put( cursor, "url", "/WiaServiceProfiler" );
		IDataUtil.put( cursor, "target", "_issprofiler" );
	cursor.destroy();
	
	// END MODIFY user implementation code
}

/**
 * Provides status information about the service profiler
 *
 * @throws	com.wm.app.b2b.server.ServiceException
 *			A standard exception thrown by the service
 * @param 		data IData pipeline object.
 * @ispec 		outputs STRING(id) isStarted
 * @ispec 		outputs STRING(id) isLoaded
 * @ispec 		outputs STRING(id) isVoidActivated
 * @ispec 		outputs STRING(id) isVoidEffective
 * @ispec 		outputs STRING(id) isJavaStackTraceCapable
 * @ispec 		outputs STRING(id) activationName
 * @ispec 		outputs STRING(id) stackTrace
 */
public static final void getStatus (IData data)
    throws ServiceException
{
	// BEGIN MODIFY user implementation code
	IDataCursor cursor = data.getCursor();

	boolean loaded = false;
	boolean started = false;
	boolean isStackTraceCapable = false;
	String stackTrace = null;
	String activationName = null;

	try
	{
		// Status is collected in this order so that a later failure still leaves the flags
		// gathered before it, although the catch below resets them.
		started = ServiceProfiler.isActive();
		loaded = ServiceProfiler.isLibraryLoaded();
		if( !loaded)
		{
			// The stack trace is reported only when the library failed to load; a loaded library
			// instead reports whether Java stack traces are available.
			stackTrace = ExceptionHandler.stackTraceToString( ServiceProfiler.getLibraryLoadError());
		}
		else
		{
			isStackTraceCapable = ServiceProfiler.isStackTraceCapable();
		}
		activationName = ServiceProfiler.getActivationName();
	}
	catch( Throwable e)
	{
		// Failures are reported through the status outputs
		loaded = false;
		started = false;
		stackTrace = ExceptionHandler.stackTraceToString( e);		
		// Returning here still runs the finally block, so the status outputs and this stack trace
		// are written even after a failure.
		return;
	}
	finally
	{
		// Voider state is read in the finally block so it is reported whether or not the profiler
		// calls above failed.
		boolean voidActivated = getVoiderHelper().isActivated();
		boolean voidEffective = getVoiderHelper().isEffective();

		// Boolean objects go into the pipeline although the outputs are declared as strings.
		IDataUtil.put( cursor, "isStarted", new Boolean( started));
		IDataUtil.put( cursor, "isLoaded", new Boolean( loaded));
		IDataUtil.put( cursor, "isVoidActivated", new Boolean( voidActivated));
		IDataUtil.put( cursor, "isVoidEffective", new Boolean( voidEffective));
		IDataUtil.put( cursor, "isJavaStackTraceCapable", new Boolean( isStackTraceCapable));

		// Blank activation names are left out of the output instead of being returned as empty
		// text.
		if( activationName != null && activationName.trim().length() > 0)
		{
			IDataUtil.put( cursor, "activationName", activationName);
		}
		if( null != stackTrace)
		{
			IDataUtil.put( cursor, "stackTrace", stackTrace);
			Debug.log( 8, "ISSPROF", stackTrace);
		}

		cursor.destroy();	
	}
	
	// END MODIFY user implementation code
}

public static final void initialize (IData data)
    throws ServiceException
{
	// BEGIN MODIFY user implementation code
	String groupName = "WiaServiceProfilers";

	// Setup runs only while the group is missing, so running it again never resets ACLs that were
	// edited after the first run.
	if( ACLManager.getGroup( groupName) == null)
	{
		String[] members = { "Administrators", "Developers"};
		ACLAdmin.createACL( groupName, members, null);
		String[] acls = { "wia.issprofiler", "wia.pub.issprofiler"};
		for( int i=0; i<acls.length; i++)
		{
			ACLManager.setAclGroup( acls[i], groupName);
		}
		// These two services are set to the Internal ACL after the package ACLs, so they do not
		// use the profiler group.
		ACLManager.setAclGroup( "wia.issprofiler.admin:startup", "Internal");
		ACLManager.setAclGroup( "wia.issprofiler.admin:shutdown", "Internal");
	}
	
	// END MODIFY user implementation code
}

public static final void install (IData data)
    throws ServiceException
{
	// BEGIN MODIFY user implementation code
	try
	{
		// A failure here does not fail the install; its message, which may be null, is returned in
		// "message".
		Completer.createToolFolder();
	}
	catch( Throwable e)
	{
		IDataCursor cursor = data.getCursor();
		cursor.insertAfter( "message", e.getMessage());
		cursor.destroy();
	}	
	// END MODIFY user implementation code
}

/**
 * Register this solution into the Integration Server.
 *
 * @throws	com.wm.app.b2b.server.ServiceException
 *			A standard exception thrown by the service
 * @param 		data IData pipeline object.
 */
public static final void registerSolution (IData data)
    throws ServiceException
{
	// BEGIN MODIFY user implementation code

	IData pipeline = IDataFactory.create();
	IDataCursor cursor = pipeline.getCursor();
	// The callback names getSolutionInfo, so renaming or moving that service breaks the Solutions
	// menu entry.
	cursor.insertAfter("callback", "wia.issprofiler.admin:getSolutionInfo");
	cursor.destroy();

	try
	{
		Service.doInvoke("wm.server.ui", "addSolution", pipeline);
	}
	catch (Exception e)
	{
		// Only the message of the cause is kept; its stack trace is lost.
		throw new ServiceException("Error while registering IS Service Profiler: '" + e.getMessage() + "'");
	}

	// END MODIFY user implementation code
}

/**
 * Activate snapshot recording
 *
 * @throws	com.wm.app.b2b.server.ServiceException
 *			A standard exception thrown by the service
 * @param 		data IData pipeline object.
 * @ispec 		inputs STRING(id) serverName "[opt] Always use a 'serverName:port' argument. If the argument is null, the  found (registered) ts server name:port will be used instead."
 * @ispec 		inputs [opt] STRING(id) activationName "Any useful identification (session name, project, etc) you may want to provide."
 * @ispec 		outputs STRING(id) default "Default value"
 * @ispec 		outputs STRING(id) registered "Registered tsname:port"
 * @ispec 		outputs STRING(id) activation "Activation info"
 */
public static final void start (IData data)
    throws ServiceException
{
	// BEGIN MODIFY user implementation code
	IDataCursor cursor = data.getCursor();

    try
    {
        String serverName = IDataUtil.getString( cursor, "serverName");
		String activationName = IDataUtil.getString( cursor, "activationName");
		// A blank activation name is treated the same as an absent one.
		if( null != activationName)
		{
			activationName = activationName.trim();
			if( activationName.length() == 0)
			{
				activationName = null;
			}
		}

        String hostName = ServerAPI.getServerName();
        int portNumber = ServerAPI.getCurrentPort();

		// When the current port is unknown, the server's own host service is asked; if that fails
		// too, the port stays -1.
		if( portNumber == -1) // -1 if no port exists
		{
			try
			{
				IData outpipe = Service.doInvoke( "wm.server.admin", "getServerHost", IDataFactory.create());
				if( null != outpipe)
				{
					IDataCursor outcursor = outpipe.getCursor();
					// If that lookup finds no port, fullname ends in ":-1", which the snapshot
					// services in api later detect and replace.
					portNumber = IDataUtil.getInt( outcursor, "serverPort", -1);
					outcursor.destroy();
				}
			}
			catch( Throwable e)
			{
				// Ignorar: mantém o valor de defeito -1
			}
        }

        // For example, host "myhost" and port 5555 give "myhost:5555".
        String fullname = hostName + ":" + portNumber; // serverName:port

        // An explicit serverName input takes precedence over the derived host and port.
        if( null == serverName)
        {
            serverName = fullname;
        }

		ServiceProfiler.activate( serverName, activationName);
		// "default" always holds the derived name, even when a serverName input was used for
		// activation.
		IDataUtil.put( cursor, "default", fullname);
		IDataUtil.put( cursor, "registered", ServiceProfiler.getServerName());
		IDataUtil.put( cursor, "activation", activationName);
    }
    catch (Exception e)
    {
        // Only the message is kept, and it may be null.
        throw new ServiceException( e.getMessage());
    }
    finally
    { 
		cursor.destroy();
	}
	// END MODIFY user implementation code
}

/**
 * Deactivate snapshot recording
 *
 * @throws	com.wm.app.b2b.server.ServiceException
 *			A standard exception thrown by the service
 * @param 		data IData pipeline object.
 */
public static final void stop (IData data)
    throws ServiceException
{
	// BEGIN MODIFY user implementation code
	ServiceProfiler.deactivate();
	
	// END MODIFY user implementation code
}

/**
 * Activate 'Voider', a file-based mechanism that can be used as a 'poor man lock' or signaling to 
 * both enforce or install an activation lock over the Service Profiler.
 *
 * @throws	com.wm.app.b2b.server.ServiceException
 *			A standard exception thrown by the service
 * @param 		data IData pipeline object.
 * @ispec 		outputs STRING(id) isVoidActivated
 */
public static final void voiderActivate (IData data)
    throws ServiceException
{
	// BEGIN MODIFY user implementation code
	IDataCursor cursor = data.getCursor();
	
	try
	{
		getVoiderHelper().activate();
	}
	catch( Throwable e)
	{
		throw new ServiceException( e);
	}
	finally
	{
		// The actual file state is reported even when activation failed.
		IDataUtil.put( cursor, "isVoidActivated", new Boolean( getVoiderHelper().isActivated()));
		cursor.destroy();
	}

	// END MODIFY user implementation code
}

/**
 * Deactivate 'Voider', which is a file-based mechanism.
 *
 * @throws	com.wm.app.b2b.server.ServiceException
 *			A standard exception thrown by the service
 * @param 		data IData pipeline object.
 * @ispec 		outputs STRING(id) isVoidActivated
 */
public static final void voiderDeactivate (IData data)
    throws ServiceException
{
	// BEGIN MODIFY user implementation code
	IDataCursor cursor = data.getCursor();

	try
	{
		getVoiderHelper().deactivate();
	}
	catch( Throwable e)
	{
		throw new ServiceException( e);
	}
	finally
	{
		// The actual file state is reported even when deactivation failed.
		IDataUtil.put( cursor, "isVoidActivated", new Boolean( getVoiderHelper().isActivated()));
		cursor.destroy();
	}
	
	// END MODIFY user implementation code
}

	

// BEGIN INNER CLASS

	private static VoiderHelper voiderHelper = admin._instance.new VoiderHelper();

	/**
	 * A single helper is shared; it is built from _instance because VoiderHelper is an inner class
	 * and needs an enclosing admin.
	 */
	public static VoiderHelper getVoiderHelper()
	{
		return voiderHelper;
	}

	public class VoiderHelper 
	{
		/**
		 * This is a relative path, so the file is resolved against the JVM working directory.
		 */
		private static final String FILE_NAME = "ISSPROF_VOID";

		private java.io.File getReferenceFile()
		{
			// A new File is created on every call, so each check looks at the file system again.
			return new java.io.File( FILE_NAME);
		}

		public void activate() throws java.io.IOException
		{
			java.io.File ref = getReferenceFile();
			// Activating when the file already exists does nothing.
			if( !ref.exists())
			{
				ref.createNewFile();
			}
		}

		public void deactivate() throws java.io.IOException
		{
			java.io.File ref = getReferenceFile();
			// Deactivating when no file exists does nothing.
			if( ref.exists())
			{
				ref.delete();
			}
		}

		public boolean isActivated()
		{
			return getReferenceFile().exists();
		}

		/** True when the library load state differs from the voider file state. */
		public boolean isEffective()
		{
			boolean loaded;
			try
			{
				// A failure to query the library counts as not loaded, so with the file present
				// the voider is then reported as effective.
				loaded = ServiceProfiler.isLibraryLoaded();
			}
			catch( Throwable e)
			{
				loaded = false;
			}
			return loaded != isActivated();

		}
	}


	// END INNER CLASS

}
