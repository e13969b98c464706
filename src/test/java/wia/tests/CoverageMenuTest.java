/*
 * Drives the profiler's code-coverage, menu-filtering, satellite-tool and service-type services
 * through HostTest's invoke and checks the pipelines they return. Coverage data is either recorded
 * live with record and passed to analyze:codeCoverage, or built by hand with pipeline. In both
 * cases it then goes to ui.codeCoverage:setAsReport, which turns numbers, flags and dates into
 * text, and to formatServicesUsage through usage. Values are read back with get paths such as
 * "PackagesCoverage/0/UsedPercentage", where a numeric step indexes an array. menu() builds a new
 * tree for every call, so each filterMetadata call starts from the same input.
 */
package wia.tests;

import com.wm.data.IData;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.*;

public class CoverageMenuTest extends HostTest
{
	/**
	 * Returns the first element of the array whose "Name" value equals name, or null when none
	 * does; name must not be null because equals is called on it.
	 */
	private static IData byName( Object list, String name)
	{
		for( Object item : (Object[])list)
		{
			if( name.equals( get( item, "Name")))
				return (IData)item;
		}
		return null;
	}

	/**
	 * Passes one package coverage document and a usage type ("any", "used" or "unused" in these
	 * tests) to formatServicesUsage and returns the whole output pipeline, whose ServicesUsage
	 * array the tests inspect.
	 */
	private static IData usage( IData coverage, String usageType) throws Exception
	{
		return invoke( "wia.pub.issprofiler.ui.codeCoverage:formatServicesUsage", "PackageCoverage", coverage, "usageType", usageType);
	}

	/**
	 * Four sections for filterMetadata: "dev" has three submenus gated by an ACL or by
	 * allowNotLoaded, and the other three are gated by an existing ACL, an unknown ACL and no ACL
	 * at all.
	 */
	private static IData menu()
	{
		return pipeline( "Sections", new IData[] {
			pipeline( "text", "dev", "allowedACL", "Developers", "Submenus", new IData[] {
				pipeline( "text", "admin", "allowedACL", "Administrators", "url", "a.dsp"),
				pipeline( "text", "internal", "allowedACL", "Internal", "url", "b.dsp"),
				pipeline( "text", "always", "allowNotLoaded", Boolean.TRUE, "url", "c.dsp")}),
			pipeline( "text", "internal", "allowedACL", "Internal"),
			pipeline( "text", "unknown", "allowedACL", "NoSuchAcl"),
			pipeline( "text", "open")});
	}

	@Test
	public void satelliteToolsListTheInfoOfWorkingToolsAndLogTheOthers() throws Exception
	{
		String service = "wia.issprofiler.satelliteTools.implementers:getDocumentList";
		// Standard error is swapped for an in-memory autoflushing stream so the messages the
		// service prints about unusable tools can be searched afterwards; the finally block
		// restores the original stream even when invoke throws.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		IData p;
		System.setErr( new PrintStream( log, true));
		try
		{
			// Three names: one that does not exist, one expected to yield the single InfoList
			// entry, and one whose lookup produces the "Package 'null' not found." log line.
			p = invoke( service, "serviceNames", new String[] { "no.such:service", "wia.issprofiler.admin:getSolutionInfo", "wia.util.list:packageServices"});
		}
		finally
		{
			System.setErr( err);
		}
		assertEquals( 1, ((Object[])get( p, "InfoList")).length);
		assertEquals( "Service Profiler", get( p, "InfoList/0/text"));
		assertEquals( "/WiaServiceProfiler", get( p, "InfoList/0/url"));
		assertEquals( "_issprofiler", get( p, "InfoList/0/target"));
		assertNull( get( p, "InfoList/0/name"));
		assertTrue( log.toString().contains( "Service not found: no.such:service"));
		assertTrue( log.toString().contains( "Package 'null' not found."));
		// When only the unknown service is given, InfoList is absent rather than an empty array.
		assertNull( get( invoke( service, "serviceNames", new String[] { "no.such:service"}), "InfoList"));
	}

