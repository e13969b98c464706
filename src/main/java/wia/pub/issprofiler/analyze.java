/*
 * Builds browse, per-service and code-coverage views over a profiler sample passed in the pipeline
 * as "source", each returned as a new IData under "targetView". Each of the four public services
 * copies the sample's identifying fields into the view, then walks the RootInvocations trees (or
 * the RunningThreads entries) through a recursive private helper. Regex patterns from patternList
 * exclude entries whose package name matches them. In the snapshot and per-service views, a
 * minElapsedTime duration parsed by TimeFormat also drops short entries, and a badly formatted
 * duration only adds a validationMessage. Any exception becomes a ServiceException, and the
 * pipeline cursor is released in a finally block.
 */
package wia.pub.issprofiler;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wrightia.amabr.util.TimeFormat;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.regexp.RE;

public final class analyze
{
	/**
	 * Single instance made at class load; every service and helper here is static and the class
	 * has no instance fields, so it carries no state.
	 */
	static final analyze _instance=new analyze();

	static analyze _newInstance() { return new analyze(); }

	static analyze _cast(Object o) { return (analyze)o; }

	// -----( SERVICE: browseRunningServices )-----
	// <p>Provides a view on the source sample's running services.</p>
	public static final void browseRunningServices (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(browseRunningServices)>> ---
		IDataCursor cur = pipeline.getCursor();
			// A missing source skips all work, so no targetView is put into the pipeline.
			IData source = IDataUtil.getIData(cur, "source");           // the source data
		try {
			if (source != null) {
				IDataCursor		srcCur = source.getCursor();
				IData				targetView = IDataFactory.create();   // the view we produce, coming out.
				IDataCursor		viewCur = targetView.getCursor();
				// -- trivial move-throughs
				Date					snapEndTime = (Date) IDataUtil.get(srcCur, "SampleEndTime");
				// Sample identity and time range are copied unchanged; SampleEndTime is also kept
				// as snapEndTime because running times are measured against it.
				IDataUtil.put(viewCur, "SampleKey",				IDataUtil.getString(srcCur, "SampleKey"));
				IDataUtil.put(viewCur, "ServerName",			IDataUtil.getString(srcCur, "ServerName"));
				IDataUtil.put(viewCur, "SampleBeginTime",		IDataUtil.get(srcCur, "SampleBeginTime"));
				IDataUtil.put(viewCur, "SampleEndTime",		snapEndTime);

				// -- running threads bits
				IData[]	threads = IDataUtil.getIDataArray(srcCur, "RunningThreads");	
				// With no RunningThreads, the RunningThreads key is left out of the view rather
				// than set to an empty array.
				if ((threads != null) && (threads.length > 0)) {
					IData[]	allThreadViews = new IData[threads.length];
					// Null means no package filter; the helpers compare against this same
					// constant, so both must agree.
					RE[]		allFilters = NO_FILTER_PackageName; // default
					// patternList is read from the pipeline, not from the source sample.
					IData[]	patterns = IDataUtil.getIDataArray(cur, "patternList");       // the patterns
					if ((patterns != null) && (patterns.length > 0)) {
						allFilters = new RE[patterns.length];
						for (int cp = 0 ; cp < patterns.length ; cp++) {
							IDataCursor patCur = patterns[cp].getCursor();
							// Each entry's pattern becomes an RE; a pattern that fails to compile
							// throws, and the catch below wraps it so the whole view is aborted.
							allFilters[cp] = new RE(IDataUtil.getString(patCur, "pattern"));      // expect all to be valid regexs
							patCur.destroy();
						}
					}
					int	outputThreads = 0;
					for (int t = 0 ; t < threads.length ; t++) {
						// A null result means the thread was dropped, either for lacking a
						// RootInvocation or because its root package matched a filter; snapEndTime
						// is dereferenced here, so a sample with running threads is expected to
						// carry SampleEndTime.
						allThreadViews[t] = getBrowseThreadDumpAccumulators(threads[t], allFilters, snapEndTime.getTime());
						if (allThreadViews[t] != null) {
							outputThreads++;
						}
					}
	
					// Compacts out dropped threads while keeping order, e.g. 5 threads with 2
					// dropped gives a 3-element array.
					if (outputThreads < allThreadViews.length) { // trim it down
						IData[]	adjusted = new IData[outputThreads];
						int		outT = 0;
						for (int t = 0 ; t < allThreadViews.length ; t++) {
							if (allThreadViews[t] != null) {
								adjusted[outT++] = allThreadViews[t];
							}
						}
						allThreadViews = adjusted;
					}
					// add it to the view
					IDataUtil.put(viewCur, "RunningThreads", allThreadViews);
				}
	
				// Only the cursors are released; targetView keeps its entries and is then placed
				// in the pipeline.
				viewCur.destroy();
				srcCur.destroy();
				// and hand the grand creation back
				IDataUtil.put(cur, "targetView", targetView);
			}
		} catch (Exception e) {
			// Any failure, including a bad regex, reaches the caller as a ServiceException.
			throw new ServiceException(e);
		} finally {
			// Runs on every path, so the pipeline cursor is released even when source is absent or
			// an exception is thrown.
			cur.destroy();
		}
		// --- <<IS-END>> ---

                
	}



