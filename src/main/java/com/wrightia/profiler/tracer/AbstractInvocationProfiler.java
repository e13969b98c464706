/*
 * Collects call trees from paired begin and end calls and writes them out as XML. invocationBegin
 * pushes a Frame onto the calling thread's Stack in running. invocationEnd pops it and adds its
 * elapsed and CPU time to the Node reached by walking roots along the names still on that stack.
 * Both toXml methods read the same state. Every method that touches it is synchronized on the
 * profiler, so begin, end, reset and snapshot calls from different threads never interleave.
 */
package com.wrightia.profiler.tracer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Records invocation call trees: per thread a stack of the running invocations, per call path a node
 * with its counters (calls, exceptions, total/min/max elapsed and thread CPU nanoseconds; elapsed is written in milliseconds).
 * A sample is handed out as 'service-counters' XML, optionally with the threads now running.
 */
public abstract class AbstractInvocationProfiler
{
	/**
	 * The platform thread MX bean, shared with subclasses, supplies per-thread CPU time, thread
	 * info and deadlock detection.
	 */
	protected static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

	private static final String EOL = "\n";

	/**
	 * Top-level call paths by name; insertion order is the order in which roots appear in the XML,
	 * and resetCounters replaces the whole map.
	 */
	private Map roots = new LinkedHashMap();	// name -> Node
	/**
	 * Holds one entry per thread with at least one unfinished invocation; invocationEnd removes an
	 * emptied stack, so no entry holds an empty one.
	 */
	private Map running = new LinkedHashMap();	// Thread -> Stack
	/**
	 * Start of the current sample in epoch milliseconds; it also gives the sample-key attribute.
	 */
	private long sampleBegin = System.currentTimeMillis();
	/**
	 * Peak number of entries in running during this sample.
	 */
	private int maxThreadCount = 0;

	/** The server name written into each sample. */
	protected abstract String getSampleServerName();

	/** Starts a new sample: no counters, no running invocations. */
	protected synchronized void reset()
	{
		// Clearing running before resetCounters makes the new sample's peak thread count start at
		// zero.
		running.clear();
		resetCounters();
	}

	/** Forgets the running invocations (recording stopped); the counters are kept. */
	protected synchronized void forgetRunning()
	{
		// Invocations begun before this find no stack when they end, so invocationEnd ignores
		// them.
		running.clear();
	}

	protected synchronized void invocationBegin( String name)
	{
		// The stack is looked up by the current thread, so each end must come from the thread that
		// made the matching begin.
		Stack stack = (Stack)running.get( Thread.currentThread());
		if( null == stack)
		{
			stack = new Stack();
			running.put( Thread.currentThread(), stack);
			// Only a thread's first frame can raise the peak; deeper nesting leaves running.size()
			// unchanged.
			maxThreadCount = Math.max( maxThreadCount, running.size());
		}
		Frame frame = new Frame( name);
		stack.add( frame);
		// The frame's begin times become the thread's last-event times, shown in running-thread
		// snapshots.
		stack.lastEventMillis = frame.beginMillis;
		stack.lastEventCpuNanos = frame.beginCpuNanos;
	}

	protected synchronized void invocationEnd( String name, boolean failed)
	{
		Stack stack = (Stack)running.get( Thread.currentThread());
		// An end whose name differs from the top frame is dropped without popping, so the stack
		// stays as it was.
		if( null == stack || !((Frame)stack.get( stack.size() - 1)).name.equals( name))
		{
			return; // begun before recording started
		}
		Frame frame = (Frame)stack.remove( stack.size() - 1);
		// Walks from the root of the outermost frame through each remaining frame. Example: stack
		// A,B,C when C ends leaves A,B, giving roots[A], then children[B], then children[C]; with
		// only A on the stack it is roots[A] itself.
		Node node = getNode( roots, ((Frame)(stack.isEmpty() ? frame : stack.get( 0))).name);
		for( int i = 1; i < stack.size(); i++)
		{
			node = getNode( node.children, ((Frame)stack.get( i)).name);
		}
		// The loop stops at the parent's node, so the ended frame's node is its child; when the
		// stack is now empty the root node already is the ended frame.
		if( !stack.isEmpty())
		{
			node = getNode( node.children, name);
		}
		stack.lastEventMillis = System.currentTimeMillis();
		stack.lastEventCpuNanos = cpuTime( Thread.currentThread());
		// Elapsed comes from System.nanoTime differences, so wall-clock changes do not skew it;
		// CPU is 0 at both ends when thread CPU time is unsupported.
		node.add( System.nanoTime() - frame.beginNanos, stack.lastEventCpuNanos - frame.beginCpuNanos, failed);
		// Dropping the emptied stack keeps running limited to threads that are inside an
		// invocation.
		if( stack.isEmpty())
		{
			running.remove( Thread.currentThread());
		}
	}

