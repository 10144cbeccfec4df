/*
 * Declares one call that creates a connection result, either interactive or not, with errors going
 * to the given reporter.
 */
package norterex;

public interface ConnectionFactory {
   ConnectionResult createConnection(boolean interactive, ErrorReporter errorReporter);
}
