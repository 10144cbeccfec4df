package norterex;

/**
 * What a {@link RefCollector} reports.
 */
public enum RefCollectorFlag {
    /** The candidate commits themselves, as they are reachable or not. */
    COMMITS
}
