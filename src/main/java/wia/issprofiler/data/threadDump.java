package wia.issprofiler.data;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Debug;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reshapes the attribute-keyed "service-counters" document into output documents with capitalised
 * keys. Only the static methods are used. The helpers return null for null input and log instead
 * of throwing.
 */
public final class threadDump
{
    //--------------------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------------------
    static final threadDump _instance = new threadDump();

    /**
     * Positions in the two-element array returned by getParsedServiceName.
     */
    private static final int PACKAGENAME_IDX = 0;
    private static final int SERVICENAME_IDX = 1;


    //--------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------
    /**
     * Used to create a new instance of this schema
     */
    static threadDump _newInstance() { return new threadDump(); }

    /**
     * Used to cast the internal object representation to a typed form
     */
    static threadDump _cast(Object o) { return (threadDump)o; }


    //--------------------------------------------------------------------------
    // Methods
    //--------------------------------------------------------------------------
    //Converts the contents of the "service-counters" document into the "target" IData object.
    
    
    public static final void toDocument(IData pipeline)
        throws ServiceException
    {
        IDataCursor pC = pipeline.getCursor();

        IData source = IDataUtil.getIData(pC, "source");
        IDataCursor sC = null;
        IData target = null;
        IDataCursor tC = null;
        IData serviceCounters = null;
        IDataCursor scC = null;
        
        try {

            // A null source produces no target and nothing is logged. A null "service-counters"
            // produces no target and is only logged.
            if (source != null) {
            	
            	sC = source.getCursor();
                serviceCounters = IDataUtil.getIData(sC, "service-counters");
                if (serviceCounters != null) {
                	target = IDataFactory.create();
                	tC = target.getCursor();

                	scC = serviceCounters.getCursor();
                	IDataUtil.put(tC, "SampleKey", IDataUtil.getString(scC, "@sample-key"));
                	IDataUtil.put(tC, "ServerName", IDataUtil.getString(scC, "@server-name"));
                	// The begin and end times must match "yyyy-MM-dd HH:mm:ss.SSS". An absent time
                	// fails the whole conversion.
                	IDataUtil.put(tC, "SampleBeginTime", toDate(IDataUtil.getString(scC, "@sample-begin-time")));
                	IDataUtil.put(tC, "SampleEndTime", toDate(IDataUtil.getString(scC, "@sample-end-time")));
               	
                	IDataUtil.put(tC, "RunningThreads", getRunningThreads(IDataUtil.getIData(scC, "running-threads")));

                	// The target is put into the pipeline only after every field has converted, so
                	// any parse failure above leaves no "target" at all rather than a partial one.
                	IDataUtil.put(pC, "target", target);
                }
                else {
                	Debug.log(8, "ISSPROF:assertion", "'service-counters' is null.");
                }
            }
        }
        catch (Exception e) {
            // Every failure below is rethrown as a ServiceException carrying only the message
            // text. That includes a ParseException, a NumberFormatException, a
            // NullPointerException from a missing date attribute and a ClassCastException from an
            // unexpected value type.
            throw new ServiceException(e.getMessage());
        }
        finally {
            // The finally block releases the cursors even when conversion fails. Cursors opened
            // inside the helper methods are released only on their normal path.
            if (tC != null) tC.destroy();
            if (scC != null) scC.destroy();
            if (sC != null) sC.destroy();
            pC.destroy();
        }
    }

	/**
	 * Parses the fully-qualified service name
	 * and returns an array of package name and service name
	 * @param id String the fully-qualified service name
	 * @return String[] the first element contains the package name and
	 * 					the second element contains the service name
	 */
	private static String[] getParsedServiceName(String id)
	{
		// Splits at the first "/" only. "a/b/c" gives package "a" and service "b/c". With no "/",
		// the package stays null and the whole id becomes the service name. A null id leaves both
		// elements null.
		String[] parsedServiceId= new String[] { null, null };
		if (id == null) return parsedServiceId;
		
	    int idx = id.indexOf("/");
	    if (idx == -1) {
	    	parsedServiceId[SERVICENAME_IDX] = id;
	    }
	    else {
	    	parsedServiceId[PACKAGENAME_IDX] = id.substring(0, idx);
	    	parsedServiceId[SERVICENAME_IDX] = id.substring(idx+1);
	    }
		return parsedServiceId;
	}

