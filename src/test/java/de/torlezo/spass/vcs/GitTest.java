/*
 * Builds a real repository with the git command line, makes two commits that change sub/a.pr, and
 * checks that Git.getFile returns a file's text at a SHA-1 or at HEAD. For an empty file it
 * returns null, and for a path the commit lacks it throws FileNotFoundException.
 */
package de.torlezo.spass.vcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GitTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs git in the repository; returns what it prints, trimmed. */
	private String git( String... args ) throws Exception {
		// The -c settings give commits an author, so commit works without any global git config.
		List<String> cmd = new ArrayList<String>( Arrays.asList( "git", "-c", "user.name=t", "-c", "user.email=t@t" ) );
		cmd.addAll( Arrays.asList( args ) );
		Process p = new ProcessBuilder( cmd ).directory( tmp.getRoot() ).redirectErrorStream( true ).start();
		String out = new String( p.getInputStream().readAllBytes() ).trim();
		// A nonzero git exit fails the test, with git's output as the message.
		assertEquals( out, 0, p.waitFor() );
		return out;
	}

	@Test
	public void getFileGivesTheTextAtTheRevision() throws Exception {
		File root = tmp.getRoot();
		File sub = tmp.newFolder( "sub" );
		git( "init", "-q" );
		Files.writeString( new File( sub, "a.pr" ).toPath(), "one" );
		Files.writeString( new File( root, "empty.pr" ).toPath(), "" );
		git( "add", "." );
		git( "commit", "-q", "-m", "first" );
		String first = git( "rev-parse", "HEAD" );
		Files.writeString( new File( sub, "a.pr" ).toPath(), "two" );
		git( "commit", "-q", "-a", "-m", "second" );

		Git g = new Git();
		// The first commit still gives "one" even though HEAD now holds "two".
		assertEquals( "one", g.getFile( root.getPath(), null, new File( "sub/a.pr" ), first ) );
		assertEquals( "two", g.getFile( root.getPath(), null, new File( "sub/a.pr" ), "HEAD" ) );
		assertNull( g.getFile( root.getPath(), null, new File( "empty.pr" ), "HEAD" ) );
		try {
			g.getFile( root.getPath(), null, new File( "sub/missing.pr" ), "HEAD" );
			org.junit.Assert.fail( "a path the commit does not hold" );
		} catch ( FileNotFoundException e ) {
			// expected
		}
	}

}
