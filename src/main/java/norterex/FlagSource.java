package norterex;

/**
 * Tells whether something is switched on, e.g. whether the transport is cancelled.
 */
public interface FlagSource {
    boolean isEnabled();
}