	/**
	 * Extracts the service name from the fully-qualified service name
	 * @param id String the fully-qualified service name
	 * @return String the service name
	 */
	private static String getServiceName(String id)
	{
		String name = null;

	    if (id != null && !id.equals("null")) {
	    	int idx = id.indexOf("/");
	    	if (idx == -1)
	    		name = id;
	    	else
	    		name = id.substring(idx+1);
	    }
		return name;
	}

	/** Converts the date in millisecs to a Date object
	 *
	 * @param dateLong Long date in millisecs
	 * @return Date date and time
	 * @throws ParseException
	 */
	private static Date toDate(Long dateLong)
    throws ParseException
	{
		return new Date(dateLong.longValue());
	}

	/** The date string contains the date/time in SQL.TIMESTAMP format
	 *
	 * @param dateStr String date/time as string in SQL.TIMESTAMP format
	 * @return Date parsed date/time
	 * @throws ParseException
	 */
	private static Date toDate(String dateStr)
    throws ParseException
	{
		// A new formatter is built on each call, because SimpleDateFormat keeps mutable parse
		// state and must not be shared between threads. Parsing uses the JVM default time zone and
		// lenient mode. A null string throws rather than returning null.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		return df.parse(dateStr);
	}

	/** This method accepts a numeric string and converts it to a Long object
	 *
	 * @param longStr String numeric input string
	 * @return Long long-integer object
	 * @throws NumberFormatException
	 */
	private static Long toLong(String longStr)
	throws NumberFormatException
	{
		// Long.parseLong rejects null, so a missing required attribute ends the whole conversion
		// with NumberFormatException rather than storing null.
		return new Long(longStr);
	}

	/** This method accepts a numeric string and converts it to an Integer object
	 *
	 * @param intStr String numeric input string
	 * @return Integer integer object
	 * @throws NumberFormatException
	 */
	private static Integer toInteger(String intStr)
	throws NumberFormatException
	{
		return new Integer(intStr);
	}

	/** Get list of currently running threads - logs an assertion if the input IData is null
	 *
	 * @param runningThreads IData list of running threads
	 * @return IData<> array of individual thread details (IData[])
	 * @throws NumberFormatException
	 * @throws ParseException is thrown if the date format is invalid
	 */
	private static IData[] getRunningThreads(IData runningThreads)
		throws NumberFormatException, ParseException
	{
		IData[] threads = null;
		
		if (runningThreads != null) {

			IDataCursor tC = runningThreads.getCursor();

			IData[] rThreads = IDataUtil.getIDataArray(tC, "running-thread");
			// A missing or empty list yields a null RunningThreads value, not an empty array. Each
			// null entry yields a null element at the same index.
			if (rThreads != null && rThreads.length > 0) {
				threads = new IData[rThreads.length];
				for (int i = 0; i < rThreads.length; i++) {
					threads[i] = getRunningThread(rThreads[i]);
				}
			}
			else {
				Debug.log(8, "ISSPROF:assertion", "'running-thread' array is null or empty.");
			}
			tC.destroy();
		}
		else {
        	Debug.log(8, "ISSPROF:assertion", "'running-threads' is null.");
		}
		return threads;
	}

