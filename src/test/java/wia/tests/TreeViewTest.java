/*
 * Checks the two tree pages built from profiler data: browseSnapshot over a recorded snapshot and
 * browseRunningServices over a thread dump. Each test turns its source into a view with an analyze
 * service, then has generateTreeScript emit JavaScript lines d.add(id, parentId, label, link,
 * text, ...) for one page. The detail services get only a node id, so they answer from the view
 * kept by the last script call. Node ids run over the whole tree, with node 0 as the server, so an
 * id is the same on every page.
 */
package wia.tests;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import org.junit.Test;

import static org.junit.Assert.*;
import static wia.tests.ViewPerServiceTest.*;

public class TreeViewTest extends HostTest
{
	/**
	 * Service-name prefixes of the two tree UIs; tests append the service name after the colon.
	 */
	private static final String BS = "wia.pub.issprofiler.ui.browseSnapshot:";
	private static final String BRS = "wia.pub.issprofiler.ui.browseRunningServices:";

	/**
	 * objectName is the JavaScript variable the script calls add on, and the URLs become node
	 * links such as srv.dsp?id=0 or thr.dsp?id=1. In these tests a null pageSize yields a single
	 * page.
	 */
	private static IData config( String pageSize)
	{
		return pipeline( "objectName", "d", "serverPageURL", "srv.dsp", "servicePageURL", "svc.dsp",
			"threadPageURL", "thr.dsp", "imagesFolder", "img/", "pageSize", pageSize);
	}

	/**
	 * Runs the analyze service named by kind, then renders its targetView with the matching UI
	 * prefix. The result carries script, pageCount and the paging flags.
	 */
	private static IData tree( String kind, IData source, String pageSize) throws Exception
	{
		IData view = (IData)get( invoke( "wia.pub.issprofiler.analyze:" + kind, "source", source), "targetView");
		String ui = "browseSnapshot".equals( kind) ? BS : BRS;
		return invoke( ui + "generateTreeScript", "source", view, "config", config( pageSize));
	}

	/**
	 * Asks for another page of the last generated tree. A page below 1 or past pageCount must
	 * raise a ServiceException naming the number.
	 */
	private static void assertBadPage( String ui, int page) throws Exception
	{
		try
		{
			invoke( ui + "generateTreeScript", "pageNumber", page);
			fail();
		}
		catch( ServiceException e)
		{
			assertTrue( e.getMessage().contains( "Invalid page number: " + page));
		}
	}

	/** The held thread's dump: its ThreadInfo names the other (running) thread as the owner of its lock. */
	private static IData dumpWithLockOwner() throws Exception
	{
		invoke( "wia.issprofiler.admin:start");
		// A one-element array holds the dump because the lambda may only assign through an
		// effectively final reference.
		IData[] dump = new IData[1];
		whileAnotherThreadRuns( () -> {
			// The sleep lets the held thread's services run at least 20 ms before the dump, which
			// the running-time check in the tree test relies on.
			Thread.sleep( 20);
			dump[0] = threadDump();
		});
		// The first thread gets the second thread's ThreadId as LockOwnerId, so the tree must link
		// the lock owner to another node.
		IDataCursor cursor = ((IData)get( dump[0], "RunningThreads/0/ThreadInfo")).getCursor();
		IDataUtil.put( cursor, "LockOwnerId", get( dump[0], "RunningThreads/1/ThreadInfo/ThreadId"));
		cursor.destroy();
		return dump[0];
	}

