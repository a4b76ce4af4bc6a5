/*
 * Holds a line number with a name and a type name; its constructor is package-private.
 */
package de.torlezo.spass.data;

public final class Reference
{
	
	private int lineNumber;
	private String name;
	private String typeName;
	
	Reference(Integer lineNumber, String name, String typeName)
	{
		this.lineNumber=lineNumber;
		this.name=name;
		this.typeName=typeName;
	}
	
	public Integer getLineNumber(){return lineNumber;}
	public String getName(){return name;}
	public String getTypeName(){return typeName;}

}
