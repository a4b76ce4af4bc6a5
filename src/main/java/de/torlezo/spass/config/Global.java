/*
 * SAX handler for the Global section, turning each src element into a file or SVN data source
 * keyed by its name attribute. It installs itself on Config's shared parser when constructed and
 * restores the previous handler at the closing Global tag. Mapping later looks sources up here by
 * name.
 */
package de.torlezo.spass.config;

import java.net.URISyntaxException;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Global extends DefaultHandler
{

	/**
	 * Sources by name; Config reads and merges this map directly.
	 */
	HashMap<String, GlobalEntry> entries = new HashMap<String, GlobalEntry>();
	private ContentHandler previousContentHandler;

	Global(ContentHandler previousContentHandler)
	{
		this.previousContentHandler = previousContentHandler;
		Config.parser.setContentHandler(this);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException
	{
		// Other child elements are ignored.
		if (localName.equals("src"))
		{
			DataSrc s = null;

			// Type is compared ignoring case; a src value that is no valid URI becomes a
			// SAXException that stops the parse.
			if (attributes.getValue("type").equalsIgnoreCase("file"))
			{
				try
				{
					s = new DataSrcFile(attributes.getValue("name"), attributes.getValue("src"));
				}
				catch (URISyntaxException e)
				{
					throw new SAXException("Path for " + attributes.getValue("name")
							+ " not correctly formated:\n" + attributes.getValue("src"));
				}
			}
			else if (attributes.getValue("type").equalsIgnoreCase("svn"))
			{
				try
				{
					s = new DataSrcSvn(attributes.getValue("name"), attributes.getValue("src"),
							attributes.getValue("branch"), attributes.getValue("rev"),
							attributes.getValue("user"), attributes.getValue("pwd"));
				}
				catch (URISyntaxException e)
				{
					throw new SAXException("svn-Path for " + attributes.getValue("name")
							+ " not correctly formated:\n" + attributes.getValue("src"));
				}
			}

			if (s == null)
			{
				// Unknown type encountered, none of the source handlers returned a valid object
				throw new SAXException("Source handler not found for type: " + attributes.getValue("type"));
			}

			// A repeated name aborts the parse.
			if (entries.put(attributes.getValue("name"), s) != null)
			{
				throw new SAXException("Duplicate Source name used: " + attributes.getValue("name"));
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException
	{
		// Only the closing tag matters here; the opening Global tag is never seen, since this
		// handler is installed while it is being handled.
		if (localName.equals("Global"))
		{
			Config.parser.setContentHandler(previousContentHandler);
		}
	}

	GlobalEntry getEntry(String name)
	{
		return entries.get(name);
	}

	/**
	 * Returns null both for unknown names and for entries that are not data sources.
	 */
	DataSrc getSource(String name)
	{
		GlobalEntry result = entries.get(name);

		if ((result != null) && (result instanceof DataSrc))
		{
			return (DataSrc) result;
		}
		else
		{
			return null;
		}
	}

	@Override
	public String toString()
	{
		StringBuilder ret = new StringBuilder();

		for (GlobalEntry g : entries.values())
		{
			ret.append(g.toString());
			ret.append("\n");
		}
		return ret.toString();
	}
}
