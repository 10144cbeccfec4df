package norterex;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * The program's icons. There is no art yet: each is a blank placeholder image made in code.
 */
public final class IconLoader {
    private static Image icon;
    private static Image appIcon;

    private IconLoader() {
    }

    public static Image getIcon() {
        if (icon == null) {
            icon = new Image(Display.getDefault(), 16, 16);
        }
        return icon;
    }

    public static Image getAppIcon() {
        if (appIcon == null) {
            appIcon = new Image(Display.getDefault(), 32, 32);
        }
        return appIcon;
    }
}
