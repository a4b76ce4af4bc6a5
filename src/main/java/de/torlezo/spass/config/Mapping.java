/*
 * SAX handler for one Mapping section, holding its entries keyed by search string. Created during
 * a parse, it takes over Config's shared parser, turns each entry element into a MappingFile or
 * MappingSvn bound to a source from Global, and restores the previous handler at the closing
 * Mapping tag. Afterwards Config uses it as its working mapping through the query methods, clone
 * and removeAll.
 */
package de.torlezo.spass.config;

import de.torlezo.spass.Main;
import de.torlezo.spass.Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Mapping extends DefaultHandler
{

	/**
	 * target is the section's target; entries without their own target attribute take it.
	 */
	protected String target, inherits;
	protected HashMap<String, MappingEntry> map = new HashMap<String, MappingEntry>();
	private ContentHandler previousContentHandler;
	private Global global;

	Mapping(ContentHandler previousContentHandler, Global global, String target)
	{
		this.previousContentHandler = previousContentHandler;
		Config.parser.setContentHandler(this);
		this.target = target;
		this.global = global;
	}

	/**
	 * For Config's fallback and clone; the parser is not touched and global stays null.
	 */
	protected Mapping(String target)
	{
		this.target = target;
	}

	@Override
	public Mapping clone()
	{
		Mapping m = new Mapping(target);
		// Copies the map but shares the entry objects, so setTarget on an entry shows in both
		// mappings.
		m.map = new HashMap<String, MappingEntry>(map);
		m.global = global;
		return m;
	}

	public String getTarget()
	{
		return target;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException
	{
		if (localName.equals("entry"))
		{
			String srcName = attributes.getValue("src");
			// A missing src or an unknown source name ends the program instead of failing the
			// parse.
			if (srcName == null)
			{
				Util.logErr(Main.LOG.NORMAL, "Found mapping entry without src attribute");
				System.exit(1);
			}
			String entryTarget = attributes.getValue("target");
			// An absent target inherits this section's target; a present one is normalized, so ""
			// becomes "default" while "-" passes through for Config to resolve.
			if (entryTarget == null)
			{
				entryTarget = target;
			}
			else
			{
				entryTarget = Config.determineTarget(entryTarget);
			}

			DataSrc src = global.getSource(srcName);

			if (src == null)
			{
				Util.logErr(Main.LOG.NORMAL, "Cannot find a data source with name \"" + srcName + "\"");
				System.exit(1);

			}

			// Keyed by search, so a repeated search in one section replaces the earlier entry.
			if (src.getType() == DataSrc.SRCTYPE.FILE)
			{

				map.put(attributes.getValue("search"),
						new MappingFile(src,
						attributes.getValue("search"),
						attributes.getValue("replace"),
						attributes.getValue("file"),
						entryTarget));

			}
			else if (src.getType() == DataSrc.SRCTYPE.SVN)
			{
				// Revision and branch come from the entry element itself, not from the SVN source.
				map.put(attributes.getValue("search"), new MappingSvn((DataSrcSvn) src,
						attributes.getValue("search"),
						attributes.getValue("replace"),
						attributes.getValue("file"),
						entryTarget,
						attributes.getValue("revision"),
						attributes.getValue("branch")));

			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException
	{
		if (localName.equals("Mapping"))
		{
			Config.parser.setContentHandler(previousContentHandler);
		}
	}

	@Override
	public String toString()
	{
		String ret = "Mapping target: " + target + "\n";
		for (MappingEntry e : map.values())
		{
			ret += e.toString() + "\n";
		}
		return ret;
	}

	public Set<String> getSearch()
	{
		// A copy, so callers can change it without touching the mapping.
		return new HashSet<String>(map.keySet());
	}

	public Map<String, String> getSearchReplace()
	{
		HashMap<String, String> ret = new HashMap<String, String>();

		for (MappingEntry e : map.values())
		{
			ret.put(e.getSearch(), e.getReplace());
		}

		return ret;
	}

	public void removeAll(Set<String> set)
	{
		for (String name : set)
		{
			map.remove(name);
		}

	}

	public MappingEntry getMappingEntry(String name)
	{
		return map.get(name);
	}
}
