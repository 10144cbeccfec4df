package norterex;

/**
 * A flag one thread sets and another reads, e.g. to cancel an operation.
 */
public final class Flag {
    private volatile boolean value;

    public boolean get() {
        return value;
    }

    public void set(boolean value) {
        this.value = value;
    }
}
