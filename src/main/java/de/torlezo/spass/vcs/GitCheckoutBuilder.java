package de.torlezo.spass.vcs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.spearce.jgit.lib.FileTreeEntry;
import org.spearce.jgit.lib.ObjectId;
import org.spearce.jgit.lib.Repository;
import org.spearce.jgit.lib.TreeEntry;

/**
 * Checks a single file of a git repository out at a given revision.
 */
public class GitCheckoutBuilder {

	private final File root;
	private String revision = GitRepository.REVISION_HEAD;
	private File file;
	private File destination;

	private GitCheckoutBuilder( File root ) {
		this.root = root;
	}

	/** Starts a checkout from the repository whose work tree is root. */
	public static GitCheckoutBuilder create( File root ) {
		return new GitCheckoutBuilder( root );
	}

	/** The revision to check out: HEAD, a branch or a SHA-1. */
	public GitCheckoutBuilder revision( String revision ) {
		this.revision = revision;
		return this;
	}

	/** The file (relative to the root) to check out, and where to write it. */
	public GitCheckoutBuilder file( File file, File destination ) {
		this.file = file;
		this.destination = destination;
		return this;
	}

	/** Writes the file's content at the revision to the destination. */
	public void checkout() throws FileNotFoundException, IOException {
		final String path = file.getPath().replace( File.separatorChar, '/' );
		final Repository repo = Git.getRepository( root );
		if ( repo == null ) {
			throw new FileNotFoundException( root + ": no git repository" );
		}
		try {
			final ObjectId commit = repo.resolve( revision );
			final TreeEntry entry = commit == null
					? null
					: repo.mapCommit( commit ).getTree().findBlobMember( path );
			if ( !( entry instanceof FileTreeEntry ) ) {
				throw new FileNotFoundException( path + " at revision " + revision );
			}
			final OutputStream out = new FileOutputStream( destination );
			try {
				out.write( ( (FileTreeEntry) entry ).openReader().getBytes() );
			} finally {
				out.close();
			}
		} finally {
			repo.close();
		}
	}

}
