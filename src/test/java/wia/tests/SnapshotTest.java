/*
 * Exercises the profiler's snapshot and thread-dump services end to end through helpers inherited
 * from HostTest. record yields the typed snapshot of the calls it wraps, and
 * whileAnotherThreadRuns keeps a second thread named "held" inside a service while its body runs.
 * get reads nested values by slash paths with numeric list indexes. The tests check the typed
 * documents, the XML streams and their reset, and the counters for exceptions, min/max times,
 * thread counts and sub-millisecond sums.
 */
package wia.tests;

import com.wm.data.IData;

import java.util.Date;

import com.wm.app.b2b.server.ServiceException;

import org.junit.Test;

import static org.junit.Assert.*;

public class SnapshotTest extends HostTest
{
	@Test
	public void snapshotDocumentHoldsTheTypedCallTree() throws Exception
	{
		// Both calls become separate roots in the order they ran. registerSolution's callees nest
		// under it two levels deep, down to getSolutionInfo, and each child names its caller in
		// CallingServiceName.
		IData target = record( new Calls() { public void run() throws Exception {
			invoke( "wia.issprofiler.admin:registerSolution");
			invoke( "wia.issprofiler.about:getInfo");
		}});
		assertTrue( get( target, "SampleBeginTime") instanceof Date);
		assertEquals( "WiaServiceProfiler", get( target, "RootInvocations/0/PackageName"));
		assertEquals( "wia.issprofiler.admin:registerSolution", get( target, "RootInvocations/0/ServiceName"));
		assertEquals( "java", get( target, "RootInvocations/0/ServiceType"));
		// CallCount is a Long, so an Integer 1 would not be equal under assertEquals.
		assertEquals( new Long( 1), get( target, "RootInvocations/0/CallCount"));
		assertEquals( "wm.server.ui:addSolution", get( target, "RootInvocations/0/ChildInvocations/0/ServiceName"));
		assertEquals( "wia.issprofiler.admin:registerSolution", get( target, "RootInvocations/0/ChildInvocations/0/CallingServiceName"));
		assertEquals( "wia.issprofiler.admin:getSolutionInfo", get( target, "RootInvocations/0/ChildInvocations/0/ChildInvocations/0/ServiceName"));
		assertEquals( "wia.issprofiler.about:getInfo", get( target, "RootInvocations/1/ServiceName"));
	}

	@Test
	public void threadDumpDocumentShowsBothThreadsWithTheirStacks() throws Exception
	{
		// The dump lists exactly two running threads: the test thread, and the held one waiting
		// three services deep, whose stack is ordered outermost first.
		invoke( "wia.issprofiler.admin:start");
		whileAnotherThreadRuns( new Calls() { public void run() throws Exception {
			IData dump = threadDump();
			IData[] threads = (IData[])get( dump, "RunningThreads");
			assertEquals( 2, threads.length);
			// The two threads may come back in either order, so the held one is picked by Name
			// rather than by index.
			IData held = "held".equals( get( threads[0], "Name")) ? threads[0] : threads[1];
			assertEquals( "wia.issprofiler.admin:registerSolution", get( held, "CallStack/0/ServiceName"));
			assertEquals( "wm.server.ui:addSolution", get( held, "CallStack/1/ServiceName"));
			assertEquals( "wia.issprofiler.admin:getSolutionInfo", get( held, "CallStack/2/ServiceName"));
			assertEquals( "WAITING", get( held, "ThreadInfo/State"));
		}});
	}

	/**
	 * Two calls of one service merge into a single invocation element with call-count 2, and its
	 * callee is likewise counted twice under its calling-service. Services are written as
	 * package/service.
	 */
	@Test
	public void snapshotStreamCountsTheCallsAndResetEmptiesTheNext() throws Exception
	{
		invoke( "wia.issprofiler.admin:start");
		invoke( "wia.issprofiler.admin:registerSolution");
		invoke( "wia.issprofiler.admin:registerSolution");
		// The encoding input is echoed in the XML declaration. reset as a Boolean still returns
		// the current counts, but the stream after it lacks registerSolution.
		String xml = text( invoke( "wia.issprofiler.api:getSnapshotStream", "reset", Boolean.TRUE, "encoding", "ISO-8859-1"), "$filestream");
		assertTrue( xml, xml.startsWith( "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"));
		assertTrue( xml, xml.contains( "<invocation service=\"WiaServiceProfiler/wia.issprofiler.admin:registerSolution\" call-count=\"2\" exception-count=\"0\""));
		assertTrue( xml, xml.contains( "<invocation service=\"WmRoot/wm.server.ui:addSolution\" calling-service=\"WiaServiceProfiler/wia.issprofiler.admin:registerSolution\" call-count=\"2\""));
		String next = text( invoke( "wia.issprofiler.api:getSnapshotStream"), "$filestream");
		assertFalse( next, next.contains( "registerSolution"));
		// reset as the text a request hands in
		invoke( "wia.issprofiler.admin:registerSolution");
		invoke( "wia.issprofiler.api:getSnapshotStream", "reset", "true");
		next = text( invoke( "wia.issprofiler.api:getSnapshotStream"), "$filestream");
		assertFalse( next, next.contains( "registerSolution"));
	}

