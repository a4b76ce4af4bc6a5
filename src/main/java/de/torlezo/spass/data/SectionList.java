package de.torlezo.spass.data;

import de.torlezo.spass.Main;
import de.torlezo.spass.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Part of the internal data model.
 * This class represents a collection of sections.
 * It offers several methods to access the contained sections and to get
 * transformed versions of them. Also, there are some static methods
 * for input processing, such as merging lists and splitting input into lines.
 *
 */
public class SectionList implements Cloneable {
	
	private LinkedList<Section> sections;
	
	/**
	 * Standard constructor, creates an empty list of sections.
	 */
	public SectionList() {
		sections = new LinkedList<Section>();
	}
	
	/**
	 * Constructor initializing the SectionList based on the
	 * SPaSs output file contents.
	 * 
	 * @param input
	 *            The String representation of the file to be parsed.
	 */
	public SectionList(String input) {
		LinkedList<Line> lines = splitInputIntoLines(input);        // read all lines
		// The casts hold because both helpers build LinkedLists. The steps must run in this order,
		// because subsections are linked between sections that have already been split.
		sections = (LinkedList<Section>) splitLinesIntoSections(lines); // separate them into blocks
		// Only sections that no other section references remain at the top level.
		sections = (LinkedList<Section>) determineSubsections(sections); // link subsections to parent sections
	}
	
	/**
	 * Constructor initializing this list with the sections
	 * in the @e col collection.
	 * 
	 * @param col - the collection of sections.
	 */
	public SectionList(Collection<Section> col) {
		sections = new LinkedList<Section>(col);
	}
	
	/**
	 * Copy constructor.
	 * Creates a new list initialized with the sections of @s.
	 * 
	 * @param s - the SectionList to be copied.
	 */
	public SectionList(SectionList s) {
		sections = new LinkedList<Section>(s.getSections());
	}
	
	// ----------------------------------------------------------------------------
	
	/**
	 * Returns the LinkedList of sections from this SectionList
	 * 
	 * @return A copy of the section list in this instance 
	 */
	public LinkedList<Section> getSections() {
		log(Main.LOG.DEBUG, "getSections()");
		// This is a shallow copy: changes to the returned list do not affect this one, but the
		// Section objects are shared.
		return (LinkedList<Section>) sections.clone();
	}
	
