/*
 * Turns raw NFC tag memory into a CardLayout verdict whose kind says whether the card is empty,
 * empty with leftover bytes, holds an A/C/I/M record set that passed or failed its checks, holds
 * unrecognised content, or is structurally broken; flags gives the reason. parseByType picks the
 * reader, and parseType2 walks TLVs and hands a repacked buffer to parseType4. parseType4 splits
 * the records and, when one carries a known prefix, checks the set with matchPrefix and
 * parseCapabilityString. Only ints are kept in the result, and every temporary copy of value bytes
 * is zeroed before returning.
 */
package app.nfc;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classifies the NDEF content read from a card. Type 2 TLV data is first
 * rebuilt into the Type 4 file form (two-byte length, NDEF message, trailing
 * bytes) so both tag types go through {@link #parseType4}. The rebuilt buffer
 * is wiped once it has been parsed.
 */
public final class CardLayout {
    /**
     * Verdict codes set by the parsers: 1 no content and a zero tail, 2 no content but non-zero
     * tail bytes, 3 capability set passed, 4 capability set failed (reason in flags), 5 content
     * not recognised, 6 length or structure error.
     */
    public final int kind;
    public final int flags;
    public final int dataLength;
    public final int recordCount;
    /**
     * The number of non-zero bytes after the message.
     */
    public final int trailingNonZeroCount;
    /**
     * Lengths of the C, I and M record values after their prefixes, or -1 when not measured.
     */
    public final int cValueLength;
    public final int iValueLength;
    public final int mValueLength;

    /**
     * -1 means not measured; parseType4 clones this shared public array before writing into it.
     */
    public static final int[] DEFAULTS = {-1, -1, -1, -1};

    /**
     * caps must have at least four entries, or the constructor throws
     * ArrayIndexOutOfBoundsException.
     */
    public CardLayout(int kind, int flags, int dataLength, int recordCount, int trailingNonZeroCount, int[] caps) {
        this.kind = kind;
        this.flags = flags;
        this.dataLength = dataLength;
        this.recordCount = recordCount;
        this.trailingNonZeroCount = trailingNonZeroCount;
        // caps[0], the A value length, is not kept
        this.cValueLength = caps[1];
        this.iValueLength = caps[2];
        this.mValueLength = caps[3];
    }

    /**
     * Returns the payload offset just after a "<letter>:" prefix, or -1. Only records with TNF
     * 1, typeLength 1, idLength 0 and type byte 0x54 qualify. Example: with payloadStart 10,
     * payload bytes 0x02, 65, 0x3A and letterCode 65, the result is 13.
     */
    public static int matchPrefix(byte[] data, NdefMessageEntry entry, int letterCode) {
        int payloadStart = entry.payloadStart;
        int payloadLen = entry.payloadLen;
        if (entry.tnf != 1 || entry.typeLength != 1 || data[entry.typeStart] != 0x54 || entry.idLength != 0) {
            return -1;
        }
        // Status byte 0x02 directly followed by "<letter>:"
        if (payloadLen >= 3 && data[payloadStart] == 0x02 && data[payloadStart + 1] == letterCode && data[payloadStart + 2] == 0x3A) {
            return payloadStart + 3;
        }
        // "<letter>:" without a status byte
        if (payloadLen >= 2 && data[payloadStart] == letterCode && data[payloadStart + 1] == 0x3A) {
            return payloadStart + 2;
        }
        // Status byte 0x02, language "en", then "<letter>:"
        if (payloadLen >= 5 && data[payloadStart] == 0x02 && data[payloadStart + 1] == 0x65 && data[payloadStart + 2] == 0x6E && data[payloadStart + 3] == letterCode && data[payloadStart + 4] == 0x3A) {
            return payloadStart + 5;
        }
        return -1;
    }

    public static int[] parseCapabilityString(byte[] value) {
        if (value.length < 11 || value.length > 50) {
            return null;
        }
        // Eleven bytes of "E" plus ten digits select the compact form, and ParsedHeader must then
        // accept the whole value and not report "unknown".
        String text = new String(value, 0, 11, StandardCharsets.ISO_8859_1);
        if (text.matches("E[0-9]{10}")) {
            ParsedHeader header = ParsedHeader.parse(value);
            if (!header.valid || ((String) header.value).equals("unknown")) {
                return null;
            }
            // The pair is the digits at positions 5 and 6, so "E1234567890" gives {5, 6}.
            return new int[]{text.charAt(5) - '0', text.charAt(6) - '0'};
        }

        // Otherwise the text ends at the first NUL and everything after it must be zero padding:
        // trailing 0,0 passes, but any non-zero byte after the NUL fails.
        int nulOffset = 0;
        while (nulOffset < value.length && value[nulOffset] != 0) {
            nulOffset++;
        }
        for (int i = nulOffset; i < value.length; i++) {
            if (value[i] != 0) {
                return null;
            }
        }
        String asciiText = new String(value, 0, nulOffset, StandardCharsets.US_ASCII);
        Matcher matcher = Pattern.compile(
                        "^ENC,v[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}(?:_?[A-Za-z0-9]+)?\\([1-9][0-9]?\\),M-([1-6])(?::([1-6]))?,P-[01],C-[01](?:,BIT[01])?$")
                .matcher(asciiText);
        if (!matcher.matches()) {
            return null;
        }
        // Group 1 is the M- digit and group 2 is the optional digit after the colon, which
        // defaults to group 1. "ENC,v1.2.3(5),M-4:2,P-1,C-0" gives {4, 2}, while M-2:4 is
        // rejected.
        int readVersion = Integer.parseInt(matcher.group(1));
        String writeGroup = matcher.group(2);
        int writeVersion = Integer.parseInt(writeGroup == null ? matcher.group(1) : writeGroup);
        if (writeVersion > readVersion) {
            return null;
        }
        return new int[]{readVersion, writeVersion};
    }

    /**
     * Generic failure: kind 6, flags 2, no lengths and all-unmeasured caps.
     */
    public static CardLayout errorResult() {
        return new CardLayout(6, 2, 0, 0, 0, DEFAULTS);
    }

    /**
     * Any type other than "type4" or "type2", including null, yields errorResult.
     */
    public static CardLayout parseByType(String type, byte[] data) {
        if ("type4".equals(type)) {
            return parseType4(data);
        }
        if ("type2".equals(type)) {
            return parseType2(data);
        }
        return errorResult();
    }

    /**
     * Accepts 1 to 1008 bytes and walks the TLVs until a terminator or the end of the data.
     */
    public static CardLayout parseType2(byte[] data) {
        if (data.length != 0 && data.length <= 1008) {
            int index;
            int pos;
            int limit = data.length;
            int ndefStart = -1;
            int ndefEnd = -1;
            boolean foundNdef = false;
            index = 0;
            while (index < data.length) {
                pos = index + 1;
                int tag = data[index] & 0xFF;
                // NULL TLV
                if (tag == 0) {
                    index = pos;
                    continue;
                }
                // Terminator TLV
                if (tag == 0xFE) {
                    limit = pos;
                    break;
                }
                // Every other tag needs a length byte, so running out here means the TLV is
                // truncated.
                if (pos == data.length) {
                    return errorResult();
                }
                int payloadStart = pos + 1;
                int length = data[pos] & 0xFF;
                if (length == 0xFF) {
                    // three-byte length form
                    if (payloadStart + 2 > data.length) {
                        return errorResult();
                    }
                    int offset = payloadStart + 1;
                    // Big-endian: the bytes 0x01 0x20 give a length of 288.
                    length = ((data[payloadStart] & 0xFF) << 8) | (data[offset] & 0xFF);
                    payloadStart += 2;
                    index = offset;
                }
                // The value must lie inside data, which also keeps the later arraycopy in bounds.
                if (length > data.length - payloadStart) {
                    return errorResult();
                }
                // Only one NDEF TLV is allowed; a second one makes the whole area an error.
                if (tag == 3) {
                    if (foundNdef) {
                        return errorResult();
                    }
                    foundNdef = true;
                    ndefStart = payloadStart;
                    ndefEnd = payloadStart + length;
                } else {
                    // Tags 1 and 2 must hold exactly three bytes and come before the NDEF TLV.
                    // Anything else is reported as unrecognised content (kind 5), not as an error.
                    if (tag != 1 && tag != 2 || length != 3 || foundNdef) {
                        return new CardLayout(5, 1, 0, 0, 0, DEFAULTS);
                    }
                    int b0 = data[payloadStart];
                    int b1 = data[payloadStart + 1] & 0xFF;
                    int b2 = data[payloadStart + 2] & 0xF;
                    // addr is the low nibble plus the high nibble scaled by 2^b2, so b0 0x23 with
                    // b2 2 gives 3 + 2*4 = 11.
                    int addr = (b0 & 0xF) + (((b0 & 0xFF) >> 4) * (1 << b2));
                    int lastBlock;
                    if (tag == 1) {
                        // size is given in bits
                        lastBlock = ((b1 == 0 ? 256 : b1) + 7) / 8;
                    } else {
                        lastBlock = b1 == 0 ? 256 : b1;
                    }
                    if (lastBlock + addr > 16 && addr < data.length + 16) {
                        return errorResult();
                    }
                }
                index = payloadStart + length;
            }
            // Repacked buffer: the two-byte NDEF length, the NDEF value, then the bytes after the
            // terminator, with the terminator itself excluded. For example, 03 02 AA BB FE 00 09
            // becomes 00 02 AA BB 00 09. With no terminator nothing is appended.
            byte[] synthetic = new byte[(foundNdef ? ndefEnd - ndefStart : 0) + 2 + data.length - limit];
            int payloadLen = foundNdef ? ndefEnd - ndefStart : 0;
            synthetic[0] = (byte) (payloadLen >> 8);
            synthetic[1] = (byte) payloadLen;
            if (payloadLen > 0) {
                System.arraycopy(data, ndefStart, synthetic, 2, payloadLen);
            }
            System.arraycopy(data, limit, synthetic, payloadLen + 2, data.length - limit);
            // finally zeroes the copy even if parsing throws; the returned CardLayout holds only
            // ints, so nothing refers to the copy afterwards.
            try {
                return parseType4(synthetic);
            } finally {
                Arrays.fill(synthetic, (byte) 0);
            }
        }
        return errorResult();
    }

    /**
     * Parses a buffer holding a two-byte big-endian message length, the NDEF message, then
     * trailing bytes.
     */
    public static CardLayout parseType4(byte[] data) {
        int declaredLen;
        int end;
        // guard: data length 2..65535
        if (data.length >= 2 && data.length <= 65535) {
            declaredLen = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
            end = declaredLen + 2;
            // A declared length beyond the buffer is a structural error that still reports
            // declaredLen.
            if (end > data.length) {
                return new CardLayout(6, 2, declaredLen, 0, 0, DEFAULTS);
            }
            // Trailing bytes are only counted when non-zero, never parsed; this count separates
            // kind 1 from kind 2.
            int trailingNonZeroCount = 0;
            for (int index = end; index < data.length; index++) {
                if (data[index] != 0) {
                    trailingNonZeroCount++;
                }
            }
            // Empty message: 00 00 followed by 00 00 gives kind 1, while 00 00 followed by 00 07
            // gives kind 2.
            if (declaredLen == 0) {
                return new CardLayout(trailingNonZeroCount == 0 ? 1 : 2, 1, declaredLen, 0, trailingNonZeroCount, DEFAULTS);
            }
            ArrayList<NdefMessageEntry> slots = new ArrayList<>();
            int pos = 2;
            boolean terminalBlock = false;
            boolean malformed = false;
            while (pos < end) {
                // Stops on a record that follows the one ending the message, on more than 64
                // records, or when fewer than three bytes are left (header, type length and one
                // length byte).
                if (terminalBlock || slots.size() >= 64 || end - pos < 3) {
                    malformed = true;
                    break;
                }
                NdefMessageEntry slot = new NdefMessageEntry();
                int headerByte = data[pos];
                slot.header = headerByte & 0xFF;
                int tnf = headerByte & 7;
                slot.tnf = tnf;
                pos += 2;
                slot.typeLength = data[pos - 1] & 0xFF;
                // Header rules: bit 0x20 is refused, the low three bits must be 0..5, and bit 0x80
                // must be set on the first record and on no other.
                if ((headerByte & 0x20) != 0 || tnf >= 6 || (((headerByte & 0x80) != 0) != slots.isEmpty())) {
                    malformed = true;
                    break;
                }
                // Bit 0x10 selects a one-byte payload length; otherwise four length bytes follow.
                int lenSize = (slot.header & 0x10) != 0 ? 1 : 4;
                if (lenSize > end - pos) {
                    malformed = true;
                    break;
                }
                // The long accumulator keeps four-byte lengths up to 0xFFFFFFFF from overflowing
                // before the 65533 cap is applied.
                long payloadLen = 0;
                for (int i = 0; i < lenSize; i++) {
                    payloadLen = (payloadLen * 256L) + (data[pos] & 0xFF);
                    pos++;
                }
                // Bit 0x08 adds a one-byte field whose value counts the bytes between the type and
                // the payload.
                if ((slot.header & 8) != 0) {
                    if (pos == end) {
                        malformed = true;
                        break;
                    }
                    slot.idLength = data[pos] & 0xFF;
                    pos++;
                }
                // The type bytes, the extra field and the payload must all fit before end.
                if (payloadLen > 65533 || slot.typeLength + slot.idLength + payloadLen > end - pos) {
                    malformed = true;
                    break;
                }
                // Header D1 01 03 at pos 2 gives typeStart 5 (the type byte), payloadStart 6 and
                // a next pos of 9.
                slot.typeStart = pos;
                slot.payloadStart = slot.typeLength + slot.idLength + pos;
                slot.payloadLen = (int) payloadLen;
                pos = slot.payloadStart + slot.payloadLen;
                // Records with low bits 0 must be entirely empty, and records with low bits 5 must
                // have no type bytes; any other such shape is malformed.
                if (slot.tnf != 0 || slot.typeLength == 0 && slot.idLength == 0 && slot.payloadLen == 0) {
                    if (tnf != 5 || slot.typeLength == 0) {
                        slots.add(slot);
                        terminalBlock = (slot.header & 0x40) != 0;
                    } else {
                        malformed = true;
                        break;
                    }
                } else {
                    malformed = true;
                    break;
                }
            }
            // The message is accepted only if parsing reached end without error and the last
            // record had bit 0x40.
            if (!malformed && terminalBlock && !slots.isEmpty()) {
                boolean allUnused = true;
                for (NdefMessageEntry slot : slots) {
                    allUnused &= slot.tnf == 0;
                }
                // Only empty records: this is treated like an empty message, but the record count
                // is kept.
                if (allUnused) {
                    return new CardLayout(trailingNonZeroCount == 0 ? 1 : 2, 1, declaredLen, slots.size(), trailingNonZeroCount, DEFAULTS);
                }
                for (NdefMessageEntry slot : slots) {
                    int[] prefixLetters = {65, 67, 73, 77};
                    for (int letter : prefixLetters) {
                        if (matchPrefix(data, slot, letter) >= 0) {
                            int[] caps = DEFAULTS.clone();
                            byte[][] valueSlots = new byte[4][];
                            int aLength = 0;
                            try {
                                int flags;
                                // flags 4 means the record count is wrong, and flags 5 means a
                                // record is out of order or lacks its prefix.
                                if (slots.size() == 3 || slots.size() == 4) {
                                    // records must carry the prefixes A, C, I, M in this order
                                    boolean complete = true;
                                    for (int i = 0; i < slots.size(); i++) {
                                        NdefMessageEntry capSlot = slots.get(i);
                                        int valueStart = matchPrefix(data, capSlot, "ACIM".charAt(i));
                                        if (valueStart < 0) {
                                            complete = false;
                                            break;
                                        }
                                        int valueEnd = capSlot.payloadStart + capSlot.payloadLen;
                                        // caps[i] is the value length after the prefix; the copied
                                        // value is zeroed in finally.
                                        caps[i] = valueEnd - valueStart;
                                        valueSlots[i] = Arrays.copyOfRange(data, valueStart, valueEnd);
                                    }
                                    flags = complete ? 1 : 5;
                                } else {
                                    flags = 4;
                                }
                                if (flags == 1) {
                                    aLength = caps[0];
                                    // flags 6: the A value is not 1..25 bytes, or it is exactly 25
                                    // bytes with no NUL.
                                    if (aLength < 1 || aLength > 25) {
                                        flags = 6;
                                    } else if (aLength == 25) {
                                        // a 25-byte value must contain a NUL byte
                                        byte[] serialBytes = valueSlots[0];
                                        int serialStart = -1;
                                        for (int i = 0; i < serialBytes.length; i++) {
                                            if (serialBytes[i] == 0) {
                                                serialStart = i;
                                                break;
                                            }
                                        }
                                        if (serialStart < 0) {
                                            flags = 6;
                                        }
                                    }
                                    if (flags == 1) {
                                        int cLength = caps[1];
                                        // flags 7: the C value is not exactly 768 bytes.
                                        boolean cLengthValid = cLength == 768;
                                        if (!cLengthValid) {
                                            flags = 7;
                                        } else {
                                            int[] versions = parseCapabilityString(valueSlots[2]);
                                            if (versions == null) {
                                                flags = 8;
                                            } else if (caps[3] > 1300 || (versions[1] < versions[0] && caps[3] <= 0)) {
                                                flags = 9;
                                            }
                                        }
                                    }
                                }
                                // Kind 3 is returned only when every check left flags at 1.
                                return new CardLayout(flags == 1 ? 3 : 4, flags, declaredLen, slots.size(), trailingNonZeroCount, caps);
                            } finally {
                                for (int i = 0; i < 4; i++) {
                                    byte[] slotValue = valueSlots[i];
                                    if (slotValue != null) {
                                        Arrays.fill(slotValue, (byte) 0);
                                    }
                                }
                            }
                        }
                    }
                }
                // The message is well formed but no record has a known prefix.
                return new CardLayout(5, 1, declaredLen, slots.size(), trailingNonZeroCount, DEFAULTS);
            }
            // Malformed record structure gives kind 6 with flags 3.
            return new CardLayout(6, 3, declaredLen, 0, trailingNonZeroCount, DEFAULTS);
        }
        return errorResult();
    }
}
