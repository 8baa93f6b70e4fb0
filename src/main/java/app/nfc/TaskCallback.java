/*
 * Work to run once a queued message has been sent, such as the next step of a session or the
 * result report that follows a delivered QR.
 */
package app.nfc;

public interface TaskCallback {
    void execute();
}
