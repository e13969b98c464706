/*
 * Trims a menu metadata tree to what the current session user may see. filterMetadata walks the
 * Sections in Metadata and each section's Submenus, keeping an entry when it has no allowedACL or
 * ACLManager allows the user for it. Kept submenus whose allowNotLoaded is not true get their url
 * replaced unless isLoaded is true. Kept sections and submenus are the original records, changed
 * in place. The pipeline's Metadata is then replaced by a new record holding only Sections.
 */
package wia.pub.issprofiler.ui;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Vector;

public final class main
{
	// ---( internal utility methods )---

	final static main _instance = new main();

	static main _newInstance() { return new main(); }

	static main _cast(Object o) { return (main)o; }

	// ---( server methods )---

	public static final void filterMetadata (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(filterMetadata)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] record:0:required Metadata
		// [i] - record:1:required Sections
		// [i] -- field:0:required allowedACL
		// [i] -- record:1:required Submenus
		// [i] --- field:0:required allowedACL
		// [i] --- field:0:required allowNotLoaded
		// [i] field:0:required isLoaded
		// [o] record:0:required Metadata
		// [o] - record:1:required Sections
		// [o] -- field:0:required allowedACL
		// [o] -- record:1:required Submenus
		// [o] --- field:0:required allowedACL
		// [o] --- field:0:required allowNotLoaded
		IDataCursor cursorInput = pipeline.getCursor();
		IData metadata = IDataUtil.getIData(cursorInput, "Metadata");
		if(metadata!=null)
		{
			Boolean boolTrue = new Boolean(true);
			Boolean boolFalse = new Boolean(false);
			// isLoaded defaults to false when absent; it is cast to Boolean, so the caller must
			// supply a Boolean object rather than a string.
			Boolean isLoaded = boolFalse;
			Boolean aux = (Boolean) IDataUtil.get(cursorInput, "isLoaded");
			if(aux!=null)
			{
				isLoaded = aux;
			}
			
			// The output record starts empty and receives only Sections, so other keys of the
			// incoming Metadata are not carried over; with no Sections array the output Metadata
			// is an empty record.
			IData filteredMetadata = IDataFactory.create();
			IDataCursor cursorMetadata = metadata.getCursor();
			IData[] sections = IDataUtil.getIDataArray(cursorMetadata, "Sections");
			if(sections!=null)
			{
				String allowedACL;
				String allowedACL2;
				Boolean allowNotLoaded;
				Boolean allow;
				Boolean allow2;
				IDataCursor cursorSection;
				IDataCursor cursorSubmenu;
				
				// The session user is looked up once and checked against every section and submenu
				// ACL below.
				User userSubject = Service.getSession().getUser();
				
				Vector sectionsVector = new Vector(sections.length);
				Vector submenusFilteredVector;
				
				for(int i=0; i<sections.length; i++)
				{
					cursorSection = sections[i].getCursor();
					
					allowedACL = IDataUtil.getString(cursorSection, "allowedACL");
					// A section without allowedACL is visible to everyone; a denied section is
					// dropped together with all its submenus, which are then not examined.
					if(allowedACL==null)
					{
						allow = boolTrue;
					}
					else
					{
						allow = ACLManager.allow(allowedACL, userSubject)?boolTrue:boolFalse;
					}
					
					if(allow)
					{
						IData[] submenus = IDataUtil.getIDataArray(cursorSection, "Submenus");				
						if(submenus!=null)
						{
							submenusFilteredVector = new Vector(submenus.length);
							
							for(int j=0; j<submenus.length; j++)
							{
								cursorSubmenu = submenus[j].getCursor();
								
								allowedACL2 = IDataUtil.getString(cursorSubmenu, "allowedACL");
								allowNotLoaded = (Boolean) IDataUtil.get(cursorSubmenu, "allowNotLoaded");
								// allowNotLoaded defaults to false when absent, like isLoaded.
								if(allowNotLoaded==null)
								{
									allowNotLoaded = boolFalse;
								}					
								if(allowedACL2==null)
								{
									allow2 = boolTrue;
								}
								else
								{
									allow2 = ACLManager.allow(allowedACL2, userSubject)?boolTrue:boolFalse;
								}
								
								if(allow2)
								{
									// Example: isLoaded false and allowNotLoaded absent gives true
									// && true, so the submenu stays listed but its url becomes
									// "nonedsp"; with isLoaded true the url is left alone.
									if(!isLoaded&&!allowNotLoaded)
									{
										IDataUtil.put(cursorSubmenu, "url", "nonedsp");
									}
									
									submenusFilteredVector.add(submenus[j]);
								}
								
								cursorSubmenu.destroy();
							}
							
							// The filtered array replaces Submenus inside the original section
							// record; a kept section with no Submenus array is added unchanged.
							IDataUtil.put(cursorSection, "Submenus", (IData[]) submenusFilteredVector.toArray(new IData[0]));
						}
						
						sectionsVector.add(sections[i]);
					}
					
					cursorSection.destroy();
				}
				
				sections = (IData[]) sectionsVector.toArray(new IData[0]);
				
				IDataCursor cursorFiltered = filteredMetadata.getCursor();
				IDataUtil.put(cursorFiltered, "Sections", sections);
				cursorFiltered.destroy();
			}
			
			cursorMetadata.destroy();
			
			// Replaces the caller's Metadata; when Metadata is absent the pipeline is left
			// unchanged.
			IDataUtil.put(cursorInput, "Metadata", filteredMetadata);
		}
		
		cursorInput.destroy();
		// --- <<IS-END>> ---

                
	}
}
