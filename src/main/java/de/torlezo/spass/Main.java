/*
 * Command-line entry point that reads an SDL PR file and substitutes packages in it as a config
 * file directs, then writes the result. main loads build info, parses arguments into static state
 * (cmdLine, logLevel, target, strictCompare), and merges the system and user configs into Config's
 * global config. It then reads the PR file's own .cfg, which falls back to that global config.
 * replace swaps each configured package for the contents of another PR file, recursing into that
 * file's config, and prunes the result to what the first system depends on. setCmdLine must run
 * before any other method here, because they all read cmdLine and Util's logging reads logLevel.
 */
package de.torlezo.spass;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Switch;
import com.martiansoftware.jsap.UnflaggedOption;
import com.martiansoftware.jsap.stringparsers.FileStringParser;

import de.torlezo.spass.config.Config;
import de.torlezo.spass.data.Section;
import de.torlezo.spass.data.Section.Type;
import de.torlezo.spass.data.SectionList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class Main {
	/**
	 * Verbosity levels ordered by ordinal, from QUIET (0) to ALL (4); Util prints a message only
	 * when the current level's ordinal is at least the message's level.
	 */
	public enum LOG {
		QUIET,
		NORMAL,
		VERBOSE,
		DEBUG,
		ALL;
		
		/**
		 * Linear search by ordinal, so 0..4 map to QUIET..ALL, and any other value such as -1 or 5
		 * throws.
		 */
		public static LOG set(int i) throws IllegalArgumentException {
			for (LOG o : LOG.values()) {
				if (o.ordinal() == i) {
					return o;
				}
			}
			throw new IllegalArgumentException("Unknown LOG level");
		}
		
		/**
		 * Saturates at the top: ALL.inc() asks for ordinal 5, set throws, and ALL is returned.
		 */
		public LOG inc() {
			try { return LOG.set(this.ordinal() + 1); }
			catch(IllegalArgumentException e) {}
			
			return LOG.ALL;
		}
	}
	
	private static final String systemConfigName = "/etc/spass.cfg";
	/**
	 * Default user config path, $HOME plus the platform separator plus ".spass"; --userconfig
	 * replaces it.
	 */
	private static final String userConfigName = 
		System.getProperty("user.home") + File.separatorChar + ".spass";
	/**
	 * Passed to SectionList.merge for every substitution; only --non-strict turns it off.
	 */
	private static boolean strictCompare = true;
	private static final String buildinfoURL = "buildinfo.properties";
	/**
	 * Set by propertiesLoader and shown in the usage banner; it is "???" when no build info is
	 * found.
	 */
	private static String build;
	
	// debug vars
	private static boolean DEBUG = false;
	
	/**
	 * Parsed arguments, read by every later step of main; they stay unset until setCmdLine has
	 * run.
	 */
	static JSAPResult cmdLine;
	static LOG logLevel = LOG.NORMAL;
	static String target = null;
	static File output = null;
	
	private static void setCmdLine(String[] args) {
		try {
			JSAP jsap = new JSAP();
			
			// The parser rejects paths that are missing or are not regular files; it is used for
			// both config overrides and the file argument, but not for --output, which may name a
			// new file.
			FileStringParser fileParser = 
				FileStringParser.getParser().setMustBeFile(true).setMustExist(true);
			
			// Options
			jsap.registerParameter(new Switch("help")
					.setShortFlag('h')
					.setLongFlag("help")
					.setHelp("display this help comment."));
			jsap.registerParameter(new FlaggedOption("systemconfig")
					.setStringParser(fileParser)
					.setShortFlag(JSAP.NO_SHORTFLAG)
					.setLongFlag("systemconfig")
					.setHelp("use a different system config file."));
			jsap.registerParameter(new FlaggedOption("userconfig")
					.setStringParser(fileParser)
					.setShortFlag(JSAP.NO_SHORTFLAG)
					.setLongFlag("userconfig")
					.setHelp("use a different user config file."));
			jsap.registerParameter(new FlaggedOption("output")
					.setStringParser(FileStringParser.getParser())
					.setShortFlag('o')
					.setLongFlag("output")
					.setHelp("write result to given output file."));
			jsap.registerParameter(new Switch("modify")
					.setShortFlag(JSAP.NO_SHORTFLAG)
					.setLongFlag("modify")
					.setHelp("write result back into input file"));
			jsap.registerParameter(new Switch("overwrite")
					.setShortFlag(JSAP.NO_SHORTFLAG)
					.setLongFlag("overwrite")
					.setHelp("allow overwriting of existing files"));
			jsap.registerParameter(new Switch("non-strict")
					.setShortFlag(JSAP.NO_SHORTFLAG)
					.setLongFlag("non-strict")
					.setHelp("non-strict equality checking while merging " +
							"dependency trees (default: strict)"));
			
			// The default "1" resolves to NORMAL through LOG.set.
			jsap.registerParameter(new FlaggedOption("loglevel")
					.setStringParser(JSAP.INTEGER_PARSER)
					.setDefault("1")
					.setShortFlag('l')
					.setLongFlag("loglevel")
					.setHelp("set log level"));
			jsap.registerParameter(new Switch("verbose")
					.setShortFlag('v')
					.setLongFlag("verbose")
					.setHelp("increase log level by 1."));
			jsap.registerParameter(new Switch("quiet")
					.setShortFlag('q')
					.setLongFlag("quiet")
					.setHelp("set log level to 0."));
			jsap.registerParameter(new Switch("debug")
					.setShortFlag(JSAP.NO_SHORTFLAG)
					.setLongFlag("debug")
					.setHelp("set log level to maximum."));
			
			jsap.registerParameter(new Switch("dot")
					.setShortFlag(JSAP.NO_SHORTFLAG)
					.setLongFlag("dot")
					.setHelp("write graphviz dot file."));
			jsap.registerParameter(new Switch("prinfo")
					.setShortFlag(JSAP.NO_SHORTFLAG)
					.setLongFlag("prinfo")
					.setHelp("output information about an SDL PR file."));
			jsap.registerParameter(new Switch("cfginfo")
					.setShortFlag(JSAP.NO_SHORTFLAG)
					.setLongFlag("cfginfo")
					.setHelp("output information about a SPaSs config file."));
			jsap.registerParameter(new Switch("dryrun")
					.setShortFlag(JSAP.NO_SHORTFLAG)
					.setLongFlag("dryrun")
					.setHelp("replace packages and print info to screen, but don't modify " +
							"any files."));

			// Arguments
			jsap.registerParameter(new UnflaggedOption("file")
					.setStringParser(fileParser)
					.setRequired(true)
					.setGreedy(false)
					.setHelp("use the given config/pr [.pr[m],.cfg] file."));
			jsap.registerParameter(new UnflaggedOption("target")
					.setStringParser(JSAP.STRING_PARSER)
					.setRequired(false)
					.setGreedy(false)
					.setHelp("mapping target in configuration."));
			
			// process command line
			cmdLine = jsap.parse(args);
			
			// automatically show help text if configuration was not valid
			if (!cmdLine.success() || 
					args.length == 0 || 
					cmdLine.getBoolean("help") ||
					(!cmdLine.contains("output") &&
							!cmdLine.getBoolean("modify") && 
							!cmdLine.getBoolean("prinfo") && 
							!cmdLine.getBoolean("dryrun") && 
							!cmdLine.getBoolean("cfginfo"))) {

				// With an explicit --help, only the banner is printed, without error messages.
				if (!cmdLine.getBoolean("help")) {
					Iterator errs = cmdLine.getErrorMessageIterator();
					while (errs.hasNext()) {
						Util.logErr(LOG.NORMAL, "Error: " + errs.next());
					}
					if (!cmdLine.contains("output") &&
							!cmdLine.getBoolean("modify")) {
						Util.logErr(LOG.NORMAL, "No output file given, and " +
								"--modify was not defined.");
					}
				}
				
				// logLevel still holds its initial NORMAL at this point, so the banner prints even
				// when -q was passed.
				Util.logErr(LOG.NORMAL, "");
				Util.logErr(LOG.NORMAL, "SPaSs - the SDL Package Substitution tool " +
						"(Rev. " + build + ")");
				Util.logErr(LOG.NORMAL, "Usage: java -jar spass.jar [Options] " +
						"file[.pr[m],.cfg] [target]");
				Util.logErr(LOG.NORMAL, "");
				Util.logErr(LOG.NORMAL, jsap.getHelp());
				
				// Exit status is 0 for requested help and 1 for invalid input.
				if (cmdLine.getBoolean("help")) { System.exit(0); }
				else { System.exit(1); }
			}
			
			// set LogLevel
			logLevel = LOG.set(cmdLine.getInt("loglevel")); 
			// The order matters: -v raises the numeric level, --debug then forces DEBUG, and -q is
			// applied last and wins. For example, "-l 3 -v" gives ALL, while "--debug -q" gives
			// QUIET.
			if (cmdLine.getBoolean("verbose")) logLevel = logLevel.inc();
			if (cmdLine.getBoolean("debug")) logLevel = LOG.DEBUG;
			if (cmdLine.getBoolean("quiet")) logLevel = LOG.QUIET;
			
			// set TargetConfig.
			target = cmdLine.getString("target");
			// if target is null, empty or "<default>", set target to "default"
			// system config target is unaffected
			if (target == null || target.equals("") || target.equals("<default>")) {
				target = Config.DefaultTarget;
			}

			// set equality comparison
			if (cmdLine.getBoolean("non-strict")) {
				strictCompare = false;
			}
		} catch (JSAPException e) {
			Util.logErr(LOG.NORMAL, "Error while parsing command line parameters");
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads a configuration file
	 * 
	 * @param file The config file to read
	 * @param target Target to look for in config file
	 * 
	 * @return Config, or null if the file does not exist
	 */
	private static Config readConfig(File file, String target) {
		Util.logOut(LOG.VERBOSE, "trying to read " + file.getAbsolutePath());
		// A missing file is not an error, so either the system config or the user config may be
		// absent. A file that exists but is unreadable, or one that Config cannot parse
		// (getSearch() null), ends the program with status 1.
		if (!file.exists()) {
			return null;
		} else if (file.canRead() == false) {
			Util.logErr(LOG.NORMAL, "File exists, but cannot be read: " + 
					file.getAbsolutePath());
			System.exit(1);
		}
		
		Config config = new Config(file, target);
		if (config.getSearch() == null) {
			Util.logErr(LOG.NORMAL, "Config could not be read: " + 
					file.getAbsolutePath());
			System.exit(1);
		}
		return config;
	}
	
	/**
	 * Reads the system and user configuration files, and merges them (user 
	 * overwrites system)
	 * 
	 * @return Merged config from $HOME/.spass and /etc/spass.cfg (or the
	 *         files given on the command line), with user overwriting system
	 */
	private static Config readGlobalConfig() {
		// read config files
		String userCfgName = cmdLine.contains("userconfig") ?
				cmdLine.getFile("userconfig").getPath() : userConfigName;
		String systemCfgName = cmdLine.contains("systemconfig") ?
				cmdLine.getFile("systemconfig").getPath() : systemConfigName;
		Config systemConfig = readConfig(new File(systemCfgName), target);
		Config userConfig = readConfig(new File(userCfgName), target);
		
		return Config.mergeConfig(systemConfig, userConfig);
	}
	
	private static Section getSystem(File f) { return getSystem(f, null); }
	/**
	 * With several systems, one must match name exactly; a null name never matches there, so the
	 * program exits. With one system, it is accepted when name is null or equal. Every failure
	 * exits with status 1, so the final return null is only there to satisfy Java's return rules.
	 */
	private static Section getSystem(File f, String name) {
		SectionList sections = new SectionList(Util.getFileAsString(f));
		List<Section> systems = sections.getSystems();
		
		if (systems.isEmpty()) {
			Util.logErr(LOG.NORMAL, "No system found");
			System.exit(1);
		}
		else if (systems.size() > 1) {
			for (Section s : systems) {
				if (s.getName().equals(name)) {
					return s;
				}
			}
			Util.logErr(LOG.NORMAL, "No matching System found");
			System.exit(1);
		}
		else if (name == null || systems.get(0).getName().equals(name)) {
			return systems.get(0);
		}
		else {
			Util.logErr(LOG.NORMAL, "No matching System found");
			System.exit(1);
		}
		return null;
	}
	
	private static Config getConfig(File file, String target) {
		// Looks for a config named after the PR file, e.g. test/QoSMACTest.pr gives
		// test/QoSMACTest.cfg. If that file is missing or unreadable, it uses a clone of the
		// global config, or null when no global config was set.
		File f = Util.getFileForType(file, Util.FILETYPE.CFG);
		if (!f.exists() || !f.canRead()) {
			Config global = Config.getGlobalConfig();
			if (global == null) {
				return null;
			}
			return global.clone();
		}
		else 
			return readConfig(f, target);
	}
	
	/**
	 * Calculates the set of search strings which need to be replaced.
	 * 
	 * @param pSearches search strings
	 * @param pSectionUses sections used
	 * @param pConfig config to reduce
	 * @return Set of search Strings, or null if no config is given
	 */
	private static Set<String> getReplaceSet(Set<String> pSearches,
			Set<String> pSectionUses, Config pConfig) {
		// Changes both arguments in place. The used section names are taken out of pSearches, what
		// is left is handed to pConfig.removeAll, and the search set that pConfig then reports is
		// returned.
		if (pConfig == null) return null;
		
		// remove all used sections from search strings
		pSearches.removeAll(pSectionUses);
		
		pConfig.removeAll(pSearches);
		
		return pConfig.getSearch();
	}
	
	/**
	 * Works on a clone of sections. The check for whether a package is present uses the original
	 * list, so a package that arrives only through an earlier merge in this loop is not
	 * substituted at this level.
	 */
	private static SectionList replace(String mainName, Type mainType,
			SectionList sections, Config cfg, boolean strict) {
		SectionList result = sections.clone();
		
		// Without a config, the clone is returned unpruned, and the getDependencies step at the
		// end is skipped.
		if (cfg == null) {
			Util.logOut(LOG.VERBOSE, "Config not found");
			return result;
		}
		
		Map<String,String> searchReplace = cfg.getSearchReplace();
		for (String searchName : searchReplace.keySet()) {
			Util.logOut(LOG.VERBOSE, "Replacing " + searchName + " with " + searchReplace.get(searchName));
			
			if (!sections.contains(Type.PACKAGE, searchName)) {
				// Package is not included in program graph, skipping
				Util.logOut(LOG.VERBOSE, "Skipping package " + searchName + " as it is not included in section list");
			}
			else {
				String replaceName = searchReplace.get(searchName);
				// The nested config for this package drives the recursive call, so replacements
				// inside the replacement file are applied first. That file is also trimmed to what
				// replaceName depends on before it is merged.
				Config replaceCfg = cfg.getConfig(searchName);
				
				SectionList replaceList = new SectionList(cfg.getPR(searchName));
				replaceList = replace(replaceName, Type.PACKAGE, replaceList, replaceCfg, strict);
				
				// The old package must be removed and its users pointed at replaceName before
				// merging; otherwise the result would hold both packages, and uses would still
				// name the removed one.
				result.remove(Type.PACKAGE, searchName);
				result.updateUses(searchName, replaceName);
				
				result = SectionList.merge(result, replaceList, strict);
			}
		}
		
		// Keeps only the sections reachable from the root, which drops packages that no longer
		// have any users after substitution.
		Section root = result.getSection(mainType, mainName);
		return result.getDependencies(root);
	}
	
	public static void main(String[] args) {
		propertiesLoader();
		setCmdLine(args);
		
		// The global config must be in place before getConfig runs, because getConfig falls back
		// to it.
		Config.setGlobalConfig(readGlobalConfig());
		
		// read PR file
		File prFile = Util.getFileForType(
				DEBUG ?
			    new File("test/QoSMACTest.pr") :
				cmdLine.getFile("file"), 
				Util.FILETYPE.PR);
		
		if (cmdLine.getBoolean("prinfo")) {
			SectionList info = new SectionList(Util.getFileAsString(prFile));
			System.out.print(Util.asString(info.getInfo(true)));
		}
		
		if (cmdLine.getBoolean("cfginfo")) {
			Config info = getConfig(prFile, target);
			System.out.print(info == null ? "Config not found\n" : info.toString());
		}
		
		// exit on info
		if(cmdLine.getBoolean("prinfo") || cmdLine.getBoolean("cfginfo"))
			System.exit(0);
		
		// --modify writes over the resolved PR file itself; otherwise the --output file is used,
		// which is null under --dryrun without --output.
		output = cmdLine.getBoolean("modify") ? prFile : cmdLine.getFile("output");

		// Refuses to replace an existing output file unless --overwrite or --modify is set. The
		// check is skipped under --dryrun, which writes nothing.
		if (!cmdLine.getBoolean("dryrun") && !cmdLine.getBoolean("modify") && 
				!cmdLine.getBoolean("overwrite") && output.exists()) {
			Util.logErr(Main.LOG.NORMAL, "File " + output.toString() + 
					" already exists, remove or choose another file");
			System.exit(1);
		}
		
		if (!cmdLine.getBoolean("dryrun"))
			Util.logOut(Main.LOG.NORMAL, "Writing Output to: " + output.toString());
		
		// read PR file
		String prData = Util.getFileAsString(prFile);
		
		// read config for target
		Util.logOut(Main.LOG.VERBOSE, "Main-target: " + target);
		Config config = getConfig(prFile, target);
		
		// parse SystemList
		SectionList outputSet = new SectionList(prData);
		
		//build file
		List<Section> systems = outputSet.getSystems();
		// Only the first system found is used as the root for replacement and pruning.
		String systemName = "";
		if (!systems.isEmpty())
			systemName = systems.get(0).getName();
		else {
			Util.logErr(Main.LOG.NORMAL, "No system found in file " + prFile.getName());
			System.exit(1);
		}
		outputSet = replace(systemName, Type.SYSTEM, outputSet, config, strictCompare);
		
		if (!outputSet.allDependenciesMet())
			Util.logOut(Main.LOG.NORMAL, "Warning: Some dependencies are missing!");
		else
			Util.logOut(Main.LOG.NORMAL, "All dependencies met");
		
		//Write file
		if (cmdLine.getBoolean("dryrun"))
			System.out.print(Util.asString(outputSet.getInfo(true)));
		else if (cmdLine.getBoolean("dot"))
			outputSet.writeToDotFile(Util.getFileForType(output, Util.FILETYPE.DOT), true);
		else 
			outputSet.writeToFile(output);
	}
	
	private static void propertiesLoader() {	
		Properties prop = new Properties();
		// Loaded from the classpath root through the system class loader. A missing resource or a
		// failed load leaves prop empty, so build becomes "???".
		InputStream is = ClassLoader.getSystemResourceAsStream(buildinfoURL);
		if (is != null) {
			try {
				prop.load(is);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		build = prop.getProperty("build", "???");
	}
}
