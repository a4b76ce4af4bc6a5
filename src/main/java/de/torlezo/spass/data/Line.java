/*
 * Classifies one line of text, after stripping comments and normalising whitespace, as a section
 * begin or end, a reference, a process instantiation, a USE or other, and caches the result as
 * MetaInformation. A new Line starts UNCLASSIFIED, and getMetaInfo runs identifyMetaInfo lazily on
 * its first call. replaceUse rewrites the name in a USE line in place. It checks only the cached
 * field, so getMetaInfo or setMetaInfo must already have marked the line USE before it is called.
 */
package de.torlezo.spass.data;

import de.torlezo.spass.Main.LOG;
import de.torlezo.spass.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Line
{
	/**
	 * UNCLASSIFIED marks a line that has not been analysed yet; getMetaInfo treats it like a
	 * missing value and classifies again.
	 */
	public enum TypeClass
	{
		UNCLASSIFIED, SEC_BEGIN, SEC_END, REFERENCE, INSTANTIATION, USE, OTHER;
	};
	
	/**
	 * Raw text; replaceUse edits it, while identifyMetaInfo only reads a normalised copy.
	 */
	private String line;
	private MetaInformation info;
	
	public Line(String line, MetaInformation info)
	{
		this.line = line;
		this.info = info;
	}
	
	public Line(String line)
	{
		this(line, new MetaInformation(TypeClass.UNCLASSIFIED));
	}
	
	public String getText()
	{
		return line;
	}
	/**
	 * Encodes with the platform default charset.
	 */
	public byte[] getBytes()
	{
		return line.getBytes();
	}
	public MetaInformation getMetaInfo()
	{
		// The result is cached, so classification runs once unless setMetaInfo later puts back
		// null or UNCLASSIFIED.
		if (info==null || info.getTypeClass()==TypeClass.UNCLASSIFIED)
			info = identifyMetaInfo(line);
		return info;
	}
	public void setMetaInfo(MetaInformation info)
	{
		this.info=info;
	}
	public boolean replaceUse(String oldUse, String newUse)
	{
		// Reads the field directly, not through getMetaInfo; any other class, including a still
		// UNCLASSIFIED line, ends the JVM with status 1.
		if (info.getTypeClass()!= TypeClass.USE)
		{
			System.err.println("Line: Tried to replace USE in line that is not marked as USE");
			System.exit(1);
		}
		StringBuilder tmpString = new StringBuilder(line);
		
		// Only the last occurrence counts, and only where the name has a space right before it and
		// ';' right after it in the raw text, e.g. "USE abc;" with oldUse "abc" gives index 3.
		int index = tmpString.lastIndexOf(new StringBuilder(" ").append(oldUse).append(";").toString());
		
		if (index==-1)
			return false;
		else
		{
			// index+1 skips the space, so in the example chars 4 to 7 become newUse and the text
			// is "USE xyz;"; the cached MetaInformation still holds the old name.
			tmpString.replace(index+1,index+1+oldUse.length(), newUse);
			line = tmpString.toString();
			return true;
		}
	}
	
	// Patterns
	static final Pattern pCommentBlock		= Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);
	/**
	 * A line break must end the comment, so a // comment at the very end of the text with no break
	 * after it stays; the break is deleted along with the comment.
	 */
	static final Pattern pCommentLine		= Pattern.compile("//.*?(\\r|\\n|\\r\\n)");
	static final Pattern pNewline			= Pattern.compile("\\r|\\n|\\r\\n");
	static final Pattern pSpecialNewline	= Pattern.compile("_(\\r|\\n|\\r\\n)");
	static final Pattern pWhitespace		= Pattern.compile("\\s+");
	static final Pattern pOtherWhitespace	= Pattern.compile("[\\s&&[^ ]]");
	/**
	 * Two or more whitespace chars, matched possessively; a lone tab or break is left for
	 * pOtherWhitespace.
	 */
	static final Pattern pMultiWhitespace	= Pattern.compile("\\s{2,}+");
	static final Pattern pStartWhitespace	= Pattern.compile("^\\s+");
	static final Pattern pEndWhitespace		= Pattern.compile("\\s+$");
	static final Pattern pName	            = Pattern.compile("([a-zA-Z][a-zA-Z0-9_]*)");
	static final Pattern pLineEnd           = Pattern.compile("\\s?;");
	/**
	 * Optional instance count such as "(1, 5)" or "(3)"; all its groups are non-capturing, so the
	 * composed patterns keep group numbers 1 to 3.
	 */
	static final Pattern pInstances	        = Pattern.compile("(?:\\s*\\(\\s*\\d*\\s*(?:\\s*,\\s*\\d*\\s*)?\\))?");
	/**
	 * The trailing space is outside the group, so group 1 holds e.g. "block type". For "block type
	 * Foo;" the regex first tries "block" with the name "type", fails at the ';' and backtracks to
	 * "block type".
	 */
	static final Pattern pSec             = Pattern.compile("(system|package|block|procedure|process|block type|process type) ");
	/**
	 * Group 1 is the whole bracketed part and group 2 the inner block type name, so in the
	 * composed patterns the name after the bracket is group 3.
	 */
	static final Pattern pSecPBT          = Pattern.compile("(process <<\\s?block type "+pName+"\\s?>>)\\s?");

	static final Pattern pSecStart			= Pattern.compile("^"+pSec+pName+pLineEnd+"$", Pattern.CASE_INSENSITIVE);
	static final Pattern pSecPBTStart		= Pattern.compile("^"+pSecPBT+pName+pLineEnd+"$", Pattern.CASE_INSENSITIVE);
	static final Pattern pSecEnd		    = Pattern.compile("^end"+pSec+pName+pLineEnd+"$", Pattern.CASE_INSENSITIVE);
	static final Pattern pSecPBTEnd		    = Pattern.compile("^end"+pSecPBT+pName+pLineEnd+"$", Pattern.CASE_INSENSITIVE);
	static final Pattern pSecRef			= Pattern.compile("^"+pSec+pName+pInstances+
	        " referenced"+pLineEnd+"$", Pattern.CASE_INSENSITIVE);
	static final Pattern pSecPBTRef			= Pattern.compile("^"+pSecPBT+pInstances+pName+
            " referenced"+pLineEnd+"$", Pattern.CASE_INSENSITIVE);
	/**
	 * Unlike its neighbours this pattern is case-sensitive. For "process P(1,2): T;" group 2 is P
	 * and group 3 is T.
	 */
	static final Pattern pProcInst			= Pattern.compile("^"+pSec+pName+"\\s*"+pInstances+
            "\\s*:\\s*"+pName+pLineEnd+"$");
	/**
	 * For "USE lib;" group 1 is "lib", starting at index 4 of the normalised text.
	 */
	static final Pattern pUse               = Pattern.compile("^USE "+pName+pLineEnd+"$", Pattern.CASE_INSENSITIVE);
	
	
	private static MetaInformation identifyMetaInfo(String line)
	{
	    log(LOG.ALL,"identifyMetaInfo()");
		StringBuilder lb = new StringBuilder(line);
		log(LOG.ALL,new StringBuilder("Old line: \"").append(lb).append("\"").toString());

		Matcher matcher;
		
		// replace special newline (newline prefixed by underscore); effectively deleted newline from the line
		matcher = pSpecialNewline.matcher(lb);
		while(matcher.find())
		{
		    log(LOG.ALL,"Found special underscore newline match.");
			// The underscore and the break go with no space left in their place, so "ab_\nc"
			// becomes "abc".
			lb.replace(matcher.start(), matcher.end(), "");
			// reset rescans from the start because the builder's length changed under the matcher.
			matcher.reset();
		}

		// delete all comments
		matcher = pCommentBlock.matcher(lb);
		while(matcher.find())
		{
		    log(LOG.ALL,new StringBuilder("Found comment block match: \"")
		            .append(matcher.group()).append("\"").toString());
			lb.delete(matcher.start(), matcher.end());
			matcher.reset();
		}
		// Block comments go first so a "//" inside one cannot start a line comment; line comments
		// go before breaks become spaces because the pattern needs the break.
		matcher = pCommentLine.matcher(lb);
		while(matcher.find())
		{
		    log(LOG.ALL,new StringBuilder("Found comment line match: \"")
                    .append(matcher.group()).append("\"").toString());
			lb.delete(matcher.start(), matcher.end());
			matcher.reset();
		}
		matcher = pNewline.matcher(lb);
		while(matcher.find())
		{
		    log(LOG.ALL,"Found newline match.");
			// A CRLF pair matches as two breaks, since \r is tried first, giving two spaces that
			// the next step collapses into one.
			lb.replace(matcher.start(), matcher.end(), " ");
			matcher.reset();
		}
		
		// delete all excess whitespace
		matcher = pMultiWhitespace.matcher(lb);
		while(matcher.find())
		{
		    log(LOG.ALL,"Found multi-whitespace match.");
			lb.replace(matcher.start(), matcher.end(), " ");
			matcher.reset();
		}
		matcher = pOtherWhitespace.matcher(lb);
		while(matcher.find())
		{
		    log(LOG.ALL,"Found other whitespace match.");
			// The replacement has the same length, so the matcher can go on without a reset.
			lb.replace(matcher.start(), matcher.end(), " ");
		}
		matcher = pStartWhitespace.matcher(lb);
		// Leading and trailing whitespace is removed so the anchored ^...$ patterns below match
		// the whole text.
		if (matcher.find())
			lb.delete(matcher.start(), matcher.end());
		matcher = pEndWhitespace.matcher(lb);
		if (matcher.find())
			lb.delete(matcher.start(), matcher.end());
		
		log(LOG.ALL,new StringBuilder("New line: \"").append(lb).append("\"").toString());
		// Patterns are tried in a fixed order and the first match wins; if none matches, the line
		// is OTHER with no type or name.
		matcher = pSecStart.matcher(lb);
		if (matcher.find())
		{
		    log(LOG.ALL,new StringBuilder("Found section start of type \"")
		            .append(matcher.group(1))
		            .append("\" with name \"")
		            .append(matcher.group(2))
		            .append("\"").toString());
			return new MetaInformation(TypeClass.SEC_BEGIN, matcher.group(1), matcher.group(2));
		}
		else
		{
			matcher = pSecPBTStart.matcher(lb);
			if (matcher.find())
			{
		        log(LOG.ALL,new StringBuilder("Found section start of type \"")
		                .append(matcher.group(1))
		                .append("\" with name \"")
		                .append(matcher.group(3))
		                .append("\"").toString());
				// group(3) is the process name; the inner block type name is kept only inside the
				// group 1 text.
				return new MetaInformation(TypeClass.SEC_BEGIN, matcher.group(1), matcher.group(3));
			}
			else
			{
				matcher = pSecEnd.matcher(lb);
				if (matcher.find())
				{
			        log(LOG.ALL,new StringBuilder("Found section end of type \"")
			                .append(matcher.group(1))
			                .append("\" with name \"")
			                .append(matcher.group(2))
			                .append("\"").toString());
					return new MetaInformation(TypeClass.SEC_END, matcher.group(1), matcher.group(2));
				}
				else
				{
					matcher = pSecPBTEnd.matcher(lb);
					if (matcher.find())
					{
				        log(LOG.ALL,new StringBuilder("Found section end of type \"")
				                .append(matcher.group(1))
				                .append("\" with name \"")
				                .append(matcher.group(3))
				                .append("\"").toString());
						return new MetaInformation(TypeClass.SEC_END, matcher.group(1), matcher.group(3));
					}
					else
					{
						matcher= pSecRef.matcher(lb);
						if (matcher.find())
						{
					        log(LOG.ALL,new StringBuilder("Found section reference to type \"")
					                .append(matcher.group(1))
					                .append("\" with name \"")
					                .append(matcher.group(2))
					                .append("\"").toString());
							return new MetaInformation(TypeClass.REFERENCE, matcher.group(1), matcher.group(2));
						}
						else
						{
							matcher = pSecPBTRef.matcher(lb);
							if (matcher.find())
							{
						        log(LOG.ALL,new StringBuilder("Found section reference to type \"")
						                .append(matcher.group(1))
						                .append("\" with name \"")
						                .append(matcher.group(3))
						                .append("\"").toString());
								return new MetaInformation(TypeClass.REFERENCE, matcher.group(1), matcher.group(3));
							}
							else
							{
								matcher = pProcInst.matcher(lb);
								if (matcher.find())
								{
							        log(LOG.ALL,new StringBuilder("Found section for process instantiation, type \"")
							                .append(matcher.group(1))
							                .append("\", instance name \"")
							                .append(matcher.group(2))
							                .append("\" from \"")
							                .append(matcher.group(3))
							                .append("\"").toString());
									// Stores the type and the name after the colon; the instance
									// name in group 2 is only logged.
									return new MetaInformation(TypeClass.INSTANTIATION, matcher.group(1), matcher.group(3));
								}
								else
								{
									matcher = pUse.matcher(lb);
									if (matcher.find())
									{
								        log(LOG.ALL,new StringBuilder("Found section use \"")
								                .append(matcher.group(1))
								                .append("\", name beginning at index ")
								                .append(matcher.start(1))
								                .toString());
								        // The stored index points into the normalised text, not
								        // into the raw line that replaceUse edits.
								        return new MetaInformation(TypeClass.USE, "USE", matcher.group(1), matcher.start(1));
									}
									else
									{
										return new MetaInformation(TypeClass.OTHER);
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	@SuppressWarnings("unused")
    private static int findNameIndex(String text, String pattern)
	{
	    return 0;
	}
	
    private static void log(LOG minLevel, String msg)
    {
        // Every message gets the "Line: " prefix before it goes to Util.
        Util.logOut(minLevel, new StringBuilder("Line: ").append(msg).toString());
    }

    @SuppressWarnings("unused")
    private static void logErr(LOG minLevel, String msg)
    {
        Util.logErr(minLevel, new StringBuilder("Line: ").append(msg).toString());
    }

}
