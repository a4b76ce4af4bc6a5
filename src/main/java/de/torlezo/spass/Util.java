/*
 * Static helpers shared by the tool: deriving sibling file names by extension, reading a whole
 * file into a String, joining a list into lines, and writing log messages gated by Main.logLevel.
 */
package de.torlezo.spass;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

public class Util {
	/**
	 * Strips the text after the last dot of the whole string, e.g. "test/QoSMACTest.pr" gives
	 * "test/QoSMACTest". A name without a dot is returned unchanged, and one whose only dot is at
	 * index 0, such as ".spass", gives "".
	 */
	public static String getBasename(String filename) {
		int index = filename.lastIndexOf(".");
		if (index == 0) return "";
		return (index != -1) ? filename.substring(0, index) : filename;
	}

	public static String getFileAsString(File file) {
		Util.logOut(Main.LOG.VERBOSE, "Trying to read file " + 
				file.getAbsolutePath());
		if (!file.exists()) {
			Util.logOut(Main.LOG.VERBOSE, "File does not exist");
			return "";
		}
		
		// The buffer is sized from the file length cast to int, and a single read call fills it.
		// The bytes are decoded with the platform default charset. A missing file yields "", and
		// any read error exits with status 1.
		byte[] buffer = new byte[(int) file.length()];
		try {
			BufferedInputStream f = new BufferedInputStream(new FileInputStream(file));
			f.read(buffer);
		} catch (Exception e) { 
			Util.logErr(Main.LOG.NORMAL, "Error while trying to read from file " + 
					file.getAbsolutePath());
			Util.logErr(Main.LOG.NORMAL, e.toString());
			System.exit(1);
		}
		
		return new String(buffer);
	}


	public static File getFileForType(File file, FILETYPE type) {
		File f;
		String basename = getBasename(file.toString());
		
		switch(type) {
		// Prefers .prm over .pr. If neither exists, the error names the .pr path and the process
		// exits, so control never reaches the DOT case below.
		case PR:
			// first try "*.prm"
			f = new File(basename + ".prm");
			if (f.exists()) return f;
			
			// then try "*.pr"
			f = new File(basename + ".pr");
			if (f.exists()) return f;
			
			// if these files does not exist, exit
			Util.logErr(Main.LOG.NORMAL, "PR Files require " +
					".pr[m] file extensions: " + f.toString());
			System.exit(1);
		case DOT:
			return new File(basename + ".dot");
		case CFG:
			return new File(basename + ".cfg");
		}
		
		return null;
	}
	
	public enum FILETYPE {PR, CFG, DOT}

	public static String asString(List list) {
		StringBuilder sb = new StringBuilder();
		
		for (Object s : list) {
			sb.append(s.toString());
			
			sb.append("\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * Prints when the current level is at least minLevel: at NORMAL (1), QUIET and NORMAL messages
	 * appear but VERBOSE (2) ones do not.
	 */
	public static void logOut(Main.LOG minLevel, String msg) {
		if (Main.logLevel.ordinal() >= minLevel.ordinal())
			System.out.println(msg);
	}
	public static void logErr(Main.LOG minLevel, String msg) {
		if (Main.logLevel.ordinal() >= minLevel.ordinal())
			System.err.println(msg);
	}
}
