/*
 * Wraps a review id string. generate makes a random id, parse accepts only text that
 * CommitHashes.isValid approves, and fromCommitHash takes a commit hash's text. Equality, hash
 * code and text all go by the string alone.
 */
package norterex;

import java.security.SecureRandom;

import org.eclipse.jgit.lib.Constants;

/**
 * A review's id: 40 lowercase hex characters, like a commit hash.
 */
public final class PullRequestId {
    /**
     * One shared SecureRandom serves every generate call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String id;

    private PullRequestId(String id) {
        this.id = id;
    }

    public static PullRequestId generate() {
        // OBJECT_ID_LENGTH is 20 bytes, and %02x turns each byte into two lowercase hex digits,
        // giving 40 characters. For example, byte 0x0a gives 0a and byte -1 gives ff.
        byte[] bytes = new byte[Constants.OBJECT_ID_LENGTH];
        RANDOM.nextBytes(bytes);
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return new PullRequestId(builder.toString());
    }

    /**
     * Returns null when the text is no valid id.
     */
    public static PullRequestId parse(String id) {
        // Returns null rather than throwing, so callers such as PropertyBag.read must check the
        // result.
        return CommitHashes.isValid(id) ? new PullRequestId(id) : null;
    }

    public static PullRequestId fromCommitHash(CommitHash hash) {
        // Takes the hash text as it is, without the isValid check that parse applies.
        return new PullRequestId(hash.getHash());
    }

    public String asString() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PullRequestId && id.equals(((PullRequestId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
