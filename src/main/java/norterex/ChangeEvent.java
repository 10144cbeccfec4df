package norterex;

import java.util.EventObject;

/**
 * Tells that the value of its source changed.
 */
public class ChangeEvent extends EventObject {
    public ChangeEvent(Object source) {
        super(source);
    }
}