	/** The sample's call trees as XML in the given encoding (UTF-8 when null); with reset a new sample starts. */
	protected synchronized InputStream toXml( String encoding, boolean reset) throws UnsupportedEncodingException
	{
		// Only completed invocations are counted here. The header, including the sample's begin
		// and end times, is written before any reset, so it describes the sample being handed out.
		StringBuffer sb = new StringBuffer();
		Charset charset = startXml( sb, encoding);
		for( Iterator i = roots.values().iterator(); i.hasNext(); )
		{
			((Node)i.next()).write( sb, null, "\t");
		}
		sb.append( "</service-counters>").append( EOL);
		if( reset)
		{
			resetCounters();
		}
		// The text is encoded in the same charset its XML declaration names.
		return new ByteArrayInputStream( sb.toString().getBytes( charset));
	}

	/** The threads now running invocations: their counters, call stacks and, when asked, Java thread info. */
	protected synchronized InputStream toXml( String encoding, SnapshotParameters parameters) throws UnsupportedEncodingException
	{
		StringBuffer sb = new StringBuffer();
		Charset charset = startXml( sb, encoding);
		// A single "now" is used for every thread, so their in-progress times are measured to the
		// same moment.
		long now = System.currentTimeMillis();
		sb.append( "\t<running-threads>").append( EOL);
		// When no thread dump is requested the loop never runs, and only an empty running-threads
		// element is written.
		for( Iterator i = running.entrySet().iterator(); parameters.isThreadDumpIncluded() && i.hasNext(); )
		{
			Map.Entry entry = (Map.Entry)i.next();
			Thread thread = (Thread)entry.getKey();
			Stack stack = (Stack)entry.getValue();
			long cpuNow = cpuTime( thread);

			sb.append( "\t\t<running-thread");
			attribute( sb, "thread-name", thread.getName());
			attribute( sb, "lastevent-system-time", format( stack.lastEventMillis));
			attribute( sb, "lastevent-threadcpu-time-ns", "" + stack.lastEventCpuNanos);
			sb.append( ">").append( EOL).append( "\t\t\t<counters>").append( EOL);

			// the current root invocation's tree, with the calls still running counted up to now
			Frame first = (Frame)stack.get( 0);
			// Works on a deep copy, so the in-progress additions below never reach the sample's
			// real counters; a root with no completed call yet starts from a new node.
			Node root = roots.containsKey( first.name) ? ((Node)roots.get( first.name)).copy() : new Node( first.name);
			Node node = root;
			for( int f = 0; f < stack.size(); f++)
			{
				Frame frame = (Frame)stack.get( f);
				node = f == 0 ? root : getNode( node.children, frame.name);
				// Each frame on the stack counts as one more successful call lasting from its
				// begin until now. Milliseconds are scaled to the nanoseconds Node keeps; for
				// example, 250 ms adds 250,000,000 ns.
				node.add( (now - frame.beginMillis) * 1000000, Math.max( 0, cpuNow - frame.beginCpuNanos), false);
			}
			root.write( sb, null, "\t\t\t\t");
			sb.append( "\t\t\t</counters>").append( EOL).append( "\t\t\t<call-stack>").append( EOL);
			for( int f = 0; f < stack.size(); f++)
			{
				Frame frame = (Frame)stack.get( f);
				sb.append( "\t\t\t\t<frame");
				attribute( sb, "service", frame.name);
				attribute( sb, "begin-system-time", format( frame.beginMillis));
				attribute( sb, "begin-threadcpu-time-ns", "" + frame.beginCpuNanos);
				sb.append( "/>").append( EOL);
			}
			sb.append( "\t\t\t</call-stack>").append( EOL);
			// Requests the full stack depth; getThreadInfo gives null for a thread that is no
			// longer alive, and the thread-info element is then left out.
			ThreadInfo info = parameters.isJavaStackTraceIncluded() ? THREADS.getThreadInfo( thread.getId(), Integer.MAX_VALUE) : null;
			if( null != info)
			{
				writeThreadInfo( sb, info);
			}
			sb.append( "\t\t</running-thread>").append( EOL);
		}
		sb.append( "\t</running-threads>").append( EOL).append( "</service-counters>").append( EOL);
		return new ByteArrayInputStream( sb.toString().getBytes( charset));
	}