	/** For one thread, this method selects details, including the top invocation
	 * and the invocations constituting the call stack
	 *
	 * @param runningThread
	 * @return IData output object containing all the details of this thread
	 * @throws NumberFormatException
	 * @throws ParseException is thrown if the date format is invalid
	 */
	private static IData getRunningThread(IData runningThread)
		throws NumberFormatException, ParseException
	{
		IData outData = null;
		IDataCursor outC;

		IData callStack = null;
		IDataCursor iC;

        IData counters;
        IDataCursor cC;


		if (runningThread != null) {

			outData = IDataFactory.create();
			outC = outData.getCursor();

			iC = runningThread.getCursor();

			IDataUtil.put(outC, "Name", IDataUtil.getString(iC, "@thread-name"));
			// Both last-event values are required. A missing or malformed value throws and aborts
			// the whole document.
			IDataUtil.put(outC, "LastEventBeginTime", toDate(IDataUtil.getString(iC, "@lastevent-system-time")));
			IDataUtil.put(outC, "LastEventBeginCPUNanos", toLong(IDataUtil.getString(iC, "@lastevent-threadcpu-time-ns")));


            // The "counters" element holds the root invocation
            counters = IDataUtil.getIData(iC, "counters");
            // Counters are optional. If they are present but hold no "invocation", RootInvocation
            // is stored as null.
            if (counters != null) {
            	cC = counters.getCursor();

                
                IDataUtil.put(outC, "RootInvocation", getInvocation(IDataUtil.getIData(cC, "invocation")));
                cC.destroy();
            }

			callStack = IDataUtil.getIData(iC, "call-stack");
			if (callStack != null) {
				IDataCursor csC = callStack.getCursor();
				IDataUtil.put(outC, "CallStack", getCallStack(IDataUtil.getIDataArray(csC, "frame")));
				csC.destroy();
			}

			// If java thread info exists then get stack frames too
			if (iC.first("thread-info")) {
				IDataUtil.put(outC, "ThreadInfo", getThreadInfo((IData)iC.getValue()));
			}
			iC.destroy();
			outC.destroy();
		}
		else {
        	Debug.log(8, "ISSPROF:assertion", "'running-thread' element is null.");
		}
		return outData;
	}

	/** Create a call stack as an array of stack frames
	 *
	 * @param frames Array of frames
	 * @return Array of services in call-stack (IData[])
	 * @throws NumberFormatException
	 * @throws ParseException is thrown if the date format is invalid
	 */
	private static IData[] getCallStack(IData[] frames)
		throws NumberFormatException, ParseException
	{
		IData[] stack = null;

		if (frames != null && frames.length > 0) {
			stack = new IData[frames.length];
			for (int i = 0; i < frames.length; i++) {
				stack[i] = getStackFrame(frames[i]);
			}
		}
		else {
			Debug.log(8, "ISSPROF:assertion", "'frame' array is null or empty.");
		}
		return stack;
	}

	/** Converts one frame of the call stack into the output format
	 *
	 * @param frame input frame in IData form
	 * @return IData output frame with package, service name and begin times
	 * @throws NumberFormatException
	 * @throws ParseException is thrown if the date format is invalid
	 */
	private static IData getStackFrame(IData frame)
		throws NumberFormatException, ParseException
	{
		IData outData = null;

		IDataCursor outC;
		IDataCursor iC;

		if (frame != null) {
			
			outData = IDataFactory.create();
			outC = outData.getCursor();

			iC = frame.getCursor();

			// convert the fully-qualified service name into package and service name item
			String[] parsedServiceName = getParsedServiceName(IDataUtil.getString(iC, "@service"));
		    // An absent "@service" stores null for both PackageName and ServiceName.
		    IDataUtil.put(outC, "PackageName", parsedServiceName[PACKAGENAME_IDX]);
		    IDataUtil.put(outC, "ServiceName", parsedServiceName[SERVICENAME_IDX]);
		    
			IDataUtil.put(outC, "BeginTime", toDate(IDataUtil.getString(iC, "@begin-system-time")));
			IDataUtil.put(outC, "BeginCPUNanos", toLong(IDataUtil.getString(iC, "@begin-threadcpu-time-ns")));

			iC.destroy();
			outC.destroy();
		}
		else {
			Debug.log(8, "ISSPROF:assertion", "'frame' element is null.");
		}
		return outData;
	}

