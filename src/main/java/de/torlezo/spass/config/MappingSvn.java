package de.torlezo.spass.config;

import de.torlezo.spass.vcs.Svn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;

public class MappingSvn extends MappingVcs
{

	private static Svn svn = new Svn();
	private int revision;

	MappingSvn(DataSrcSvn src, String search, String replace, String file, String target, String revision, String branch) throws IllegalArgumentException
	{
		super(src, search, replace, branch + File.separator + file, target, branch);

		if (revision == null)
		{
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
		String content = svn.getFile(file.toString(), revision, ((DataSrcSvn) src).getUser(), ((DataSrcSvn) src).getPwd());
		return new Config(new BufferedReader(new StringReader(content)), getTarget());
	}

	@Override
	public String getPR() throws FileNotFoundException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String toString()
	{
		return super.toString_int() + " at revision " + (revision == -1 ? "HEAD" : revision);
	}
}
