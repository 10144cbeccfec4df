/*
 * A repository operation that adds one review comment: it keeps the commit, line, path and text
 * given at construction and, when performed, writes them into the repository through a
 * CommentWriter built on the content provider.
 */
package norterex;

import org.eclipse.jgit.lib.ProgressMonitor;
import org.jetbrains.annotations.NotNull;

final class ReviewCommentOperation extends RepoOperation {
  private final CommitHash commit;
  private final Integer line;
  private final ReviewPath path;
  private final String text;
  
  public ReviewCommentOperation(@NotNull CommitHash commit, Integer line, ReviewPath path, @NotNull String text, @NotNull OperationContext cxt, @NotNull ErrorReporter errors) {
    super(cxt, errors);
    this.commit = commit;
    this.line = line;
    this.path = path;
    this.text = text;
  }
  
  @Override
  protected void perform(@NotNull ContentProvider provider, @NotNull ReviewRepository repo, @NotNull ProgressMonitor monitor, @NotNull OperationListener listener, @NotNull PushOptions pushOpts, @NotNull Flag cancelled, @NotNull ErrorReporter errors) throws ReadException {
    CommentWriter commentWriter = new CommentWriter(provider);
    commentWriter.write(this.commit, this.path, this.line, this.text, repo);
  }
}
