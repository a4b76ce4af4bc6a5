/*
 * Base for version-control sources, storing a branch and a revision next to the URI parsed from
 * the path; both appear in toString.
 */
package de.torlezo.spass.config;

import java.net.URI;
import java.net.URISyntaxException;

abstract class DataSrcVcs extends DataSrc
{

	String branch;
	String revision;

	protected DataSrcVcs(String name, String path, String branch, String revision)
			throws URISyntaxException
	{
		super(name, new URI(path));
		this.branch = branch;
		this.revision = revision;

	}

	@Override
	public String toString()
	{
		return uri.toString() + " branch: " + branch + " at revision " + revision;
	}
}
