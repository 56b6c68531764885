/*
 * Routes every level and the tagged variant through one static print step, which drops messages
 * while no Printer is installed; setPrinter can install or remove one at any time.
 */
package logging;

import android.util.Log;

/**
 * Static debug log. Nothing is written until a Printer is set; messages may carry
 * String.format arguments.
 */
public abstract class Logger {
    private static final String DEFAULT_TAG = "Logger";
    private static Printer printer;

    public static void setPrinter(Printer newPrinter) {
        printer = newPrinter;
    }

    public static void log(String message, Object... args) {
        // log and debug make the same DEBUG call.
        print(Log.DEBUG, DEFAULT_TAG, message, args);
    }

    public static void debug(String message, Object... args) {
        print(Log.DEBUG, DEFAULT_TAG, message, args);
    }

    public static void info(String message, Object... args) {
        print(Log.INFO, DEFAULT_TAG, message, args);
    }

    public static void warn(String message, Object... args) {
        print(Log.WARN, DEFAULT_TAG, message, args);
    }

    public static Tagged withTag(String tag) {
        return new Tagged(tag);
    }

    private static void print(int priority, String tag, String message, Object[] args) {
        if (printer == null)
            return;
        // Formatting happens only when arguments are given, so a plain message containing '%',
        // such as "100%", is printed as is rather than going through String.format.
        printer.print(priority, tag, args.length == 0 ? message : String.format(message, args));
    }

    /** Writes the messages to the Android log. */
    public static class Printer {
        public void print(int priority, String tag, String message) {
            Log.println(priority, tag, message);
        }
    }

    public static class Tagged {
        /**
         * Tagged only carries its tag; its output still depends on the shared static printer.
         */
        private final String tag;

        Tagged(String tag) {
            this.tag = tag;
        }

        public void info(String message, Object... args) {
            print(Log.INFO, tag, message, args);
        }
    }
}
