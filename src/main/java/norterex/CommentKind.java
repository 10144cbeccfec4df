package norterex;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The program's logger, over java.util.logging.
 */
public final class CommentKind {
    private final Logger logger;

    CommentKind(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void debug(String message) {
        logger.fine(message);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void warn(String message, Throwable t) {
        logger.log(Level.WARNING, message, t);
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }
}
