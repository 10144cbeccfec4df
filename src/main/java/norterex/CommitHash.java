/*
 * Wraps a hash string, taking equality, hashing and text from it.
 */
package norterex;

/**
 * A full commit hash: 40 lowercase hex characters.
 */
public final class CommitHash {
    private final String hash;

    /**
     * This constructor checks nothing; CommitHashes.parse validates the text before calling it.
     */
    CommitHash(String hash) {
        this.hash = hash;
    }

    public String getHash() {
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CommitHash && hash.equals(((CommitHash) o).hash);
    }

    @Override
    public int hashCode() {
        return hash.hashCode();
    }

    @Override
    public String toString() {
        return hash;
    }
}
