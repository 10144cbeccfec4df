/*
 * Test over an index key, change details and a change; StatusFilter implements it.
 */
package norterex;

public interface StatusMatcher {
   boolean matches(ChangeKey key, ChangeDetails details, Change change);
}
