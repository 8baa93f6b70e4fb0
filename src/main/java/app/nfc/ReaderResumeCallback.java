/*
 * When executed with retry set, posts a TaskRunner of kind 8 carrying the text to the handler of
 * the session's qrController; with retry clear, nothing is posted.
 */
package app.nfc;

public final class ReaderResumeCallback implements TaskCallback {
    public final MirrorSession session;
    public final boolean retry;
    public final String text;

    public ReaderResumeCallback(MirrorSession mirrorSession, boolean retry, String text) {
        this.session = mirrorSession;
        this.retry = retry;
        this.text = text;
    }

    @Override // app.nfc.TaskCallback
    public final void execute() {
        boolean retry = this.retry;
        MirrorSession mirrorSession = this.session;
        if (retry) {
            NfcTagWriter nfcTagWriter = mirrorSession.qrController;
            nfcTagWriter.mainHandler.post(new TaskRunner(nfcTagWriter, this.text, 8));
            return;
        }
        mirrorSession.getClass();
    }
}
