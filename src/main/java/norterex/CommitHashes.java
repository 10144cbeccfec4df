/*
 * Converts between hash text, JGit object ids and CommitHash values.
 */
package norterex;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;

/**
 * Converts between commit hashes, their text and JGit's object ids.
 */
public final class CommitHashes {
    private CommitHashes() {
    }

    public static boolean isValid(String hash) {
        // Requires exactly 40 characters of lowercase hex, so uppercase or abbreviated hashes are
        // rejected.
        return hash != null && hash.length() == Constants.OBJECT_ID_STRING_LENGTH && hash.matches("[0-9a-f]+");
    }

    public static CommitHash parse(String hash) {
        Checks.check(isValid(hash));
        return new CommitHash(hash);
    }

    /**
     * An object id's name is lowercase hex, so the result also passes isValid.
     */
    public static CommitHash fromObjectId(AnyObjectId id) {
        return new CommitHash(id.name());
    }

    public static ObjectId toObjectId(CommitHash hash) {
        return ObjectId.fromString(hash.getHash());
    }
}
