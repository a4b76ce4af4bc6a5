/*
 * Local file source; its path string must parse as a URI or the constructor throws
 * URISyntaxException.
 */
package de.torlezo.spass.config;

import java.net.URI;
import java.net.URISyntaxException;

class DataSrcFile extends DataSrc
{

	DataSrcFile(String name, String path) throws URISyntaxException
	{
		super(name, new URI(path));
	}

	@Override
	public SRCTYPE getType()
	{
		return SRCTYPE.FILE;
	}

	@Override
	public String toString()
	{
		return "Src \"" + name + "\" File: " + uri.toString();
	}
}
