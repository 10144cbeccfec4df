package com.syntevo.sc.markdown;

import norterex.ChangeEvent;
import norterex.TextDialog;
import norterex.ValidationException;
import norterex.Validator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A multi-line editor for Markdown text. The text is kept apart from the widget: it is null until
 * it is set or typed, and it outlives the widget.
 */
public final class MarkdownEditor {
    private String text;
    private Text field;

    public Control create(Composite parent, String label) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        new Label(composite, SWT.NONE).setText(label + ":");
        field = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        field.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        if (text != null) {
            field.setText(text);
        }
        field.addListener(SWT.Modify, e -> text = field.getText());
        return composite;
    }

    /**
     * Takes the text direction from the style of the window that holds the editor.
     */
    public void setStyle(int style) {
        int orientation = style & (SWT.LEFT_TO_RIGHT | SWT.RIGHT_TO_LEFT);
        if (orientation != 0) {
            field.setOrientation(orientation);
        }
    }

    /**
     * Validates on each change, and once now; the host's OK button is enabled only while the
     * validator accepts.
     */
    public void bind(TextDialog host, Validator validator) {
        Runnable check = () -> {
            boolean valid = true;
            try {
                validator.validate(new ChangeEvent(this));
            } catch (ValidationException e) {
                valid = false;
            }
            host.getOkButton().setEnabled(valid);
        };
        field.addListener(SWT.Modify, e -> check.run());
        check.run();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        if (field != null && !field.isDisposed()) {
            field.setText(text != null ? text : "");
        }
        this.text = text;
    }

    public void dispose() {
        if (field != null && !field.isDisposed()) {
            field.dispose();
        }
        field = null;
    }
}
