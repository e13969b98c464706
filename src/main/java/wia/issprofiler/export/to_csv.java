/*
 * Exports a profiler snapshot as CSV. export asks startExport to build a separate work IData
 * holding the options, snapshot, file name and folder, then parses the snapshot XML into a
 * document and runs writeToFile on that work pipeline. endExport then copies the name, url and any
 * download content back as "target". writeToFile emits one quoted row per invocation, walking
 * child invocations depth first with one NodeIdGenerator per export, so each row carries its own
 * id and its parent's id. Rows go to an in-memory buffer for downloads or to a file kept inside
 * the export folder.
 */
package wia.issprofiler.export;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wrightia.amabr.util.StringOfItems;
import com.wrightia.wm.is.profiler.install.Completer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class to_csv{
static final to_csv _instance = new to_csv();
static to_csv  _newInstance() { return new to_csv();}
static to_csv  _cast(Object o) {  return (to_csv)o; }
public static final void export(IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(export)>> ---
	IData work = startExport(pipeline, "csv");
	try {
		Service.doInvoke("pub.xml", "xmlStringToXMLNode", work);
		Service.doInvoke("pub.xml", "xmlNodeToDocument", work);
		IDataCursor cursor = work.getCursor();
		// writeToFile reads the parsed document under "snapshot", so it is copied there.
		IDataUtil.put(cursor, "snapshot", IDataUtil.get(cursor, "document"));
		cursor.destroy();
		// Going through doInvoke with work as its pipeline leaves "downloadableContent" in work,
		// where endExport looks for it.
		Service.doInvoke("wia.issprofiler.export.to_csv", "writeToFile", work);
	} catch (Exception e) {
		// Any failure keeps only its message, and endExport is skipped, so no "target" is set.
		throw new ServiceException(e.getMessage());
	}
	endExport(pipeline, work);
        // --- <<IS-END>> ---

                
    }
public static final void writeToFile(IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(writeToFile)>> ---
	IDataCursor cursor = pipeline.getCursor();
	try {
		boolean withHeaders = IDataUtil.getBoolean(cursor, "withHeaders");
		IData snapshotIn = IDataUtil.getIData(cursor, "snapshot");
		// Without a snapshot no stream is opened and nothing is written.
		if (null != snapshotIn) {
			OutputStream os = null;
			try {
				os = getNewOutputStream(pipeline);
				if (null != os) {
					IDataCursor c2 = snapshotIn.getCursor();
					IData  data = IDataUtil.getIData(c2, "service-counters");
					if (null != data) {
						IDataCursor dataCursor = data.getCursor();
						if (withHeaders) {
							writeColumnHeaders(os);
						}
						// The first id, 0, is taken here as the parent of top-level rows, so data
						// rows are numbered from 1.
						NodeIdGenerator g = _instance.new NodeIdGenerator();
						// The five sample-wide values are read once and repeated in every row.
						String[] commonFields = new String[K_REC_COMMON_NAMES.length];
						for (int i = 0; i < commonFields.length; i++) {
							commonFields[i] = IDataUtil.getString(dataCursor, K_REC_COMMON_NAMES[i]);
						}
						// Top-level invocations have no calling service.
						writeInvocations(g.getNextId(), null, g, commonFields, IDataUtil.getIDataArray(dataCursor, K_ELEM_INVOCATION), os);
						dataCursor.destroy();					
					}	
					c2.destroy();				
				} 
			} finally {
				if (null != os) {
					// Running in finally, this also stores a partial buffer if writing failed;
					// toString uses the platform default charset.
					if (os instanceof ByteArrayOutputStream) {	
							IDataUtil.put(cursor, "downloadableContent", os.toString());
					}
					// Closing here releases a file handle even when a write throws.
					os.close();
				}
			}
		}
	} catch (Exception e) {
		throw new ServiceException(e.getMessage());
	}
	cursor.destroy();
        // --- <<IS-END>> ---

                
    }

// --- <<IS-START-SHARED>> ---
	// Takes the snapshot and names its file in the export folder, for the export service of each file type
	static IData startExport(IData pipeline, String extension) throws ServiceException {
		IDataCursor cursor = pipeline.getCursor();
		IData work = IDataFactory.create();
		IDataCursor workCursor = work.getCursor();
		// The caller's "encode" value is passed on under the key "encoding".
		IDataUtil.put(workCursor, "encoding", IDataUtil.getString(cursor, "encode"));
		IDataUtil.put(workCursor, "reset", new Boolean(IDataUtil.getBoolean(cursor, "resetCounters")));
		IDataUtil.put(workCursor, "withHeaders", IDataUtil.get(cursor, "withHeaders"));
		IDataUtil.put(workCursor, "isDownload", IDataUtil.get(cursor, "isDownload"));
		IDataUtil.put(workCursor, "extension", extension);
		cursor.destroy();
		try {
			// The tool folder is ensured first; the services below then fill the snapshot,
			// "targetFileName" from "extension", and the export subfolder.
			IDataUtil.put(workCursor, "dir", Completer.createToolFolder().getPath());
			Service.doInvoke("wia.issprofiler.api", "getSnapshotStream", work);
			Service.doInvoke("wia.issprofiler.export.filename", "generate", work);
			Service.doInvoke("wia.issprofiler.util", "getFileExportSubfolder", work);
		} catch (Exception e) {
			throw new ServiceException(e.getMessage());
		} finally {
			// Only the cursor is destroyed; work itself is returned to the caller.
			workCursor.destroy();
		}
		return work;
	}
	// Hands back the target: the file's name and url and, for a download, its content
	static void endExport(IData pipeline, IData work) {
		IDataCursor workCursor = work.getCursor();
		IData target = IDataFactory.create();
		IDataCursor targetCursor = target.getCursor();
		String fileName = IDataUtil.getString(workCursor, "targetFileName");
		IDataUtil.put(targetCursor, "fileName", fileName);
		IDataUtil.put(targetCursor, "url", IDataUtil.getString(workCursor, "url") + fileName);
		// first positions the cursor on the key, so getValue returns that entry; it exists only
		// for downloads.
		if (workCursor.first("downloadableContent")) {
			IDataUtil.put(targetCursor, "downloadableContent", workCursor.getValue());
		}
		targetCursor.destroy();
		workCursor.destroy();
		IDataCursor cursor = pipeline.getCursor();
		IDataUtil.put(cursor, "target", target);
		cursor.destroy();
	}
	private final static String K_EOL = System.getProperty("line.separator");
	private final static String K_ATTR_SERVICENAME =  "@service";
	private final static String K_ATTR_CALLING_SERVICENAME =  "@calling-service";
	private final static String K_ELEM_INVOCATION = "invocation";
	private final static String K_ELEM_CHILD_INVOCATIONS = "child-invocations";
	/**
	 * Column order must match the rows: two ids, then the five common names, then the ten detail
	 * names, 17 in all.
	 */
	private final static String[] K_REC_HEADER = {"Node Id", "Parent Node Id", "Sample Key", "Server Name", "Sample Begin Time", "Sample End Time", "Max Thread Count", "Service Name", "Calling Service Name", "Call Count", "Exception Count", "Elapsed milliseconds", "CPU nanoseconds", "Min Elapsed milliseconds", "Max Elapsed milliseconds", "Min CPU nanoseconds", "Max CPU nanoseconds"};
	private final static String[] K_REC_COMMON_NAMES = {"@sample-key", "@server-name", "@sample-begin-time", "@sample-end-time", "@sample-max-thread-count"};
	private final static String[] K_REC_DETAIL_NAMES = {"@service", "@calling-service", "@call-count", "@exception-count", "@elapsed-ms", "@cpu-ns", "@min-elapsed-ms", "@max-elapsed-ms", "@min-cpu-ns", "@max-cpu-ns"};
	// In-memory stream for downloads, otherwise a file under the optional dir
	private static OutputStream getNewOutputStream(IData pipeline) throws IOException {
		IDataCursor cursor = pipeline.getCursor();
		String targetFileName = IDataUtil.getString(cursor, "targetFileName");
		OutputStream os = null;
		// With no target name the method returns null, and writeToFile writes nothing.
		if (null != targetFileName) {
			if (IDataUtil.getBoolean(cursor, "isDownload")) {
				os = new ByteArrayOutputStream();
			}
			else
			{
				String dir = IDataUtil.getString(cursor, "dir");
				if (null != dir) {
					File path = new File(dir);
					if (!path.exists()) {
						path.mkdirs();
					}
				}
				// Every file path goes through resolveTargetFile before any file is created.
				os = new FileOutputStream(resolveTargetFile(dir, targetFileName));
			}
		}
		cursor.destroy();
		return os;
	}
	// Resolves the target file name against the optional dir and keeps it inside that dir
	private static File resolveTargetFile(String dir, String targetFileName) throws IOException {
		// With no dir, the base is the current working directory.
		File base = new File(null == dir ? "" : dir).getCanonicalFile();
		File target = (null == dir ? new File(targetFileName) : new File(dir, targetFileName)).getCanonicalFile();
		// Path.startsWith compares whole name elements, so with dir "/exp" the name "../x" is
		// rejected, and "/exp2/x" does not count as inside "/exp"; a name resolving to the dir
		// itself is also refused.
		if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
			throw new IOException("Target file name resolves outside of the target directory: " + targetFileName);
		}
		return target;
	}
	/**
	 * Each row's items are joined with commas and wrapped in double quotes.
	 */
	private static StringOfItems getNewLineFormatter() {
		StringOfItems retVal = new StringOfItems();
		retVal.setDropLastSeparator(true);
		retVal.setItemSeparator(",");
		retVal.setStartDelimiter("\"");
		retVal.setEndDelimiter("\"");
		return retVal;
	}
	private static void writeColumnHeaders(OutputStream os) throws IOException {
		StringOfItems sb = getNewLineFormatter();		
		sb.set(K_REC_HEADER);
		// getBytes uses the platform default charset.
		os.write((sb.toString() + K_EOL).getBytes());
	}
	private static void writeInvocations(int parentNodeId, String callingServiceName, NodeIdGenerator g, String[] commonFields, IData[] idata, OutputStream os) throws IOException {
		if (null != idata) {
			for (int i = 0; i < idata.length; i++) {	
				writeInvocationRecord(parentNodeId, callingServiceName, g, commonFields, idata[i], os);
			}
		}
	}	
	// Writes one record, then recurses into its child invocations
	private static void writeInvocationRecord(int parentNodeId, String callingServiceName, NodeIdGenerator g, String[] commonFields, IData idata, OutputStream os) throws IOException {
		if (null == idata) {
			return;
		}
		int id = g.getNextId();
		StringOfItems sb = getNewLineFormatter();
		IDataCursor cursor = idata.getCursor();
		// The calling service is written into the invocation's own IData so the detail loop below
		// reads it as "@calling-service".
		if (null != callingServiceName) {
			IDataUtil.put(cursor, K_ATTR_CALLING_SERVICENAME, callingServiceName);
		} 

		sb.set(id + "");
		sb.set(parentNodeId + "");

		// Appended in K_REC_COMMON_NAMES order, matching the header.
		sb.set(commonFields);

		for (int i = 0; i < K_REC_DETAIL_NAMES.length; i++) {
			sb.set(IDataUtil.getString(cursor, K_REC_DETAIL_NAMES[i]));
		}
		os.write((sb.toString() + K_EOL).getBytes());

		IDataCursor childCursor = null;
		IData childData = IDataUtil.getIData(cursor, K_ELEM_CHILD_INVOCATIONS);
		if (null != childData) {
			childCursor = childData.getCursor();
			// Children take this row's id as parent and its "@service" as calling service; e.g.
			// top-level A gets id 1 (parent 0), its child B id 2 (parent 1, caller A), and the
			// next top-level C id 3 (parent 0).
			writeInvocations(id, IDataUtil.getString(cursor, K_ATTR_SERVICENAME), g, commonFields, IDataUtil.getIDataArray(childCursor, K_ELEM_INVOCATION), os);
			childCursor.destroy();
		}
		cursor.destroy();
	}
	/**
	 * Being an inner class, it needs an enclosing instance, hence _instance.new in writeToFile;
	 * the counter is unsynchronized and each export creates its own generator.
	 */
	public class NodeIdGenerator {
		private int xId = 0;
		public int getNextId() {
			return xId++;
		}

	}
// --- <<IS-END-SHARED>> ---
}
