package com.syntevo.common.gui;

import org.eclipse.swt.widgets.Shell;

/**
 * A shell the program owns: the parent of its dialogs.
 */
public class Window {
    private final Shell shell;

    public Window(Shell shell) {
        this.shell = shell;
    }

    public Shell getShell() {
        return shell;
    }
}
