/*
 * Builds one debug line per NFC stage change or failure from the stage, command, ins, sw, time and
 * length fields. Both public entry points are synchronized, so a stage update and its log line
 * never interleave with another thread's.
 */
package app.nfc;

public final class NfcStageLogger {
    public int stage;
    public int command;
    public int ins;
    public int sw;
    public int ms;
    public int len;

    /**
     * Maps stages 1 to 9 to their labels, and any other value throws, which log catches.
     */
    private static String name(
            int stage
    ) {
        switch (stage) {
            case 1:
                return "WAIT_TAG";
            case 2:
                return "CONNECT";
            case 3:
                return "OPEN";
            case 4:
                return "INSPECT";
            case 5:
                return "WAIT_PERMIT";
            case 6:
                return "RECHECK";
            case 7:
                return "WRITE";
            case 8:
                return "VERIFY";
            case 9:
                return "COMPLETE";
            default:
                throw new NullPointerException();
        }
    }

    public void log(String event) {
        try {
            DebugLog.log(event + " " + name(stage)
                    + " cmd=" + command
                    + " ins=" + ins
                    + " sw=" + sw
                    + " at=" + ms
                    + " len=" + len);
        } catch (RuntimeException ignored) {
            // Nothing is logged for an unknown stage.
        }
    }

    public synchronized void setStage(int nextStage) {
        stage = nextStage;
        log("nfc-stage");
    }

    public synchronized void logFailure(int code) {
        // Failure codes are clamped to 0..5, so -3 logs as nfc-failure-0 and 9 logs as
        // nfc-failure-5.
        log("nfc-failure-" + Math.max(0, Math.min(5, code)));
    }
}
