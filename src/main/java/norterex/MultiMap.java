package norterex;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map from a key to a set of values. {@link #get} gives an empty set for an absent key.
 */
public final class MultiMap<K, V> {
    private final Map<K, Set<V>> map = new LinkedHashMap<>();

    public static <K, V> MultiMap<K, V> create() {
        return new MultiMap<>();
    }

    public void put(K key, V value) {
        map.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(value);
    }

    public Set<V> get(K key) {
        Set<V> values = map.get(key);
        return values != null ? values : Collections.emptySet();
    }

    public Set<K> keySet() {
        return map.keySet();
    }

    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    public void remove(K key, V value) {
        Set<V> values = map.get(key);
        if (values != null && values.remove(value) && values.isEmpty()) {
            map.remove(key);
        }
    }
}
