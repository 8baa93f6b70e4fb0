/*
 * An IOException that keeps its error code in a field as well as in its message.
 */
package app.nfc;

import java.io.IOException;

public final class MirrorIoException extends IOException {
    public final String code;

    public MirrorIoException(String code) {
        super(code);
        this.code = code;
    }
}
