/*
 * Sends messages to one java.util.logging logger whose only handler appends to an opatch log file
 * in the temporary folder; println also echoes to standard output, and the other methods write
 * only to the file.
 */
package oracle.opatch.opatchlogger;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The utility's log, opatch0.log in the temporary folder. println also writes to standard output.
 */
public class OLogger {
    public static final Level INFO = Level.INFO;
    public static final Level SEVERE = Level.SEVERE;

    private static final Logger logger = Logger.getLogger("oracle.opatch");

    static {
        // Without this, the root logger's console handler would print every record a second time
        // on standard error.
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);
        try {
            // %t is the temporary folder, %u a number that avoids a clash with a file another
            // process holds, and true appends to an existing log. If opening fails, the logger has
            // no handler and records are dropped.
            FileHandler handler = new FileHandler("%t/opatch%u.log", true);
            handler.setFormatter(new SimpleFormatter());
            logger.addHandler(handler);
        } catch (IOException e) {
            System.err.println("Unable to open the OPatch log: " + e.getMessage());
        }
    }

    public static void println(String message) {
        System.out.println(message);
        logger.info(message);
    }

    public static void justlog(Level level, String message) {
        logger.log(level, message);
    }

    public static void log(Level level, String message) {
        logger.log(level, message);
    }

    public static void debug(String message) {
        logger.fine(message);
    }

    public static void printStackTrace(Throwable e) {
        logger.log(SEVERE, e.toString(), e);
    }
}
