package norterex;

import org.eclipse.jgit.lib.NullProgressMonitor;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.jetbrains.annotations.NotNull;

/**
 * An operation on the repository of an {@link OperationContext}. {@link #run} performs it on the
 * calling thread.
 */
public abstract class RepoOperation implements Runnable {
    private final OperationContext context;
    private final ErrorReporter errors;

    protected RepoOperation(@NotNull OperationContext context, @NotNull ErrorReporter errors) {
        this.context = context;
        this.errors = errors;
    }

    /**
     * Performs the operation. A ReadException goes to the error reporter; the listener is told
     * when the operation is done, whether it failed or not.
     */
    @Override
    public final void run() {
        OperationListener listener = context.getListener();
        try {
            perform(context.getContentProvider(), context.getRepository(), NullProgressMonitor.INSTANCE, listener,
                PushOptions.DEFAULT, new Flag(), errors);
        } catch (ReadException e) {
            errors.showError("Error", e.getMessage(), e.getDetails());
        } finally {
            listener.operationDone();
        }
    }

    protected abstract void perform(@NotNull ContentProvider provider, @NotNull ReviewRepository repo,
        @NotNull ProgressMonitor monitor, @NotNull OperationListener listener, @NotNull PushOptions pushOpts,
        @NotNull Flag cancelled, @NotNull ErrorReporter errors) throws ReadException;
}
