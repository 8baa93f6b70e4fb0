/*
 * One row of a folder listing from the document provider: the child's document URI (built under
 * the tree grant), its display name, MIME type and document flags.
 */
package app.nfc;

import android.net.Uri;

public final class DocumentEntry {
    public final Uri uri;
    public final String name;
    public final String mimeType;
    public final long flags;

    public DocumentEntry(Uri uri, String name, String mimeType, long flags) {
        this.uri = uri;
        this.name = name;
        this.mimeType = mimeType;
        this.flags = flags;
    }
}
