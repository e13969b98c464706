/*
 * Tests the per-service view, which sums each service's calls over every call path it appears on,
 * and the report and time-format services that turn the view into text. The static builders make
 * synthetic snapshots with known numbers and are imported by TreeViewTest, so their signatures are
 * shared. The assertions trace those numbers: a node's own time is its time minus its children's,
 * and grand totals add each service's sums.
 */
package wia.tests;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.*;

public class ViewPerServiceTest extends HostTest
{
	/** A typed invocation as data.snapshot:toDocument makes it; times in ms, CPU given in ms. */
	static IData inv( String pkg, String name, long calls, long elapsed, long cpu, long min, long max, IData... children)
	{
		// CPU and the min/max CPU are given in ms and stored as nanoseconds, so cpu 25 becomes
		// 25000000. The min and max elapsed values double as min and max CPU.
		IData inv = pipeline( "PackageName", pkg, "ServiceName", name, "CallCount", calls, "ExceptionCount", 0L,
			"ElapsedMillis", elapsed, "CPUNanos", cpu * 1000000, "MinElapsedMillis", min, "MaxElapsedMillis", max,
			"MinCPUNanos", min * 1000000, "MaxCPUNanos", max * 1000000);
		// Leaf invocations get no ChildInvocations key at all rather than an empty array.
		if( children.length > 0)
		{
			IDataCursor cursor = inv.getCursor();
			IDataUtil.put( cursor, "ChildInvocations", children);
			cursor.destroy();
		}
		return inv;
	}

	static IData snapshot( IData... roots)
	{
		// Fixed sample key, server name, begin and end times 60000 ms apart, and a thread count of
		// 3 around the given roots.
		return pipeline( "SampleKey", "K1", "ServerName", "srv", "SampleBeginTime", new Date( 1275350400000L),
			"SampleEndTime", new Date( 1275350460000L), "MaxThreadCount", 3, "RootInvocations", roots);
	}

	/** A: 2 calls, B: 2 + 1 calls on two call paths, C: 1 + 3 calls; C's CPU time exceeds its elapsed time. */
	static IData abc()
	{
		return snapshot(
			inv( "P1", "wia.issprofiler.about:getInfo", 2, 100, 60, 40, 60,
				inv( "P1", "x.y:b", 2, 30, 25, 10, 20, inv( "P2", "[unlicensed]", 1, 10, 12, 10, 10))),
			inv( "P1", "x.y:b", 1, 50, 40, 50, 50, inv( "P2", "[unlicensed]", 3, 20, 25, 5, 8)));
	}

	/**
	 * Linear search by ServiceName; returns null when the service is absent, which tests use to
	 * show it was filtered out.
	 */
	static IData byName( Object list, String name)
	{
		for( Object item : (Object[])list)
		{
			if( name.equals( get( item, "ServiceName")))
				return (IData)item;
		}
		return null;
	}

	static IData view( Object... keyValues) throws Exception
	{
		// Builds the viewPerService input pipeline from alternating keys and values.
		return invoke( "wia.pub.issprofiler.analyze:viewPerService", pipeline( keyValues));
	}

	@Test
	public void perServiceViewSumsARecordedServiceOverItsCallPaths() throws Exception
	{
		// The recording yields four distinct services, and getSolutionInfo, reached on two paths,
		// counts 2 calls. setAsReport renders counts as strings and adds the service type.
		IData snap = record( () -> {
			invoke( "wia.issprofiler.admin:registerSolution");
			invoke( "wia.issprofiler.satelliteTools.implementers:getDocumentList", "serviceNames", "wia.issprofiler.admin:getSolutionInfo");
		});
		IData view = (IData)get( view( "source", snap), "targetView");
		IData report = (IData)get( invoke( "wia.pub.issprofiler.ui.viewPerService:setAsReport", "source", view, "dateFormatMask", "yyyy"), "targetView");
		assertEquals( 4, ((Object[])get( report, "ServiceAccumulators")).length);
		IData info = byName( get( report, "ServiceAccumulators"), "wia.issprofiler.admin:getSolutionInfo");
		assertEquals( "2", get( info, "CallCount"));
		assertEquals( "java", get( info, "ServiceType"));
		assertNotNull( get( report, "GrandTotals/WithChildrenElapsedTime"));
		assertEquals( get( snap, "SampleKey"), get( report, "SampleKey"));
	}

