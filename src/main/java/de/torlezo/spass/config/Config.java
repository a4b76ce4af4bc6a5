/*
 * Reads an XML configuration with SAX and reduces it to one working mapping for a chosen target.
 * Parsing runs through a static parser whose content handler is passed around: this object handles
 * the top level, and Global and Mapping objects take over for their own sections, restoring the
 * previous handler at their end tag. At document end the default mapping is overlaid with the
 * target's mapping. The constructors then fill in entries missing locally from an optional static
 * global config. Callers query search names, replacements, PR text and the nested config of each
 * entry.
 */
package de.torlezo.spass.config;

import de.torlezo.spass.Main;
import de.torlezo.spass.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class Config extends DefaultHandler implements Cloneable
{

	/**
	 * Target used when none or an empty one is given; its Mapping, if present, is the base that
	 * the selected target is laid over.
	 */
	public static final String DefaultTarget = "default";
	/**
	 * Entry target value meaning "use the target this Config resolves"; endDocument replaces it.
	 */
	public static final String InheritanceIndicator = "-";
	/**
	 * Shared by all instances and replaced on each parse. Global and Mapping constructors attach
	 * to it, so they may only be created while a parse is running.
	 */
	protected static XMLReader parser = null;

	/**
	 * With one side null the other is cloned; both null, or differing targets, give null.
	 * Otherwise the result reuses config1's Mapping and Global objects, so config2's entries,
	 * which win on equal keys, are also written into config1.
	 */
	public static Config mergeConfig(Config config1, Config config2)
	{
		if (config1 == null)
		{
			if (config2 == null)
			{
				return null;
			}
			else
			{
				return config2.clone();
			}
		}
		if (config2 == null)
		{
			return config1.clone();
		}
		if (!config1.resolveTarget.equals(config2.resolveTarget))
		{
			return null;
		}

		Config result = new Config(config1.resolveTarget);
		result.myMapping = config1.myMapping;
		result.global = config1.global;

		if ((result.global != null) && (config2.global != null))
		{
			result.global.entries.putAll(config2.global.entries);
		}
		else if (result.global == null)
		{
			result.global = config2.global;
		}

		result.myMapping.map.putAll(config2.myMapping.map);

		return result;
	}
	/**
	 * Sources from the Global section; may be the same object as that of the global config or of a
	 * merge partner.
	 */
	protected Global global = null;
	/**
	 * Working mapping for resolveTarget, null until endDocument has run, so a missing or
	 * unparsable file leaves it null.
	 */
	protected Mapping myMapping = null;
	private String resolveTarget;
	private String fileName = null;
	/**
	 * Every Mapping section keyed by target, collected during parsing and dropped once endDocument
	 * has resolved them.
	 */
	private HashMap<String, Mapping> tmpMappings = new HashMap<String, Mapping>();
	private static Config globalConfig = null; // Used to supply a global config to any config

	/**
	 * Without ignoreConflicts only keys absent here are copied, so local sources and entries win;
	 * with it the other config's values overwrite. Nothing happens when this config has no working
	 * mapping, as after a failed parse.
	 */
	private void integrate(Config config, boolean ignoreConflicts)
	{
		if (config == null || myMapping == null)
		{
			return;
		}
		if (!ignoreConflicts)
		{
			if (config.global != null)
			{
				if (global != null)
				{
					for (String name : config.global.entries.keySet())
					{
						if (!global.entries.containsKey(name))
						{
							global.entries.put(name, config.global.entries.get(name));
						}
					}
				}
				else
				{
					global = config.global;
				}
			}

			for (String search : config.myMapping.map.keySet())
			{
				if (!myMapping.map.containsKey(search))
				{
					myMapping.map.put(search, config.myMapping.map.get(search));
				}
			}
		}
		else
		{
			if ((global != null) && (config.global != null))
			{
				global.entries.putAll(config.global.entries);
			}
			else if (global == null)
			{
				global = config.global;
			}

			myMapping.map.putAll(config.myMapping.map);
		}
	}

	/**
	 * Bare instance for clone and merge; it parses nothing and starts without a mapping.
	 */
	private Config(String target)
	{
		resolveTarget = determineTarget(target);
	}

	public Config(File file, String target)
	{
		Util.logOut(Main.LOG.DEBUG, "opening config " + file.toString());
		fileName = file.toString();
		resolveTarget = determineTarget(target);

		// A missing file is only logged at FINE, so the object ends up without a mapping and
		// getSearch returns null.
		try
		{
			parse(new FileReader(file));
			// Runs after endDocument, so local entries already exist and the global config only
			// supplies missing ones.
			integrate(globalConfig, false);
		}
		catch (FileNotFoundException ex)
		{
			// Silently ignore this exception
			Logger.getLogger(Config.class.getName()).log(Level.FINE, null, ex);

		}
	}

	Config(Reader reader, String target)
	{
		resolveTarget = determineTarget(target);

		parse(reader);
		integrate(globalConfig, false);
	}

	private void parse(Reader reader)
	{
		Util.logOut(Main.LOG.DEBUG, "Start parsing config");
		try
		{
			// A new reader per parse; it becomes the static parser on which Global and Mapping
			// switch handlers.
			parser = XMLReaderFactory.createXMLReader();
			// These stop external entities and external DTDs from being loaded; a feature the
			// reader lacks only gets logged and parsing goes on.
			disableFeature(parser, "http://xml.org/sax/features/external-general-entities");
			disableFeature(parser, "http://xml.org/sax/features/external-parameter-entities");
			disableFeature(parser, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
			parser.setContentHandler(this);

			parser.parse(new InputSource(reader));
		}
		catch (IOException ex)
		{
			// Errors are logged, not thrown; endDocument may then never run and myMapping stays
			// null.
			Logger.getLogger(Config.class.getName()).log(Level.SEVERE, null, ex);
		}
		catch (SAXException ex)
		{
			Logger.getLogger(Config.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	private static void disableFeature(XMLReader reader, String feature)
	{
		try
		{
			reader.setFeature(feature, false);
		}
		catch (SAXException ex)
		{
			Logger.getLogger(Config.class.getName()).log(Level.FINE, null, ex);
		}
	}

	@Override
	public void endDocument()
	{

		// Initiate myMapping with the default mapping. If defined
		myMapping = tmpMappings.get(DefaultTarget);
		if (myMapping == null)
		{
			myMapping = new Mapping(resolveTarget);
		}

		// Resolve inherited targets to single working mapping
		if (!resolveTarget.equals(DefaultTarget))
		{
			Mapping tmp = tmpMappings.get(resolveTarget);
			// An unknown target ends the program.
			if (tmp == null)
			{
				String tmpName = "";
				if (fileName != null)
				{
					tmpName = " " + fileName;
				}
				Util.logErr(Main.LOG.NORMAL, "Target \"" + resolveTarget + "\" not found in config file" + tmpName);
				System.exit(1);
			}
			// Example: default maps A and B, target prod maps B and C; with target prod the result
			// holds A from default and B and C from prod.
			myMapping.map.putAll(tmpMappings.get(resolveTarget).map);
		}

		// Dropped here, so toString uses myMapping from now on.
		tmpMappings = null;
		// Entries marked "-" are bound to the resolved target, so their nested configs resolve the
		// same target as this one.
		for (String name : myMapping.getSearch())
		{
			MappingEntry m = myMapping.getMappingEntry(name);
			if (InheritanceIndicator.equals(m.getTarget()))
			{
				m.setTarget(resolveTarget);
			}
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException
	{
		// Only Global and Mapping are handled here; elements inside them reach the handler each
		// one installs.
		if (localName.equals("Global"))
		{
			if (global != null)
			{
				throw new SAXException("Multiple global sections found");
			}

			// The current handler, this object, is stored so Global can hand control back at its
			// end tag.
			global = new Global(parser.getContentHandler());
		}
		else if (localName.equals("Mapping"))
		{
			// An absent or empty target attribute becomes "default".
			String target = determineTarget(attributes.getValue("target"));

			// The Mapping receives the Global parsed so far, so a Global section has to precede
			// the Mappings that use its sources.
			if (tmpMappings.put(target, new Mapping(parser.getContentHandler(), global, target))
					!= null)
			{
				throw new SAXException("Duplicate Mapping target: " + target);
			}
		}
	}

	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder(global == null ? "" : global.toString());

		// Before endDocument the raw default and target sections are printed; after it, the merged
		// mapping.
		if (myMapping == null)
		{
			Mapping tmpMap = tmpMappings.get(Config.DefaultTarget);
			if (tmpMap != null)
			{
				result.append(tmpMap.toString());
			}
			if (!Config.DefaultTarget.equals(resolveTarget))
			{
				tmpMap = tmpMappings.get(resolveTarget);
				if (tmpMap != null)
				{
					result.append(tmpMap.toString());
				}
			}
		}
		else
		{
			result.append(myMapping.toString());
		}

		return result.toString();
	}

	public Set<String> getSearch()
	{
		if (myMapping == null)
		{
			return null;
		}
		else
		{
			return myMapping.getSearch();
		}
	}

	public Map<String, String> getSearchReplace()
	{
		return myMapping.getSearchReplace();
	}

	public String getPR(String sectionName)
	{

		try
		{
			// A missing PR file is logged and yields an empty string.
			return myMapping.getMappingEntry(sectionName).getPR();
		}
		catch (FileNotFoundException ex)
		{
			Logger.getLogger(Config.class.getName()).log(Level.SEVERE, null, ex);
			return "";
		}
	}

	public Config getConfig(String searchName)
	{
		try
		{
			// An unknown searchName gives a null entry, and the NullPointerException that follows
			// is caught below and ends the program.
			Config config = myMapping.getMappingEntry(searchName).getConfig();
			// A null search set means the nested config has no mapping, so its parse failed.
			if (config.getSearch() == null)
			{
				Util.logErr(Main.LOG.NORMAL, "Config of " + searchName + " could not be read");
				System.exit(1);
			}
			return config;
		}
		catch (FileNotFoundException e)
		{
			Util.logErr(Main.LOG.NORMAL, e.toString());
			return null;
		}
		catch (NullPointerException e)
		{
			Util.logErr(Main.LOG.NORMAL, e.toString());
			System.exit(1);
			return null;
		}
	}

	public void removeAll(Set<String> searchNames)
	{
		myMapping.removeAll(searchNames);
	}

	public static Config getGlobalConfig()
	{
		return globalConfig;
	}

	public static void setGlobalConfig(Config aGlobalConfig)
	{
		globalConfig = aGlobalConfig;
	}

	public static void clearGlobalConfig()
	{
		globalConfig = null;
	}

	public static String determineTarget(String target)
	{
		// Maps null and "" to the default target; any other value passes unchanged.
		if ((target == null) || target.equals(""))
		{
			return DefaultTarget;
		}
		else
		{
			return target;
		}

	}

	public String getTarget()
	{
		return resolveTarget;
	}

	@Override
	public Config clone()
	{
		// Shares global and the parse-time sections with the original; only the mapping's map is
		// copied, its entries stay shared.
		Config c = new Config(resolveTarget);
		c.global = global;
		c.tmpMappings = tmpMappings;

		c.myMapping = myMapping.clone();

		return c;
	}
}
