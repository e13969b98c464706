// Stand-in for Integration Server: our own code, not part of the package (see DESIGN.md, "The stand-in host").
package com.wm.data;

/**
 * A position in an IData: on one pair, or on none (before the first pair).
 */
public class IDataCursor
{
	private final Pairs data;
	private Pairs.Pair current;

	IDataCursor( Pairs data)
	{
		this.data = data;
	}

	Pairs getData()
	{
		return data;
	}

	void moveTo( Pairs.Pair pair)
	{
		current = pair;
	}

	/** Index of the current pair, -1 when there is none (or it was removed meanwhile). */
	private int position()
	{
		if( current == null)
			return -1;
		int i = data.indexOf( current);
		if( i < 0)
			current = null;
		return i;
	}

	/** Moves onto the first pair of that key; when there is none, stays where it was and answers false. */
	public boolean first( String key)
	{
		int i = data.indexOf( key);
		if( i < 0)
			return false;
		current = (Pairs.Pair) data.list.get( i);
		return true;
	}

	/** Moves onto the next pair (the first one when the cursor stands on none); false at the end. */
	public boolean next()
	{
		int i = position() + 1;
		if( i >= data.list.size())
			return false;
		current = (Pairs.Pair) data.list.get( i);
		return true;
	}

	public String getKey()
	{
		return position() < 0 ? null : current.key;
	}

	public Object getValue()
	{
		return position() < 0 ? null : current.value;
	}

	/** Inserts after the current pair, or at the front when there is none, and moves onto the new pair. */
	public void insertAfter( String key, Object value)
	{
		Pairs.Pair pair = new Pairs.Pair( key, value);
		data.list.add( position() + 1, pair);
		current = pair;
	}

	/** Removes the current pair; the cursor then stands on the pair before it (none when it was the first). */
	public void delete()
	{
		int i = position();
		if( i < 0)
			return;
		data.list.remove( i);
		current = i > 0 ? (Pairs.Pair) data.list.get( i - 1) : null;
	}

	/** Gives up the position; the cursor keeps working (lookups by key, inserts at the front). */
	public void destroy()
	{
		current = null;
	}
}
