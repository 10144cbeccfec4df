package norterex;

/**
 * An editor of a named configuration.
 */
public interface ConfigEditor {
    /**
     * The typed name, null when none was typed.
     */
    String getName();
}
