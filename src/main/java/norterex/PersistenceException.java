/*
 * A checked error for stored property values that cannot be read back.
 */
package norterex;

public class PersistenceException extends Exception {
    public PersistenceException(String message) {
        super(message);
    }
}
