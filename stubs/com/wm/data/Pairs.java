// Stand-in for Integration Server: our own code, not part of the package (see DESIGN.md, "The stand-in host").
package com.wm.data;

import java.util.ArrayList;

/**
 * The stand-in's IData: an ordered list of key/value pairs; a key may occur more than once.
 */
final class Pairs implements IData
{
	/** One pair. Cursors hold the pair they stand on, so that inserts through another cursor do not move them. */
	static final class Pair
	{
		final String key;
		Object value;

		Pair( String key, Object value)
		{
			this.key = key;
			this.value = value;
		}
	}

	final ArrayList list = new ArrayList();

	public IDataCursor getCursor()
	{
		return new IDataCursor( this);
	}

	/** Index of the pair (by identity), -1 when it is no longer in this IData. */
	int indexOf( Pair pair)
	{
		for( int i = 0; i < list.size(); i++)
		{
			if( list.get( i) == pair)
				return i;
		}
		return -1;
	}

	/** Index of the first pair of that key, -1 when there is none. */
	int indexOf( String key)
	{
		for( int i = 0; i < list.size(); i++)
		{
			String k = ((Pair) list.get( i)).key;
			if( k == null ? key == null : k.equals( key))
				return i;
		}
		return -1;
	}

	/** {key=value, ...}, documents and arrays nested the same way. */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		appendValue( sb, this);
		return sb.toString();
	}

	private static void appendValue( StringBuffer sb, Object value)
	{
		if( value instanceof Pairs)
		{
			ArrayList pairs = ((Pairs) value).list;
			sb.append( '{');
			for( int i = 0; i < pairs.size(); i++)
			{
				Pair p = (Pair) pairs.get( i);
				if( i > 0)
					sb.append( ", ");
				sb.append( p.key).append( '=');
				appendValue( sb, p.value);
			}
			sb.append( '}');
		}
		else if( value instanceof Object[])
		{
			Object[] array = (Object[]) value;
			sb.append( '[');
			for( int i = 0; i < array.length; i++)
			{
				if( i > 0)
					sb.append( ", ");
				appendValue( sb, array[i]);
			}
			sb.append( ']');
		}
		else
		{
			sb.append( value);
		}
	}
}
