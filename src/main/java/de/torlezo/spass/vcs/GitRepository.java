package de.torlezo.spass.vcs;

/**
 * Pseudo-committish names resolved by callers; Git.getFile treats BASE as HEAD.
 */
public interface GitRepository {

	/** Pseudo-committish, revision of base (unmerged) version. */
	public final static String REVISION_BASE = "BASE";

	/** Pseudo-committish, revision of current (merged) version. */
	public final static String REVISION_CURRENT = "LOCAL";

	/** Pseudo-committish, revision of HEAD version. */
	public final static String REVISION_HEAD = "HEAD";

	/** Directory inside the repository root dir deciding the repository. */
	public final static String GIT_DIR = ".git";

}
