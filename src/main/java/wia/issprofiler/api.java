package wia.issprofiler;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Debug;
import com.wrightia.amabr.util.ExceptionHandler;
import com.wrightia.profiler.tracer.SnapshotParameters;
import com.wrightia.wm.is.profiler.ServiceProfiler;

/**
 * A CLASSLOADER B2B package specification element. This class has static methods only. 
 *
 */
public final class api
{
	/** lazy initialization done at class loading, avoiding *ANY* synchronization 
 */
static final api _instance = new api();

/** clean package constructor
 */
static api _newInstance () { return new api(); }

/** Utility, casting input to this type.
 */
static api _cast (Object o) { return (api)o; }

/**
 * Returns a snapshot stream of all running services. This is an <b>external API</b> that
 * can be used by other products, solutions, etc.
 *
 * @throws	com.wm.app.b2b.server.ServiceException
 *			A standard exception thrown by the service
 * @param 		data IData pipeline object.
 * @ispec 		inputs STRING(id) encoding "Encoding value for the internal Java writer (string reader), for example UTF-8 or ISO8859_15"
 * @ispec 		inputs STRING(id) reset "Reset counters after the snapshot is saved (XML document generated). Default is false."
 * @ispec 		outputs STREAM(OUT_STREAM) $filestream "XML stream. The remote client should receive this stream and save it on its local filesystem in order to open in WTS."
 * @ispec 		outputs STRING(id) stackTrace "STRING(id) with a stackTrace dump"
 */
public static final void getSnapshotStream (IData data)
    throws ServiceException
{
	// BEGIN MODIFY user implementation code	

	IDataCursor cursor = data.getCursor();

	String encoding = IDataUtil.getString( cursor, "encoding");
	// An absent reset reads as false, which matches the documented default.
	boolean reset = IDataUtil.getBoolean( cursor, "reset");

	String stackTrace = null;
	
	try

	{
		// Protecção: não introduzir um nome de servidor inválido
		validateServerName();

		// The server name is corrected before the snapshot is taken, so the snapshot carries a
		// usable host and port.
		IDataUtil.put( cursor, "$filestream", ServiceProfiler.takeXmlSnapshot( encoding, reset));

	}

	catch( Throwable e)
	{

		String msg = e.getMessage();

		// A missing or blank message becomes "<no message>" and the class name is prefixed, for
		// example "java.lang.IllegalStateException: <no message>".
		if( msg == null || msg.trim().length() == 0)
			msg = "<no message>";
		msg = e.getClass().getName() + ": " + msg;

		// The trace is kept so the finally block can put it into the pipeline and log it before
		// the exception reaches the caller.
		stackTrace = ExceptionHandler.stackTraceToString( e);		

		throw new ServiceException( msg);

	}
	finally
	{
		if( null != stackTrace)
		{
			IDataUtil.put( cursor, "stackTrace", stackTrace);
			Debug.log( 8, "ISSPROF", stackTrace);
		}
		cursor.destroy();
	}

	// END MODIFY user implementation code	
}


/**
 * Returns a thread dump snapshot as an XML stream.
 *
 * @throws	com.wm.app.b2b.server.ServiceException
 *			A standard exception thrown by the service
 * @param 		data IData pipeline object.
 * @ispec 		inputs STRING(id) encoding "Encoding value for the internal Java writer (string reader), for example UTF-8 or ISO8859_15"
 * @ispec 		inputs STRING(id) includeJavaStackTrace "Provide java stack trace, if available"
 * @ispec 		outputs STREAM(OUT_STREAM) $filestream "XML stream. The remote client should receive this stream and save it on its local filesystem in order to open in WTS."
 * @ispec 		outputs STRING(id) stackTrace "STRING(id) with a stackTrace dump"
 */
public static final void getThreadDumpStream (IData data)
    throws ServiceException
{
	// BEGIN MODIFY user implementation code	

	IDataCursor cursor = data.getCursor();

	String encoding = IDataUtil.getString( cursor, "encoding");
	boolean includeJavaStackTrace = IDataUtil.getBoolean( cursor, "includeJavaStackTrace" );

	String stackTrace = null;
	
	try

	{
		// Protecção: não introduzir um nome de servidor inválido
		validateServerName();

		// The thread dump is always included; the Java stack trace is added only on request.
		IDataUtil.put( cursor, "$filestream", ServiceProfiler.takeXmlSnapshot( encoding, new SnapshotParameters()
			.withThreadDumpIncluded( true)
			.withJavaStackTraceIncluded( includeJavaStackTrace)));
	}

	catch( Throwable e)
	{

		String msg = e.getMessage();

		if( msg == null || msg.trim().length() == 0)
			msg = "<no message>";
		msg = e.getClass().getName() + ": " + msg;

		stackTrace = ExceptionHandler.stackTraceToString( e);		

		throw new ServiceException( msg);

	}
	finally
	{
		if( null != stackTrace)
		{
			IDataUtil.put( cursor, "stackTrace", stackTrace);
			Debug.log( 8, "ISSPROF", stackTrace);
		}
		cursor.destroy();
	}

	// END MODIFY user implementation code	
}


	/** Replaces a server name lacking a valid port with the host and port reported by the server. */
	private static void validateServerName()
	{
		String serverName = ServiceProfiler.getServerName();
		// ":-1" is what start produces when the port could not be resolved, and a trailing ":"
		// means the port part is empty.
		if( serverName.endsWith( "-1") // no port known
			|| serverName.endsWith( ":")) // empty port
		{
			try
			{
				String strName = null;
				int serverPort = -1;
				// If this lookup fails or returns nothing, the server name is left as it was.
				IData outpipe = Service.doInvoke( "wm.server.admin", "getServerHost", IDataFactory.create());
				if( null != outpipe)
				{
					IDataCursor outcursor = outpipe.getCursor();
					strName = IDataUtil.getString( outcursor, "serverHost");
					serverPort = IDataUtil.getInt( outcursor, "serverPort", serverPort);
					outcursor.destroy();
					ServiceProfiler.setServerName( strName + ":" + serverPort);
				}
			}
			catch( Throwable e)
			{
				// Ignorar
			}
		}
	}

}
