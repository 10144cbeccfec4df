/*
 * Static guards that throw IllegalStateException with a fixed message when a condition is false or
 * a value is null.
 */
package norterex;

/**
 * Assertions that fail fast with an IllegalStateException.
 */
public final class Checks {
    private Checks() {
    }

    public static void check(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("Check failed");
        }
    }

    /**
     * Returns its argument, so a call can wrap an expression inline.
     */
    public static <T> T notNull(T value) {
        if (value == null) {
            throw new IllegalStateException("Value must not be null");
        }
        return value;
    }
}