	// -----( SERVICE: browseSnapshot )-----
	// <p>Provides a view on the source sample.</p>
	public static final void browseSnapshot (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(browseSnapshot)>> ---
		IDataCursor cur = pipeline.getCursor();
			// As in browseRunningServices, a missing source means no targetView is produced.
			IData source = IDataUtil.getIData(cur, "source");           // the source data
		try {
			if (source != null) {
				// Stays null when not supplied, which switches off the elapsed-time filter below.
				String					minTimeAsEntered = IDataUtil.getString(cur, "minElapsedTime");
				// Appending "" turns a missing value into the string "null", which Boolean reads
				// as false; only "true" in any letter case gives true.
				boolean					isAverageTimes = new Boolean(IDataUtil.getString(cur, "isAverageTimes") + "").booleanValue();
				IDataCursor		srcCur = source.getCursor();
				IData				targetView = IDataFactory.create();   // the view we produce, coming out.
				IDataCursor		viewCur = targetView.getCursor();
				// -- trivial move-throughs
				Date					snapEndTime = (Date) IDataUtil.get(srcCur, "SampleEndTime");
				IDataUtil.put(viewCur, "SampleKey",				IDataUtil.getString(srcCur, "SampleKey"));
				IDataUtil.put(viewCur, "ServerName",			IDataUtil.getString(srcCur, "ServerName"));
				IDataUtil.put(viewCur, "SampleBeginTime",		IDataUtil.get(srcCur, "SampleBeginTime"));
				IDataUtil.put(viewCur, "SampleEndTime",		snapEndTime);

				// -- top-level invocations are where all the action is
				IData[]	roots = IDataUtil.getIDataArray(srcCur, "RootInvocations");	
				// Missing or empty RootInvocations leaves that key out of the view.
				if ((roots != null) && (roots.length > 0)) {
					IData[]	allRootViews = new IData[roots.length];
					// unpack filters etc
					TimeFormat	tf = new TimeFormat();
					// -1 disables the threshold; it stays -1 when parsing fails, so a bad entry
					// shows every root that passes the package filter, plus the validation
					// message.
					long			minElapsed = NO_FILTER_ElapsedTime;   // no filtering
					if (minTimeAsEntered != null) {
						try {
							// Converted to milliseconds so it can be compared with each root's
							// ElapsedMillis.
							minElapsed = tf.parse(minTimeAsEntered).getAsMilliseconds();
						} catch (Exception e) {
							// not good
							IDataUtil.put(cur, "validationMessage", "Invalid duration format on value '" + minTimeAsEntered + "'.\n Valid format is 'D HH:MM:SS.m'.");
						}
					}
					RE[]		allFilters = NO_FILTER_PackageName; // default
					IData[]	patterns = IDataUtil.getIDataArray(cur, "patternList");       // the patterns
					if ((patterns != null) && (patterns.length > 0)) {
						allFilters = new RE[patterns.length];
						for (int cp = 0 ; cp < patterns.length ; cp++) {
							IDataCursor patCur = patterns[cp].getCursor();
							allFilters[cp] = new RE(IDataUtil.getString(patCur, "pattern"));      // expect all to be valid regexs
							patCur.destroy();
						}
					}
					int	outputRoots = 0;
					for (int r = 0 ; r < roots.length ; r++) {
						// Filters and the threshold act only on roots; the null call stack with
						// height -1 means no stack markers are set. A null return means the root
						// was excluded.
						allRootViews[r] = getBrowseSnapshotAccumulators(roots[r], allFilters, minElapsed, null, -1, snapEndTime.getTime(), isAverageTimes);
						if (allRootViews[r] != null) {
							outputRoots++;
						}
					}

					// Same compaction as for threads: excluded roots are removed and order is
					// kept.
					if (outputRoots < allRootViews.length) { // trim it down
						IData[]	adjusted = new IData[outputRoots];
						int		outT = 0;
						for (int t = 0 ; t < allRootViews.length ; t++) {
							if (allRootViews[t] != null) {
								adjusted[outT++] = allRootViews[t];
							}
						}
						allRootViews = adjusted;
					}
					IDataUtil.put(viewCur, "RootInvocations", allRootViews);
				}

				viewCur.destroy();
				srcCur.destroy();
				// and hand the grand creation back
				IDataUtil.put(cur, "targetView", targetView);
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			cur.destroy();
		}
		// --- <<IS-END>> ---

                
	}



	// -----( SERVICE: codeCoverage )-----
	// <p>Creates a per-package view on what the given profiles source sample covered. Each passed package is examined and the services within it are listed as either used or unused depending on whether it appears anywhere in the traces of the sample.</p>
	public static final void codeCoverage (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(codeCoverage)>> ---
		IDataCursor cur = pipeline.getCursor();
			IData source = IDataUtil.getIData(cur, "source");           // the source data
			// Only the listed packages are reported; services traced in other packages are
			// ignored.
			String[] packageNames = IDataUtil.getStringArray(cur, "packageNames");
			// Same null-tolerant parse as isAverageTimes: only "true" keeps packages that have no
			// services.
			boolean	withoutServices = new Boolean(IDataUtil.getString(cur, "alsoWithoutServices") + "").booleanValue();
		try {
			if (source != null) {
				IDataCursor		srcCur = source.getCursor();
				IData				targetView = IDataFactory.create();   // the view we produce, coming out.
				IDataCursor		viewCur = targetView.getCursor();
				// -- trivial move-throughs
				IDataUtil.put(viewCur, "SampleKey",				IDataUtil.getString(srcCur, "SampleKey"));
				IDataUtil.put(viewCur, "ServerName",			IDataUtil.getString(srcCur, "ServerName"));
				IDataUtil.put(viewCur, "SampleBeginTime",		IDataUtil.get(srcCur, "SampleBeginTime"));
				IDataUtil.put(viewCur, "SampleEndTime",		IDataUtil.get(srcCur, "SampleEndTime"));
				IDataUtil.put(viewCur, "MaxThreadCount",		IDataUtil.get(srcCur, "MaxThreadCount"));

				// build the package aggregators
				if ((packageNames != null) && (packageNames.length > 0)) {
					// Keyed by package name so populateCodeCoverage can find the entry from each
					// invocation's PackageName; a name listed twice replaces its earlier entry.
					Hashtable	packageCoverage = new Hashtable(packageNames.length);
					for (int	p = 0 ; p < packageNames.length ; p++) {
						// Every service starts in UnusedServicesList, and the trace walk moves the
						// ones it sees into UsedServicesList.
						Vector	packageServices = getPackageServiceNames(packageNames[p]);
						boolean	hasServices = packageServices.size() > 0;
						IData		packageCov = IDataFactory.create();
						IDataCursor	pcur = packageCov.getCursor();
						IDataUtil.put(pcur, "Name", packageNames[p]);
						// Vectors are used during the walk so names can move between lists; they
						// become String arrays once the walk is done.
						IDataUtil.put(pcur, "UsedServicesList", new Vector());
						IDataUtil.put(pcur, "UnusedServicesList", packageServices);
						IDataUtil.put(pcur, "HasServices", new Boolean(hasServices));
						pcur.destroy();
						// A package with no services is dropped unless alsoWithoutServices is
						// true.
						if (hasServices || withoutServices) {
							packageCoverage.put(packageNames[p], packageCov);
						}
					}

					// drive through every service invocation updating the used list
					IData[]	roots = IDataUtil.getIDataArray(srcCur, "RootInvocations");	
					// Without RootInvocations, PackagesCoverage is not added at all, even though
					// packages were prepared above.
					if ((roots != null) && (roots.length > 0)) {
						// populate with trace info
						for (int r = 0 ; r < roots.length ; r++) {
							// Each call walks one whole invocation tree, so a service counts as
							// used if it appears at any depth.
							populateCodeCoverage(packageCoverage, roots[r]);
						}

						// ok, turn the hashtable into an array, and do the math
						IData[]			allPackages = new IData[packageCoverage.size()];
						int					allPackagesIdx = 0;
						Enumeration		e = packageCoverage.keys();
						while (e.hasMoreElements()) {
							// Removing while reading empties the table; allPackages is filled in
							// the Hashtable's key enumeration order, not by name or input order.
							IData		pdata = (IData) packageCoverage.remove(e.nextElement());
							IDataCursor	pCur = pdata.getCursor();
							if (IDataUtil.getBoolean(pCur, "HasServices")) {
								// tidy up the vectors
								String[]		usedArr = (String[]) ((Vector) IDataUtil.get(pCur, "UsedServicesList")).toArray(new String[0]);
								String[]		unusedArr = (String[]) ((Vector) IDataUtil.get(pCur, "UnusedServicesList")).toArray(new String[0]);
								IDataUtil.put(pCur, "UsedServicesList", usedArr);
								IDataUtil.put(pCur, "UnusedServicesList", unusedArr);

								// work out percentage
								int			totServices = 0;
								if (null != usedArr) {
									totServices += usedArr.length;
								}
								if (null != unusedArr) {
									totServices += unusedArr.length;
								}
								// toArray never returns null, so ServiceCount is simply the
								// combined length of the two lists.
								IDataUtil.put(pCur, "ServiceCount", new Integer(totServices));
								// The denominator is at least the package's original service
								// count, which is above zero on this branch; e.g. 3 used and 1
								// unused gives 0.75, stored as 75.0 and 25.0.
								float		usedPercentage = ((float) usedArr.length / (usedArr.length + unusedArr.length));
								IDataUtil.put(pCur, "UsedPercentage", new Float(usedPercentage * 100));
								IDataUtil.put(pCur, "UnusedPercentage", new Float((1 - usedPercentage) * 100));
							} else {
								// no services
								IDataUtil.put(pCur, "ServiceCount", new Integer(0));
								IDataUtil.put(pCur, "UsedServicesList", new String[0]);
								IDataUtil.put(pCur, "UnusedServicesList", new String[0]);
								// -1 marks that no percentage applies because the package has no
								// services.
								IDataUtil.put(pCur, "UsedPercentage", new Float(-1));
								IDataUtil.put(pCur, "UnusedPercentage", new Float(-1));

							}

							pCur.destroy();
							// add it to the array
							allPackages[allPackagesIdx++] = pdata;
						}

						// added the packages into the view
						IDataUtil.put(viewCur, "PackagesCoverage", allPackages); 
					}
				}


				viewCur.destroy();
				srcCur.destroy();
				// and hand the grand creation back
				IDataUtil.put(cur, "targetView", targetView);
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			cur.destroy();
		}
		// --- <<IS-END>> ---

                
	}



	// -----( SERVICE: viewPerService )-----
	// <p>Creates a view on the source sample collecting all service invocations together. The view provides cumulative values for the services as called.</p>
	public static final void viewPerService (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(viewPerService)>> ---
		IDataCursor cur = pipeline.getCursor();
			IData source = IDataUtil.getIData(cur, "source");           // the source data
		try {
			if (source != null) {
				TimeFormat	tf = new TimeFormat();
				String					minTimeAsEntered = IDataUtil.getString(cur, "minElapsedTime");
				boolean					isAverageTimes = new Boolean(IDataUtil.getString(cur, "isAverageTimes") + "").booleanValue();
				IDataCursor		srcCur = source.getCursor();
				IData				targetView = IDataFactory.create();   // the view we produce, coming out.
				IDataCursor		viewCur = targetView.getCursor();
				// -- trivial move-throughs
				IDataUtil.put(viewCur, "SampleKey",				IDataUtil.getString(srcCur, "SampleKey"));
				IDataUtil.put(viewCur, "ServerName",			IDataUtil.getString(srcCur, "ServerName"));
				IDataUtil.put(viewCur, "SampleBeginTime",		IDataUtil.get(srcCur, "SampleBeginTime"));
				IDataUtil.put(viewCur, "SampleEndTime",		IDataUtil.get(srcCur, "SampleEndTime"));
				IDataUtil.put(viewCur, "MaxThreadCount",		IDataUtil.get(srcCur, "MaxThreadCount"));
				// -- and we start to accumulate across all services
				Hashtable				serviceAccumulators = new Hashtable();
				IData[]	roots = IDataUtil.getIDataArray(srcCur, "RootInvocations");	
				if ((roots != null) && (roots.length > 0)) {

					// a recursive traversal in the code
					for (int r = 0 ; r < roots.length ; r++) {
						// A null caller marks a root, whose time is not taken off any other
						// service.
						populateServiceAccumulators(serviceAccumulators, null, roots[r]);
					}

					// ok, turn the service accumulator into a nice array
					IData[]	allServiceAccumulators = new IData[serviceAccumulators.size()];
					Enumeration		e = serviceAccumulators.keys();
					long				totalOwnElapsed = 0;
					long				totalOwnCPU = 0;
					long				totalTreeElapsed = 0;
					long				totalTreeCPU = 0;
					// Stays 0 when nothing is entered or parsing fails; after a failed parse the
					// tests below compare against 0.
					long				minElapsed = 0;
					if (minTimeAsEntered != null) {
						try {
							minElapsed = tf.parse(minTimeAsEntered).getAsMilliseconds();
						} catch (Exception exc) {
							// not good
							IDataUtil.put(cur, "validationMessage", "Invalid duration format on value '" + minTimeAsEntered + "'.\n Valid format is 'D HH:MM:SS.m'.");
						}
					}
					// Here null stands for no filter and is tested directly below.
					RE[]		allFilters = null; // default
					IData[]	patterns = IDataUtil.getIDataArray(cur, "patternList");       // the patterns
					if ((patterns != null) && (patterns.length > 0)) {
						allFilters = new RE[patterns.length];
						for (int cp = 0 ; cp < patterns.length ; cp++) {
							IDataCursor patCur = patterns[cp].getCursor();
							allFilters[cp] = new RE(IDataUtil.getString(patCur, "pattern")); // we expect all to be valid regex's
							patCur.destroy();
						}
					}
					int				allServicesLen = 0;
					for (int i = 0 ; i < allServiceAccumulators.length ; i++) {
						// The loop counter bounds the walk while e supplies each key, one per
						// pass, so both cover the table exactly once.
						IData sd = (IData) serviceAccumulators.get(e.nextElement());
						IDataCursor		sdCur = sd.getCursor();
						// This is the merged own time, after populateServiceAccumulators
						// subtracted every child's elapsed time.
						long				ownElapsed = ((Long) IDataUtil.get(sdCur, "OwnElapsedMillis")).longValue();
						boolean			include = true;
						// The first threshold test uses the own time summed over all calls.
						if ((minTimeAsEntered != null) && (ownElapsed < minElapsed)) {
							include = false;
						}
						if (include) {
							// A service whose PackageName matches any pattern is excluded.
							if (allFilters != null) {
								for (int f = 0 ; f < allFilters.length ; f++) {
									if (allFilters[f].match(IDataUtil.getString(sdCur, "PackageName"))) {
										include = false;  // it matched our pattern
										break;
									}
								}
							}
						}
						if (include) {
							// at this point if we want a total we define the totalOwnElapsed, totalOwnCPU
							// else we can set the averages
							if (isAverageTimes) {
								IDataCursor	avgCur = sd.getCursor();
								long		callCount = ((Long) IDataUtil.get(avgCur, "CallCount")).longValue();
								// get averages
								long		avOwnElapsed = ownElapsed / callCount;
								// A second test on the average can drop a service that passed on
								// its total.
								if ((minTimeAsEntered != null) && (avOwnElapsed < minElapsed)) {
									// filtered, and so not adding in so overwrite what we just worked out
									include = false;
								} else {
									long		avOwnCPU = ((Long) IDataUtil.get(avgCur, "OwnCPUNanos")).longValue() / callCount;
									long		avTreeElapsed = ((Long) IDataUtil.get(avgCur, "WithChildrenElapsedMillis")).longValue() / callCount;
									long		avTreeCPU = ((Long) IDataUtil.get(avgCur, "WithChildrenCPUNanos")).longValue() / callCount;
									IDataUtil.put(avgCur, "OwnElapsedMillis", new Long(avOwnElapsed));
									IDataUtil.put(avgCur, "OwnCPUNanos", new Long(avOwnCPU));
									IDataUtil.put(avgCur, "WithChildrenElapsedMillis", new Long(avTreeElapsed));
									IDataUtil.put(avgCur, "WithChildrenCPUNanos", new Long(avTreeCPU));
								}
								avgCur.destroy();
							} else {
								// totals
								totalOwnElapsed += ownElapsed;
								// Grand totals are only summed in total mode, so in average mode
								// GrandTotals holds zeros.
								totalOwnCPU += ((Long) IDataUtil.get(sdCur, "OwnCPUNanos")).longValue();
								totalTreeElapsed += ((Long) IDataUtil.get(sdCur, "WithChildrenElapsedMillis")).longValue();
								totalTreeCPU += ((Long) IDataUtil.get(sdCur, "WithChildrenCPUNanos")).longValue();
							}
							if (include) {
								// Kept entries are packed at the front so the unused tail can be
								// cut off below.
								allServiceAccumulators[allServicesLen] = sd;
								allServicesLen++;
							}
						}
						sdCur.destroy();
					}

					// is some of the array empty? trim?
					if (allServicesLen != allServiceAccumulators.length) {
						// trim away the unused tail
						IData[]		trimmed = new IData[allServicesLen];
						for (int trimi = 0 ; trimi < allServicesLen ; trimi++) {
							trimmed[trimi] = allServiceAccumulators[trimi];
						}
						allServiceAccumulators = trimmed;
					}
					// top level container for the service grand totals
					IData	totals = IDataFactory.create();
					IDataCursor		tCur = totals.getCursor();
					// Totals cover only the services that passed both filters.
					IDataUtil.put(tCur, "OwnElapsedMillis", new Long(totalOwnElapsed));
					IDataUtil.put(tCur, "OwnCPUNanos", new Long(totalOwnCPU));
					IDataUtil.put(tCur, "WithChildrenElapsedMillis", new Long(totalTreeElapsed));
					IDataUtil.put(tCur, "WithChildrenCPUNanos", new Long(totalTreeCPU));
					tCur.destroy();

					IDataUtil.put(viewCur, "ServiceAccumulators", allServiceAccumulators);
					IDataUtil.put(viewCur, "GrandTotals", totals);
				}

				viewCur.destroy();
				srcCur.destroy();
				// and hand the grand creation back
				IDataUtil.put(cur, "targetView", targetView);
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			cur.destroy();
		}
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	
	private static final RE[] NO_FILTER_PackageName = null;
	/**
	 * -1 means no minimum elapsed time; a real threshold is compared with >= against
	 * ElapsedMillis.
	 */
	private static final long NO_FILTER_ElapsedTime = -1;
	
	/**
	 * Copies a value only when the source has it, so an absent field stays absent in the target
	 * instead of appearing with a null value.
	 */
	private static void putNotNull(IDataCursor target, String targetField, IDataCursor source, String sourceField) {
		Object	sourceVal = IDataUtil.get(source, sourceField);
		if (sourceVal != null) IDataUtil.put(target, targetField, sourceVal);
	}
	
	/**
	 * Asks wia.util.list:packageServices for every service in the package (filter "ALL") and
	 * returns the names in the order given, or an empty Vector when none come back; errors from
	 * the call propagate to the caller.
	 */
	private static Vector getPackageServiceNames(String packageName) throws Exception {
			Vector		serviceNames = new Vector();
			IData		svcIn = IDataFactory.create();
			IDataCursor		cur = svcIn.getCursor();
			IDataUtil.put(cur, "package", packageName);
			IDataUtil.put(cur, "filter", "ALL");
			cur.destroy();
			IData			svcOut = null;
	
			// Called synchronously through Service.doInvoke with the package name and filter
			// placed in svcIn.
			svcOut = Service.doInvoke("wia.util.list", "packageServices", svcIn);
	
			// handle output
			cur = svcOut.getCursor();
			String[]		svcs = IDataUtil.getStringArray(cur, "services");
			cur.destroy();
			if ((svcs != null) && (svcs.length > 0)) {
				for (int i = 0 ; i < svcs.length ; i++) {
					serviceNames.add(svcs[i]);
				}
			}
	
		return serviceNames;
	}
	
	/**
	 * Folds one invocation and then, recursively, its children into per-service totals keyed by
	 * ServiceName. Each node adds its ElapsedMillis and CPUNanos to both its own and its
	 * with-children figures, then takes the same amounts off its caller's own figures, so own time
	 * ends up as total minus time spent in called services; e.g. A at 100 ms calling B at 30 ms
	 * leaves A own 70, A with-children 100 and B own 30.
	 */
	private static void populateServiceAccumulators(Hashtable allServiceAccumulators, String callerName, IData invocation) {
		 
		if (invocation != null) {
			IDataCursor		invCur = invocation.getCursor();
			// Children are read now but visited last, after the caller subtraction, so each child
			// always finds its caller's entry already present.
			IData[]		children = IDataUtil.getIDataArray(invCur, "ChildInvocations");  // so we can loop after doing stuff here
			// extract the salient bits
			String		serviceName = IDataUtil.getString(invCur, "ServiceName");
			Long			callCount = (Long) IDataUtil.get(invCur, "CallCount");
			Long			exceptionCount = (Long) IDataUtil.get(invCur, "ExceptionCount");
			Long			elapsed = (Long) IDataUtil.get(invCur, "ElapsedMillis");
			Long			cpuElapsed = (Long) IDataUtil.get(invCur, "CPUNanos");
			Long			minElapsed = (Long) IDataUtil.get(invCur, "MinElapsedMillis");
			Long			maxElapsed = (Long) IDataUtil.get(invCur, "MaxElapsedMillis");
			Long			minCPU = (Long) IDataUtil.get(invCur, "MinCPUNanos");
			Long			maxCPU = (Long) IDataUtil.get(invCur, "MaxCPUNanos");

			// first, do our single-service accumulation
			IData				accumulation = (IData) allServiceAccumulators.get(serviceName);
			if (accumulation != null) {
				// existing
				IDataCursor		accCur = accumulation.getCursor();
				Long				accCallCount = (Long) IDataUtil.get(accCur, "CallCount");
				Long				accExceptionCount = (Long) IDataUtil.get(accCur, "ExceptionCount");
				Long				accOwnElapsed = (Long) IDataUtil.get(accCur, "OwnElapsedMillis");
				Long				accOwnCPU = (Long) IDataUtil.get(accCur, "OwnCPUNanos");
				Long				accTreeElapsed = (Long) IDataUtil.get(accCur, "WithChildrenElapsedMillis");
				Long				accTreeCPU = (Long) IDataUtil.get(accCur, "WithChildrenCPUNanos");
				Long				accMinTreeElapsed = (Long) IDataUtil.get(accCur, "WithChildrenElapsedMillisMin");
				Long				accMaxTreeElapsed = (Long) IDataUtil.get(accCur, "WithChildrenElapsedMillisMax");
				Long				accMinTreeCPU = (Long) IDataUtil.get(accCur, "WithChildrenCPUNanosMin");
				Long				accMaxTreeCPU = (Long) IDataUtil.get(accCur, "WithChildrenCPUNanosMax");
	
				// for childInvocations add the elapsed, cpu and then take it off the caller
				IDataUtil.put(accCur, "CallCount", new Long(callCount.longValue() + accCallCount.longValue()));
				IDataUtil.put(accCur, "ExceptionCount", new Long(exceptionCount.longValue() + accExceptionCount.longValue()));
				IDataUtil.put(accCur, "WithChildrenElapsedMillis", new Long(elapsed.longValue() + accTreeElapsed.longValue()));
				IDataUtil.put(accCur, "OwnElapsedMillis", new Long(elapsed.longValue() + accOwnElapsed.longValue()));
				IDataUtil.put(accCur, "WithChildrenCPUNanos", new Long(cpuElapsed.longValue() + accTreeCPU.longValue()));
				IDataUtil.put(accCur, "OwnCPUNanos", new Long(cpuElapsed.longValue() + accOwnCPU.longValue()));
				// the min and max in the tree
				if (minElapsed < accMinTreeElapsed.longValue()) IDataUtil.put(accCur, "WithChildrenElapsedMillisMin", new Long(minElapsed.longValue()));
				if (maxElapsed > accMaxTreeElapsed.longValue())	IDataUtil.put(accCur, "WithChildrenElapsedMillisMax", new Long(maxElapsed.longValue()));
				if (minCPU < accMinTreeCPU.longValue()) 			IDataUtil.put(accCur, "WithChildrenCPUNanosMin", new Long(minCPU.longValue()));
				if (maxCPU > accMaxTreeCPU.longValue())			IDataUtil.put(accCur, "WithChildrenCPUNanosMax", new Long(maxCPU.longValue()));
	
				accCur.destroy();
			} else {
				// new
				accumulation = IDataFactory.create();
				IDataCursor		accCur = accumulation.getCursor();
				IDataUtil.put(accCur, "PackageName", IDataUtil.get(invCur, "PackageName"));
				IDataUtil.put(accCur, "ServiceName", IDataUtil.get(invCur, "ServiceName"));
				IDataUtil.put(accCur, "CallCount", IDataUtil.get(invCur, "CallCount"));
				IDataUtil.put(accCur, "ExceptionCount", IDataUtil.get(invCur, "ExceptionCount"));
				// we initialise the own to the normal elapsed; but they get decreased for kids
				IDataUtil.put(accCur, "OwnElapsedMillis", IDataUtil.get(invCur, "ElapsedMillis"));
				IDataUtil.put(accCur, "OwnCPUNanos", IDataUtil.get(invCur, "CPUNanos"));
				// but the min and max accumulation piece adds in the whole tree
				IDataUtil.put(accCur, "WithChildrenElapsedMillis", IDataUtil.get(invCur, "ElapsedMillis"));
				IDataUtil.put(accCur, "WithChildrenCPUNanos", IDataUtil.get(invCur, "CPUNanos"));
				IDataUtil.put(accCur, "WithChildrenElapsedMillisMin", IDataUtil.get(invCur, "MinElapsedMillis"));
				IDataUtil.put(accCur, "WithChildrenElapsedMillisMax", IDataUtil.get(invCur, "MaxElapsedMillis"));
				IDataUtil.put(accCur, "WithChildrenCPUNanosMin", IDataUtil.get(invCur, "MinCPUNanos"));
				IDataUtil.put(accCur, "WithChildrenCPUNanosMax", IDataUtil.get(invCur, "MaxCPUNanos"));
				// CallingServiceName records only the caller seen on first encounter; later
				// callers are not recorded.
				if (callerName != null) {
					IDataUtil.put(accCur, "CallingServiceName", callerName);
				}
	
				// first positions the cursor on ServiceType when present, and the key and value at
				// that position are copied; otherwise no ServiceType is written.
				if (invCur.first("ServiceType")) {
					IDataUtil.put(accCur, invCur.getKey(), invCur.getValue());
				}
				// stash
				allServiceAccumulators.put(serviceName, accumulation);
	
				accCur.destroy();
			}
	
			// The caller's entry was stored earlier in this recursion under callerName; its own
			// time and CPU drop by this child's full elapsed and CPU.
			if (callerName != null) {
				// remove the time from the caller's own time
				IDataCursor		callCur = ((IData) allServiceAccumulators.get(callerName)).getCursor();
				Long				callOwnElapsed = (Long) IDataUtil.get(callCur, "OwnElapsedMillis");
				Long				callOwnCPU = (Long) IDataUtil.get(callCur, "OwnCPUNanos");
				IDataUtil.put(callCur, "OwnElapsedMillis", new Long(callOwnElapsed.longValue() - elapsed.longValue()));
				IDataUtil.put(callCur, "OwnCPUNanos", new Long(callOwnCPU.longValue() - cpuElapsed.longValue()));
	
				callCur.destroy();
			}
	
		 
	
			// and recurse, handing us as the new caller into each
			if (children != null) {
				for (int i = 0 ; i < children.length ; i++) {
					// This service becomes the caller for each of its children.
					populateServiceAccumulators(allServiceAccumulators, serviceName, children[i]);
				}
			}

			invCur.destroy();
		}
	}
	
	/**
	 * Marks each service seen in the tree as used within its package when that package is in the
	 * coverage table, then recurses into ChildInvocations; invocations from packages not in the
	 * table are passed over but their children are still walked.
	 */
	private static void populateCodeCoverage(Hashtable allPackageCoverage, IData invocation) {
	 
		if (invocation != null) {
			IDataCursor		invCur = invocation.getCursor();
			// extract the salient bits
			String		packageName = IDataUtil.getString(invCur, "PackageName");
			IData		packageCov = (IData) allPackageCoverage.get(packageName);
			if (packageCov != null) {
				// yes, it is a known package
				String		serviceName = IDataUtil.getString(invCur, "ServiceName");
				IDataCursor		ucCur = packageCov.getCursor();
				Vector			usedServices = (Vector) IDataUtil.get(ucCur, "UsedServicesList");
				Vector			unusedServices = (Vector) IDataUtil.get(ucCur, "UnusedServicesList");
				// A name already in the used list is skipped, so repeats change nothing; a traced
				// name that was not in the unused list is still added to used.
				if (!usedServices.contains(serviceName)) {
					usedServices.add(serviceName);
					unusedServices.remove(serviceName);
				}
				ucCur.destroy();
			}
	
			// and recurse into each child
			IData[]		children = IDataUtil.getIDataArray(invCur, "ChildInvocations");
			if (children != null) {
				for (int i = 0 ; i < children.length ; i++) {
					populateCodeCoverage(allPackageCoverage, children[i]);
				}
			}

			invCur.destroy();
		}
	}
	
	/**
	 * Builds a view of one invocation tree, or returns null when a package filter or the elapsed
	 * threshold excludes it. Children are always built unfiltered; each view's own time is its
	 * with-children time minus its children's with-children times, floored at 0; and call-stack
	 * entries at the matching depth mark services still running.
	 */
	private static IData getBrowseSnapshotAccumulators( IData invocation,
																		 RE[] packageNameFilters,
																		 long minElapsedFilter,
																		 IData[] callStack,
																		 int stackHeight,
																		 long sampleEndTime,
																		 boolean isAverageTimes) {
		IData result = null;

		if (invocation != null) {
			IDataCursor		invCur = invocation.getCursor();

			// --- prepare some copy-through bits
			String					packageName = IDataUtil.getString(invCur, "PackageName");

			// ---- 1st filter: does the packageName get excluded
			boolean				includeInvocation = true;
										// Any matching pattern excludes the invocation; once it is
										// excluded, the later patterns are no longer tested.
										if (packageNameFilters != NO_FILTER_PackageName) {
											includeInvocation = true;
											for (int f = 0 ; f < packageNameFilters.length ; f++) {
												if (includeInvocation && packageNameFilters[f].match(packageName)) {
													includeInvocation = false;  // it matched our pattern
												}
											}
										}
			if (includeInvocation) {
				Long					elapsedMillis = (Long) IDataUtil.get(invCur, "ElapsedMillis");

				// ---- 2nd filter: elapsedMillis equal to at least minElapsedFilter
				if (includeInvocation && (minElapsedFilter != NO_FILTER_ElapsedTime)) {
					// An invocation exactly at the threshold is kept; with a 500 ms threshold, 500
					// passes and 499 is dropped.
					includeInvocation = (elapsedMillis.longValue() >= minElapsedFilter);
				}
				// ---- for us then we have a child!
				if (includeInvocation) {
					Long					cpuNanos = (Long) IDataUtil.get(invCur, "CPUNanos");

					// perform averaging if wanted
					if (isAverageTimes) {
						long	invocationCount = ((Long) IDataUtil.get(invCur, "CallCount")).longValue();
						// Averages use this node's own CallCount, so each child is averaged by its
						// own count before being summed into the parent; the threshold above was
						// tested on the unaveraged value.
						elapsedMillis = new Long(elapsedMillis.longValue() / invocationCount);
						cpuNanos = new Long(cpuNanos.longValue() / invocationCount);
					}


					// and we sum the elapsed up from the kids
					long		totalChildElapsedMillis = 0;
					long		totalChildCPUNanos = 0;

					// ---- build any child views
					IData[]		childViews = null; // create them here so they're there for a var on us
					IData[]		childInvocations = IDataUtil.getIDataArray(invCur, "ChildInvocations");
					if ((childInvocations != null) && (childInvocations.length > 0)) {
						childViews = new IData[childInvocations.length];
						for (int i = 0 ; i < childInvocations.length ; i++) {
							// Children get no filters so the tree under an included root stays
							// complete; depth grows by one to line up with the call stack index.
							childViews[i] = getBrowseSnapshotAccumulators(childInvocations[i], NO_FILTER_PackageName, NO_FILTER_ElapsedTime, callStack, stackHeight + 1, sampleEndTime, isAverageTimes);

							// add in childView bits
							IDataCursor childViewCur = childViews[i].getCursor();
							// Each child's with-children figures are summed so this node's own
							// time can be derived below.
							totalChildElapsedMillis += ((Long) IDataUtil.get(childViewCur, "WithChildrenElapsedMillis")).longValue();
							totalChildCPUNanos += ((Long) IDataUtil.get(childViewCur, "WithChildrenCPUNanos")).longValue();
							childViewCur.destroy();
						}
					}

					// ---- we know we have something to add, so create it
					result = IDataFactory.create();
					IDataCursor	resultCur = result.getCursor();
					IDataUtil.put(resultCur, "PackageName", packageName);
					IDataUtil.put(resultCur, "ServiceName", IDataUtil.getString(invCur, "ServiceName"));
					IDataUtil.put(resultCur, "ServiceType", IDataUtil.getString(invCur, "ServiceType"));
					IDataUtil.put(resultCur, "CallCount", IDataUtil.get(invCur, "CallCount"));
					IDataUtil.put(resultCur, "ExceptionCount", IDataUtil.get(invCur, "ExceptionCount"));
					putNotNull(resultCur, "CallingServiceName", invCur, "CallingServiceName");

					putNotNull(resultCur, "WithChildrenElapsedMillisMin", invCur, "MinElapsedMillis");
					putNotNull(resultCur, "WithChildrenElapsedMillisMax", invCur, "MaxElapsedMillis");
					putNotNull(resultCur, "WithChildrenCPUNanosMin", invCur, "MinCPUNanos");
					putNotNull(resultCur, "WithChildrenCPUNanosMax", invCur, "MaxCPUNanos");

					// pick up licensing details, if there are any
					putNotNull(resultCur, "IsUnlicensed", invCur, "IsUnlicensed");
					putNotNull(resultCur, "AggregatedCount", invCur, "AggregatedCount");

					// ---- now do the elapsed, cpu - own and with children
					IDataUtil.put(resultCur, "OwnElapsedMillis", new Long(Math.max(elapsedMillis.longValue() - totalChildElapsedMillis, 0)));
					IDataUtil.put(resultCur, "OwnCPUNanos", new Long(Math.max(cpuNanos.longValue() - totalChildCPUNanos, 0)));
					IDataUtil.put(resultCur, "WithChildrenElapsedMillis", elapsedMillis);
					IDataUtil.put(resultCur, "WithChildrenCPUNanos", cpuNanos);


					// --- check upon where we appear on the stack
					if ((callStack != null) && (callStack.length >= stackHeight + 1) && (callStack[stackHeight] != null)) {
						IDataCursor	csCur = callStack[stackHeight].getCursor();
						String		callStackServiceName = IDataUtil.getString(csCur, "ServiceName");
						boolean		isOurService = IDataUtil.getString(invCur, "ServiceName").equals(callStackServiceName);
						// IsOnStack is written only when a stack entry exists at this depth, and
						// then holds whether the service names agree.
						IDataUtil.put(resultCur, "IsOnStack", new Boolean(isOurService));
						if (isOurService) {
							// The last stack index is the innermost call, so a match there flags
							// the service currently executing.
							if (stackHeight == callStack.length - 1) {
								// the real top of the stack
								IDataUtil.put(resultCur, "IsAtTopOfStack", new Boolean(true));
							}
							Date		beginTime = (Date)IDataUtil.get(csCur, "BeginTime");
							// we update for still running
							if (beginTime != null) {
								// Time running so far, measured to the sample end; e.g. an end of
								// 10,000 ms and a begin of 7,500 ms give 2,500.
								IDataUtil.put(resultCur, "RunningElapsedMillis", new Long(sampleEndTime - beginTime.getTime()));
							}
						}

						csCur.destroy();
					}

					// --- if we have some then add them
					if (childViews != null) {
						// ChildInvocations is left out for leaves rather than set to an empty
						// array.
						IDataUtil.put(resultCur, "ChildInvocations", childViews);
					}

					resultCur.destroy();
				}
			}

			invCur.destroy();
		}

		return result;
	}
	
	/**
	 * Turns one running thread into a view holding its name, last-event times, root invocation
	 * tree and any ThreadInfo, or returns null when the thread has no RootInvocation or its root
	 * package matches a filter. Only the root package is tested; the tree below it is built
	 * unfiltered and unaveraged, marked against the thread's CallStack from depth 0.
	 */
	private static IData getBrowseThreadDumpAccumulators(IData thread, RE[] packageNameFilters, long sampleEndTime) {
		IData	result = null;

		if (thread != null) {
			IDataCursor		threadCur = thread.getCursor();
	
			// ---- drop thread if its head doesn't match
			IData					rootInv = IDataUtil.getIData(threadCur, "RootInvocation");
			boolean					includeInvocation = true;
			if (rootInv != null) {
				IDataCursor		rootCur = rootInv.getCursor();
				String					packageName = IDataUtil.getString(rootCur, "PackageName");
				if (packageNameFilters != NO_FILTER_PackageName) {
					includeInvocation = true;
					for (int f = 0 ; f < packageNameFilters.length ; f++) {
						if (includeInvocation && packageNameFilters[f].match(packageName)) {
							includeInvocation = false;  // it matched our pattern
						}
					}
				}
				rootCur.destroy();
			} else {
				// no root, so exclude
				includeInvocation = false;
			}
	
			// ---- we now know whether we'll use it or not
			if (includeInvocation) {
				IData[]					callStack = IDataUtil.getIDataArray(threadCur, "CallStack");
				result = IDataFactory.create();
				IDataCursor		resultCur = result.getCursor();
				IDataUtil.put(resultCur, "Name", IDataUtil.get(threadCur, "Name"));
				IDataUtil.put(resultCur, "LastEventBeginTime", IDataUtil.get(threadCur, "LastEventBeginTime"));
				IDataUtil.put(resultCur, "LastEventBeginCPUNanos", IDataUtil.get(threadCur, "LastEventBeginCPUNanos"));
				// ---- now add in the root invocation
				IData					rootView = getBrowseSnapshotAccumulators(rootInv, NO_FILTER_PackageName, NO_FILTER_ElapsedTime, callStack, 0, sampleEndTime, false);
				if (rootView != null) {
					IDataUtil.put(resultCur, "RootInvocation", rootView);
				}
				// ---- copy through the thread info, if present
				if (threadCur.first("ThreadInfo")) {
					// ThreadInfo is copied only when the thread has one; first leaves the source
					// cursor on it, and its value is inserted into the result after the fields
					// already added.
					resultCur.insertAfter("ThreadInfo", threadCur.getValue());
				}
				resultCur.destroy();
			}

			threadCur.destroy();
		}

		return result;
	}
	
	// --- <<IS-END-SHARED>> ---
}

