/*
 * create and createReplacing build bags in memory, write emits the sorted line format, and read
 * parses it back. computeId takes the SHA-1 of write's bytes and caches it in contentId. equals
 * and hashCode both go through that id, so two bags are equal exactly when they write the same
 * bytes. createReplacing calls computeId on each replaced bag to fill in its predecessor ids. All
 * fields are set in the constructor, except the cached id.
 */
package norterex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;

/**
 * The stored content of a review entry: its review id, a summary text, string properties and the
 * content ids of the entries it replaces.
 *
 * <p>Written as UTF-8 lines {@code id=}, {@code summary=}, {@code property.<key>=} and
 * {@code replaces=}, sorted, with backslash, line breaks and '=' escaped, so that the text reads
 * back to a bag that writes the very same bytes. Properties without a value are not written.
 */
public final class PropertyBag {
    private static final String ID = "id";
    private static final String SUMMARY = "summary";
    private static final String PROPERTY = "property.";
    private static final String REPLACES = "replaces";

    private final PullRequestId reviewId;
    private final String summary;
    private final Map<String, String> properties;
    private final Set<String> predecessorIds;
    /**
     * Null until computeId first runs; afterwards it holds the 40-character hex id.
     */
    private String contentId;

    private PropertyBag(PullRequestId reviewId, String summary, Map<String, String> properties, Set<String> predecessorIds) {
        this.reviewId = reviewId;
        this.summary = summary;
        // The properties are copied into a TreeMap so they iterate sorted by key. Entries whose
        // value is null are dropped here, which matches the rule that such properties are not
        // written.
        this.properties = new TreeMap<>();
        if (properties != null)
            for (Map.Entry<String, String> entry : properties.entrySet())
                if (entry.getValue() != null)
                    this.properties.put(entry.getKey(), entry.getValue());
        // The set is kept by reference. create, createReplacing and read each pass a fresh
        // TreeSet, which keeps the ids sorted.
        this.predecessorIds = predecessorIds;
    }

    public static PropertyBag create(@NotNull PullRequestId reviewId, @NotNull String summary, Map<String, String> properties) {
        return new PropertyBag(Checks.notNull(reviewId), Checks.notNull(summary), properties, new TreeSet<>());
    }

    /**
     * A bag that replaces the given ones: their content ids become its predecessors.
     */
    public static PropertyBag createReplacing(@NotNull PullRequestId reviewId, @NotNull String summary,
        Map<String, String> properties, @NotNull Set<PropertyBag> replaced) {
        Set<String> predecessorIds = new TreeSet<>();
        // Replacing two bags whose written forms hash to ids X and Y gives the predecessors {X,
        // Y}. Two replaced bags with the same content add a single id.
        for (PropertyBag bag : replaced)
            predecessorIds.add(computeId(bag));
        return new PropertyBag(Checks.notNull(reviewId), Checks.notNull(summary), properties, predecessorIds);
    }

    public static PropertyBag read(@NotNull InputStream in) throws IOException {
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        PullRequestId reviewId = null;
        String summary = null;
        Map<String, String> properties = new TreeMap<>();
        Set<String> predecessorIds = new TreeSet<>();
        // Splitting on newlines is enough because escape turns every line break inside a key or
        // value into a backslash sequence. Empty lines are skipped, which also covers a trailing
        // newline.
        for (String line : text.split("\n")) {
            if (line.isEmpty())
                continue;
            // Escaped text holds no '=', so the first one separates key and value.
            int separator = line.indexOf('=');
            if (separator < 0)
                throw new IOException("Invalid review data line '" + line + "'.");
            String key = unescape(line.substring(0, separator));
            String value = unescape(line.substring(separator + 1));
            // A later id or summary line overwrites an earlier one, while repeated replaces lines
            // add up. An id that PullRequestId.parse rejects leaves reviewId null, which the check
            // after the loop then reports.
            if (key.equals(ID))
                reviewId = PullRequestId.parse(value);
            else if (key.equals(SUMMARY))
                summary = value;
            else if (key.equals(REPLACES))
                predecessorIds.add(value);
            else if (key.startsWith(PROPERTY))
                properties.put(key.substring(PROPERTY.length()), value);
            else
                throw new IOException("Invalid review data line '" + line + "'.");
        }
        // Properties and predecessors may be absent, but a bag must have both an id and a summary.
        if (reviewId == null || summary == null)
            throw new IOException("Review data without id or summary.");
        return new PropertyBag(reviewId, summary, properties, predecessorIds);
    }

