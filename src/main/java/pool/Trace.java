/*
 * Tracing hooks whose bodies are empty, so every call to them has no effect.
 */
package pool;

public abstract class Trace {
    public static void beginSection(String name) {
    }

    public static void beginSectionFormat(String format, Object arg) {
    }

    public static void beginSectionFormat(String format, Object arg1, Object arg2, Object arg3) {
    }

    public static void endSection() {
    }
}
