/*
 * Stand-in for an NFC card held to the phone. A card has a UID and its memory, which it keeps
 * between taps: a Type 2 card (NfcA) is 4-byte pages with the UID and CC in pages 0-3 and the TLV
 * data area from page 4, answering READ (30 pp, 16 bytes) and WRITE (A2 pp b0..b3, ACK 0A); a
 * Type 4 card (IsoDep over NfcA) has the NDEF application with a CC file (E103) and an NDEF file
 * (E104), answering SELECT by name or file ID, READ BINARY and UPDATE BINARY with ISO status words.
 * tag() builds the android.nfc.Tag for the card from its UID and tech list; Robolectric's
 * ShadowNfcAdapter.dispatchTagDiscovered delivers it. The two shadows hand each command that the
 * app sends through NfcA or IsoDep to the card the Tag belongs to; a removed card throws
 * TagLostException.
 */
package io.lanlenix.mirror;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class NfcCard {
    static final Map<String, NfcCard> CARDS = new HashMap<>();
    static final byte[] AID = {(byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01};

    public final byte[] uid;
    public final boolean type4;
    /** Type 2: every page from page 0. Type 4: the NDEF file (NLEN and message). */
    public final byte[] memory;
    public final byte[] cc;
    public volatile boolean removed;
    int selected; // Type 4: 0 nothing, 1 application, 2 CC file, 3 NDEF file

    NfcCard(byte[] uid, boolean type4, byte[] memory, byte[] cc) {
        this.uid = uid;
        this.type4 = type4;
        this.memory = memory;
        this.cc = cc;
        CARDS.put(Arrays.toString(uid), this);
    }

    /** A Type 2 card with a 7-byte UID whose data area (a multiple of 8 bytes) starts as given. */
    public static NfcCard type2(byte[] uid, int size, byte[] data) {
        byte[] memory = new byte[16 + size + 16];
        System.arraycopy(uid, 0, memory, 0, 3);
        memory[3] = (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2]);
        System.arraycopy(uid, 3, memory, 4, 4);
        memory[8] = (byte) (uid[3] ^ uid[4] ^ uid[5] ^ uid[6]);
        memory[12] = (byte) 0xE1;
        memory[13] = 0x10;
        memory[14] = (byte) (size / 8);
        System.arraycopy(data, 0, memory, 16, data.length);
        return new NfcCard(uid, false, memory, null);
    }

    /** A Type 4 card whose NDEF file of the given size starts with the given bytes. */
    public static NfcCard type4(byte[] uid, int size, byte[] file) {
        byte[] cc = {0x00, 0x0F, 0x20, 0x00, (byte) 0xFF, 0x00, (byte) 0xFF, 0x04, 0x06,
                (byte) 0xE1, 0x04, (byte) (size >> 8), (byte) size, 0x00, 0x00};
        return new NfcCard(uid, true, Arrays.copyOf(file, size), cc);
    }

    /** The Type 2 data area from page 4, or the whole Type 4 NDEF file. */
    public byte[] data() {
        return type4 ? memory.clone() : Arrays.copyOfRange(memory, 16, memory.length - 16);
    }

    public Tag tag() {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) (type4 ? 0x20 : 0x00));
        nfcA.putByteArray("atqa", new byte[]{0x44, 0x00});
        return type4
                ? Tag.createMockTag(uid, new int[]{1, 3}, new Bundle[]{nfcA, new Bundle()}, 1L)
                : Tag.createMockTag(uid, new int[]{1}, new Bundle[]{nfcA}, 1L);
    }

    static NfcCard of(Tag tag) {
        return CARDS.get(Arrays.toString(tag.getId()));
    }

    synchronized byte[] type2Command(byte[] c) throws IOException {
        if (removed) throw new TagLostException();
        int pages = memory.length / 4;
        if (c.length == 2 && c[0] == 0x30) {
            byte[] reply = new byte[16];
            for (int i = 0; i < 16; i++) reply[i] = memory[((c[1] & 0xff) * 4 + i) % memory.length];
            return reply;
        }
        if (c.length == 6 && c[0] == (byte) 0xA2) {
            int page = c[1] & 0xff;
            if (page < 4 || page >= pages || (memory[15] & 0x0f) != 0) return new byte[]{0x00};
            System.arraycopy(c, 2, memory, page * 4, 4);
            return new byte[]{0x0A};
        }
        throw new IOException("Transceive failed");
    }

    synchronized byte[] type4Command(byte[] c) throws IOException {
        if (removed) throw new TagLostException();
        if (c.length < 4 || c[0] != 0x00) return sw(0x6E00);
        int ins = c[1] & 0xff;
        int offset = ((c[2] & 0xff) << 8) | (c[3] & 0xff);
        if (ins == 0xA4 && c[2] == 0x04) {
            boolean found = c.length >= 12 && Arrays.equals(Arrays.copyOfRange(c, 5, 12), AID);
            selected = found ? 1 : 0;
            return sw(found ? 0x9000 : 0x6A82);
        }
        if (ins == 0xA4 && c[2] == 0x00 && c.length == 7 && selected > 0) {
            int fid = ((c[5] & 0xff) << 8) | (c[6] & 0xff);
            if (fid != 0xE103 && fid != 0xE104) return sw(0x6A82);
            selected = fid == 0xE103 ? 2 : 3;
            return sw(0x9000);
        }
        byte[] file = selected == 2 ? cc : selected == 3 ? memory : null;
        if (file == null) return sw(0x6986);
        if (ins == 0xB0 && c.length == 5) {
            int length = c[4] & 0xff;
            if (offset + length > file.length) return sw(0x6B00);
            byte[] reply = Arrays.copyOfRange(file, offset, offset + length + 2);
            reply[length] = (byte) 0x90;
            reply[length + 1] = 0x00;
            return reply;
        }
        if (ins == 0xD6 && c.length >= 5 && c.length == 5 + (c[4] & 0xff)) {
            if (file != memory || offset + c.length - 5 > file.length) return sw(0x6A82);
            System.arraycopy(c, 5, memory, offset, c.length - 5);
            return sw(0x9000);
        }
        return sw(0x6D00);
    }

    static byte[] sw(int word) {
        return new byte[]{(byte) (word >> 8), (byte) word};
    }

    /** NfcA through a card: Robolectric has no shadow for it. */
    @Implements(NfcA.class)
    public static class CardNfcA extends ShadowBasicTagTechnology {
        @RealObject NfcA real;

        @Implementation
        protected byte[] transceive(byte[] data) throws IOException {
            return of(real.getTag()).type2Command(data);
        }

        @Implementation
        protected void setTimeout(int timeout) {
        }
    }

    /** Robolectric's IsoDep shadow, answering each APDU from the card instead of a canned reply. */
    @Implements(IsoDep.class)
    public static class CardIsoDep extends ShadowIsoDep {
        @RealObject IsoDep real;

        @Override
        @Implementation
        protected byte[] transceive(byte[] data) throws IOException {
            return of(real.getTag()).type4Command(data);
        }
    }
}
