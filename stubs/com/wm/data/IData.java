// Stand-in for Integration Server: our own code, not part of the package (see DESIGN.md, "The stand-in host").
package com.wm.data;

/**
 * An ordered list of key/value pairs (a key may occur more than once), read and written through cursors.
 * An interface, as the package's code needs it to be (it compares IData[] with arrays of other classes);
 * IDataFactory.create() makes one.
 */
public interface IData
{
	IDataCursor getCursor();
}
