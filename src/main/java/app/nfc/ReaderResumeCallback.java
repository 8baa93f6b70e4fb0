/*
 * When executed with resumeReader set, posts a TaskRunner of kind 8 carrying the request id to the
 * handler of the session's tagWriter; with resumeReader clear, nothing is posted.
 */
package app.nfc;

public final class ReaderResumeCallback implements TaskCallback {
    public final MirrorSession session;
    public final boolean resumeReader;
    public final String requestId;

    public ReaderResumeCallback(MirrorSession mirrorSession, boolean resumeReader, String requestId) {
        this.session = mirrorSession;
        this.resumeReader = resumeReader;
        this.requestId = requestId;
    }

    @Override // app.nfc.TaskCallback
    public final void execute() {
        if (resumeReader) {
            NfcTagWriter nfcTagWriter = session.tagWriter;
            nfcTagWriter.mainHandler.post(new TaskRunner(nfcTagWriter, this.requestId, 8));
        }
    }
}
