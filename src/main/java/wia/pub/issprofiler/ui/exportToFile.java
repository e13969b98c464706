/*
 * Resolves a selected export file type against the supplied metadata and runs the service
 * configured for it. dispatch scans the FileTypes array in ExportToFileMetadata for the entry
 * whose id matches selectedFileType. It then checks that the entry is enabled and names a service,
 * and passes the four export flags to that service through Service.doInvoke. The returned target
 * record is tagged with the entry's contentType and placed in the pipeline. Metadata problems are
 * collected in one message and thrown as a ServiceException only after the input cursor is
 * released.
 */
package wia.pub.issprofiler.ui;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

public final class exportToFile
{
	// ---( internal utility methods )---

	final static exportToFile _instance = new exportToFile();

	static exportToFile _newInstance() { return new exportToFile(); }

	static exportToFile _cast(Object o) { return (exportToFile)o; }

	// ---( server methods )---

	public static final void dispatch (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(dispatch)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:0:required selectedFileType
		// [i] record:0:required ExportToFileMetadata
		// [i] - record:1:required FileTypes
		// [i] -- field:0:required id
		// [i] -- field:0:required serviceName
		// [i] -- field:0:required isEnabled
		// [i] -- field:0:required messageOnDisabled
		// [i] -- field:0:required contentType
		// [i] field:0:required withHeaders
		// [i] field:0:required encode
		// [i] field:0:required isDownload
		// [i] field:0:required resetCounters
		// [o] object:0:required target
		// [o] field:0:required validationMessage
		IDataCursor cursorInput = pipeline.getCursor();
		// Holds the first metadata problem found; it is never thrown where it is set but only in
		// the finally block, so every path still reaches cursor cleanup.
		String msgError = null;
		
		try
		{
			// Mandatory file type
			String selFileType = IDataUtil.getString(cursorInput, "selectedFileType");
			// A missing file type is treated as user input, not a metadata error: it yields
			// validationMessage and returns normally instead of throwing.
			if(selFileType!=null)
			{
				boolean fileTypeFound = false;
				String serviceName = null;
				String contentType = null;
				boolean isEnabled = true;
				String messageOnDisabled = null;
				IData metadata = IDataUtil.getIData(cursorInput, "ExportToFileMetadata");
				if(metadata!=null)
				{
					IData[] fileTypes;
					IDataCursor cursorMetadata = metadata.getCursor();				
					fileTypes = IDataUtil.getIDataArray(cursorMetadata, "FileTypes");
					if(fileTypes!=null)
					{					
						// Stops at the first entry whose id matches, so with duplicate ids only
						// the earliest one is used, and later entries, even ones with a null id,
						// are never checked.
						for(int i=0; i<fileTypes.length&&!fileTypeFound; i++)
						{
							String fileTypeId;
							IDataCursor cursorFileType = fileTypes[i].getCursor();
							fileTypeId = IDataUtil.getString(cursorFileType, "id");
							if(fileTypeId!=null)
							{
								if(fileTypeId.equals(selFileType))
								{
									fileTypeFound = true;
									serviceName = IDataUtil.getString(cursorFileType, "serviceName");
									isEnabled = IDataUtil.getBoolean(cursorFileType, "isEnabled");
									messageOnDisabled = IDataUtil.getString(cursorFileType, "messageOnDisabled");
									contentType = IDataUtil.getString(cursorFileType, "contentType");
								}
							}
							else
							{
								// A null id seen before any match ends the scan with this error,
								// even if a later entry would have matched.
								msgError = "File Export Metadata has errors: file type ID is null.";
							}
							
							cursorFileType.destroy();
							
							if(msgError!=null)
							{
								break;
							}
						}
						
						if(fileTypeFound)
						{
							// serviceName is only required for enabled entries, since a disabled
							// entry never reaches the invocation below.
							if(isEnabled)
							{
								if(serviceName==null)
								{
									msgError = "File Export Metadata has errors: service name is null";
								}
							}
							else
							{
								if(messageOnDisabled==null)
								{
									// Example: isEnabled false with no messageOnDisabled gives the
									// error "File Type Export is disabled: 'No reason was
									// provided.'".
									messageOnDisabled = "No reason was provided.";
								}
								
								msgError = "File Type Export is disabled: '" + messageOnDisabled + "'";
							}
						}
						else if(msgError==null)
						{
							// Reached only when the scan ran to the end with no match and no null
							// id, so an earlier null-id message is never overwritten.
							msgError = "No File Export Metadata defined for file type '" + selFileType + "'.";
						}
					}
					else
					{
						msgError = "No file types defined in File Export Metadata.";
					}
					
					cursorMetadata.destroy();
				}
				else
				{
					msgError = "File Export Metadata not defined or not provided.";
				}
				
				// Only a matched, enabled entry with a service name gets this far, so serviceName
				// is non-null here.
				if(msgError==null)
				{
					String withHeaders = IDataUtil.getString(cursorInput, "withHeaders");
					String encode = IDataUtil.getString(cursorInput, "encode");
					String isDownload = IDataUtil.getString(cursorInput, "isDownload");
					String resetCounters = IDataUtil.getString(cursorInput, "resetCounters");				
					
					// The target service gets a fresh pipeline holding just the four flags, read
					// as strings exactly as received, rather than the caller's whole pipeline.
					IData serviceInput = IDataFactory.create();				
					IDataCursor cursorInput2 = serviceInput.getCursor();
					IDataUtil.put(cursorInput2, "withHeaders", withHeaders);
					IDataUtil.put(cursorInput2, "encode", encode);				
					IDataUtil.put(cursorInput2, "isDownload", isDownload);
					IDataUtil.put(cursorInput2, "resetCounters", resetCounters);
					cursorInput2.destroy();
					
					IData target = null;
					try
					{
						IData out = Service.doInvoke(NSName.create(serviceName), serviceInput);					
						IDataCursor cursorOutput = out.getCursor();
						target = IDataUtil.getIData(cursorOutput, "target");
						cursorOutput.destroy();
					}
					catch(Exception e)
					{
						// A failure from the invoked service is wrapped here and then rewrapped by
						// the outer catch, so the caller sees only its message.
						throw new ServiceException(e);
					}
					
					// contentType is added only when the service returned a target record, and it
					// is written into that record so it travels with target.
					if (null!=target)
					{
						IDataCursor cursorTarget = target.getCursor();
						IDataUtil.put(cursorTarget, "contentType", contentType);
						cursorTarget.destroy();
					}
					
					IDataUtil.put(cursorInput, "target", target);				
				}
			}
			else
			{
				IDataUtil.put(cursorInput, "validationMessage", "The export file type is mandatory.");
			}
		}
		catch(Exception e)
		{
			// Every exception from the block above, including the ServiceException from the
			// invocation, is reduced to its message in a new ServiceException.
			throw new ServiceException(e.getMessage());
		}
		finally
		{
			cursorInput.destroy();
			
			// msgError is only set on paths that made no service call, so this throw reports
			// validation failures after the cursor is destroyed.
			if(msgError!=null)
			{
				throw new ServiceException(msgError);
			}
		}
		// --- <<IS-END>> ---

                
	}
}
