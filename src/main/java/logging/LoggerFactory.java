/*
 * Returns a new Logger on every call; nothing is cached per tag.
 */
package logging;

/**
 * Hands out the loggers of the member login, one tag a class.
 */
public class LoggerFactory {
    public static Logger getLogger(String tag) {
        return new Logger(tag);
    }
}
