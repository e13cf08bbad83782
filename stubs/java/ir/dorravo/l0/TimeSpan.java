// Stand-in for the analytics SDK (not part of this project): a length of time, ordered by duration; toString gives its milliseconds.
package ir.dorravo.l0;

import java.util.concurrent.TimeUnit;

public final class TimeSpan implements Comparable<TimeSpan> {
    public final long value;
    public final TimeUnit timeUnit;

    public TimeSpan(long value, TimeUnit timeUnit) {
        this.value = value;
        this.timeUnit = timeUnit;
    }

    public long millis() {
        return timeUnit.toMillis(value);
    }

    /** The time from the earlier point in time to this one. */
    public TimeSpan elapsedSince(TimeSpan earlier) {
        return new TimeSpan(millis() - earlier.millis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(TimeSpan other) {
        return Long.compare(timeUnit.toNanos(value), other.timeUnit.toNanos(other.value));
    }

    @Override
    public String toString() {
        return String.valueOf(millis());
    }
}
