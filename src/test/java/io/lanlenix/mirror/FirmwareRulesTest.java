/*
 * Checks the rules the firmware import enforces, calling ScanSupport and FirmwareTransfer directly
 * instead of going through the screens. nameError and read turn an IllegalArgumentException into
 * its message, so each case compares one error code, with null or a FirmwareBuffer meaning
 * success. The reply test sets the transfer's flags by hand to put it in the state each reply
 * expects.
 */
package io.lanlenix.mirror;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.nfc.CancelCondition;
import app.nfc.FirmwareBuffer;
import app.nfc.FirmwareTransfer;
import app.nfc.ScanSupport;
import app.nfc.TransferMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FirmwareRulesTest {
    /**
     * Null means the name passed.
     */
    static String nameError(String name, TransferMode mode) {
        try { ScanSupport.checkFirmwareName(name, mode); return null; }
        catch (IllegalArgumentException e) { return e.getMessage(); }
    }

    @Test
    public void fileNameMustNameTheVendorAndTheChosenModelOnly() {
        assertEquals(null, nameError("acme_original_v1.2.3.bin", TransferMode.ORIGINAL));
        // Case, hyphens, spaces and text after the version do not affect acceptance.
        assertEquals(null, nameError("ACME-BIT-v2.0.1-rc1.BIN", TransferMode.BIT));
        assertEquals(null, nameError("acmebit 2.0.bin", TransferMode.BIT));
        // The name is well formed but names the other model.
        assertEquals("LOCAL_FIRMWARE_MODEL", nameError("acme_original_v1.2.3.bin", TransferMode.BIT));
        // A name carrying both models is refused as a model error.
        assertEquals("LOCAL_FIRMWARE_MODEL", nameError("acme_original_bit.bin", TransferMode.BIT));
        // A different vendor prefix is refused as a model error, not a name error.
        assertEquals("LOCAL_FIRMWARE_MODEL", nameError("lanlenix_original_v1.bin", TransferMode.ORIGINAL));
        assertEquals("LOCAL_FIRMWARE_NAME", nameError("acme_original_v1.2.3.hex", TransferMode.ORIGINAL));
        assertEquals("LOCAL_FIRMWARE_NAME", nameError("_acme_original.bin", TransferMode.ORIGINAL));
        // 14 + 170 + 4 = 188 characters, which is over the accepted name length.
        assertEquals("LOCAL_FIRMWARE_NAME", nameError("acme_original_" + "x".repeat(170) + ".bin", TransferMode.ORIGINAL));
    }

    static Object read(String name, byte[] bytes, long declared) throws Exception {
        File file = File.createTempFile("fw-", ".bin");
        Files.write(file.toPath(), bytes);
        try (ParcelFileDescriptor.AutoCloseInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
            DeviceFirmwareActivity wizard = Robolectric.buildActivity(DeviceFirmwareActivity.class).setup().get();
            // A freshly set-up wizard with its current generation and a new, uncancelled signal
            // gives a CancelCondition that does not stop the read.
            return ScanSupport.readFirmware(name, TransferMode.BIT, in, declared, new CancelCondition(wizard, wizard.generation, new CancellationSignal()));
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    @Test
    public void sizeMustBeWithinBoundsAndMatchTheDeclaredSize() throws Exception {
        // 1023 bytes are refused while the 1024-byte case below passes, so 1024 is the smallest
        // size accepted.
        assertEquals("LOCAL_FIRMWARE_SIZE", read("acme_bit_v2.0.1.bin", new byte[1023], -1));
        assertEquals("LOCAL_FIRMWARE_SIZE", read("acme_bit_v2.0.1.bin", new byte[2048], 2047));
        // 0x1000001 is 16,777,217, one past 16 MiB, and it does not match the 2048 bytes read
        // either.
        assertEquals("LOCAL_FIRMWARE_SIZE", read("acme_bit_v2.0.1.bin", new byte[2048], 0x1000001));
        FirmwareBuffer image = (FirmwareBuffer) read("acme_bit_v2.0.1.bin", new byte[1024], 1024);
        // The version part of the file name becomes the buffer's name.
        assertEquals("2.0.1", image.name);
        assertEquals("5f70bf18a086007016e948b04aed3b82103a36bea41755b6cddfaf10ace3c6ef", image.label);
    }

    static void reply(FirmwareTransfer transfer, String text) throws Exception {
        transfer.onResponse(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void repliesMayCarryTheLanlenixPrefix() throws Exception {
        FirmwareTransfer transfer = new FirmwareTransfer(new byte[300]);
        // Set by hand so the transfer accepts replies; readyReceived, awaitingAck and nextPacket
        // are likewise prepared before each reply.
        transfer.active = true;
        // A lower-case prefix with a trailing NUL is still read as the ready reply.
        reply(transfer, "lanlenix:fota_ready\0");
        assertTrue(transfer.readyReceived);
        transfer.awaitingAck = true;
        transfer.nextPacket = 1;
        reply(transfer, "LANLENIX:ACK:PKT00001");
        assertEquals(1, transfer.ackedPacket);
        transfer.awaitingAck = true;
        transfer.nextPacket = 2;
        // An acknowledgement for packet 3 while packet 2 is expected fails with BLE_SEQUENCE.
        try { reply(transfer, "LANLENIX:ACK:PKT00003"); fail(); }
        catch (Exception e) { assertEquals("BLE_SEQUENCE", e.getMessage()); }
    }
}