	@Test
	public void ownAndWithChildrenTimesCountsAndMinMaxPerServiceWithGrandTotals() throws Exception
	{
		// From abc: getInfo owns 100 - 30 = 70 ms and 60 - 25 = 35 ms of CPU. x.y:b owns (30 - 10)
		// + (50 - 20) = 50 ms and (25 - 12) + (40 - 25) = 28 ms of CPU, and [unlicensed] counts 1
		// + 3 calls. Grand totals add each service's sums, so with-children time is 100 + 80 + 30
		// = 210 ms, more than the roots' 150.
		IData view = (IData)get( view( "source", abc()), "targetView");
		IData a = byName( get( view, "ServiceAccumulators"), "wia.issprofiler.about:getInfo");
		IData b = byName( get( view, "ServiceAccumulators"), "x.y:b");
		IData c = byName( get( view, "ServiceAccumulators"), "[unlicensed]");
		assertEquals( 3, ((Object[])get( view, "ServiceAccumulators")).length);
		assertEquals( new Long( 70), get( a, "OwnElapsedMillis"));
		assertEquals( new Long( 100), get( a, "WithChildrenElapsedMillis"));
		assertEquals( new Long( 35000000), get( a, "OwnCPUNanos"));
		assertEquals( new Long( 3), get( b, "CallCount"));
		assertEquals( new Long( 50), get( b, "OwnElapsedMillis"));
		assertEquals( new Long( 80), get( b, "WithChildrenElapsedMillis"));
		assertEquals( new Long( 28000000), get( b, "OwnCPUNanos"));
		assertEquals( new Long( 65000000), get( b, "WithChildrenCPUNanos"));
		assertEquals( new Long( 10), get( b, "WithChildrenElapsedMillisMin"));
		assertEquals( new Long( 50), get( b, "WithChildrenElapsedMillisMax"));
		assertEquals( new Long( 4), get( c, "CallCount"));
		// Min and max come from the smallest and largest per-path values, 5 and 10 ms of CPU.
		assertEquals( new Long( 5000000), get( c, "WithChildrenCPUNanosMin"));
		assertEquals( new Long( 10000000), get( c, "WithChildrenCPUNanosMax"));
		assertEquals( new Long( 150), get( view, "GrandTotals/OwnElapsedMillis"));
		assertEquals( new Long( 210), get( view, "GrandTotals/WithChildrenElapsedMillis"));
		assertEquals( new Long( 100000000), get( view, "GrandTotals/OwnCPUNanos"));
		assertEquals( new Long( 162000000), get( view, "GrandTotals/WithChildrenCPUNanos"));
	}

	@Test
	public void minElapsedTimePatternsAndAveragesSelectServices() throws Exception
	{
		// A 60 ms minimum keeps only getInfo (own 70 ms, against 50 and 30), and the grand totals
		// shrink to its values. Excluding package P2 drops [unlicensed], leaving 70 + 50 = 120.
		IData view = (IData)get( view( "source", abc(), "minElapsedTime", "0.060"), "targetView");
		assertEquals( 1, ((Object[])get( view, "ServiceAccumulators")).length);
		assertEquals( new Long( 70), get( view, "GrandTotals/OwnElapsedMillis"));
		assertEquals( new Long( 100), get( view, "GrandTotals/WithChildrenElapsedMillis"));
		view = (IData)get( view( "source", abc(), "patternList", new IData[] { pipeline( "pattern", "^P2")}), "targetView");
		assertNull( byName( get( view, "ServiceAccumulators"), "[unlicensed]"));
		assertEquals( new Long( 120), get( view, "GrandTotals/OwnElapsedMillis"));
		// Per-call averages meet the 20 ms minimum: getInfo's 70 / 2 = 35 passes, while x.y:b's 50
		// / 3 and [unlicensed]'s 30 / 4 do not.
		view = (IData)get( view( "source", abc(), "minElapsedTime", "0.020", "isAverageTimes", "true"), "targetView");
		IData a = (IData)get( view, "ServiceAccumulators/0");
		assertEquals( 1, ((Object[])get( view, "ServiceAccumulators")).length);
		assertEquals( new Long( 35), get( a, "OwnElapsedMillis"));
		assertEquals( new Long( 50), get( a, "WithChildrenElapsedMillis"));
		assertEquals( new Long( 17500000), get( a, "OwnCPUNanos"));
		// A malformed time is reported and the filter is skipped, so all three services remain.
		IData p = view( "source", abc(), "minElapsedTime", "1:75");
		assertTrue( ((String)get( p, "validationMessage")).contains( "'1:75'"));
		assertEquals( 3, ((Object[])get( p, "targetView/ServiceAccumulators")).length);
	}

