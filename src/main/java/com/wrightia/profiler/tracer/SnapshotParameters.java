/*
 * Holds two flags, set fluently, that the running-threads snapshot reads: whether threads are
 * written at all, and whether each one gets Java thread info.
 */
package com.wrightia.profiler.tracer;

/**
 * What a snapshot includes besides the call trees.
 */
public class SnapshotParameters
{
	/**
	 * When false, the snapshot's running-threads element stays empty.
	 */
	private boolean mIsThreadDumpIncluded = false;
	private boolean mIsJavaStackTraceIncluded = false;

	/** @return this */
	public SnapshotParameters withThreadDumpIncluded( boolean isIncluded)
	{
		mIsThreadDumpIncluded = isIncluded;
		return this;
	}

	/** @return this */
	public SnapshotParameters withJavaStackTraceIncluded( boolean isIncluded)
	{
		// This only takes effect when the thread dump is also included.
		mIsJavaStackTraceIncluded = isIncluded;
		return this;
	}

	public boolean isThreadDumpIncluded()
	{
		return mIsThreadDumpIncluded;
	}

	public boolean isJavaStackTraceIncluded()
	{
		return mIsJavaStackTraceIncluded;
	}
}