	@Test
	public void snapshotTreeShowsTheCallTreeAndNodeDetails() throws Exception
	{
		// Node 0 is the server, with parent -1, linking to srv.dsp and showing the sample key. The
		// recorded chain follows as nodes 1 to 3, each naming its parent id, with links built from
		// u1 plus the node id.
		IData snap = record( () -> invoke( "wia.issprofiler.admin:registerSolution"));
		IData p = tree( "browseSnapshot", snap, null);
		String script = (String)get( p, "script");
		assertTrue( script.contains( "d.add(0,-1,'localhost:5555','srv.dsp?id=0','" + get( snap, "SampleKey") + "',f1);"));
		assertTrue( script.contains( "d.add(1,0,'wia.issprofiler.admin:registerSolution',u1+1,'Called 1 time, taking "));
		assertTrue( script.contains( "d.add(3,2,'wia.issprofiler.admin:getSolutionInfo',u1+3,"));
		assertEquals( "1", get( p, "pageCount"));
		assertEquals( Boolean.FALSE, get( p, "isPaging"));
		// With no source, the detail services read the tree just generated; the mask formats the
		// end time, here down to the year.
		p = invoke( BS + "getServerFormattedDetails", "dateFormatMask", "yyyy");
		assertEquals( get( snap, "SampleKey"), get( p, "sk"));
		assertEquals( "localhost:5555", get( p, "sn"));
		assertEquals( new java.text.SimpleDateFormat( "yyyy").format( get( snap, "SampleEndTime")), get( p, "set"));
		// Node 3 is getSolutionInfo: its package, its call count as text and its calling service;
		// message stays null for a valid id.
		p = invoke( BS + "getServiceDetails", "id", "3");
		assertEquals( "WiaServiceProfiler", get( p, "pn"));
		assertEquals( "1", get( p, "cc"));
		assertEquals( "wm.server.ui:addSolution", get( p, "csn"));
		assertNull( get( p, "message"));
	}

	@Test
	public void snapshotViewFiltersRootsSplitsOwnTimesAndAverages() throws Exception
	{
		// Roots in package P1 match the pattern and are dropped, leaving z:c. With minElapsedTime
		// 0.060 only the first root stays, owning 100 - 30 = 70 ms; its child x.y:b keeps own time
		// 30 - 10 = 20 ms and own CPU 25 - 12 = 13 ms.
		IData c3 = inv( "P2", "z:c", 1, 5, 1, 5, 5);
		IData view = (IData)get( invoke( "wia.pub.issprofiler.analyze:browseSnapshot", "source", snapshot( (IData)get( abc(), "RootInvocations/0"),
			(IData)get( abc(), "RootInvocations/1"), c3), "patternList", new IData[] { pipeline( "pattern", "^P1")}), "targetView");
		assertEquals( 1, ((Object[])get( view, "RootInvocations")).length);
		assertEquals( "z:c", get( view, "RootInvocations/0/ServiceName"));
		view = (IData)get( invoke( "wia.pub.issprofiler.analyze:browseSnapshot", "source", abc(), "minElapsedTime", "0.060"), "targetView");
		assertEquals( 1, ((Object[])get( view, "RootInvocations")).length);
		assertEquals( new Long( 70), get( view, "RootInvocations/0/OwnElapsedMillis"));
		assertEquals( new Long( 20), get( view, "RootInvocations/0/ChildInvocations/0/OwnElapsedMillis"));
		assertEquals( new Long( 13000000), get( view, "RootInvocations/0/ChildInvocations/0/OwnCPUNanos"));
		// An unparsable minElapsedTime is reported in validationMessage and not applied, but
		// averaging still is: the first root's 100 ms, and 70 ms own, over 2 calls become 50 and
		// 35.
		IData p = invoke( "wia.pub.issprofiler.analyze:browseSnapshot", "source", abc(), "isAverageTimes", "true", "minElapsedTime", "x");
		assertTrue( ((String)get( p, "validationMessage")).contains( "'x'"));
		assertEquals( new Long( 50), get( p, "targetView/RootInvocations/0/WithChildrenElapsedMillis"));
		assertEquals( new Long( 35), get( p, "targetView/RootInvocations/0/OwnElapsedMillis"));
		// Renders the 0.060 view: x.y:b is node 2 under node 1, its text gives 2 calls and 30 ms
		// with children, and icWarning marks a service of unknown type.
		String script = (String)get( invoke( BS + "generateTreeScript", "source", view, "config", config( null)), "script");
		assertTrue( script.contains( "d.add(2,1,'x.y:b',u1+2,'Called 2 times, taking 0.030',f1,icWarning,icWarning, ov0);"));
		// Details are seconds as text: oce/ocs own elapsed and CPU, wce/wcs with children, and
		// wcemn/wcemx the 10 and 20 ms per-call bounds.
		p = invoke( BS + "getServiceDetails", "id", "2");
		assertEquals( "2", get( p, "cc"));
		assertEquals( "0.020", get( p, "oce"));
		assertEquals( "0.013", get( p, "ocs"));
		assertEquals( "0.030", get( p, "wce"));
		assertEquals( "0.025", get( p, "wcs"));
		assertEquals( "0.010", get( p, "wcemn"));
		assertEquals( "0.020", get( p, "wcemx"));
	}