	private void resetCounters()
	{
		roots = new LinkedHashMap();
		sampleBegin = System.currentTimeMillis();
		// Threads still running carry over into the new sample, so its peak starts at their count.
		maxThreadCount = running.size();
	}

	private Charset startXml( StringBuffer sb, String encoding) throws UnsupportedEncodingException
	{
		Charset charset;
		try
		{
			charset = Charset.forName( null == encoding ? "UTF-8" : encoding);
		}
		catch( IllegalArgumentException e)
		{
			// Charset.forName reports bad or unsupported names with subclasses of
			// IllegalArgumentException; they are rethrown as the checked exception the callers
			// declare.
			throw new UnsupportedEncodingException( encoding);
		}
		// Writes the charset's canonical name; for example, "utf8" is written as "UTF-8".
		sb.append( "<?xml version=\"1.0\" encoding=\"").append( charset.name()).append( "\"?>").append( EOL);
		sb.append( "<service-counters");
		// Writes sampleBegin in base 36, upper-cased, so each sample start yields its own key.
		attribute( sb, "sample-key", Long.toString( sampleBegin, 36).toUpperCase());
		attribute( sb, "server-name", getSampleServerName());
		attribute( sb, "sample-begin-time", format( sampleBegin));
		attribute( sb, "sample-end-time", format( System.currentTimeMillis()));
		attribute( sb, "sample-max-thread-count", "" + maxThreadCount);
		sb.append( ">").append( EOL);
		return charset;
	}

	private static void writeThreadInfo( StringBuffer sb, ThreadInfo info)
	{
		sb.append( "\t\t\t<thread-info");
		attribute( sb, "thread-id", "" + info.getThreadId());
		attribute( sb, "state-text", info.getThreadState().toString());
		attribute( sb, "is-suspended", "" + info.isSuspended());
		if( null != info.getLockName())
		{
			attribute( sb, "lock-name", info.getLockName());
		}
		// ThreadInfo gives -1 when no other thread owns the lock this thread is waiting for.
		if( -1 != info.getLockOwnerId())
		{
			attribute( sb, "lock-owner-id", "" + info.getLockOwnerId());
			attribute( sb, "lock-owner-name", info.getLockOwnerName());
			// Runs a full deadlock search once for each such thread.
			attribute( sb, "is-deadlocked", "" + isDeadlocked( info.getThreadId()));
		}
		sb.append( ">").append( EOL).append( "\t\t\t\t<java-stack-trace>").append( EOL);
		StackTraceElement[] elements = info.getStackTrace();
		for( int i = 0; i < elements.length; i++)
		{
			sb.append( "\t\t\t\t\t<stack-element");
			attribute( sb, "class-name", elements[i].getClassName());
			attribute( sb, "method-name", elements[i].getMethodName());
			// A negative line number means the line is unknown or the method is native, and it is
			// left out.
			if( elements[i].getLineNumber() >= 0)
			{
				attribute( sb, "line-number", "" + elements[i].getLineNumber());
			}
			if( null != elements[i].getFileName())
			{
				attribute( sb, "file-name", elements[i].getFileName());
			}
			attribute( sb, "is-native-method", "" + elements[i].isNativeMethod());
			sb.append( "/>").append( EOL);
		}
		sb.append( "\t\t\t\t</java-stack-trace>").append( EOL).append( "\t\t\t</thread-info>").append( EOL);
	}

