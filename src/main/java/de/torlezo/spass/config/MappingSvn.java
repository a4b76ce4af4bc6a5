/*
 * Entry for an SVN source, fetching the PR text and its config file from the repository at a fixed
 * revision or HEAD, using the source's credentials.
 */
package de.torlezo.spass.config;

import de.torlezo.spass.Util;
import de.torlezo.spass.vcs.Svn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;

public class MappingSvn extends MappingVcs
{

	/**
	 * One client shared by every SVN entry.
	 */
	private static Svn svn = new Svn();
	private int revision;
	private String url; // src/branch/file as written; a File would fold the "//" of "file:///"

	MappingSvn(DataSrcSvn src, String search, String replace, String file, String target, String revision, String branch) throws IllegalArgumentException
	{
		// The base class gets branch/file as its local path, while url keeps the repository path
		// used for fetching.
		super(src, search, replace, branch + File.separator + file, target, branch);
		url = src.getURI() + "/" + branch + "/" + file;

		if (revision == null)
		{
			// -1 stands for HEAD, as toString shows; a non-numeric revision throws
			// NumberFormatException.
			this.revision = -1;
		}
		else
		{
			this.revision = Integer.parseInt(revision);
		}
	}

	@Override
	Config getConfig() throws FileNotFoundException
	{
		String content = getFile(Util.getBasename(url) + ".cfg");
		// The fetched text is parsed for this entry's target.
		return new Config(new BufferedReader(new StringReader(content)), getTarget());
	}

	@Override
	public String getPR() throws FileNotFoundException
	{
		return getFile(url);
	}

	private String getFile(String fileUrl) throws FileNotFoundException
	{
		return svn.getFile(fileUrl, revision, ((DataSrcSvn) src).getUser(), ((DataSrcSvn) src).getPwd());
	}

	@Override
	public String toString()
	{
		return super.toString_int() + " at revision " + (revision == -1 ? "HEAD" : revision);
	}
}
