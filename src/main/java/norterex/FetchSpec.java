/*
 * Holds a ref mapping as source, destination and force flag and renders it in JGit refspec syntax,
 * for example +refs/heads/main:refs/remotes/origin/main when forced.
 */
package norterex;

import org.eclipse.jgit.transport.RefSpec;
import org.jetbrains.annotations.NotNull;

/**
 * A ref mapping for a fetch or push: source ref to destination ref. An empty source deletes the
 * destination.
 */
public final class FetchSpec {
    private final String source;
    private final String destination;
    private final boolean force;

    private FetchSpec(String source, String destination, boolean force) {
        this.source = source;
        this.destination = destination;
        this.force = force;
    }

    /**
     * @throws ReadException if the spec is invalid
     */
    public static FetchSpec create(@NotNull String source, @NotNull String destination, boolean force) throws ReadException {
        FetchSpec spec = new FetchSpec(source, destination, force);
        try {
            // Builds a RefSpec only to validate it: JGit's parse errors surface as
            // IllegalArgumentException, turned into a ReadException that quotes the spec.
            spec.toRefSpec();
        } catch (IllegalArgumentException e) {
            throw new ReadException("Invalid ref spec '" + spec + "'.", e.getMessage());
        }
        return spec;
    }

    public String getSource() {
        return source;
    }

    public String getDestination() {
        return destination;
    }

    public boolean isForce() {
        return force;
    }

    public boolean isDelete() {
        return source.isEmpty();
    }

    public RefSpec toRefSpec() {
        // Parsed anew on each call from toString; create has already checked that this parse
        // succeeds.
        return new RefSpec(toString());
    }

    @Override
    public String toString() {
        return (force ? "+" : "") + source + ":" + destination;
    }
}
