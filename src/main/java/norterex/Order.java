/*
 * Holds one shared comparator that sorts branch refs by their name.
 */
package norterex;

import java.util.Comparator;

public final class Order {
    public static final Comparator<BranchRef> BY_NAME = Comparator.comparing(BranchRef::getName);

    private Order() {
    }
}
