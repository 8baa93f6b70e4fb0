/*
 * Classifies a byte payload as a compact numeric header, a legacy text notice or unknown, and
 * records a label together with whether the payload passed validation.
 */
package app.nfc;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ParsedHeader {
    public final Object value;
    public boolean valid;

    public ParsedHeader(String value) {
        this.value = value;
    }

    /**
     * At most one leading prefix is stripped, and the first match wins: 02 I:, then 02 enI:, then
     * I:.
     */
    public static ParsedHeader parse(byte[] clear) {
        for (byte[] prefix : new byte[][] {
            {0x02, 'I', ':'},
            {0x02, 'e', 'n', 'I', ':'},
            {'I', ':'}
        }) {
            if (clear.length >= prefix.length && Arrays.equals(Arrays.copyOf(clear, prefix.length), prefix)) {
                clear = Arrays.copyOfRange(clear, prefix.length, clear.length);
                break;
            }
        }
        String prefix = new String(clear, 0, Math.min(clear.length, 11), StandardCharsets.ISO_8859_1);
        // The compact form is E followed by ten digits in the first 11 bytes, and the total length
        // must be 43 or 50. The tenth digit must equal the sum of the first nine mod 10: for
        // E0001110003 the sum is 3, which matches, and the range checks on digits 3 to 8 also
        // pass.
        if (prefix.matches("E[0-9]{10}")) {
            int[] digits = new int[10];
            int sum = 0;
            for (int index = 0; index < digits.length; index += 1) {
                digits[index] = prefix.charAt(index + 1) - '0';
                if (index < 9) {
                    sum += digits[index];
                }
            }
            boolean ok = (clear.length == 43 || clear.length == 50)
                && sum % 10 == digits[9]
                && digits[3] >= 1
                && digits[4] >= 1
                && digits[4] <= 6
                && digits[5] >= 1
                && digits[5] <= digits[4]
                && digits[6] <= 1
                && digits[7] <= 1
                && digits[8] <= 1;
            String value = "unknown";
            if (ok) {
                boolean reserved = true;
                // For a 43-byte header this loop never runs, so the header counts as
                // legacy-compact; a 50-byte header whose tail bytes are all zero does too.
                for (int index = 43; index < clear.length; index += 1) {
                    reserved &= clear[index] == 0;
                }
                if (reserved) {
                    value = "legacy-compact";
                } else {
                    // Bytes 43–49 are compared with each marker; if none fits, the label stays
                    // unknown while valid remains true.
                    for (String marker : new String[] {"CVXAE01", "CVXAE02", "CVXRF01", "CVXRF02"}) {
                        boolean matches = true;
                        for (int index = 0; index < marker.length(); index += 1) {
                            matches &= clear[43 + index] == (byte) marker.charAt(index);
                        }
                        if (matches) {
                            value = marker;
                        }
                    }
                }
            }
            return new ParsedHeader(value, ok);
        }
        int length = 0;
        // The text form reads the leading run of printable ASCII, up to 1024 bytes, and stops at
        // the first control or high byte.
        while (length < Math.min(clear.length, 1024) && (clear[length] & 255) >= 0x20 && (clear[length] & 255) <= 0x7e) {
            length += 1;
        }
        String normal = new String(clear, 0, length, StandardCharsets.ISO_8859_1);
        Matcher legacy = Pattern.compile("^(ENC,[ -~]*?C-[01](?:,BIT[01])?)", Pattern.CASE_INSENSITIVE).matcher(normal);
        // The lazy match keeps the shortest ENC prefix up to the first C-0 or C-1 flag; otherwise
        // the text before any # is used, trimmed.
        String notice = legacy.find() ? legacy.group(1) : normal.split("#", 2)[0].trim();
        Matcher parameters = Pattern.compile(
            "^ENC,v[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}(?:_?[a-zA-Z0-9]+)?\\([1-9][0-9]?\\),M-([1-6])(?::([1-6]))?,P-[01],C-[01](?:,BIT[01])?$"
        ).matcher(notice);
        // A full match is required, and the number after the colon must not exceed the number
        // after M-. ENC,v1.2.3(1),M-3:2,P-1,C-0 passes and M-2:5 fails, while M-4 alone compares 4
        // with itself.
        boolean legacyValid = clear.length <= 1024 && parameters.matches() && Integer.parseInt(parameters.group(2) == null ? parameters.group(1) : parameters.group(2)) <= Integer.parseInt(parameters.group(1));
        return new ParsedHeader(legacyValid ? "legacy-text" : "unknown", legacyValid);
    }

    public ParsedHeader(String value, boolean valid) {
        this.valid = valid;
        this.value = value;
    }
}
