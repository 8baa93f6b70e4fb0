package app.nfc;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tracks the acknowledgement state of a firmware upload split into 256-byte packets. For example,
 * 1000 bytes gives (1000+255)/256 = 4 packets. The caller advances nextPacket and sets awaitingAck
 * and lastPacketSent; onResponse checks each reply against that state.
 */
public final class FirmwareTransfer {
    public final byte[] firmware;
    public final int packetCount;
    public boolean active, readyReceived, awaitingAck, lastPacketSent, stopped;
    public int nextPacket, ackedPacket;
    public FirmwareTransfer(byte[] firmware) {
        if (firmware.length < 1 || firmware.length > 16 * 1024 * 1024) {
            throw new IllegalArgumentException("MIRROR_FIRMWARE_SIZE");
        }
        this.firmware = firmware;
        packetCount = (firmware.length + 255) / 256;
    }
    /**
     * Replies are ignored while the transfer is inactive. Text is decoded as strict UTF-8, so
     * malformed bytes throw. Trailing NULs and whitespace are stripped, the text is upper-cased,
     * and an optional fixed prefix is removed before matching.
     */
    public final void onResponse(byte[] value) throws Exception {
        if (!active) return;
        if (value.length < 1 || value.length > 128) throw new Exception("BLE_RESPONSE");
        String text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(
                CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(value))
                .toString().replaceAll("[\\x00\\s]+$", "").trim()
                .toUpperCase(Locale.ROOT);
        if (text.startsWith("LANLENIX:")) text = text.substring("LANLENIX:".length());
        // Any error keyword anywhere in the reply fails at once, before ready, stop and ack are
        // handled.
        if (Pattern.compile("ERROR|NACK|FAILED|FAILURE|NOK|(?:[:= ]KO)(?:$|[:= ;,])")
                .matcher(text).find()) throw new Exception("BLE_RESPONSE");
        // A ready message must come before anything else. Repeated ready messages are accepted and
        // ignored.
        if (text.matches("FOTA_READY(?::PKT[0-9]{5})?")) {
            if (readyReceived) return;
            readyReceived = true;
            return;
        }
        if (!readyReceived) throw new Exception("BLE_SEQUENCE");

        if (text.matches("STOPS_FOTA(?:$|[0-9]{5}$|[: ,;=_-][\\x20-\\x7e]*)")) {
            // A stop counts only after the last packet was sent and acknowledged as packet
            // packetCount, with the transfer still awaiting.
            if (!lastPacketSent || ackedPacket != packetCount || !awaitingAck) throw new Exception("BLE_SEQUENCE");
            stopped = true;
            awaitingAck = false;
            return;
        }
        Matcher match = Pattern.compile("ACK(?:([0-9]{5})|:PKT([0-9]{5}))?").matcher(text);
        if (!match.matches()) throw new Exception("BLE_RESPONSE");
        if (!awaitingAck || lastPacketSent || nextPacket != ackedPacket + 1) throw new Exception("BLE_SEQUENCE");
        String reported = match.group(1) != null ? match.group(1) : match.group(2);
        // An optional five-digit number must equal the packet that was just sent. A bare "ACK" is
        // accepted without a number.
        if (reported != null && Integer.parseInt(reported) != nextPacket) throw new Exception("BLE_SEQUENCE");
        ackedPacket = nextPacket;
        awaitingAck = false;
    }
}
