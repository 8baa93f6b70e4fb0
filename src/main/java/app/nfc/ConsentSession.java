/*
 * Binds a captured card session to a copied token. The caller must arm and then redeem before the
 * deadline; redeem hands the card session out at most once, and any failure or close releases it
 * and zeroes the token.
 */
package app.nfc;

import java.util.Arrays;

/**
 * One-time, 120-second consent token. Threading: every operation takes an
 * intrinsic monitor on {@code this}; any failed arm or redeem wipes the token
 * and closes the session under the same lock, so a session can be consumed
 * by at most one successful redemption.
 */
public final class ConsentSession implements AutoCloseable {
    public final byte[] token;
    public final long deadline;
    public CardSession session;
    public boolean armed;

    public ConsentSession(CardSession captured, byte[] consentToken, long now) {
        // Only layouts of kind 2 are accepted: no content, but non-zero bytes after the message.
        if (consentToken == null || consentToken.length == 0 || CardLayout.parseByType(captured.type, captured.raw).kind != 2) {
            throw new SecurityException("NFC_CARD_NOT_ERASED");
        }
        this.session = captured;
        // Cloned so later changes to, or wiping of, the caller's array do not alter the
        // comparison.
        this.token = consentToken.clone();
        // With now 1000 the deadline is 121000, and a call at exactly 121000 already counts as
        // expired.
        this.deadline = now + 120_000L;
    }

    public synchronized boolean arm(long now) {
        if (session == null || now >= deadline) { close(); return false; }
        armed = true; return true;
    }
    public synchronized CardSession redeem(byte[] received, long now) {
        if (session == null || !armed || now >= deadline) { close(); throw new SecurityException("NFC_PREPARE_CONSENT"); }
        // A null or differing token fails Arrays.equals, which closes the session before throwing.
        if (!Arrays.equals(token, received)) { close(); throw new SecurityException("NFC_CHANGED"); }
        // The session is nulled before returning, so a later close does not release the card
        // session now owned by the caller.
        CardSession granted = session; session = null; Arrays.fill(token, (byte) 0); armed = false; return granted;
    }
    @Override public synchronized void close() {
        // Repeated calls are harmless because the second one finds session already null.
        if (session != null) session.release(); session = null; Arrays.fill(token, (byte) 0); armed = false;
    }
}
