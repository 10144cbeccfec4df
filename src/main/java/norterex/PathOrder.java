/*
 * Holds one shared comparator that sorts review paths by their path.
 */
package norterex;

import java.util.Comparator;

public final class PathOrder {
    public static final Comparator<ReviewPath> BY_PATH = Comparator.comparing(ReviewPath::getPath);

    private PathOrder() {
    }
}
