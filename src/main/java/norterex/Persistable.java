package norterex;

/**
 * An object stored as named properties.
 */
public interface Persistable {
    void writeTo(PropertyWriter writer);

    void readFrom(PropertyReader reader) throws PersistenceException;
}
