/*
 * Joins a prefix, a decimal number and a suffix into a new StringBuilder, so ("a", 5, "b") gives
 * "a5b".
 */
package app.media;

public final class LogMessageBuilder {
    public static StringBuilder buildMessage(String prefix, int number, String suffix) {
        StringBuilder builder = new StringBuilder();
        builder.append(prefix);
        builder.append(number);
        builder.append(suffix);
        return builder;
    }
}
