/*
 * Exports profiler data as XML. export gets a working pipeline and an input stream from
 * to_csv.startExport and reads the stream fully into a string. It then either returns that string
 * for download or calls writeToFile through the service layer with the same working pipeline.
 * writeToFile saves the string under a file name that is checked against its directory, and export
 * ends by passing both pipelines to to_csv.endExport.
 */
package wia.issprofiler.export;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class to_xml{
static final to_xml _instance = new to_xml();
static to_xml  _newInstance() { return new to_xml();}
static to_xml  _cast(Object o) {  return (to_xml)o; }
public static final void export(IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(export)>> ---
	IData work = to_csv.startExport(pipeline, "xml");
	IDataCursor cursor = work.getCursor();
	try {
		String encoding = IDataUtil.getString(cursor, "encoding");
		InputStream is = (InputStream) IDataUtil.get(cursor, "$filestream");
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Buffers the whole stream in memory in 4096-byte reads, so the decode below works on
		// complete content rather than on chunk fragments.
		for (int n; (n = is.read(buffer)) > 0; ) {
			content.write(buffer, 0, n);
		}
		// writeToFile uses the same UTF-8 default, so a missing encoding decodes and re-encodes
		// with one charset.
		String xmldata = content.toString(null == encoding ? "UTF-8" : encoding);
		if (IDataUtil.getBoolean(cursor, "isDownload")) {
			IDataUtil.put(cursor, "downloadableContent", xmldata);
		} else {
			IDataUtil.put(cursor, "xmldata", xmldata);
			// Invoked with the working pipeline, so targetFileName, dir and encoding must already
			// be in it for a file to be written.
			Service.doInvoke("wia.issprofiler.export.to_xml", "writeToFile", work);
		}
	} catch (Exception e) {
		// Any failure here, including one raised inside writeToFile, surfaces as a
		// ServiceException that carries only the message.
		throw new ServiceException(e.getMessage());
	}
	cursor.destroy();
	to_csv.endExport(pipeline, work);
        // --- <<IS-END>> ---

                
    }
public static final void writeToFile(IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(writeToFile)>> ---
	IDataCursor cursor = pipeline.getCursor();
	try {
		String targetFileName = IDataUtil.getString(cursor, "targetFileName");
		// If targetFileName or xmldata is missing, the service returns without writing anything or
		// raising an error.
		if (null != targetFileName) {
			String xmldata = IDataUtil.getString(cursor, "xmldata");
			if (null != xmldata) {
				String dir = IDataUtil.getString(cursor, "dir");
				String encoding = IDataUtil.getString(cursor, "encoding");
				FileOutputStream os = null;
				// The directory is created before the path check below, so it exists even when the
				// name is then rejected.
				if (null != dir) {
					File path = new File(dir);
					if (!path.exists()) {
						path.mkdirs();
					}
				}
				try {
					os = new FileOutputStream(resolveTargetFile(dir, targetFileName));
					os.write(xmldata.getBytes(null == encoding ? "UTF-8" : encoding));
				} finally {
					// Closing in finally releases the file handle even when the write throws.
					if (null != os) {
						os.close();
					}
				}
			}
		}
	} catch (Exception e) {
		throw new ServiceException(e.getMessage());
	}
	cursor.destroy();
        // --- <<IS-END>> ---

                
    }

	// Resolves the target file name against the optional dir and keeps it inside that dir
	private static File resolveTargetFile(String dir, String targetFileName) throws IOException {
		// With no dir, the base is the canonical current working directory and the name is
		// resolved against it.
		File base = new File(null == dir ? "" : dir).getCanonicalFile();
		File target = (null == dir ? new File(targetFileName) : new File(dir, targetFileName)).getCanonicalFile();
		// Canonical paths collapse "..", so dir "out" with name "../a.xml" resolves beside out,
		// fails startsWith and is rejected. A name of "." resolves to the base itself and is
		// rejected too.
		if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
			throw new IOException("Target file name resolves outside of the target directory: " + targetFileName);
		}
		return target;
	}
}
