package com.wrightia.wm.is.profiler;

import com.wm.app.b2b.server.InvokeHook;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceEntry;
import com.wrightia.profiler.tracer.AbstractInvocationProfiler;
import com.wrightia.profiler.tracer.SnapshotParameters;

import java.io.File;
import java.io.InputStream;

/**
 * The IS Service Profiler engine: records, through the server's invoke hook, every service that runs
 * while it is active, as 'Package/folder:name' call trees. It loads once per server run, unless the
 * voider file is present in the server's working directory.
 */
public final class ServiceProfiler extends AbstractInvocationProfiler implements InvokeHook
{
	private static final String VOIDER_FILE_NAME = "ISSPROF_VOID";

	private static final Throwable loadError = load();
	private static final ServiceProfiler profiler = new ServiceProfiler();

	private static boolean active = false;
	private static String activationName = null;
	private static String serverName = null;

	private static Throwable load()
	{
		if( new File( VOIDER_FILE_NAME).exists())
		{
			return new IllegalStateException( "Service Profiler was prevented from loading by the voider file '" + VOIDER_FILE_NAME + "'.");
		}
		return null;
	}

	public static boolean isLibraryLoaded()
	{
		return null == loadError;
	}

	public static Throwable getLibraryLoadError()
	{
		return loadError;
	}

	/** Whether the JVM gives thread stack traces with their lock owners. */
	public static boolean isStackTraceCapable()
	{
		return THREADS.isObjectMonitorUsageSupported();
	}

	/** Starts recording with fresh counters. */
	public static synchronized void activate( String serverName, String activationName) throws Exception
	{
		checkLoaded();
		if( !active)
		{
			Service.addInvokeHook( profiler);
		}
		profiler.reset();
		ServiceProfiler.serverName = serverName;
		ServiceProfiler.activationName = activationName;
		active = true;
	}

	/** Stops recording; the counters are kept. */
	public static synchronized void deactivate()
	{
		if( active)
		{
			Service.removeInvokeHook( profiler);
			profiler.forgetRunning();
			active = false;
		}
	}

	public static boolean isActive()
	{
		return active;
	}

	public static String getActivationName()
	{
		return activationName;
	}

	/** The registered 'serverName:port'; before any activation, the server's name and current port. */
	public static String getServerName()
	{
		return null != serverName ? serverName : ServerAPI.getServerName() + ":" + ServerAPI.getCurrentPort();
	}

	public static void setServerName( String name)
	{
		serverName = name;
	}

	public static InputStream takeXmlSnapshot( String encoding, boolean reset) throws Exception
	{
		checkLoaded();
		return profiler.toXml( encoding, reset);
	}

	public static InputStream takeXmlSnapshot( String encoding, SnapshotParameters parameters) throws Exception
	{
		checkLoaded();
		return profiler.toXml( encoding, parameters);
	}

	public static AbstractInvocationProfiler.LicenseInfo getLicenseInfo()
	{
		return new LicenseInfo( null, loadError);
	}

	/** Installs a licence key when it is valid; none is, so every key is refused with the reason. */
	public static void setLicenseKey( String key) throws Exception
	{
		LicenseInfo licenseInfo = new LicenseInfo( key, loadError);
		if( !licenseInfo.isValid())
		{
			throw new Exception( licenseInfo.getErrorStatus().getMessage());
		}
	}

	private static void checkLoaded() throws Exception
	{
		if( null != loadError)
		{
			throw new IllegalStateException( loadError.getMessage());
		}
	}

	protected String getSampleServerName()
	{
		return getServerName();
	}

	public void invokeBegin( ServiceEntry service)
	{
		invocationBegin( service.getPackage().getName() + "/" + service.getName());
	}

	public void invokeEnd( ServiceEntry service, boolean failed)
	{
		invocationEnd( service.getPackage().getName() + "/" + service.getName(), failed);
	}
}
