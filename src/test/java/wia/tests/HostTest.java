package wia.tests;

import com.wm.app.b2b.server.InvokeHook;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceEntry;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

import org.junit.BeforeClass;

/**
 * Starts the stand-in host with the packages (and their startup services) once, and invokes services
 * by name on a pipeline, as the console does. Tests run in the scratch server home target/server-home.
 */
public abstract class HostTest
{
	@BeforeClass
	public static void startHost()
	{
		Server.start();
	}

	/** Invokes the service on a new pipeline holding the given key/value pairs; returns the pipeline. */
	protected static IData invoke( String service, Object... keyValues) throws Exception
	{
		return invoke( service, pipeline( keyValues));
	}

	protected static IData invoke( String service, IData pipeline) throws Exception
	{
		return Service.doInvoke( NSName.create( service), pipeline);
	}

	protected static IData pipeline( Object... keyValues)
	{
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		// Arguments alternate key then value. Keys must be Strings, and an odd count throws
		// ArrayIndexOutOfBoundsException.
		for( int i = 0; i < keyValues.length; i += 2)
		{
			IDataUtil.put( cursor, (String)keyValues[i], keyValues[i + 1]);
		}
		cursor.destroy();
		return data;
	}

	/** The value at a path of keys and array indexes, e.g. "target/RootInvocations/0/ServiceName"; null when absent. */
	protected static Object get( Object data, String path)
	{
		String[] steps = path.split( "/");
		// The walk stops at the first missing step and returns null.
		for( int i = 0; i < steps.length && null != data; i++)
		{
			if( data instanceof Object[])
			{
				// Inside an array, the step must be a non-negative integer. An index past the end
				// gives null.
				int index = Integer.parseInt( steps[i]);
				data = index < ((Object[])data).length ? ((Object[])data)[index] : null;
			}
			else
			{
				// Any value that is not an array is cast to IData, so walking into a string or
				// number throws ClassCastException.
				IDataCursor cursor = ((IData)data).getCursor();
				data = IDataUtil.get( cursor, steps[i]);
				cursor.destroy();
			}
		}
		return data;
	}

	/** The text of the stream that the service left under the key. */
	protected static String text( IData data, String key) throws Exception
	{
		InputStream is = (InputStream)get( data, key);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for( int n; (n = is.read( buffer)) > 0; )
		{
			bytes.write( buffer, 0, n);
		}
		return bytes.toString( "UTF-8");
	}

	/** Service calls that a test makes while the profiler records. */
	protected interface Calls
	{
		void run() throws Exception;
	}

	/** Records the services that run meanwhile and returns the snapshot as a typed document (data.snapshot:toDocument). */
	protected static IData record( Calls calls) throws Exception
	{
		invoke( "wia.issprofiler.admin:start");
		calls.run();
		IData p = invoke( "wia.issprofiler.api:getSnapshotStream");
		invoke( "pub.xml:xmlStringToXMLNode", p);
		invoke( "pub.xml:xmlNodeToDocument", p);
		// The parsed document is enriched before it is turned into the typed snapshot document.
		p = invoke( "wia.issprofiler.data.snapshot:enrichment", "snapshot", get( p, "document"));
		return (IData)get( invoke( "wia.issprofiler.data.snapshot:toDocument", "source", get( p, "snapshot")), "target");
	}

	/** The thread dump (with Java stack traces) as a typed document (data.threadDump:toDocument). */
	protected static IData threadDump() throws Exception
	{
		IData p = invoke( "wia.issprofiler.api:getThreadDumpStream", "includeJavaStackTrace", "true");
		invoke( "pub.xml:xmlStringToXMLNode", p);
		invoke( "pub.xml:xmlNodeToDocument", p);
		return (IData)get( invoke( "wia.issprofiler.data.threadDump:toDocument", "source", get( p, "document")), "target");
	}

	/**
	 * Makes the calls while the thread "held" is inside admin:registerSolution -> wm.server.ui:addSolution,
	 * waiting as admin:getSolutionInfo begins. Start the profiler first, so that it sees the thread's calls.
	 */
	protected static void whileAnotherThreadRuns( Calls calls) throws Exception
	{
		final CountDownLatch entered = new CountDownLatch( 1);
		final CountDownLatch release = new CountDownLatch( 1);
		// Blocks only the thread named "held", and only where getSolutionInfo begins; calls from
		// other threads pass straight through.
		InvokeHook hold = new InvokeHook()
		{
			public void invokeBegin( ServiceEntry service)
			{
				if( service.getName().equals( "wia.issprofiler.admin:getSolutionInfo") && Thread.currentThread().getName().equals( "held"))
				{
					entered.countDown();
					try
					{
						release.await();
					}
					catch( InterruptedException e)
					{
						// Restores the interrupt flag; the held thread then carries on without
						// waiting.
						Thread.currentThread().interrupt();
					}
				}
			}

			public void invokeEnd( ServiceEntry service, boolean failed)
			{
			}
		};
		Thread held = new Thread( "held")
		{
			public void run()
			{
				try
				{
					invoke( "wia.issprofiler.admin:registerSolution");
				}
				catch( Exception e)
				{
					throw new RuntimeException( e);
				}
			}
		};
		// The hook is added before the thread starts, so the thread cannot pass getSolutionInfo
		// unblocked.
		Service.addInvokeHook( hold);
		held.start();
		try
		{
			// Waits without a timeout, so the held thread must reach getSolutionInfo. The calls
			// run only while it is held there.
			entered.await();
			calls.run();
		}
		finally
		{
			// Releases in finally, so the held thread always finishes even if the calls throw. It
			// is joined before the hook is removed.
			release.countDown();
			held.join();
			Service.removeInvokeHook( hold);
		}
	}
}
