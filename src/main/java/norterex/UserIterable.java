/*
 * Wraps a raw list of review users so that iterating it reports an "Adding user" line through the
 * push options for each user. The report happens as next hands out each user, not when the
 * iterable is built.
 */
package norterex;

import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Iterates review users, reporting each one through the push options as it is handed out.
 */
final class UserIterable implements Iterable {
    private final List users;
    private final PushOptions pushOpts;

    public UserIterable(@NotNull List users, @NotNull PushOptions pushOpts) {
        this.users = users;
        this.pushOpts = pushOpts;
    }

    @Override
    public Iterator iterator() {
        final Iterator it = users.iterator();
        return new Iterator() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Object next() {
                // An element that is not a ReviewUser fails here with ClassCastException before
                // anything is reported.
                ReviewUser user = (ReviewUser) it.next();
                pushOpts.report("Adding user '" + user.getLogin() + "'...");
                return user;
            }
        };
    }
}
