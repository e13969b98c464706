/*
 * Builds a paged dTree JavaScript view of one sample of running threads and their service
 * invocation trees, and answers follow-up requests for server, service and thread details.
 * generateTreeScript walks the sample's RunningThreads recursively. It numbers every thread and
 * invocation node in the order it visits them and stores one script row per node. It then cuts
 * pages only at thread boundaries and saves the result as a BrowsingState in the session. Later
 * page requests and the detail methods read back that same session object, so generateTreeScript
 * must have run in the same session first.
 */
package wia.pub.issprofiler.ui;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wrightia.amabr.util.Time;
import com.wrightia.wm.is.profiler.ui.BRSScriptHelper;
import com.wrightia.wm.is.profiler.ui.ValueHelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

/**
 * Renders a sample of running services as paged tree script, keeps the
 * browsing state in the session, and returns details for individual
 * service and thread nodes of the sample.
 */
public final class browseRunningServices
{
    /**
     * Enclosing instance used to create every inner-class object (build state, browsing state,
     * node details, cross-references, comparator), because every method here is static.
     */
    static final browseRunningServices _instance = new browseRunningServices();
    
    /**
     * Parent id given to the server node in the script. It is also the starting page marker, so
     * the first addPage call yields page top id 1.
     */
    private static final int ROOT_ID = -1;
    
    /**
     * Fixed id of the server root node, used as the parent of every thread row; it has no
     * ServiceDetail entry, which is why node id N lives at serviceNodes index N-1.
     */
    private static final int SERVERNODE_ID = 0;
    
    /**
     * Session key under which generateTreeScript stores the BrowsingState and every other public
     * method reads it back.
     */
    private static final String KEY_BROWSINGSTATE = "BrowsingState";
    
    static browseRunningServices _newInstance () {
        return new browseRunningServices();
    }

    static browseRunningServices _cast (Object o) {
        return (browseRunningServices) o;
    }
    
