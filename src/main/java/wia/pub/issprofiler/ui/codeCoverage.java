package wia.pub.issprofiler.ui;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * ###########################################################################################################
 * 
 * A "helper class" that provides functionality for the 'code_coverage' datastructures flow-service. 
 * 
 * ###########################################################################################################
 */
public final class codeCoverage {
	
    static final codeCoverage _instance = new codeCoverage();
    
    /**
     * Concrete (zero-argument) factory method for creating an instance of codeCoverage
     * 
     * @return the newly created instance of codeCoverage
     */
    static codeCoverage _newInstance() {
        return new codeCoverage();
    }
    
    /**
     * Cast method for down-casting an Object to the codeCoverage type
     * 
     * @param o the Object to cast
     * @return the cast instance of type codeCoverage
     */
    static codeCoverage _cast(Object o) {
        return (codeCoverage)o;
    }
    
    /**
     * Given an instance of PackageCoverage with unused and used services, generate an array of entries that contains the selected ones in a single array
     * 
     * @param pipeline - the pipeline of IData that is the input to the flow-service.
     * <p><table border="0" cellpadding="5" cellspacing="1">
     *     <td valign="top" align="left"><b>Input parameters:</b></td>
     *     <td>&nbsp;</td>
     *     <td valign="top" align="left"><b>Output parameters:</b></td>
     *     <tr>
     *       <td valign="top" align="left"><i>PackageCoverage</i>
     *         <br><b>[IData] </b>(optional)The package coverage
     *         <li><i>UnusedServicesList</i>
     *         <br><b>[String[]] </b>The list of names of services that have not been used
     *         <li><i>UsedServicesList</i>
     *         <br><b>[String[]] </b>The list of names of services that have been used
     *       <li><i>usageType</i>
     *         <br><b>[String] </b>"any", "used" or anything else for unused only
     *     </td>
     *     <td>&nbsp; </td>
     *     <td valign="top" align="left"><i>ServicesUsage</i>
     *     	<br><b>[IData[]] </b>(optional)An array of {"serviceName": <name_of_the_service>, "hasBeenUsed": <TrueOrFalse>} entries, the used ones first when both are selected
     *    </td>
     *   </tr>
     * </table></p>
     */
    public static final void formatServicesUsage(IData pipeline)
            throws ServiceException {
    	
        // pipeline
        IDataCursor pipelineCursor = pipeline.getCursor();
        IData coverageDoc = IDataUtil.getIData( pipelineCursor, "PackageCoverage" );
        String usageType = IDataUtil.getString( pipelineCursor, "usageType" );
        
        if (null != coverageDoc) {
        	IData[] servicesCoverageDocs = new IData[0];
        	IDataCursor coverageDocCursor = coverageDoc.getCursor();
        	Vector v = new Vector();
        	boolean boolItem[];
        	
        	if (usageType.equals("any")) {
        		boolItem = new boolean[] {true, false};
        	} else if (usageType.equals("used")) {
        		boolItem = new boolean[] {true};
        	} else {
        		boolItem = new boolean[] {false};
        	}
        	for (int i=0; i < boolItem.length; i++) {
        		String[] a;
        		if (boolItem[i]) {
        			a = IDataUtil.getStringArray( coverageDocCursor,"UsedServicesList");
        		} else {
        			a = IDataUtil.getStringArray( coverageDocCursor,"UnusedServicesList");
        		}
        		for (int ii = 0; ii < a.length; ii++) {
        			IData od = IDataFactory.create();
        			IDataCursor c = od.getCursor();
        			IDataUtil.put( c, "serviceName", a[ii]);
        			IDataUtil.put( c, "hasBeenUsed", new Boolean(boolItem[i]));
        			
            		c.destroy();
            		v.add(od);
        		}
        	}
        	servicesCoverageDocs = (IData[])v.toArray( servicesCoverageDocs);
        	
        	coverageDocCursor.destroy();
        	
            IDataUtil.put( pipelineCursor, "ServicesUsage", servicesCoverageDocs );
        }
        // pipeline - destroy the cursor
        pipelineCursor.destroy();
        pipelineCursor = null;
    }
    
