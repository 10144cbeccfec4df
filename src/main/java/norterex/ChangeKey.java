package norterex;

/**
 * The index side of a row, as StatusFilter matches it.
 */
public record ChangeKey(IndexStatus id) {
}
