/*
 * Checks through the host that the about service reports version 1.0 with its major and minor
 * numbers, and that licensing reports no valid licence. Any key given to setLicenseKey is refused
 * with a ServiceException, and afterwards the licence still reads as invalid.
 */
package wia.tests;

import com.wm.data.IData;

import org.junit.Test;

import static org.junit.Assert.*;

public class AboutLicensingTest extends HostTest
{
	@Test
	public void versionComesFromTheManifest() throws Exception
	{
		IData info = invoke( "wia.issprofiler.about:getInfo");
		assertEquals( "1.0", get( info, "version"));
		assertEquals( new Integer( 1), get( info, "version_major"));
		assertEquals( new Integer( 0), get( info, "version_minor"));
	}

	@Test
	public void licenceIsNotValidAndEveryKeyIsRefused() throws Exception
	{
		IData info = (IData)get( invoke( "wia.issprofiler.licensing:getLicenseInfo"), "LicenseInfo");
		assertEquals( Boolean.FALSE, get( info, "isValid"));
		assertEquals( "No valid license key is installed.", get( info, "statusMessage"));
		try
		{
			invoke( "wia.issprofiler.licensing:setLicenseKey", "key", "ABCD-1234");
			fail( "a key was accepted");
		}
		catch( com.wm.app.b2b.server.ServiceException e)
		{
			assertEquals( "The license key is not valid.", e.getMessage());
		}
		// Reading the licence again after the refusal shows that the refused key left the
		// licensing state as it was.
		assertEquals( Boolean.FALSE, get( invoke( "wia.issprofiler.licensing:getLicenseInfo"), "LicenseInfo/isValid"));
	}
}
