package com.wrightia.wm.is.profiler.ui;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Names the icons and overlays of the dTree script of the running-services
 * tree: thread nodes with, below each, its stack of service invocations.
 */
public class BRSScriptHelper extends BSScriptHelper
{
	protected static final String ICON_THREAD = "icThread";
	protected static final String ICON_THREAD_RUNNING = "icThreadRunning";
	protected static final String ICON_THREAD_BLOCKED = "icThreadBlocked";
	protected static final String ICON_THREAD_WAITING = "icThreadWaiting";
	protected static final String ICON_THREAD_DEADLOCKED = "icThreadDeadlocked";

	/** variable name, image of each thread icon */
	private static final String[][] THREAD_ICONS = {
		{ ICON_THREAD, "tree_thread.gif"},
		{ ICON_THREAD_RUNNING, "tree_thread_running.gif"},
		{ ICON_THREAD_BLOCKED, "tree_thread_blocked.gif"},
		{ ICON_THREAD_WAITING, "tree_thread_waiting.gif"},
		{ ICON_THREAD_DEADLOCKED, "tree_thread_deadlocked.gif"}
	};

	/** images of the overlay flags, by bit: FALSE_ROOT, WITH_EXCEPTIONS, ON_STACK, AT_TOP_OF_STACK */
	private static final String[] OVERLAY_IMAGES = { "tree_ovl_falseroot.gif", "tree_ovl_exception.gif", "tree_ovl_onstack.gif", "tree_ovl_topofstack.gif"};

	public BRSScriptHelper()
	{
		super( OVERLAY_IMAGES);
	}

	/** Declares the service and thread icons and every overlay array. */
	public void renderVariableNameDeclarations( StringBuffer sb)
	{
		super.renderVariableNameDeclarations( sb);
		renderIconDeclarations( sb, THREAD_ICONS);
	}

	/**
	 * @param serviceName a service's full name, or "[unlicensed]"
	 * @return the icon variable of the named service's type (unlicensed
	 *         icon, or warning icon when the host does not know the service)
	 */
	public String getIconVariableName( String serviceName)
	{
		return getIconVariableName( serviceName, UNLICENSED_SERVICE_NAME.equals( serviceName));
	}

	/** @return a new state with no overlay flag set */
	public OverlayState getOverlayState()
	{
		return new OverlayState();
	}

	/**
	 * @param threadInfo the thread's "ThreadInfo" ("State", "IsDeadlocked"), or null
	 * @return the icon variable of the thread's state: deadlocked, running,
	 *         blocked, waiting; the plain thread icon otherwise
	 */
	public String getThreadIconVarName( IData threadInfo)
	{
		if (null == threadInfo)
			return ICON_THREAD;
		IDataCursor cursor = threadInfo.getCursor();
		boolean isDeadlocked = IDataUtil.getBoolean( cursor, "IsDeadlocked");
		Object stateValue = IDataUtil.get( cursor, "State");
		cursor.destroy();
		if (isDeadlocked)
			return ICON_THREAD_DEADLOCKED;
		String state = null == stateValue ? "" : stateValue.toString().trim().toUpperCase().replace( ' ', '_');
		if (state.equals( "RUNNABLE"))
			return ICON_THREAD_RUNNING;
		if (state.equals( "BLOCKED"))
			return ICON_THREAD_BLOCKED;
		if (state.equals( "WAITING") || state.equals( "TIMED_WAITING"))
			return ICON_THREAD_WAITING;
		return ICON_THREAD;
	}

	/**
	 * The overlays of one service node, which can also be on the thread's stack.
	 */
	public static class OverlayState extends BSScriptHelper.OverlayState
	{
		public static final int ON_STACK = 4;
		public static final int AT_TOP_OF_STACK = 8;

		/** The invocation is running, on the thread's stack. */
		public void setOnStack( boolean isOnStack)
		{
			setFlag( ON_STACK, isOnStack);
		}

		/** The invocation is the one the thread runs now. */
		public void setAtTopOfStack( boolean isAtTopOfStack)
		{
			setFlag( AT_TOP_OF_STACK, isAtTopOfStack);
		}
	}
}
