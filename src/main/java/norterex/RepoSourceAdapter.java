/*
 * Implements RepoSource on JGit. The remotes come from the remote subsections of the repository
 * config, and push and fetch each open a Transport built from that remote's RemoteConfig. open
 * rejects a remote that has no URL and clears its configured fetch specs, so fetch transfers only
 * the FetchSpecs passed in. push reports failure as a boolean and logs each rejected update, while
 * config and I/O problems surface as ReadException.
 */
package norterex;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.errors.TransportException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.TagOpt;
import org.eclipse.jgit.transport.Transport;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A repository's remotes reached through JGit's transport at the remote's configured URL, so a
 * bare repository on disk serves as a remote as well as a server does.
 */
public final class RepoSourceAdapter implements RepoSource {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.transport");

    private final ContentProvider contentProvider;

    public RepoSourceAdapter(@NotNull ContentProvider contentProvider) {
        this.contentProvider = Checks.notNull(contentProvider);
    }

    @Override
    public RepoContext getContext() {
        return contentProvider.getContext();
    }

    @Override
    public List<RemoteEntry> getRemoteSettings() {
        List<RemoteEntry> remotes = new ArrayList<>();
        // Names are sorted case-insensitively, so "Origin" and "backup" come out as backup,
        // Origin.
        for (String name : Iterables.sorted(getContext().getConfig().getSubsections("remote"), String.CASE_INSENSITIVE_ORDER))
            remotes.add(new RemoteEntry(name));
        return remotes;
    }

    @Override
    public boolean push(Remote remote, List<FetchSpec> specs, boolean force, TaskMonitor monitor, PushOptions options)
        throws ReadException {
        Repository repository = getContext().getRepository();
        options.report("Pushing to " + remote.getName() + "...");
        // try-with-resources closes the transport whether the push returns or throws.
        try (Transport transport = open(remote, Transport.Operation.PUSH)) {
            List<RemoteRefUpdate> updates = new ArrayList<>();
            // A delete spec passes a null source, which makes JGit delete the destination ref. The
            // force argument of the call overrides a spec that is not forced. The two trailing
            // nulls give no local tracking ref and no expected old object id.
            for (FetchSpec spec : specs)
                updates.add(new RemoteRefUpdate(repository, spec.isDelete() ? null : spec.getSource(),
                    spec.getDestination(), force || spec.isForce(), null, null));
            PushResult result = transport.push(TaskMonitorWrapper.wrap(monitor), updates);
            boolean failed = false;
            for (RemoteRefUpdate update : result.getRemoteUpdates()) {
                // OK, UP_TO_DATE and NON_EXISTING count as success. Any other status is logged and
                // marks the push as failed, but the loop goes on so that every failing update is
                // logged.
                switch (update.getStatus()) {
                case OK:
                case UP_TO_DATE:
                case NON_EXISTING:
                    break;
                default:
                    LOG.warn("Push of " + update.getRemoteName() + " to " + remote.getName() + " failed: "
                        + update.getStatus() + (update.getMessage() != null ? " " + update.getMessage() : ""));
                    failed = true;
                }
            }
            return failed;
        } catch (TransportException e) {
            LOG.warn("Push to " + remote.getName() + " failed.", e);
            return true;
        } catch (IOException e) {
            throw new ReadException(e);
        }
    }

    @Override
    public void fetch(Remote remote, List<FetchSpec> specs, boolean noTags, boolean prune, TaskMonitor monitor,
        PushOptions options) throws ReadException {
        options.report("Fetching from " + remote.getName() + "...");
        try (Transport transport = open(remote, Transport.Operation.FETCH)) {
            // Without noTags, the transport's tag option is left unchanged.
            if (noTags)
                transport.setTagOpt(TagOpt.NO_TAGS);
            transport.setRemoveDeletedRefs(prune);
            List<RefSpec> refSpecs = new ArrayList<>();
            for (FetchSpec spec : specs)
                refSpecs.add(spec.toRefSpec());
            transport.fetch(TaskMonitorWrapper.wrap(monitor), refSpecs);
        } catch (IOException e) {
            throw new ReadException(e);
        }
    }

    /**
     * Opens the transport to the remote's URL. Its configured fetch specs are left out, so that
     * only the given specs are fetched.
     */
    private Transport open(Remote remote, Transport.Operation operation) throws IOException {
        try {
            RemoteConfig config = new RemoteConfig(getContext().getConfig(), remote.getName());
            // A remote with no URL is rejected before any transport is opened.
            if (config.getURIs().isEmpty())
                throw new ReadException("Remote '" + remote.getName() + "' has no URL.");
            // Clearing the configured fetch specs keeps the remote's own refspecs out of the ones
            // fetch passes.
            config.setFetchRefSpecs(Collections.<RefSpec>emptyList());
            return Transport.open(getContext().getRepository(), config, operation);
        } catch (URISyntaxException e) {
            throw new ReadException(e);
        }
    }
}
