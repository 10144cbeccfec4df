/*
 * Holds two values whose equality, hash code and text all come from both of them together, so a
 * pair can serve as a map key or a set element. Its fields are set once, in the constructor.
 */
package norterex;

import java.util.Objects;

/**
 * Two values with value equality.
 */
public final class Pair<A, B> {
    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        // Null parts count as equal to each other. The type parameters are not compared, so any
        // two pairs with equal parts are equal.
        return o instanceof Pair && Objects.equals(first, ((Pair<?, ?>) o).first)
            && Objects.equals(second, ((Pair<?, ?>) o).second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
