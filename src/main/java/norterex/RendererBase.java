package norterex;

import com.syntevo.common.gui.IconImage;

/**
 * Renders a value as an icon, with its text from the given provider.
 */
public abstract class RendererBase {
    private final TextProvider textProvider;

    protected RendererBase(TextProvider textProvider) {
        this.textProvider = textProvider;
    }

    public abstract IconImage render(Object value);

    public String getText(Object value) {
        return textProvider.getText(value);
    }
}
