/*
 * Runs Main end to end in a child JVM whose working directory and user.home are a fresh temporary
 * folder, then checks its printed text, its exit code and the files it leaves behind. setUp writes
 * sys.pr, a system using Pkg1 and Pkg2, and sys.cfg, whose default mapping replaces Pkg1 with New1
 * from new.pr; it also writes alt.pr and deep.pr as spare replacements. Tests rewrite these files
 * before a run when they need another setup. The cfg, mapping and entry helpers build the XML
 * configs. run stores the exit code in exit, so each assertion on exit has to follow the run it
 * checks.
 */
package de.torlezo.spass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tigris.subversion.javahl.SVNAdmin;
import org.tigris.subversion.javahl.SVNClient;

/** What SPaSs does, each run as a user runs it: Main in a child JVM. */
public class MainTest {

	/**
	 * Sys uses Pkg1 and Pkg2 and references block B1, and Pkg2 uses Pkg3 through the USE just
	 * before it; nothing uses Unused, so a replace run has to drop it.
	 */
	private static final String SYS = "USE Pkg1;\nUSE Pkg2;\nsystem Sys;\n  signal s1;\n  block B1 referenced;\n"
			+ "endsystem Sys;\nblock B1;\n  signal b1;\nendblock B1;\n"
			+ "package Pkg1;\n  signal p1;\nendpackage Pkg1;\n"
			+ "USE Pkg3;\npackage Pkg2;\n  signal p2;\nendpackage Pkg2;\n"
			+ "package Pkg3;\n  signal p3;\nendpackage Pkg3;\n"
			+ "package Unused;\n  signal u;\nendpackage Unused;\n";
	/**
	 * Replacement package that sys.cfg puts in place of Pkg1.
	 */
	private static final String NEW1 = "package New1;\n  signal n1;\nendpackage New1;\n";
	/**
	 * A package that replacing texts USE, so a test can show that a replacing package's own config
	 * maps its uses as well.
	 */
	private static final String INNER = "package Inner;\n  signal i;\nendpackage Inner;\n";

	/**
	 * The rule gives each test its own empty folder, so files written by one test never reach
	 * another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Working directory and home of each child run; write and read resolve names here too.
	 */
	private File dir;
	/**
	 * Exit code of the latest run; each call overwrites it.
	 */
	private int exit;

	@Before
	public void setUp() throws IOException {
		dir = tmp.getRoot();
		write("sys.pr", SYS);
		write("new.pr", NEW1);
		// The single mapping has no target attribute, so it is the default mapping, with one
		// entry, Pkg1 to New1.
		write("sys.cfg", cfg(mapping("", entry("Pkg1", "New1", "new.pr", ""))));
		write("alt.pr", "package Alt2;\n  signal a2;\nendpackage Alt2;\n");
		write("deep.pr", "package Deep;\n  signal d;\nendpackage Deep;\n");
	}

	/** Runs Main in dir with a home of its own; returns what it prints, and sets exit. */
	private String run(String... args) throws Exception {
		// The child starts with the same java binary and class path as the test, and -Duser.home
		// makes the temporary folder its home directory.
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Duser.home=" + dir, "de.torlezo.spass.Main"));
		cmd.addAll(Arrays.asList(args));
		// redirectErrorStream merges stderr into the returned text, so a message on either stream
		// can be matched; directory(dir) makes names such as sys.pr resolve in the temporary
		// folder.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child can never block on a full pipe;
		// readAllBytes returns once the child closes its output.
		String out = new String(p.getInputStream().readAllBytes());
		exit = p.waitFor();
		return out;
	}

	private void write(String name, String text) throws IOException {
		Files.writeString(new File(dir, name).toPath(), text);
	}

	private String read(String name) throws IOException {
		return Files.readString(new File(dir, name).toPath());
	}

	/**
	 * Every config gets a Global section with one src named local, of type file, rooted at ".";
	 * entries name it through src="local".
	 */
	private static String cfg(String mappings) {
		return "<Config><Global><src name=\"local\" type=\"file\" src=\".\"/></Global>" + mappings + "</Config>";
	}

