// Stand-in for Integration Server: our own code, not part of the package (see DESIGN.md, "The stand-in host").
package com.wm.data;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Lookups by key through a cursor. The getters leave the cursor where it was; put moves it onto the pair it wrote.
 */
public class IDataUtil
{
	/** The value of the first pair of that key, null when there is none. */
	public static Object get( IDataCursor cursor, String key)
	{
		Pairs data = cursor.getData();
		int i = data.indexOf( key);
		return i < 0 ? null : ((Pairs.Pair) data.list.get( i)).value;
	}

	/** Replaces the value of the first pair of that key, or appends the pair at the end. */
	public static void put( IDataCursor cursor, String key, Object value)
	{
		Pairs data = cursor.getData();
		int i = data.indexOf( key);
		Pairs.Pair pair;
		if( i < 0)
		{
			pair = new Pairs.Pair( key, value);
			data.list.add( pair);
		}
		else
		{
			pair = (Pairs.Pair) data.list.get( i);
			pair.value = value;
		}
		cursor.moveTo( pair);
	}

	/** The value when it is a String, else null. */
	public static String getString( IDataCursor cursor, String key)
	{
		Object value = get( cursor, key);
		return value instanceof String ? (String) value : null;
	}

	/** The value when it is an IData, else null. */
	public static IData getIData( IDataCursor cursor, String key)
	{
		Object value = get( cursor, key);
		return value instanceof IData ? (IData) value : null;
	}

	/** The value when it is an IData[]; a single IData in a one-element array; else null. */
	public static IData[] getIDataArray( IDataCursor cursor, String key)
	{
		Object value = get( cursor, key);
		if( value instanceof IData[])
			return (IData[]) value;
		if( value instanceof IData)
			return new IData[] { (IData) value };
		return null;
	}

	/** The value when it is a String[]; a single String in a one-element array; else null. */
	public static String[] getStringArray( IDataCursor cursor, String key)
	{
		Object value = get( cursor, key);
		if( value instanceof String[])
			return (String[]) value;
		if( value instanceof String)
			return new String[] { (String) value };
		return null;
	}

	/** True for Boolean.TRUE or the text "true" (any case). */
	public static boolean getBoolean( IDataCursor cursor, String key)
	{
		Object value = get( cursor, key);
		if( value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		return value instanceof String && "true".equalsIgnoreCase( ((String) value).trim());
	}

	/** A Number's int value, or the text parsed as a whole number; def otherwise. */
	public static int getInt( IDataCursor cursor, String key, int def)
	{
		Object value = get( cursor, key);
		if( value instanceof Number)
			return ((Number) value).intValue();
		if( value instanceof String)
		{
			try
			{
				return Integer.parseInt( ((String) value).trim());
			}
			catch( NumberFormatException e)
			{
				return def;
			}
		}
		return def;
	}

	/**
	 * A sorted copy of the array, by the value of key in each document (stable).
	 * With no comparator the values are compared as text (toString), absent values first;
	 * a comparator is given the two values themselves. The stand-in knows one mode only, so mode is not read.
	 */
	public static IData[] sortIDataArrayByKey( IData[] array, final String key, int mode, final Comparator comparator, final boolean descending)
	{
		if( array == null)
			return null;
		IData[] sorted = array.clone();
		Arrays.sort( sorted, new Comparator() {
			public int compare( Object a, Object b)
			{
				Object va = a == null ? null : get( ((IData) a).getCursor(), key);
				Object vb = b == null ? null : get( ((IData) b).getCursor(), key);
				int result;
				if( comparator != null)
					result = comparator.compare( va, vb);
				else if( va == null || vb == null)
					result = va == null ? (vb == null ? 0 : -1) : 1;
				else
					result = va.toString().compareTo( vb.toString());
				return descending ? -result : result;
			}
		});
		return sorted;
	}
}
