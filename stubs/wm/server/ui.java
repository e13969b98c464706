// Stand-in for Integration Server: our own code, not part of the package (see DESIGN.md, "The stand-in host").
package wm.server;

import java.util.HashMap;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Debug;

/**
 * The host's Solutions menu: packages add their entry through addSolution.
 */
public final class ui
{
	private static final HashMap solutions = new HashMap();

	/**
	 * Input callback: a service that describes the solution (name, text, url, target) on a fresh pipeline.
	 * The host keeps the solution under its name, replacing an earlier one of that name.
	 */
	public static final void addSolution( IData pipeline)
		throws ServiceException
	{
		IDataCursor cursor = pipeline.getCursor();
		String callback = IDataUtil.getString( cursor, "callback");
		if( callback == null || callback.trim().length() == 0)
			throw new ServiceException( "Input 'callback' is required.");

		IData described;
		try
		{
			described = Service.doInvoke( NSName.create( callback), IDataFactory.create());
		}
		catch( Exception e)
		{
			throw new ServiceException( "Solution callback " + callback + " failed: " + e.getMessage());
		}
		IDataCursor describedCursor = described.getCursor();
		String name = IDataUtil.getString( describedCursor, "name");
		if( name == null || name.trim().length() == 0)
			throw new ServiceException( "Solution callback " + callback + " gave no 'name'.");

		IData solution = IDataFactory.create();
		IDataCursor solutionCursor = solution.getCursor();
		String[] keys = { "name", "text", "url", "target" };
		for( int i = 0; i < keys.length; i++)
			IDataUtil.put( solutionCursor, keys[i], IDataUtil.getString( describedCursor, keys[i]));
		synchronized( solutions)
		{
			solutions.put( name, solution);
		}
		Debug.log( 4, "Solutions", "Solution added: " + solution);
	}

	/** The solution kept under that name, null when there is none. */
	public static IData getSolution( String name)
	{
		synchronized( solutions)
		{
			return (IData) solutions.get( name);
		}
	}
}