	@Test
	public void snapshotTreePagesAndRejectsBadPagesAndIds() throws Exception
	{
		// Three roots with pageSize 2 fill three pages, one root each. Every page repeats server
		// node 0 and nodes keep their global ids, so getDocumentList is node 4 on page 2 and
		// getInfo is node 6 on page 3.
		IData snap = record( () -> {
			invoke( "wia.issprofiler.admin:registerSolution");
			invoke( "wia.issprofiler.satelliteTools.implementers:getDocumentList", "serviceNames", "wia.issprofiler.admin:getSolutionInfo");
			invoke( "wia.issprofiler.about:getInfo");
		});
		IData p = tree( "browseSnapshot", snap, "2");
		assertEquals( "3", get( p, "pageCount"));
		assertEquals( Boolean.TRUE, get( p, "isPaging"));
		assertEquals( Boolean.FALSE, get( p, "hasPreviousPage"));
		assertEquals( Boolean.TRUE, get( p, "hasNextPage"));
		assertTrue( ((String)get( p, "script")).contains( "d.add(3,2,'wia.issprofiler.admin:getSolutionInfo'"));
		assertFalse( ((String)get( p, "script")).contains( "getDocumentList"));
		// Later pages are asked for with pageNumber alone and reuse the view and config of the
		// first call.
		p = invoke( BS + "generateTreeScript", "pageNumber", 2);
		String script = (String)get( p, "script");
		assertTrue( script.contains( "d.add(0,-1,'localhost:5555'"));
		assertTrue( script.contains( "d.add(4,0,'wia.issprofiler.satelliteTools.implementers:getDocumentList'"));
		assertFalse( script.contains( "registerSolution"));
		assertFalse( script.contains( "about:getInfo"));
		assertEquals( "2", get( p, "pageNumber"));
		assertEquals( Boolean.TRUE, get( p, "hasPreviousPage"));
		assertEquals( Boolean.TRUE, get( p, "hasNextPage"));
		p = invoke( BS + "generateTreeScript", "pageNumber", 3);
		assertTrue( ((String)get( p, "script")).contains( "d.add(6,0,'wia.issprofiler.about:getInfo'"));
		assertEquals( Boolean.FALSE, get( p, "hasNextPage"));
		assertBadPage( BS, 4);
		assertBadPage( BS, 0);
		// Valid ids run from 1 to 6: 0 is the server node and 7 is past the last. Bad ids get a
		// message, not an exception, and the id text is trimmed before being quoted.
		assertEquals( "wm.server.ui:addSolution", get( invoke( BS + "getServiceDetails", "id", "3"), "csn"));
		assertEquals( "'id' out of range: '7'.", get( invoke( BS + "getServiceDetails", "id", "7"), "message"));
		assertEquals( "'id' out of range: '0'.", get( invoke( BS + "getServiceDetails", "id", "0"), "message"));
		assertEquals( "Invalid 'id' value: 'x'.", get( invoke( BS + "getServiceDetails", "id", " x "), "message"));
		assertEquals( "Missing mandatory parameter: 'id'.", get( invoke( BS + "getServiceDetails"), "message"));
	}

