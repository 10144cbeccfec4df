package norterex;

public interface Validator {
    /**
     * Throws when the value whose change is reported is not acceptable.
     */
    void validate(ChangeEvent event) throws ValidationException;
}