	/**
	 * An empty target leaves out the attribute and so gives the default mapping; mapping("alt", x)
	 * gives <Mapping target="alt">x</Mapping>.
	 */
	private static String mapping(String target, String... entries) {
		return "<Mapping" + (target.isEmpty() ? "" : " target=\"" + target + "\"") + ">"
				+ String.join("", entries) + "</Mapping>";
	}

	/**
	 * more goes into the tag as it stands, so it has to start with a space, as in " target=\"-\"".
	 */
	private static String entry(String search, String replace, String file, String more) {
		return "<entry src=\"local\" search=\"" + search + "\" replace=\"" + replace + "\" file=\"" + file
				+ "\"" + more + "/>";
	}

	@Test
	public void usageExitsZeroForHelpAndOneWithoutOutput() throws Exception {
		assertTrue(run("-h").contains("Usage: java -jar spass.jar [Options]"));
		assertEquals(0, exit);
		// A pr without -o, --modify or --dryrun has nowhere to go, so the run fails with exit 1.
		assertTrue(run("sys.pr").contains("No output file given"));
		assertEquals(1, exit);
	}

	@Test
	public void prinfoListsSectionsUsesAndSubsections() throws Exception {
		String out = run("--prinfo", "sys.pr");
		assertEquals(0, exit);
		// The five sections are Sys, Pkg1, Pkg2, Pkg3 and Unused. B1 is counted as the one
		// subsection of Sys. Its 6 lines are the two USE lines plus the four lines from system Sys
		// to endsystem Sys.
		assertTrue(out, out.contains("  5 sections\n  1 systems: Sys\n"));
		assertTrue(out, out.contains("system Sys:\n    USE: Pkg1 Pkg2\n    6 lines\n    1 subsection(s)"));
		assertTrue(out, out.contains("block B1:"));
	}

	@Test
	public void cfginfoPrintsTheConfigOfTheTarget() throws Exception {
		// The default mapping replaces Pkg1 and Pkg2, and target alt replaces Pkg3; for alt,
		// --cfginfo lists all three entries, so a named target also carries the default mapping.
		write("sys.cfg", cfg(mapping("", entry("Pkg1", "New1", "new.pr", ""), entry("Pkg2", "New2", "n.pr", ""))
				+ mapping("alt", entry("Pkg3", "Alt3", "alt.pr", ""))));
		String out = run("--cfginfo", "sys.pr", "alt");
		assertEquals(0, exit);
		assertTrue(out, out.contains("Src \"local\" File: ."));
		assertTrue(out, out.contains("search \"Pkg1\" replace with \"New1\""));
		assertTrue(out, out.contains("search \"Pkg2\" replace with \"New2\""));
		assertTrue(out, out.contains("search \"Pkg3\" replace with \"Alt3\""));
		// Even with no Global section and an empty, untargeted Mapping, the info still prints and
		// calls that mapping "default".
		write("sys.cfg", "<Config><Mapping/></Config>");
		assertTrue(run("--cfginfo", "sys.pr").contains("Mapping target: default"));
		assertEquals(0, exit);
		// Dropping the closing tag makes sys.cfg malformed; the run fails with exit 1 even though
		// the user config given next to it can be read.
		write("sys.cfg", cfg(mapping("")).replace("</Config>", ""));
		write("u.cfg", cfg(mapping("", entry("Pkg2", "Alt2", "alt.pr", ""))));
		assertTrue(run("--cfginfo", "sys.pr", "--userconfig", "u.cfg").contains("Config could not be read"));
		assertEquals(1, exit);
	}