    public static void write(@NotNull PropertyBag bag, @NotNull OutputStream out) throws IOException {
        List<String> lines = new ArrayList<>();
        lines.add(line(ID, bag.reviewId.asString()));
        lines.add(line(SUMMARY, bag.summary));
        for (Map.Entry<String, String> entry : bag.properties.entrySet())
            lines.add(line(PROPERTY + entry.getKey(), entry.getValue()));
        for (String predecessorId : bag.predecessorIds)
            lines.add(line(REPLACES, predecessorId));
        // Whole lines are sorted, not just keys, so the byte order is fixed and equal content
        // always gives identical bytes and ids. The order is id, then property.*, then replaces,
        // then summary, since i < p < r < s.
        Collections.sort(lines);
        for (String line : lines)
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The content id: the SHA-1 of the written form, in hex.
     */
    public static String computeId(@NotNull PropertyBag bag) {
        // The id is computed on the first call and reused afterwards, because nothing that write
        // reads changes once the bag is built.
        if (bag.contentId == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                write(bag, out);
            } catch (IOException e) {
                // Turns write's checked IOException into an unchecked one, so that computeId,
                // equals and hashCode need not declare it.
                throw new ReviewRuntimeException(e);
            }
            // Constants.newMessageDigest gives JGit's SHA-1 digest; ObjectId.name writes its 20
            // bytes as 40 lowercase hex characters.
            bag.contentId = ObjectId.fromRaw(Constants.newMessageDigest().digest(out.toByteArray())).name();
        }
        return bag.contentId;
    }

    public Set<String> getPredecessorIds() {
        return Collections.unmodifiableSet(predecessorIds);
    }

    public String getSummary() {
        return summary;
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public Map<String, String> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    @Override
    public boolean equals(Object o) {
        // Comparing content ids computes and caches the id of both bags on the first comparison.
        return o instanceof PropertyBag && computeId(this).equals(computeId((PropertyBag) o));
    }

    @Override
    public int hashCode() {
        return computeId(this).hashCode();
    }

    @Override
    public String toString() {
        return summary;
    }

    private static String line(String key, String value) {
        return escape(key) + "=" + escape(value);
    }

    private static String escape(String text) {
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            switch (c) {
            // The backslash is doubled so that a literal backslash can never be mistaken for the
            // start of an escape.
            case '\\': builder.append("\\\\"); break;
            case '\n': builder.append("\\n"); break;
            case '\r': builder.append("\\r"); break;
            // '=' becomes \e, so the first '=' on a written line is always the separator. For
            // example, key a=b is written as a\eb.
            case '=': builder.append("\\e"); break;
            default: builder.append(c);
            }
        }
        return builder.toString();
    }

    private static String unescape(String text) throws IOException {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\') {
                builder.append(c);
                continue;
            }
            // A lone trailing backslash, as in abc\, has nothing after it to unescape and is
            // rejected.
            if (++i == text.length())
                throw new IOException("Invalid escape in '" + text + "'.");
            switch (text.charAt(i)) {
            case '\\': builder.append('\\'); break;
            case 'n': builder.append('\n'); break;
            case 'r': builder.append('\r'); break;
            case 'e': builder.append('='); break;
            // Only the four sequences that escape produces are accepted; any other letter after a
            // backslash fails the read.
            default: throw new IOException("Invalid escape in '" + text + "'.");
            }
        }
        return builder.toString();
    }
}
