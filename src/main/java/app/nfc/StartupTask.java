/*
 * The cleanup an activity holds until onCreate replaces it with the one registerBackCallback
 * returns. Nothing is registered before that, so running it does nothing. Kind 0 is
 * CardPreparationActivity and PolicyCompareActivity, 1 DeviceFirmwareActivity and 2 MainActivity.
 */
package app.nfc;

public final class StartupTask implements Runnable {
    public StartupTask(int kind) {
    }

    @Override // java.lang.Runnable
    public final void run() {
    }
}