	/**
	 * Has two modes. With a pageNumber it re-renders that page from the session state. Without one
	 * it builds a new state from the source sample and config, then outputs page 1. If source or
	 * config is missing, nothing is written to the pipeline.
	 */
	public static final void generateTreeScript (IData pipeline)
		throws ServiceException
	{
		IDataCursor cursor = pipeline.getCursor();
        
        // A pageNumber selects paging mode; it never reads source or config.
        Integer pageNumber = (Integer)IDataUtil.get(cursor, "pageNumber");
        try {
            if (null != pageNumber) {
                BrowsingState browsingState = getSessionBrowsingState();
                int i_pageNumber = pageNumber.intValue();
                // Valid pages run from 1 to pageCount. This exception, like any other in the try
                // block, is rethrown wrapped in a new ServiceException.
                if (i_pageNumber < 1 || i_pageNumber > browsingState.pageCount) {
                    throw new ServiceException("Invalid page number: " + i_pageNumber);
                }
                // Reported as the string "true" or "false" so the page can decide whether to offer
                // stack traces; it is true when at least one thread carried ThreadInfo.
                IDataUtil.put(cursor, "includeJavaStackTrace", new Boolean(browsingState.includeJavaStackTrace).toString());
                IDataUtil.put(cursor, "script", renderPageScript(browsingState, i_pageNumber).toString());
                setPaging(cursor, browsingState, i_pageNumber);
            } else {
                // New-sample mode: both documents must be present, otherwise the service returns
                // without output and leaves the session untouched.
                IData source = IDataUtil.getIData(cursor, "source");
                IData config = IDataUtil.getIData(cursor, "config");
                if (null != source && null != config) {
                    IDataCursor configCursor = config.getCursor();
                    String objectName = IDataUtil.getString(configCursor, "objectName");
                    String serverPageURL = IDataUtil.getString(configCursor, "serverPageURL");
                    String threadPageURL = IDataUtil.getString(configCursor, "threadPageURL");
                    String servicePageURL = IDataUtil.getString(configCursor, "servicePageURL");
                    String imagesFolder = IDataUtil.getString(configCursor, "imagesFolder");
                    // pageSize counts tree nodes, not threads, and defaults to 1000.
                    int pageSize = IDataUtil.getInt(configCursor, "pageSize", 1000);
                    configCursor.destroy();
                    IDataCursor sourceCursor = source.getCursor();
                    ScriptBuildingState scriptState = _instance.new ScriptBuildingState(pageSize);
                    scriptState.scriptHelper = new BRSScriptHelper();
                    scriptState.treeObjectName = objectName;
                    boolean includeJavaStackTrace = false;
                    // Ids are handed out in visit order starting at 0 for the server. The thread
                    // and invocation nodes that follow take 1, 2, 3 and so on, matching their
                    // positions in serviceNodes.
                    int parentId = ROOT_ID;
                    int nodeId = parentId + 1;
                    int serverNodeId = nodeId;
                    scriptState.sampleKey = IDataUtil.getString(sourceCursor, "SampleKey");
                    scriptState.serverName = IDataUtil.getString(sourceCursor, "ServerName");
                    scriptState.sampleBeginTime = (Date)IDataUtil.get(sourceCursor, "SampleBeginTime");
                    scriptState.sampleEndTime = (Date)IDataUtil.get(sourceCursor, "SampleEndTime");
                    
                    // The heading is shared by every page, so it holds only declarations and the
                    // server root; node rows go in per-page.
                    StringBuffer scriptSB = scriptState.scriptHeading;
                    scriptState.scriptHelper.renderVariableNameDeclarations(scriptSB);
                    
                    // u1 and t1 end in "?id=" so each row can append its node id; the thread rows
                    // below build the full URL instead of using t1.
                    scriptSB.append("var u1='").append(servicePageURL).append("?id=").append("';").append(scriptState.EOL);
                    scriptSB.append("var t1='").append(threadPageURL).append("?id=").append("';").append(scriptState.EOL);
                    scriptSB.append("var f1='bs_detail';").append(scriptState.EOL);
                    // Declares the dTree object under the configured name; every later add call
                    // and the footer refer to that same name.
                    scriptSB.append(objectName).append("=new dTree('").append(objectName).append("');").append(scriptState.EOL);
                    scriptSB.append(objectName).append(".setImagesFolder('").append(imagesFolder).append("');").append(scriptState.EOL);
                    // Create tree root (server)
                    scriptSB.append(objectName).append(".add(").append(serverNodeId).append(',').append(parentId)
                        .append(",'").append(getScriptStringEncoded(scriptState.serverName)).append("','")
                        .append(serverPageURL).append("?id=").append(serverNodeId).append("','")
                        .append(getScriptStringEncoded(scriptState.sampleKey)).append("',f1);").append(scriptState.EOL);
                    // Create children under tree root (threads)
                    IData[] threads = IDataUtil.getIDataArray(sourceCursor, "RunningThreads");
                    // Opens page 1 whose top node id is 1, the first thread node.
                    scriptState.addPage(nodeId);
                    if (null != threads && threads.length > 0) {
                        for (int i = 0; i < threads.length; i++) {
                            if (null != threads[i]) {
                                IDataCursor runningThreadCursor = threads[i].getCursor();
                                String threadName = IDataUtil.getString(runningThreadCursor, "Name");
                                // The root invocation is wrapped in a one-element array so it can
                                // go through the same list walker used for child invocations; a
                                // missing root becomes a null entry that the walker skips.
                                IData[] rootInvocationArray = new IData[] {IDataUtil.getIData(runningThreadCursor, "RootInvocation")};
                                // Render the thread details, including the whole subtree below
                                nodeId++;
                                ServiceDetail threadDetails = newServiceDetail(nodeId);
                                String threadPageUrl = "";
                                IData threadInfo = null;
                                // Only threads with ThreadInfo get a link URL, a stored report and
                                // a cross-reference entry; others render with an empty URL.
                                if (runningThreadCursor.first("ThreadInfo")) {
                                    includeJavaStackTrace = true;
                                    threadInfo = (IData)runningThreadCursor.getValue();
                                    threadDetails.threadInfo = getThreadAsReport(threadInfo);
                                    // The thread URL uses the same node id that getThreadInfo
                                    // later resolves against serviceNodes.
                                    threadPageUrl = threadPageURL + "?id=" + threadDetails.nodeId;
                                    // Create cross-reference for 'object monitors owned'
                                    ThreadXRef thisXRef = _instance.new ThreadXRef();
                                    IDataCursor threadInfoCursor = threadDetails.threadInfo.getCursor();
                                    // The ThreadId comes from the copied report, so the
                                    // cross-reference only covers threads that had ThreadInfo.
                                    thisXRef.threadId = (Long)IDataUtil.get(threadInfoCursor, "ThreadId");
                                    threadInfoCursor.destroy();
                                    thisXRef.nodeId = threadDetails.nodeId;
                                    // Provisionally records the current page; the page-break check
                                    // below may move this thread to a new page and update it.
                                    thisXRef.pageNumber = scriptState.getPageCount();
                                    scriptState.threadNodesXref.add(thisXRef);
                                }
                                // threadInfo is null here for threads without ThreadInfo, and the
                                // helper still picks an icon for them.
                                String threadIconVarName = scriptState.scriptHelper.getThreadIconVarName(threadInfo);
                                threadDetails.scriptRow.append(scriptState.treeObjectName).append(".add(")
                                    .append(threadDetails.nodeId).append(",")
                                    .append(SERVERNODE_ID).append(",'").append(getScriptStringEncoded(threadName)).append("','")
                                    .append(threadPageUrl).append("','',f1,")
                                    .append(threadIconVarName).append(',').append(threadIconVarName).append(");").append(scriptState.EOL);
                                scriptState.serviceNodes.add(threadDetails);
                                // Lets generateInvocationScript recognise invocations whose parent
                                // is this thread node, the only ones that can be marked as false
                                // roots.
                                scriptState.mCurrentThreadNodeId = threadDetails.nodeId;
                                // Add, recursively, the whole stack of invocations
                                
                                nodeId = generateInvocationListScript(threadDetails, rootInvocationArray, scriptState);
                                
                                // The following check starts a new page at this thread when the
                                // current page, counted through this subtree, reaches pageSize.
                                // For example, with pageSize 1000 and page top 1, a thread at 601
                                // whose subtree ends at 1200 gives 1200-1 >= 1000, so page 2
                                // starts at 601 and that thread's cross-reference is set to page
                                // 2.
                                runningThreadCursor.destroy();
                                // Always evaluate page break after processing any one thread
                                if (scriptState.evalPageBreak(nodeId, threadDetails.nodeId) && null != threadDetails.threadInfo) {
                                    ((ThreadXRef)scriptState.threadNodesXref.lastElement()).pageNumber = scriptState.getPageCount();
                                }
                            }
                        }
                    }
                    // Create script footer
                    StringBuffer footerSB = scriptState.scriptTrailing;
                    // Footer closes each page: it sets the root icon and writes the tree into the
                    // document, after all page rows.
                    footerSB.append(objectName).append(".icon.root='images/tree_server.gif';").append(scriptState.EOL);
                    footerSB.append("document.write(").append(objectName).append(");").append(scriptState.EOL);
                    sourceCursor.destroy();
                    // Collect all relevant state for paging
                    BrowsingState browsingState = _instance.new BrowsingState();
                    browsingState.pageSize = scriptState.pageSize;
                    browsingState.pageCount = scriptState.getPageCount();
                    browsingState.scriptHeading = scriptState.scriptHeading;
                    browsingState.scriptTrailing = scriptState.scriptTrailing;
                    browsingState.pageTopNodeIds = (Integer[])scriptState.pageTopNodeIds.toArray(new Integer[0]);
                    browsingState.serviceNodes = (ServiceDetail[])scriptState.serviceNodes.toArray(new ServiceDetail[0]);
                    // The cross-references are in thread visit order here; they are sorted by
                    // threadId just below, because getThreadInfo finds lock owners by binary
                    // search.
                    browsingState.threadXrefs = (ThreadXRef[])scriptState.threadNodesXref.toArray(new ThreadXRef[0]);
                    browsingState.sampleKey = scriptState.sampleKey;
                    browsingState.serverName = scriptState.serverName;
                    browsingState.sampleBeginTime = scriptState.sampleBeginTime;
                    browsingState.sampleEndTime = scriptState.sampleEndTime;
                    browsingState.includeJavaStackTrace = includeJavaStackTrace;
                    // Ensure an ordered array of ThreadXRefs
                    Arrays.sort(browsingState.threadXrefs, _instance.new ThreadXRefComparator());
                    // Output the first page of tree scripting
                    IDataUtil.put(cursor, "script", renderPageScript(browsingState, 1).toString());
                    // Page 1 is rendered before the state is saved; if there is no session the
                    // first page is still returned but later paging requests fail in
                    // getSessionBrowsingState.
                    setPaging(cursor, browsingState, 1);
                    // Save BrowsingState object in session
                    Session session = Service.getSession();
                    // Replaces any earlier state, so a new sample resets paging and all node ids
                    // for this session.
                    if (null != session) {
                        session.put(KEY_BROWSINGSTATE, browsingState);
                    }
                }
            }
        }
        catch (Exception e) {
            // Checked and unchecked failures alike, including bad casts of sample values, surface
            // as ServiceException.
            throw new ServiceException(e);
        } finally {
            cursor.destroy();
        }
    }
	
