// Stand-in for Integration Server: our own code, not part of the package (see DESIGN.md, "The stand-in host").
package com.wm.app.b2b.server;

/**
 * A service's failure. Made from another exception it keeps that one's message (its class name when it has none).
 */
public class ServiceException extends Exception
{
	public ServiceException( String message)
	{
		super( message);
	}

	public ServiceException( Throwable cause)
	{
		super( cause == null ? null : (cause.getMessage() != null ? cause.getMessage() : cause.toString()), cause);
	}
}
