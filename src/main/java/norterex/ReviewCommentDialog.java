/*
 * A comment text dialog whose only field is a markdown editor; the three factories differ only in
 * title, labels and OK button text. The typed text is copied out in storeState and read afterwards
 * through getText. Validation rejects a null editor text.
 */
package norterex;

import com.syntevo.common.gui.Window;
import com.syntevo.sc.markdown.MarkdownEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

final class ReviewCommentDialog extends TextDialog implements Validator {
  /**
   * Holds the text copied in storeState or given to setText; getText returns this, not the live
   * editor content.
   */
  private String text;
  private final MarkdownEditor markdownEditor;
  
  public static ReviewCommentDialog newAddDialog(@NotNull Window parent, @NotNull ErrorReporter errors) {
    return new ReviewCommentDialog("Add Comment", "Add comment", "Enter the text of the comment.", "Add", parent, errors);
  }
  
  public static ReviewCommentDialog newReplyDialog(@NotNull Window parent, @NotNull ErrorReporter errors) {
    return new ReviewCommentDialog("Reply To Comment", "Reply to selected comment", "Enter the text of the comment.", "Reply", parent, errors);
  }
  
  public static ReviewCommentDialog newEditDialog(@NotNull Window parent, @NotNull ErrorReporter errors) {
    return new ReviewCommentDialog("Edit Comment", "Edit comment", "Enter the text of the comment.", "Edit", parent, errors);
  }
   
  private ReviewCommentDialog(String title, String topLabel, String fieldLabel, String okLabel, @NotNull Window parent, @NotNull ErrorReporter errors) {
    super(268437616, topLabel, fieldLabel, IconLoader.getIcon(), errors);
    this.markdownEditor = new MarkdownEditor();
    setPreferences("review.comment", 560, 500, parent);
    setTitle(title);
    getOkButton().setLabel(okLabel);
  }
  
  @NotNull
  @Override
  protected Control createControl(@NotNull Composite parent) {
    // The editor is created, styled and then bound with this dialog as its validator, so validate
    // is called with its change events.
    Control control = this.markdownEditor.create(parent, "Text");
    this.markdownEditor.setStyle(this.style);
    this.markdownEditor.bind(getHost(), this);
    return control;
  }
  
  @Override
  public void validate(@NotNull ChangeEvent e) throws ValidationException {
    if (this.markdownEditor.getText() == null) {
      throw new ValidationException();
    }
  }
  
  @Override
  protected void storeState() {
    // The editor's text is copied here so getText no longer depends on the editor.
    this.text = this.markdownEditor.getText();
    super.storeState();
  }
  
  @Override
  protected void release() {
    super.release();
    this.markdownEditor.setText(this.text);
    this.markdownEditor.dispose();
  }
  
  @NotNull
  public String getText() {
    return this.text;
  }
  
  public void setText(String value) {
    // Kept in the field as well, so getText returns it even before storeState runs.
    this.text = value;
    this.markdownEditor.setText(value);
  }
}
