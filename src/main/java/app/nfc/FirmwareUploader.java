/*
 * Sends a firmware image over a file-based Channel and also serves as a slot that holds one
 * checked image. An upload reads get_info.txt, clears any stale result files, announces the chunk
 * count and total size in set_info.txt, then answers each numbered chunk request in order with a
 * 128 KiB slice. Finally it polls for a success or error file. A CancellationCheck and one shared
 * deadline are checked around every Channel call. The image slot uses the same fields for the
 * loaded buffer, its nonce and its load time.
 */
package app.nfc;

import android.os.SystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

public final class FirmwareUploader {
    // Slot that holds at most one verified firmware image.
    public static final FirmwareUploader defaultUploader = new FirmwareUploader(new MonotonicClock());
    // Upload deadline; for the image slot, the time the image was loaded.
    public long deadline;
    // Channel for an upload, MonotonicClock for the image slot.
    public final Object source;
    // CancellationCheck for an upload, the loaded FirmwareBuffer for the image slot.
    public Object resource;
    // Progress for an upload, the nonce of the loaded image for the image slot.
    public Object handle;

    public FirmwareUploader(RemovableFolderChannel source, CancellationCheck cancellation, TagTransceiver progress) {
        this.source = source;
        this.resource = cancellation;
        this.handle = progress;
    }

    public FirmwareUploader(MonotonicClock clock) {
        this.source = clock;
    }