    /**
     * Returns the sample key, server name and the two sample times of the session's state. The
     * times are formatted with the caller's SimpleDateFormat pattern.
     */
    public static final void getServerFormattedDetails (IData pipeline)
        throws ServiceException
    {
        IDataCursor cursor = pipeline.getCursor();
        try {
            BrowsingState browsingState = getSessionBrowsingState();
            // The pattern is taken as is; an unparseable pattern fails in the SimpleDateFormat
            // constructor.
            String pattern = IDataUtil.getString(cursor, "dateFormatMask");
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            IDataUtil.put(cursor, "sk", browsingState.sampleKey);
            IDataUtil.put(cursor, "sn", browsingState.serverName);
            IDataUtil.put(cursor, "sbt", sdf.format(browsingState.sampleBeginTime));
            IDataUtil.put(cursor, "set", sdf.format(browsingState.sampleEndTime));
        } 
        finally {
            cursor.destroy();    
        }
    }
	
    /**
     * Looks up one node by its 1-based id and writes its counters and times under short keys.
     * Problems with the id are reported in "message" rather than thrown, but a missing session
     * state still throws.
     */
    public static final void getServiceDetails (IData pipeline)
        throws ServiceException
    {
        IDataCursor cursor = pipeline.getCursor();
        int id_i = 0;
        String errorMessage = null;
        String id = IDataUtil.getString(cursor, "id");

        try {
            // Null, blank and non-numeric ids each set a message and skip the lookup; surrounding
            // spaces are trimmed first.
            if (null != id) {
                id = id.trim();
                if (id.length() > 0) {
                    try {
                        id_i = Integer.parseInt(id);
                    }
                    catch (NumberFormatException nfe) {
                        errorMessage = "Invalid 'id' value: '" + id + "'.";
                    }
                } else {
                    errorMessage = "Invalid 'id' value: '" + id + "'.";
                }
            } else {
                errorMessage = "Missing mandatory parameter: 'id'.";
            }
        
            if (null == errorMessage) {
                BrowsingState browsingState = getSessionBrowsingState();
                // Ids 1..length map to index id-1 because the server node (id 0) is not stored.
                if (id_i >= 1 && id_i <= browsingState.serviceNodes.length) {
                    ServiceDetail serviceDetail = browsingState.serviceNodes[id_i - 1];
                    
                    IDataUtil.put(cursor, "pn", serviceDetail.packageName);
                    IDataUtil.put(cursor, "cc", "" + serviceDetail.callCount);
                    IDataUtil.put(cursor, "ec", "" + serviceDetail.exceptionCount);
                    if (serviceDetail.aggregatedCount > 0) {
                        IDataUtil.put(cursor, "ac", "" + serviceDetail.aggregatedCount);
                    }
                    IDataUtil.put(cursor, "oce", ValueHelper.getTrimmedTime(new Time(serviceDetail.ownElapsedTime)));
                    // CPU times are stored in nanoseconds and shown in milliseconds, rounded; for
                    // example 2,500,000 ns becomes 2.5 and rounds to 3 ms.
                    IDataUtil.put(cursor, "ocs", ValueHelper.getTrimmedTime(new Time(Math.round(serviceDetail.ownSpentTime / 1E06))));
                    IDataUtil.put(cursor, "wce", ValueHelper.getTrimmedTime(new Time(serviceDetail.withChildrenElapsedTime)));
                    IDataUtil.put(cursor, "wcs", ValueHelper.getTrimmedTime(new Time(Math.round(serviceDetail.withChildrenSpentTime / 1E06))));
                    // Min and max values are only present when the sample carried
                    // WithChildrenElapsedMillisMin, so these keys are optional in the output.
                    if (serviceDetail.hasWithChildrenMinMax) {
                        IDataUtil.put(cursor, "wcemn", ValueHelper.getTrimmedTime(new Time(serviceDetail.withChildrenElapsedTimeMin)));
                        IDataUtil.put(cursor, "wcemx", ValueHelper.getTrimmedTime(new Time(serviceDetail.withChildrenElapsedTimeMax)));
                        IDataUtil.put(cursor, "wcsmn", ValueHelper.getTrimmedTime(new Time(Math.round(serviceDetail.withChildrenSpentTimeMin / 1E06))));
                        IDataUtil.put(cursor, "wcsmx", ValueHelper.getTrimmedTime(new Time(Math.round(serviceDetail.withChildrenSpentTimeMax / 1E06))));
                    }
                    if (null != serviceDetail.callingServiceName) {
                        IDataUtil.put(cursor, "csn", serviceDetail.callingServiceName);
                    }
                    // Running elapsed time is only read for invocations currently on a stack, so
                    // "re" appears only for those.
                    if (serviceDetail.isOnStack) {
                        IDataUtil.put(cursor, "re", ValueHelper.getTrimmedTime(new Time(Math.round(serviceDetail.runningInstanceElapsedTime))));
                    }
                } else {
                    errorMessage = "'id' out of range: '" + id_i + "'.";
                }
            }
            
            // All validation paths converge here so the caller always gets one message, or none on
            // success.
            if (null != errorMessage) {
                IDataUtil.put(cursor, "message", errorMessage);
            }
        }
        finally {
            cursor.destroy();    
        }
    }
    
