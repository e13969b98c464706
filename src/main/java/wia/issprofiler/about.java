package wia.issprofiler;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wrightia.amabr.util.StringOfItems;

/**
 * A CLASSLOADER B2B package specification element. This class has static methods only. 
 *
 */
public final class about
{
	/** lazy initialization done at class loading, avoiding *ANY* synchronization 
 */
static final about _instance = new about();

/** clean package constructor
 */
static about _newInstance () { return new about(); }

/** Utility, casting input to this type.
 */
static about _cast (Object o) { return (about)o; }

/**
 * Provides property information related to this ISSprofiler Solution.
 *
 * @throws	com.wm.app.b2b.server.ServiceException
 *			A standard exception thrown by the service
 * @param 		data IData pipeline object.
 * @ispec 		outputs IDATA
 */
public static final void getInfo (IData data)
    throws ServiceException
{
	// BEGIN MODIFY user implementation code	
	IDataCursor outCursor = data.getCursor();

		IDataUtil.put( outCursor, "version", getVersionId());
		IDataUtil.put( outCursor, "version_major", new Integer(getVersionMajor()));
		IDataUtil.put( outCursor, "version_minor", new Integer(getVersionMinor()));

	outCursor.destroy();
	
	// END MODIFY user implementation code
}

	private static String versionId = null;

	public static String getVersionId()
	{
		checkVersion();
		return versionId;
	}

	private static int versionMajor = -1;

	public static int getVersionMajor()
	{
		checkVersion();
		return versionMajor;
	}

	private static int versionMinor = -1;

	public static int getVersionMinor()
	{
		checkVersion();
		return versionMinor;
	}

	private static void checkVersion()
	{
		if( versionId != null)
			return;

		com.wm.app.b2b.server.Package pkg = PackageManager.getPackage( getCurrentPackageName());
		if( pkg != null)
		{
			StringOfItems version = new StringOfItems( (String)pkg.getProperty( "version"), ".");
			try
			{
				version.setDropLastSeparator( true);
				versionMajor = Integer.parseInt( version.valueOf(0));
				versionMinor = Integer.parseInt( version.valueOf(1));
				versionId = version.toString();			
			}
			catch( Exception e)
			{
				versionMajor = -1;
				versionMinor = -1;
				versionId = version.toString() + " (invalid)";
			}
		}
	}

	private static String getCurrentPackageName()
	{
		return Service.getServiceEntry().getPackage().getName();
	}
}