	/**
	 * The held thread's registerSolution stays running through the 50 ms sleep, and the direct
	 * call below is shorter, so the two calls split around 50 ms. The freeze:set calls overlap the
	 * held one, which makes two concurrent threads.
	 */
	@Test
	public void countsExceptionsMinMaxAndConcurrentThreads() throws Exception
	{
		IData target = record( new Calls() { public void run() throws Exception {
			whileAnotherThreadRuns( new Calls() { public void run() throws Exception {
				Thread.sleep( 50);
				for( int i = 0; i < 2; i++)
				{
					try
					{
						// freeze:set without 'frozen' must throw each time, and both failures
						// count as exceptions on one root invocation.
						invoke( "wia.issprofiler.data.freeze:set");
						fail( "freeze without 'frozen' passed");
					}
					catch( ServiceException e)
					{
						assertEquals( "Freeze setting cannot be 'null'.", e.getMessage());
					}
				}
			}});
			invoke( "wia.issprofiler.admin:registerSolution");
		}});
		assertEquals( new Integer( 2), get( target, "MaxThreadCount"));
		IData registered = (IData)get( target, "RootInvocations/1");
		assertEquals( "wia.issprofiler.admin:registerSolution", get( registered, "ServiceName"));
		assertEquals( new Long( 2), get( registered, "CallCount"));
		long min = ((Long)get( registered, "MinElapsedMillis")).longValue();
		long max = ((Long)get( registered, "MaxElapsedMillis")).longValue();
		assertTrue( min + " " + max, min < 50 && max >= 50);
		long elapsed = ((Long)get( registered, "ElapsedMillis")).longValue();
		// Elapsed sums both calls with their fractions, so it may exceed min plus max by one. For
		// example, 10.6 ms and 50.6 ms report min 10 and max 50 but a sum of 61.2, shown as 61.
		assertTrue( elapsed + " " + min + " " + max, elapsed == min + max || elapsed == min + max + 1);
		assertEquals( "wia.issprofiler.data.freeze:set", get( target, "RootInvocations/0/ServiceName"));
		assertEquals( new Long( 2), get( target, "RootInvocations/0/ExceptionCount"));
	}

	/**
	 * Each call takes well under a millisecond, so whole milliseconds per call would sink the
	 * total toward zero while CPU nanoseconds still add up. For example, 20000 calls of 0.3 ms
	 * reach 6000 ms only when fractions accumulate.
	 */
	@Test
	public void manyShortCallsKeepTheFractionsOfTheirElapsedTime() throws Exception
	{
		IData target = record( new Calls() { public void run() throws Exception {
			for( int i = 0; i < 20000; i++)
			{
				invoke( "wia.issprofiler.util:getFileExportSubfolder");
			}
		}});
		long elapsed = ((Long)get( target, "RootInvocations/0/ElapsedMillis")).longValue();
		// CPU nanoseconds become whole milliseconds, and elapsed may fall at most 10% below them:
		// 1000 ms of CPU needs at least 900 ms elapsed.
		long cpu = ((Long)get( target, "RootInvocations/0/CPUNanos")).longValue() / 1000000;
		assertTrue( elapsed + " ms elapsed against " + cpu + " ms of CPU", elapsed >= cpu * 9 / 10);
	}

	@Test
	public void threadDumpStreamHasJavaStackTracesOnlyWhenAsked() throws Exception
	{
		invoke( "wia.issprofiler.admin:start");
		whileAnotherThreadRuns( new Calls() { public void run() throws Exception {
			// Without the flag, the stream holds the threads and their service frames but no
			// thread-info element.
			String plain = text( invoke( "wia.issprofiler.api:getThreadDumpStream"), "$filestream");
			assertTrue( plain, plain.contains( "<running-thread thread-name=\"held\""));
			assertTrue( plain, plain.contains( "<frame service=\"WmRoot/wm.server.ui:addSolution\""));
			assertFalse( plain, plain.contains( "<thread-info"));
			// includeJavaStackTrace given as the text 'true' adds Java stack elements, where the
			// service shows up as class-name and method-name.
			String traced = text( invoke( "wia.issprofiler.api:getThreadDumpStream", "includeJavaStackTrace", "true"), "$filestream");
			assertTrue( traced, traced.contains( "<stack-element class-name=\"wia.issprofiler.admin\" method-name=\"registerSolution\""));
		}});
	}

	@Test
	public void unknownServiceGetsTheWarningType() throws Exception
	{
		IData p = invoke( "pub.xml:xmlStringToXMLNode", "xmldata", "<service-counters sample-key=\"K\" server-name=\"s:1\" sample-begin-time=\"2026-01-02 03:04:05.006\""
			+ " sample-end-time=\"2026-01-02 03:04:06.006\" sample-max-thread-count=\"1\"><invocation service=\"Gone/no.such:service\" call-count=\"1\""
			+ " exception-count=\"0\" elapsed-ms=\"5\" cpu-ns=\"7\" min-elapsed-ms=\"5\" max-elapsed-ms=\"5\" min-cpu-ns=\"7\" max-cpu-ns=\"7\"/></service-counters>");
		invoke( "pub.xml:xmlNodeToDocument", p);
		invoke( "wia.issprofiler.data.snapshot:enrichment", "snapshot", get( p, "document"));
		IData target = (IData)get( invoke( "wia.issprofiler.data.snapshot:toDocument", "source", get( p, "document")), "target");
		assertEquals( "Gone", get( target, "RootInvocations/0/PackageName"));
		assertEquals( "warning", get( target, "RootInvocations/0/ServiceType"));
		assertEquals( new Long( 5), get( target, "RootInvocations/0/ElapsedMillis"));
	}
}
