package wia.issprofiler.data;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wrightia.amabr.util.StringOfItems;
import com.wrightia.wm.is.util.ServiceInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final
class snapshot
{
	// ---(internal implementation use only)---
	static final snapshot _instance = new snapshot();

	static snapshot _newInstance()
	{
		return new snapshot();
	}

	static snapshot _cast(Object o)
	{
		return (snapshot)o;
	}

/** -}- end internal use only block -}- */

public static final String SERVICE_TYPE_UNKNOWN = "warning";
public static final String SERVICE_TYPE_UNLICENSED = "unlicensed";

public final static void enrichment
		(
		IData	pipeline
		)
			throws ServiceException
	{
		IDataCursor pipelineCursor = pipeline.getCursor();

		try
		{
			IData snapshot = IDataUtil.getIData( pipelineCursor, "snapshot" );

			// A missing snapshot or missing service-counters leaves the pipeline unchanged.
			if (null != snapshot)
			{
				IDataCursor snapshotCursor = snapshot.getCursor();

				IData serviceCounters = IDataUtil.getIData( snapshotCursor, "service-counters" );

				if (null != serviceCounters)
				{
					IDataCursor countersCursor = serviceCounters.getCursor();

					MetaServiceTypes serviceTypes = _instance.new MetaServiceTypes();

					processInvocations( IDataUtil.getIDataArray( countersCursor, "invocation" ), serviceTypes );

					IDataUtil.put( countersCursor, "metadata", serviceTypes.getAsIData() );
					countersCursor.destroy();
				}
				snapshotCursor.destroy();
			}
		}
		catch (Exception e)
		{
			throw new ServiceException( e.getMessage() );
		}
		finally
		{
			pipelineCursor.destroy();
		}
	}

public final static void toDocument
		(
		IData	pipeline
		)
			throws ServiceException
	{
		IDataCursor pipelineCursor = pipeline.getCursor();
		IData sourceData = IDataUtil.getIData( pipelineCursor, "source" );
		IData targetData = null;

		try
		{
			if (sourceData != null)
			{
				IDataCursor sourceCursor = sourceData.getCursor();
				IData serviceCountersData = IDataUtil.getIData( sourceCursor, "service-counters" );

				// No target is written when source or service-counters is absent.
				if (serviceCountersData != null)
				{
					IData snapshotData = IDataFactory.create();
					IDataCursor snapshotCursor = snapshotData.getCursor();

					IDataCursor propertiesCursor = serviceCountersData.getCursor();

					IDataUtil.put( snapshotCursor, "SampleKey", IDataUtil.getString( propertiesCursor, "@sample-key" ) );
					IDataUtil.put( snapshotCursor, "ServerName", IDataUtil.getString( propertiesCursor, "@server-name" ) );

					// A missing or badly formatted time also aborts the conversion through the
					// catch below.
					IDataUtil.put( snapshotCursor, "SampleBeginTime", toDate( IDataUtil.getString( propertiesCursor, "@sample-begin-time" ) ) );
					IDataUtil.put( snapshotCursor, "SampleEndTime", toDate( IDataUtil.getString( propertiesCursor, "@sample-end-time" ) ) );

					IDataUtil.put( snapshotCursor, "MaxThreadCount", toInteger( IDataUtil.getString( propertiesCursor, "@sample-max-thread-count" ) ) );

					MetaServiceTypes serviceTypes = null;
					if (propertiesCursor.first( "metadata" ))
					{
						serviceTypes = _instance.new MetaServiceTypes( (IData)propertiesCursor.getValue() );

						// An empty metadata block counts as absent, so no ServiceType is written
						// for any invocation.
						if (serviceTypes.size() == 0)
							serviceTypes = null;
					}

					IDataUtil.put( snapshotCursor, "RootInvocations", getInvocations( IDataUtil.getIDataArray( propertiesCursor, "invocation" ), serviceTypes ) );

					snapshotCursor.destroy();
					propertiesCursor.destroy();

					IDataUtil.put( pipelineCursor, "target", snapshotData );
				}
				sourceCursor.destroy();
			}
		}
		catch (Exception e)
		{
			throw new ServiceException( e.getMessage() );
		}
		finally
		{
			pipelineCursor.destroy();
		}
	}

/**
 * Determine the IS service type based on the service name.
 * If the service is unlicensed then the type will be "unlicensed".
 * If the service is not found then the type will be "warning".
 *
 * @param	serviceName -- IS service full name
 *
 * @return	service type
 */
	private static String getServiceType( String serviceName )
	{
		String serviceType;

		try
		{
			serviceType = ServiceInfo.getServiceType( serviceName );
		}
		catch (Exception e)
		{
			// When ServiceInfo cannot resolve the name, "[unlicensed]" maps to the unlicensed type
			// and every other name maps to the warning type.
			if (serviceName.equals( "[unlicensed]" ))
			{
				serviceType = SERVICE_TYPE_UNLICENSED;
			}
			else
			{
				serviceType = SERVICE_TYPE_UNKNOWN;
			}
		}
		return serviceType;
	}

/**
 * This returns the name only of the service.
 * If the service does not contain a package name component then it only
 * has a name. This name will be returned in this case.
 *
 * @param	serviceName -- IS service name. This may consist of a package name and
 *						   a name or just the name.
 *
 * @return	service name only.
 */
	private static String getServiceName( String serviceName )
	{
		String name = null;

		// The literal text "null" is treated the same as a missing name.
		if (serviceName != null && ! serviceName.equals( "null" ))
		{
			int offset = serviceName.indexOf( "/" );

			if (offset == -1)
			{
				name = serviceName;
			}
			else
			{
				name = serviceName.substring( offset + 1 );
			}
		}
		return name;
	}

/**
 * Converts a meta data String value to an Integer.
 *
 * @param	value -- meta data string value
 *
 * @return	Integer value
 */
	private static Integer toInteger( String value )
	{
		Integer result = null;

		if (null != value)
		{
			try
			{
				result = new Integer( value );
			}
			catch (NumberFormatException e)
			{
				// Missing or malformed values default to 0 here. toLong throws in the same cases.
				result = new Integer( 0 );
			}
		}
		else
		{
			result = new Integer( 0 );
		}
		return result;
	}

/**
 * Converts the String value to a Date.
 * Expected String format is YYYY-MM-DD HH:mm:SS.SSS.
 * For example, 1957-02-11 12:30:25.775.
 *
 * @param	value -- String value to convert to a date
 *
 * @return	the Date.
 *
 * @throws	ParseException -- if the String value is not in the expected format.
 */
	private static Date toDate( String value ) throws ParseException
	{
		// A new formatter is made on every call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );

		return sdf.parse( value );
	}

/**
 * Converts a meta data String value to a Long.
 *
 * @param	value -- meta data string value
 *
 * @return	Long value
 *
 * @throws	NumberFormatException -- if the given value is not a valid long value.
 */
	private static Long toLong( String value )
			throws NumberFormatException
	{
		return new Long( value );
	}

/**
 * Recursive routine
 *
 * @param	invocations -- service invocation data
 * @param	serviceTypes -- may be null
 *
 * @return	processed invocation data
 *
 * @throws	NumberFormatException
 */
	private static IData[] getInvocations( IData[] invocations, MetaServiceTypes serviceTypes )
			throws NumberFormatException
	{
		IData[] result = null;

		// A null or empty array yields null, not an empty array, so RootInvocations and
		// ChildInvocations may be null.
		if (invocations != null && invocations.length > 0)
		{
			result = new IData[invocations.length];

			for (int x = 0; x < invocations.length; x++)
			{
				result[ x ] = getInvocation( invocations[ x ], serviceTypes );
			}
		}
		return result;
	}

/**
 * Recursive routine
 *
 * @param	invocation -- service invocation data
 * @param	serviceTypes -- may be null
 *
 * @return	processed invocation data
 *
 * @throws	NumberFormatException
 */
	private static IData getInvocation( IData invocation, MetaServiceTypes serviceTypes )
			throws NumberFormatException
	{
		IData	result = null;

		if (invocation != null)
		{
			result = IDataFactory.create();
			IDataCursor newInvocationCursor = result.getCursor();

			IDataCursor oldInvocationCursor = invocation.getCursor();

			String serviceName = IDataUtil.getString( oldInvocationCursor, "@service" );

			if (serviceName != null)
			{
				String packageName = null;

				int offset = serviceName.indexOf( "/" );

				if (offset == -1)
				{
					packageName = null;
				}
				else
				{
					// The name is split at the first slash. For example, "pkg/sub:svc" gives
					// PackageName "pkg" and ServiceName "sub:svc". With no slash, PackageName is
					// null.
					packageName = serviceName.substring( 0, offset );
					serviceName = serviceName.substring( offset + 1 );
				}

				IDataUtil.put( newInvocationCursor, "PackageName", packageName );
				IDataUtil.put( newInvocationCursor, "ServiceName", serviceName );
			}

			if (null != serviceTypes)
			{
				String typeId = IDataUtil.getString( oldInvocationCursor, "@service-type-id" );

				if ( null != typeId)
				{
					try
					{
						// A non-numeric type id, or an id that is not in the metadata, leaves
						// ServiceType unset.
						String typeName = serviceTypes.getTypeName( Integer.parseInt( typeId ));

						if (null != typeName)
						{
							IDataUtil.put( newInvocationCursor, "ServiceType", typeName );
						}
					}
					catch (NumberFormatException e)
					{
					}
				}
			}

			String callingServiceName = getServiceName( IDataUtil.getString( oldInvocationCursor, "@calling-service" ) );

			if ( callingServiceName != null)
			{
				IDataUtil.put( newInvocationCursor, "CallingServiceName", callingServiceName );
			}

			IDataUtil.put( newInvocationCursor, "ElapsedMillis", toLong( IDataUtil.getString( oldInvocationCursor, "@elapsed-ms" ) ) );
			IDataUtil.put( newInvocationCursor, "CPUNanos", toLong( IDataUtil.getString( oldInvocationCursor, "@cpu-ns" ) ) );
			IDataUtil.put( newInvocationCursor, "CallCount", toLong( IDataUtil.getString( oldInvocationCursor, "@call-count" ) ) );
			IDataUtil.put( newInvocationCursor, "ExceptionCount", toLong( IDataUtil.getString( oldInvocationCursor, "@exception-count" ) ) );
			IDataUtil.put( newInvocationCursor, "MinElapsedMillis", toLong( IDataUtil.getString( oldInvocationCursor, "@min-elapsed-ms" ) ) );
			IDataUtil.put( newInvocationCursor, "MaxElapsedMillis", toLong( IDataUtil.getString( oldInvocationCursor, "@max-elapsed-ms" ) ) );
			IDataUtil.put( newInvocationCursor, "MinCPUNanos", toLong( IDataUtil.getString( oldInvocationCursor, "@min-cpu-ns" ) ) );
			IDataUtil.put( newInvocationCursor, "MaxCPUNanos", toLong( IDataUtil.getString( oldInvocationCursor, "@max-cpu-ns" ) ) );

			String unlicensedValue = IDataUtil.getString( oldInvocationCursor, "@unlicensed" );

			if ( null != unlicensedValue)
			{
				// Only "true" in any letter case counts. Any other value leaves both IsUnlicensed
				// and AggregatedCount unset.
				Boolean unlicensed = new Boolean( unlicensedValue );

				if (unlicensed.booleanValue())
				{
					IDataUtil.put( newInvocationCursor, "IsUnlicensed", unlicensed );
					IDataUtil.put( newInvocationCursor, "AggregatedCount", toLong( IDataUtil.getString( oldInvocationCursor, "@aggregated-count" ) ) );
				}
			}

			IData childInvocations = IDataUtil.getIData( oldInvocationCursor, "child-invocations" );

			if (childInvocations != null)
			{
				IDataCursor childInvocationsCursor = childInvocations.getCursor();

				// This recurses into nested invocations, so the output mirrors the input tree
				// depth for depth.
				IDataUtil.put( newInvocationCursor, "ChildInvocations", getInvocations( IDataUtil.getIDataArray( childInvocationsCursor, "invocation" ), serviceTypes ) );
				childInvocationsCursor.destroy();
			}

			newInvocationCursor.destroy();
			oldInvocationCursor.destroy();
		}

		return result;
	}

/**
 * Recursive routine to process the invocations and add meta data indicating the service type.
 *
 * @param  invocations -- service invocation data
 * @param  serviceTypes -- this object is updated as the services are processed.
 */
	private static void processInvocations( IData[] invocations, MetaServiceTypes serviceTypes )
	{
		if (invocations != null && invocations.length > 0)
		{
			for (int x = 0; x < invocations.length; x++)
			{
				processInvocation( invocations[ x ], serviceTypes );
			}
		}
	}

/**
 * Recursive routine to process the invocation and add meta data indicating the service type.
 *
 * @param  invocation -- service invocation data
 * @param  serviceTypes -- this object is updated as the service is processed.
 */
	private static void processInvocation( IData invocation, MetaServiceTypes serviceTypes )
	{
		if (invocation != null)
		{
			IDataCursor invocationCursor = invocation.getCursor();

			String serviceName = IDataUtil.getString( invocationCursor, "@service" );
			String name;

			if (serviceName != null)
			{
				int offset = serviceName.indexOf( "/" );

				if (offset == -1)
				{
					name = serviceName;
				}
				else
				{
					name = serviceName.substring( offset + 1 );
				}
			}
			else
			{
				name = null;
			}

			if (invocationCursor.first( "@service" ))
			{
				// The type id goes directly after @service so the two keys stay next to each
				// other. The id is appended with put only when @service is absent.
				invocationCursor.insertAfter( "@service-type-id", String.valueOf( serviceTypes.getId( getServiceType( name )) ) );
			}
			else
			{
				IDataUtil.put( invocationCursor, "@service-type-id", String.valueOf( serviceTypes.getId( getServiceType( name )) ) );
			}

			IData childInvocations = IDataUtil.getIData( invocationCursor, "child-invocations" );

			if (childInvocations != null)
			{
				IDataCursor childInvocationsCursor = childInvocations.getCursor();

				// This recurses so every nested invocation also receives a type id, and all of
				// them share one id map.
				processInvocations( IDataUtil.getIDataArray( childInvocationsCursor, "invocation" ), serviceTypes );
				childInvocationsCursor.destroy();
			}
			invocationCursor.destroy();
		}
	}

/**
 * Keeps the two-way mapping between service type names and numeric ids as strings. It is an inner
 * class, so it is created through _instance.
 */
private class MetaServiceTypes
{
	public static final String ELEM_SERVICE_TYPE	= "service-type"; 
	public static final String ATTR_TYPE_ID			= "@type-id"; 
	public static final String ATTR_NAME			= "@name"; 

