// Stand-in for Integration Server: our own code, not part of the package (see DESIGN.md, "The stand-in host").
package com.wm.app.b2b.server;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

/**
 * Invokes services by name on a pipeline. Each thread keeps a stack of the services it is running;
 * the invoke hooks see each invocation begin and end.
 */
public class Service
{
	private static final ThreadLocal running = new ThreadLocal() {
		protected Object initialValue()
		{
			return new ArrayList();
		}
	};

	private static final CopyOnWriteArrayList hooks = new CopyOnWriteArrayList();

	/** Runs folder:name on the pipeline and returns that same pipeline. */
	public static IData doInvoke( String folder, String name, IData pipeline)
		throws Exception
	{
		String fullName = (folder == null || folder.length() == 0) ? name : folder + ":" + name;
		ServiceEntry service = ServiceEntry.find( fullName);
		if( service == null)
			throw new ServiceException( "Service not found: " + fullName);
		if( pipeline == null)
			pipeline = IDataFactory.create();

		ArrayList stack = (ArrayList) running.get();
		stack.add( service);
		boolean failed = true;
		try
		{
			callHooks( service, true, false);
			try
			{
				service.getMethod().invoke( null, new Object[] { pipeline });
				failed = false;
			}
			finally
			{
				callHooks( service, false, failed);
			}
		}
		catch( InvocationTargetException e)
		{
			Throwable cause = e.getCause();
			if( cause instanceof ServiceException)
				throw (ServiceException) cause;
			if( cause instanceof Error)
				throw (Error) cause;
			throw new ServiceException( cause);
		}
		catch( IllegalAccessException e)
		{
			throw new ServiceException( e);
		}
		finally
		{
			stack.remove( stack.size() - 1);
		}
		return pipeline;
	}

	public static IData doInvoke( NSName service, IData pipeline)
		throws Exception
	{
		return doInvoke( service.getInterfaceName(), service.getNodeName(), pipeline);
	}

	/** The one session of the stand-in. */
	public static Session getSession()
	{
		return Server.getSession();
	}

	/** The service the calling thread is running, null outside a service. */
	public static ServiceEntry getServiceEntry()
	{
		ArrayList stack = (ArrayList) running.get();
		return stack.isEmpty() ? null : (ServiceEntry) stack.get( stack.size() - 1);
	}

	/** Registers the hook (once; a hook already registered keeps its place). */
	public static void addInvokeHook( InvokeHook hook)
	{
		if( hook != null)
			hooks.addIfAbsent( hook);
	}

	public static void removeInvokeHook( InvokeHook hook)
	{
		hooks.remove( hook);
	}

	/** Calls the hooks in registration order; a failing hook is logged and does not stop the service. */
	private static void callHooks( ServiceEntry service, boolean begin, boolean failed)
	{
		Object[] current = hooks.toArray();
		for( int i = 0; i < current.length; i++)
		{
			try
			{
				if( begin)
					((InvokeHook) current[i]).invokeBegin( service);
				else
					((InvokeHook) current[i]).invokeEnd( service, failed);
			}
			catch( RuntimeException e)
			{
				ServerAPI.logError( e);
			}
		}
	}
}