	private static boolean isDeadlocked( long threadId)
	{
		// findDeadlockedThreads gives null when there are no deadlocked threads; the loop
		// condition covers that.
		long[] deadlocked = THREADS.findDeadlockedThreads();
		for( int i = 0; null != deadlocked && i < deadlocked.length; i++)
		{
			if( deadlocked[i] == threadId)
			{
				return true;
			}
		}
		return false;
	}

	private static Node getNode( Map nodes, String name)
	{
		Node node = (Node)nodes.get( name);
		if( null == node)
		{
			node = new Node( name);
			nodes.put( name, node);
		}
		return node;
	}

	private static long cpuTime( Thread thread)
	{
		// getThreadCpuTime gives -1 when measurement is disabled or the thread is not alive, and
		// -1 is used here when measurement is unsupported; all of these are clamped to 0.
		long cpu = THREADS.isThreadCpuTimeSupported() ? THREADS.getThreadCpuTime( thread.getId()) : -1;
		return Math.max( 0, cpu);
	}

	private static String format( long millis)
	{
		return new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS").format( new Date( millis));
	}

	private static void attribute( StringBuffer sb, String name, String value)
	{
		sb.append( ' ').append( name).append( "=\"");
		for( int i = 0; null != value && i < value.length(); i++)
		{
			char c = value.charAt( i);
			// These characters become decimal character references, for example '&' becomes
			// "&#38;" and a tab becomes "&#9;"; a null value gives an empty attribute.
			if( c == '&' || c == '<' || c == '>' || c == '"' || c < 0x20)
			{
				sb.append( "&#").append( (int)c).append( ';');
			}
			else
			{
				sb.append( c);
			}
		}
		sb.append( '"');
	}

	/** The running invocations of one thread, root first, and the time of its last begin or end. */
	private static class Stack extends ArrayList
	{
		/**
		 * Wall-clock milliseconds and thread CPU nanoseconds of the thread's latest begin or end.
		 */
		long lastEventMillis, lastEventCpuNanos;
	}

	/** One running invocation. */
	private static class Frame
	{
		final String name;
		/**
		 * Begin times are read when the frame is built, using the constructing thread's CPU clock,
		 * so a frame must be created on the invoking thread.
		 */
		final long beginMillis = System.currentTimeMillis();
		final long beginNanos = System.nanoTime();
		final long beginCpuNanos = cpuTime( Thread.currentThread());

		Frame( String name)
		{
			this.name = name;
		}
	}

	/** The counters of one call path. */
	private static class Node
	{
		final String name;
		Map children = new LinkedHashMap();
		/**
		 * All times are in nanoseconds; the minimum fields only have meaning once calls is above
		 * zero.
		 */
		long calls, exceptions, elapsed, cpu, minElapsed, maxElapsed, minCpu, maxCpu;

		Node( String name)
		{
			this.name = name;
		}

		void add( long elapsedNanos, long cpuNanos, boolean failed)
		{
			// The first call sets each minimum directly; otherwise Math.min against the initial 0
			// would keep it at 0.
			minElapsed = 0 == calls ? elapsedNanos : Math.min( minElapsed, elapsedNanos);
			maxElapsed = Math.max( maxElapsed, elapsedNanos);
			minCpu = 0 == calls ? cpuNanos : Math.min( minCpu, cpuNanos);
			maxCpu = Math.max( maxCpu, cpuNanos);
			calls++;
			exceptions += failed ? 1 : 0;
			elapsed += elapsedNanos;
			cpu += cpuNanos;
		}