	private StringOfItems	mServiceTypes = new StringOfItems();
	private StringOfItems	mById = new StringOfItems();

	public MetaServiceTypes()
	{
	}

	public MetaServiceTypes( IData[] serviceTypes )
	{
		set( serviceTypes );
	}

	public MetaServiceTypes( IData serviceTypes )
	{
		set( serviceTypes );
	}

	private void set( IData serviceTypes )
	{
		if (null != serviceTypes)
		{
			IDataCursor serviceTypesCursor = serviceTypes.getCursor();

			set( IDataUtil.getIDataArray( serviceTypesCursor, ELEM_SERVICE_TYPE ));
			serviceTypesCursor.destroy();
		}
	}

	private void set( IData[] serviceTypes )
	{
		if (null != serviceTypes && serviceTypes.length > 0)
		{
			IDataCursor serviceTypeCursor;
			String		name;
			String		typeId;

			for (int x = 0; x < serviceTypes.length; x++)
			{
				serviceTypeCursor = serviceTypes[x].getCursor();

				// first() searches from the start of the entry each time, so the order of @name
				// and @type-id inside an entry does not matter.
				if (serviceTypeCursor.first( ATTR_NAME ))
				{
					name = (String)serviceTypeCursor.getValue();

					if (serviceTypeCursor.first( ATTR_TYPE_ID ))
					{
						typeId = (String)serviceTypeCursor.getValue();

						if (null != typeId && null != name)
						{
							try
							{
								// The parse only checks the id. Entries with a non-numeric id, or
								// with a missing name or id, are dropped without error.
								Integer.parseInt( typeId );
								set( name, typeId );
							}
							catch (NumberFormatException e)
							{
							}
						}
					}
				}
				serviceTypeCursor.destroy();
			}
		}
	}

