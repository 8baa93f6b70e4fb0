/*
 * Supplies the millisecond timestamps used by the firmware image slot.
 */
package app.nfc;

import java.util.function.LongSupplier;

// Milliseconds from the monotonic System.nanoTime().
public final class MonotonicClock implements LongSupplier {
    @Override
    public final long getAsLong() {
        // Integer division truncates, so 2,999,999 ns gives 2 ms.
        return System.nanoTime() / 1000000L;
    }
}
