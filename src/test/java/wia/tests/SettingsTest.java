/*
 * Checks the profiler's settings services and the package exclusion patterns, partly through the
 * package's config files on disk. writePatterns rewrites the patterns in admin.cnf and reloads
 * them, so each pattern test starts from known content, while patterns and packages flatten
 * service output for comparison. setPatterns receives the patternLoadId of an earlier getPatterns,
 * and the results show that removals and disable flags are applied only while that id is still
 * current.
 */
package wia.tests;

import com.wm.data.IData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.Test;

import static org.junit.Assert.*;

public class SettingsTest extends HostTest
{
	static final String CONFIG = "packages/WiaServiceProfiler/config/";
	static final String PATTERNS = "package.exclude.patterns";

	/**
	 * Reads a properties file from the package config folder; try-with-resources closes the
	 * stream.
	 */
	static Properties load( String file) throws Exception
	{
		Properties p = new Properties();
		try( InputStream in = new FileInputStream( CONFIG + file))
		{
			p.load( in);
		}
		return p;
	}

	/**
	 * Patterns and disabled flags are colon-joined parallel lists, where item n of one belongs to
	 * item n of the other. The other properties of admin.cnf are kept, and loadPatterns is then
	 * called so the services see the new file.
	 */
	static void writePatterns( String patterns, String disabled) throws Exception
	{
		Properties p = load( "admin.cnf");
		p.setProperty( PATTERNS, patterns);
		p.setProperty( PATTERNS + ".disabled", disabled);
		try( OutputStream out = new FileOutputStream( CONFIG + "admin.cnf"))
		{
			p.store( out, null);
		}
		invoke( "wia.issprofiler.pkg_exclusion:loadPatterns");
	}

	/** key, pattern and (when there) disabled flag of each pattern. */
	static String patterns( IData p)
	{
		StringBuilder sb = new StringBuilder();
		for( IData d : (IData[])get( p, "patternList"))
		{
			sb.append( get( d, "key")).append( ' ').append( get( d, "pattern")).append( null == get( d, "disabled") ? "" : " " + get( d, "disabled")).append( ',');
		}
		return sb.toString();
	}

	/**
	 * Wraps each pattern in a document under "pattern". As the test shows, isExclude true keeps
	 * the names that do not match, false keeps only the matches, and null keeps every name.
	 */
	static String[] packages( Boolean isExclude, String... patterns) throws Exception
	{
		IData[] list = new IData[patterns.length];
		for( int i = 0; i < list.length; i++)
		{
			list[i] = pipeline( "pattern", patterns[i]);
		}
		return (String[])get( invoke( "wia.issprofiler.util:getFilteredPackageNames", "patternList", list, "isExclude", isExclude), "packageNames");
	}

	@Test
	public void settingIsReadBackAndSavedToTheFile() throws Exception
	{
		invoke( "wia.issprofiler.properties:setProperty", "name", "test.setting", "value", "v1");
		assertEquals( "v1", get( invoke( "wia.issprofiler.properties:getProperty", "name", "test.setting"), "value"));
		invoke( "wia.issprofiler.properties:save");
		// getProperty sees the value right after setProperty; after save, issprof.cnf holds it
		// too.
		assertEquals( "v1", load( "issprof.cnf").getProperty( "test.setting"));
	}

	@Test
	public void unknownSettingHasNoValueUntilTheFileHoldsIt() throws Exception
	{
		assertNull( get( invoke( "wia.issprofiler.properties:getProperty", "name", "no.such.setting"), "value"));
		// Appends a line to issprof.cnf without calling any load service; getProperty then returns
		// the value, so lookups reach the file contents.
		try( FileWriter w = new FileWriter( CONFIG + "issprof.cnf", true))
		{
			w.write( "\nfile.setting=v2\n");
		}
		assertEquals( "v2", get( invoke( "wia.issprofiler.properties:getProperty", "name", "file.setting"), "value"));
	}

	@Test
	public void patternsLoadWithKeysAndFlagsChangeAndSaveBack() throws Exception
	{
		writePatterns( "^Wm:Foo:Bar", "false:true:false");
		IData p = invoke( "wia.issprofiler.pkg_exclusion:getPatterns");
		// Keys are #1, #2, … in file order, and getActivePatterns leaves out the disabled #2.
		assertEquals( "#1 ^Wm false,#2 Foo true,#3 Bar false,", patterns( p));
		assertEquals( "#1 ^Wm,#3 Bar,", patterns( invoke( "wia.issprofiler.pkg_exclusion:getActivePatterns")));
		// Keys in disablePatternKeyList end up disabled and all others enabled, so Foo (#2) turns
		// false while Bar (#3) turns true. #1 is removed and New is added as #4, so keys keep
		// their numbers until the next load. Saving writes the remaining patterns in order, and
		// reloading renumbers them from #1.
		IData changed = invoke( "wia.issprofiler.pkg_exclusion:setPatterns", "patternLoadId", get( p, "patternLoadId"),
			"removePatternKeyList", new String[] { "#1"}, "disablePatternKeyList", new String[] { "#3"}, "newPattern", "New");
		assertNull( get( changed, "message"));
		assertEquals( "#2 Foo false,#3 Bar true,#4 New false,", patterns( changed));
		invoke( "wia.issprofiler.pkg_exclusion:savePatterns");
		assertEquals( "Foo:Bar:New", load( "admin.cnf").getProperty( PATTERNS));
		invoke( "wia.issprofiler.pkg_exclusion:loadPatterns");
		assertEquals( "#1 Foo false,#2 Bar true,#3 New false,", patterns( invoke( "wia.issprofiler.pkg_exclusion:getPatterns")));
	}

	@Test
	public void staleLoadIdDiscardsRemovalsButAddsTheNewPattern() throws Exception
	{
		writePatterns( "A:B", "false:false");
		Object staleId = get( invoke( "wia.issprofiler.pkg_exclusion:getPatterns"), "patternLoadId");
		// The short sleep lets the reload produce a load id different from the saved one.
		// setPatterns with the old id then ignores the removal and disable lists and reports
		// "discarded", yet still appends C as #3.
		Thread.sleep( 5);
		invoke( "wia.issprofiler.pkg_exclusion:loadPatterns");
		IData p = invoke( "wia.issprofiler.pkg_exclusion:setPatterns", "patternLoadId", staleId,
			"removePatternKeyList", new String[] { "#1"}, "disablePatternKeyList", new String[] { "#2"}, "newPattern", "C");
		assertTrue( ((String)get( p, "message")).contains( "discarded"));
		assertEquals( "#1 A false,#2 B false,#3 C false,", patterns( p));
	}

	@Test
	public void packageNamesWithoutOrOnlyTheMatches() throws Exception
	{
		// The null case lists all four package names. Excluding ^Wm keeps the two Wia packages,
		// including Util or Root keeps one match each, and include mode with no patterns returns
		// none.
		assertArrayEquals( new String[] { "WiaServiceProfiler", "WiaUtil"}, packages( true, "^Wm"));
		assertArrayEquals( new String[] { "WiaUtil", "WmRoot"}, packages( false, "Util", "Root"));
		assertArrayEquals( new String[] { "WiaServiceProfiler", "WiaUtil", "WmPublic", "WmRoot"}, packages( null));
		assertArrayEquals( new String[0], packages( false));
	}
}
