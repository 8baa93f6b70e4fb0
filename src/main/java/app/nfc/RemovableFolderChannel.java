/*
 * Opens and checks a user-granted folder on a mounted removable volume, then exchanges small
 * protocol files with it through the platform's document provider. The constructor accepts a tree
 * grant for either the volume root or the fixed top-level folder, and resolves and checks rootUri
 * once. Every other method works below rootUri: listChildren and listFiles take a snapshot of the
 * folder, readFile and consumeFile read or delete incoming files, and publishFile writes outgoing
 * files through a temporary name and a rename. All of them poll the shared checkpoint so that a
 * cancellation stops work between provider calls.
 */
package app.nfc;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class RemovableFolderChannel {
    /**
     * Returns a document URI for the fixed folder on the first removable, non-primary, mounted
     * volume that has a UUID, or null if there is none. The URI is only built, so the folder may
     * not exist.
     */
    public static Uri buildRemovableRootUri(Context context) {
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (manager != null) {
            for (StorageVolume volume : manager.getStorageVolumes()) {
                if (volume.isRemovable() && !volume.isPrimary() && volume.getUuid() != null && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                    return DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", volume.getUuid() + ":Lanlenix");
                }
            }
        }
        return null;
    }

    public final Context appContext;
    public final ContentResolver resolver;
    public final Uri treeUri;
    public final String volumeUuid;
    public final Uri rootUri;
    public final CancellationSignal signal;
    public final CancellationCheck checkpoint;

    /**
     * Any failed check throws IOException with a short code. Only after every check passes are the
     * final fields set.
     */
    public RemovableFolderChannel(Context context, Uri treeUri, CancellationSignal signal, CancellationCheck checkpoint) throws IOException {
        appContext = context.getApplicationContext();
        resolver = context.getContentResolver();
        this.treeUri = treeUri;
        this.signal = signal;
        this.checkpoint = checkpoint;
        checkpoint.throwIfCancelled();
        // Only a content tree grant from the platform's external storage provider is accepted. A
        // single-document URI or another provider is rejected here.
        if (treeUri == null || !ContentResolver.SCHEME_CONTENT.equals(treeUri.getScheme()) || !"com.android.externalstorage.documents".equals(treeUri.getAuthority()) || !DocumentsContract.isTreeUri(treeUri)) {
            DebugLog.log("bit-folder-rejected provider-or-grant");
            throw new IOException("BIT_FOLDER");
        }
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        int split = documentId.indexOf(':');
        // Tree document ids have the form "uuid:path". split < 1 rejects an id with no colon and
        // also one that starts with a colon, which has an empty volume part.
        if (split < 1) {
            throw new IOException("BIT_FOLDER");
        }
        String path = documentId.substring(split + 1);
        boolean volumeRoot = path.isEmpty();
        // The grant may point at the volume root (empty path) or at the fixed folder itself,
        // matched without regard to case. A subfolder such as "uuid:folder/x" is rejected.
        if (!volumeRoot && !path.equalsIgnoreCase("Lanlenix")) {
            throw new IOException("BIT_FOLDER");
        }
        DebugLog.log(volumeRoot ? "bit-folder-selected root" : "bit-folder-selected nordvale");
        volumeUuid = documentId.substring(0, split);
        // Grants on internal shared storage are refused even though the id parsed, so only a
        // removable volume can pass.
        if ("primary".equalsIgnoreCase(volumeUuid)) {
            throw new IOException("BIT_FOLDER");
        }
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        boolean mounted = false;
        if (manager != null) {
            for (StorageVolume volume : manager.getStorageVolumes()) {
                // The loop does not stop at the first match, but it only ever sets mounted to
                // true, so the result is the same.
                if (volume.isRemovable() && !volume.isPrimary() && volumeUuid.equalsIgnoreCase(volume.getUuid()) && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                    mounted = true;
                }
            }
        }
        if (!mounted) {
            throw new IOException("BIT_VOLUME_ABSENT");
        }
        DebugLog.log("bit-volume mounted-removable");
        Uri candidate = DocumentsContract.buildDocumentUriUsingTree(this.treeUri, documentId);
        // For a root grant, the folder must be found among the root's children. A second matching
        // directory causes BIT_FOLDER_AMBIGUOUS instead of picking one.
        if (volumeRoot) {
            DocumentEntry folder = null;
            for (DocumentEntry entry : listChildren(candidate).values()) {
                if ("Lanlenix".equalsIgnoreCase(entry.name) && DocumentsContract.Document.MIME_TYPE_DIR.equals(entry.mimeType)) {
                    if (folder != null) {
                        throw new IOException("BIT_FOLDER_AMBIGUOUS");
                    }
                    folder = entry;
                }
            }
            if (folder == null) {
                throw new IOException("BIT_LANLENIX_MISSING");
            }
            candidate = folder.uri;
            // The child found must have the exact id "uuid:folder", compared without case, so a
            // folder reached by any other path is rejected.
            if (!DocumentsContract.getDocumentId(candidate).equalsIgnoreCase(volumeUuid + ":Lanlenix")) {
                throw new IOException("BIT_FOLDER");
            }
        }
        rootUri = candidate;
        try (Cursor root = resolver.query(rootUri, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_FLAGS}, null, null, null, signal)) {
            // Reads back the resolved folder's own metadata: display name, directory MIME type,
            // and whether it allows creating children. publishFile needs that last flag.
            if (root == null || !root.moveToFirst() || !"Lanlenix".equalsIgnoreCase(root.getString(0)) || !DocumentsContract.Document.MIME_TYPE_DIR.equals(root.getString(1))) {
                throw new IOException("BIT_FOLDER");
            }
            if ((root.getLong(2) & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) == 0L) {
                throw new IOException("BIT_FOLDER_READONLY");
            }
        }
        DebugLog.log("bit-folder-ready writable=1");
    }

    /**
     * Returns children keyed by name and wraps every failure, checked or not, through sneakyThrow,
     * so IOException and InterruptedException escape without being declared. After 100 attempts
     * with 300 ms sleeps (about 30 s), it throws BIT_STORAGE_QUERY if the volume still looked
     * mounted on the last check, and BIT_DISCONNECTED otherwise.
     */
    public HashMap<String, DocumentEntry> listChildren(Uri parent) {
        try {
            checkpoint.throwIfCancelled();
            HashMap<String, DocumentEntry> result = new HashMap<>();
            String parentId = DocumentsContract.getDocumentId(parent);
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentId);
            // The first attempt always queries. Later attempts query only if the volume is still a
            // mounted removable one.
            boolean stillMounted = true;
            int attempt;
            // Retries while the provider returns no cursor, for as long as the volume stays mounted
            for (attempt = 0; attempt < 100; attempt++) {
                checkpoint.throwIfCancelled();
                if (attempt > 0) {
                    stillMounted = isRemovableMounted();
                }
                if (stillMounted) {
                    Cursor queried = resolver.query(childrenUri, new String[]{
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_FLAGS
                    }, null, null, null, signal);
                    if (queried != null) {
                        try (Cursor children = queried) {
                            while (children.moveToNext()) {
                                String name = children.getString(1);
                                // A null name or more than 256 entries aborts: the check runs
                                // before each insert, so the 257th row throws.
                                if (name == null || result.size() >= 256) {
                                    throw new IOException("BIT_FOLDER");
                                }
                                String key = name.toLowerCase(Locale.ROOT);
                                // Names that match the protocol patterns are keyed in lower case,
                                // and all other names are kept exactly. As a result "GET_INFO.TXT"
                                // and "get_info.txt" map to the same key and trigger
                                // BIT_FOLDER_AMBIGUOUS, while unrelated files that differ only in
                                // case can coexist.
                                if (!key.matches("(?:get_info\\.txt|get_appcode_[1-9][0-9]{0,2}\\.txt|appcode_rx_(?:ok|error)\\.txt|set_info\\.txt(?:\\.(?:temp|mirror-tmp))?|set_appcode_[1-9][0-9]{0,2}\\.bin(?:\\.(?:temp|mirror-tmp))?)")) {
                                    key = name;
                                }
                                DocumentEntry entry = new DocumentEntry(DocumentsContract.buildDocumentUriUsingTree(treeUri, children.getString(0)), name, children.getString(2), children.getLong(3));
                                if (result.put(key, entry) != null) {
                                    throw new IOException("BIT_FOLDER_AMBIGUOUS");
                                }
                            }
                        }
                        checkpoint.throwIfCancelled();
                        return result;
                    }
                }
                // The mount state recorded here, after a null cursor, is what picks the final
                // error code once attempts run out.
                stillMounted = isRemovableMounted();
                // Logs attempt 1 and then every tenth attempt (10, 20, ... 100), so a long outage
                // writes 11 lines, not 100.
                if (attempt == 0 || attempt % 10 == 9) {
                    DebugLog.log("bit-provider-retry attempt=" + (attempt + 1) + " mounted=" + (stillMounted ? 1 : 0));
                }
                checkpoint.throwIfCancelled();
                Thread.sleep(300L);
                checkpoint.throwIfCancelled();
            }
            // Counts removable volumes, and how many of them are mounted, only for the final
            // diagnostic line.
            int removable = 0;
            int mounted = 0;
            StorageManager manager = (StorageManager) appContext.getSystemService(Context.STORAGE_SERVICE);
            if (manager != null) {
                for (StorageVolume volume : manager.getStorageVolumes()) {
                    if (volume.isRemovable() && !volume.isPrimary()) {
                        removable++;
                        if (Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                            mounted++;
                        }
                    }
                }
            }
            DebugLog.log("bit-recovery-end same=" + (stillMounted ? 1 : 0) + " removable=" + removable + " mounted=" + mounted);
            throw new IOException(stillMounted ? "BIT_STORAGE_QUERY" : "BIT_DISCONNECTED");
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Last summary logged by listFiles and last sync outcome logged by syncStorage. Both suppress
     * repeated log lines, and both are shared by every caller of this instance.
     */
    public String lastStatus = "";
    public String syncStatus = "";
    /**
     * Counts request files (get_...) and response files (set_...) in the snapshot, plus two marker
     * files. Because protocol names are already lower-case keys, plain equals and matches work
     * regardless of on-disk case.
     */
    public HashMap<String, DocumentEntry> listFiles() {
        HashMap<String, DocumentEntry> files = listChildren(rootUri);
        int requests = 0;
        int responses = 0;
        for (String name : files.keySet()) {
            if (name.equals("get_info.txt") || name.matches("get_appcode_[1-9][0-9]{0,2}\\.txt")) requests++;
            if (name.equals("set_info.txt") || name.matches("set_appcode_[1-9][0-9]{0,2}\\.bin")) responses++;
        }
        String status = "bit-files requests=" + requests + " responses=" + responses + " ack=" + (files.containsKey("appcode_rx_ok.txt") ? 1 : 0) + " error=" + (files.containsKey("appcode_rx_error.txt") ? 1 : 0);
        if (!status.equals(lastStatus)) { lastStatus = status; DebugLog.log(status); }
        return files;
    }

    /**
     * Runs the system sync binary and waits at most one second. done is true only if the process
     * finished in time with exit code 0. The short-circuit means exitValue is never called on a
     * process that is still running, because that would throw.
     */
    public void syncStorage() throws IOException, InterruptedException {
        checkpoint.throwIfCancelled();
        boolean done = false;
        Process process = null;
        try {
            process = new ProcessBuilder("/system/bin/sync").start();
            // An InterruptedException from waitFor is not caught, so it propagates after the
            // finally block has cleaned up the process.
            done = process.waitFor(1L, TimeUnit.SECONDS) && process.exitValue() == 0;
            String status = "done=" + (done ? 1 : 0);
            if (!status.equals(syncStatus)) { syncStatus = status; DebugLog.log("bit-storage-sync " + status); }
        } catch (IOException ignored) {
            if (!"unavailable".equals(syncStatus)) { syncStatus = "unavailable"; DebugLog.log("bit-storage-sync " + syncStatus); }
        } finally {
            // Kills a process that outlived the wait and closes all three pipes whether or not it
            // finished.
            if (process != null) {
                if (process.isAlive()) process.destroy();
                try { process.getInputStream().close(); } catch (IOException ignored) {}
                try { process.getErrorStream().close(); } catch (IOException ignored) {}
                try { process.getOutputStream().close(); } catch (IOException ignored) {}
            }
        }
        checkpoint.throwIfCancelled();
    }

    /**
     * Writes bytes to "<name>.temp", checks the write, and renames the file to the final name.
     * Only names matching the set_ patterns and payloads of at most 128 KiB (131072 bytes) are
     * accepted.
     */
    public void publishFile(String fileName, byte[] bytes) throws IOException, InterruptedException {
        if (!fileName.matches("(?:set_info\\.txt|set_appcode_[1-9][0-9]{0,2}\\.bin)") || bytes.length > 128 * 1024) throw new IOException("BIT_PROTOCOL");
        HashMap<String, DocumentEntry> files = listFiles();
        String temporaryName = fileName + ".temp";
        // Any existing target, temp or mirror-tmp file counts as leftover state (BIT_STALE), so
        // nothing is ever overwritten.
        if (files.containsKey(fileName) || files.containsKey(temporaryName) || files.containsKey(fileName + ".mirror-tmp")) throw new IOException("BIT_STALE");
        checkpoint.throwIfCancelled();
        Uri temporaryUri = DocumentsContract.createDocument(resolver, rootUri, "application/octet-stream", temporaryName);
        if (temporaryUri == null) throw new IOException("BIT_IO");
        boolean published = false;
        try {
            checkpoint.throwIfCancelled();
            // The provider may rename a new document to avoid a clash. Requiring the listing to
            // show exactly this URI under the temp name confirms the name was kept and that the
            // final rename can be trusted.
            DocumentEntry temporary = listFiles().get(temporaryName);
            if (temporary == null || !temporary.uri.equals(temporaryUri)) {
                DebugLog.log("bit-temp-recognized no");
                throw new IOException("BIT_ATOMIC");
            }
            if ((temporary.flags & DocumentsContract.Document.FLAG_SUPPORTS_RENAME) == 0L) {
                DebugLog.log("bit-temp-rename unsupported");
                throw new IOException("BIT_ATOMIC");
            }
            // Mode "wt" truncates before writing. The explicit fsync happens before the stream
            // closes, while the descriptor is still valid.
            try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(temporaryUri, "wt", signal);
                 ParcelFileDescriptor.AutoCloseOutputStream output = descriptor == null ? null : new ParcelFileDescriptor.AutoCloseOutputStream(descriptor)) {
                if (descriptor == null) {
                    throw new IOException("BIT_IO");
                }
                checkpoint.throwIfCancelled();
                output.write(bytes);
                output.flush();
                DebugLog.log("bit-temp-sync bytes=" + bytes.length);
                descriptor.getFileDescriptor().sync();
            }
            checkpoint.throwIfCancelled();
            // The read-back limit is bytes.length, so a file longer than what was written throws
            // BIT_IO from readBounded, and different content of equal length throws BIT_INTEGRITY.
            if (!Arrays.equals(bytes, readBounded(temporaryUri, bytes.length))) {
                throw new IOException("BIT_INTEGRITY");
            }
            syncStorage();
            checkpoint.throwIfCancelled();
            // Checks again right before the rename, because the target may have appeared while the
            // temp file was being written and synced.
            if (listFiles().containsKey(fileName)) {
                throw new IOException("BIT_STALE");
            }
            checkpoint.throwIfCancelled();
            if (DocumentsContract.renameDocument(resolver, temporaryUri, fileName) == null) {
                throw new IOException("BIT_ATOMIC");
            }
            published = true;
            DebugLog.log("bit-published bytes=" + bytes.length);
        } finally {
            // On any failure or cancellation, the temp file is deleted as best effort. Errors from
            // the delete are ignored so the original exception is the one that propagates.
            if (!published) {
                try {
                    DocumentsContract.deleteDocument(resolver, temporaryUri);
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Reads get_ requests, the two marker files, or leftover temp files of outgoing responses,
     * capped at 1024 bytes. A larger file fails with BIT_IO.
     */
    public byte[] readFile(String fileName) throws IOException {
        if (!fileName.matches("(?:get_info\\.txt|get_appcode_[1-9][0-9]{0,2}\\.txt|appcode_rx_(?:ok|error)\\.txt|set_info\\.txt\\.(?:temp|mirror-tmp)|set_appcode_[1-9][0-9]{0,2}\\.bin\\.(?:temp|mirror-tmp))")) {
            throw new IOException("BIT_PROTOCOL");
        }
        DocumentEntry entry = listFiles().get(fileName);
        if (entry == null || DocumentsContract.Document.MIME_TYPE_DIR.equals(entry.mimeType)) {
            throw new IOException("BIT_IO");
        }
        byte[] bytes = readBounded(entry.uri, 1024);
        DebugLog.log("bit-read bytes=" + bytes.length);
        return bytes;
    }

    /**
     * Deletes a file only if its content still equals expected. A missing file returns quietly, so
     * a repeated consume does nothing. A file longer than expected fails in readBounded with
     * BIT_IO, and a changed file of matching length throws BIT_CHANGED.
     */
    public void consumeFile(String fileName, byte[] expected) throws IOException {
        if (!fileName.matches("(?:get_info\\.txt|get_appcode_[1-9][0-9]{0,2}\\.txt|appcode_rx_(?:ok|error)\\.txt|set_info\\.txt\\.(?:temp|mirror-tmp)|set_appcode_[1-9][0-9]{0,2}\\.bin\\.(?:temp|mirror-tmp))")) {
            throw new IOException("BIT_PROTOCOL");
        }
        DocumentEntry entry = listFiles().get(fileName);
        if (entry == null) return;
        if (!DocumentsContract.Document.MIME_TYPE_DIR.equals(entry.mimeType)
                && Arrays.equals(expected, readBounded(entry.uri, expected.length))) {
            checkpoint.throwIfCancelled();
            if (!DocumentsContract.deleteDocument(resolver, entry.uri)) {
                throw new IOException("BIT_IO");
            }
            DebugLog.log("bit-consumed bytes=" + expected.length);
            return;
        }
        throw new IOException("BIT_CHANGED");
    }

    /**
     * Reads a whole document into memory and fails with BIT_IO if it exceeds limit. For example,
     * with limit 1024 and a 1025-byte file, the first read in the 8192-byte buffer returns 1025,
     * total goes past 1024, and it throws. A zero-length read also counts as an error instead of
     * being retried.
     */
    public byte[] readBounded(Uri uri, int limit) throws IOException {
        checkpoint.throwIfCancelled();
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r", signal);
             InputStream input = descriptor == null ? null : new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (descriptor == null) {
                throw new IOException("BIT_IO");
            }
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                checkpoint.throwIfCancelled();
                if (read == 0 || (total += read) > limit) {
                    throw new IOException("BIT_IO");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Uses the same mount test as the constructor, applied to the volume UUID fixed at
     * construction. listChildren uses it between retries.
     */
    public boolean isRemovableMounted() {
        StorageManager manager = (StorageManager) appContext.getSystemService(Context.STORAGE_SERVICE);
        if (manager != null) {
            for (StorageVolume volume : manager.getStorageVolumes()) {
                if (volume.isRemovable() && !volume.isPrimary() && volumeUuid.equalsIgnoreCase(volume.getUuid()) && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                    return true;
                }
            }
        }
        return false;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
