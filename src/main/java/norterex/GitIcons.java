/*
 * Holds the icon references for working-tree rows as constants, each named by a git/ path; an
 * IconRef makes its blank 16x16 image only on its first toImage call, so no image exists until one
 * is asked for.
 */
package norterex;

/**
 * The icons of working-tree rows. Blank placeholders until there is art.
 */
public final class GitIcons {
    public static final IconRef CONFLICT = new IconRef("git/conflict");
    public static final IconRef IGNORED = new IconRef("git/ignored");
    public static final IconRef INDEX_ADDED = new IconRef("git/index-added");
    public static final IconRef INDEX_COPIED = new IconRef("git/index-copied");
    public static final IconRef INDEX_REMOVED = new IconRef("git/index-removed");
    public static final IconRef INDEX_RENAMED = new IconRef("git/index-renamed");
    public static final IconRef MISSING = new IconRef("git/missing");
    public static final IconRef MODIFIED = new IconRef("git/modified");
    public static final IconRef REMOVED = new IconRef("git/removed");
    public static final IconRef UNCHANGED = new IconRef("git/unchanged");
    public static final IconRef UNMERGED = new IconRef("git/unmerged");
    public static final IconRef UNTRACKED = new IconRef("git/untracked");
    public static final IconRef UNTRACKED_ADDED = new IconRef("git/untracked-added");
    public static final IconRef UNTRACKED_STAGED = new IconRef("git/untracked-staged");

    /**
     * Private constructor: the class only holds constants and is never instantiated.
     */
    private GitIcons() {
    }
}
