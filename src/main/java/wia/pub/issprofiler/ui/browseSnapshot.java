package wia.pub.issprofiler.ui;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wrightia.amabr.util.Time;
import com.wrightia.wm.is.profiler.ui.BSScriptHelper;
import com.wrightia.wm.is.profiler.ui.ValueHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * ###########################################################################################################
 * 
 * A "helper class" that renders the service-invocation tree of a snapshot as a dTree script and keeps
 * the browsing state in the session for paging.
 * 
 * ###########################################################################################################
 */
public final class browseSnapshot {
	
    /**
     * This shared outer instance is needed to create the non-static inner classes from static
     * methods.
     */
    static final browseSnapshot _instance = new browseSnapshot();

    private static final int ROOT_ID = -1;
    
    private static final int SERVERNODE_ID = 0;
    
    /**
     * Concrete (zero-argument) factory method for creating an instance of browseSnapshot
     * 
     * @return the newly created instance of browseSnapshot
     */
    static browseSnapshot _newInstance() {
        return new browseSnapshot();
    }
    
    /**
     * Cast method for down-casting an Object to the browseSnapshot type
     * 
     * @param o the Object to cast
     * @return the cast instance of type browseSnapshot
     */
    static browseSnapshot _cast(Object o) {
        return (browseSnapshot)o;
    }
    
