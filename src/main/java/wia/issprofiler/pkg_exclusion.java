/*
 * Keeps an in-memory list of package-exclusion regular expressions, each with a disabled flag,
 * backed by two colon-separated properties in the package's config/admin.cnf file. Each service
 * first ensures the list is loaded, reading the file lazily through loadPatterns, which assigns
 * fresh keys "#1", "#2", ... and a new load ID. Readers return the list together with that load
 * ID. setPatterns applies removals and disables only when the caller sends back the current load
 * ID, because keys are reassigned on every load. Edits stay in memory until savePatterns writes
 * them back.
 */
package wia.issprofiler;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wrightia.amabr.util.StringOfItems;
import com.wrightia.amabr.util.TimeStamp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

// --- <<IS-END-IMPORTS>> ---

public final class pkg_exclusion

{
	// ---( internal utility methods )---

	final static pkg_exclusion _instance = new pkg_exclusion();

	static pkg_exclusion _newInstance() { return new pkg_exclusion(); }

	static pkg_exclusion _cast(Object o) { return (pkg_exclusion)o; }

	// ---( server methods )---




	public static final void getActivePatterns (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getActivePatterns)>> ---
		// @sigdesc Get list of active patterns and the LoadID.
		IDataCursor pipelineCursor = pipeline.getCursor();

		try {
			// Loads the file on first use so the list below is not null; a failed load surfaces as
			// a ServiceException.
			checkLoadedPatterns();

			// With no patterns, neither patternList nor patternLoadId is written to the pipeline.
			if (mPatterns.count() > 0) {
				Vector enabledPatterns = new Vector(mPatterns.count());
				String key;
				IData pattern;
				IDataCursor patCursor;

				// Boolean.valueOf is true only for the text "true" in any letter case, so any
				// other flag text leaves the pattern enabled and returned.
				for (int i = 0; i < mPatterns.count(); i++) {
					// Get the current key from the StringOfItems
					key = mPatterns.keyOf(i);
					// Discard pattern if disabled
					if (!Boolean.valueOf(mPatternsDisabled.valueOf(key))) {
						// Populate each element of the List with the Pattern
						pattern = IDataFactory.create();
						patCursor = pattern.getCursor();
						patCursor.insertAfter("key", key);
						patCursor.insertAfter("pattern", mPatterns.valueOf(i));
						patCursor.destroy();
						enabledPatterns.add(pattern);
					}
				}
				// Set patternList to contents of Vector
				IDataUtil.put(pipelineCursor, "patternList", (IData[])enabledPatterns.toArray(new IData[0]));
				// The load ID lets a caller hand these keys back to setPatterns; it changes on
				// every reload.
				IDataUtil.put(pipelineCursor, "patternLoadId", mPatternLoadId.getValue());
			}

		} catch (Exception e) {
			throw new ServiceException(e);

		} finally {
			pipelineCursor.destroy();
		}
			