	private void set( String name, String typeId )
	{
		// Both maps are updated together so name-to-id and id-to-name stay inverses of each other.
		mServiceTypes.set( name, typeId );
		mById.set( typeId, name );
	}

	public int size()
	{
		return mServiceTypes.count();
	}

	public String getTypeName( int typeId )
	{
		// Lookup uses the plain decimal form of the id, so an id stored as "07" is not found for
		// 7.
		return mById.valueOf( typeId + "" );
	}

	public int getId( String serviceType )
	{
		String typeId = mServiceTypes.valueOf( serviceType );
		int result = -1;

		if (null != typeId)
		{
			try
			{
				result = Integer.parseInt( typeId );
			}
			catch (NumberFormatException e)
			{
			}
		}
		else
		{
			// A name not yet known gets the next id after the current count. For example, with 2
			// types registered, a new type gets id 3 and is recorded in both maps.
			result = mServiceTypes.count() + 1;

			set( serviceType, result + "" );
		}
		return result;
	}

	public IData getAsIData()
	{
		IData result = IDataFactory.create();
		IData[] serviceTypes = getAsIDataArray();

		if (null != serviceTypes && serviceTypes.length > 0)
		{
			IDataCursor resultCursor = result.getCursor();

			IDataUtil.put( resultCursor, ELEM_SERVICE_TYPE, serviceTypes );
			resultCursor.destroy();
		}
		return result;
	}

	public IData[] getAsIDataArray()
	{
		// The result has one entry per known type, pairing its name with its id in the same form
		// that set(IData[]) reads back.
		IData[] result = new IData[mServiceTypes.count()];
		IDataCursor	resultCursor;

		for (int x = 0; x < result.length; x++)
		{
			result[x] = IDataFactory.create();
			resultCursor = result[x].getCursor();

			IDataUtil.put( resultCursor, ATTR_NAME, mServiceTypes.keyOf( x ));
			IDataUtil.put( resultCursor, ATTR_TYPE_ID, mServiceTypes.valueOf( x ));
			resultCursor.destroy();
		}
		return result;
	}
}

}
