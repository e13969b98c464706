// Stand-in for Integration Server: our own code, not part of the package (see DESIGN.md, "The stand-in host").
package com.wm.data;

public class IDataFactory
{
	public static IData create()
	{
		return new Pairs();
	}
}
