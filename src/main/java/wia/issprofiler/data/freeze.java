/*
 * Keeps one server-wide freeze flag and saved snapshot in static fields, shared by three pipeline
 * services. Calling set with frozen true and a non-null snapshot freezes and stores that snapshot;
 * calling it with false unfreezes and clears the snapshot. isFrozen reports the flag and
 * getSavedSnapshot returns whatever snapshot is currently stored.
 */
package wia.issprofiler.data;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public final
class freeze
{
	// ---(internal implementation use only)---
	static final freeze _instance = new freeze();

	static freeze _newInstance()
	{
		return new freeze();
	}

	static freeze _cast(Object o)
	{
		return (freeze)o;
	}

/** -}- end internal use only block -}- */

public final static void getSavedSnapshot
		(
		IData	pipeline
		)
			throws ServiceException
	{
		IDataCursor pipelineCursor = pipeline.getCursor();

		// Puts null under "snapshot" when nothing is frozen.
		IDataUtil.put( pipelineCursor, "snapshot", mphSavedSnapshot );
		pipelineCursor.destroy();
	}

public final static synchronized void isFrozen
		(
		IData	pipeline
		)
			throws ServiceException
	{
		IDataCursor pipelineCursor = pipeline.getCursor();

		// Downgrades the flag if no snapshot is held, so "frozen" is reported true only with a
		// stored snapshot.
		if (mphFrozen)
			mphFrozen = (mphSavedSnapshot != null);

		IDataUtil.put( pipelineCursor, "frozen", new Boolean( mphFrozen ) );
		pipelineCursor.destroy();
	}

public final static synchronized void set
		(
		IData	pipeline
		)
			throws ServiceException
	{
		IDataCursor pipelineCursor = pipeline.getCursor();

		Boolean	frozen = (Boolean)IDataUtil.get( pipelineCursor, "frozen" );
		if (frozen != null)
		{
			mphFrozen = frozen.booleanValue();

			if (mphFrozen)
			{
				mphSavedSnapshot = IDataUtil.getIData( pipelineCursor, "snapshot" );

				if (mphSavedSnapshot == null)
				{
					// Both the flag and the snapshot are already cleared here, so a rejected
					// freeze leaves the state unfrozen.
					mphFrozen = false;
					pipelineCursor.destroy();
					throw new ServiceException( "Snapshot cannot be 'null'." );
				}
			}
			else
			{
				mphSavedSnapshot = null;
			}

			pipelineCursor.destroy();
		}
		else
		{
			pipelineCursor.destroy();
			throw new ServiceException( "Freeze setting cannot be 'null'." );
		}
	}

	private static boolean mphFrozen = false;
	private static IData   mphSavedSnapshot = null;
}
