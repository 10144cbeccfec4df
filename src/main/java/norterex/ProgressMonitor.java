package norterex;

/**
 * The progress of a running operation. The operations so far report no progress through it, so
 * it holds nothing yet.
 */
public class ProgressMonitor {
}
