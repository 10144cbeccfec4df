package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An immutable '/'-separated path inside the review database.
 */
public final class ReviewPath {
    public static final ReviewPath ROOT = new ReviewPath(Collections.<String>emptyList());

    private final List<String> segments;

    private ReviewPath(List<String> segments) {
        this.segments = segments;
    }

    public static ReviewPath parse(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return new ReviewPath(Collections.unmodifiableList(segments));
    }

    public static ReviewPath child(ReviewPath parent, String name) {
        return concat(parent, parse(name));
    }

    public static ReviewPath concat(ReviewPath first, ReviewPath second) {
        List<String> segments = new ArrayList<>(first.segments);
        segments.addAll(second.segments);
        return new ReviewPath(Collections.unmodifiableList(segments));
    }

    /**
     * The first segment as a path, or null for ROOT.
     */
    public ReviewPath getFirst() {
        return segments.isEmpty() ? null : new ReviewPath(segments.subList(0, 1));
    }

    /**
     * ROOT for a single segment, null for ROOT.
     */
    public ReviewPath getParent() {
        return segments.isEmpty() ? null : new ReviewPath(segments.subList(0, segments.size() - 1));
    }

    public String getName() {
        return segments.isEmpty() ? "" : segments.get(segments.size() - 1);
    }

    public String getPath() {
        return String.join("/", segments);
    }

    /**
     * A user note's path is its login: the first segment.
     */
    public String getLogin() {
        return segments.isEmpty() ? null : segments.get(0);
    }

    public boolean isEmpty() {
        return segments.isEmpty();
    }

    /**
     * The rest of this path after the prefix, or null when the prefix does not lead it.
     */
    public ReviewPath relativeToOrNull(ReviewPath prefix) {
        if (prefix.segments.size() > segments.size()
            || !segments.subList(0, prefix.segments.size()).equals(prefix.segments)) {
            return null;
        }
        return new ReviewPath(segments.subList(prefix.segments.size(), segments.size()));
    }

    public ReviewPath relativeTo(ReviewPath prefix) {
        return Checks.notNull(relativeToOrNull(prefix));
    }

    public Segments getSegments() {
        return new Segments();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ReviewPath && segments.equals(((ReviewPath) o).segments);
    }

    @Override
    public int hashCode() {
        return segments.hashCode();
    }

    @Override
    public String toString() {
        return getPath();
    }

    /**
     * The segments of a path; valid when there is at least one and git can store the path.
     */
    public final class Segments {
        public boolean isValid() {
            return !segments.isEmpty() && ReviewManager.isValidPath(ReviewPath.this);
        }
    }
}
