/*
 * Plain names for CardLayout kinds and flags, for the debug log.
 */
package app.nfc;

/**
 * Maps the numeric kind and reason codes to short log words with two switches; any code a switch
 * does not list, such as 0 or 7 for kind, comes back as "unknown".
 */
public final class CardStateFormatter {
    public static String stateName(int kind) {
        switch (kind) {
            case 1: return "empty";
            case 2: return "residual";
            case 3: return "cryptogram";
            case 4: return "damaged";
            case 5: return "other";
            case 6: return "invalid";
            default: return "unknown";
        }
    }

    /**
     * flags is matched as one whole value: 3 gives "structure", while 10 gives "unknown".
     */
    public static String reasonName(int flags) {
        switch (flags) {
            case 1: return "ok";
            case 2: return "length";
            case 3: return "structure";
            case 4: return "count";
            case 5: return "order";
            case 6: return "A";
            case 7: return "C";
            case 8: return "I";
            case 9: return "M";
            default: return "unknown";
        }
    }
}
