package norterex;

/**
 * Gives the text shown for a value.
 */
public interface TextProvider {
    String getText(Object value);
}
