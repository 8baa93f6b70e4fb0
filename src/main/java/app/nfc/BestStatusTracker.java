/*
 * Keeps the highest-ranked status seen and the time it arrived. A status of equal or lower rank is
 * ignored, so among statuses of equal rank the first one is kept.
 */
package app.nfc;

public final class BestStatusTracker {
    public int status;
    public long time;

    public final void update(int status, long time) {
        if (status > this.status) {
            this.status = status;
            this.time = time;
        }
    }
}