	@Test
	public void codeCoverageListsUsedAndUnusedServicesPerPackage() throws Exception
	{
		// record starts the profiler, runs these calls and returns the enriched snapshot, so the
		// coverage below sees registerSolution, the getSolutionInfo it leads to, and
		// packageServices.
		IData snap = record( () -> {
			invoke( "wia.issprofiler.admin:registerSolution");
			invoke( "wia.util.list:packageServices", "package", "WiaUtil");
		});
		IData view = (IData)get( invoke( "wia.pub.issprofiler.analyze:codeCoverage", "source", snap,
			"packageNames", new String[] { "WiaServiceProfiler", "WiaUtil"}), "targetView");
		IData util = byName( get( view, "PackagesCoverage"), "WiaUtil");
		IData wsp = byName( get( view, "PackagesCoverage"), "WiaServiceProfiler");
		assertEquals( Arrays.asList( "wia.util.list:packageServices"), Arrays.asList( (String[])get( util, "UsedServicesList")));
		assertEquals( 0, ((String[])get( util, "UnusedServicesList")).length);
		// WiaUtil has one service and it was used, so its share is 1/1 = 100, still held as a
		// Float before setAsReport.
		assertEquals( new Float( 100), get( util, "UsedPercentage"));
		assertEquals( Arrays.asList( "wia.issprofiler.admin:registerSolution", "wia.issprofiler.admin:getSolutionInfo"),
			Arrays.asList( (String[])get( wsp, "UsedServicesList")));
		String[] unused = (String[])get( wsp, "UnusedServicesList");
		assertTrue( Arrays.asList( unused).contains( "wia.issprofiler.admin:start"));
		assertFalse( Arrays.asList( unused).contains( "wia.issprofiler.admin:registerSolution"));
		// The count is the two used services plus every unused one, and the share is 2/count*100;
		// for example, 18 unused services give a count of 20 and a share of 10.0.
		assertEquals( new Integer( unused.length + 2), get( wsp, "ServiceCount"));
		assertEquals( 200f / (unused.length + 2), ((Float)get( wsp, "UsedPercentage")).floatValue(), 0.001f);
		// setAsReport formats the numeric fields as text: 100f becomes "100", the integer count 1
		// becomes "1", and the zero unused share becomes "0".
		IData report = (IData)get( invoke( "wia.pub.issprofiler.ui.codeCoverage:setAsReport", "source", view, "dateFormatMask", "yyyy"), "targetView");
		util = byName( get( report, "PackagesCoverage"), "WiaUtil");
		assertEquals( "100", get( util, "UsedPercentage"));
		assertEquals( "0", get( util, "UnusedPercentage"));
		assertEquals( "1", get( util, "ServiceCount"));
		// The formatted document still works as formatServicesUsage input; with type "any" its
		// single used service is at index 0.
		assertEquals( "wia.util.list:packageServices", get( usage( util, "any"), "ServicesUsage/0/serviceName"));
	}

