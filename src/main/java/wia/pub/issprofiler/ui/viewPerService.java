/*
 * Turns raw profiler sample data from the pipeline into display strings. refreshTimeFormat
 * reparses one time string and replaces it with its trimmed form under the same key. setAsReport
 * copies a source sample record into a new targetView record: it formats dates with the caller's
 * mask, turns counts into strings, converts millisecond and nanosecond durations into Time values
 * rendered by ValueHelper.getTrimmedTime, and resolves missing service types through ServiceInfo.
 * The two methods share no state and can be called in any order.
 */
package wia.pub.issprofiler.ui;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Debug;
import com.wrightia.amabr.util.Time;
import com.wrightia.amabr.util.TimeFormat;
import com.wrightia.wm.is.profiler.ui.ValueHelper;
import com.wrightia.wm.is.util.ServiceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class viewPerService
{
	// ---( internal utility methods )---

	final static viewPerService _instance = new viewPerService();

	static viewPerService _newInstance() { return new viewPerService(); }

	static viewPerService _cast(Object o) { return (viewPerService)o; }

	// ---( server methods )---

	public static final void refreshTimeFormat (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(refreshTimeFormat)>> ---
		// @sigtype java 3.5
		// [i] field:0:required timeValue
		IDataCursor cursorInput = pipeline.getCursor();
		
		String timeValue = IDataUtil.getString(cursorInput, "timeValue");
		
		try
		{
			// A null or blank value is left in the pipeline as it is; only a non-blank value is
			// parsed and overwritten.
			if(null!=timeValue&&timeValue.trim().length()>0)
			{
				Time thisTime = new TimeFormat().parse(timeValue);		
				IDataUtil.put(cursorInput, "timeValue", ValueHelper.getTrimmedTime(thisTime));
			}
		}
		catch(Exception e)
		{
			// A parse or format failure becomes a ServiceException that carries only the original
			// message, and the pipeline value is left unchanged.
			throw new ServiceException(e.getMessage());
		}
		finally
		{
			cursorInput.destroy();
		}
		// --- <<IS-END>> ---

                
	}


	public static final void setAsReport (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(setAsReport)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] record:0 source
		// [i] - field:0:required SampleKey
		// [i] - field:0:required ServerName
		// [i] - field:0:required SampleBeginTime
		// [i] - field:0:required SampleEndTime
		// [i] - field:0:required MaxThreadCount
		// [i] - record:1:required ServiceAccumulators
		// [i] -- field:0:required PackageName
		// [i] -- field:0:required ServiceName
		// [i] -- field:0:required ServiceType
		// [i] -- field:0:required CallCount
		// [i] -- field:0:required ExceptionCount
		// [i] -- field:0:required OwnElapsedMillis
		// [i] -- field:0:required OwnCPUNanos
		// [i] -- field:0:required WithChildrenElapsedMillis
		// [i] -- field:0:required WithChildrenCPUNanos
		// [i] -- field:0:required WithChildrenElapsedMillisMin
		// [i] -- field:0:required WithChildrenElapsedMillisMax
		// [i] -- field:0:required WithChildrenCPUNanosMin
		// [i] -- field:0:required WithChildrenCPUNanosMax
		// [i] - record:0:required GrandTotals
		// [i] -- field:0:required OwnElapsedMillis
		// [i] -- field:0:required OwnCPUNanos
		// [i] -- field:0:required WithChildrenElapsedMillis
		// [i] -- field:0:required WithChildrenCPUNanos
		// [i] field:0:required dateFormatMask
		// [o] record:0 targetView
		// [o] - field:0:required SampleKey
		// [o] - field:0:required ServerName
		// [o] - field:0:required SampleBeginTime
		// [o] - field:0:required SampleEndTime
		// [o] - field:0:required MaxThreadCount
		// [o] - record:1:required ServiceAccumulators
		// [o] -- field:0:required PackageName
		// [o] -- field:0:required ServiceName
		// [o] -- field:0:required ServiceType
		// [o] -- field:0:required CallCount
		// [o] -- field:0:required ExceptionCount
		// [o] -- field:0:required OwnElapsedTime
		// [o] -- field:0:required OwnSpentTime
		// [o] -- field:0:required WithChildrenElapsedTime
		// [o] -- field:0:required WithChildrenSpentTime
		// [o] -- field:0:required WithChildrenElapsedTimeMin
		// [o] -- field:0:required WithChildrenElapsedTimeMax
		// [o] -- field:0:required WithChildrenSpentTimeMin
		// [o] -- field:0:required WithChildrenSpentTimeMax
		// [o] - record:0:required GrandTotals
		// [o] -- field:0:required OwnElapsedTime
		// [o] -- field:0:required OwnSpentTime
		// [o] -- field:0:required WithChildrenElapsedTime
		// [o] -- field:0:required WithChildrenSpentTime
		IDataCursor cursorInput = pipeline.getCursor();
		// When source is absent, targetView stays an empty record, but the finally block still
		// puts it in the pipeline.
		IData source = IDataUtil.getIData(cursorInput, "source");
		String dateFormatMask = IDataUtil.getString(cursorInput, "dateFormatMask");
		
		IData targetView = IDataFactory.create();
		
		try
		{
			if(source!=null)
			{
				IData thisTarget;
				IData[] accumulators;
				IData[] targetAccumulators;
				IDataCursor cursorSource, cursorTarget, cursorAccumulator;
				// The mask is used as given; a null or malformed mask makes this constructor
				// throw, and the outer catch turns that into a ServiceException.
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormatMask);
				
				cursorTarget = targetView.getCursor();
				
				// Source
				cursorSource = source.getCursor();
				
				IDataUtil.put(cursorTarget, "SampleKey", IDataUtil.getString(cursorSource, "SampleKey"));
				IDataUtil.put(cursorTarget, "ServerName", IDataUtil.getString(cursorSource, "ServerName"));
				// Both sample times must be Date objects; a missing or differently typed value
				// throws here and aborts the whole report.
				IDataUtil.put(cursorTarget, "SampleBeginTime", sdf.format((Date)IDataUtil.get(cursorSource, "SampleBeginTime")));
				IDataUtil.put(cursorTarget, "SampleEndTime", sdf.format((Date)IDataUtil.get(cursorSource, "SampleEndTime")));
				// MaxThreadCount falls back to 0 when absent and is turned into a string by
				// concatenation.
				IDataUtil.put(cursorTarget, "MaxThreadCount", ""+IDataUtil.getInt(cursorSource, "MaxThreadCount", 0));
				
				accumulators = IDataUtil.getIDataArray(cursorSource, "ServiceAccumulators");
				// Without an accumulator array, neither ServiceAccumulators nor GrandTotals is
				// written, because the totals are read only inside this branch.
				if(accumulators!=null)
				{
					// Output rows keep the input order: target row i is built from source row i.
					targetAccumulators = new IData[accumulators.length];
					
					String PackageName;
					String ServiceName;
					String ServiceType;
					Long CallCount;
					Long ExceptionCount;
					Time OwnElapsed;
					Time OwnCpu;
					Time WithChildrenElapsed;
					Time WithChildrenCpu;
					Time WithChildrenElapsedMin;
					Time WithChildrenElapsedMax;
					Time WithChildrenCpuMin;
					Time WithChildrenCpuMax;
					
					for(int i=0; i<accumulators.length; i++)
					{
						cursorAccumulator = accumulators[i].getCursor();
						
						PackageName = IDataUtil.getString(cursorAccumulator, "PackageName");
						ServiceName = IDataUtil.getString(cursorAccumulator, "ServiceName");
						ServiceType = IDataUtil.getString(cursorAccumulator, "ServiceType");
						// Counts are cast to Long, so another numeric type throws
						// ClassCastException, and a missing count fails later at toString.
						CallCount = (Long)IDataUtil.get(cursorAccumulator, "CallCount");
						ExceptionCount = (Long)IDataUtil.get(cursorAccumulator, "ExceptionCount");
						// Elapsed fields are already in milliseconds, so they go to Time without
						// scaling.
						OwnElapsed = new Time((Long)IDataUtil.get(cursorAccumulator, "OwnElapsedMillis"));
						// CPU fields are in nanoseconds, so they are divided by 1,000,000 and
						// rounded to the nearest millisecond. For example, 2,499,999 ns gives 2 ms
						// and 2,500,000 ns gives 3 ms.
						OwnCpu = new Time(java.lang.Math.round(((Long)IDataUtil.get(cursorAccumulator, "OwnCPUNanos")).longValue()/1000000.0));
						WithChildrenElapsed = new Time((Long)IDataUtil.get(cursorAccumulator, "WithChildrenElapsedMillis"));
						WithChildrenCpu = new Time(java.lang.Math.round(((Long)IDataUtil.get(cursorAccumulator, "WithChildrenCPUNanos")).longValue()/1000000.0));
						WithChildrenElapsedMin = new Time((Long)IDataUtil.get(cursorAccumulator, "WithChildrenElapsedMillisMin"));
						WithChildrenElapsedMax = new Time((Long)IDataUtil.get(cursorAccumulator, "WithChildrenElapsedMillisMax"));
						WithChildrenCpuMin = new Time(java.lang.Math.round(((Long)IDataUtil.get(cursorAccumulator, "WithChildrenCPUNanosMin")).longValue()/1000000.0));
						WithChildrenCpuMax = new Time(java.lang.Math.round(((Long)IDataUtil.get(cursorAccumulator, "WithChildrenCPUNanosMax")).longValue()/1000000.0));
						
						// All values are read before this cursor is destroyed, because the
						// variable is reused below to write the output row.
						cursorAccumulator.destroy();
						
						// Validation over times: elapsed time is raised to the CPU time when the CPU time is larger
						if(OwnCpu.compareTo(OwnElapsed)>0)
						{
							// The log comes before the overwrite, so it reports the gap against
							// the original elapsed time. For example, CPU 12 ms and elapsed 10 ms
							// logs 2 millisecond(s), and the elapsed value then becomes 12.
							Debug.log(6, "ISSPROF.ViewPerService", "Own CPU time is larger than Elapsed by " + (OwnCpu.getAsMilliseconds()-OwnElapsed.getAsMilliseconds()) + " millisecond(s).");
							OwnElapsed.set(OwnCpu.getAsMilliseconds());
						}
						if(WithChildrenCpu.compareTo(WithChildrenElapsed)>0)
						{
							// The with-children pair gets the same adjustment; the min and max
							// values are never compared or adjusted.
							Debug.log(6, "ISSPROF.ViewPerServic]", "WithChildren CPU time is larger than Elapsed by " + (WithChildrenCpu.getAsMilliseconds()-WithChildrenElapsed.getAsMilliseconds()) + " millisecond(s).");
							WithChildrenElapsed.set(WithChildrenCpu.getAsMilliseconds());
						}
						
						// A type already present in the input is kept; only a missing type is
						// looked up.
						if(null==ServiceType)
						{
							try
							{
								ServiceType = ServiceInfo.getServiceType(ServiceName);
							}
							catch(Exception e)
							{
								// A failed lookup for the name "[unlicensed]" gives the type
								// unlicensed, and any other failure gives warning, as in
								// util.getServiceType. If ServiceName is null and the lookup
								// throws, this equals call throws too and the whole report fails.
								if(ServiceName.equals("[unlicensed]"))
								{
									ServiceType = "unlicensed";
								}
								else
								{
									ServiceType = "warning";
								}
							}
						}
						
						// thisTarget
						thisTarget = IDataFactory.create();
						// The same cursor variable now writes into the new output row.
						cursorAccumulator = thisTarget.getCursor();
						IDataUtil.put(cursorAccumulator, "PackageName", PackageName);
						IDataUtil.put(cursorAccumulator, "ServiceName", ServiceName);
						IDataUtil.put(cursorAccumulator, "ServiceType", ServiceType);
						// Counts and times are all emitted as strings for display.
						IDataUtil.put(cursorAccumulator, "CallCount", CallCount.toString());
						IDataUtil.put(cursorAccumulator, "ExceptionCount", ExceptionCount.toString());
						IDataUtil.put(cursorAccumulator, "OwnElapsedTime", ValueHelper.getTrimmedTime(OwnElapsed));
						IDataUtil.put(cursorAccumulator, "OwnSpentTime", ValueHelper.getTrimmedTime(OwnCpu));
						IDataUtil.put(cursorAccumulator, "WithChildrenElapsedTime", ValueHelper.getTrimmedTime(WithChildrenElapsed));
						IDataUtil.put(cursorAccumulator, "WithChildrenSpentTime", ValueHelper.getTrimmedTime(WithChildrenCpu));
						IDataUtil.put(cursorAccumulator, "WithChildrenElapsedTimeMin", ValueHelper.getTrimmedTime(WithChildrenElapsedMin));
						IDataUtil.put(cursorAccumulator, "WithChildrenElapsedTimeMax", ValueHelper.getTrimmedTime(WithChildrenElapsedMax));
						IDataUtil.put(cursorAccumulator, "WithChildrenSpentTimeMin", ValueHelper.getTrimmedTime(WithChildrenCpuMin));
						IDataUtil.put(cursorAccumulator, "WithChildrenSpentTimeMax", ValueHelper.getTrimmedTime(WithChildrenCpuMax));						
						cursorAccumulator.destroy();
						
						targetAccumulators[i] = thisTarget;
					}
					
					// The array is written even when it is empty, which gives an empty
					// ServiceAccumulators list for a sample with no services.
					IDataUtil.put(cursorTarget, "ServiceAccumulators", targetAccumulators);
					
					// GrandTotals
					IData grandTotals = IDataUtil.getIData(cursorSource,"GrandTotals");
					if(grandTotals!=null)
					{
						IDataCursor cursorTotal;
						IDataCursor cursorTarget2;
						
						thisTarget = IDataFactory.create();
						cursorTarget2 = thisTarget.getCursor();
						
						cursorTotal = grandTotals.getCursor();
						
						Time TotalOwnElapsed = new Time((Long)IDataUtil.get(cursorTotal, "OwnElapsedMillis"));
						Time TotalOwnCpu = new Time(java.lang.Math.round(((Long)IDataUtil.get(cursorTotal, "OwnCPUNanos")).longValue()/1000000.0));
						Time TotalWithChildrenElapsed = new Time((Long)IDataUtil.get(cursorTotal, "WithChildrenElapsedMillis"));
						Time TotalWithChildrenCpu = new Time(java.lang.Math.round(((Long)IDataUtil.get(cursorTotal, "WithChildrenCPUNanos")).longValue()/1000000.0));
						
						IDataUtil.put(cursorTarget2, "OwnElapsedTime", ValueHelper.getTrimmedTime(TotalOwnElapsed));
						IDataUtil.put(cursorTarget2, "OwnSpentTime", ValueHelper.getTrimmedTime(TotalOwnCpu));
						IDataUtil.put(cursorTarget2, "WithChildrenElapsedTime", ValueHelper.getTrimmedTime(TotalWithChildrenElapsed));
						IDataUtil.put(cursorTarget2, "WithChildrenSpentTime", ValueHelper.getTrimmedTime(TotalWithChildrenCpu));
												
						// Both cursors are released before the finished totals record is attached
						// to the target.
						cursorTotal.destroy();
						cursorTarget2.destroy();
						
						IDataUtil.put(cursorTarget, "GrandTotals", thisTarget);
					}
				}				
				
				cursorSource.destroy();
				cursorTarget.destroy();
			}
		}
		catch(Exception e)
		{
			// Any failure inside the report surfaces as a ServiceException with the original
			// message; the possibly half-filled targetView is still put in the pipeline by the
			// finally block before the exception propagates.
			throw new ServiceException(e.getMessage());
		}
		finally
		{
			// The target record is written on success and on failure, so callers always find a
			// targetView key.
			IDataUtil.put(cursorInput, "targetView", targetView);
			cursorInput.destroy();
		}
		// --- <<IS-END>> ---

                
	}
}
