/*
 * Runs the host's console in separate JVMs on command files and checks what they print. One test
 * runs the example command file and expects its per-service report. The other needs two server
 * runs in its own home: the first creates the voider file, and the second, a fresh JVM, must load
 * the engine with the file present and report it unloaded.
 */
package wia.tests;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

import static org.junit.Assert.*;

/** Starts the package on the stand-in host's console in a new server run, as the README does. */
public class ConsoleTest
{
	/** Runs the console in its own JVM, in the server home, on the command file; returns what it printed. */
	private static String console( File home, String commands) throws Exception
	{
		// The child uses the same Java home and class path as this JVM and runs in the given home.
		// Its error output is merged into its standard output, so a single stream carries all it
		// prints.
		ProcessBuilder builder = new ProcessBuilder( System.getProperty( "java.home") + "/bin/java", "-cp", System.getProperty( "java.class.path"),
			"com.wm.app.b2b.server.Server", commands).directory( home).redirectErrorStream( true);
		Process process = builder.start();
		// All output is read before waitFor, so that the child cannot stall on a full output pipe.
		String text = new String( readAll( process.getInputStream()), "UTF-8");
		// The child must exit with 0; on failure its output is shown as the message.
		assertEquals( text, 0, process.waitFor());
		return text;
	}

	private static byte[] readAll( InputStream is) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for( int n; (n = is.read( buffer)) > 0; )
		{
			bytes.write( buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	@Test
	public void readmeExamplePrintsThePerServiceReportOfWhatItRan() throws Exception
	{
		// The example's commands are expected to call getInfo twice and addSolution once, and to
		// print no error line.
		String out = console( new File( "."), new File( "../../example/snapshot.cmd").getCanonicalPath());
		assertTrue( out, out.matches( "(?s).*ServiceName = wia.issprofiler.about:getInfo\\s+ServiceType = java\\s+CallCount = 2\\s.*"));
		assertTrue( out, out.matches( "(?s).*ServiceName = wm.server.ui:addSolution\\s+ServiceType = java\\s+CallCount = 1\\s.*"));
		assertFalse( out, out.contains( "error:"));
	}

	@Test
	public void voiderKeepsTheEngineUnloadedAtTheNextLoad() throws Exception
	{
		// A separate home keeps the voider file out of this JVM's working directory. It gets a
		// copy of the config and a manifest whose version is changed to 1.x, so the printed
		// version shows that it was read from this home.
		Path home = Files.createDirectories( Paths.get( "../voided-home"));
		Path config = Files.createDirectories( home.resolve( "packages/WiaServiceProfiler/config"));
		Files.copy( Paths.get( "packages/WiaServiceProfiler/config/issprof.cnf"), config.resolve( "issprof.cnf"), StandardCopyOption.REPLACE_EXISTING);
		String manifest = new String( Files.readAllBytes( Paths.get( "packages/WiaServiceProfiler/manifest.v3")), "UTF-8");
		Files.write( home.resolve( "packages/WiaServiceProfiler/manifest.v3"), manifest.replaceFirst( ">1\\.0<", ">1.x<").getBytes( "UTF-8"));
		Path commands = home.resolve( "commands");
		Files.write( commands, "wia.issprofiler.admin:voiderActivate\n".getBytes( "UTF-8"));
		console( home.toFile(), commands.toString());
		assertTrue( Files.exists( home.resolve( "ISSPROF_VOID")));

		Files.write( commands, ( "wia.issprofiler.admin:getStatus\nwia.issprofiler.licensing:getLicenseInfo\nwia.issprofiler.about:getInfo\n"
			+ "print isLoaded isVoidEffective stackTrace LicenseInfo version\nwia.issprofiler.admin:start\nwia.issprofiler.api:getSnapshotStream\n").getBytes( "UTF-8"));
		String out = console( home.toFile(), commands.toString());
		// The voider file is deleted before the checks, so a failing assertion cannot leave this
		// home voided.
		Files.delete( home.resolve( "ISSPROF_VOID"));
		assertTrue( out, out.contains( "isLoaded = false"));
		assertTrue( out, out.contains( "isVoidEffective = true"));
		assertTrue( out, out.contains( "stackTrace = java.lang.IllegalStateException: Service Profiler was prevented from loading"));
		assertTrue( out, out.contains( "statusMessage = Service Profiler intentionally prevented from loading."));
		assertTrue( out, out.contains( "version = 1.x (invalid)"));
		// Two error lines are expected, one for start and one for getSnapshotStream. In an
		// unloaded engine, both fail with the voider's message.
		assertTrue( out, out.matches( "(?s).*error: [^\\n]*prevented from loading.*error: [^\\n]*prevented from loading.*"));
	}
}
