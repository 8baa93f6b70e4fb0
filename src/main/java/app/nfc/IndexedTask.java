/*
 * Posted to a session's handler to run one session method with a stored token: kinds 1 and 2 call
 * handOffFirmware, while kind 0 and any other kind call checkTimeouts. The token is passed through
 * unchanged for the session to check.
 */
package app.nfc;

public final class IndexedTask implements Runnable {
    public final int kind;
    public final MirrorSession session;
    public final int token;

    public IndexedTask(MirrorSession mirrorSession, int token, int kind) {
        this.kind = kind;
        this.session = mirrorSession;
        this.token = token;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.session.checkTimeouts(this.token);
                return;
            case 1:
                this.session.handOffFirmware(this.token);
                return;
            case 2:
                this.session.handOffFirmware(this.token);
                return;
            default:
                this.session.checkTimeouts(this.token);
                return;
        }
    }
}
