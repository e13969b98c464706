/*
 * Drives the profiler's admin services on the host and checks their effects on the snapshot, the
 * status, the voider file, the ACLs, the solutions menu and the export folder. Each test goes
 * through invoke and get from HostTest, so it sees the services as a client would. Tests that
 * change shared host state restore it in finally blocks, so later tests start from the same ACLs,
 * voider state and folder.
 */
package wia.tests;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.*;

public class AdminTest extends HostTest
{
	@Test
	public void startRecordsUntilStopAndDropsABlankActivationName() throws Exception
	{
		// The activation name is a single blank, and the test expects it to come back as null both
		// from start and from getStatus, while the given server name is kept as the registered
		// one.
		IData out = invoke( "wia.issprofiler.admin:start", "serverName", "host:1234", "activationName", " ");
		assertEquals( "localhost:5555", get( out, "default"));
		assertEquals( "host:1234", get( out, "registered"));
		assertNull( get( out, "activation"));
		assertNull( get( invoke( "wia.issprofiler.admin:getStatus"), "activationName"));
		// getInfo runs once while recording and once after stop, so its expected call-count of 1
		// shows that only the first call was recorded.
		invoke( "wia.issprofiler.about:getInfo");
		invoke( "wia.issprofiler.admin:stop");
		invoke( "wia.issprofiler.about:getInfo");
		String xml = text( invoke( "wia.issprofiler.api:getSnapshotStream"), "$filestream");
		// The snapshot's server name is the registered one passed to start, not the host's
		// default.
		assertTrue( xml, xml.contains( "server-name=\"host:1234\""));
		// Recorded services are named 'Package/folder:name', as invokeBegin builds them from the
		// package and service names.
		assertTrue( xml, xml.contains( "service=\"WiaServiceProfiler/wia.issprofiler.about:getInfo\" call-count=\"1\""));
		assertFalse( xml, xml.contains( "admin:stop"));
	}

	@Test
	public void statusTellsStartedLoadedAndActivation() throws Exception
	{
		invoke( "wia.issprofiler.admin:start", "activationName", "demo");
		IData status = invoke( "wia.issprofiler.admin:getStatus");
		assertEquals( Boolean.TRUE, get( status, "isStarted"));
		assertEquals( Boolean.TRUE, get( status, "isLoaded"));
		assertEquals( Boolean.FALSE, get( status, "isVoidActivated"));
		assertEquals( Boolean.TRUE, get( status, "isVoidEffective"));
		assertEquals( Boolean.TRUE, get( status, "isJavaStackTraceCapable"));
		assertEquals( "demo", get( status, "activationName"));
		assertNull( get( status, "stackTrace"));
	}

	@Test
	public void voiderFileComesAndGoesButTakesEffectOnlyAtTheNextLoad() throws Exception
	{
		assertEquals( Boolean.TRUE, get( invoke( "wia.issprofiler.admin:getStatus"), "isLoaded"));
		try
		{
			// The engine's load error is worked out once, when the profiler class loads, so
			// creating the voider file now leaves isLoaded true for the rest of this server run.
			assertEquals( Boolean.TRUE, get( invoke( "wia.issprofiler.admin:voiderActivate"), "isVoidActivated"));
			assertTrue( new File( "ISSPROF_VOID").exists());
			IData status = invoke( "wia.issprofiler.admin:getStatus");
			assertEquals( Boolean.TRUE, get( status, "isLoaded"));
			assertEquals( Boolean.FALSE, get( status, "isVoidEffective"));
		}
		finally
		{
			// Removing the voider file in finally keeps it from voiding the engine for later tests
			// and for the next server run.
			assertEquals( Boolean.FALSE, get( invoke( "wia.issprofiler.admin:voiderDeactivate"), "isVoidActivated"));
		}
		assertFalse( new File( "ISSPROF_VOID").exists());
	}

	@Test
	public void initializeSetsTheAclsOnceAtStartup() throws Exception
	{
		assertNotNull( ACLManager.getGroup( "WiaServiceProfilers"));
		assertTrue( ACLManager.allow( "WiaServiceProfilers", Service.getSession().getUser()));
		assertEquals( "WiaServiceProfilers", ACLManager.getAclGroup( "wia.issprofiler"));
		assertEquals( "WiaServiceProfilers", ACLManager.getAclGroup( "wia.pub.issprofiler"));
		assertEquals( "Internal", ACLManager.getAclGroup( "wia.issprofiler.admin:startup"));
		assertEquals( "Internal", ACLManager.getAclGroup( "wia.issprofiler.admin:shutdown"));
		// Moving the ACL to Administrators and then running initialize again shows that initialize
		// does not overwrite an ACL already set; finally puts the original ACL back.
		ACLManager.setAclGroup( "wia.pub.issprofiler", "Administrators");
		try
		{
			invoke( "wia.issprofiler.admin:initialize");
			assertEquals( "Administrators", ACLManager.getAclGroup( "wia.pub.issprofiler"));
		}
		finally
		{
			ACLManager.setAclGroup( "wia.pub.issprofiler", "WiaServiceProfilers");
		}
	}

	@Test
	public void registerSolutionPutsTheProfilerInTheSolutionsMenu() throws Exception
	{
		invoke( "wia.issprofiler.admin:registerSolution");
		IData solution = wm.server.ui.getSolution( "issprofiler");
		assertEquals( "Service Profiler", get( solution, "text"));
		assertEquals( "/WiaServiceProfiler", get( solution, "url"));
	}

	@Test
	public void installCreatesTheExportFolderOrTellsWhyNot() throws Exception
	{
		File folder = new File( "packages/WiaServiceProfiler/pub/replicate/outbound");
		// File.delete removes only an empty folder, so the folder is emptied first.
		invoke( "wia.issprofiler.util:deleteAllFiles", "dir", folder.getPath());
		assertTrue( folder.delete());
		// A plain file now stands where the export folder should be, so the folder cannot be made
		// and install is expected to return a message.
		assertTrue( folder.createNewFile());
		try
		{
			assertNotNull( get( invoke( "wia.issprofiler.admin:install"), "message"));
		}
		finally
		{
			assertTrue( folder.delete());
		}
		// Once the file is gone, install makes the folder and returns no message.
		assertNull( get( invoke( "wia.issprofiler.admin:install"), "message"));
		assertTrue( folder.isDirectory());
	}
}
