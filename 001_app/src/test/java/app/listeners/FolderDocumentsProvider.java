package app.listeners;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stands for the folder that the system's folder picker hands back: a documents provider over a
 * folder of this machine. Document ids are "root" and "root/<relative path>".
 */
public class FolderDocumentsProvider extends DocumentsProvider {
    static final String AUTHORITY = "test.folder.documents";
    static File root;

    /** Serves folder and returns the tree URI that a pick of it gives. */
    static Uri install(File folder) {
        root = folder;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    }

    private static File file(String id) {
        return new File(root, id.substring("root".length()));
    }

    private static String id(File file) {
        return "root" + file.getPath().substring(root.getPath().length());
    }

    private static Cursor rows(String[] projection, File... files) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS});
        for (File file : files) {
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id(file)).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE | Document.FLAG_DIR_SUPPORTS_CREATE);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        return new MatrixCursor(new String[] {DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        return rows(projection, file(documentId));
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        File[] files = file(parentDocumentId).listFiles();
        return rows(projection, files != null ? files : new File[0]);
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        File file = new File(file(parentDocumentId), displayName);
        try {
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file.mkdir() : !file.createNewFile())
                throw new FileNotFoundException("Cannot create " + file);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return id(file);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!file(documentId).delete())
            throw new FileNotFoundException("Cannot delete " + documentId);
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }
}
