/*
 * Reads, erases and writes NDEF messages on NFC tags through a PrepareCallback transport. Type 2
 * tags use 16-byte block reads and 4-byte page writes, and Type 4 tags use APDU file reads and
 * updates. readCapabilities must run first, because it sets capacity, chunk sizes, readOnly and
 * the header snapshot that later block accesses compare against. Read methods return a CardSession
 * holding the raw image. writeNdef and writePayload take that session, re-read the whole image and
 * require it to match session.raw, then keep a verified copy that each later write checks the tag
 * against. Static helpers parse NDEF records and text records and classify a message as a PSBT
 * payload.
 */
package app.nfc;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;

/**
 * NDEF access to an NFC Forum Type 2 or Type 4 tag. Type 2 tags are read and
 * written in 4-byte pages, Type 4 tags through the NDEF file with APDUs; every
 * write first re-reads and compares the area it is about to change.
 */
public final class NdefTag {

    /**
     * Each transceive is preceded by prepare(); the write paths also call setStage with 1 before
     * the comparison read, 2 before writing and 3 before the final verification read.
     */
    public final PrepareCallback transport;
    public final boolean isType4;
    /**
     * First 9 bytes of Type 2 block 0, captured by readCapabilities; checkHeader requires every
     * later block-0 read to match them.
     */
    public byte[] uidBlock;
    /**
     * Type 2 holds the 4-byte capability container from block 0 bytes 12–15; Type 4 holds the
     * 15-byte CC file.
     */
    public byte[] capabilities;
    /**
     * Size of the readable area in bytes: Type 2 uses CC byte 2 times 8 (0x3E gives 496), Type 4
     * uses the maximum NDEF file size from CC bytes 11–12.
     */
    public int capacity;
    public boolean readOnly;
    /**
     * Defaults used until readCapabilities lowers them to the Type 4 CC read and write limits,
     * capped at 240 and 230.
     */
    public int maxReadChunk = 240;
    public int maxWriteChunk = 230;

    public NdefTag(PrepareCallback transport, boolean isType4) {
        this.transport = transport;
        this.isType4 = isType4;
    }

    /** Parses a raw NDEF message into its records; the first record must carry
     *  MB, the last one ME, and no chunked records are accepted. */
    public static ArrayList<CardBlob> parseRecords(byte[] record) {
        // Empty messages and messages over 65533 bytes are rejected before any parsing.
        PinPairing.check("NFC_FORMAT", record.length > 0 && record.length <= 65533);
        ArrayList<CardBlob> r = new ArrayList<>();
        ByteBuffer f = ByteBuffer.wrap(record);
        boolean last = false;
        try {
            while (f.hasRemaining()) {
                // Allows at most 64 records, and no bytes may follow a record whose ME flag was
                // set.
                PinPairing.check("NFC_FORMAT", r.size() < 64 && !last);
                byte flags = f.get();
                long payloadLength;
                int idLength;
                int typeLength = f.get() & 0xff;
                // The CF (0x20) chunk flag must be clear, and MB (0x80) must be set on the first
                // record and on no other.
                PinPairing.check("NFC_FORMAT", (flags & 0x20) == 0 && ((flags & 0x80) != 0) == r.isEmpty());
                // SR (0x10) selects a 1-byte payload length; otherwise a 4-byte big-endian length
                // is read and masked to an unsigned value.
                if ((flags & 0x10) != 0) {
                    payloadLength = f.get() & 0xffL;
                }
                else {
                    payloadLength = f.getInt() & 0xffffffffL;
                }
                // IL (0x08) means an ID length byte is present; without it the record has no ID.
                if ((flags & 0x08) != 0) {
                    idLength = f.get() & 0xff;
                }
                else {
                    idLength = 0;
                }
                // TNF 6 and 7 are refused, and type, ID and payload must fit in the bytes left.
                // For example, typeLength 1 and payloadLength 5 with no ID need 6 remaining bytes.
                PinPairing.check("NFC_FORMAT", (flags & 0x07) < 0x06 && payloadLength <= 65533L && typeLength + idLength + payloadLength <= f.remaining());
                CardBlob e = new CardBlob();
                e.tnf = flags & 0x07;
                e.idLength = idLength;
                e.type = new byte[typeLength];
                f.get(e.type);
                // The ID bytes are skipped; only their length is kept on the record.
                f.position(f.position() + idLength);
                e.payload = new byte[(int)payloadLength];
                f.get(e.payload);
                // An empty record (TNF 0) must have no type, ID or payload.
                if (e.tnf == 0) {
                    PinPairing.check("NFC_FORMAT", typeLength == 0 && idLength == 0 && payloadLength == 0L);
                }
                r.add(e);
                last = (flags & 0x40) != 0;
            }
            // The message must end on a record carrying ME.
            PinPairing.check("NFC_FORMAT", last && !r.isEmpty());
            return r;
        }
        catch (RuntimeException e) {
            // Any RuntimeException, including a BufferUnderflowException from a truncated header,
            // is replaced by this single format error.
            throw new SecurityException("NFC_FORMAT");
        }
    }