	@Test
	public void replaceKeepsOnlyWhatTheSystemDependsOn() throws Exception {
		// The USE of Pkg1 becomes USE New1 and New1's text is added. B1 stays, Pkg3 stays because
		// Pkg2 uses it, and Pkg1 and Unused are gone.
		assertTrue(run("sys.pr", "-o", "out.pr").contains("All dependencies met"));
		assertEquals(0, exit);
		String pr = read("out.pr");
		assertTrue(pr, pr.contains("USE New1;\nUSE Pkg2;\nsystem Sys;"));
		assertTrue(pr, pr.contains(NEW1.trim()));
		assertTrue(pr, pr.contains("block B1;"));
		assertTrue(pr, pr.contains("package Pkg3;")); // used through Pkg2
		assertFalse(pr, pr.contains("Pkg1"));
		assertFalse(pr, pr.contains("Unused"));
		// comments before a USE; P, Q, R in that order, P uses R, R uses Q
		write("chain.pr", "/* P uses R,\n R uses Q */ // P uses R\nUSE R;\npackage P;\nendpackage P;\npackage Q;\nendpackage Q;\n"
				+ "USE Q;\npackage R;\nendpackage R;\nUSE P;\nsystem S;\nendsystem S;\n");
		// The packages stand in the order P, Q, R, yet P uses R and R uses Q.
		run("chain.pr", "-o", "chain-out.pr");
		pr = read("chain-out.pr");
		// Each package has to come after the ones it uses, so the output order is Q, R, P.
		assertTrue(pr, pr.indexOf("package Q;") < pr.indexOf("package R;"));
		assertTrue(pr, pr.indexOf("package R;") < pr.indexOf("package P;"));
	}

	@Test
	public void modifyWritesTheResultBackIntoTheInput() throws Exception {
		// Without -o, --modify writes the result back into sys.pr itself.
		run("--modify", "sys.pr");
		assertEquals(0, exit);
		assertTrue(read("sys.pr").contains("package New1;"));
		assertFalse(read("sys.pr").contains("Unused"));
	}

	@Test
	public void existingOutputIsRefusedUnlessOverwrite() throws Exception {
		// When out.pr already exists, a run without --overwrite exits 1 and leaves the file's text
		// "old" as it was.
		write("out.pr", "old");
		assertTrue(run("sys.pr", "-o", "out.pr").contains("File out.pr already exists"));
		assertEquals(1, exit);
		assertEquals("old", read("out.pr"));
		run("sys.pr", "-o", "out.pr", "--overwrite");
		assertEquals(0, exit);
		assertTrue(read("out.pr").contains("package New1;"));
	}

	@Test
	public void dotWritesAGraphInsteadOfThePr() throws Exception {
		// With --dot and -o out, the run writes out.dot and no file named out.
		run("--dot", "sys.pr", "-o", "out");
		assertEquals(0, exit);
		String dot = read("out.dot");
		assertTrue(dot, dot.startsWith("digraph SPaSs {\n"));
		// Node ids are built from the section type and the lower-cased name, so package New1
		// becomes Node_package_new1.
		assertTrue(dot, dot.contains("\tNode_package_new1 [shape=box, label=\"<package>\\nNew1\"];"));
		// The USE of Pkg3 by Pkg2 is drawn as a dashed edge.
		assertTrue(dot, dot.contains("\tNode_package_pkg2 -> Node_package_pkg3[style=dashed];"));
		assertFalse(new File(dir, "out").exists());
	}

	@Test
	public void differingPackageStopsTheMergeUnlessNonStrict() throws Exception {
		// new.pr now also holds a Pkg3 whose text differs from Pkg3 in sys.pr. A strict run stops
		// with exit 1, while --non-strict keeps the Pkg3 of sys.pr, signal p3, and leaves out the
		// other.
		write("new.pr", NEW1 + "package Pkg3;\n  signal other;\nendpackage Pkg3;\n");
		assertTrue(run("sys.pr", "-o", "out.pr").contains("Tried to merge different sections"));
		assertEquals(1, exit);
		run("sys.pr", "-o", "out.pr", "--non-strict");
		assertEquals(0, exit);
		assertTrue(read("out.pr").contains("signal p3;"));
		assertFalse(read("out.pr").contains("signal other;"));
	}