    /**
     * Generates a 'dTree' rendered service tree formatted in the 
     * Javascript-syntax needed for the graphical rendering of it.
     * 
     * @param pipeline - the pipeline of IData that is the input to the flow-service.
     * <p><table border="0" cellpadding="5" cellspacing="1">
     *     <td valign="top" align="left"><b>Input parameters:</b></td>
     *     <td>&nbsp;</td>
     *     <td valign="top" align="left"><b>Output parameters:</b></td>
     *     <tr>
     *       <td valign="top" align="left"><i>pageNumber</i>
     *         <br><b>[Integer] </b>(optional)The page to render from the browsing-state stored in the session
     *       <li><i>source</i>
     *         <br><b>[IData] </b>(optional)The snapshot public-document whose details is to be rendered
     *         <li><i>SampleKey</i>
     *        	 <br><b>[String] </b>(optional)The sample-key identifying the snapshot within the snapshots-hive whose details is to be rendered
     *         <li><i>ServerName</i>
     *        	 <br><b>[String] </b>(optional)Name of the server that this snapshot was taken on
     *         <li><i>SampleBeginTime</i>
     *        	 <br><b>[Date] </b>(optional)Sample start time
     *         <li><i>SampleEndTime</i>
     *        	 <br><b>[Date] </b>(optional)Sample end time
     *         <li><i>RootInvocations</i>
     *        	 <br><b>[IData[] ]</b>(optional)The top-level invocations of the snapshot
     *         <li><i>PackageName</i>
     *        	 <br><b>[String] </b>(optional)The package name of the service
     *         <li><i>ServiceName</i>
     *        	 <br><b>[String] </b>(optional)The name of the service
     *         <li><i>ServiceType</i>
     *        	 <br><b>[String] </b>(optional)Type of service
     *         <li><i>WithChildrenElapsedMillis</i>
     *        	 <br><b>[Long] </b>(optional)(critical)Elapsed time (incl. its children)
     *         <li><i>OwnCPUNanos</i>
     *        	 <br><b>[Long] </b>(optional)(critical)CPU time spent (excl. its children)
     *         <li><i>WithChildrenCPUNanos</i>
     *        	 <br><b>[Long] </b>(optional)(critical)CPU time spent (incl. its children)
     *         <li><i>CallCount</i>
     *        	 <br><b>[Long] </b>(optional)Total number of calls
     *         <li><i>ExceptionCount</i>
     *        	 <br><b>[Long] </b>(optional)Total number of exceptions
     *         <li><i>AggregatedCount</i>
     *        	 <br><b>[Long] </b>(optional)Number of aggregated invocations (read for unlicensed services only)
     *         <li><i>CallingServiceName</i>
     *        	 <br><b>[String]</b> (optional)Name of the service who called it
     *         <li><i>ChildInvocations</i>
     *        	 <br><b>[IData[] ]</b>(optional)Recursive invocation list
     *     </td>
     *     <td>&nbsp; </td>
     *     <td valign="top" align="left"><i>pageNumber</i>
     *     	<br><b>[String]</b> The page index that is rendered
     *     <li>
     *     <i>pageCount</i>
     *    	<br><b>[String]</b> (critical) The number of pages that is used to render the entire tree script
     *    <li>
     *     <i>isPaging</i>
     *    	<br><b>[Boolean]</b> (critical) Flags whether the snapshot is split into 2 ore more virtual pages
     *    <li>
     *     <i>hasPreviousPage</i>
     *    	<br><b>[Boolean]</b> (critical) Flags whether the page index is above (i.e. other then) 1
     *    <li>
     *     <i>hasNextPage</i>
     *    	<br><b>[Boolean]</b> (critical) Flags whether the page index is below the page count
     *    <li>
     *     <i>script</i>
     *    	<br><b>[String]</b> (critical) The rendered dTree Javascript handling the graphical rendering of the service invocation tree
     *     </td>
     *   </tr>
     * </table></p>
     * 
     * @throws ServiceException 
     */
    public static final void generateTreeScript(IData pipeline)
            throws ServiceException {
        // pipeline
        IDataCursor pipelineCursor = pipeline.getCursor();
        Integer pageNumber = (Integer)IDataUtil.get( pipelineCursor, "pageNumber" );
        // A missing value gives false; only "true", in any letter case, gives true.
        boolean isAverageTimes = new Boolean(IDataUtil.getString( pipelineCursor, "isAverageTimes" ));
        try {
        	if (null != pageNumber) { // the method has been called in 'pages-mode'
        		// get global-state from session
        		Session s = Service.getSession();
        		if (null == s) { // there is no state if there is no session!
        			throw new ServiceException("Paging requires a active Session.");
        		}
        		// This is the state stored by the last call in this session that had no
        		// pageNumber.
        		BrowsingState bs = (BrowsingState)s.get(KEY_BROWSINGSTATE);
        		if (null == bs) {
        			throw new ServiceException("BrowsingState object is missing from Session.");
        		}
        		int pn = pageNumber.intValue();
        		// Page numbers are 1-based and bounded by the stored count, because
        		// renderPageScript indexes pageTopNodeIds with pn-1 and pn without checking them
        		// again.
        		if ((pn < 1) || (pn > bs.pageCount)) {
        			throw new ServiceException("Invalid page number: " + pn);
        		}
        		
        		IDataUtil.put(pipelineCursor, "script", renderPageScript(bs, pn).toString());
        		
        		setPaging(pipelineCursor, bs, pn);
        		
        	} else { // the method has been called to create a new browsing-state from a new snapshot-input
        		IData sourceDoc = IDataUtil.getIData( pipelineCursor, "source");
        		IData config = IDataUtil.getIData( pipelineCursor, "config");
        		// Without both inputs, no script is put and any browsing state in the session is
        		// left as it was.
        		if (null != sourceDoc && null != config) { // if there is no input-doc or config, there is nothing to do...
            		IDataCursor configCursor = config.getCursor();
            		// unpack the configuration
            		String treeObjectName = IDataUtil.getString( configCursor, "objectName" );
            		String serverURL = IDataUtil.getString( configCursor, "serverPageURL" );
            		String serviceURL = IDataUtil.getString( configCursor, "servicePageURL" );
            		String imagesFolder = IDataUtil.getString( configCursor, "imagesFolder" );
            		// Defaults to 1000 nodes per page when the config holds no pageSize.
            		int pageSize = IDataUtil.getInt(configCursor, "pageSize", 1000);
            		
            		configCursor.destroy();
            		configCursor = null;
            		
            		IDataCursor sourceDocCursor = sourceDoc.getCursor();
            		// start generating the script
            		ScriptBuildingState bss = _instance.new ScriptBuildingState(pageSize);
            		bss.scriptHelper = new BSScriptHelper();
            		bss.treeObjectName = treeObjectName;
            		
            		int nid = ROOT_ID; // must be negative here to guarantee a zero node-id for the first (server) node
            		int pnid = nid;
            		
            		StringBuffer sHeading = bss.scriptHeading; // this heading is applied to each newly rendered page
            		// this header declares the variable names used in the script...
            		bss.scriptHelper.renderVariableNameDeclarations(sHeading);
            		// u1 is the detail-link prefix. Each row appends its node id, which reaches
            		// getServiceDetails as 'id'.
            		sHeading.append("var u1='").append(jsString(serviceURL)).append("?id='").append(';').append(bss.EOL);
            		sHeading.append("var f1='bs_detail';").append(bss.EOL);
            		//...and this is of course the start of the actual tree creation
            		sHeading.append(treeObjectName).append("=new dTree('").append(jsString(treeObjectName)).append("');").append(bss.EOL);
            		sHeading.append(treeObjectName).append(".setImagesFolder('").append(jsString(imagesFolder)).append("');").append(bss.EOL);
            		// generate the server node of the tree here, at the top of the script, before any children
            		nid++;
            		bss.sampleKey = IDataUtil.getString( sourceDocCursor, "SampleKey" );
            		bss.serverName = IDataUtil.getString( sourceDocCursor, "ServerName" );
            		bss.sampleBeginTime = (Date) IDataUtil.get(sourceDocCursor,"SampleBeginTime");
            		bss.sampleEndTime = (Date) IDataUtil.get(sourceDocCursor,"SampleEndTime");
            		// The server row lives in the heading, not in serviceNodes, so node ids and
            		// pool indices differ by one. Text is HTML-encoded first and JS-escaped
            		// second, because it is shown as HTML from inside a quoted script literal.
            		sHeading.append(treeObjectName).append(".add(").
            				 append(nid).append(',').
            				 append(pnid).append(",'").
            				 append(jsString(htmlText(bss.serverName))).append("','").
            				 append(jsString(serverURL)).append("?id=").
            				 append(nid).append("','").
            				 append(jsString(htmlText(bss.sampleKey))).append("',f1);").
            				 append(bss.EOL);
            		
            		IData[] rootInvocations = IDataUtil.getIDataArray(sourceDocCursor, "RootInvocations");
            		// addPage(0) records node id 1, the first root invocation, as the top of page
            		// 1.
            		bss.addPage(nid); // treat the cascading invocation list as yet another page
            		if (null != rootInvocations && rootInvocations.length > 0) {
            			ServiceDetail sd = newServiceDetail(nid);
                        generateInvocationListScript(sd, rootInvocations, bss, true, isAverageTimes);
            		}
            		
            		// finally, after the actual service-tree has been generated, write the declaration for the 'images' needed
            		StringBuffer sTrailing = bss.scriptTrailing;
            		sTrailing.append(treeObjectName).append(".icon.root='images/tree_server.gif';").append(bss.EOL);
            		sTrailing.append("document.write(").append(treeObjectName).append(");").append(bss.EOL);
            		
            		sourceDocCursor.destroy();
            		sourceDocCursor = null;
            		
            		// store state-data within the session for subsequent page-navigation requests
            		BrowsingState bs = _instance.new BrowsingState();
            		bs.pageSize = bss.pageSize;
            		bs.pageCount = bss.getPageCount();
            		bs.scriptHeading = bss.scriptHeading;
            		bs.scriptTrailing = bss.scriptTrailing;
            		bs.pageTopNodeIds = (Integer[])bss.pageTopNodeIds.toArray(new Integer[0]);
            		bs.serviceNodes = (ServiceDetail[])bss.serviceNodes.toArray(new ServiceDetail[0]);
            		bs.sampleKey = bss.sampleKey;
            		bs.serverName = bss.serverName;
            		bs.sampleBeginTime = bss.sampleBeginTime;
            		bs.sampleEndTime = bss.sampleEndTime;
            		
            		IDataUtil.put(pipelineCursor, "script", renderPageScript(bs, 1).toString());
            		
            		setPaging(pipelineCursor, bs, 1);
            		
            		// store state-data within the session for subsequent page-navigation requests
            		Session s = Service.getSession();
            		if (null != s) { // there is no state if there is no session!
                		// Without a session the first page is still returned, but later page or
                		// detail requests throw because nothing was stored. With a session, a new
                		// snapshot replaces any earlier state.
                		s.put(KEY_BROWSINGSTATE,bs);
            		}
            	}
            }
        } finally {
        	pipelineCursor.destroy();
        	pipelineCursor = null;
        }
    }
    
