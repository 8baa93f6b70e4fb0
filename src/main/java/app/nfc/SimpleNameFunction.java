/*
 * Maps a dotted name to its last segment; a name without a dot comes back whole.
 */
package app.nfc;

import java.util.function.Function;

public final class SimpleNameFunction implements Function {
    
    @Override
    public final Object apply(Object name) {
        String s = (String) name;
        return s.substring(s.lastIndexOf('.') + 1);
    }
}
