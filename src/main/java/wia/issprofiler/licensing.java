package wia.issprofiler;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wrightia.amabr.util.Time;
import com.wrightia.profiler.tracer.AbstractInvocationProfiler;
import com.wrightia.wm.is.profiler.ServiceProfiler;

/**
 * A CLASSLOADER B2B package specification element. This class has static methods only. 
 *
 */
public final class licensing
{
	/** lazy initialization done at class loading, avoiding *ANY* synchronization 
 */
static final licensing _instance = new licensing();

/** clean package constructor
 */
static licensing _newInstance () { return new licensing(); }

/** Utility, casting input to this type.
 */
static licensing _cast (Object o) { return (licensing)o; }

/**
 * Provides informatiom about the current Service Profiler license (if any).
 *
 * @throws	com.wm.app.b2b.server.ServiceException
 *			A standard exception thrown by the service
 * @param 		data IData pipeline object.
 * @ispec 		inputs STRING(id) resetSVTTop "Reset Service Volume Top"
 * @ispec 		outputs RECORD LicenseInfo
 * 					[out] STRING(id) 	customerName "Customer name to which this key was created"
 * 					[out] STRING(id) 	isExpirable "Is this a expirable key?"
 * 					[out] STRING(id) 	expirationDate "Expiration date"
 * 					[out] STRING(id) 	isEvaluation "Is this an evaluation key?"
 * 					[out] STRING(id) 	licenseLevelName "Privilege level name"
 * 					[out] STRING(id) 	statusMessage "Status: 'OK' or error message"
 * 					[out] STRING(id) 	isUrgent "Is the expirable key soon to expire? (less than 10 days for production keys or 8 days for evaluation keys)"
 * 					[out] STRING(id) 	isWarning "Is the expirable key to soon to expire? (less than 21 days for production keys, always for evaluation keys)"
 * 					[out] STRING(id) 	daysToExpiration "How many days to expiration date?"
 * 					[out] STRING(id) 	licensedServiceVolume "Licensed service volume"
 * 					[out] STRING(id) 	serviceNodesTopCount "Service nodes top count"
 * 					[out] STRING(id) 	isVolumeBreached "Is volume breached?"
 * 					[out] STRING(id) 	isUnlimitedServiceVolume "Is unlimited volume?"
 * 					[out] STRING(id) 	isValid "Is valid key"
 */
public static final void getLicenseInfo (IData data)
    throws ServiceException
{
	// BEGIN MODIFY user implementation code
	IDataCursor cursor = data.getCursor();

	boolean resetSVTTop = IDataUtil.getBoolean( cursor, "resetSVTTop");

	IData licenseInfoData = IDataFactory.create();
	IDataCursor licenseInfoCursor = licenseInfoData.getCursor();

	boolean ok = false;
	boolean unlimitedVolume = false;
	String statusMessage = "Internal Error";

	try

	{
		AbstractInvocationProfiler.LicenseInfo licenseInfo = ServiceProfiler.getLicenseInfo();
		if( null != licenseInfo)
		{
			if( licenseInfo.isValid())
			{
				if( true == resetSVTTop)
				{
					licenseInfo.resetAccountableNodeTopCount();
				}
				IDataUtil.put( licenseInfoCursor, "customerName", licenseInfo.getCustomerName().trim());
				IDataUtil.put( licenseInfoCursor, "isExpirable", new Boolean( licenseInfo.isExpirable()));
				IDataUtil.put( licenseInfoCursor, "expirationDate", licenseInfo.getExpirationDate());
				IDataUtil.put( licenseInfoCursor, "isEvaluation", new Boolean( licenseInfo.isEvaluation()));
				statusMessage = "OK";
	
				String levelName = "Invalid Level!";
				if( licenseInfo.isStandardLevel())
				{
					levelName = "Standard";
				}
				else if( licenseInfo.isEnterpriseLevel())
				{
					levelName = "Enterprise"; 
				}
	
				if( licenseInfo.isExpirable())
				{
					int days = new Time().add( licenseInfo.getExpirationDate().getTime() - System.currentTimeMillis()).get( 1);
					IDataUtil.put( licenseInfoCursor, "daysToExpiration", new Integer( days));
	
					int tresholdWarning = 0;
					int tresholdUrgent = 0;
					boolean isFirstWarning;
					boolean isUrgent;
	
					if( licenseInfo.isEvaluation())
					{
						isFirstWarning = true;
						isUrgent = days < 8;
					}
					else // Production key
					{
						isFirstWarning = days < 21;
						isUrgent = days < 10;
					}
	
					IDataUtil.put( licenseInfoCursor, "isWarning", new Boolean( isFirstWarning));
					IDataUtil.put( licenseInfoCursor, "isUrgent", new Boolean( isUrgent));
					
				}
				IDataUtil.put( licenseInfoCursor, "licenseLevelName", levelName);
				unlimitedVolume = licenseInfo.isUnlimitedServiceVolume();
				if( !unlimitedVolume)
				{
					IDataUtil.put( licenseInfoCursor, "licensedServiceVolume", new Long( licenseInfo.getServicesVolume()));
					IDataUtil.put( licenseInfoCursor, "serviceNodesTopCount", new Long( licenseInfo.getAccountableNodeTopCount()));
	
					if( licenseInfo.getAccountableNodeTopCount() > licenseInfo.getServicesVolume())
						IDataUtil.put( licenseInfoCursor, "isVolumeBreached", new Boolean( true));
				}
			}
			else
			{
				admin.VoiderHelper voiderHelper = admin.getVoiderHelper();
				if( (voiderHelper.isActivated() && voiderHelper.isEffective()))
				{
					statusMessage = "Service Profiler intentionally prevented from loading.";
				}
				else
				{
					statusMessage = licenseInfo.getErrorStatus().getMessage();
				}
			}
			ok = licenseInfo.isValid();
		}
	}
	catch( Exception e)
	{	
		throw new ServiceException( e.getMessage());
	}
	finally
	{
		IDataUtil.put( licenseInfoCursor, "isValid", new Boolean( ok));
		IDataUtil.put( licenseInfoCursor, "isUnlimitedServiceVolume", new Boolean( unlimitedVolume));
		IDataUtil.put( licenseInfoCursor, "statusMessage", statusMessage);
		licenseInfoCursor.destroy();

		IDataUtil.put( cursor, "LicenseInfo", licenseInfoData);
		cursor.destroy();
	}

	// END MODIFY user implementation code
}

/**
 * Installs a new license key
 *
 * @throws	com.wm.app.b2b.server.ServiceException
 *			A standard exception thrown by the service
 * @param 		data IData pipeline object.
 * @ispec 		inputs STRING(id) key "License key"
 * @sigbegin
 * [in] 
 * 		
 * 		inputs STRING(id) key "License key"
 * [out] 
 * @sigend 
 */
public static final void setLicenseKey (IData data)
    throws ServiceException
{
	// BEGIN MODIFY user implementation code
	IDataCursor cursor = data.getCursor();

	try
	{
		ServiceProfiler.setLicenseKey( IDataUtil.getString( cursor, "key"));
	}
	catch( Exception e)
	{
		throw new ServiceException( e.getMessage());
	}
	finally
	{
		cursor.destroy();
	}

	// END MODIFY user implementation code
}

}
