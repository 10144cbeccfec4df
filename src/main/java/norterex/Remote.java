package norterex;

/**
 * A configured remote of the repository, known by its name.
 */
public interface Remote {
    String getName();
}
