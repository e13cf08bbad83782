// Stand-in for the analytics SDK (not part of this project): small value helpers.
package ir.dorravo.g0;

import java.util.concurrent.TimeUnit;

import ir.dorravo.l0.TimeSpan;

public final class ValueUtils {
    public static TimeSpan seconds(long seconds) {
        return new TimeSpan(seconds, TimeUnit.SECONDS);
    }

    /** The trimmed text, or null when it is null or blank. */
    public static String normalize(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
