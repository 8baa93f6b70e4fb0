/*
 * Declares a byte array transformation that may fail with IOException.
 */
package app.nfc;

import java.io.IOException;

public interface ByteTransform { byte[] apply(byte[] value) throws IOException; }
