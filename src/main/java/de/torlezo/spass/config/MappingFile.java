/*
 * Entry for a local file source: the PR is the file's text, and the nested config comes from the
 * config file that Util derives from it, parsed for this entry's target.
 */
package de.torlezo.spass.config;

import de.torlezo.spass.Main;
import de.torlezo.spass.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

public class MappingFile extends MappingEntry
{

	MappingFile(DataSrc src, String search, String replace, String file, String target) throws IllegalArgumentException
	{
		super(src, search, replace, file, target);
	}

	@Override
	Config getConfig() throws FileNotFoundException
	{
		File cfgFile = Util.getFileForType(file, Util.FILETYPE.CFG);
		Util.logOut(Main.LOG.VERBOSE, "Opening config file " + cfgFile.toString());

		// Config parses the reader at once; a missing file throws FileNotFoundException to the
		// caller.
		return new Config(new FileReader(cfgFile), getTarget());
	}

	@Override
	public String getPR() throws FileNotFoundException
	{
		Util.logOut(Main.LOG.VERBOSE, "Opening PR file " + file.toString());
		return Util.getFileAsString(file);
	}

	@Override
	public String toString()
	{
		return super.toString_int();
	}
}
