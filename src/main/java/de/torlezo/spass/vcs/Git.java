/*
 * Reads files from Git repositories. getRepository opens the repository in the root's .git
 * directory and gives null when that fails. getFile maps BASE to HEAD, uses GitCheckoutBuilder to
 * check the file out at that revision into a temp file, and returns the file's text, or null for
 * revision "-1".
 */
package de.torlezo.spass.vcs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import de.torlezo.spass.Util;

import org.spearce.jgit.lib.Repository;

public class Git {

	public static Repository getRepository( File root ) {
		Repository repo = null;
		final File gitDir = new File(root, GitRepository.GIT_DIR);
		try {
			repo = new Repository(gitDir);
		} catch ( IOException e ) {
			// Not a readable repository, null is returned.
		}
		return repo;
	}

	public String getFile( String uri, String path, File f, String revision )
			throws FileNotFoundException, IOException {
		if ( revision.equals( "-1" ) ) {
			return null;
		}
		if ( GitRepository.REVISION_BASE.equals( revision ) ) {
			revision = GitRepository.REVISION_HEAD;
		}

		File tempFile = File.createTempFile("tmp", "-" + f.getName() );

		final File repository = new File( uri );

		GitCheckoutBuilder builder = GitCheckoutBuilder
				.create(repository)
				.revision( revision )
				.file( f, tempFile );
		builder.checkout();
		
		// An empty checkout gives null, not an empty string.
		if ( tempFile.length() == 0 ) {
			return null;
		} else {
			String content = Util.getFileAsString( tempFile );
			tempFile.delete();
			return content;
		}
	}

}
