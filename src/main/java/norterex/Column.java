package norterex;

/**
 * A column of a file table: the text of a row's value and the sort order of two rows.
 */
public abstract class Column {
    private final String title;

    protected Column(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public abstract String formatValue(Object value);

    public abstract int compareValues(Object value1, Object value2, boolean ascending);
}
