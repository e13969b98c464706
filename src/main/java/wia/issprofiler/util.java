/*
 * Helper services for the profiler: clearing a directory, fixed export paths, sorting string and
 * document lists, and listing server packages filtered by regular expressions.
 * getFilteredPackageNames takes a patternList of documents with a "pattern" field, the shape
 * pkg_exclusion's services return, and passes it to getPackageList. That method either drops the
 * packages matching any pattern or keeps only those, then drops names the package manager does not
 * know.
 */
package wia.issprofiler;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

// --- <<IS-END-IMPORTS>> ---

public final class util

{
	// ---( internal utility methods )---

	final static util _instance = new util();

	static util _newInstance() { return new util(); }

	static util _cast(Object o) { return (util)o; }

	// ---( server methods )---




	public static final void deleteAllFiles (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(deleteAllFiles)>> ---
		IDataCursor pipelineCursor = pipeline.getCursor();
		
		try {
			String strDirPath = IDataUtil.getString(pipelineCursor, "dir");
			// A null dir does nothing.
			if (strDirPath != null) {
				File cdDir = new File(strDirPath);
				// Only direct children are deleted; File.delete fails on a non-empty subdirectory
				// and its result is ignored. A path that is missing or not a directory is handed
				// to mkdirs instead.
				if (cdDir.exists() && cdDir.isDirectory()) {
					File fileArray[] = cdDir.listFiles();
					if (fileArray != null) {
						for(int i = 0; i < fileArray.length; i++) {
							fileArray[i].delete();
						}
					}
				} else
					cdDir.mkdirs();
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		}
		pipelineCursor.destroy();
			
		// --- <<IS-END>> ---

                
	}



	public static final void getFileExportSubfolder (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getFileExportSubfolder)>> ---
		IDataCursor pipelineCursor = pipeline.getCursor();
		// subdir and url name the same outbound folder, one as a file-path fragment and one as a
		// relative URL.
		IDataUtil.put(pipelineCursor, "subdir",  File.separator + "pub" + File.separator + "replicate" + File.separator + "outbound");
		IDataUtil.put(pipelineCursor, "url",  "replicate/outbound/");
		pipelineCursor.destroy();
			
		// --- <<IS-END>> ---

                
	}



	public static final void getFilteredPackageNames (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getFilteredPackageNames)>> ---
		IDataCursor pipelineCursor = pipeline.getCursor();
		Boolean isExclude = (Boolean) IDataUtil.get(pipelineCursor, "isExclude");
		IData[] patternList = IDataUtil.getIDataArray(pipelineCursor, "patternList");

		try {
			// A missing isExclude defaults to exclusion mode.
			if (isExclude == null)
				isExclude = new Boolean(true);
			// An invalid pattern raises RESyntaxException, which is wrapped as a ServiceException.
			IDataUtil.put(pipelineCursor, "packageNames", getPackageList(patternList, isExclude.booleanValue()));
		} catch (Exception e) {
			throw new ServiceException(e);

		} finally {
			pipelineCursor.destroy();
		}
			
		// --- <<IS-END>> ---

                
	}



	public static final void sortDocumentList (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(sortDocumentList)>> ---
		IDataCursor pipelineCursor = pipeline.getCursor();
		IData[] doclist = IDataUtil.getIDataArray(pipelineCursor, "documents");
		// Without documents, config or key, the list is left as it was.
		if (doclist != null) {
			IData config = IDataUtil.getIData(pipelineCursor, "config");
			if (config != null) {
				IDataCursor configCursor = config.getCursor();
				String key = IDataUtil.getString(configCursor, "key");
				if (key != null) {
					boolean desc = false;
					Boolean isAscending = (Boolean) IDataUtil.get(configCursor, "isAscending");
					// Sorting is ascending unless isAscending is given as false.
					if (isAscending != null)
						desc = !isAscending.booleanValue();
					doclist = IDataUtil.sortIDataArrayByKey(doclist, key, 0, null, desc);
					if (doclist != null)
						IDataUtil.put(pipelineCursor, "documents", doclist);
				}
				configCursor.destroy();
			}
		}
		pipelineCursor.destroy();
			
		// --- <<IS-END>> ---

                
	}



	public static final void sortStringList (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(sortStringList)>> ---
		IDataCursor pipelineCursor = pipeline.getCursor();
		String[] stringList = IDataUtil.getStringArray(pipelineCursor, "strings");
		// A null or empty list is left untouched.
		if (stringList != null && stringList.length > 0) {
			// The reversed comparator negates String.compareTo, giving descending natural order;
			// otherwise the array is sorted ascending in place.
			if (IDataUtil.getBoolean(pipelineCursor, "reversed")) {
				Arrays.sort(stringList, new Comparator() {
					public int compare(Object a, Object b) { return -(((String) a).compareTo((String) b)); }
					public boolean equals(Object other) { return other.equals(this); }
				});
			} else
				Arrays.sort(stringList);
			IDataUtil.put(pipelineCursor, "strings", stringList);
		}
		pipelineCursor.destroy();
			
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	private static String[] getPackageList(IData[] patternList, boolean bExclude) throws RESyntaxException {
		String[] packageList = ServerAPI.getPackages();

		if (patternList != null && patternList.length > 0) {
			// All patterns are compiled up front, so one invalid pattern fails the whole call
			// before any filtering.
			RE[] regexArray = new RE[patternList.length];
			IDataCursor patternCursor;
	
			for(int i = 0; i < patternList.length; i++) {
				patternCursor = patternList[i].getCursor();
				regexArray[i] = new RE(IDataUtil.getString(patternCursor, "pattern"));
				patternCursor.destroy();
			}
	
			// Exclude mode: the inner break stops at the first matching pattern, so each removed
			// package is counted once and countMatches equals the number of nulls left.
			if (bExclude) {
				int countMatches = 0;
				for(int i = 0; i < packageList.length; i++) {
					for(int j = 0; j < regexArray.length; j++) {
						if (regexArray[j].match(packageList[i])) {
							packageList[i] = null;
							countMatches += 1;
							break;
						}
					}
				}
	
				// Fix up list
				if (countMatches > 0) {
					// Example: packages [A, WmX, B] with one pattern matching only WmX give
					// countMatches 1 and a new array [A, B] of length 2.
					String[] oldList = packageList;
					packageList = new String[oldList.length-countMatches];
					int k = 0;
					for(int i = 0; i < oldList.length; i++) {
						if (oldList[i] != null) {
							packageList[k++] = oldList[i];
						}
					}
				}
	
			} else { // inline match
				// Include mode adds a package once if any pattern matches it.
				Vector matchesVector = new Vector();
				for(int i = 0; i < packageList.length; i++) {
					for(int j = 0; j < regexArray.length; j++) {
						if (regexArray[j].match(packageList[i])) {
							matchesVector.add(packageList[i]);
							break;
						}
					}
				}
				packageList = (String[]) matchesVector.toArray(new String[0]);
			}
		} else if (!bExclude) { // no-match == no-results
			packageList = new String[0];
		}

		// clean up any service packages that don't actually exist at all
		if (packageList.length > 0) {
			// Names for which PackageManager.getPackage returns null are dropped from either
			// result.
			Vector validPackages = new Vector();
			for(int i = 0; i < packageList.length; i++) {
				if (PackageManager.getPackage(packageList[i])!= null) {
					validPackages.add(packageList[i]);
				}
			}
			packageList = (String[]) validPackages.toArray(new String[0]);
		}
		
		return packageList;
	}


	// --- <<IS-END-SHARED>> ---
}