    /**
     * Returns the stored thread report for a thread node id and resolves its lock owner to that
     * owner's node id and page. An id in range whose node has no ThreadInfo returns nothing and
     * sets no message.
     */
    public static final void getThreadInfo (IData pipeline)
        throws ServiceException
    {
        IDataCursor cursor = pipeline.getCursor();
        int id_i = 0;
        String errorMessage = null;
        String id = IDataUtil.getString(cursor, "id");
        
        try {
            if (null != id) {
                id = id.trim();
                if (id.length() > 0) {
                    try {
                        id_i = Integer.parseInt(id);
                    }
                    catch (NumberFormatException nfe) {
                        errorMessage = "Invalid 'id' value: '" + id + "'.";
                    }
                } else {
                    errorMessage = "Invalid 'id' value: '" + id + "'.";
                }
            } else {
                errorMessage = "Missing mandatory parameter: 'id'.";
            }
            
            if (null == errorMessage) {
                BrowsingState browsingState = getSessionBrowsingState();
                if (id_i >= 1 && id_i <= browsingState.serviceNodes.length) {
                    ServiceDetail serviceDetail = browsingState.serviceNodes[id_i - 1];
                    // Only thread nodes with ThreadInfo carry a report; invocation node ids fall
                    // through silently.
                    if (null != serviceDetail.threadInfo) {
                        IDataCursor threadInfoCursor = serviceDetail.threadInfo.getCursor();
                        // Lock owner xref
                        Long lockOwnerId = (Long)IDataUtil.get(threadInfoCursor, "LockOwnerId");
                        if (null != lockOwnerId) {
                            // Works because threadXrefs was sorted by threadId with the same
                            // comparator before being stored.
                            int xrefIndex = Arrays.binarySearch(browsingState.threadXrefs, _instance.new ThreadXRef(lockOwnerId), _instance.new ThreadXRefComparator());
                            // A negative index means the lock owner is not among the sampled
                            // threads with ThreadInfo, so no cross-reference is added.
                            if (xrefIndex > -1) {
                                IData xRef = IDataFactory.create();
                                IDataCursor xRefCursor = xRef.getCursor();
                                IDataUtil.put(xRefCursor, "nodeId", new Integer(browsingState.threadXrefs[xrefIndex].nodeId));
                                IDataUtil.put(xRefCursor, "pageNumber", new Integer(browsingState.threadXrefs[xrefIndex].pageNumber));
                                xRefCursor.destroy();
                                // The link is written into the report held in the session, so it
                                // remains on that report for later calls as well.
                                IDataUtil.put(threadInfoCursor, "LockOwnerXRef", xRef);
                            }
                        }
                        threadInfoCursor.destroy();
                        // The same report object is placed in the pipeline, not a copy.
                        IDataUtil.put(cursor, "ThreadInfo", serviceDetail.threadInfo);
                    }
                } else {
                    errorMessage = "'id' out of range: '" + id_i + "'.";
                }
            }
        
            if (null != errorMessage) {
                IDataUtil.put(cursor, "message", errorMessage);
            }
        }
        finally {
            cursor.destroy();    
        }
    }
    