    /**
     * Prepare a snapshot-instance to be rendered as a report
     * 
     * @param pipeline - the pipeline of IData that is the input to the flow-service.
     * <p><table border="0" cellpadding="5" cellspacing="1">
     *     <td valign="top" align="left"><b>Input parameters:</b></td>
     *     <td>&nbsp;</td>
     *     <td valign="top" align="left"><b>Output parameters:</b></td>
     *     <tr>
     *       <td valign="top" align="left"><i>source</i>
     *          <br><b>[IData] </b>(optional)The document containing the package coverage
     *       <li><i>dateFormatMask</i>
     *         <br><b>[String] </b>[SimpleDateFormat] Basic Java date-format internalization support
     *     </td>
     *     <td>&nbsp; </td>
     *     <td valign="top" align="left"><i>targetView</i>
     *     	<br><b>[IData] </b>[PackageCoverage][SnapshotHeader] The input-document restructured for simpler viewer-template access 
     *    </td>
     *   </tr>
     * </table></p>
     * 
     * @throws ServiceException 
     */
    public static final void setAsReport(IData pipeline)
            throws ServiceException {
        // pipeline
        IDataCursor pipelineCursor = pipeline.getCursor();
        IData coverageDoc = IDataUtil.getIData( pipelineCursor, "source");
        String dateFormatMask = IDataUtil.getString( pipelineCursor, "dateFormatMask" );
        
        IData targetPipeline = IDataFactory.create();
        
        try {
        	if (null != coverageDoc) { // if there is no input-doc, there is nothing to do...
        		// prepare for the date-formatting
        		SimpleDateFormat sdf = new SimpleDateFormat(dateFormatMask);
        		
        		IDataCursor targetPipelineCursor = targetPipeline.getCursor();
        		IDataCursor coverageDocCursor = coverageDoc.getCursor();
        		
        		// unpack the header
        		IDataUtil.put( targetPipelineCursor, "SampleKey", IDataUtil.getString(coverageDocCursor, "SampleKey") );
        		IDataUtil.put( targetPipelineCursor, "ServerName", IDataUtil.getString( coverageDocCursor, "ServerName" ) );
        		IDataUtil.put( targetPipelineCursor, "SampleBeginTime", sdf.format((Date)IDataUtil.get(coverageDocCursor,"SampleBeginTime")) );
        		IDataUtil.put( targetPipelineCursor, "SampleEndTime", sdf.format((Date)IDataUtil.get(coverageDocCursor,"SampleEndTime")) );
        		IDataUtil.put( targetPipelineCursor, "MaxThreadCount", ""+IDataUtil.getInt( coverageDocCursor, "MaxThreadCount", 0 ) );
        		
        		IData[] coverageList = IDataUtil.getIDataArray(coverageDocCursor, "PackagesCoverage");
        		if (null != coverageList) {
        			IData[] coverageListOut = new IData[coverageList.length];
        			for (int i=0,ni=coverageList.length; i<ni; i++) {
        				
                		IDataCursor coverageCursor = coverageList[i].getCursor();
        				String Name = IDataUtil.getString(coverageCursor,"Name");
        				Boolean HasServices = ((Boolean)IDataUtil.get(coverageCursor,"HasServices"));
        				Integer ServiceCount = ((Integer)IDataUtil.get(coverageCursor,"ServiceCount"));
        				String[] UsedServicesList = IDataUtil.getStringArray(coverageCursor,"UsedServicesList");
        				String[] UnusedServicesList = IDataUtil.getStringArray(coverageCursor,"UnusedServicesList");
        				Float UsedPercentage = ((Float)IDataUtil.get(coverageCursor,"UsedPercentage"));
        				Float UnusedPercentage = ((Float)IDataUtil.get(coverageCursor,"UnusedPercentage"));
        				
                		coverageCursor.destroy();
                		coverageCursor = null;

                		IData coverageOut = IDataFactory.create();
                		IDataCursor coverageCursorOut = coverageOut.getCursor();
                		           		
                		IDataUtil.put( coverageCursorOut, "Name", Name);
                		IDataUtil.put( coverageCursorOut, "HasServices", HasServices.toString());
                		IDataUtil.put( coverageCursorOut, "ServiceCount", ServiceCount.toString());
                		IDataUtil.put( coverageCursorOut, "UsedServicesList",UsedServicesList);
                		IDataUtil.put( coverageCursorOut, "UnusedServicesList", UnusedServicesList);
                		IDataUtil.put( coverageCursorOut, "UsedPercentage", trimFloat(UsedPercentage));
                		IDataUtil.put( coverageCursorOut, "UnusedPercentage", trimFloat(UnusedPercentage));
                		
                		coverageCursorOut.destroy(); coverageCursorOut = null;
                		
                		coverageListOut[i] = coverageOut;
        			}
            		IDataUtil.put( targetPipelineCursor, "PackagesCoverage", coverageListOut );
        		}
        		
            	coverageDocCursor.destroy();
            	coverageDocCursor = null;
            	targetPipelineCursor.destroy();
            	targetPipelineCursor = null;
            }
        } catch (Exception e) {
        	throw new ServiceException(e.getMessage());
        } finally {
        	IDataUtil.put( pipelineCursor, "targetView", targetPipeline);
        	pipelineCursor.destroy();
        	pipelineCursor = null;
        }
    }
    
    // rounds to one decimal and drops a trailing ".0"
    private static String trimFloat(Float f) {
    	float f2 = (float)Math.round(f.floatValue()*10) / 10;
    	String s = new Float(f2).toString();
    	if (s.endsWith(".0")) s = s.substring(0, s.length()-2);
    	return s;
    }
    
}
