/*
 * Runs a writer reset on the writer's handler: mode 0 first takes the reader out of the
 * foreground and then resets, while any other mode only resets.
 */
package app.nfc;

public final class ModeTask implements Runnable {
    public final int mode;
    public final NfcTagWriter writer;

    public ModeTask(NfcTagWriter nfcTagWriter, int mode) {
        this.mode = mode;
        this.writer = nfcTagWriter;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.writer.setReaderForeground(false);
                this.writer.reset();
                return;
            default:
                this.writer.reset();
                return;
        }
    }
}