	@Test
	public void coverageReportRoundsPercentagesAndListsUsageByType() throws Exception
	{
		// A package with one used and two unused services, whose float shares must round to one
		// decimal place, and an empty package marked by -1 shares and HasServices false.
		IData p = pipeline( "Name", "P", "HasServices", Boolean.TRUE, "ServiceCount", 3, "UsedServicesList", new String[] { "a"},
			"UnusedServicesList", new String[] { "b", "c"}, "UsedPercentage", 33.333332f, "UnusedPercentage", 66.66667f);
		IData e = pipeline( "Name", "E", "HasServices", Boolean.FALSE, "ServiceCount", 0, "UsedServicesList", new String[0],
			"UnusedServicesList", new String[0], "UsedPercentage", -1f, "UnusedPercentage", -1f);
		// Both sample times are the same Date; with the mask "yyyy", setAsReport renders only its
		// year.
		IData source = pipeline( "SampleBeginTime", new Date( 1275350400000L), "SampleEndTime", new Date( 1275350400000L),
			"PackagesCoverage", new IData[] { p, e});
		IData report = (IData)get( invoke( "wia.pub.issprofiler.ui.codeCoverage:setAsReport", "source", source, "dateFormatMask", "yyyy"), "targetView");
		assertEquals( "2010", get( report, "SampleBeginTime"));
		// 33.333332 rounds to "33.3" and 66.66667 rounds to "66.7", while the -1 marker of the
		// empty package stays "-1".
		assertEquals( "33.3", get( report, "PackagesCoverage/0/UsedPercentage"));
		assertEquals( "66.7", get( report, "PackagesCoverage/0/UnusedPercentage"));
		assertEquals( "3", get( report, "PackagesCoverage/0/ServiceCount"));
		assertEquals( "-1", get( report, "PackagesCoverage/1/UsedPercentage"));
		assertEquals( "false", get( report, "PackagesCoverage/1/HasServices"));
		// For "any", used services come first, then the unused ones in their given order: a
		// (used), then b and c (unused), so index 2 is c. "used" keeps only a, and "unused" keeps
		// b and c, starting with b.
		Object[] any = (Object[])get( usage( p, "any"), "ServicesUsage");
		assertEquals( 3, any.length);
		assertEquals( "a", get( any[0], "serviceName"));
		assertEquals( Boolean.TRUE, get( any[0], "hasBeenUsed"));
		assertEquals( "c", get( any[2], "serviceName"));
		assertEquals( Boolean.FALSE, get( any[2], "hasBeenUsed"));
		assertEquals( 1, ((Object[])get( usage( p, "used"), "ServicesUsage")).length);
		Object[] unused = (Object[])get( usage( p, "unused"), "ServicesUsage");
		assertEquals( 2, unused.length);
		assertEquals( "b", get( unused[0], "serviceName"));
	}

	@Test
	public void menuShowsWhatTheUsersAclsAllow() throws Exception
	{
		String service = "wia.pub.issprofiler.ui.main:filterMetadata";
		// With isLoaded false, the sections gated by "Internal" and the unknown "NoSuchAcl" are
		// dropped, as is the internal submenu, leaving dev and open. The admin submenu's url
		// becomes "nonedsp", while "always", marked allowNotLoaded, keeps c.dsp.
		IData p = invoke( service, "Metadata", menu(), "isLoaded", Boolean.FALSE);
		Object[] sections = (Object[])get( p, "Metadata/Sections");
		assertEquals( 2, sections.length);
		assertEquals( "dev", get( sections[0], "text"));
		assertEquals( "open", get( sections[1], "text"));
		assertEquals( 2, ((Object[])get( sections[0], "Submenus")).length);
		assertEquals( "admin", get( sections[0], "Submenus/0/text"));
		assertEquals( "nonedsp", get( sections[0], "Submenus/0/url"));
		assertEquals( "always", get( sections[0], "Submenus/1/text"));
		assertEquals( "c.dsp", get( sections[0], "Submenus/1/url"));
		// With isLoaded true the admin submenu keeps its own url, and with isLoaded absent it gets
		// "nonedsp", just as with false.
		assertEquals( "a.dsp", get( invoke( service, "Metadata", menu(), "isLoaded", Boolean.TRUE), "Metadata/Sections/0/Submenus/0/url"));
		assertEquals( "nonedsp", get( invoke( service, "Metadata", menu()), "Metadata/Sections/0/Submenus/0/url"));
	}

	@Test
	public void serviceTypeOfKnownAndUnknownServices() throws Exception
	{
		String service = "wia.pub.issprofiler.ui.util:getServiceType";
		// A known service reports its kind ("java" here) and no message; an unknown one reports
		// "warning" plus a message naming the service.
		IData p = invoke( service, "serviceName", "wia.issprofiler.about:getInfo");
		assertEquals( "java", get( p, "serviceType"));
		assertNull( get( p, "message"));
		p = invoke( service, "serviceName", "no.such:service");
		assertEquals( "warning", get( p, "serviceType"));
		assertEquals( "Service 'no.such:service' not found.", get( p, "message"));
	}
}
