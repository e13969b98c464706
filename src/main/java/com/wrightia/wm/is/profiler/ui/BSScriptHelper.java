package com.wrightia.wm.is.profiler.ui;

import com.wrightia.wm.is.util.ServiceInfo;

/**
 * Names the icons and overlays of the dTree script of a snapshot's service
 * tree. The script first declares them (renderVariableNameDeclarations), then
 * each node names its icon variable and its overlay array variable.
 */
public class BSScriptHelper
{
	public static final String EOL = "\n";

	/** The name under which unlicensed invocations are aggregated. */
	protected static final String UNLICENSED_SERVICE_NAME = "[unlicensed]";

	protected static final String IMAGES_FOLDER = "images/";

	protected static final String ICON_JAVA = "icJava";
	protected static final String ICON_FLOW = "icFlow";
	protected static final String ICON_OTHER = "icOther";
	protected static final String ICON_UNLICENSED = "icUnlicensed";
	protected static final String ICON_WARNING = "icWarning";

	/** variable name, image of each service icon */
	private static final String[][] SERVICE_ICONS = {
		{ ICON_JAVA, "tree_java.gif"},
		{ ICON_FLOW, "tree_flow.gif"},
		{ ICON_OTHER, "tree_service.gif"},
		{ ICON_UNLICENSED, "tree_unlicensed.gif"},
		{ ICON_WARNING, "tree_warning.gif"}
	};

	protected static final String OVERLAY_ARRAY_PREFIX = "ov";

	/** images of the overlay flags, by bit: FALSE_ROOT, WITH_EXCEPTIONS */
	private static final String[] OVERLAY_IMAGES = { "tree_ovl_falseroot.gif", "tree_ovl_exception.gif"};

	private final String[] mOverlayImages;

	public BSScriptHelper()
	{
		this( OVERLAY_IMAGES);
	}

	/** @param overlayImages the image of each overlay flag, by bit */
	protected BSScriptHelper( String[] overlayImages)
	{
		mOverlayImages = overlayImages;
	}

	/**
	 * Declares every icon variable and every overlay array variable (one for
	 * each combination of overlay flags) that this helper names.
	 */
	public void renderVariableNameDeclarations( StringBuffer sb)
	{
		renderIconDeclarations( sb, SERVICE_ICONS);
		for (int flags = 0; flags < getOverlayArrayCount(); flags++)
		{
			sb.append( "var ").append( getOverlayArrayVariableName( flags)).append( "=[");
			boolean isFirst = true;
			for (int bit = 0; bit < mOverlayImages.length; bit++)
			{
				if ((flags & (1 << bit)) != 0)
				{
					if (!isFirst)
						sb.append( ',');
					sb.append( '\'').append( IMAGES_FOLDER).append( mOverlayImages[bit]).append( '\'');
					isFirst = false;
				}
			}
			sb.append( "];").append( EOL);
		}
	}

	/**
	 * @param serviceType the host's type ("java", "flow", ...), or "unlicensed" or "warning" (unknown service)
	 * @return the icon variable of the type; the warning icon for no type
	 */
	public String getIconVariableName( String serviceType)
	{
		return getTypeIconVariableName( serviceType);
	}

	/**
	 * @return the icon variable of the named service's type; the unlicensed
	 *         icon for an unlicensed service, the warning icon for a service
	 *         the host does not know
	 */
	public String getIconVariableName( String serviceName, boolean isUnlicensed)
	{
		if (isUnlicensed)
			return ICON_UNLICENSED;
		try
		{
			return getTypeIconVariableName( ServiceInfo.getServiceType( serviceName));
		}
		catch (Exception e)
		{
			return ICON_WARNING;
		}
	}

	/** @return a new state with no overlay flag set */
	public OverlayState getOverlayState()
	{
		return new OverlayState();
	}

	/**
	 * @param flags the overlay flags (OverlayState.getOverlayState())
	 * @return the variable of the array of the flags' overlay images
	 */
	public String getOverlayArrayVariableName( int flags)
	{
		if (flags < 0 || flags >= getOverlayArrayCount())
			throw new IllegalArgumentException( "Unknown overlay flags: " + flags);
		return OVERLAY_ARRAY_PREFIX + flags;
	}

	/** Declares each icon: variable name, image. */
	protected static void renderIconDeclarations( StringBuffer sb, String[][] icons)
	{
		for (int i = 0; i < icons.length; i++)
			sb.append( "var ").append( icons[i][0]).append( "='").append( IMAGES_FOLDER).append( icons[i][1]).append( "';").append( EOL);
	}

	private int getOverlayArrayCount()
	{
		return 1 << mOverlayImages.length;
	}

	private static String getTypeIconVariableName( String serviceType)
	{
		if (null == serviceType)
			return ICON_WARNING;
		String type = serviceType.trim().toLowerCase();
		if (type.equals( "java"))
			return ICON_JAVA;
		if (type.equals( "flow"))
			return ICON_FLOW;
		if (type.equals( "unlicensed"))
			return ICON_UNLICENSED;
		if (type.equals( "warning") || type.length() == 0)
			return ICON_WARNING;
		return ICON_OTHER;
	}

	/**
	 * The overlays of one node, as flags.
	 */
	public static class OverlayState
	{
		public static final int FALSE_ROOT = 1;
		public static final int WITH_EXCEPTIONS = 2;

		private int mFlags = 0;

		/** The invocation's caller is not part of the tree. */
		public void setFalseRoot( boolean isFalseRoot)
		{
			setFlag( FALSE_ROOT, isFalseRoot);
		}

		public void setWithExceptions( boolean isWithExceptions)
		{
			setFlag( WITH_EXCEPTIONS, isWithExceptions);
		}

		/** @return the flags set */
		public int getOverlayState()
		{
			return mFlags;
		}

		protected void setFlag( int flag, boolean isSet)
		{
			mFlags = isSet ? (mFlags | flag) : (mFlags & ~flag);
		}
	}
}