	// ------------------------------------------------------------------------
    
    private static String getXMLEncoded (String input) {
        // Null passes through so callers can chain it with getScriptStringEncoded.
        if (null == input) {
            return null;
        } else {
            char[] inputChars = input.toCharArray();
            StringBuffer outSB = new StringBuffer();
            for (int i=0; i<inputChars.length; i++) {
                switch (inputChars[i]) {
                    case '<': {
                        outSB.append("&lt;");
                        break;
                    }
                    case '>': {
                        outSB.append("&gt;");
                        break;
                    }
                    case '&': {
                        outSB.append("&amp;");
                        break;
                    }
                    // Encoding the apostrophe keeps values safe inside the single-quoted script
                    // literals built elsewhere.
                    case '\'': {
                        outSB.append("&apos;");
                        break;
                    }
                    case '"': {
                        outSB.append("&quot;");
                        break;
                    }
                    default: {
                        outSB.append(inputChars[i]);
                        break;
                    }
                }
            }
            return outSB.toString();
        }
    }
    
    /**
     * XML entity encoding runs first, then script escaping. For example, a'b\c becomes
     * a&apos;b\\c, which sits safely inside a single-quoted JavaScript literal.
     */
    private static String getScriptStringEncoded (String input) {
        String encoded = getXMLEncoded(input);
        if (null == encoded) {
            return null;
        }
        StringBuffer outSB = new StringBuffer();
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            switch (c) {
                // Backslash, CR, LF and the two Unicode line separators would otherwise end or
                // corrupt the JavaScript string literal.
                case '\\': outSB.append("\\\\"); break;
                case '\n': outSB.append("\\n"); break;
                case '\r': outSB.append("\\r"); break;
                case '\u2028': outSB.append("\\u2028"); break;
                case '\u2029': outSB.append("\\u2029"); break;
                default: outSB.append(c); break;
            }
        }
        return outSB.toString();
    }
    
    /**
     * Both values are written as strings, as the rest of the page output.
     */
    private static void setPaging (IDataCursor cursor, BrowsingState state, int pageNumber) {
        IDataUtil.put(cursor, "pageCount", "" + state.pageCount);
        IDataUtil.put(cursor, "pageNumber", "" + pageNumber);
    }
    
    /**
     * Concatenates the shared heading, the stored rows of one page and the shared footer. It
     * returns an empty buffer when no page was ever recorded.
     */
    private static StringBuffer renderPageScript (BrowsingState state, int pageNumber) {
        StringBuffer pageSB = new StringBuffer();
        if (null != state.pageTopNodeIds && state.pageTopNodeIds.length > 0) {
            // Page tops are node ids, so subtracting 1 gives the serviceNodes index. With tops [1,
            // 601] and 1500 nodes, page 1 covers indexes 0..599 and page 2 covers 600..1499.
            int startIndex = state.pageTopNodeIds[pageNumber - 1].intValue() - 1;
            int endIndex = state.serviceNodes.length;
            // Reset the value of endIndex if there are any pages after the current page
            if (pageNumber < state.pageCount) {
                // The next page's top marks the exclusive end; the last page runs to the end of
                // serviceNodes.
                endIndex = state.pageTopNodeIds[pageNumber].intValue() - 1;
            }
            pageSB.append(state.scriptHeading);
            for (int i=startIndex; i<endIndex; i++) {
                pageSB.append(state.serviceNodes[i].scriptRow);
            }
            pageSB.append(state.scriptTrailing);
        }
        return pageSB;
    }

    /**
     * Walks sibling invocations in order, threading the last used node id through each call. It
     * returns the parent's own id when every entry is null.
     */
    private static int generateInvocationListScript (ServiceDetail parentDetails, IData[] invocations, ScriptBuildingState scriptState) {
        int nodeId = parentDetails.nodeId;
        for (int i = 0; i < invocations.length; i++) {
            if (null != invocations[i]) {
                nodeId = generateInvocationScript(parentDetails, nodeId, invocations[i], scriptState);
            }
        }
        return nodeId;
    }
    
    /**
     * Gives one invocation the next node id, reads its statistics and appends its dTree row and
     * ServiceDetail to the build state. It then recurses into ChildInvocations. The incoming
     * nodeId is the last id used so far, and the return value is the last id used in this subtree.
     * That keeps node ids equal to serviceNodes positions.
     */
    private static int generateInvocationScript (ServiceDetail parentDetails, int nodeId, IData invocation, ScriptBuildingState scriptState) {
        // Render object
        int serviceNodeId = ++nodeId;
        ServiceDetail serviceDetails = newServiceDetail(serviceNodeId);
        IDataCursor invocationCursor = invocation.getCursor();
        
        serviceDetails.packageName = IDataUtil.getString(invocationCursor, "PackageName");
        serviceDetails.serviceName = IDataUtil.getString(invocationCursor, "ServiceName");
        // These counters are unboxed directly, so a sample missing any of them fails here and ends
        // the whole build with an exception.
        serviceDetails.callCount = ((Long)IDataUtil.get(invocationCursor, "CallCount")).longValue();
        serviceDetails.exceptionCount = ((Long)IDataUtil.get(invocationCursor, "ExceptionCount")).longValue();
        serviceDetails.ownElapsedTime = ((Long)IDataUtil.get(invocationCursor, "OwnElapsedMillis")).longValue();
        serviceDetails.ownSpentTime = ((Long)IDataUtil.get(invocationCursor, "OwnCPUNanos")).longValue();
        serviceDetails.withChildrenElapsedTime = ((Long)IDataUtil.get(invocationCursor, "WithChildrenElapsedMillis")).longValue();
        serviceDetails.withChildrenSpentTime = ((Long)IDataUtil.get(invocationCursor, "WithChildrenCPUNanos")).longValue();
        serviceDetails.isUnlicensed = IDataUtil.getBoolean(invocationCursor, "IsUnlicensed");
        serviceDetails.isOnStack = IDataUtil.getBoolean(invocationCursor, "IsOnStack");
        serviceDetails.isAtTopOfStack = IDataUtil.getBoolean(invocationCursor, "IsAtTopOfStack");
        // The presence of the minimum elapsed value alone decides whether all four min/max values
        // are read.
        serviceDetails.hasWithChildrenMinMax = IDataUtil.get(invocationCursor, "WithChildrenElapsedMillisMin") != null;
        // RunningElapsedMillis is only expected for invocations currently on a stack.
        if (serviceDetails.isOnStack) {
            serviceDetails.runningInstanceElapsedTime = ((Long)IDataUtil.get(invocationCursor, "RunningElapsedMillis")).longValue();            
        }
        if (serviceDetails.hasWithChildrenMinMax) {
            serviceDetails.withChildrenElapsedTimeMin = ((Long)IDataUtil.get(invocationCursor, "WithChildrenElapsedMillisMin")).longValue();
            serviceDetails.withChildrenElapsedTimeMax = ((Long)IDataUtil.get(invocationCursor, "WithChildrenElapsedMillisMax")).longValue();
            serviceDetails.withChildrenSpentTimeMin = ((Long)IDataUtil.get(invocationCursor, "WithChildrenCPUNanosMin")).longValue();
            serviceDetails.withChildrenSpentTimeMax = ((Long)IDataUtil.get(invocationCursor, "WithChildrenCPUNanosMax")).longValue();            
        }
        // AggregatedCount is only read for unlicensed invocations; others keep 0, which
        // getServiceDetails omits.
        if (serviceDetails.isUnlicensed) {
            serviceDetails.aggregatedCount = ((Long)IDataUtil.get(invocationCursor, "AggregatedCount")).longValue();
        }
        serviceDetails.callingServiceName = IDataUtil.getString(invocationCursor, "CallingServiceName");
        
        IData[] invocationArray = IDataUtil.getIDataArray(invocationCursor, "ChildInvocations");
        invocationCursor.destroy();

        // The icon is chosen from the service name by the helper and used for both the closed and
        // open icon slots.
        String iconVarName = scriptState.scriptHelper.getIconVariableName(serviceDetails.serviceName);

        String withChildrenElapsedTime = ValueHelper.getTrimmedTime(new Time(serviceDetails.withChildrenElapsedTime));
        StringBuffer additionalInfoSB = new StringBuffer();
        // Builds the node title as a quoted literal, e.g. 'Called 1 time, taking …' or 'Called 3
        // times, taking …'.
        additionalInfoSB.append("'Called ").append(serviceDetails.callCount).append(" time");
        if (serviceDetails.callCount != 1l) {
            additionalInfoSB.append('s');
        }
        additionalInfoSB.append(", taking ").append(withChildrenElapsedTime).append('\'');
        
        // Create overlay state object to determine any mark-up
        BRSScriptHelper.OverlayState overlay = scriptState.scriptHelper.getOverlayState();
        String callingServiceName = null;
        // Only an invocation directly below a thread node can be marked as a false root
        if (parentDetails.nodeId == scriptState.mCurrentThreadNodeId) {
            // Deeper invocations are never marked as false roots even when they carry a calling
            // service name.
            callingServiceName = serviceDetails.callingServiceName;
        }
        overlay.setFalseRoot(null != callingServiceName);
        overlay.setWithExceptions(serviceDetails.exceptionCount > 0l);
        overlay.setOnStack(serviceDetails.isOnStack);
        // The top-of-stack flag only matters for on-stack invocations, so it is set only for
        // those.
        if (serviceDetails.isOnStack) {
            overlay.setAtTopOfStack(serviceDetails.isAtTopOfStack);
        }
        // Render scripting for node
        serviceDetails.scriptRow.append(scriptState.treeObjectName).append(".add(")
            .append(serviceDetails.nodeId).append(",")
            .append(parentDetails.nodeId).append(",'").append(getScriptStringEncoded(serviceDetails.serviceName)).append("',")
            .append("u1+").append(serviceNodeId).append(",")
            .append(additionalInfoSB).append(",f1,")
            .append(iconVarName).append(',').append(iconVarName).append(", ")
            .append(scriptState.scriptHelper.getOverlayArrayVariableName(overlay.getOverlayState()))
            .append(");").append(scriptState.EOL);
        // Add to state
        scriptState.serviceNodes.add(serviceDetails);
        // Add child to parent
        parentDetails.addChildId(nodeId);
        // Process any children that we should have
        if (null != invocationArray && invocationArray.length > 0) {
            nodeId = generateInvocationListScript(serviceDetails, invocationArray, scriptState);
        }
        return nodeId;
    }

    /**
     * Copies selected ThreadInfo values into a new report and turns each Java stack frame into an
     * HTML line. A frame renders like className.methodName(File:Line), with each part wrapped in a
     * styled span.
     */
    private static IData getThreadAsReport(IData threadInfo) {
        IData report = IDataFactory.create();
        IDataCursor cursor = report.getCursor();
        IDataCursor threadInfoCursor = threadInfo.getCursor();
        // Only these keys are copied, and only when present, so absent values stay absent in the
        // report.
        String[] keys = new String [] {"ThreadId", "State", "IsSuspended", "LockOwnerId", "LockName", "LockOwnerName", "IsDeadlocked"};
        int i;
        for (i = 0; i < keys.length; i++) {
            if (threadInfoCursor.first(keys[i])) {
                cursor.insertAfter(keys[i], threadInfoCursor.getValue());
            }
        }
        // Copy stack trace across
        if (threadInfoCursor.first("JavaStackTrace")) {
            // The frame array is replaced by one holding only an "html" entry per frame.
            IData[] jStackTrace = (IData[])threadInfoCursor.getValue();
            IData out;
            IData[] outJStackTrace = new IData [jStackTrace.length];
            for (i = 0; i < outJStackTrace.length; i++) {
                out = IDataFactory.create();
                outJStackTrace[i] = out;
                IDataCursor outCursor = out.getCursor();
                IDataCursor inCursor = jStackTrace[i].getCursor();
                String[] elements = new String[] {
                    getXMLEncoded(IDataUtil.getString(inCursor, "ClassName")), 
                    getXMLEncoded(IDataUtil.getString(inCursor, "MethodName"))
                };
                StringBuffer html = new StringBuffer();
                // Class and method names are XML-encoded before being wrapped, since they are
                // inserted into markup.
                html.append(getAsHtml(elements[0], "className"))
                    .append("<span class=").append('"').append("methodInfo").append('"').append('>')
                    .append(getAsHtml(".", "separator"))
                    .append(getAsHtml(elements[1], "methodName"))
                    .append(getAsHtml("(", "separator"));
                // The line number is shown only together with a file name; without a file name the
                // native flag decides between Native Method and Unknown Source.
                if (inCursor.first("FileName")) {
                    html.append(getAsHtml(getXMLEncoded((String)inCursor.getValue()), "sourceFileName"));
                    if (inCursor.first("LineNumber")) {
                        html.append(getAsHtml(":", "separator"))
                            .append(getAsHtml(((Integer)inCursor.getValue()).toString(), "lineNumber"));
                    }
                } else if (inCursor.first("IsNativeMethod")) {
                    if (((Boolean)inCursor.getValue()).booleanValue()) {
                        html.append(getAsHtml("Native Method", "sourceFileName"));
                    } else {
                        html.append(getAsHtml("Unknown Source", "sourceFileName"));
                    }
                } else {
                    html.append(getAsHtml("Unknown Source", "sourceFileName"));
                }
                html.append(getAsHtml(")", "separator"))
                    .append("</span>");
                outCursor.insertAfter("html", html.toString());
                inCursor.destroy();
                outCursor.destroy();
            }
            cursor.insertAfter("JavaStackTrace", outJStackTrace);
        }
        threadInfoCursor.destroy();
        cursor.destroy();
        return report;
    }
    
    /**
     * Fetches the state saved by generateTreeScript. Each failure case throws: no session, or an
     * entry that is absent or of another type. An absent entry fails the instanceof test and is
     * reported as invalid/expired.
     */
    private static BrowsingState getSessionBrowsingState () 
        throws ServiceException
    {
        BrowsingState browsingState = null;
        Session session = Service.getSession();
        if (null != session) {
            Object b = session.get(KEY_BROWSINGSTATE);
            if (b instanceof BrowsingState) {
                browsingState = (BrowsingState)b;
            } else {
                throw new ServiceException("Browsing State is invalid/expired.");
            }
            if (null == browsingState) {
                throw new ServiceException("Browsing State is missing from Session.");
            }
        } else {
            throw new ServiceException("Paging requires an active Session.");
        }
        return browsingState;
    }
    
    /**
     * Values are inserted as given; callers encode them first where needed.
     */
    private static String getAsHtml (String value, String cssStyle) {
        return new StringBuffer().append("<span class=").append('"').append(cssStyle)
            .append('"').append('>').append(value).append("</span>").toString();
    }
    
    /**
     * Inner classes need an enclosing instance, which the static methods borrow from _instance.
     */
    private static ServiceDetail newServiceDetail (int nodeId) {
        return _instance.new ServiceDetail(nodeId);
    }
    
	// --------------------------------------------------------------------------------------------
    
    private class ScriptBuildingState {
        /**
         * Working state for one build. It is filled while the threads are walked and then copied
         * into a BrowsingState.
         */
        public int topNodeId = 0;
        public int pageSize = 1000;
        public StringBuffer scriptHeading = new StringBuffer();
        public StringBuffer scriptTrailing = new StringBuffer();
        /**
         * ServiceDetail objects in node-id order, starting with id 1.
         */
        public Vector serviceNodes = new Vector();
        /**
         * Node id at which each page starts, one entry per page, so its size is the page count.
         */
        public Vector pageTopNodeIds = new Vector();
        /**
         * ThreadXRef entries in visit order; sorted only after being copied to an array.
         */
        public Vector threadNodesXref = new Vector();
        // Captured from sample stats
        public String sampleKey = null;
        public String serverName = null;
        public Date sampleBeginTime = null;
        public Date sampleEndTime = null;
        
        public String treeObjectName = null;
        public BRSScriptHelper scriptHelper = null;
        public String EOL = BRSScriptHelper.EOL;
        
        /**
         * Node id at the top of the current page; starts at ROOT_ID until the first addPage.
         */
        private int mCurrentPageNodeId = ROOT_ID;
        /**
         * Id of the thread node whose invocations are being rendered.
         */
        private int mCurrentThreadNodeId = 0;
        
        public ScriptBuildingState (int pageSize) {
            this.pageSize = pageSize;
        }
        
        /**
         * Takes the id before the new page's first node and records the next one, e.g. addPage(0)
         * records 1 and addPage(600) records 601.
         */
        public int addPage (int pageTopNodeId) {
            pageTopNodeIds.add(new Integer(++pageTopNodeId));
            mCurrentPageNodeId = pageTopNodeId;
            return pageTopNodeId;
        }
        
        public int getPageCount () {
            return pageTopNodeIds.size();
        }
        
        /**
         * Checks whether the ids used since the current page's top reach pageSize. A new page
         * starts at the thread just processed only if that thread is not itself the page top. So a
         * single thread larger than pageSize stays on its page.
         */
        public boolean evalPageBreak (int incomingTopNodeId, int incomingCurrentNodeId) {
            int currentNodeId = 0;
            boolean rc = incomingTopNodeId - mCurrentPageNodeId >= this.pageSize && incomingCurrentNodeId > mCurrentPageNodeId;
            if (rc) {
                currentNodeId = incomingCurrentNodeId - 1;
                addPage(currentNodeId);
            }
            return rc;
        }
    }
    
	// --------------------------------------------------------------------------------------------
    
    private class BrowsingState {
        /**
         * Session-held snapshot that later page and detail requests read; nothing here changes
         * after generateTreeScript stores it, apart from lock cross-references added to thread
         * reports.
         */
        public int pageSize = 1000;
        public int pageCount = 1;
        public StringBuffer scriptHeading = new StringBuffer();
        public StringBuffer scriptTrailing = new StringBuffer();
        public String sampleKey = null;
        public String serverName = null;
        public Date sampleBeginTime = null;
        public Date sampleEndTime = null;
        /**
         * Indexed by node id minus 1 for every thread and invocation node.
         */
        public ServiceDetail[] serviceNodes = null;
        public Integer[] pageTopNodeIds = null;
        public ThreadXRef[] threadXrefs = null;
        public boolean includeJavaStackTrace = false;
    }

	// --------------------------------------------------------------------------------------------
    
    private class ServiceDetail {
        /**
         * Per-node data: invocation statistics, or the report for a thread node, plus the script
         * row rendered for that node.
         */
        public int nodeId = 0;
        public String packageName = null;
        public String callingServiceName = null;
        public String serviceName = null;
        public long callCount = 0;
        public long exceptionCount = 0;
        public long ownElapsedTime = 0;
        /**
         * Own and with-children CPU times are in nanoseconds, while the elapsed times are in
         * milliseconds.
         */
        public long ownSpentTime = 0;
        public long withChildrenElapsedTimeMin = 0;
        public long withChildrenElapsedTimeMax = 0;
        public long withChildrenSpentTimeMin = 0;
        public long withChildrenSpentTimeMax = 0;
        public long withChildrenElapsedTime = 0;
        public long withChildrenSpentTime = 0;
        public long aggregatedCount = 0;
        public long runningInstanceElapsedTime = 0;
        public boolean hasWithChildrenMinMax = false;
        public boolean isUnlicensed = false;
        public boolean isOnStack = false;
        public boolean isAtTopOfStack = false;
        /**
         * Created lazily on the first child; leaf nodes keep null.
         */
        public Vector childrenIdList = null;
        /**
         * Only set for thread nodes whose sample carried ThreadInfo.
         */
        public IData threadInfo = null;
        /**
         * The complete dTree add statement for this node, including its line ending, reused on
         * every render of its page.
         */
        public StringBuffer scriptRow = new StringBuffer();
 
        public ServiceDetail (int nodeId) {
            this.nodeId = nodeId;
        }

        public void addChildId (int childId) {
            if (null == childrenIdList) {
                childrenIdList = new Vector();
            }
            childrenIdList.add(new Integer(childId));
        }
    }

	// --------------------------------------------------------------------------------------------
    
    private class ThreadXRef {
        /**
         * Links a sampled thread id to its tree node and the page that node is on, so lock owners
         * can be navigated to.
         */
        public Long threadId = null;
        public int nodeId = -1;
        public int pageNumber = -1;
        
        public ThreadXRef () {
        }
        
        public ThreadXRef (Long threadId) {
            this.threadId = threadId;
        }
        
        /**
         * Equality depends only on threadId, matching the comparator used for sorting and
         * searching.
         */
        public boolean equals (Object arg) {
            boolean rc = false;
            if (null != arg) {
                if (arg.getClass() == ThreadXRef.class) {
                    rc = ((ThreadXRef)arg).threadId.equals(threadId);
                }
            }
            return rc;
        }
    }

	// --------------------------------------------------------------------------------------------
    
    private class ThreadXRefComparator implements Comparator {
        /**
         * Orders by threadId; for null arguments or other types it returns -1.
         */
        public int compare (Object arg0, Object arg1) {
            int rc = -1;
            if (null != arg0 && null != arg1) {
                if (arg0.getClass() == ThreadXRef.class && arg1.getClass() == ThreadXRef.class) {
                    ThreadXRef tx0 = (ThreadXRef)arg0;
                    ThreadXRef tx1 = (ThreadXRef)arg1;
                    rc = tx0.threadId.compareTo(tx1.threadId);
                }
            }
            return rc; 
        }
    }

}
