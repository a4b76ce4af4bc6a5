/*
 * Base of named data sources from the Global section, holding the location as a URI and reporting
 * its kind through SRCTYPE.
 */
package de.torlezo.spass.config;

import java.net.URI;

abstract class DataSrc extends GlobalEntry
{

	public enum SRCTYPE
	{

		FILE, SVN, GIT, HG
	}

	protected URI uri;

	DataSrc(String name, URI uri)
	{
		super(name);
		this.uri = uri;
	}

	public URI getURI()
	{
		return uri;
	}

	abstract SRCTYPE getType();

	void setURI(URI uri)
	{
		this.uri = uri;
	}

	@Override
	public abstract String toString();
}
