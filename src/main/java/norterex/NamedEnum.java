package norterex;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A named constant. Subclasses declare their values as public static final fields.
 */
public abstract class NamedEnum {
    private final String name;

    protected NamedEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The constant of the given class with that name, or null when there is none.
     */
    public static <T extends NamedEnum> T fromName(String name, Class<T> type) {
        for (Field field : type.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && type.isAssignableFrom(field.getType())) {
                try {
                    T value = type.cast(field.get(null));
                    if (value != null && value.getName().equals(name)) {
                        return value;
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }
}
