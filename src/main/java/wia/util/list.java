package wia.util;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wrightia.wm.is.util.ServiceInfo;

import java.util.Vector;

// --- <<IS-END-IMPORTS>> ---

public final class list

{
	// ---( internal utility methods )---

	final static list _instance = new list();

	static list _newInstance() { return new list(); }

	static list _cast(Object o) { return (list)o; }

	// ---( server methods )---




	public static final void packageServices (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(packageServices)>> ---
		// @sigdesc Lists the services of a package, all of them or those of one type.
		// [i] field:0:required package
		// [i] field:0:optional filter
		// [o] field:1:required services
		IDataCursor pipelineCursor = pipeline.getCursor();

		try {
			String packageName = IDataUtil.getString(pipelineCursor, "package");
			String filter = IDataUtil.getString(pipelineCursor, "filter");
			com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(packageName);
			if (pkg == null)
				throw new ServiceException("Package '" + packageName + "' not found.");

			boolean isAll = filter == null || FILTER_ALL.equals(filter);
			String[] serviceNames = pkg.getServiceNames();
			Vector services = new Vector();
			for (int i = 0; i < serviceNames.length; i++) {
				if (isAll || filter.equals(getServiceType(serviceNames[i])))
					services.add(serviceNames[i]);
			}
			IDataUtil.put(pipelineCursor, "services", (String[]) services.toArray(new String[0]));
		} finally {
			pipelineCursor.destroy();
		}
			
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	private static final String FILTER_ALL = "ALL";

	// The type of the service, or null when the host cannot tell it
	private static String getServiceType(String serviceName) {
		try {
			return ServiceInfo.getServiceType(serviceName);
		} catch (Exception e) {
			return null;
		}
	}
	// --- <<IS-END-SHARED>> ---
}
