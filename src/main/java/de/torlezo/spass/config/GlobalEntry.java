package de.torlezo.spass.config;

/**
 * A named entry of the Global section of a config, such as a data source.
 */
abstract class GlobalEntry
{

	protected String name;

	GlobalEntry(String name)
	{
		this.name = name;
	}
}
