/*
 * Records a line number paired with a name that can be changed later; only classes in this package
 * can create one.
 */
package de.torlezo.spass.data;

public final class Use
{
	
	private int lineNumber;
	private String name;
	
	/**
	 * The Integer is unboxed into an int field, so passing null throws NullPointerException.
	 */
	Use(Integer lineNumber, String name)
	{
		this.lineNumber=lineNumber;
		this.name=name;
	}
	
	public Integer getLineNumber(){return lineNumber;}
	public String getName(){return name;}
	public void setName(String name){this.name=name;}

}
