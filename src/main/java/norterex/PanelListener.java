package norterex;

/**
 * Told by a ReviewPanelModel when its rows or checked rows changed.
 */
public interface PanelListener {
    void modelChanged();
}
