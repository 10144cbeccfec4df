/*
 * Static helper that creates SWT composites with no style bits; it cannot be instantiated.
 */
package com.syntevo.common.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public final class Widgets {
    private Widgets() {
    }

    public static Composite createComposite(Composite parent) {
        return new Composite(parent, SWT.NONE);
    }
}
