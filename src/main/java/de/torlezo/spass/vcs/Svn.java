/*
 * Fetches one file's content from a Subversion URL with the JavaHL client. The constructor
 * installs a prompt that declines authentication: the three-argument prompt logs, and the other
 * callbacks throw. getFile sets credentials on the shared client, streams into a reused buffer and
 * turns client errors into FileNotFoundException.
 */
package de.torlezo.spass.vcs;

import de.torlezo.spass.Main;
import de.torlezo.spass.Util;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;

import org.tigris.subversion.javahl.ClientException;
import org.tigris.subversion.javahl.PromptUserPassword3;
import org.tigris.subversion.javahl.Revision;
import org.tigris.subversion.javahl.SVNClient;

public class Svn {

	private SVNClient svn = new SVNClient();
	/**
	 * Shared across calls: getFile resets it before each read, so its content holds only until the
	 * next call.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream( 200 );

	public Svn() {
		// Set prompt for authentication requests.
		svn.setPrompt( new PromptUserPassword3() {

			// Returning false supplies no credentials for the realm.
			@Override
			public boolean prompt( String realm, String user,
						boolean maySave ) {
				Util.logErr( Main.LOG.NORMAL, "Authentication for " +
							 realm + " not supported (yet)" );
				return false;
			}

			@Override
			public String askQuestion( String realm, String question, boolean showAnswer,
							boolean maySave ) {
				throw new UnsupportedOperationException( "Not supported yet." );
			}

			@Override
			public boolean userAllowedSave() {
				return false;
			}

			@Override
			public int askTrustSSLServer( String info, boolean allowPermanently ) {
				throw new UnsupportedOperationException( "Not supported yet." );
			}

			@Override
			public boolean prompt( String realm, String user ) {
				throw new UnsupportedOperationException( "Not supported yet." );
			}

			@Override
			public boolean askYesNo( String realm, String question, boolean yesIsDefault ) {
				throw new UnsupportedOperationException( "Not supported yet." );
			}

			@Override
			public String askQuestion( String realm, String question, boolean showAnswer ) {
				throw new UnsupportedOperationException( "Not supported yet." );
			}

			@Override
			public String getUsername() {
				throw new UnsupportedOperationException( "Not supported yet." );
			}

			@Override
			public String getPassword() {
				throw new UnsupportedOperationException( "Not supported yet." );
			}

		} );
	}

	public String getFile( String uri, int revision, String user, String pwd )
			throws FileNotFoundException {
		// A negative revision, such as -1, selects HEAD, while 5 selects revision 5.
		try {
			// Get revision id to query.
			Revision rev = revision < 0
					? Revision.HEAD
					: new Revision.Number( revision );

			// Prepare, query and read file.
			buffer.reset();
			svn.username( user );
			svn.password( pwd );
			// The same revision serves as both peg and operative revision.
			svn.streamFileContent( uri, rev, rev, 200, buffer );
			return buffer.toString();
		} catch ( ClientException ex ) {
			// Any client error, including refused authentication, is reported as a missing file
			// named by the URI.
			throw new FileNotFoundException( uri );
		}
	}

}
