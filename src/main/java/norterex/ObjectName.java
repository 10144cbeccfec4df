package norterex;

public final class ObjectName {
    private ObjectName() {
    }

    /**
     * The first seven characters of the hash.
     */
    public static String shorten(CommitHash hash) {
        return hash.getHash().substring(0, 7);
    }
}
