package norterex;

/**
 * A review database commit whose tree is read.
 */
public interface CommitSource {
    CommitHash getCommitHash();
}