    /**
     * 
     * @param pipeline
     * <p><table border="0" cellpadding="5" cellspacing="1">
     *     <td valign="top" align="left"><b>Input parameters:</b></td>
     *     <td>&nbsp;</td>
     *     <td valign="top" align="left"><b>Output parameters:</b></td>
     *     <tr>
     *       <td valign="top" align="left">
     *       <li><i>dateFormatMask</i>
     *          <br><b>[String]</b> (mandatory)date-format string
     *     </td>
     *     <td>&nbsp; </td>
     *     <td valign="top" align="left">
     *       <li><i>sk</i>
     *          <br><b>[String]</b> Snapshot sample-key
     *       <li><i>sn</i>
     *          <br><b>[String]</b> Server name
     *       <li><i>sbt</i>
     *          <br><b>[String]</b> Snapshot start-time
     *       <li><i>set</i>
     *          <br><b>[String]</b> Snapshot end-time
     *     </td>
     *   </tr>
     * </table></p>
     * 
     * @throws ServiceException
     */
    public static final void getServerFormattedDetails(IData pipeline)
            throws ServiceException {
        // pipeline
        IDataCursor pipelineCursor = pipeline.getCursor();
        try {
        	// get global-state from session
        	Session s = Service.getSession();
        	if (null == s) { // there is no state if there is no session!
        		throw new ServiceException("Paging requires a active Session.");
        	}
        	BrowsingState bs = (BrowsingState)s.get(KEY_BROWSINGSTATE);
        	if (null == bs) {
        		throw new ServiceException("BrowsingState object is missing from Session.");
        	}
        	String dateFormatMask = IDataUtil.getString( pipelineCursor, "dateFormatMask" );
        	// The pattern comes straight from the pipeline, and both stored sample times are
        	// formatted as they are, so they must be set in the browsing state.
        	SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatMask);
        	
        	IDataUtil.put(pipelineCursor, "sk", bs.sampleKey);
        	IDataUtil.put(pipelineCursor, "sn", bs.serverName);
        	IDataUtil.put(pipelineCursor, "sbt", dateFormat.format(bs.sampleBeginTime));
        	IDataUtil.put(pipelineCursor, "set", dateFormat.format(bs.sampleEndTime));
        	
        } finally {
        	pipelineCursor.destroy();
        	pipelineCursor = null;
        }
    }
    
    /**
     * 
     * @param pipeline
     * <p><table border="0" cellpadding="5" cellspacing="1">
     *     <td valign="top" align="left"><b>Input parameters:</b></td>
     *     <td>&nbsp;</td>
     *     <td valign="top" align="left"><b>Output parameters:</b></td>
     *     <tr>
     *       <td valign="top" align="left">
     *       <li><i>id</i>
     *          <br><b>[String] </b>(mandatory)The service instance-id (a pseudo-id that uniquely identifies the service in the entire tree)
     *     </td>
     *     <td>&nbsp; </td>
     *     <td valign="top" align="left">
     *       <li><i>pn</i>
     *          <br><b>[String]</b> (critical)The package name
     *       <li><i>cc</i>
     *          <br><b>[String]</b> (critical)Number of times called
     *       <li><i>ec</i>
     *          <br><b>[String]</b> (critical)Number of exceptions
     *       <li><i>oce</i>
     *          <br><b>[String]</b> (critical)Time spent in self
     *       <li><i>ocs</i>
     *          <br><b>[String]</b> (critical)Own CPU spent in self
     *       <li><i>wce</i>
     *          <br><b>[String]</b> (critical)Total incl. children elapsed time
     *       <li><i>wcs</i>
     *          <br><b>[String]</b> (critical)Total incl. children CPU spent
     *       <li><i>csn</i>
     *          <br><b>[String]</b> The calling service name (omitted if there is none)
     *       <li><i>message</i>
     *          <br><b>[String]</b> Error message if the 'id' is missing, invalid or out of range
     *     </td>
     *   </tr>
     * </table></p>
     * 
     * @throws ServiceException
     */
    public static final void getServiceDetails(IData pipeline)
            throws ServiceException {
        // pipeline
        IDataCursor pipelineCursor = pipeline.getCursor();
        String idString = IDataUtil.getString( pipelineCursor, "id" );
        try {
        	int id = 0, nid;
        	String message = null;
        	
        	// try to parse the input - to verify its validity
        	if (null != idString) {
        		idString = idString.trim(); // first trim it
        		if (idString.length() > 0) {// if not empty, then parse it
        			try {
                    	id = Integer.parseInt(idString);
        			} catch (NumberFormatException nfe) { //if a NFE occures, set 'message'...
        				message = "Invalid 'id' value: '"+idString+"'.";
        			}
        		} else { // note that empty results in 'message' as well
    				message = "Invalid 'id' value: '"+idString+"'.";
        		}
        	} else {
				message = "Missing mandatory parameter: 'id'.";
        	}
        	
        	// The session checks come after parsing, so a bad or missing id is reported through
        	// 'message' without needing a session. A missing session or state still throws.
        	if (null == message) {
        		
            	// get global-state from session
            	Session s = Service.getSession();
            	if (null == s) { // there is no state if there is no session!
            		throw new ServiceException("Paging requires a active Session.");
            	}
            	BrowsingState bs = (BrowsingState)s.get(KEY_BROWSINGSTATE);
            	if (null == bs) {
            		throw new ServiceException("BrowsingState object is missing from Session.");
            	}
            	
        		// then, if the input seems to be 'correct', i.e. a whole-number within the range of the pool...
        		if (id >= 1 && id <= bs.serviceNodes.length) {
        			nid = id-1; // subtract 1 from it, simply because our pool is 0-based
        			
        			ServiceDetail sd = bs.serviceNodes[nid];
        			
        			IDataUtil.put(pipelineCursor, "pn", sd.packageName);
        			IDataUtil.put(pipelineCursor, "cc", ""+sd.callCount);
        			IDataUtil.put(pipelineCursor, "ec", ""+sd.exceptionCount);
        			// 'ac' is written only for a positive count, and the count is read only for
        			// unlicensed services.
        			if (sd.aggregatedCount > 0) {
        				IDataUtil.put(pipelineCursor, "ac", ""+sd.aggregatedCount);
        			}
        			IDataUtil.put(pipelineCursor, "oce", ValueHelper.getTrimmedTime(new Time(sd.ownElapsedTime)));
        			// CPU times are nanoseconds and are rounded to milliseconds before formatting,
        			// e.g. 2,500,000 ns becomes 3 ms. Elapsed times are already milliseconds.
        			IDataUtil.put(pipelineCursor, "ocs", ValueHelper.getTrimmedTime(new Time(Math.round(sd.ownSpentTime/1000000d))));
        			IDataUtil.put(pipelineCursor, "wce", ValueHelper.getTrimmedTime(new Time(sd.withChildrenElapsedTime)));
        			IDataUtil.put(pipelineCursor, "wcs", ValueHelper.getTrimmedTime(new Time(Math.round(sd.withChildrenSpentTime/1000000d))));
        			if (sd.hasWithChildrenMinMax) {
            			IDataUtil.put(pipelineCursor, "wcemn", ValueHelper.getTrimmedTime(new Time(sd.withChildrenElapsedTimeMin)));
            			IDataUtil.put(pipelineCursor, "wcemx", ValueHelper.getTrimmedTime(new Time(sd.withChildrenElapsedTimeMax)));
            			IDataUtil.put(pipelineCursor, "wcsmn", ValueHelper.getTrimmedTime(new Time(Math.round(sd.withChildrenSpentTimeMin/1000000d))));
            			IDataUtil.put(pipelineCursor, "wcsmx", ValueHelper.getTrimmedTime(new Time(Math.round(sd.withChildrenSpentTimeMax/1000000d))));
        			}
        			if (null != sd.callingServiceName) {
        				IDataUtil.put(pipelineCursor, "csn", sd.callingServiceName);
        			}
        		} else {
        			// This is reached for 0 (the server node, which has no pool entry), for
        			// negative ids and for ids past the last node.
        			message = "'id' out of range: '"+id+"'.";
        		}
        	}
        	
        	if (null != message) {
        		IDataUtil.put(pipelineCursor, "message", message);
        	}
        	
        } finally {
        	pipelineCursor.destroy();
        	pipelineCursor = null;
        }
    }
    
    /**
     * Counts and the page number are put as strings, the flags as Boolean objects.
     */
    private static void setPaging(IDataCursor c, BrowsingState bs, int pageNumber) {
    	IDataUtil.put(c, "pageCount", ""+bs.pageCount);
    	IDataUtil.put(c, "pageNumber", ""+pageNumber);
    	IDataUtil.put(c, "isPaging", new Boolean(bs.pageCount > 1));
    	IDataUtil.put(c, "hasPreviousPage", new Boolean(pageNumber > 1));
    	boolean hasNextPage = pageNumber < bs.pageCount;
    	IDataUtil.put(c, "hasNextPage", new Boolean(hasNextPage));
    }
    
    private static StringBuffer renderPageScript(BrowsingState bs, int pn) {
    	StringBuffer sb = new StringBuffer();
    	// The result is empty only when no page was recorded. With no root invocations, i0 and ie
    	// are both 0 and the page is just heading plus trailing.
    	if (null != bs.pageTopNodeIds && bs.pageTopNodeIds.length > 0) {
    		// the page renders the node rows from its own top node up to the next page's top node
    		int i0 = bs.pageTopNodeIds[pn-1].intValue() - 1;
    		int ie = bs.serviceNodes.length;
			if (pn < bs.pageCount) {
				ie = bs.pageTopNodeIds[pn].intValue() - 1;
			}
			// Every page repeats the heading, which holds server node 0, so the top-level rows on
			// any page find their parent.
			sb.append(bs.scriptHeading);
    		for (int i=i0; i<ie; i++) {
    			sb.append(bs.serviceNodes[i].scriptRow);
    		}
    		sb.append(bs.scriptTrailing);
    	}
    	return sb;
    }
    
   private static int generateInvocationListScript(ServiceDetail sd, IData[] invocations, ScriptBuildingState bss, 
   												   boolean allowPageSplit, boolean isAverageTimes) {
   	// Each sibling continues from the last id returned by the previous one. Null entries are
   	// skipped and use no id.
   	int nid = sd.nodeId;
	for (int i=0,ni=invocations.length; i<ni; i++) {
		if (invocations[i] != null) {
			nid = generateInvocationScript(sd, nid, invocations[i], bss, allowPageSplit, isAverageTimes);
		}
	}
   	return nid;
   }
   
   /**
    * Renders the script row of one invocation and, recursively, of its child invocations.
    * 
    * @param nid the last node-id used so far
    * @return the last node-id used after rendering this invocation and its children
    */
   private static int generateInvocationScript(ServiceDetail sd, int nid, IData invocation, ScriptBuildingState bss,
   										   	   boolean allowPageSplit, boolean isAverageTimes) {
   	// The incremented id is passed back up the recursion, so ids are unique across the whole tree
   	// and increase in pre-order.
   	nid++; //increment node-id
   	ServiceDetail cd = newServiceDetail(nid); //create new entry in node-pool
   	IDataCursor invocationCursor = invocation.getCursor();
   	//unpack details for this node in the hierarchy
   	cd.packageName = IDataUtil.getString( invocationCursor, "PackageName" );
   	cd.serviceName = IDataUtil.getString( invocationCursor, "ServiceName" );
   	cd.serviceType = IDataUtil.getString( invocationCursor, "ServiceType" );
   	// These counters and times must be present as Long values, because the unboxing does not allow
   	// for missing keys.
   	cd.callCount = ((Long)IDataUtil.get(invocationCursor, "CallCount")).longValue();
   	cd.exceptionCount = ((Long)IDataUtil.get(invocationCursor, "ExceptionCount")).longValue();
   	cd.ownElapsedTime = ((Long)IDataUtil.get(invocationCursor, "OwnElapsedMillis")).longValue();
   	cd.ownSpentTime = ((Long)IDataUtil.get(invocationCursor, "OwnCPUNanos")).longValue();
   	cd.withChildrenElapsedTime = ((Long)IDataUtil.get(invocationCursor, "WithChildrenElapsedMillis")).longValue();
   	cd.withChildrenSpentTime = ((Long)IDataUtil.get(invocationCursor, "WithChildrenCPUNanos")).longValue();
   	cd.isUnlicensed = IDataUtil.getBoolean( invocationCursor, "IsUnlicensed" );
   	// The presence of the elapsed minimum alone decides that all four min/max values are read.
   	cd.hasWithChildrenMinMax = IDataUtil.get(invocationCursor, "WithChildrenElapsedMillisMin") != null;
   	if (cd.hasWithChildrenMinMax) {
   		cd.withChildrenElapsedTimeMin = ((Long)IDataUtil.get(invocationCursor, "WithChildrenElapsedMillisMin")).longValue();
   		cd.withChildrenElapsedTimeMax = ((Long)IDataUtil.get(invocationCursor, "WithChildrenElapsedMillisMax")).longValue();
   		cd.withChildrenSpentTimeMin = ((Long)IDataUtil.get(invocationCursor, "WithChildrenCPUNanosMin")).longValue();
   		cd.withChildrenSpentTimeMax = ((Long)IDataUtil.get(invocationCursor, "WithChildrenCPUNanosMax")).longValue();
  	}
   	// For licensed invocations aggregatedCount stays 0.
   	if (cd.isUnlicensed) {
   		cd.aggregatedCount = ((Long)IDataUtil.get(invocationCursor, "AggregatedCount")).longValue();
   	}
   	cd.callingServiceName = IDataUtil.getString( invocationCursor, "CallingServiceName" );
   	
   	//...but, obtain the data needed for recursion now, before the cursor is destroyed...
   	IData[] childInvocations = IDataUtil.getIDataArray( invocationCursor, "ChildInvocations" );
   	
   	invocationCursor.destroy();
   	
   	String serviceIconVarName = null;
   	// An explicit service type decides the icon; otherwise the icon is chosen from the name and
   	// the licence flag.
   	if (null != cd.serviceType) {
   		serviceIconVarName = bss.scriptHelper.getIconVariableName(cd.serviceType);
   	} else {
   		serviceIconVarName = bss.scriptHelper.getIconVariableName(cd.serviceName, cd.isUnlicensed);
   	}
   	String totalTimeStr = ValueHelper.getTrimmedTime(new Time(cd.withChildrenElapsedTime));
   	StringBuffer sbTitle = new StringBuffer("'Called ").append(cd.callCount).append(" time");
   	// Example: a count of 1 gives "Called 1 time"; any other count, including 0, gives "times".
   	if (cd.callCount != 1) sbTitle.append('s');
   	sbTitle.append(", taking ");
   	if (isAverageTimes) sbTitle.append("an average of ");
   	sbTitle.append(totalTimeStr).append('\'');
   	
   	BSScriptHelper.OverlayState os = bss.scriptHelper.getOverlayState();
   	String scn = null;
   	// Only root invocations, whose parent is the server node, can be marked as a false root, and
   	// only when the snapshot gives them a calling service name.
   	if (sd.nodeId == SERVERNODE_ID) { // get the false root
   		scn = cd.callingServiceName;
   	}
   	os.setFalseRoot(scn != null);
   	os.setWithExceptions(cd.exceptionCount > 0);
   	
	// The parent id is the caller's node id, so rows nest by id. The link is u1 plus this node's
	// id.
	cd.scriptRow.append(bss.treeObjectName).append(".add(").append(nid).append(",").append(sd.nodeId).
				 append(",'").append(jsString(htmlText(cd.serviceName))).append("',u1+").append(nid).append(",").append(sbTitle).
				 append(",f1,").append(serviceIconVarName).append(',').append(serviceIconVarName).append(", ").
				 append(bss.scriptHelper.getOverlayArrayVariableName(os.getOverlayState())).append(");").append(bss.EOL);
	// Nodes are added in the order their ids are handed out (pre-order, starting at 1), so
	// serviceNodes[i] holds node id i+1. Both renderPageScript and getServiceDetails rely on this
	// id-1 indexing.
	bss.serviceNodes.add(cd);
   	sd.addChildId(nid);
   	
   	//if there are child-invocations underneath this one in the hiearchical structure...
   	if (null != childInvocations && childInvocations.length > 0) {
   		//...recurse into the list expanding them recursively as well
   		nid = generateInvocationListScript(cd, childInvocations, bss, false, isAverageTimes);
	}
   		// This is checked after the recursion, so nid covers the whole subtree. allowPageSplit is
   		// true only for root invocations, because the recursive call passes false. Page boundaries
   		// therefore fall between top-level subtrees, and a child row never lands on a different
   		// page than its parent.
   		if (allowPageSplit) {
			bss.evalPageBreak(nid, cd.nodeId);
		}
   	return nid;
   }

   
   /**
    * Encodes a value for use inside a quoted Javascript string literal.
    */
   private static String jsString(String s) {
   	// Inside the surrounding quotes this shows the word null instead of breaking the script.
   	if (null == s) {
   		return "null";
   	}
   	StringBuffer sb = new StringBuffer(s.length());
   	for (int i = 0, n = s.length(); i < n; i++) {
   		char c = s.charAt(i);
   		// Quotes and backslash would end or alter the literal, and < > & could close or change the
   		// enclosing HTML script block. Control characters and U+2028/U+2029 cannot appear raw in a
   		// JavaScript string literal.
   		if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
   				|| c < 0x20 || c == 0x2028 || c == 0x2029) {
   			String hex = Integer.toHexString(c);
   			sb.append("\\u").append("0000".substring(hex.length())).append(hex);
   		} else {
   			sb.append(c);
   		}
   	}
   	return sb.toString();
   }

   /**
    * Encodes plain text for display as HTML content.
    */
   private static String htmlText(String s) {
   	// Null passes through unchanged, and jsString then writes it as null.
   	if (null == s) {
   		return null;
   	}
   	StringBuffer sb = new StringBuffer(s.length());
   	for (int i = 0, n = s.length(); i < n; i++) {
   		char c = s.charAt(i);
   		switch (c) {
   			case '&': sb.append("&amp;"); break;
   			case '<': sb.append("&lt;"); break;
   			case '>': sb.append("&gt;"); break;
   			case '"': sb.append("&quot;"); break;
   			case '\'': sb.append("&#39;"); break;
   			default: sb.append(c);
   		}
   	}
   	return sb.toString();
   }

   /**
    * Factory method for creating an instance of ServiceDetail with the given node-id
    * 
    * @return the newly created instance of ServiceDetail
    */
    private static ServiceDetail newServiceDetail(int nid) {
        return _instance.new ServiceDetail(nid);
    }
    
    /**
     * Mutable state used while the rows of one snapshot are generated; it is copied into a
     * BrowsingState afterwards.
     */
    private class ScriptBuildingState {
		public int topNodeId = SERVERNODE_ID;
    	public int pageSize = 1000;
    	public StringBuffer scriptHeading = new StringBuffer();
    	public StringBuffer scriptTrailing = new StringBuffer();
    	public Vector serviceNodes = new Vector();
    	public Vector pageTopNodeIds = new Vector();
    	public String sampleKey = null;
    	public String serverName = null;
    	public Date sampleBeginTime = null;
    	public Date sampleEndTime = null;
		public String treeObjectName = null;
		public BSScriptHelper scriptHelper = null;
		public String EOL = BSScriptHelper.EOL;
		
		private int currentPageNodeId = ROOT_ID;
		
		public ScriptBuildingState(int pageSize) {
			this.pageSize = pageSize;
		}
		
		public int addPage(int pageTopNodeId) {
			// incrementing the page-top id here makes the stored ids 1-based,
			//  renderPageScript subtracts 1 again to index the 0-based node pool
			this.pageTopNodeIds.add(new Integer(++pageTopNodeId));
			// The page top just stored becomes the baseline that evalPageBreak measures the page
			// size against.
			this.currentPageNodeId = pageTopNodeId;
			return pageTopNodeId;
		}
		
		public int getPageCount() {
			return this.pageTopNodeIds.size();
		}
		
		public boolean evalPageBreak(int nid, int pnid) {
			// A break is taken only when the rows since the current page top reach pageSize, and
			// only when this root is not itself the page top. A single oversized subtree therefore
			// stays on its page rather than leaving an empty one. Example: pageSize 1000, page top
			// 1, root 601 whose subtree ends at 1200: 1200 - 1 = 1199 >= 1000 and 601 > 1, so a
			// page starting at 601 is added.
			boolean doBreak = (nid - currentPageNodeId) >= pageSize && pnid > currentPageNodeId;
			if (doBreak) {
				// Passing pnid-1 makes addPage store pnid itself, so the root that overflowed the
				// page moves to the new page together with its whole subtree.
				addPage(pnid-1);
			}
			return doBreak;
		}
    }

    /**
     * Held in the session to serve later page and detail requests for the last rendered snapshot.
     */
    private class BrowsingState {
		public int pageSize = 1000;
    	public int pageCount = 1;
    	public StringBuffer scriptHeading = new StringBuffer();
    	public StringBuffer scriptTrailing = new StringBuffer();
    	public String sampleKey = null;
    	public String serverName = null;
    	public Date sampleBeginTime = null;
    	public Date sampleEndTime = null;
		public ServiceDetail[] serviceNodes = null;
		public Integer[] pageTopNodeIds = null;
    }

    private class ServiceDetail {
    	public int nodeId = SERVERNODE_ID;
    	public String packageName = null;
    	public String callingServiceName = null;
    	public String serviceName = null;
    	public String serviceType = null;
    	public long callCount = 0;
    	public long exceptionCount = 0;
    	public long ownElapsedTime = 0;
    	public long ownSpentTime = 0;
		public long withChildrenElapsedTimeMin = 0;
		public long withChildrenElapsedTimeMax = 0;
    	public long withChildrenSpentTimeMin = 0;
    	public long withChildrenSpentTimeMax = 0;
    	public long withChildrenElapsedTime = 0;
    	public long withChildrenSpentTime = 0;
    	public long aggregatedCount = 0;
		public boolean hasWithChildrenMinMax = false;
    	public boolean isUnlicensed = false;
    	public Vector childrenIdList = null;
		public StringBuffer scriptRow = new StringBuffer();
    	
		public ServiceDetail(int nid) {
			this.nodeId = nid;
		}
		
		/**
		 * The list is created on the first child, so null means the node has no children.
		 */
		public void addChildId(int nid) {
			if (null == this.childrenIdList) {
				this.childrenIdList = new Vector();
			}
			this.childrenIdList.add(new Integer(nid));
		}
    }
    
    /**
     * There is one browsing state per session, and generating a new tree overwrites it.
     */
    private static final String KEY_BROWSINGSTATE = "BrowsingState";
    
}