    // An image is valid when its size is within bounds and its SHA-256
    // matches the expected hex digest.
    public static boolean isValidFirmware(FirmwareBuffer buffer) {
        // Accepts sizes from 1024 bytes up to 0x1000000 bytes (16,777,216).
        if (buffer == null || buffer.size() < 1024 || buffer.size() > 0x1000000)
            return false;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(buffer.getData());
            StringBuilder actual = new StringBuilder(64);
            for (byte part : digest) {
                // Each byte becomes two lowercase hex digits; 0xA3 gives "a3". The mask drops the
                // sign bits that >>> brings in when the byte is widened to int.
                actual.append(Character.forDigit((part >>> 4) & 0x0f, 16));
                actual.append(Character.forDigit(part & 0x0f, 16));
            }
            // The match is case-sensitive, so buffer.label must be lowercase hex.
            return actual.toString().equals(buffer.label);
        } catch (Exception cannotRead) {
            return false;
        }
    }

    /**
     * Cancellation is checked before the time limit, so a cancelled upload fails that way even
     * after the deadline has passed.
     */
    public void checkDeadline() throws IOException {
        CancellationCheck cancellation = (CancellationCheck) resource;
        cancellation.checkCancelled();
        if (SystemClock.elapsedRealtime() >= deadline)
            throw new IOException("BIT_TIMEOUT");
    }

    // Replacement closes the previously held image.
    public void releaseFirmware() {
        FirmwareBuffer signed = (FirmwareBuffer) resource;
        if (signed != null) signed.close();
        resource = null;
        handle = null;
    }

    public synchronized String loadFirmware(FirmwareBuffer value) {
        if (!isValidFirmware(value))
            throw new IllegalArgumentException("LOCAL_FIRMWARE_READ");
        // The previous image is closed before the new one takes the slot, and only after the new
        // one has passed the check.
        releaseFirmware();
        resource = value;
        handle = UUID.randomUUID().toString();
        // In the image slot this records when the image was loaded, on the monotonic clock, not a
        // time limit.
        deadline = ((MonotonicClock) source).getAsLong();
        return (String) handle;
    }

    public void upload(byte[] bytes) throws IOException, InterruptedException {
        if (bytes.length < 1024 || bytes.length > 0x1000000)
            throw new IOException("LOCAL_FIRMWARE_SIZE");
        CancellationCheck cancellation = (CancellationCheck) resource;
        // One 15-minute budget covers the whole transfer.
        deadline = SystemClock.elapsedRealtime() + 900_000L;
        // Ceiling division into 131,072-byte chunks: 300,000 bytes gives (300,000 + 131,071) /
        // 131,072 = 3.
        int total = (bytes.length + 131_071) / 131_072;
        int bytesTotal = bytes.length;
        TagTransceiver progress = (TagTransceiver) handle;
        progress.onResult("waiting", 0, bytesTotal);
        // With sequence false, result files and chunk requests in the listing are tolerated here.
        Set<String> present = waitForFile("get_info.txt", false);
        RemovableFolderChannel channel = (RemovableFolderChannel) source;
        byte[] getInfo = channel.readFile("get_info.txt");
        checkDeadline();
        // Result files left over from an earlier attempt are consumed first.
        for (String previous : new String[] {"appcode_rx_ok.txt", "appcode_rx_error.txt"}) {
            if (present.contains(previous)) {
                byte[] staleResult = channel.readFile(previous);
                checkDeadline();
                channel.consumeFile(previous, staleResult);
            }
        }
        checkDeadline();
        // get_info.txt is consumed only after any stale result files, so old results are gone
        // before set_info.txt starts the new transfer.
        channel.consumeFile("get_info.txt", getInfo);
        checkDeadline();
        // For 300,000 bytes in 3 chunks this writes "N:3P+S:300000B".
        channel.publishFile("set_info.txt", ("N:" + total + "P+S:" + bytesTotal + "B").getBytes(StandardCharsets.US_ASCII));
        for (int number = 1; number <= total; ++number) {
            String chunkRequest = "get_appcode_" + number + ".txt";
            waitForFile(chunkRequest, true);
            byte[] request = channel.readFile(chunkRequest);
            checkDeadline();
            channel.consumeFile(chunkRequest, request);
            checkDeadline();
            // Chunk 3 of 300,000 bytes covers offsets 262,144 up to 300,000, and the last chunk
            // may be shorter.
            int end = Math.min(number * 131_072, bytesTotal);
            byte[] chunk = Arrays.copyOfRange(bytes, (number - 1) * 131_072, end);
            try {
                channel.publishFile("set_appcode_" + number + ".bin", chunk);
            } finally {
                // The copied slice is zeroed after publishing, even when publishing throws.
                Arrays.fill(chunk, (byte)0);
            }
            checkDeadline();
            progress.onResult("sending", end, bytesTotal);
        }
        progress.onResult("finishing", bytesTotal, bytesTotal);
        // Poll a fresh listing until the device reports a result.
        while (true) {
            checkDeadline();
            Set<String> listing = channel.listFiles().keySet();
            checkDeadline();
            // An error file is checked first, so it wins if both result files appear.
            if (listing.contains("appcode_rx_error.txt"))
                throw new IOException("BIT_REJECTED");
            if (listing.contains("appcode_rx_ok.txt")) {
                byte[] result = channel.readFile("appcode_rx_ok.txt");
                checkDeadline();
                channel.consumeFile("appcode_rx_ok.txt", result);
                checkDeadline();
                progress.onResult("success", bytesTotal, bytesTotal);
                return;
            }
            cancellation.checkCancelled();
            Thread.sleep(300);
            cancellation.checkCancelled();
        }
    }

    /**
     * Polls the Channel listing every 300 ms until expected appears and returns that listing.
     * Cancellation or the deadline from upload ends the wait with an exception.
     */
    public Set<String> waitForFile(String expected, boolean sequence) throws IOException, InterruptedException {
        while (true) {
            checkDeadline();
            Set<String> listing = ((RemovableFolderChannel) source).listFiles().keySet();
            checkDeadline();
            // While chunks are requested, an early result or an unexpected
            // chunk request breaks the sequence.
            if (sequence && listing.contains("appcode_rx_error.txt"))
                throw new IOException("BIT_REJECTED");
            if (sequence && listing.contains("appcode_rx_ok.txt"))
                throw new IOException("BIT_SEQUENCE");
            if (listing.contains(expected))
                return listing;
            // expected has already been ruled out, so any other chunk request name means the
            // device asked out of order.
            if (sequence) {
                for (String name : listing) {
                    if (name.matches("get_appcode_[0-9]+\\.txt"))
                        throw new IOException("BIT_SEQUENCE");
                }
            }
            CancellationCheck cancellation = (CancellationCheck) resource;
            cancellation.checkCancelled();
            Thread.sleep(300);
            cancellation.checkCancelled();
        }
    }
}