	@Test
	public void targetOverlaysTheDefaultAndInheritingEntryHandsItOn() throws Exception {
		// The default entry carries target="-" and the alt mapping replaces Pkg2 with Alt2.
		// new.cfg maps Inner to Alt2 only under alt, so USE Alt2 can appear in New1 only if the
		// alt target is handed on to new.pr's config.
		write("sys.cfg", cfg(mapping("", entry("Pkg1", "New1", "new.pr", " target=\"-\""))
				+ mapping("alt", entry("Pkg2", "Alt2", "alt.pr", ""))));
		write("new.pr", "USE Inner;\n" + NEW1 + INNER);
		write("new.cfg", cfg(mapping("alt", entry("Inner", "Alt2", "alt.pr", ""))));
		run("sys.pr", "alt", "-o", "out.pr");
		assertEquals(0, exit);
		String pr = read("out.pr");
		assertTrue(pr, pr.contains("USE Alt2;\npackage New1;"));
		assertFalse(pr, pr.contains("Inner"));
		assertFalse(pr, pr.contains("Pkg2"));
		// An unknown target fails with exit 1.
		assertTrue(run("sys.pr", "nope", "-o", "out2.pr").contains("Target \"nope\" not found"));
		assertEquals(1, exit);
	}

	@Test
	public void replacingPackageIsMappedByItsOwnConfig() throws Exception {
		// No target is given, so new.cfg's default mapping turns New1's USE Inner into USE Deep
		// and adds deep.pr's package.
		write("new.pr", "USE Inner;\n" + NEW1 + INNER);
		write("new.cfg", cfg(mapping("", entry("Inner", "Deep", "deep.pr", ""))));
		run("sys.pr", "-o", "out.pr");
		assertEquals(0, exit);
		String pr = read("out.pr");
		assertTrue(pr, pr.contains("USE Deep;\npackage New1;"));
		assertTrue(pr, pr.contains("package Deep;"));
		assertFalse(pr, pr.contains("Inner"));
		// A truncated new.cfg fails the run with exit 1, and the message names the searched
		// package, Pkg1.
		write("new.cfg", "<Config>");
		assertTrue(run("sys.pr", "-o", "out2.pr").contains("Config of Pkg1 could not be read"));
		assertEquals(1, exit);
	}

	@Test
	public void globalConfigsMergeUserOverSystemForAPrWithoutConfig() throws Exception {
		// Without sys.cfg, only the two global configs map. Both map Pkg1, and only s.cfg maps
		// Pkg2. The output has USE Deep and USE Alt2, so the user entry wins for Pkg1 and the
		// system entry still applies to Pkg2.
		new File(dir, "sys.cfg").delete();
		write("s.cfg", cfg(mapping("", entry("Pkg1", "New1", "new.pr", ""), entry("Pkg2", "Alt2", "alt.pr", ""))));
		write("u.cfg", cfg(mapping("", entry("Pkg1", "Deep", "deep.pr", ""))));
		run("sys.pr", "-o", "out.pr", "--systemconfig", "s.cfg", "--userconfig", "u.cfg");
		assertEquals(0, exit);
		String pr = read("out.pr");
		assertTrue(pr, pr.contains("USE Deep;\nUSE Alt2;\nsystem Sys;"));
		assertFalse(pr, pr.contains("New1"));
	}

	@Test
	public void globalEntriesAreAddedToTheOwnConfig() throws Exception {
		// sys.cfg still maps Pkg1 and the user config adds Pkg2, so both replacements apply.
		write("u.cfg", cfg(mapping("", entry("Pkg2", "Alt2", "alt.pr", ""))));
		run("sys.pr", "-o", "out.pr", "--userconfig", "u.cfg");
		assertEquals(0, exit);
		assertTrue(read("out.pr").contains("USE New1;\nUSE Alt2;\nsystem Sys;"));
	}

	@Test
	public void dryrunPrintsTheResultAndChangesNoFile() throws Exception {
		String out = run("--dryrun", "sys.pr");
		assertEquals(0, exit);
		// The dry run prints the result as a section listing.
		assertTrue(out, out.contains("  package New1:\n"));
		assertFalse(out, out.contains("Pkg1"));
		// Even together with --modify and -o, a dry run writes no out.pr and leaves sys.pr byte
		// for byte equal to SYS.
		run("--dryrun", "--modify", "sys.pr", "-o", "out.pr");
		assertEquals(0, exit);
		assertFalse(new File(dir, "out.pr").exists());
		assertEquals(SYS, read("sys.pr"));
	}

