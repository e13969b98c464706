/*
 * Fixes how the library classes StringOfItems, Time, TimeFormat and ValueHelper behave, since the
 * profiler services rest on them: splitting and joining delimited items, keyed items, and parsing
 * and printing durations. No host is started, and the classes are called directly.
 */
package wia.tests;

import com.wrightia.amabr.util.StringOfItems;
import com.wrightia.amabr.util.Time;
import com.wrightia.amabr.util.TimeFormat;
import com.wrightia.wm.is.profiler.ui.ValueHelper;

import org.junit.Test;

import static org.junit.Assert.*;

/** The rules of the maker's library that the services rest on. */
public class LibraryTest
{
	@Test
	public void itemsSplitLiterallyKeepEmptyItemsAndJoinBack()
	{
		// Splitting keeps empty items: ":true:" gives three items, the first empty and the second
		// "true". An index past the end gives null, and an empty or null string gives no items.
		StringOfItems version = new StringOfItems( "1.2", ".");
		assertEquals( 2, version.count());
		version.setDropLastSeparator( true);
		assertEquals( "1.2", version.toString());
		StringOfItems disabled = new StringOfItems( ":true:", ":");
		assertEquals( 3, disabled.count());
		assertEquals( "", disabled.valueOf( 0));
		assertEquals( "true", disabled.valueOf( 1));
		assertNull( disabled.valueOf( 3));
		assertEquals( 0, new StringOfItems( "", ":").count());
		assertEquals( 0, new StringOfItems( null, ":").count());
	}

	@Test
	public void keyedItemsAreReplacedRemovedAndDelimited()
	{
		StringOfItems items = new StringOfItems();
		// Setting an existing key replaces its value in place, so the count stays 2 and #2 stays
		// at index 1. A null item is printed as an empty delimited item, and the separator follows
		// every item, including the last.
		items.set( "#1", "a");
		items.set( "#2", "b");
		items.set( "#1", "c");
		assertEquals( 2, items.count());
		assertEquals( "c", items.valueOf( "#1"));
		assertEquals( "#2", items.keyOf( 1));
		items.remove( "#1");
		assertNull( items.valueOf( "#1"));
		items.set( (String)null);
		items.setItemSeparator( ",");
		items.setStartDelimiter( "\"");
		items.setEndDelimiter( "\"");
		assertEquals( "\"b\",\"\",", items.toString());
	}

	@Test
	public void durationsParseWithLeadingPartsLeftOutAndTrimBackToTheSameTime() throws Exception
	{
		TimeFormat format = new TimeFormat();
		// Leading parts may be left out: "1.5" is 1,500 ms, "1:01.005" is 61,005 ms, and "1
		// 01:01:01.001" is 1 day, 1 h, 1 min, 1 s and 1 ms, which is 90,061,001 ms.
		assertEquals( 1500, format.parse( "1.5").getAsMilliseconds());
		assertEquals( 61005, format.parse( "1:01.005").getAsMilliseconds());
		assertEquals( 90061001L, format.parse( "1 01:01:01.001").getAsMilliseconds());
		long[] samples = { 0, 5, 61000, 3600000, 86400002L, 90061001L};
		// Each trimmed text must parse back to the same milliseconds; 61,000 ms prints as
		// "1:01.000", without the zero hours and days.
		for( int i = 0; i < samples.length; i++)
		{
			String text = ValueHelper.getTrimmedTime( new Time( samples[i]));
			assertEquals( text, samples[i], format.parse( text).getAsMilliseconds());
		}
		assertEquals( "1:01.000", ValueHelper.getTrimmedTime( new Time( 61000)));
		assertEquals( 1, new Time( 90061001L).get( 1));
		// Out-of-range fields (60 seconds, 24 hours), extra dots, letters and the empty string are
		// each rejected with a ParseException that carries a message.
		String[] bad = { "", "abc", "1:60.000", "1 24:00:00", "1.2.3"};
		for( int i = 0; i < bad.length; i++)
		{
			try
			{
				format.parse( bad[i]);
				fail( "parsed '" + bad[i] + "'");
			}
			catch( java.text.ParseException e)
			{
				assertNotNull( e.getMessage());
			}
		}
	}
}
