/*
 * Gathers descriptive entries from a list of services. getDocumentList invokes each name in
 * serviceNames with an empty input and copies whichever of five known keys each result holds into
 * a new IData. It returns the collected entries as InfoList, and a service that throws is logged
 * and skipped so the remaining ones still run.
 */
package wia.issprofiler.satelliteTools;

import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.Vector;

public final class implementers{
static final implementers _instance = new implementers();
static implementers  _newInstance() { return new implementers();}
static implementers  _cast(Object o) {  return (implementers)o; }
public static final void getDocumentList(IData pipeline)
        throws ServiceException
    {
        // --- <<IS-START(getDocumentList)>> ---
		IDataCursor cursor = pipeline.getCursor();
		String[] serviceNames = IDataUtil.getStringArray(cursor, "serviceNames");
		try {
			// Null or empty serviceNames leaves the pipeline unchanged.
			if (serviceNames != null && serviceNames.length > 0) {
				Vector infoList = new Vector();
				for (int k = 0; k < serviceNames.length; k++) { 
					IData inputIData = IDataFactory.create();
					try {
						IData outIData = Service.doInvoke(NSName.create(serviceNames[k]), inputIData);	
						// A null result adds no entry, but a result holding none of the keys still
						// adds an empty IData.
						if(outIData != null) {
							IDataCursor outCur = outIData.getCursor();
							IData output = IDataFactory.create();
							IDataCursor outputCursor = output.getCursor();
							// Copy only the known info fields from the service output
							String[] outList = {"text", "url", "target", "allowedACL", "allowNotLoaded"};
							for(int i=0;i<outList.length;i++) {
								if(outCur.first(outList[i])) {
									// insertAfter on a fresh cursor appends, so the copied keys
									// keep the order of outList.
									outputCursor.insertAfter(outList[i], outCur.getValue());
								}
							}			
							outputCursor.destroy();
							infoList.add(output);
							outCur.destroy();
						}
					} catch (Exception e) {
						ServerAPI.logError(e);
					}
				}
				// Three names where one throws and one returns null give InfoList one entry; if no
				// service yields output, InfoList is not set at all.
				if (infoList.size() > 0) {
					IData[] infoArr = (IData[])infoList.toArray(new IData[0]);
					IDataUtil.put(cursor, "InfoList", infoArr);
				}
			}
		}
		finally
		{
			cursor.destroy();
		}
        // --- <<IS-END>> ---

                
    }
}
