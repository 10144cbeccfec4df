package norterex;

import java.util.List;

/**
 * A repository together with the means to reach its remotes.
 */
public interface RepoSource {
    RepoContext getContext();

    /** The configured remotes. */
    List<RemoteEntry> getRemoteSettings();

    /**
     * Pushes the given specs (an empty source deletes the remote ref).
     *
     * @param force forces every update, whatever the spec says
     * @return true if the push failed or the remote rejected an update
     */
    boolean push(Remote remote, List<FetchSpec> specs, boolean force, TaskMonitor monitor, PushOptions options)
        throws ReadException;

    /**
     * Fetches the given specs.
     *
     * @param noTags fetches no tags beyond the specs
     * @param prune  deletes local refs of wildcard specs whose remote ref is gone
     */
    void fetch(Remote remote, List<FetchSpec> specs, boolean noTags, boolean prune, TaskMonitor monitor,
        PushOptions options) throws ReadException;
}
