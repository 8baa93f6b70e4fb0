/*
 * Plain mutable counters for a session's totals, attempts, outcomes, skips, retries and pending
 * items.
 */
package app.nfc;

public final class SessionStats {
	public int total, attempts, successes, errors, skipped, retries, pending;
}
