package norterex;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Runs tasks off the UI thread while a progress window shows.
 */
public class TaskRunner {
    private final Shell parent;

    public TaskRunner(Shell parent) {
        this.parent = parent;
    }

    /**
     * Shows a progress window with the message, runs the task in a background thread and returns
     * when it has ended; the UI keeps handling events meanwhile. Call on the UI thread.
     */
    public void runWithProgress(String title, String message, Runnable task) {
        Display display = Display.getCurrent();
        Shell shell = new Shell(parent, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
        shell.setText(title);
        shell.setLayout(new GridLayout());
        new Label(shell, SWT.WRAP).setText(message);
        new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        shell.pack();
        shell.open();
        AtomicBoolean done = new AtomicBoolean();
        new Thread(() -> {
            try {
                task.run();
            } finally {
                done.set(true);
                display.asyncExec(() -> { });
            }
        }, title).start();
        while (!done.get()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        shell.dispose();
    }
}
