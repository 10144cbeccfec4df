package norterex;

import org.eclipse.swt.widgets.Display;

import com.syntevo.common.gui.IconImage;

/**
 * A named icon. There is no art yet: the image is a blank placeholder made in code.
 */
public final class IconRef {
    private final String name;
    private IconImage image;

    public IconRef(String name) {
        this.name = name;
    }

    public IconImage toImage() {
        if (image == null) {
            image = new IconImage(new org.eclipse.swt.graphics.Image(Display.getDefault(), 16, 16));
        }
        return image;
    }

    @Override
    public String toString() {
        return name;
    }
}