	/** This method loops through an array of services, and converts service
	 * details properly from the file format to the display format
	 * @param invocationData array of invocations in the input format (IData[])
	 * @return array of invocations in the output format (IData[])
	 * @throws NumberFormatException
	 */
	private static IData[] getInvocations(IData[] invocationData)
	throws NumberFormatException
	{
		IData[] invocations = null;

		// A null or empty array yields null, not an empty array, and nothing is logged.
		if (invocationData != null && invocationData.length > 0) {
			invocations = new IData[invocationData.length];

			for (int i = 0; i < invocationData.length; i++) {
				invocations[i] = getInvocation(invocationData[i]);
			}
		}
		return invocations;
	}

	/** This method converts one invocation into the output format expected by the display
	 *
	 * @param invocationData input invocation in IData format
	 * @return output invocation in IData format
	 * @throws NumberFormatException
	 */
	private static IData getInvocation(IData invocationData)
		throws NumberFormatException
	{
		IData invocation = null;

		IDataCursor iC;
		IDataCursor outC;

		if (invocationData != null) {


			invocation = IDataFactory.create();
			outC = invocation.getCursor();
			iC = invocationData.getCursor();

			// convert the fully-qualified service name into package and service name item
			String[] parsedServiceName = getParsedServiceName(IDataUtil.getString(iC, "@service"));
		    IDataUtil.put(outC, "PackageName", parsedServiceName[PACKAGENAME_IDX]);
		    IDataUtil.put(outC, "ServiceName", parsedServiceName[SERVICENAME_IDX]);
		    
		    // only the service name part of the calling service is kept
			String callingServiceName = getParsedServiceName(IDataUtil.getString(iC, "@calling-service"))[SERVICENAME_IDX];
		    if (callingServiceName != null) {
		    	IDataUtil.put(outC, "CallingServiceName", callingServiceName);
		    }
		    
			// Elapsed, CPU, call and exception counts are required. If any one is absent, toLong
			// fails and the whole document fails.
			IDataUtil.put(outC, "ElapsedMillis", toLong(IDataUtil.getString(iC, "@elapsed-ms")));
			IDataUtil.put(outC, "CPUNanos", toLong(IDataUtil.getString(iC, "@cpu-ns")));
			IDataUtil.put(outC, "CallCount", toLong(IDataUtil.getString(iC, "@call-count")));
			IDataUtil.put(outC, "ExceptionCount", toLong(IDataUtil.getString(iC, "@exception-count")));
			
			// min/max values are optional
			putOptionalLong(outC, "MinElapsedMillis", iC, "@min-elapsed-ms");
			putOptionalLong(outC, "MaxElapsedMillis", iC, "@max-elapsed-ms");
			putOptionalLong(outC, "MinCPUNanos", iC, "@min-cpu-ns");
			putOptionalLong(outC, "MaxCPUNanos", iC, "@max-cpu-ns");


			// getInvocation and getInvocations call each other, so recursion depth equals the
			// nesting depth of child-invocations.
			IData invocations = IDataUtil.getIData(iC, "child-invocations");
			if (invocations != null) { // child invocations are optional
				IDataCursor cC = invocations.getCursor();
				IDataUtil.put(outC, "ChildInvocations", getInvocations(IDataUtil.getIDataArray(cC, "invocation")));
				cC.destroy();
			}

			iC.destroy();					
			outC.destroy();
		}
		return invocation;
	}

	/**
	 * Puts an optional Long field to the output cursor from the named attribute of the input cursor
	 * @param outC IDataCursor output IData cursor
	 * @param key String key associated with the long value in the output data
	 * @param iC IDataCursor input IData cursor
	 * @param attribName String name of the attribute in the input data to be put into the output data
	 * @throws NumberFormatException if the attribute value contains non-numeric char(s)
	 */
	private static void putOptionalLong(IDataCursor outC, String key, IDataCursor iC, String attribName)
	throws NumberFormatException
	{
		String attribVal = null;
		
		// IDataUtil.getString returns null for an absent key, so an absent attribute is skipped. A
		// present but non-numeric value still throws.
		if ((attribVal = IDataUtil.getString(iC, attribName)) != null) {
			IDataUtil.put(outC, key, toLong(attribVal));
		}
	}

