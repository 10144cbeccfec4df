/*
 * Holds the icon references for rows that carry a commit's change, each named by a hosting/ path;
 * besides the states GitIcons has, it adds ADDED, COPIED and RENAMED. Each IconRef creates its
 * blank 16x16 image lazily on first toImage.
 */
package norterex;

/**
 * The icons of rows that carry a commit's change. Blank placeholders until there is art.
 */
public final class HostingIcons {
    public static final IconRef ADDED = new IconRef("hosting/added");
    public static final IconRef CONFLICT = new IconRef("hosting/conflict");
    public static final IconRef COPIED = new IconRef("hosting/copied");
    public static final IconRef IGNORED = new IconRef("hosting/ignored");
    public static final IconRef INDEX_ADDED = new IconRef("hosting/index-added");
    public static final IconRef INDEX_COPIED = new IconRef("hosting/index-copied");
    public static final IconRef INDEX_REMOVED = new IconRef("hosting/index-removed");
    public static final IconRef INDEX_RENAMED = new IconRef("hosting/index-renamed");
    public static final IconRef MISSING = new IconRef("hosting/missing");
    public static final IconRef MODIFIED = new IconRef("hosting/modified");
    public static final IconRef REMOVED = new IconRef("hosting/removed");
    public static final IconRef RENAMED = new IconRef("hosting/renamed");
    public static final IconRef UNCHANGED = new IconRef("hosting/unchanged");
    public static final IconRef UNMERGED = new IconRef("hosting/unmerged");
    public static final IconRef UNTRACKED = new IconRef("hosting/untracked");
    public static final IconRef UNTRACKED_ADDED = new IconRef("hosting/untracked-added");
    public static final IconRef UNTRACKED_STAGED = new IconRef("hosting/untracked-staged");

    /**
     * No instances: only the constants are used.
     */
    private HostingIcons() {
    }
}
