// Stand-in for Integration Server: our own code, not part of the package (see DESIGN.md, "The stand-in host").
package com.wm.lang.ns;

/**
 * A service name "folder:name": the folder is the interface, the name the node.
 */
public class NSName
{
	private final String interfaceName;
	private final String nodeName;

	private NSName( String interfaceName, String nodeName)
	{
		this.interfaceName = interfaceName;
		this.nodeName = nodeName;
	}

	/** Splits at the first ':'; a name without one is a node in no folder (interface ""). */
	public static NSName create( String fullName)
	{
		if( fullName == null)
			throw new IllegalArgumentException( "Service name cannot be null.");
		String name = fullName.trim();
		int colon = name.indexOf( ':');
		if( colon < 0)
			return new NSName( "", name);
		return new NSName( name.substring( 0, colon), name.substring( colon + 1));
	}

	public String getInterfaceName()
	{
		return interfaceName;
	}

	public String getNodeName()
	{
		return nodeName;
	}

	public String toString()
	{
		return interfaceName.length() == 0 ? nodeName : interfaceName + ":" + nodeName;
	}

	public boolean equals( Object other)
	{
		return other instanceof NSName && toString().equals( other.toString());
	}

	public int hashCode()
	{
		return toString().hashCode();
	}
}
