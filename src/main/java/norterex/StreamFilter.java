package norterex;

/**
 * Which version of a file to read.
 */
public enum StreamFilter {
    HEAD,
    INDEX,
    WORKING_TREE
}