    /** Checks whether a raw NDEF message is made of text records carrying
     *  either a base64 PSBT or a base64 request envelope. */
    public static boolean isPsbtRecords(byte[] r) {
        // All failures are caught at the end and turned into false, so this works as a predicate.
        try {
            ArrayList<CardBlob> e = parseRecords(r);
            PinPairing.check("NFC_PSBT_CARD", e.size() >= 2);
            // The first record's text selects one of two layouts: a two-record envelope, or
            // records after the first joined into one base64 string.
            String b = decodeText(e.get(0));
            byte[] v;
            if (b.equals("")) {
                PinPairing.check("NFC_PSBT_CARD", e.size() == 2);
                for (CardBlob x : e) {
                    v = x.payload;
                    // Each payload must start with status byte 2 (UTF-8, 2-byte language code),
                    // then "en", and the text must not begin with a double quote.
                    PinPairing.check("NFC_PSBT_CARD", v.length > 3 && v[0] == 2 && v[1] == 'e' && v[2] == 'n' && v[3] != 0x22);
                }
                b = decodeText(e.get(1));
                PinPairing.check("NFC_PSBT_CARD", b.matches("") &&
                        b.length() <= 6996);
                byte[] psbt = Base64.getDecoder().decode(b);
                // Re-encoding must reproduce the input exactly, which rejects non-canonical
                // base64, and the decoded size must be 20 to 5247 bytes.
                PinPairing.check("NFC_PSBT_CARD", Base64.getEncoder()
                        .encodeToString(psbt).equals(b) &&
                        psbt.length >= 20 && psbt.length <= 5247);
                byte[] magic = {};
                for (int i = 0; i < 8; i++) {
                    PinPairing.check("NFC_PSBT_CARD", psbt[i] == magic[i]);
                }
                // The envelope header stores a little-endian 32-bit JSON length at byte 8 and a
                // 64-bit binary length at byte 12, which makes it 20 bytes long. With jsonLength
                // 100 and binaryLength 50, the total must be 170.
                ByteBuffer h = ByteBuffer.wrap(psbt).order(ByteOrder.LITTLE_ENDIAN);
                long jsonLength = h.getInt(8) & 0xffffffffL;
                long binaryLength = h.getLong(12);
                PinPairing.check("NFC_PSBT_CARD", jsonLength > 0L &&
                        jsonLength <= 5247L &&
                        binaryLength >= 0L &&
                        binaryLength <= 5247L &&
                        jsonLength + 20L + binaryLength == psbt.length);
                // Strict UTF-8 decoding, so malformed JSON bytes throw and the method returns
                // false.
                CharsetDecoder j = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT);
                String json = j.decode(ByteBuffer.wrap(psbt, 20,
                        (int)jsonLength)).toString();
                JSONObject m = new JSONObject(json);
                // getString throws when "schema" is absent, which also ends in false.
                String schema = m.getString("schema");
                if (schema.equals("lanlenix.wallet.policy.review.request.v1")) {
                    // The policy review schema must carry no binary section.
                    return binaryLength == 0L;
                }
                if (!schema.equals("lanlenix.psbt.multisig.request.v1")) {
                    return false;
                }
                if (binaryLength < 6L) {
                    return false;
                }
                // The binary section starts right after the JSON and must begin with the PSBT
                // magic "psbt" followed by 0xff.
                int o = 20 + (int)jsonLength;
                if (psbt[o] != 'p' || psbt[o + 1] != 's' ||
                        psbt[o + 2] != 'b' || psbt[o + 3] != 't' ||
                        (psbt[o + 4] & 0xff) != 0xff) {
                    return false;
                }
                return true;
            }
            PinPairing.check("NFC_PSBT_CARD", b.replaceAll("", "").toUpperCase(Locale.ROOT)
                        .matches(""));
            StringBuilder a = new StringBuilder();
            // Texts from the second record onward are concatenated in order before base64
            // decoding.
            for (int i = 1; i < e.size(); i++) {
                a.append(decodeText(e.get(i)));
            }
            String b64 = a.toString();
            PinPairing.check("NFC_PSBT_CARD", b64.matches(""));
            byte[] psbt = Base64.getDecoder().decode(b64);
            // Applies the same canonical round-trip check and PSBT magic test to the joined
            // payload, which must be at least 6 bytes.
            return Base64.getEncoder().encodeToString(psbt).equals(b64) &&
                    psbt.length >= 6 && psbt[0] == 'p' && psbt[1] == 's' &&
                    psbt[2] == 'b' && psbt[3] == 't' &&
                    (psbt[4] & 0xff) == 0xff;
        }
        catch (Exception e) {
            return false;
        }
    }

    public static String decodeText(CardBlob r) throws CharacterCodingException {
        // Only a well-known (TNF 1) "T" record with no ID and a non-empty payload is accepted.
        PinPairing.check("NFC_PSBT_CARD", r.tnf == 1 && r.idLength == 0 &&
                r.type.length == 1 &&
                r.type[0] == (byte)0x54 && r.payload.length > 0);
        // Bit 7 of the status byte (UTF-16) must be clear, and the 6-bit language length must fit
        // inside the payload.
        PinPairing.check("NFC_PSBT_CARD", (r.payload[0] & 0x80) == 0 &&
                (r.payload[0] & 0x3f) + 1 <= r.payload.length);
        int languageLength = r.payload[0] & 0x3f;
        CharsetDecoder d = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT);
        String t = d.decode(ByteBuffer.wrap(r.payload, languageLength + 1,
                r.payload.length - 1 - languageLength)).toString();
        // One pair of surrounding double quotes is stripped. A payload of 02 'e' 'n' followed by
        // "abc" in quotes yields abc.
        return t.startsWith("\"") && t.endsWith("\"") ?
                t.substring(1, t.length() - 1) : t;
    }

    /**
     * Big-endian unsigned 16-bit read; bytes 0x1F 0x40 give 8000.
     */
    public static int u16(int offset, byte[] data) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    /** Returns the offset just past the run of leading lock/memory control
     *  TLVs, or 0 if there is none. Truncated TLVs end the scan without
     *  failing; a control area overlapping the data area does fail. */
    public static int findNdefStart(byte[] data) {
        // Walks the TLVs: 0x00 entries are skipped and 0xFE stops the scan. fallback only advances
        // while every TLV seen so far is a 3-byte lock or memory control TLV, so it marks where
        // the first other TLV begins.
        int offset = 0;
        int fallback = 0;
        boolean capability = true;
        while (offset < data.length) {
            int kind = data[offset++] & 0xff;
            if (kind == 0x00) {
                continue;
            }
            if (kind == 0xfe || offset >= data.length) {
                break;
            }
            int length = data[offset++] & 0xff;
            // A length byte of 0xFF means a 2-byte big-endian length follows.
            if (length == 0xff) {
                if (offset + 2 > data.length) {
                    break;
                }
                length = u16(offset, data);
                offset += 2;
            }
            if (offset + length > data.length) {
                break;
            }
            if ((kind != 0x01 && kind != 0x02) || length != 3) {
                capability = false;
            }
            else {
                int version = data[offset] & 0xff;
                int blocks = data[offset + 1] & 0xff;
                int major = version >> 4;
                int minor = version & 0x0f;
                int t = data[offset + 2] & 0x0f;
                // The address is page number (high nibble) times page size (2 to the power of byte
                // 2's low nibble) plus byte offset (low nibble). Version 0x48 with t=2 gives 4*4+8
                // = 24.
                int declaredCapacity = major * (1 << t) + minor;
                // Lock control counts bits, so its bytes are rounded up from bits over 8; memory
                // control counts bytes. A value of 0 stands for 256.
                int ndefBytes = (kind == 1 ? ((blocks == 0 ? 256 : blocks) + 7) / 8 : (blocks == 0 ? 256 : blocks));
                // The control area must end within the 16-byte header or start at or beyond the
                // end of the data area. Address 24 with 2 bytes on a 496-byte tag fails.
                PinPairing.check("NFC_PROFILE", ndefBytes + declaredCapacity <= 16 ||
                        declaredCapacity >= data.length + 16);
                if (capability) {
                    fallback = offset + length;
                }
            }
            offset += length;
        }
        return fallback;
    }

    public byte[] readBlock(int block) throws IOException {
        PinPairing.check("NFC_RANGE", block >= 0 && block <= 255);
        PrepareCallback x = transport;
        x.prepare();
        // Type 2 READ (0x30) returns 16 bytes, which are four pages starting at the given block.
        byte[] b = x.transceive(new byte[]{0x30, (byte)block});
        PinPairing.check("NFC_READ_FAILED", b.length == 16);
        return b;
    }

    /** Writes across block boundaries, re-reading immediately before each block. */
    public void writeBlocks(int offset, byte[] data, byte[] current, byte[] verified)
            throws IOException {
        // offset counts from the start of the data area, which is tag page 4. current must be a
        // full-image buffer and receives data before any page is sent.
        PinPairing.check("NFC_CAPACITY", offset >= 0 && offset + data.length <= current.length);
        System.arraycopy(data, 0, current, offset, data.length);
        // The range is widened to whole pages; offset 5 with 6 bytes gives 4..12, which is pages 5
        // and 6. Neighbouring bytes come from current.
        int start = offset / 4 * 4;
        int end = (offset + data.length + 3) / 4 * 4;
        for (int i = start; i < end; i += 4) {
            checkHeader();
            int block = i / 4 + 4;
            // Before each page, the header is rechecked and the page on the tag must still equal
            // verified.
            PinPairing.check("NFC_CHANGED", Arrays.equals(Arrays.copyOfRange(readBlock(block), 0, 4), Arrays.copyOfRange(verified, i, i + 4)));
            PinPairing.check("NFC_RANGE", block >= 4 && (block + 1) * 4 <= capacity + 16);
            PrepareCallback x = transport;
            x.prepare();
            byte[] ack = x.transceive(new byte[]{
                (byte)0xa2, (byte)block, current[i], current[i + 1],
                current[i + 2], current[i + 3]});
            // The 4-bit ACK must be 0xA. After the ACK, verified takes the written page so later
            // comparisons expect the new bytes.
            PinPairing.check("NFC_WRITE_FAILED", ack.length == 1 && (ack[0] & 0x0f) == 0x0a);
            System.arraycopy(current, i, verified, i, 4);
        }
    }

    public byte[] readAll() throws IOException {
        byte[] d = new byte[capacity];
        // Type 4 reads file bytes including NLEN in maxReadChunk pieces. Type 2 reads 16 bytes
        // from page 4 + offset/4 after a header check, copying only what fits, so capacity 496
        // takes 31 reads.
        for (int offset = 0; offset < capacity; ) {
            int chunk;
            if (isType4) {
                chunk = Math.min(maxReadChunk, capacity - offset);
            } else {
                checkHeader();
                chunk = Math.min(16, capacity - offset);
            }
            byte[] part = isType4 ? readRange(offset, chunk) : readBlock(4 + offset / 4);
            System.arraycopy(part, 0, d, offset, chunk);
            offset += isType4 ? maxReadChunk : 16;
        }
        transport.prepare();
        return d;
    }

    /** Reads the NDEF message. With protectedInput the image must not look
     *  protected and a Type 2 layout is only located, not parsed; otherwise
     *  every TLV and all trailing bytes are checked strictly. */
    public CardSession readNdef(boolean protectedInput) throws IOException {
        byte[] all = null;
        try {
            all = readAll();
            // A protected read fails at once when the image holds a multipart payload.
            if (protectedInput) {
                PinPairing.check("NFC_CRYPTOGRAM_PROTECTED", !ScanSupport.hasMultipartPayload(all));
            }
            if (!isType4) {
                if (protectedInput) {
                    int start = findNdefStart(all);
                    // Protected Type 2 reads only locate the start and return no message data.
                    // Free space is capacity - start - 5, floored at 0, which covers a 4-byte TLV
                    // header plus the terminator that writePayload adds.
                    return new CardSession("type2", new byte[0], all, Math.max(0, capacity - start - 5), start);
                }
                int ndefStart = -1;
                int messageStart = 0;
                int messageEnd = 0;
                // Strict walk: every TLV must be complete, and unknown TLVs fail.
                for (int i = 0; i < all.length;) {
                    int tag = i;
                    int marker = all[i++] & 0xff;
                    if (marker == 0) {
                        continue;
                    }
                    if (marker == 0xfe) {
                        // Every byte after the 0xFE terminator must be zero.
                        for (int j = i; j < all.length; j++) {
                            PinPairing.check("NFC_RESIDUAL", all[j] == 0x00);
                        }
                        break;
                    }
                    PinPairing.check("NFC_FORMAT", i < all.length);
                    int length = all[i++] & 0xff;
                    if (length == 0xff) {
                        PinPairing.check("NFC_FORMAT", i + 2 <= all.length);
                        length = u16(i, all);
                        i += 2;
                    }
                    PinPairing.check("NFC_FORMAT", i + length <= all.length);
                    if (marker == 0x03) {
                        // A second NDEF TLV makes the layout ambiguous and is rejected.
                        PinPairing.check("NFC_AMBIGUOUS", ndefStart < 0);
                        ndefStart = tag;
                        messageStart = i;
                        messageEnd = i + length;
                    } else if (marker == 0x01 || marker == 0x02) {
                        // Lock/memory control areas must lie outside the data area.
                        PinPairing.check("NFC_PROFILE", length == 3);
                        int version = all[i] & 0xff;
                        int blocks = all[i + 1] & 0xff;
                        int major = version >> 4;
                        int minor = version & 0x0f;
                        int t = all[i + 2] & 0x0f;
                        int declaredCapacity = major * (1 << t) + minor;
                        int ndefBytes = (marker == 1 ? ((blocks == 0 ? 256 : blocks) + 7) / 8 : (blocks == 0 ? 256 : blocks));
                        // Uses the same control-area placement rule as findNdefStart, checked
                        // against capacity instead of the image length.
                        PinPairing.check("NFC_PROFILE", ndefBytes + declaredCapacity <= 16 ||
                                declaredCapacity >= capacity + 16);
                    } else {
                        // Only an empty 0xFD TLV is tolerated besides NDEF and control TLVs.
                        PinPairing.check("NFC_PROTECTED", marker == 0xfd && length == 0);
                    }
                    i += length;
                }
                // The image must hold exactly one NDEF TLV; ndefStart is the offset of its tag
                // byte.
                PinPairing.check("NFC_NOT_NDEF", ndefStart >= 0);
                byte[] data = Arrays.copyOfRange(all, messageStart, messageEnd);
                return new CardSession("type2", data, all, Math.max(0, capacity - ndefStart - 5), ndefStart);
            }
            // Type 4 files start with NLEN, a big-endian message length.
            int ndefLength = u16(0, all);
            if (protectedInput) {
                // In protected mode an NLEN that overruns the file is treated as an empty message
                // instead of failing.
                if (2 + ndefLength > capacity) {
                    ndefLength = 0;
                }
            } else {
                PinPairing.check("NFC_FORMAT", 2 + ndefLength <= capacity);
                // Strict mode also requires every byte after the message to be zero.
                for (int i = 2 + ndefLength; i < all.length; i++) {
                    PinPairing.check("NFC_RESIDUAL", all[i] == 0x00);
                }
            }
            byte[] data = Arrays.copyOfRange(all, 2, 2 + ndefLength);
            return new CardSession("type4", data, all, capacity - 2, 0);
        } catch (Exception e) {
            // On any failure the image buffer is zeroed before the exception propagates.
            if (all != null) {
                Arrays.fill(all, (byte)0);
            }
            throw e;
        }
    }

    public CardSession readProtected(String expectedShape) throws IOException {
        // Type 2 tags are only accepted for some shapes; the read itself is always in protected
        // mode.
        PinPairing.check("NFC_PSBT_CARD", !"".equals(expectedShape) || isType4);
        return readNdef(true);
    }

    /** Reads the capability container and sets capacity, chunk sizes and write access. */
    public void readCapabilities() throws IOException {
        if (isType4) {
            // Selects an application and then the capability container file with fixed APDUs, then
            // reads its 15 bytes.
            sendApdu(ScanSupport.hexToBytes("00A4040007D276000085010100"));
            sendApdu(ScanSupport.hexToBytes("00A4000C02E103"));
            byte[] cc = sendApdu(new byte[]{0x00, (byte)0xb0, 0x00, 0x00, 0x0f});
            // Requires CC length 15, mapping major version 2, and an NDEF File Control TLV (type
            // 4, length 6) whose byte 13 is 0.
            PinPairing.check("NFC_PROFILE", cc.length == 15 && u16(0, cc) == 15 && (cc[2] & 0xff) >> 4 == 2 &&
                    cc[7] == 4 && cc[8] == 6 && cc[13] == 0);
            // Bytes 3–4 and 5–6 give the tag's read and write limits, capped so a length always
            // fits one APDU byte.
            maxReadChunk = Math.min(240, u16(3, cc));
            maxWriteChunk = Math.min(230, u16(5, cc));
            capacity = u16(11, cc);
            // readOnly is derived from access byte 14.
            readOnly = cc[14] == 0;
            capabilities = cc.clone();
            PinPairing.check("NFC_PROFILE", capacity >= 2 && maxReadChunk >= 2 && maxWriteChunk >= 2);
            // Select the NDEF file named in the capability container.
            sendApdu(new byte[]{0x00, (byte)0xa4, 0x00, 0x0c, 0x02, cc[9], cc[10]});
            return;
        }
        // Block 0 covers pages 0–3: serial bytes 0–8 are kept, and page 3 is the capability
        // container.
        byte[] header = readBlock(0);
        uidBlock = Arrays.copyOfRange(header, 0, 9);
        byte[] cc = Arrays.copyOfRange(header, 12, 16);
        capabilities = cc;
        // Requires magic 0xE1, major version 1, a non-zero size and read access nibble 0.
        PinPairing.check("NFC_PROFILE", (cc[0] & 0xff) == 0xe1 && (cc[1] & 0xff) >> 4 == 1 &&
                (cc[2] & 0xff) > 0 && (cc[3] & 0xff) >> 4 == 0);
        int size = (capabilities[2] & 0xff) * 8;
        capacity = size;
        readOnly = (capabilities[3] & 0x0f) == 0;
        // 0x12 gives 144 bytes; the limit 1008 corresponds to size byte 126.
        PinPairing.check("NFC_PROFILE", size <= 1008 && size % 4 == 0);
    }

    public CardSession readType4() throws IOException {
        // Accepts only Type 4 tags whose NDEF file is 7000 to 8192 bytes; the image is returned
        // without parsing.
        PinPairing.check("NFC_PREPARE_TYPE4", isType4 && capacity >= 7000 && capacity <= 8192);
        byte[] authenticatedImage = readAll();
        return new CardSession("type4", new byte[0], authenticatedImage, capacity - 2, 0);
    }

    /** Reads the raw image without checking its layout. */
    public CardSession readUnchecked() throws IOException {
        byte[] all = readAll();
        try {
            int ndefStart = isType4 ? 0 : findNdefStart(all);
            return new CardSession(isType4 ? "type4" : "type2", new byte[0], all,
                    isType4 ? capacity - 2 : Math.max(0, capacity - ndefStart - 5), ndefStart);
        } catch (Exception e) {
            Arrays.fill(all, (byte)0);
            throw e;
        }
    }

    public void checkHeader() throws IOException {
        // Fails when the serial bytes or capability container differ from what readCapabilities
        // recorded.
        byte[] b = readBlock(0);
        PinPairing.check("NFC_CHANGED", Arrays.equals(Arrays.copyOfRange(b, 0, 9), uidBlock) &&
                Arrays.equals(Arrays.copyOfRange(b, 12, 16), capabilities));
    }

    public void writeIfChanged(int offset, byte[] data, byte[] verified, boolean skipIfSame) throws IOException {
        transport.prepare();
        // Offsets address the Type 4 file including NLEN. Length must fit maxWriteChunk, and
        // readRange also requires it to be non-zero.
        PinPairing.check("NFC_RANGE", offset >= 0 && offset + data.length <= capacity && data.length <= maxWriteChunk);
        byte[] c = readRange(offset, data.length);
        try {
            // The tag's current bytes must equal verified. With skipIfSame, a range that already
            // holds data is not rewritten.
            PinPairing.check("NFC_CHANGED", Arrays.equals(c, Arrays.copyOfRange(verified, offset, offset + data.length)));
            if (!(skipIfSame && Arrays.equals(c, data))) {
                // UPDATE BINARY: P1/P2 carry the offset, and Lc carries the length, which fits one
                // byte because maxWriteChunk ≤ 230.
                sendApdu(ByteBuffer.allocate(5 + data.length)
                        .put((byte)0x00).put((byte)0xd6).put((byte)(offset >> 8))
                        .put((byte)offset).put((byte)data.length).put(data).array());
                System.arraycopy(data, 0, verified, offset, data.length);
            }
        } finally { Arrays.fill(c, (byte)0); }
    }

    public byte[] sendApdu(byte[] apdu) throws IOException {
        PrepareCallback x = transport;
        x.prepare();
        byte[] r = x.transceive(apdu);
        // The trailing status word must be 9000; only the body without it is returned.
        PinPairing.check("", r.length >= 2 && u16(r.length - 2, r) == 0x9000);
        return Arrays.copyOfRange(r, 0, r.length - 2);
    }

    public byte[] readRange(int offset, int length) throws IOException {
        PinPairing.check("NFC_RANGE", offset >= 0 && offset + length <= capacity &&
                length > 0 && length <= 255);
        // READ BINARY with the offset in P1/P2 and Le = length, which is at most 255.
        byte[] b = sendApdu(new byte[]{0x00, (byte)0xb0, (byte)(offset >> 8), (byte)offset, (byte)length});
        PinPairing.check("NFC_READ_FAILED", b.length == length);
        return b;
    }

    public void writeNdef(CardSession session) throws IOException {
        PrepareCallback x = transport;
        if (isType4) {
            PinPairing.check("NFC_PREPARE_TYPE4", isType4 && capacity >= 7000 && capacity <= 8192 &&
                    session != null && session.type.equals("type4"));
            PinPairing.check("NFC_READ_ONLY", readOnly);
            PinPairing.check("NFC_CHANGED", session.raw.length == capacity && session.free == capacity - 2);
            // CardLayout must classify the session image as kind 2 before erasing.
            PinPairing.check("NFC_CARD_NOT_ERASED", CardLayout.parseType4(session.raw).kind == 2);
            byte[] verified = session.raw.clone();
            try {
                x.setStage(1);
                byte[] all = readAll();
                // The whole file must still equal the session image before anything is written.
                try { PinPairing.check("NFC_CHANGED", Arrays.equals(all, verified)); }
                finally { Arrays.fill(all, (byte)0); }
                x.setStage(2);
                // Clear NLEN first, then zero the whole file body.
                writeIfChanged(0, new byte[]{0, 0}, verified, false);
                for (int offset = 0; offset < capacity - 2; offset += maxWriteChunk) {
                    // Chunks that are already zero are skipped.
                    writeIfChanged(2 + offset, new byte[Math.min(maxWriteChunk, capacity - 2 - offset)], verified, true);
                }
                x.setStage(3);
                byte[] verifyAll = readAll();
                try {
                    for (byte b: verifyAll) {
                        // Every byte, NLEN included, must read back as zero.
                        PinPairing.check("NFC_WRITE_VERIFY", b == 0);
                    }
                }
                finally { Arrays.fill(verifyAll, (byte)0); }
            }
            finally { Arrays.fill(verified, (byte)0); }
            return;
        }
        PinPairing.check("NFC_CHANGED", session != null && session.type.equals("type2") && session.raw.length == capacity);
        PinPairing.check("NFC_READ_ONLY", readOnly);
        PinPairing.check("NFC_CARD_NOT_ERASED", CardLayout.parseType2(session.raw).kind == 2);
        int ndefStart = findNdefStart(session.raw);
        // The control-TLV end must be unchanged since the session was read, with room for 03 00
        // plus a terminator.
        PinPairing.check("NFC_CHANGED", ndefStart == session.ndefStart && ndefStart + 3 <= capacity);
        byte[] verified = session.raw.clone();
        byte[] modified = session.raw.clone();
        try {
            x.setStage(1);
            byte[] all = readAll();
            try { PinPairing.check("NFC_CHANGED", Arrays.equals(all, verified)); }
            finally { Arrays.fill(all, (byte)0); }
            x.setStage(2);
            // Writes an empty NDEF TLV, then a 0xFE terminator followed by zeros up to the end of
            // the data area.
            writeBlocks(ndefStart, new byte[]{0x03, 0x00}, modified, verified);
            byte[] rawTail = new byte[capacity - ndefStart - 2];
            rawTail[0] = (byte)0xfe;
            writeBlocks(ndefStart + 2, rawTail, modified, verified);
            x.setStage(3);
            byte[] verifyAll = readAll();
            // The final image must equal the tracked buffer and be classified as kind 1.
            try { PinPairing.check("NFC_WRITE_VERIFY", Arrays.equals(verifyAll, modified) && CardLayout.parseType2(verifyAll).kind == 1); }
            finally { Arrays.fill(verifyAll, (byte)0); }
        } finally { Arrays.fill(verified, (byte)0); Arrays.fill(modified, (byte)0); }
    }

    public void writePayload(CardSession session, byte[] record, String expectedShape) throws IOException {
        PinPairing.check("NFC_READ_ONLY", readOnly);
        PinPairing.check("NFC_CAPACITY", record.length > 0 && record.length <= 65533);
        // Parsing validates the record format; the parsed result is discarded.
        parseRecords(record);
        PinPairing.check("NFC_PSBT_CARD", !"".equals(expectedShape) || isType4);
        byte[] verified = session.raw.clone();
        PinPairing.check("NFC_CRYPTOGRAM_PROTECTED", !ScanSupport.hasMultipartPayload(verified));
        if ("".equals(expectedShape)) {
            PinPairing.check("NFC_PSBT_CARD", isPsbtRecords(record));
        }
        PrepareCallback x = transport;
        x.setStage(1);
        // The tag must still hold exactly the session image before any write.
        PinPairing.check("NFC_CHANGED", Arrays.equals(readAll(), verified));
        x.setStage(2);
        if (isType4) {
            PinPairing.check("NFC_CAPACITY", 2 + record.length <= capacity);
            // Invalidate NLEN, write the file body, then commit the new NLEN.
            writeIfChanged(0, new byte[]{0, 0}, verified, false);
            byte[] a = new byte[capacity - 2];
            System.arraycopy(record, 0, a, 0, record.length);
            // Only these shapes skip chunks that already match; otherwise every chunk is
            // rewritten.
            boolean writeSame = "clone".equals(expectedShape) || "decrypt".equals(expectedShape);
            for (int offset = 0; offset < a.length; offset += maxWriteChunk) {
                int count = Math.min(maxWriteChunk, a.length - offset);
                writeIfChanged(2 + offset, Arrays.copyOfRange(a, offset,
                        offset + count), verified, writeSame);
            }
            // Commits NLEN last; a 300-byte record writes 0x01 0x2C.
            writeIfChanged(0, new byte[]{(byte)(record.length >> 8), (byte)record.length}, verified, false);
            Arrays.fill(a, (byte)0);
        } else {
            // Lengths under 0xFF use the short TLV form. 300 bytes gives 03 FF 01 2C and rawLength
            // 300+4+1 = 305.
            byte[] header = record.length < 0xff ? new byte[]{0x03, (byte)record.length} :
                new byte[]{0x03, (byte)0xff, (byte)(record.length >> 8), (byte)record.length};
            int rawLength = record.length + (record.length < 0xff ? 2 : 4) + 1;
            PinPairing.check("NFC_CAPACITY", session.ndefStart + rawLength <= capacity);
            // Write the TLV header with a zero length first, then the message
            // and terminator, and set the real length last.
            byte[] end = verified.clone();
            byte[] nullMark = header.clone();
            // The zeroed copy keeps the tag byte, plus 0xFF for the long form, and clears the
            // length bytes, so the TLV reads as empty until the last step.
            Arrays.fill(nullMark, header.length != 2 ? 2 : 1, header.length, (byte)0);
            writeBlocks(session.ndefStart, nullMark, end, verified);
            // The tail holds the record, the 0xFE terminator and zeros to the end; the capacity
            // check above keeps the terminator inside it.
            byte[] rawTail = new byte[capacity - session.ndefStart - header.length];
            System.arraycopy(record, 0, rawTail, 0, record.length);
            rawTail[record.length] = (byte)0xfe;
            writeBlocks(session.ndefStart + header.length, rawTail, end, verified);
            // Rewrites the header pages with the real length now that the message is in place; end
            // tracks the expected image throughout.
            writeBlocks(session.ndefStart, header, end, verified);
            Arrays.fill(rawTail, (byte)0);
            Arrays.fill(end, (byte)0);
        }
        x.setStage(3);
        // A strict re-read must return exactly the written record.
        CardSession verifyingSession = readNdef(false);
        try {
            PinPairing.check("NFC_WRITE_VERIFY", Arrays.equals(verifyingSession.data, record));
        } finally {
            verifyingSession.close();
            Arrays.fill(verified, (byte)0);
        }
    }
}
