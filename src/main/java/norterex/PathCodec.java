package norterex;

import java.nio.charset.StandardCharsets;

/**
 * Converts between tree paths as text and JGit's raw UTF-8 paths.
 */
public final class PathCodec {
    private PathCodec() {
    }

    public static String decode(byte[] raw) {
        return new String(raw, StandardCharsets.UTF_8);
    }

    /**
     * The raw forms of the path; a path has exactly one.
     */
    public static byte[][] encode(String path) {
        return new byte[][] {path.getBytes(StandardCharsets.UTF_8)};
    }
}
