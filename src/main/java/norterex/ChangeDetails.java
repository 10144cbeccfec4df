package norterex;

/**
 * The working-tree side of a row, as StatusFilter matches it.
 */
public record ChangeDetails(ContentState id) {
}
