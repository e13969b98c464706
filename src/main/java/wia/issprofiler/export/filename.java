/*
 * Builds a unique export file name: generate reads the optional "extension" key and puts
 * "targetFileName" as "ss-", an id and the dotted extension. The id joins a shared TimeStamp value
 * with a static counter, both read under one lock.
 */
package wia.issprofiler.export;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wrightia.amabr.util.TimeStamp;

public final class filename{
static final filename _instance = new filename();
static filename  _newInstance() { return new filename();}
static filename  _cast(Object o) {  return (filename)o; }
public static final void generate(IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(generate)>> ---
	IDataCursor cursor = pipeline.getCursor();
	String extension = IDataUtil.getString(cursor, "extension");
	// A missing extension adds no suffix; "csv" gives "ss-" + id + ".csv".
	String ext = null == extension ? "" : "." + extension;
        IDataUtil.put(cursor, "targetFileName", "ss-" + getNextId() + ext);
	cursor.destroy();
        // --- <<IS-END>> ---

        
    }

// --- <<IS-START-SHARED>> ---
	private static TimeStamp xIdGenerator = new TimeStamp();
	private static int xSequence = 0;
	// Unique id built from a timestamp and a running sequence number
	private static String getNextId() {
		String retVal;
		synchronized(xIdGenerator) {	
			// The counter is read and incremented inside the lock, so concurrent calls never take
			// the same sequence number.
			retVal = xIdGenerator.getValue(10) + "-" + xSequence++;
		}
		return retVal;
	}
// --- <<IS-END-SHARED>> ---
}
