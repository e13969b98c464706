/*
 * Holds key/value settings from the package's config/issprof.cnf file in one Properties object
 * shared by all calls. getProperty and setProperty load the file lazily through loadProperties
 * before use. setProperty changes only memory, and save writes the whole set back to the file.
 * loadProperties is public, so other code can force a reread, which replaces any unsaved changes.
 */
package wia.issprofiler;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

// --- <<IS-END-IMPORTS>> ---

public final class properties

{
	// ---( internal utility methods )---

	final static properties _instance = new properties();

	static properties _newInstance() { return new properties(); }

	static properties _cast(Object o) { return (properties)o; }

	// ---( server methods )---




	public static final void getProperty (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getProperty)>> ---
		loadProperties(false);
		IDataCursor pipelineCursor = pipeline.getCursor();
		String name = IDataUtil.getString(pipelineCursor, "name");
		if (name != null) {
			boolean reloadProps = false;
			String value = null;
			// If the property is missing, reload the file once and look again
			do {
				// The loop runs at most twice: a miss forces one reread, and a second miss ends
				// the loop with value still null.
				value = mConfigData.getProperty(name);
				if (null == value && ! reloadProps) {
					reloadProps = true;
					loadProperties(reloadProps);
				} else
					reloadProps = false;
			} while(reloadProps);
			// A name still missing after the reread leaves "value" absent from the pipeline.
			if (null != value)
				IDataUtil.put(pipelineCursor, "value", value);
		}
		pipelineCursor.destroy();
			
		// --- <<IS-END>> ---

                
	}



	public static final void save (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(save)>> ---
		if (mConfigData != null) {
			FileOutputStream os = null;
			try {
				// Reached only once properties are loaded; store replaces the file's contents with
				// the in-memory set.
				os = new FileOutputStream(getConfigFile());
				mConfigData.store(os, "IS Service Profiler Properties");
			} catch (Exception e) {
				throw new ServiceException(e.getMessage());
			} finally {
				if (null != os)
					try { os.close(); } catch (IOException e) {}
			}
		}
		// --- <<IS-END>> ---

                
	}



	public static final void setProperty (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(setProperty)>> ---
		loadProperties(false);
		IDataCursor pipelineCursor = pipeline.getCursor();
		String name = IDataUtil.getString(pipelineCursor, "name");
		String value = IDataUtil.getString(pipelineCursor, "value");
		// A null name or value is ignored, so a property cannot be removed this way.
		if (name != null && value != null) {
			mConfigData.setProperty(name, value);
		}
		pipelineCursor.destroy();
			
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---

	private static Properties mConfigData = null;
	private static String mphConfigFileName = null;
	public static void loadProperties(boolean bReloadProps) throws ServiceException {
		// With bReloadProps false the file is read only on first use; true always rereads it and
		// discards in-memory edits.
		if (mConfigData == null || bReloadProps) {
			FileInputStream is = null;
			try {
				is = new FileInputStream(getConfigFile());
				mConfigData = new Properties();
				mConfigData.load(is);
			} catch (Exception e) {
				throw new ServiceException(e.getMessage());
			} finally {
				if (null != is)
					try { is.close(); } catch (IOException e) {}
			}
		}
	}
	
	private static File getConfigFile() throws Exception {
		File ioFile = new File(getConfigFileName());
		// Creates an empty file if it is absent, so the first load yields no properties.
		ioFile.createNewFile();
		return ioFile;
	}
	
	public static String getConfigFileName() {
		// Cached from the first call, using the package of the service being invoked then.
		if (mphConfigFileName == null)
			mphConfigFileName = "packages" + File.separator + InvokeState.getCurrentService().getPackage().getName() + File.separator + "config" + File.separator + "issprof.cnf";
		return mphConfigFileName;
	}

	// --- <<IS-END-SHARED>> ---
}