		/**
		 * Copies the counters and, recursively, all children, so changes to the copy leave this
		 * node untouched.
		 */
		Node copy()
		{
			Node copy = new Node( name);
			copy.calls = calls;
			copy.exceptions = exceptions;
			copy.elapsed = elapsed;
			copy.cpu = cpu;
			copy.minElapsed = minElapsed;
			copy.maxElapsed = maxElapsed;
			copy.minCpu = minCpu;
			copy.maxCpu = maxCpu;
			for( Iterator i = children.values().iterator(); i.hasNext(); )
			{
				Node child = ((Node)i.next()).copy();
				copy.children.put( child.name, child);
			}
			return copy;
		}

		void write( StringBuffer sb, String callingService, String indent)
		{
			sb.append( indent).append( "<invocation");
			attribute( sb, "service", name);
			if( null != callingService)
			{
				attribute( sb, "calling-service", callingService);
			}
			attribute( sb, "call-count", "" + calls);
			attribute( sb, "exception-count", "" + exceptions);
			// Integer division truncates to milliseconds; for example, 2,999,999 ns is written as
			// 2. CPU values stay in nanoseconds.
			attribute( sb, "elapsed-ms", "" + elapsed / 1000000);
			attribute( sb, "cpu-ns", "" + cpu);
			attribute( sb, "min-elapsed-ms", "" + minElapsed / 1000000);
			attribute( sb, "max-elapsed-ms", "" + maxElapsed / 1000000);
			attribute( sb, "min-cpu-ns", "" + minCpu);
			attribute( sb, "max-cpu-ns", "" + maxCpu);
			if( children.isEmpty())
			{
				sb.append( "/>").append( EOL);
				return;
			}
			// Children are indented two tabs deeper because they sit inside child-invocations.
			sb.append( ">").append( EOL).append( indent).append( "\t<child-invocations>").append( EOL);
			for( Iterator i = children.values().iterator(); i.hasNext(); )
			{
				((Node)i.next()).write( sb, name, indent + "\t\t");
			}
			sb.append( indent).append( "\t</child-invocations>").append( EOL).append( indent).append( "</invocation>").append( EOL);
		}
	}

	/**
	 * What the installed licence key allows. No key can be verified by this profiler, so every
	 * LicenseInfo carries the reason why it is not valid; the key's details stay unset.
	 */
	public static class LicenseInfo
	{
		private static final int STANDARD_LEVEL = 1;
		private static final int ENTERPRISE_LEVEL = 2;

		private final Throwable errorStatus;
		private String customerName;
		private Date expirationDate;
		private boolean isEvaluation;
		/**
		 * Level and servicesVolume stay at 0, so isStandardLevel and isEnterpriseLevel return
		 * false and isUnlimitedServiceVolume returns true.
		 */
		private int level;
		private long servicesVolume;
		private long accountableNodeTopCount;

		/** Reads the given key (null: none installed); the load error, when there is one, stands first. */
		public LicenseInfo( String key, Throwable loadError)
		{
			errorStatus = null != loadError ? loadError
				: new Exception( null == key ? "No valid license key is installed." : "The license key is not valid.");
		}

		public boolean isValid() { return null == errorStatus; }
		public Throwable getErrorStatus() { return errorStatus; }
		public String getCustomerName() { return customerName; }
		public boolean isExpirable() { return null != expirationDate; }
		public Date getExpirationDate() { return expirationDate; }
		public boolean isEvaluation() { return isEvaluation; }
		public boolean isStandardLevel() { return STANDARD_LEVEL == level; }
		public boolean isEnterpriseLevel() { return ENTERPRISE_LEVEL == level; }
		/**
		 * A volume of zero or less counts as unlimited.
		 */
		public boolean isUnlimitedServiceVolume() { return servicesVolume <= 0; }
		public long getServicesVolume() { return servicesVolume; }
		public long getAccountableNodeTopCount() { return accountableNodeTopCount; }
		public void resetAccountableNodeTopCount() { accountableNodeTopCount = 0; }
	}
}
