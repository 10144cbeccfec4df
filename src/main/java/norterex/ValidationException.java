/*
 * Checked exception with no message that a Validator throws to reject a changed value.
 */
package norterex;

public class ValidationException extends Exception {
    public ValidationException() {
    }
}
