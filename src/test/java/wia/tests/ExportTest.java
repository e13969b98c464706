/*
 * Checks the CSV and XML export services and the dispatch service that chooses between them by
 * file type. snapshot starts the profiler, makes one registerSolution call and turns the XML
 * snapshot stream into a document; rows and ids then take the CSV text apart so the invocation
 * tree can be compared row by row. Files go either to the local export-test folder or, through
 * dispatch, to the package's outbound folder; with isDownload true the content comes back in the
 * pipeline instead. DataTest also uses error to read a service's failure message.
 */
package wia.tests;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.*;

public class ExportTest extends HostTest
{
	static final File DIR = new File( "export-test");
	/**
	 * The package's outbound folder, matching the "replicate/outbound/" url that dispatch returns.
	 */
	static final File OUTBOUND = new File( "packages/WiaServiceProfiler/pub/replicate/outbound");
	static final String REGISTER = "WiaServiceProfiler/wia.issprofiler.admin:registerSolution";

	static IData snapshot() throws Exception
	{
		invoke( "wia.issprofiler.admin:start");
		invoke( "wia.issprofiler.admin:registerSolution");
		IData p = invoke( "wia.issprofiler.api:getSnapshotStream");
		invoke( "pub.xml:xmlStringToXMLNode", p);
		return (IData)get( invoke( "pub.xml:xmlNodeToDocument", p), "document");
	}

	static String read( File file) throws Exception
	{
		return new String( Files.readAllBytes( file.toPath()), "UTF-8");
	}

	/**
	 * Splits the text into lines on LF or CRLF, drops each line's first and last character (the
	 * outer quotes) and splits on "," with limit -1 so trailing empty fields stay. For example,
	 * "1","0","" gives 1, 0 and an empty field. Every field must be quoted and must not contain
	 * "," itself.
	 */
	static String[][] rows( String csv)
	{
		String[] lines = csv.split( "\r?\n");
		String[][] rows = new String[lines.length][];
		for( int i = 0; i < lines.length; i++)
		{
			rows[i] = lines[i].substring( 1, lines[i].length() - 1).split( "\",\"", -1);
		}
		return rows;
	}

	/** Node id, parent node id, service and calling service of a row. */
	static String ids( String[] row)
	{
		return row[0] + " " + row[1] + " " + row[7] + " " + row[8];
	}

	/**
	 * Runs the calls and returns the message of the ServiceException they throw. fail ends the
	 * test when nothing is thrown, so the trailing return is never reached; other exception types
	 * propagate unchanged.
	 */
	static String error( Calls calls) throws Exception
	{
		try
		{
			calls.run();
		}
		catch( ServiceException e)
		{
			return e.getMessage();
		}
		fail( "no ServiceException");
		return null;
	}

	static IData fileType( String id, String service, String enabled, String message, String contentType)
	{
		return pipeline( "id", id, "serviceName", service, "isEnabled", enabled, "messageOnDisabled", message, "contentType", contentType);
	}

	/**
	 * Three file types: csv and xml point at the export services, and pdf is disabled with "Not
	 * yet" as its message. withHeaders and encode are fixed, while type, isDownload and
	 * resetCounters vary per test.
	 */
	static IData dispatch( String type, String isDownload, String reset) throws Exception
	{
		IData metadata = pipeline( "FileTypes", new IData[] {
			fileType( "csv", "wia.issprofiler.export.to_csv:export", "true", null, "text/csv"),
			fileType( "xml", "wia.issprofiler.export.to_xml:export", "true", null, "text/xml"),
			fileType( "pdf", "x:y", "false", "Not yet", "application/pdf")});
		return invoke( "wia.pub.issprofiler.ui.exportToFile:dispatch", "selectedFileType", type, "ExportToFileMetadata", metadata,
			"withHeaders", "true", "encode", "UTF-8", "isDownload", isDownload, "resetCounters", reset);
	}

	@Test
	public void csvFileHasOneRowPerInvocationPointingAtItsParent() throws Exception
	{
		invoke( "wia.issprofiler.export.to_csv:writeToFile", "snapshot", snapshot(), "targetFileName", "t.csv", "dir", DIR.getPath(),
			"withHeaders", "true", "isDownload", "false");
		String[][] rows = rows( read( new File( DIR, "t.csv")));
		// A header row plus the three nested calls of one registerSolution: registerSolution (node
		// 1, parent 0, no caller), addSolution under it, and getSolutionInfo under that, each
		// naming its parent's node id and service. Column 3 of the deepest row holds host:port.
		assertEquals( 4, rows.length);
		assertEquals( "Node Id Parent Node Id Service Name Calling Service Name", ids( rows[0]));
		assertEquals( "1 0 " + REGISTER + " ", ids( rows[1]));
		assertEquals( "2 1 WmRoot/wm.server.ui:addSolution " + REGISTER, ids( rows[2]));
		assertEquals( "3 2 " + REGISTER.replace( "registerSolution", "getSolutionInfo") + " WmRoot/wm.server.ui:addSolution", ids( rows[3]));
		assertEquals( "localhost:5555", rows[3][3]);
		assertEquals( "1", rows[3][9]);
	}