	/**
	 * Returns the section with given @a type and @a name.
	 * 
	 * @param type - the type of the section to return.
	 * @param name - the name of the section to return.
	 * @return The Section object, or null if not found.
	 */
	public Section getSection(Section.Type type, String name) {
		log(Main.LOG.DEBUG, "getSection()");
		
		Section result = null;
		
		// The whole list is scanned, not only up to the first hit, so duplicates are caught. Two
		// sections with the same type and name end the process with status 1.
		for (Section s : sections) {
			if (s.equals(type, name)) {
				if (result != null) {
					log(Main.LOG.NORMAL, "Found section \"" + type + ":" + name +
									"\" at least twice");
					/// @todo Make this exit status configurable
					System.exit(1);
				}
				else {
					result = s;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns a section from this SectionList identified by its type name.
	 * 
	 * @param typeName - the type name of the section to return
	 * @param name - the name of the section to return
	 * @return The Section object, or null if not found.
	 */
	public Section getSection(String typeName, String name) {
		Section.Type t = Section.determineType(typeName);
		return getSection(t, name);
	}
	
	/**
	 * Returns all sections of this SectionList that are systems.
	 * 
	 * @return a (possibly empty) LinkedList with all system sections.
	 */
	public List<Section> getSystems() {
		LinkedList<Section> result = new LinkedList<Section>();
		
		for (Section s : sections) {
			if (s.getType() == Section.Type.SYSTEM) {
				result.add(s);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns a set of all used (transitive closure) sections.
	 * The returned Set represents a transitive closure of all
	 * packages that the @e section uses, transitively. That
	 * is, it not only includes the direct usages of @e section,
	 * but also the usages of those and so on.
	 * Note that this method can only resolve the transitive
	 * closure of all used sections for sections of type PACKAGE.
	 * This is caused by the SPaSs data model.
	 * 
	 * @param s - The section to get the set of subsequently used sections of.
	 * @return A set of names of subsequently used sections.
	 * @throws TypeNotPresentException if the section is null
	 */
	public Set<String> getSubsequentUses(Section s) throws TypeNotPresentException {
		/// @todo write JUnit test for transitive closure computation
		
		if (s == null) {
			throw new TypeNotPresentException("Section is null", null);
		}
		
		HashSet<String> result = new HashSet<String>();
		Set<String> uses = s.getUsesSet();
		result.addAll(uses);
		
		// Breadth-first expansion. Each round keeps only names not yet in the result, so cycles
		// terminate. For example, with B using C and C using B, and s using B: the rounds are {B},
		// then {C}, then empty, giving {B, C}.
		while (!uses.isEmpty()) {
			Set<String> myUses = new HashSet<String>();
			for (String name : uses) {
				// Only PACKAGE sections are looked up, so uses naming other types stay in the
				// result but are never expanded.
				s = getSection(Section.Type.PACKAGE, name);
				if (s == null) {
					logErr(Main.LOG.VERBOSE, "Section "+name+" not found - might not be an error.");
					continue;
				}
				myUses.addAll(s.getUsesSet());
			}
			myUses.removeAll(result);
			uses = myUses;
			result.addAll(uses);
			myUses = new HashSet<String>();
		}
		return result;
	}
	
	/**
	 * Builds the transitive closure of all dependencies of section @e s.
	 * This means that not only the direct dependencies are included,
	 * but also reaches @e s transitively (via other sections).
	 * This is computed iteratively, that is, the dependencies of the
	 * dependencies are added as well.
	 * 
	 * @param s - the section to build the closure for.
	 * @return The list of all dependencies of @e s.
	 */
	public SectionList getDependencies(Section s) {
		SectionList result = new SectionList();
		result.add(s);
		
		List<String> uses = new LinkedList<String>(s.getUsesSet());
		
		while (!uses.isEmpty()) {
			String use = uses.remove(0);
			// Checking the result first keeps cycles from looping forever and keeps each package
			// from being added twice. Note that the result also holds s itself.
			if (!result.contains(Section.Type.PACKAGE, use)) {
				Section newSect = getSection(Section.Type.PACKAGE, use);
				if (newSect != null) {
					result.add(newSect);
					uses.addAll(newSect.getUsesSet());
				}
				else {
					log(Main.LOG.VERBOSE, "Dependency not found while building transitive closure: \"package:" + use + "\"");
				}
			}
		}
		
		if (!result.allDependenciesMet()) {
			log(Main.LOG.VERBOSE, "Built transitive closure with unsatisfied dependencies.");
		}
		
		return result;
	}
	
	// ----------------------------------------------------------------------------
	
	public boolean contains(Section s) {
		return sections.contains(s);
	}
	
	public boolean contains(Section.Type type, String name) {
		for (Section s : sections) {
			if (s.equals(type, name)) {
				return true;
			}
		}
		
		return false;
	}
	
	public void add(Section s) {
		sections.add(s);
	}

	public void addAll(Collection<Section> c) {
		sections.addAll(c);
	}
	
	public void remove(Section s) {
		sections.remove(s);
	}
	
	public void remove(Section.Type type, String name) {
		Section s = getSection(type, name);
		if (s != null) {
			remove(s);
		}
	}
	
	public void removePackages(Collection<String> c) {
		for (String s : c) {
			// A name that matches no package is logged and skipped; the rest are still removed.
			Section sec = getSection(Section.Type.PACKAGE, s);
			if (sec != null) {
				sections.remove(sec);
				continue;
			}
			logErr(Main.LOG.DEBUG, "removeAllPackages: Can't remove section " + s + " (not found)");
		}
	}
	
	/**
	 * Finds and returns the sections given by their names.
	 * 
	 * @param find - Collection of names (String) of the packages to be found.
	 * @return Collection with found packages
	 */
	public Collection<Section> getPackages(Collection<String> find) {
		LinkedList<Section> result = new LinkedList<Section>(); 
		
		for (String s : find) {
			// Names that are not found are left out of the result, so it can be shorter than find.
			Section sec = getSection(Section.Type.PACKAGE, s);
			if (sec != null) {
				result.add(sec);
				continue;
			}
			logErr(Main.LOG.DEBUG, "getAllPackages: Section " + s + " not found");
		}
		
		return result;
	}
	
	/**
	 * Updates all sections so that their use entries are correct.
	 * This becomes necessary since the use entries might be changed
	 * by some SPaSs filters.
	 * @param updateMap - The HashMap that represents the database with updated keys
	 * 		  for the sections in this collection.
	 */
	public void updateUses(Map<String, String> updateMap) {
		for (Section s : sections) s.updateUses(updateMap);
	}
	
	/**
	 * Replaces Use-entries with previously updated name (file name).
	 * 
	 * Updates all use entries in all sections of this collection that
	 * are named @e oldUse so that they are named @e newUse.
	 * 
	 * @param oldUse - The old name of the use entry to be replaced.
	 * @param newUse - The new name of the use entry that is replaced.
	 */
	public void updateUses(String oldUse, String newUse) {
		// Equal names would leave every use unchanged, so the scan over all sections is skipped.
		if (oldUse.equals(newUse)) return; // performance corner case
		
		for (Section s : sections) s.updateUse(oldUse, newUse);
	}
	
	/**
	 * Sorts the sections of this object according to their order between each other.
	 * 
	 * This compares packages with each other (also systems vs. packages
	 * and so on), and returns a list with an order that represents
	 * the order determined by the package dependencies (which sections
	 * uses which sections?).
	 * 
	 * @param inPlace - If true, the inner order is changed as well.
	 * @return The (reordered) section list
	 */
	public List<Section> sort(boolean inPlace) {
		ArrayList<Section> sorted = new ArrayList<Section>(sections.size());
		
		for (Section s : sections) {
			String sectName = s.getName();
			int pos;
			// Insertion sort: each section goes before the first already-placed section that
			// transitively uses it, so used packages come first. For example, [A uses B, B]
			// becomes [B, A]. Every comparison recomputes the whole closure.
			for (pos = 0; pos < sorted.size(); pos++) {
				if (getSubsequentUses(sorted.get(pos)).contains(sectName)) {
					break;
				}
			}
			sorted.add(pos, s);
		}
		
		// With inPlace, this list's own order is replaced; otherwise it is left as it was.
		if (inPlace) {
			sections = new LinkedList<Section>(sorted);
		}
		
		return sorted;
	}
	
	/**
	 * Checks if all dependencies of all sections in this list
	 * are satisfied by other (or even the same) sections within
	 * the same list.
	 * 
	 * @return true iff all dependencies are met, i.e., there is no "open" use.
	 */
	public boolean allDependenciesMet() {
		log(Main.LOG.ALL, "allDependenciesMet()");
		boolean found;
		
		for (Section s : sections) {
			log(Main.LOG.ALL, "Examining section \"" + s.getTypeName() + ":" + s.getName() + "\"");
			for (Use use : s.getUses()) {
				log(Main.LOG.ALL, "Looking for section \"package:" + use.getName() + "\"");
				found = false;
				for (Section candidate : sections) {
					// Only PACKAGE sections satisfy a use; the check stops and logs at the first
					// unmet dependency.
					if (candidate.equals(Section.Type.PACKAGE, use.getName())) {
						found = true;
						break;
					}
				}
				if (!found) {
					log(Main.LOG.NORMAL, "Dependency \"package:" + use.getName() + "\"" +
									" from section \"" + s.getTypeName() +
									":" + s.getName() + "\" not met!");
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Writes all sections (i.e., all blocks of statements) according
	 * to the original file format to the given File object filename.
	 * This acts like the output format of an unfiltered SPaSs output
	 * file.
	 * 
	 * @param filename
	 */
	public void writeToFile(File filename) {
		// Writing reorders this list as a side effect, so that used packages are written before
		// their users.
		sort(true); // do the sorting in-place
		try {
			Writer out = new BufferedWriter(new FileWriter(filename));
			for (Section s : sections) {
				s.write(out);
			}
			out.close();
		} catch (IOException e) {
			logErr(Main.LOG.NORMAL, "Could not write to ouput file \"" + filename + "\"");
			logErr(Main.LOG.NORMAL, "Details: " + e);
		}
	}
	
	/**
	 * Writes only the top-level sections (packages and systems)
	 * to a dot file to be used with the Graphviz tool.
	 * The if onlyTopLevel is not set, all sections are included.
	 * To directly display the file, use e.g.
	 * <code> dot -Tpdf -o output.pdf input.dot</code>.
	 * 
	 * @param filename
	 * @param onlyTopLevel - if true, only packages and systems are written,
	 *        without their subsections.
	 */
	public void writeToDotFile(File filename, boolean onlyTopLevel) {
		try {
			Writer out = new BufferedWriter(new FileWriter(filename));
			out.write("digraph SPaSs {\n");
			for (Section s : sections) {
				if (onlyTopLevel) {
					// Only packages and systems are written, without descending; otherwise every
					// section is written with its subsections.
					if ((s.getType() == Section.Type.PACKAGE) || (s.getType() == Section.Type.SYSTEM)) {
						s.writeDot(out, null, false);
					}
				}
				else {
					s.writeDot(out, null, true);
				}
			}
			out.write("}\n");
			out.close();
		} catch (IOException e) {
			logErr(Main.LOG.NORMAL, "Could not write to dot ouput file \"" + filename + "\"");
			logErr(Main.LOG.NORMAL, "Details: " + e);
		}
	}
	
	/**
	 * Provides an information list of all the Section in this list.
	 * 
	 * @param descend - if true, info for all subsections will be included.
	 * @return The (possibly empty) list of info Strings.
	 */
	public List<String> getInfo(boolean descend) {
		String indent = "  ";
		List <String> result = new LinkedList<String>();
		
		result.add("SectionList Information:");
		result.add(indent + sections.size() + " sections");
		
		List<Section> systems = getSystems();
		StringBuilder sb = new StringBuilder();
		sb.append(indent + systems.size() + " systems");
		// The colon is added only when at least one system name follows.
		if (systems.size() > 0) {
			sb.append(":");
		}
		for (Section s : systems) {
			sb.append(" " + s.getName());
		}
		result.add(sb.toString());
		
		if (descend && (sections.size() > 0)) {
			for (Section s : sections) {
				result.add("");
				List<String> sectInfo = s.getInfo(true);
				for (String si : sectInfo) {
					result.add(indent + si);
				}
			}
		}
		
		return result;
	}
	
	// ----------------------------------------------------------------------------
	
	/**
	 * Creates a copy of this collection. Only the inner list is new ---
	 * the sections are not cloned.
	 * 
	 * @return The cloned list
	 */
	@Override
	public SectionList clone() {
		return new SectionList(this);
	}
	
	/**
	 * Creates a new list containing the union of lists first and second.
	 * 
	 * @param first - the first list
	 * @param second - the second list
	 * @param strict - if true, exit when a section in both lists is not equal (by equals())
	 * @return A new list containing all sections of @e first, plus those sections
	 *         of @e second whose type and name do not occur in @e first.
	 */
	public static SectionList merge(SectionList first, SectionList second,
			boolean strict) {
		
		// A null list counts as empty; the result is always a new list.
		if (first == null) {
			if (second == null) {
				return new SectionList();
			} else {
				return second.clone();
			}
		} else {
			if (second == null) {
				return first.clone();
			}
		}

		SectionList result = first.clone();
		
		// Matching is only against first, so the first list wins on a clash, and two sections with
		// the same type and name inside second are both added. Sections are shared, not copied.
		for (Section s : second.getSections()) {
			Section.Type type = s.getType();
			String name = s.getName();
			Section cmp = first.getSection(type, name);
			
			if (cmp == null) {
				result.add(s);
				continue;
			}
			
			// Strict mode compares with Section.equals and exits on the first mismatch.
			if (strict) {
				if (!s.equals(cmp)) {
					log(Main.LOG.NORMAL, "Tried to merge different sections with equal type&name: \"" +
							s.getType() + ":" + s.getName() + "\"");
					System.exit(1);
				}
			}
		}
		
		return result;
	}
	
	// ----------------------------------------------------------------------------
	
	/**
	 * Splits up the input line into separate lines.
	 * A separate line is assumed to be delimited by a semicolon (';')
	 * that is not inside a comment.
	 * That is, there may be multiple statements in one line.
	 * 
	 * @param inputLine - The (String) contents of the file to be parsed.
	 * @return A LinkedList of Line objects, each representing a line of input,
	 *         or null if the input is null or could not be read.
	 */
	private static LinkedList<Line> splitInputIntoLines(String inputLine) {
		log(Main.LOG.DEBUG, "splitInputIntoLines()");
		LinkedList<Line> lines = new LinkedList<Line>();
		StringBuilder lineBuffer = new StringBuilder();
		
		// Null input gives null rather than an empty list; a read error gives null as well.
		if (inputLine == null) {
			log(Main.LOG.VERBOSE, "Empty input line, nothing to parse");
			return null;
		}
		
		try {
			BufferedReader input = new BufferedReader (new StringReader(inputLine));
			int nextInt;
			while ((nextInt = input.read()) != -1) {
				char nextChar = (char) nextInt;
				lineBuffer.append(nextChar);
				
				// A ';' ends a statement only when it is not inside a comment, and it stays in the
				// statement text. For example, "a; // b; c\n d;" yields "a;" and then " // b; c\n
				// d;", because the second ';' falls inside the line comment and the newline closes
				// that comment before the third ';'.
				if( nextChar == ';' ) {
					// check if the previous string ended in a comment
					boolean inComment = false;
					int blockStart = lineBuffer.lastIndexOf("/*");
					int blockEnd = lineBuffer.lastIndexOf("*/");
					int lineStart = lineBuffer.lastIndexOf("//");
					int lineEnd = lineBuffer.lastIndexOf("\n");
					if( blockStart != -1 && blockEnd < blockStart )
						inComment = true;
					if( lineStart != -1 && lineEnd < lineStart &&
							lineStart >= blockEnd)
						inComment = true;
					// Text after the last statement-ending ';' stays in the buffer and is never
					// emitted.
					if( !inComment ) {
						log (Main.LOG.ALL, "Found line: " + lineBuffer + '\n');
						lines.add(new Line(lineBuffer.toString()));
						lineBuffer = new StringBuilder();
					}
				}
			}
			input.close();
		} catch (IOException e) {
			log(Main.LOG.NORMAL, "Error while reading from input");
			return null;
		}

		log(Main.LOG.DEBUG, " input successfully read, "+lines.size()+" lines");
		return lines;
	}
	
	/**
	 * Splits a list of @a lines (the result of SectionList.splitInputIntoLines) to a list of
	 * sections that contain all lines that belong to that section (i.e., all
	 * lines between the xml-like beginning (e.g., &lt;system name="XYZ" type="ABC"&gt;)
	 * and ending tags (e.g., &lt;/system&gt;). Additionally, the returned sections
	 * contain the Use statements and other lines that occur before the respective
	 * section begins.
	 * 
	 * @param lines - The LinkedList of Line objects, each representing ordered
	 * 		a line of input
	 * @return A LinkedList of Section objects, each representing a section of
	 * 		the input
	 */
	private static List<Section> splitLinesIntoSections(Iterable<Line> lines) {
		log(Main.LOG.DEBUG, "splitLinesIntoSections()");
		LinkedList<Section> sections = new LinkedList<Section>();
		LinkedList<Line> sectLines = new LinkedList<Line>();
		boolean inSection = false;
		String sectType = "";
		String sectName = "";
		
		for (Line line : lines ) {
			MetaInformation lineInfo = line.getMetaInfo();
			if( lineInfo.getTypeClass() == Line.TypeClass.OTHER ) {
				sectLines.add(line);
				continue;
			}
			if( !inSection && lineInfo.getTypeClass() == Line.TypeClass.SEC_BEGIN) {
				inSection = true;
				sectType = lineInfo.getType();
				sectName = lineInfo.getName();
				sectLines.add(line);
				continue;
			}
			// The end tag must match the open section's type and name exactly, otherwise the
			// process exits. A begin tag inside an open section is not handled and is only logged.
			if( inSection && lineInfo.getTypeClass() == Line.TypeClass.SEC_END) {
				if( sectType.equals(lineInfo.getType()) &&
						sectName.equals(lineInfo.getName()) ) {
					inSection = false;
				} else {
					logErr (Main.LOG.NORMAL, "Found section end \"" +
							lineInfo.getType()+"/"+lineInfo.getName() +
							"\", expected \"" +
							sectType+"/"+sectName+"\"");
					System.exit(1);
				}
				sectLines.add(line);

				// remove all leading whitespace
				while( true ) {
					if( sectLines.isEmpty() ) {
						logErr (Main.LOG.NORMAL, "Section is now empty :-( Error");
						System.exit(1);
						break;
					}
					if( sectLines.getFirst().getText().trim().length() == 0 ) {
						sectLines.removeFirst();
						log(Main.LOG.ALL, "Removed leading whitespace line from section");
					} else {
						break;
					}
				}

				sections.add(new Section(sectType, sectName, sectLines));
				log (Main.LOG.DEBUG, "Added section \"" + sectType + "/" + sectName + "\"");
				
				// The buffer is replaced, not cleared, because the new Section keeps a reference
				// to it.
				sectLines = new LinkedList<Line>();
				sectType = "";
				sectName = "";
				continue;
			}
			if( inSection && lineInfo.getTypeClass() == Line.TypeClass.REFERENCE ) {
				sectLines.add(line);
				continue;
			}
			if( inSection && lineInfo.getTypeClass() == Line.TypeClass.INSTANTIATION ) {
				sectLines.add(line);
				continue;
			}
			if( !inSection && lineInfo.getTypeClass() == Line.TypeClass.USE ) {
				sectLines.add(line);
				continue;
			}
			logErr (Main.LOG.NORMAL, "Could not determine what to do with line: \"" +
					lineInfo + ";\" inSection="+inSection);
		}
		
		return sections;
	}
	
	/**
	 * Determines all subsections by matching all references (of a.name == b.name && a.type == b.type)
	 * 
	 * @param inputSections - The LinkedList of all Section objects
	 * @return A LinkedList of the Section objects that are not referenced as a
	 *         subsection by any other section.
	 */
	private static List<Section> determineSubsections(List<Section> inputSections) {
		log (Main.LOG.DEBUG, "determineSubsections()");
		ListIterator<Section> i = inputSections.listIterator();
		
		while( i.hasNext() ) {
			Section s = i.next();
			List<Reference> refs = s.getReferences();
			for( Reference ref : refs ) {
				String refName = ref.getName();
				String refTypeName = ref.getTypeName();
				// Candidates are searched only after the referencing section, so a subsection must
				// come later in the input than its parent. A section with nothing after it
				// searches nothing and logs no warning.
				ListIterator<Section> k = inputSections.listIterator(i.nextIndex());
				while( k.hasNext() ) {
					Section cmp = k.next();
					String cmpName = cmp.getName();
					String cmpTypeName = cmp.getTypeName();
					if( cmp.getType() == Section.Type.PBT ) {
						// For PBT sections, only the part before " <<" is compared, so "X <<Y"
						// matches a reference of type name "X".
						int pos = cmpTypeName.indexOf(" <<"); // split product from parent PBT
						if( pos != -1 ) {
							cmpTypeName = cmpTypeName.substring(0, pos); // remove product information
						}
					}
					if( refName.equals(cmpName) &&
							refTypeName.equals(cmpTypeName) ) {
						// A section can have only one parent: a second reference to it ends the
						// process instead of looking for another match.
						if( cmp.isReferenced() ) {
							log (Main.LOG.NORMAL, "Section \"" + refTypeName + ":" + refName +
											 "\" was double-referenced from section \"" +
											 s.getTypeName() + ":" + s.getName() + "\"");
							/// @todo check what to do here
							System.exit(1);
						} else {
							s.addSubsection(cmp);
							cmp.setReferenced(true);
							log (Main.LOG.DEBUG, "Section \"" + refTypeName + ":" + refName +
											"\" was added as subsection of section \"" +
											s.getTypeName() + ":" + s.getName() + "\"");
							break;
						}
					}
					// The warning fires when the last candidate has been checked without a match;
					// a match breaks out of the loop before this check.
					if( ! k.hasNext() ) {
						log (Main.LOG.DEBUG, "Warning: Did not find section \"" + refTypeName + ":" + refName +
								"\", referenced from section \"" +
								s.getTypeName() + ":" + s.getName() + "\"");
					}
				}
			}
		}
		
		// Only sections no one references are returned, including orphans that are neither package
		// nor system. Referenced sections stay reachable only through their parent's subsection
		// list.
		LinkedList<Section> result = new LinkedList<Section>();
		
		for( Section s : inputSections ) {
			if( !s.isReferenced() ) {
				if( (s.getType() == Section.Type.PACKAGE) ||
					(s.getType() == Section.Type.SYSTEM) ) {
					log (Main.LOG.VERBOSE, "Found top-level section \"" + s.getTypeName() + ":" +
							s.getName() + "\"");
				} else {
					log (Main.LOG.VERBOSE, "Section \"" + s.getTypeName() + ":" +
							s.getName() + "\" is not a top-level section, but was not referenced anywhere");
				}
				result.add(s);
			}
		}
		
		return result;
	}
	
	/**
	 * Outputs a log message.
	 * 
	 * @param minLevel The (minimum) level the output message needs for it to be
	 *                 printed.
	 * @param msg The message to be potentially logged.
	 */
	private static void log(Main.LOG minLevel, String msg) {
		Util.logOut(minLevel, "SectionList: " + msg);
	}
	
	/**
	 * Outputs an error log message.
	 * 
	 * @param minLevel The (minimum) level the output message needs for it to be
	 *                 printed.
	 * @param msg The error message to be potentially logged.
	 */
	private static void logErr(Main.LOG minLevel, String msg) {
		Util.logErr(minLevel, "SectionList: " + msg);
	}
	
}
