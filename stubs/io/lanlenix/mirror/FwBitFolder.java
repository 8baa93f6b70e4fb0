/*
 * Stand-in for the "BIT" firmware device's USB storage as the phone sees it: the platform's
 * external storage documents provider (com.android.externalstorage.documents) with a removable
 * volume ABCD-1234 registered on Robolectric's StorageManager shadow, backed by a temp folder.
 * It answers what RemovableFolderChannel and FirmwareReadTask call (document and children
 * queries, openFile, and the createDocument / renameDocument / deleteDocument calls of
 * DocumentsContract). The volume "primary" holds ordinary files such as a picked firmware file.
 * startDevice() runs the BIT itself on its own thread: it asks for get_info.txt, takes
 * set_info.txt ("N:<chunks>P+S:<bytes>B"), asks for each chunk with get_appcode_k.txt, keeps and
 * removes each set_appcode_k.bin, and ends with appcode_rx_ok.txt (appcode_rx_error.txt when the
 * received image does not match set_info or rejection is asked for).
 */
package io.lanlenix.mirror;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.os.storage.StorageManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

public final class FwBitFolder extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    public static final String UUID = "ABCD-1234";

    public File base;
    /** The image the device took in, chunk by chunk, in the order it asked for them. */
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    public volatile int chunksRequested;

    /** Registers the removable volume and the provider, and creates the volume's Lanlenix folder. */
    public static FwBitFolder install() throws IOException {
        File base = Files.createTempDirectory("fw-usb").toFile();
        new File(base, UUID + "/Lanlenix").mkdirs();
        new File(base, "primary/Download").mkdirs();
        StorageManager storage = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder(UUID, new File(base, UUID), "BIT", UserHandle.of(0), Environment.MEDIA_MOUNTED)
                .setIsRemovable(true).setIsPrimary(false).setFsUuid(UUID).build());
        FwBitFolder provider = Robolectric.setupContentProvider(FwBitFolder.class, AUTHORITY);
        provider.base = base;
        return provider;
    }

    /** Tree grant the folder picker returns for the Lanlenix folder (or the volume root). */
    public static Uri treeUri(String path) { return DocumentsContract.buildTreeDocumentUri(AUTHORITY, UUID + ":" + path); }

    /** Puts a file on the phone's own storage and returns its document URI, as the file picker does. */
    public Uri putFile(String name, byte[] bytes) throws IOException {
        Files.write(new File(base, "primary/Download/" + name).toPath(), bytes);
        return DocumentsContract.buildDocumentUri(AUTHORITY, "primary:Download/" + name);
    }

    public File file(String documentId) {
        int split = documentId.indexOf(':');
        return new File(new File(base, documentId.substring(0, split)), documentId.substring(split + 1));
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String id = DocumentsContract.getDocumentId(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        File file = file(id);
        if (!uri.getLastPathSegment().equals("children")) {
            if (file.exists()) row(cursor, projection, id, file);
            return cursor;
        }
        File[] children = file.listFiles();
        if (children != null) for (File child : children) if (!child.getName().startsWith(".")) row(cursor, projection, id.endsWith(":") ? id + child.getName() : id + "/" + child.getName(), child);
        return cursor;
    }

    private static void row(MatrixCursor cursor, String[] projection, String id, File file) {
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            if (column.equals(Document.COLUMN_DOCUMENT_ID)) row.add(id);
            else if (column.equals(Document.COLUMN_DISPLAY_NAME)) row.add(id.endsWith(":") ? "BIT" : file.getName());
            else if (column.equals(Document.COLUMN_MIME_TYPE)) row.add(file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            else if (column.equals(Document.COLUMN_SIZE)) row.add(file.isDirectory() ? null : file.length());
            else if (column.equals(Document.COLUMN_FLAGS)) row.add(file.isDirectory()
                    ? Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_DELETE
                    : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME);
            else row.add(null);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
        String id = DocumentsContract.getDocumentId(uri);
        Bundle out = new Bundle();
        try {
            if (method.equals("android:createDocument")) {
                String child = id + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
                if (!file(child).createNewFile()) throw new IOException("exists");
                out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, child));
            } else if (method.equals("android:renameDocument")) {
                String renamed = id.substring(0, id.lastIndexOf('/') + 1) + extras.getString(Document.COLUMN_DISPLAY_NAME);
                if (file(renamed).exists() || !file(id).renameTo(file(renamed))) throw new IOException("rename");
                out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, renamed));
            } else if (method.equals("android:deleteDocument")) {
                if (!file(id).delete()) throw new IOException("delete");
            } else {
                return super.call(method, arg, extras);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage());
        }
        return out;
    }

    /** Starts the BIT's side of the exchange; reject makes it answer appcode_rx_error.txt at the end. */
    public void startDevice(boolean reject) {
        Thread device = new Thread(() -> {
            try {
                File folder = new File(base, UUID + "/Lanlenix");
                put(folder, "get_info.txt", "BIT FW 1.0");
                Matcher info = Pattern.compile("N:(\\d+)P\\+S:(\\d+)B").matcher(new String(take(folder, "set_info.txt"), StandardCharsets.US_ASCII));
                boolean ok = info.matches() && !reject;
                int chunks = info.matches() ? Integer.parseInt(info.group(1)) : 0;
                for (int k = 1; k <= chunks; k++) {
                    chunksRequested = k;
                    put(folder, "get_appcode_" + k + ".txt", "chunk " + k);
                    received.write(take(folder, "set_appcode_" + k + ".bin"));
                }
                ok &= info.matches() && received.size() == Integer.parseInt(info.group(2));
                put(folder, ok ? "appcode_rx_ok.txt" : "appcode_rx_error.txt", ok ? "OK" : "ERROR");
            } catch (InterruptedException | IOException ignored) {
            }
        }, "fw-bit-device");
        device.setDaemon(true);
        device.start();
    }

    /** Writes a file whole under a hidden name first, so the phone never lists it half written. */
    private static void put(File folder, String name, String text) throws IOException {
        File temporary = new File(folder, ".device-" + name);
        Files.write(temporary.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        if (!temporary.renameTo(new File(folder, name))) throw new IOException(name);
    }

    /** Waits for the phone to publish a file, reads it and removes it, as the device does. */
    private static byte[] take(File folder, String name) throws IOException, InterruptedException {
        File file = new File(folder, name);
        while (!file.exists()) Thread.sleep(20);
        byte[] bytes = Files.readAllBytes(file.toPath());
        Files.delete(file.toPath());
        return bytes;
    }
}
