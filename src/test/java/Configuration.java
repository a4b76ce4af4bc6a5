/*
 * JUnit 4 tests of how Config reads files under test/files/, a path taken relative to the working
 * directory. Configs with several default targets, several targets, or no file at all are all
 * expected to give a null search set. A valid file must give exactly one search entry for a null,
 * empty or "default" target. JUnit creates a fresh instance for each test, so the fields act as
 * scratch variables within a single test only.
 */
import de.torlezo.spass.config.Config;

import java.io.File;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class Configuration {
	public static final String filebase = "test/files/";
	File cfgFile = null;
	Config cfg = null;
	Set<String> s = null;
	String search = null;
	String replace = null;
	String file = null;
	String src = null;
	
	@BeforeClass public static void setUpBeforeClass() throws Exception { }
	@AfterClass public static void tearDownAfterClass() throws Exception { }
	@Before public void setUp() throws Exception { }
	@After public void tearDown() throws Exception { }

	@Test
	public void testConfigMultipleDefaultTargets() {
		cfgFile = new File(filebase + "multiDefault-1.cfg");
		// The same Config is rebuilt for a second file; each of the two must be rejected on its
		// own.
		cfg = new Config(cfgFile, "");
		s = cfg.getSearch();
		Assert.assertNull(s);
		cfgFile = new File(filebase + "multiDefault-2.cfg");
		cfg = new Config(cfgFile, "");
		s = cfg.getSearch();
		Assert.assertNull(s);
	}

	@Test
	public void testConfigMultipleTargets() {
		cfgFile = new File(filebase + "multiTarget-1.cfg");
		cfg = new Config(cfgFile, "");
		s = cfg.getSearch();
		Assert.assertNull(s);
	}

	@Test
	public void testConfigNonExistantFile() {
		cfgFile = new File(filebase + "i-am-not-here.cfg");
		cfg = new Config(cfgFile, "");
		s = cfg.getSearch();
		Assert.assertNull(s);
	}		
	
	@Test
	public void testConfigValidFile() {
		cfgFile = new File(filebase + "test-1.cfg");
		
		// read config without a target, expect "searchDef"
		cfg = new Config(cfgFile, null);
		s = cfg.getSearch();
		Assert.assertEquals(1, s.size());
		
		search = s.iterator().next();
		Assert.assertTrue(search.equals("searchDef"));
		
		// read config with an empty target
		cfg = new Config(cfgFile, "");
		s = cfg.getSearch();
		Assert.assertEquals(1, s.size());
		
		// read config with the "default" target
		cfg = new Config(cfgFile, "default");
		s = cfg.getSearch();
		Assert.assertEquals(1, s.size());
	}
	
	@Test
	public void testConfig() {
	}

}
