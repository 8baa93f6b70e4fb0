/*
 * Rebuilds length-prefixed frames from a byte stream that may arrive split or merged across feed
 * calls. The partial header and body state is kept between calls, and each completed payload is
 * posted as a ResultDispatcher (kind 0) to the session handler of the server's bridge.
 */
package app.nfc;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class FrameAssembler {
    public final byte[] header = new byte[4];
    public byte[] body;
    public int headerFill;
    public int bodyFill;
    public int maxLength = 1024;
    public final BleMirrorServer server;

    public FrameAssembler(BleMirrorServer server) {
        this.server = server;
    }

    // Each frame is a 4-byte big-endian length followed by that many payload bytes.
    public final void feed(byte[] chunk) {
        for (byte item : chunk) {
            if (body == null) {
                header[headerFill++] = item;
                if (headerFill == header.length) {
                    int length = ByteBuffer.wrap(header).getInt();
                    // A zero, negative or above-maxLength length throws MIRROR_FRAME; for example,
                    // header bytes 00 00 01 00 give 256.
                    PinPairing.check("MIRROR_FRAME", length > 0 && length <= maxLength);
                    body = new byte[length];
                    bodyFill = 0;
                    headerFill = 0;
                }
            } else {
                body[bodyFill++] = item;
                if (bodyFill == body.length) {
                    byte[] completed = body;
                    body = null;
                    bodyFill = 0;
                    try {
                        SigningRequest receiver = server.bridge;
                        // The task receives a copy, and the assembly buffer is zeroed in finally
                        // even if posting throws.
                        byte[] copy = completed.clone();
                        ((MirrorSession) receiver.connection).handler.post(new ResultDispatcher(receiver, receiver.step, copy, 0));
                    } finally {
                        Arrays.fill(completed, (byte) 0);
                    }
                }
            }
        }
    }
}
