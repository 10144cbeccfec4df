package norterex;

import org.eclipse.jgit.lib.AnyObjectId;

/**
 * The object id of an unmerged index entry: the blob of our side of the merge.
 */
public final class ObjectId2 {
    private final String name;

    private ObjectId2(String name) {
        this.name = name;
    }

    public static ObjectId2 of(AnyObjectId id) {
        return id != null ? new ObjectId2(id.name()) : null;
    }

    public String sortKey() {
        return name;
    }

    @Override
    public String toString() {
        return name.substring(0, 7);
    }
}