	@Test
	public void runningServicesTreeShowsThreadsStacksAndLockOwner() throws Exception
	{
		// Thread nodes link to thr.dsp and show waiting or running icons. Each thread's call stack
		// hangs under it outermost first, so held is node 1 with nodes 2 to 4 below it, and main
		// is node 5.
		IData dump = dumpWithLockOwner();
		String script = (String)get( tree( "browseRunningServices", dump, null), "script");
		assertTrue( script.contains( "d.add(1,0,'held','thr.dsp?id=1','',f1,icThreadWaiting,icThreadWaiting);"));
		assertTrue( script.contains( "d.add(3,2,'wm.server.ui:addSolution',u1+3,'Called 1 time, taking "));
		assertTrue( script.contains( "d.add(4,3,'wia.issprofiler.admin:getSolutionInfo',u1+4,"));
		assertTrue( script.contains( "d.add(5,0,'main','thr.dsp?id=5','',f1,icThreadRunning,icThreadRunning);"));
		assertTrue( script.contains( ",f1,icJava,icJava, ov12);"));
		IData p = invoke( BRS + "getServiceDetails", "id", "4");
		assertEquals( "wm.server.ui:addSolution", get( p, "csn"));
		assertNotNull( get( p, "re"));
		// re is how long the service has been running, as TimeFormat text; registerSolution at
		// node 2 has run through at least the 20 ms sleep.
		String running = (String)get( invoke( BRS + "getServiceDetails", "id", "2"), "re");
		assertTrue( running, new com.wrightia.amabr.util.TimeFormat().parse( running).getAsMilliseconds() >= 20);
		// getThreadInfo takes a thread node id. The lock owner set in dumpWithLockOwner resolves
		// to main's node 5 and the page it appears on, and Java stack lines come back as HTML.
		p = invoke( BRS + "getThreadInfo", "id", "1");
		assertEquals( "WAITING", get( p, "ThreadInfo/State"));
		assertTrue( ((String)get( p, "ThreadInfo/JavaStackTrace/0/html")).contains( "<span class=\"methodName\">"));
		assertEquals( new Integer( 5), get( p, "ThreadInfo/LockOwnerXRef/nodeId"));
		assertEquals( new Integer( 1), get( p, "ThreadInfo/LockOwnerXRef/pageNumber"));
		assertEquals( get( dump, "SampleKey"), get( invoke( BRS + "getServerFormattedDetails", "dateFormatMask", "yyyy"), "sk"));
	}

	@Test
	public void runningServicesTreePagesAndRejectsBadPagesAndIds() throws Exception
	{
		IData dump = dumpWithLockOwner();
		// With pageSize 3, held still shows on page 1. With 4, the two threads need two pages, so
		// main and its frames move to page 2, and the lock owner's page number follows.
		assertTrue( ((String)get( tree( "browseRunningServices", dump, "3"), "script")).contains( "'held'"));
		IData p = tree( "browseRunningServices", dump, "4");
		assertEquals( "2", get( p, "pageCount"));
		assertTrue( ((String)get( p, "script")).contains( "'held'"));
		assertFalse( ((String)get( p, "script")).contains( "'main'"));
		p = invoke( BRS + "generateTreeScript", "pageNumber", 2);
		assertTrue( ((String)get( p, "script")).contains( "d.add(6,5,'wia.issprofiler.api:getThreadDumpStream'"));
		assertFalse( ((String)get( p, "script")).contains( "'held'"));
		assertEquals( "true", get( p, "includeJavaStackTrace"));
		assertEquals( new Integer( 2), get( invoke( BRS + "getThreadInfo", "id", "1"), "ThreadInfo/LockOwnerXRef/pageNumber"));
		assertBadPage( BRS, 3);
		assertBadPage( BRS, 0);
		// Both id-based services validate alike: 0 and 7 fall outside nodes 1 to 6, a decimal is
		// not an id, and a missing id has its own message.
		for( String service : new String[] { "getServiceDetails", "getThreadInfo"})
		{
			assertEquals( "'id' out of range: '0'.", get( invoke( BRS + service, "id", "0"), "message"));
			assertEquals( "'id' out of range: '7'.", get( invoke( BRS + service, "id", "7"), "message"));
			assertEquals( "Invalid 'id' value: '1.5'.", get( invoke( BRS + service, "id", "1.5"), "message"));
			assertEquals( "Missing mandatory parameter: 'id'.", get( invoke( BRS + service), "message"));
		}
	}
}
