// Stand-in for Integration Server: our own code, not part of the package (see DESIGN.md, "The stand-in host").
package wm.server;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * The host's own administration services.
 */
public final class admin
{
	/** Outputs serverHost and serverPort (text), from the host's settings. */
	public static final void getServerHost( IData pipeline)
		throws ServiceException
	{
		IDataCursor cursor = pipeline.getCursor();
		IDataUtil.put( cursor, "serverHost", ServerAPI.getServerName());
		IDataUtil.put( cursor, "serverPort", String.valueOf( Integer.parseInt( Server.getSetting( "server.port", "5555"))));
	}
}