		// --- <<IS-END>> ---

                
	}



	public static final void getPatterns (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getPatterns)>> ---
		// @sigdesc Get list of all patterns and the LoadID.
		IDataCursor pipelineCursor = pipeline.getCursor();

		try {
			// Same lazy load and empty-list behaviour as getActivePatterns, but every pattern is
			// returned together with its flag.
			checkLoadedPatterns();

			if (mPatterns.count() > 0) {			
				IData[] patternList = new IData[mPatterns.count()];
				String key;
				IDataCursor patCursor;
			
				for (int i = 0; i < mPatterns.count(); i++) {
					// Populate each element of the List with the Pattern
					patternList[i] = IDataFactory.create();
					patCursor = patternList[i].getCursor();
					key = mPatterns.keyOf(i);
					patCursor.insertAfter("key", key);
					patCursor.insertAfter("pattern", mPatterns.valueOf(i));
					// The flag is normalised through Boolean.valueOf, so it is always the text
					// "true" or "false", whatever is stored.
					patCursor.insertAfter("disabled", String.valueOf(Boolean.valueOf(mPatternsDisabled.valueOf(key))));
					patCursor.destroy();
				}
				// Set patternList to List of Patterns
				IDataUtil.put(pipelineCursor, "patternList", patternList);
				IDataUtil.put(pipelineCursor, "patternLoadId", mPatternLoadId.getValue());
			}

		} catch (Exception e) {
			throw new ServiceException(e);

		} finally {
			pipelineCursor.destroy();
		}
			
		// --- <<IS-END>> ---

                
	}



	public static final void loadPatterns (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(loadPatterns)>> ---
		// @sigdesc Load the list of patterns into memory.
		IDataCursor pipelineCursor = pipeline.getCursor();
		FileInputStream inputStream = null;

		try {
			// getConfigFile creates an empty file when none exists, so a first run loads empty
			// properties instead of failing.
			inputStream = new FileInputStream(getConfigFile());

			// init mConfigData from file
			mConfigData = new Properties();
			mConfigData.load(inputStream);
	
			// Patterns and their disabled flags are stored as two parallel ':' separated
			// properties and are paired by position, so the i-th flag belongs to the i-th pattern.
			StringOfItems patStringOfItems = new StringOfItems(mConfigData.getProperty(CF_PKG_EXCL_PAT), ":");
			StringOfItems disStringOfItems = new StringOfItems(mConfigData.getProperty(CF_PKG_EXCL_PAT_DISABLED), ":");

			// Keys restart at "#1" on each load: with the stored value "a:b" the patterns get keys
			// "#1" and "#2", and the next added pattern gets "#3".
			resetKeyGen();
			mPatterns = new StringOfItems("", ":");
			mPatternsDisabled = new StringOfItems("", ":");
			String nextKey;
			for(int i = 0; i < patStringOfItems.count(); i++) {
				nextKey = getNextKey();
				mPatterns.set(nextKey, patStringOfItems.valueOf(i));
				mPatternsDisabled.set(nextKey, String.valueOf(Boolean.valueOf(disStringOfItems.valueOf(i))));
			}
			// A new load ID makes setPatterns reject any key list a client fetched before this
			// load.
			mPatternLoadId = new TimeStamp(new Date());
		} catch (Exception e) {
			throw new ServiceException(e);

		} finally {
			// The pipeline is otherwise unused, which is why checkLoadedPatterns can pass an empty
			// IData.
			pipelineCursor.destroy();
			if (inputStream != null)
				try { inputStream.close(); } catch (IOException e) {}
		}

			
		// --- <<IS-END>> ---

                
	}



	public static final void savePatterns (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(savePatterns)>> ---
		// @sigdesc Save the list of patterns to the config file.
		IDataCursor pipelineCursor = pipeline.getCursor();
		FileOutputStream outputStream = null;

		try {
			// Nothing is written until the list has been loaded; loadPatterns sets mConfigData
			// before mPatterns, so mConfigData is set here.
			if (mPatterns != null) {
				// Opening the stream truncates the file, and store rewrites every property held in
				// mConfigData, including keys this class does not manage.
				outputStream = new FileOutputStream(getConfigFileName());
				StringOfItems patStringOfItems = new StringOfItems("", ":");
				StringOfItems disStringOfItems = new StringOfItems("", ":");
				patStringOfItems.setDropLastSeparator(true);
				disStringOfItems.setDropLastSeparator(true);
				String key;

				// Keys are not stored: values and flags are appended in the same order so they
				// pair up by position on the next load, which assigns new keys.
				for (int i = 0; i < mPatterns.count(); i++) {
					key = mPatterns.keyOf(i);
					patStringOfItems.set(mPatterns.valueOf(i));
					disStringOfItems.set(mPatternsDisabled.valueOf(key));
				}
				mConfigData.setProperty(CF_PKG_EXCL_PAT, patStringOfItems.toString());
				mConfigData.setProperty(CF_PKG_EXCL_PAT_DISABLED, disStringOfItems.toString());
				mConfigData.store(outputStream, "IS Service Profiler Admin Properties");
			}
		} catch (Exception e) {
			throw new ServiceException(e);

		} finally {
			pipelineCursor.destroy();
			if (outputStream != null)
				try { outputStream.close(); } catch (IOException e) {}
		}

			
		// --- <<IS-END>> ---

                
	}



	public static final void setPatterns (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(setPatterns)>> ---
		// @sigdesc Remove and disable the specified patterns (if valid loadID), add a new pattern and return the list.
		IDataCursor pipelineCursor = pipeline.getCursor();
		
		// Inputs
		String[] removePatternKeyList = IDataUtil.getStringArray(pipelineCursor, "removePatternKeyList");
		String[] disablePatternKeyList = IDataUtil.getStringArray(pipelineCursor, "disablePatternKeyList");
		String newPattern = IDataUtil.getString(pipelineCursor, "newPattern");
		String idCheck = IDataUtil.getString(pipelineCursor, "patternLoadId");

		try {
			checkLoadedPatterns();

			// Key lists are applied only when the caller's load ID matches, because keys from an
			// earlier load may now name different patterns.
			if (idCheck != null && idCheck.equals(mPatternLoadId.getValue())) {
				// All flags are cleared first, so disablePatternKeyList is the complete set of
				// disabled keys, not a change to the current set.
				mPatternsDisabled.removeAll();
				// Remove selected patterns
				if (removePatternKeyList != null) {
					for(int i = 0; i < removePatternKeyList.length; i++)
						mPatterns.remove(removePatternKeyList[i]);
				}
				// Disable selected patterns
				if (disablePatternKeyList != null) {
					for(int i = 0; i < disablePatternKeyList.length; i++)
						mPatternsDisabled.set(disablePatternKeyList[i], "true");
				}	
			} else
				IDataUtil.put(pipelineCursor, "message", "Invalid pattern Internal Load Id. Your pattern changes have been discarded.\nThe package may have been reloaded.\nPlease try again.");

			// The new pattern is added even when the load ID check failed. It gets a fresh key and
			// no disabled entry, and the updated list, plus any message, is written into this same
			// pipeline by getPatterns. Nothing reaches the file until savePatterns runs.
			if (newPattern != null && newPattern.trim().length() > 0) {
				// Add new pattern
				mPatterns.set(getNextKey(), newPattern);
			}
			// Return the current pattern list
			getPatterns(pipeline);
		} catch (Exception e) {
			throw new ServiceException(e);

		} finally {
			pipelineCursor.destroy();
		}
			
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	
	// Properties keys
	private static final String CF_PKG_EXCL_PAT = "package.exclude.patterns";
	private static final String CF_PKG_EXCL_PAT_DISABLED = "package.exclude.patterns.disabled";

	// Properties instance
	private static String mphPackagePath = null;
	private static String mphConfigFileName = null;
	private static Properties mConfigData = null;
	private static StringOfItems mPatterns = null;
	private static StringOfItems mPatternsDisabled = null;
	/**
	 * Set at class load, so a load ID exists even before the first loadPatterns.
	 */
	private static TimeStamp mPatternLoadId = new TimeStamp(new Date());
	
	/**
	 * Counter behind getNextKey, shared by loading and by patterns added in setPatterns.
	 */
	private static int mKey = 0;
	
	// Private methods

	private static File getConfigFile() throws Exception {
		File ioFile = new File(getConfigFileName());
		// createNewFile does nothing when the file already exists.
		ioFile.createNewFile();
		return ioFile;
	}
	
	private static String getConfigFileName() throws Exception {
		// Cached on first call, so the path stays fixed to the package resolved then.
		if (mphConfigFileName == null)
			mphConfigFileName = getPackagePath() + File.separator + "config" + File.separator + "admin.cnf";
		return mphConfigFileName;
	}
	
	private static String getPackagePath() throws Exception {
		if (mphPackagePath == null) {
			// Relative to the server's working directory and named after the package of the
			// service being invoked at the time.
			mphPackagePath = "packages" + File.separator + InvokeState.getCurrentService().getPackage().getName();
		}
		return mphPackagePath;
	}

	private static void checkLoadedPatterns() throws Exception {
		if (mPatterns == null)
			loadPatterns(IDataFactory.create());
	}

	private static String getNextKey() throws Exception {
		// Pre-increment, so after a reset the first key is "#1".
		return "#" + (++mKey);
	}

	private static void resetKeyGen() throws Exception {
		mKey = 0;
	}

	// --- <<IS-END-SHARED>> ---
}