	/** Each java thread can have a call stack, identified by calling class and line no.
	 * This method returns all stack elements of one thread from the input source
	 *
	 * @param stackCrawlFrames details of one thread's call stack
	 *
	 * @return IData[] call stack as an array of stack elements
	 */
	private static IData[] getJavaStackTrace(IData stackCrawlFrames)
	throws NumberFormatException
	{
		IData[] javaStackFrames = null;
		IDataCursor sfC;

		if (stackCrawlFrames != null) {
			sfC = stackCrawlFrames.getCursor();
			IData[] stackFrames = IDataUtil.getIDataArray(sfC, "stack-element");
			// A null or empty "stack-element" array leaves JavaStackTrace as null.
			if (stackFrames != null && stackFrames.length > 0) {
				javaStackFrames = new IData[stackFrames.length];

				for (int i = 0; i < stackFrames.length; i++) {

					// Converts the input stack element into the output IData
					javaStackFrames[i] = getStackElement(stackFrames[i]);
				}
			}
			sfC.destroy();
		}
		return javaStackFrames;
	}

	/** Converts one java stack element; only the attributes present are copied
	 *
	 * @param iData source data for one element of the stack
	 *
	 * @return IData representing one frame in the stack
	 */
	private static IData getStackElement(IData iData) throws NumberFormatException
	{

		IData stackElement = null;

		IDataCursor seC;
		IDataCursor iC;

		if (iData != null) {

			stackElement = IDataFactory.create();
			seC = stackElement.getCursor();
			iC = iData.getCursor();

			// Each key is copied only when it is present, so consumers must allow for any of these
			// fields to be missing.
			if (iC.first("@class-name")) {
				seC.insertAfter("ClassName", iC.getValue());
			}

			if (iC.first("@method-name")) {
				seC.insertAfter("MethodName", iC.getValue());
			}

			if (iC.first("@line-number")) {
				// The attribute value must be a numeric String. Any other type fails the cast.
				seC.insertAfter("LineNumber", toInteger((String)iC.getValue()));
			}

			if (iC.first("@file-name")) {
				seC.insertAfter("FileName", iC.getValue());
			}

			if (iC.first("@is-native-method")) {
				// Boolean(String) yields true only for "true", ignoring case. Any other text
				// yields false.
				seC.insertAfter("IsNativeMethod", new Boolean((String)iC.getValue()));
			}

			iC.destroy();
			seC.destroy();
		}
		return stackElement;
	}

	/** Get the java thread info data
	 *
	 */
	private static IData getThreadInfo(IData threadInfo) throws NumberFormatException
	{

		IData units = null;

		IDataCursor tC;
		IDataCursor iC;

		if (threadInfo != null) {

			units = IDataFactory.create();
			tC = units.getCursor();
			iC = threadInfo.getCursor();

			if (iC.first("@thread-id")) {
				tC.insertAfter("ThreadId", toLong((String)iC.getValue()));
			}

			if (iC.first("@state-text")) {
				tC.insertAfter("State", iC.getValue());
			}

			if (iC.first("@is-suspended")) {
				tC.insertAfter("IsSuspended", new Boolean((String)iC.getValue()));
			}

			// Lock details are read only when a lock owner id is present. Without an owner id,
			// LockName, LockOwnerName and IsDeadlocked are never copied, even if they are present.
			if (iC.first("@lock-owner-id")) {
				tC.insertAfter("LockOwnerId", toLong((String)iC.getValue()));

				if (iC.first("@lock-name")) {
					tC.insertAfter("LockName", iC.getValue());
				}

				if (iC.first("@lock-owner-name")) {
					tC.insertAfter("LockOwnerName", iC.getValue());
				}

				if (iC.first("@is-deadlocked")) {
					tC.insertAfter("IsDeadlocked", new Boolean((String)iC.getValue()));
				}
			}

			if (iC.first("java-stack-trace")) {
				tC.insertAfter("JavaStackTrace", getJavaStackTrace((IData)iC.getValue()));
			}

			iC.destroy();
			tC.destroy();
		}
		return units;
	}

}
