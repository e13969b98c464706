package com.wrightia.wm.is.util;

import com.wm.app.b2b.server.ServiceEntry;
import com.wm.app.b2b.server.ServiceException;

public class ServiceInfo
{
	/**
	 * @param name the service's full name, "folder:name"
	 * @return the host's type of the service, e.g. "java"
	 * @throws ServiceException when the host knows no such service
	 */
	public static String getServiceType( String name) throws ServiceException
	{
		ServiceEntry entry = null == name ? null : ServiceEntry.find( name);
		if (null == entry)
			throw new ServiceException( "Service '" + name + "' not found.");
		return entry.getType();
	}
}
