/*
 * Holds one firmware load request: application context, source Uri, a private copy of the firmware
 * bytes and a progress reporter, plus cancellation state for a worker thread; RUNNING is shared by
 * all instances.
 */
package app.nfc;

import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;

import io.lanlenix.mirror.DeviceFirmwareActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class FirmwareLoader {
    public static final AtomicBoolean RUNNING = new AtomicBoolean();
    public final Context context;
    public final Uri uri;
    public final byte[] data;
    public final ProgressReporter callback;
    public final AtomicBoolean cancelled = new AtomicBoolean();
    public final AtomicBoolean started = new AtomicBoolean();
    public final CancellationSignal cancelSignal = new CancellationSignal();
    public volatile Thread worker;
    public volatile boolean timedOut;

    public FirmwareLoader(DeviceFirmwareActivity host, Uri source, FirmwareBuffer holder, ProgressReporter progress) {
        context = host.getApplicationContext();
        uri = source;
        // clone gives this loader its own array, untouched by later changes to the holder's.
        data = holder.getData().clone();
        callback = progress;
    }

    /**
     * worker is read once into a local, so a concurrent reset to null between the check and
     * interrupt cannot throw.
     */
    public void cancel() { cancelled.set(true); cancelSignal.cancel(); final Thread t = worker; if (t != null) t.interrupt(); }
}
