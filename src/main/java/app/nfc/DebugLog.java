/*
 * Collects short timestamped lines in one shared bounded queue, guarded by the class lock.
 */
package app.nfc;

import java.util.ArrayDeque;

public abstract class DebugLog {
    // Keeps the 200 most recent entries, each prefixed with a millisecond timestamp.
    public static final ArrayDeque<String> entries = new ArrayDeque<>();

    public static synchronized void log(String entry) {
        // Null entries, entries over 100 characters, and entries with anything other than letters,
        // digits, space, underscore, equals or hyphen are dropped silently.
        if (entry != null && entry.matches("[A-Za-z0-9 _=\\-]{1,100}")) {
            entries.add(System.currentTimeMillis() + " " + entry);
            while (entries.size() > 200) {
                entries.removeFirst();
            }
        }
    }
}
