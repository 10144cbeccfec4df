/*
 * Wraps a full ref name with helpers for its short form and its remote; equality and hashing go by
 * the exact name.
 */
package norterex;

import org.eclipse.jgit.lib.Repository;

/**
 * A full ref name, such as refs/heads/master.
 */
public final class BranchRef {
    private static final String HEADS = "refs/heads/";
    private static final String REMOTES = "refs/remotes/";

    private final String name;

    private BranchRef(String name) {
        this.name = name;
    }

    public static BranchRef create(String name) {
        return new BranchRef(name);
    }

    /**
     * create accepts any string, while parse first applies JGit's ref-name rule and throws
     * IllegalStateException when it fails, null included.
     */
    public static BranchRef parse(String name) {
        Checks.check(isValid(name));
        return create(name);
    }

    public static boolean isValid(String name) {
        return name != null && Repository.isValidRefName(name);
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return Repository.shortenRefName(name);
    }

    /**
     * A ref under refs/remotes/ is always remote, and a ref under refs/tags/ only when includeTags
     * is true.
     */
    public boolean isRemote(boolean includeTags) {
        return name.startsWith(REMOTES) || includeTags && name.startsWith("refs/tags/");
    }

    /**
     * The remote's name for refs/remotes/<remote>/..., else null.
     */
    public String getRemoteName() {
        if (!name.startsWith(REMOTES)) {
            return null;
        }
        // The search starts after the prefix. refs/remotes/origin/main yields origin, while
        // refs/remotes/origin, having no further slash, yields null.
        int slash = name.indexOf('/', REMOTES.length());
        return slash < 0 ? null : name.substring(REMOTES.length(), slash);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BranchRef && name.equals(((BranchRef) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