	@Test
	public void quietSilencesAndVerboseAddsMessages() throws Exception {
		// -q prints nothing at all, yet out.pr is still written.
		assertEquals("", run("-q", "sys.pr", "-o", "out.pr"));
		assertTrue(new File(dir, "out.pr").exists());
		// --overwrite is needed here because the quiet run above already made out.pr.
		assertTrue(run("-v", "--overwrite", "sys.pr", "-o", "out.pr").contains("Replacing Pkg1 with New1"));
	}

	/** Makes a Subversion repository in dir: trunk/new.pr at revision 1, another text at HEAD. */
	private String svnRepository() throws Exception {
		// Revision 1 holds trunk/new.pr, which is New1 using Inner, and trunk/new.cfg, which maps
		// Inner to Deep; revision 2 deletes new.pr; revision 3 adds a different New1 with signal
		// head. So HEAD's new.pr differs from revision 1's.
		File repo = new File(dir, "repo");
		new SVNAdmin().create(repo.getPath(), false, false, null, "fsfs");
		String url = "file://" + repo.getAbsolutePath();
		File trunk = new File(dir, "import/trunk");
		trunk.mkdirs();
		Files.writeString(new File(trunk, "new.pr").toPath(), "USE Inner;\n" + NEW1 + INNER);
		Files.writeString(new File(trunk, "new.cfg").toPath(), cfg(mapping("", entry("Inner", "Deep", "deep.pr", ""))));
		SVNClient client = new SVNClient();
		// The import folder's parent is imported, so its trunk folder lands at url/trunk.
		client.doImport(trunk.getParent(), url, "revision 1", true);
		// The path is deleted in its own commit, so revision 3 can add a new file under the same
		// name.
		client.remove(new String[] { url + "/trunk/new.pr" }, "revision 2", true);
		Files.writeString(new File(trunk, "new.pr").toPath(), "package New1;\n  signal head;\nendpackage New1;\n");
		client.doImport(new File(trunk, "new.pr").getPath(), url + "/trunk/new.pr", "revision 3", false);
		return url;
	}

	/**
	 * Global defines a src named repo, of type svn, at url; the single entry replaces Pkg1 with
	 * New1 read from file on branch trunk at revision 1.
	 */
	private static String svnCfg(String url, String file) {
		return "<Config><Global><src name=\"repo\" type=\"svn\" src=\"" + url + "\" user=\"u\" pwd=\"p\"/></Global>"
				+ "<Mapping><entry src=\"repo\" search=\"Pkg1\" replace=\"New1\" file=\"" + file
				+ "\" branch=\"trunk\" revision=\"1\"/></Mapping></Config>";
	}

	@Test
	public void svnSourceIsReadAtTheEntrysRevisionWithItsConfig() throws Exception {
		write("sys.cfg", svnCfg(svnRepository(), "new.pr"));
		run("sys.pr", "-o", "out.pr");
		assertEquals(0, exit);
		String pr = read("out.pr");
		assertTrue(pr, pr.contains("USE New1;\nUSE Pkg2;\nsystem Sys;"));
		// Revision 1's New1, signal n1, arrives with USE Deep from trunk/new.cfg, and HEAD's
		// signal head is absent.
		assertTrue(pr, pr.contains("USE Deep;\npackage New1;\n  signal n1;"));
		assertFalse(pr, pr.contains("signal head;"));
	}

	@Test
	public void svnFileNotInTheRepositoryLeavesDependenciesMissing() throws Exception {
		write("sys.cfg", svnCfg(svnRepository(), "missing.pr"));
		// A file absent from the repository gives only a warning, and the run still exits 0.
		assertTrue(run("sys.pr", "-o", "out.pr").contains("Warning: Some dependencies are missing!"));
		assertEquals(0, exit);
	}
}
