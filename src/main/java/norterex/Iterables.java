/*
 * Static list helpers: concat, sorted and toList each build and return a fresh ArrayList from
 * their inputs, while addAllAbsent changes the caller's list in place and returns nothing.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * List helpers; every method returns a new list.
 */
public final class Iterables {
    private Iterables() {
    }

    /**
     * Appends, in iteration order, each item not already present, so a value repeated in items is
     * added once; every contains call scans the whole list, so the cost grows with list size times
     * item count.
     */
    public static <T> void addAllAbsent(List<T> list, Collection<? extends T> items) {
        for (T item : items) {
            if (!list.contains(item)) {
                list.add(item);
            }
        }
    }

    @SafeVarargs
    public static <T> List<T> concat(List<? extends T>... lists) {
        List<T> result = new ArrayList<>();
        for (List<? extends T> list : lists) {
            result.addAll(list);
        }
        return result;
    }

    public static <T> List<T> sorted(Collection<? extends T> items, Comparator<? super T> comparator) {
        List<T> result = new ArrayList<>(items);
        result.sort(comparator);
        return result;
    }

    public static <T> List<T> toList(Collection<? extends T> items) {
        return new ArrayList<>(items);
    }
}
