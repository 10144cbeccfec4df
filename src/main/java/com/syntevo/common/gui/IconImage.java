package com.syntevo.common.gui;

import org.eclipse.swt.graphics.Image;

/**
 * An icon as an SWT image.
 */
public final class IconImage {
    private final Image image;

    public IconImage(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }
}
