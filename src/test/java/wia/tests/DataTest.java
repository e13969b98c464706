/*
 * Checks the profiler's utility and state services: sorting of document and string lists, the
 * export subfolder and file cleanup, the freeze flag with its saved snapshot, the load-from-file
 * flag, and export file naming. The freeze and loaded tests read state that persists between
 * service calls inside the host, so each test first sets the state it reads. names flattens a
 * returned list into one string of letters for compact comparisons.
 */
package wia.tests;

import com.wm.data.IData;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import static org.junit.Assert.*;

public class DataTest extends HostTest
{
	/**
	 * Concatenates the elements under key, using the "n" value of each document and any other
	 * element as it is, so the three-element lists become "abc" or "cba".
	 */
	static String names( IData p, String key)
	{
		StringBuilder sb = new StringBuilder();
		for( Object o : (Object[])get( p, key))
		{
			sb.append( o instanceof IData ? get( o, "n") : o);
		}
		return sb.toString();
	}

	@Test
	public void documentsAndStringsAreSorted() throws Exception
	{
		IData[] docs = { pipeline( "n", "b"), pipeline( "n", "a"), pipeline( "n", "c")};
		// Documents sort ascending when isAscending is absent and descending when it is false; for
		// strings, reversing is asked for with the text "true" under "reversed".
		assertEquals( "abc", names( invoke( "wia.issprofiler.util:sortDocumentList", "documents", docs, "config", pipeline( "key", "n")), "documents"));
		assertEquals( "cba", names( invoke( "wia.issprofiler.util:sortDocumentList", "documents", docs,
			"config", pipeline( "key", "n", "isAscending", Boolean.FALSE)), "documents"));
		assertEquals( "abc", names( invoke( "wia.issprofiler.util:sortStringList", "strings", new String[] { "b", "a", "c"}), "strings"));
		assertEquals( "cba", names( invoke( "wia.issprofiler.util:sortStringList", "strings", new String[] { "b", "a", "c"}, "reversed", "true"), "strings"));
	}

	@Test
	public void exportFolderIsNamedAndDeleteAllFilesEmptiesOrMakesIt() throws Exception
	{
		IData p = invoke( "wia.issprofiler.util:getFileExportSubfolder");
		String s = File.separator;
		assertEquals( s + "pub" + s + "replicate" + s + "outbound", get( p, "subdir"));
		assertEquals( "replicate/outbound/", get( p, "url"));
		// A new nested path under the working directory, made unique by nanoTime. The first
		// deleteAllFiles creates it as a directory; the second, after two files are made, leaves
		// it empty but still there.
		File dir = new File( "delete-test/" + System.nanoTime() + "/out");
		invoke( "wia.issprofiler.util:deleteAllFiles", "dir", dir.getPath());
		assertTrue( dir.isDirectory());
		assertTrue( new File( dir, "a.csv").createNewFile() && new File( dir, "b.xml").createNewFile());
		invoke( "wia.issprofiler.util:deleteAllFiles", "dir", dir.getPath());
		assertEquals( 0, dir.list().length);
	}

	@Test
	public void frozenSnapshotIsKeptUntilThawed() throws Exception
	{
		IData snapshot = pipeline( "service-counters", pipeline());
		invoke( "wia.issprofiler.data.freeze:set", "frozen", Boolean.TRUE, "snapshot", snapshot);
		assertEquals( Boolean.TRUE, get( invoke( "wia.issprofiler.data.freeze:isFrozen"), "frozen"));
		assertSame( snapshot, get( invoke( "wia.issprofiler.data.freeze:getSavedSnapshot"), "snapshot"));
		invoke( "wia.issprofiler.data.freeze:set", "frozen", Boolean.FALSE);
		assertEquals( Boolean.FALSE, get( invoke( "wia.issprofiler.data.freeze:isFrozen"), "frozen"));
		assertNull( get( invoke( "wia.issprofiler.data.freeze:getSavedSnapshot"), "snapshot"));
	}

	@Test
	public void freezeRefusesNullSettingOrSnapshot() throws Exception
	{
		invoke( "wia.issprofiler.data.freeze:set", "frozen", Boolean.TRUE, "snapshot", pipeline());
		// error returns the ServiceException message. Setting frozen without a snapshot fails and,
		// as the next assertion shows, leaves the state unfrozen even though the previous call
		// froze it; calling set with no input fails on the missing flag.
		assertEquals( "Snapshot cannot be 'null'.", ExportTest.error( () -> invoke( "wia.issprofiler.data.freeze:set", "frozen", Boolean.TRUE)));
		assertEquals( Boolean.FALSE, get( invoke( "wia.issprofiler.data.freeze:isFrozen"), "frozen"));
		assertEquals( "Freeze setting cannot be 'null'.", ExportTest.error( () -> invoke( "wia.issprofiler.data.freeze:set")));
	}

	@Test
	public void loadedFlagIsSetAndKeptWhenNotGiven() throws Exception
	{
		invoke( "wia.issprofiler.data.loaded:setStatus", "isLoadFromXMLFile", Boolean.TRUE);
		assertEquals( Boolean.TRUE, get( invoke( "wia.issprofiler.data.loaded:getStatus"), "isLoadFromXMLFile"));
		// Calling setStatus without the key keeps the previous value instead of clearing it.
		invoke( "wia.issprofiler.data.loaded:setStatus");
		assertEquals( Boolean.TRUE, get( invoke( "wia.issprofiler.data.loaded:getStatus"), "isLoadFromXMLFile"));
		invoke( "wia.issprofiler.data.loaded:setStatus", "isLoadFromXMLFile", Boolean.FALSE);
		assertEquals( Boolean.FALSE, get( invoke( "wia.issprofiler.data.loaded:getStatus"), "isLoadFromXMLFile"));
	}

	@Test
	public void exportFileNamesAreUnique() throws Exception
	{
		// Names have the form ss-<first number>-<second number>.csv. Two calls in a row share the
		// first number, and the second number grows by one, e.g. ss-X-7.csv then ss-X-8.csv.
		// Without an extension there is no dot or suffix.
		Pattern form = Pattern.compile( "ss-(\\d+)-(\\d+)\\.csv");
		Matcher a = form.matcher( (String)get( invoke( "wia.issprofiler.export.filename:generate", "extension", "csv"), "targetFileName"));
		Matcher b = form.matcher( (String)get( invoke( "wia.issprofiler.export.filename:generate", "extension", "csv"), "targetFileName"));
		assertTrue( a.matches() && b.matches());
		assertEquals( a.group( 1), b.group( 1));
		assertEquals( Integer.parseInt( a.group( 2)) + 1, Integer.parseInt( b.group( 2)));
		assertTrue( ((String)get( invoke( "wia.issprofiler.export.filename:generate"), "targetFileName")).matches( "ss-\\d+-\\d+"));
	}
}
