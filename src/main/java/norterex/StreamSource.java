package norterex;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a stream of a file's content.
 */
public interface StreamSource {
    InputStream openStream() throws IOException;
}
