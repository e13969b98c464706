package com.wrightia.wm.is.profiler.install;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.io.IOException;

public class Completer
{
	/**
	 * Creates the current package's export folder, the subfolder that
	 * wia.issprofiler.util:getFileExportSubfolder names under
	 * "packages/&lt;package&gt;", when it is not there yet.
	 *
	 * @return the folder
	 * @throws IOException when the folder cannot be created
	 */
	public static File createToolFolder() throws Exception
	{
		String packageName = InvokeState.getCurrentService().getPackage().getName();
		IData pipeline = Service.doInvoke( "wia.issprofiler.util", "getFileExportSubfolder", IDataFactory.create());
		IDataCursor cursor = pipeline.getCursor();
		String subdir = IDataUtil.getString( cursor, "subdir");
		cursor.destroy();

		File folder = new File( "packages" + File.separator + packageName + subdir);
		folder.mkdirs();
		if (!folder.isDirectory())
			throw new IOException( "Cannot create the export folder '" + folder.getPath() + "'");
		return folder;
	}
}
