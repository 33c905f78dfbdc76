/*
 * Formats the time elapsed since a start taken from System.currentTimeMillis; e.g. a start 250 ms
 * ago gives "250 ms".
 */
package z9.util;

public class Logging {
    public static String formatElapsedTime(long start) {
        return String.format("%d ms", System.currentTimeMillis() - start);
    }
}
