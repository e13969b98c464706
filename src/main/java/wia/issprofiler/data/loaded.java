/*
 * Keeps one static flag shared by all callers: setStatus copies a Boolean from the pipeline key
 * "isLoadFromXMLFile" into it, and getStatus writes it back under that key.
 */
package wia.issprofiler.data;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public final
class loaded
{
	// ---(internal implementation use only)---
	static final loaded _instance = new loaded();

	static loaded _newInstance()
	{
		return new loaded();
	}

	static loaded _cast(Object o)
	{
		return (loaded)o;
	}

/** -}- end internal use only block -}- */

public final static void getStatus
		(
		IData	pipeline
		)
			throws ServiceException
	{
		IDataCursor pipelineCursor = pipeline.getCursor();

		IDataUtil.put( pipelineCursor, "isLoadFromXMLFile", new Boolean( mphLoadedFromXMLFile ) );
		pipelineCursor.destroy();
	}

public final static void setStatus
		(
		IData	pipeline
		)
			throws ServiceException
	{
		IDataCursor pipelineCursor = pipeline.getCursor();

		// If the key is absent or holds null, the flag keeps its previous value.
		if (pipelineCursor.first( "isLoadFromXMLFile" ))
		{
			// A non-Boolean value here throws ClassCastException.
			Boolean	loaded = (Boolean)pipelineCursor.getValue();

			if (loaded != null)
			{
				mphLoadedFromXMLFile = loaded.booleanValue();
			}
		}
		pipelineCursor.destroy();
	}

	/**
	 * Stays false until setStatus supplies a value.
	 */
	private static boolean mphLoadedFromXMLFile = false;
}
