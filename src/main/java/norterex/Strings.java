/*
 * Static helpers for null-safe text, splitting and shortening; each returns a new list or string
 * and keeps no state.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * String helpers.
 */
public final class Strings {
    private Strings() {
    }

    public static String nullToEmpty(String value) {
        return value != null ? value : "";
    }

    public static List<String> tokenize(String value, String delimiters, boolean returnDelimiters) {
        List<String> tokens = new ArrayList<>();
        StringTokenizer tokenizer = new StringTokenizer(value, delimiters, returnDelimiters);
        while (tokenizer.hasMoreTokens()) {
            tokens.add(tokenizer.nextToken());
        }
        return tokens;
    }

    public static List<String> split(String value, String separator, boolean keepEmpty) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        while (true) {
            // Each pass takes the text up to the next separator. For example, "a,,b" split on ","
            // gives a, "", b with keepEmpty, and a, b without it.
            int end = value.indexOf(separator, start);
            String part = end < 0 ? value.substring(start) : value.substring(start, end);
            if (keepEmpty || !part.isEmpty()) {
                parts.add(part);
            }
            if (end < 0) {
                return parts;
            }
            start = end + separator.length();
        }
    }

    public static String abbreviate(String value, int max) {
        if (value == null || value.length() <= max) {
            return value;
        }
        // The result fits in max characters including the three dots: "abcdefgh" with max 5 gives
        // "ab...". With max below 3, only the dots remain, which is longer than max.
        return value.substring(0, Math.max(0, max - 3)) + "...";
    }
}
