package norterex;

import org.eclipse.jgit.lib.AnyObjectId;

/**
 * The object id of an unmerged index entry: the blob of our side of the merge.
 */
public final class BlobId {
    private final String name;

    private BlobId(String name) {
        this.name = name;
    }

    public static BlobId of(AnyObjectId id) {
        return id != null ? new BlobId(id.name()) : null;
    }

    public String sortKey() {
        return name;
    }

    @Override
    public String toString() {
        return name.substring(0, 7);
    }
}
