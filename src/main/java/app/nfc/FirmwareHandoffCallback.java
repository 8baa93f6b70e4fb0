/*
 * When executed, posts an IndexedTask of kind 2 with the stored token to the session's handler,
 * which calls handOffFirmware for that token on the handler's thread.
 */
package app.nfc;

public final class FirmwareHandoffCallback implements TaskCallback {
    public final MirrorSession session;
    public final int token;

    public FirmwareHandoffCallback(MirrorSession mirrorSession, int token) {
        this.session = mirrorSession;
        this.token = token;
    }

    @Override // app.nfc.TaskCallback
    public final void execute() {
        session.handler.post(new IndexedTask(session, token, 2));
    }
}
