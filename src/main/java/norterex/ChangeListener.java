/*
 * Callback interface whose single method receives a ChangeEvent.
 */
package norterex;

public interface ChangeListener {
    void onChange(ChangeEvent event);
}
