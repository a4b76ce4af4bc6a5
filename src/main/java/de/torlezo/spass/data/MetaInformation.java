/*
 * Holds the outcome of classifying a Line: its TypeClass and, when set, a type keyword, a name and
 * the name's offset; no setters exist, so values are fixed once built.
 */
package de.torlezo.spass.data;

import de.torlezo.spass.data.Line.TypeClass;

class MetaInformation
{
	private TypeClass tc;
	private String type;
	private String name;
	/**
	 * Stays -1 unless the four-argument constructor sets it.
	 */
	private int nameIndex = -1;
	
	protected MetaInformation(TypeClass tc)
	{
		this.tc=tc;
	}
	protected MetaInformation(TypeClass tc, String type, String name)
	{
		this(tc);
		this.type = type;
		this.name = name;
	}
	protected MetaInformation(TypeClass tc, String type, String name, int nameIndex)
	{
        this(tc, type, name);
        this.nameIndex = nameIndex;
    }

	public TypeClass getTypeClass(){ return tc; }
	public String getType(){return type;}
	public String getName(){ return name; }
    public int getNameIndex(){ return nameIndex;}
	
	@Override
	public String toString()
	{
	    String result;
		// Gives e.g. "SEC_BEGIN(block:Foo)", just the class and type when the name is null, or
		// only "OTHER".
		if (type!=null)
		{
		    if (name!=null)
		    {
		        result = new StringBuilder(tc.toString()).append("(").append(type).append(":").append(name).append(")").toString();
		    }
		    else
		    {
		        result = new StringBuilder(tc.toString()).append("(").append(type).append(")").toString();
		    }
		}
		else
		{
			result = tc.toString();
		}
		return result;
	}
}
