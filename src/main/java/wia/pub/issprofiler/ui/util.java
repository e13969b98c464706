/*
 * Looks up the service type for the pipeline's serviceName through ServiceInfo and writes it back
 * as serviceType. If the lookup throws, the exception message is written to message and
 * serviceType becomes "warning", so the caller gets a type on both paths.
 */
package wia.pub.issprofiler.ui;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wrightia.wm.is.util.ServiceInfo;

public final class util
{
	// ---( internal utility methods )---

	final static util _instance = new util();

	static util _newInstance() { return new util(); }

	static util _cast(Object o) { return (util)o; }

	// ---( server methods )---

	public static final void getServiceType (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getServiceType)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:0:required serviceName
		// [o] field:0:required serviceType
		// [o] field:0:required message
		IDataCursor cursorInput = pipeline.getCursor();
		String serviceName = IDataUtil.getString(cursorInput, "serviceName");
		String serviceType = null;
		
		try
		{
			serviceType = ServiceInfo.getServiceType(serviceName);
		}
		catch(Exception e)
		{
			IDataUtil.put(cursorInput, "message", e.getMessage());
			serviceType = "warning";
		}
		finally
		{
			// This runs on both success and failure, so serviceType is written whichever way the
			// lookup ended before the cursor is released.
			IDataUtil.put(cursorInput, "serviceType", serviceType);
			cursorInput.destroy();
		}
		// --- <<IS-END>> ---

                
	}
}