	@Test
	public void csvDownloadLeavesNoFileAndNamesLeavingDirFail() throws Exception
	{
		final IData snapshot = snapshot();
		IData p = invoke( "wia.issprofiler.export.to_csv:writeToFile", "snapshot", snapshot, "targetFileName", "d.csv", "dir", DIR.getPath(),
			"withHeaders", "false", "isDownload", "true");
		String[][] rows = rows( (String)get( p, "downloadableContent"));
		// Without headers the three invocation rows start at index 0, and a download returns the
		// text without creating d.csv.
		assertEquals( 3, rows.length);
		assertEquals( "1 0 " + REGISTER + " ", ids( rows[0]));
		assertFalse( new File( DIR, "d.csv").exists());
		// A target name that leaves dir through ".." must fail and create nothing in the parent
		// folder.
		error( () -> invoke( "wia.issprofiler.export.to_csv:writeToFile", "snapshot", snapshot, "targetFileName", "../out.csv",
			"dir", DIR.getPath(), "isDownload", "false"));
		assertFalse( new File( "out.csv").exists());
	}

	@Test
	public void xmlIsWrittenInsideDirOnly() throws Exception
	{
		invoke( "wia.issprofiler.export.to_xml:writeToFile", "xmldata", "<a>x</a>", "targetFileName", "t.xml", "dir", DIR.getPath());
		assertEquals( "<a>x</a>", read( new File( DIR, "t.xml")));
		error( () -> invoke( "wia.issprofiler.export.to_xml:writeToFile", "xmldata", "<a/>", "targetFileName", "../out.xml", "dir", DIR.getPath()));
		assertFalse( new File( "out.xml").exists());
	}

	@Test
	public void dispatchWritesCsvAndXmlFilesToTheExportFolder() throws Exception
	{
		invoke( "wia.issprofiler.admin:start");
		invoke( "wia.issprofiler.admin:registerSolution");
		// dispatch for csv writes into OUTBOUND under a generated ss-…-….csv name and returns the
		// matching relative url and content type, with no downloadable content.
		IData target = (IData)get( dispatch( "csv", "false", "false"), "target");
		String name = (String)get( target, "fileName");
		assertTrue( name, name.matches( "ss-\\d+-\\d+\\.csv"));
		assertEquals( "replicate/outbound/" + name, get( target, "url"));
		assertEquals( "text/csv", get( target, "contentType"));
		assertNull( get( target, "downloadableContent"));
		String[][] rows = rows( read( new File( OUTBOUND, name)));
		assertEquals( "Node Id", rows[0][0]);
		assertEquals( "1 0 " + REGISTER + " ", ids( rows[1]));
		target = (IData)get( dispatch( "xml", "false", "false"), "target");
		assertEquals( "text/xml", get( target, "contentType"));
		assertTrue( read( new File( OUTBOUND, (String)get( target, "fileName"))).contains( "<invocation service=\"" + REGISTER + "\""));
	}

	@Test
	public void dispatchDownloadsXmlAndResetsCounters() throws Exception
	{
		invoke( "wia.issprofiler.admin:start");
		invoke( "wia.issprofiler.admin:registerSolution");
		// Download plus reset: the XML comes back in the pipeline, no file is left in OUTBOUND,
		// and the next snapshot no longer contains the registerSolution call.
		IData target = (IData)get( dispatch( "xml", "true", "true"), "target");
		assertEquals( "text/xml", get( target, "contentType"));
		assertTrue( ((String)get( target, "downloadableContent")).contains( "<invocation service=\"" + REGISTER + "\""));
		assertTrue( ((String)get( target, "fileName")).endsWith( ".xml"));
		assertFalse( new File( OUTBOUND, (String)get( target, "fileName")).exists());
		assertFalse( text( invoke( "wia.issprofiler.api:getSnapshotStream"), "$filestream").contains( REGISTER));
	}

	@Test
	public void dispatchRefusesUnknownDisabledOrUndescribedTypes() throws Exception
	{
		// An unknown type, a disabled type (its metadata message is quoted) and missing metadata
		// each throw, while a missing file type is reported as a validationMessage with no target.
		assertEquals( "No File Export Metadata defined for file type 'doc'.", error( () -> dispatch( "doc", "true", "false")));
		assertEquals( "File Type Export is disabled: 'Not yet'", error( () -> dispatch( "pdf", "true", "false")));
		assertEquals( "File Export Metadata not defined or not provided.",
			error( () -> invoke( "wia.pub.issprofiler.ui.exportToFile:dispatch", "selectedFileType", "csv")));
		IData p = invoke( "wia.pub.issprofiler.ui.exportToFile:dispatch", "isDownload", "true");
		assertEquals( "The export file type is mandatory.", get( p, "validationMessage"));
		assertNull( get( p, "target"));
	}
}
