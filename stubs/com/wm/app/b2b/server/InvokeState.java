// Stand-in for Integration Server: our own code, not part of the package (see DESIGN.md, "The stand-in host").
package com.wm.app.b2b.server;

public class InvokeState
{
	/** The service the calling thread is running, null outside a service. */
	public static ServiceEntry getCurrentService()
	{
		return Service.getServiceEntry();
	}
}
