package norterex;

import org.eclipse.swt.widgets.Composite;

/**
 * Where a panel is built, and the renderer of its type column.
 */
public final class PanelContext {
    private final Composite parent;
    private final RendererBase renderer;

    public PanelContext(Composite parent, RendererBase renderer) {
        this.parent = parent;
        this.renderer = renderer;
    }

    public Composite getParent() {
        return parent;
    }

    public RendererBase getRenderer() {
        return renderer;
    }
}
