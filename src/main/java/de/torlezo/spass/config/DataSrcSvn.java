/*
 * SVN source adding a username and password, which MappingSvn passes along when fetching files.
 * Its description puts the name before the URI, branch and revision text.
 */
package de.torlezo.spass.config;

import java.net.URISyntaxException;

class DataSrcSvn extends DataSrcVcs
{

	private String user, pwd;

	DataSrcSvn(String name, String path, String branch, String revision, String username, String password) throws URISyntaxException
	{
		super(name, path, branch, revision);
		user = username;
		pwd = password;
	}

	public String getUser()
	{
		return user;
	}

	public String getPwd()
	{
		return pwd;
	}

	@Override
	public SRCTYPE getType()
	{
		return SRCTYPE.SVN;
	}

	@Override
	public String toString()
	{
		return "Src \"" + name + "\" SVN: " + super.toString();
	}
}
