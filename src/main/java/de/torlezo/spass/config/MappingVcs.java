/*
 * Entry base for version-controlled sources, adding the branch to the stored data and to the
 * description text.
 */
package de.torlezo.spass.config;

public abstract class MappingVcs extends MappingEntry
{

	String branch;

	MappingVcs(DataSrc src, String search, String replace, String file, String target, String branch) throws IllegalArgumentException
	{
		super(src, search, replace, file, target);
		this.branch = branch;
	}

	String getBranch()
	{
		return branch;
	}

	@Override
	public String toString_int()
	{
		return super.toString_int() + " branch " + branch;
	}
}
