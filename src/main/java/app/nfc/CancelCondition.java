/*
 * Answers whether a firmware job should stop. It returns true once the activity's generation
 * differs from the one captured at creation, or once the cancellation signal is cancelled. Either
 * condition alone is enough, so both a restarted job and an explicit cancel end older work.
 */
package app.nfc;

import android.os.CancellationSignal;

import io.lanlenix.mirror.DeviceFirmwareActivity;

import java.util.function.BooleanSupplier;

public final class CancelCondition implements BooleanSupplier {
    public final DeviceFirmwareActivity activity;
    public final int generation;
    public final CancellationSignal signal;

    public CancelCondition(DeviceFirmwareActivity deviceFirmwareActivity, int generation, CancellationSignal cancellationSignal) {
        this.activity = deviceFirmwareActivity;
        this.generation = generation;
        this.signal = cancellationSignal;
    }

    @Override // java.util.function.BooleanSupplier
    public final boolean getAsBoolean() {
        return this.generation != activity.generation || this.signal.isCanceled();
    }
}
