package com.wrightia.amabr.util;

import java.util.Vector;

/**
 * An ordered list of text items, each optionally keyed, that is read from and
 * written as one text: every item between the start and end delimiters,
 * followed by the item separator.
 */
public class StringOfItems
{
	private Vector mKeys = new Vector();
	private Vector mValues = new Vector();
	private String mItemSeparator = ",";
	private String mStartDelimiter = "";
	private String mEndDelimiter = "";
	private boolean mDropLastSeparator = false;

	public StringOfItems()
	{
	}

	/**
	 * Splits the text at each occurrence of the separator, taken literally.
	 * Empty items are kept, so that the positions of two lists stay aligned;
	 * null or empty text gives no items.
	 */
	public StringOfItems( String text, String separator)
	{
		setItemSeparator( separator);
		if (null == text || text.length() == 0)
			return;

		if (mItemSeparator.length() == 0)
		{
			set( text);
			return;
		}
		int start = 0;
		int end;
		while ((end = text.indexOf( mItemSeparator, start)) >= 0)
		{
			set( text.substring( start, end));
			start = end + mItemSeparator.length();
		}
		set( text.substring( start));
	}

	/** Appends an item without a key. */
	public void set( String value)
	{
		mKeys.add( null);
		mValues.add( value);
	}

	/** Appends each of the values as an item without a key. */
	public void set( String[] values)
	{
		if (null == values)
			return;
		for (int i = 0; i < values.length; i++)
			set( values[i]);
	}

	/** Replaces the value of the keyed item, or appends a keyed item when there is none. */
	public void set( String key, String value)
	{
		int index = indexOf( key);
		if (index >= 0)
		{
			mValues.set( index, value);
		}
		else
		{
			mKeys.add( key);
			mValues.add( value);
		}
	}

	/** @return the value at the position, or null past the end */
	public String valueOf( int index)
	{
		return (index >= 0 && index < mValues.size()) ? (String)mValues.get( index) : null;
	}

	/** @return the value of the keyed item, or null when there is none */
	public String valueOf( String key)
	{
		int index = indexOf( key);
		return index >= 0 ? (String)mValues.get( index) : null;
	}

	/** @return the key at the position, or null past the end or for an item without a key */
	public String keyOf( int index)
	{
		return (index >= 0 && index < mKeys.size()) ? (String)mKeys.get( index) : null;
	}

	public int count()
	{
		return mValues.size();
	}

	/** Removes the keyed item, if there is one. */
	public void remove( String key)
	{
		int index = indexOf( key);
		if (index >= 0)
		{
			mKeys.remove( index);
			mValues.remove( index);
		}
	}

	public void removeAll()
	{
		mKeys.clear();
		mValues.clear();
	}

	public void setItemSeparator( String separator)
	{
		mItemSeparator = null == separator ? "" : separator;
	}

	public void setStartDelimiter( String delimiter)
	{
		mStartDelimiter = null == delimiter ? "" : delimiter;
	}

	public void setEndDelimiter( String delimiter)
	{
		mEndDelimiter = null == delimiter ? "" : delimiter;
	}

	/** Whether the separator after the last item is left out of the text. */
	public void setDropLastSeparator( boolean isDropped)
	{
		mDropLastSeparator = isDropped;
	}

	/** @return the items as one text; a null item renders empty */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < mValues.size(); i++)
		{
			String value = (String)mValues.get( i);
			sb.append( mStartDelimiter).append( null == value ? "" : value).append( mEndDelimiter);
			if (!mDropLastSeparator || i < mValues.size() - 1)
				sb.append( mItemSeparator);
		}
		return sb.toString();
	}

	private int indexOf( String key)
	{
		if (null == key)
			return -1;
		return mKeys.indexOf( key);
	}
}
