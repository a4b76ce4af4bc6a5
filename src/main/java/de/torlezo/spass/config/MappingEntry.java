/*
 * Base of one search/replace entry, tying a data source to a file and a target, and leaving to
 * subclasses how the PR text and the nested config are fetched.
 */
package de.torlezo.spass.config;

import de.torlezo.spass.Main;
import de.torlezo.spass.Util;

import java.io.File;
import java.io.FileNotFoundException;

public abstract class MappingEntry
{

	private String search;
	private String replace;
	/**
	 * Target handed to nested configs; Config replaces "-" with its resolved target.
	 */
	private String target;
	DataSrc src;
	File file;
	Config config = null;

	MappingEntry(DataSrc src, String search, String replace, String file, String target) throws IllegalArgumentException
	{
		if (src == null)
		{
			throw (new IllegalArgumentException("Source not found in Global section"));
		}

		this.src = src;

		this.search = search;
		this.replace = replace;
		this.target = target;

		// The file is placed under the source's URI text, e.g. source "/data" and file "a.pr" give
		// "/data/a.pr" where the separator is "/".
		this.file = new File(this.src.getURI().toString() + File.separator + file);

		Util.logOut(Main.LOG.DEBUG, "MappingEntry: " + search + ":" + replace + ":" + file + ":" + target);

	}

	public String getSearch()
	{
		return search;
	}

	public String getReplace()
	{
		return replace;
	}

	abstract Config getConfig() throws FileNotFoundException;

	public abstract String getPR() throws FileNotFoundException;

	String getTarget()
	{
		return target;
	}

	protected void setTarget(String target)
	{
		this.target = target;
	}

	@Override
	public abstract String toString();

	/**
	 * Common text for subclass toString; a stored nested config is appended.
	 */
	String toString_int()
	{
		return "search \"" + search + "\" replace with \"" + replace + "\" in file " + file.toString() + (config != null ? config.toString() : "");
	}
}
