// Stand-in for Integration Server: our own code, not part of the package (see DESIGN.md, "The stand-in host").
package com.wm.app.b2b.server;

/**
 * Told of every invocation on the invoking thread: begin once the service is current,
 * end once it returned or threw (while it is still current).
 */
public interface InvokeHook
{
	void invokeBegin( ServiceEntry service);

	void invokeEnd( ServiceEntry service, boolean failed);
}
