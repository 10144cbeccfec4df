package norterex;

import java.util.Objects;

/**
 * Null-safe comparing and equality helpers.
 */
public final class Comparisons {
    private Comparisons() {
    }

    public static <T extends Comparable<? super T>> int compare(T a, T b) {
        return a.compareTo(b);
    }

    public static int compare(boolean a, boolean b) {
        return Boolean.compare(a, b);
    }

    /**
     * 0 when both are null or both are not null; otherwise null sorts first.
     */
    public static int compareNullable(Object a, Object b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : 0;
    }

    public static int orient(int result, boolean ascending) {
        return ascending ? result : -result;
    }

    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