	@Test
	public void reportTrimsTimesRaisesElapsedToCpuAndNamesTypes() throws Exception
	{
		IData view = (IData)get( view( "source", abc()), "targetView");
		IData report = (IData)get( invoke( "wia.pub.issprofiler.ui.viewPerService:setAsReport", "source", view, "dateFormatMask", "yyyy"), "targetView");
		IData a = byName( get( report, "ServiceAccumulators"), "wia.issprofiler.about:getInfo");
		IData b = byName( get( report, "ServiceAccumulators"), "x.y:b");
		IData c = byName( get( report, "ServiceAccumulators"), "[unlicensed]");
		assertEquals( "2010", get( report, "SampleBeginTime"));
		assertEquals( "3", get( report, "MaxThreadCount"));
		assertEquals( "0.070", get( a, "OwnElapsedTime"));
		assertEquals( "0.035", get( a, "OwnSpentTime"));
		assertEquals( "0.100", get( a, "WithChildrenElapsedTime"));
		assertEquals( "0.060", get( a, "WithChildrenSpentTimeMax"));
		assertEquals( "0.010", get( b, "WithChildrenElapsedTimeMin"));
		assertEquals( "0.050", get( b, "WithChildrenElapsedTimeMax"));
		assertEquals( "0.037", get( c, "OwnElapsedTime"));
		assertEquals( "0.037", get( c, "WithChildrenElapsedTime"));
		assertEquals( "java", get( a, "ServiceType"));
		assertEquals( "warning", get( b, "ServiceType"));
		assertEquals( "unlicensed", get( c, "ServiceType"));
		assertEquals( "0.150", get( report, "GrandTotals/OwnElapsedTime"));
		assertEquals( "0.100", get( report, "GrandTotals/OwnSpentTime"));
		assertEquals( "0.210", get( report, "GrandTotals/WithChildrenElapsedTime"));
		assertEquals( "0.162", get( report, "GrandTotals/WithChildrenSpentTime"));
	}

	@Test
	public void refreshTimeFormatTrimsTimesAndRejectsBadOnes() throws Exception
	{
		// Output drops leading zero fields and pads milliseconds to three digits. A plain number
		// counts as seconds, so 3600 becomes one hour; a blank comes back unchanged; and 75 in the
		// seconds field is rejected with the value quoted.
		String service = "wia.pub.issprofiler.ui.viewPerService:refreshTimeFormat";
		assertEquals( "1:05.500", get( invoke( service, "timeValue", "0 00:01:05.5"), "timeValue"));
		assertEquals( "1:00:00.000", get( invoke( service, "timeValue", "3600"), "timeValue"));
		assertEquals( "1 00:00:00.002", get( invoke( service, "timeValue", "1 0:0:0.002"), "timeValue"));
		assertEquals( " ", get( invoke( service, "timeValue", " "), "timeValue"));
		try
		{
			invoke( service, "timeValue", "1:75");
			fail();
		}
		catch( ServiceException e)
		{
			assertTrue( e.getMessage().contains( "1:75"));
		}
	}
}
