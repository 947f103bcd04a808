/*
 * Serves a local folder through the document calls that a picked folder tree receives: queries for
 * one document or a folder's children, file streams, and creation and deletion through call.
 * install points the static root at the folder and registers the provider under AUTHORITY, so it
 * must run before any of its URIs are used, and only one folder is served at a time. Every method
 * maps between document ids and files through file and id, relative to that root.
 */
package app.listeners;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Stands for the folder that the system's folder picker hands back: the document tree protocol
 * (queries, streams, create and delete calls) over a folder of this machine. Robolectric's resolver
 * queries in the old form, which DocumentsProvider refuses, so this is a plain provider. Document
 * ids are "root" and "root/<relative path>".
 */
public class FolderDocumentsProvider extends ContentProvider {
    static final String AUTHORITY = "test.folder.documents";
    /**
     * Shared by every instance and set by install; each id is resolved against it.
     */
    static File root;

    /** Serves folder and returns the tree URI that a pick of it gives. */
    static Uri install(File folder) {
        root = folder;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        // Registers the provider with Robolectric's resolver under this authority, so URIs that
        // name it reach the methods below.
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    }

    private static File file(Uri uri) {
        // Dropping the "root" prefix leaves "" for the root or "/memcards/Mcd001.ps2" for
        // "root/memcards/Mcd001.ps2", which new File then resolves beneath root.
        return new File(root, DocumentsContract.getDocumentId(uri).substring("root".length()));
    }

    private static String id(File file) {
        // The inverse of file: a file under root gives "root" plus its path after root, and root
        // itself gives "root".
        return "root" + file.getPath().substring(root.getPath().length());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        File file = file(uri);
        // A URI ending in "children" lists the folder's entries; any other URI describes the one
        // document.
        File[] files = path.get(path.size() - 1).equals("children") ? file.listFiles() : new File[] {file};
        MatrixCursor cursor = new MatrixCursor(projection);
        // listFiles returns null for a missing folder or one that cannot be read, which then gives
        // an empty cursor.
        for (File f : files != null ? files : new File[0]) {
            // add by column name skips any column the caller left out of the projection, so one
            // row builder serves every query.
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id(f)).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, f.length());
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A missing file opened for reading throws FileNotFoundException, which the import failure
        // test depends on.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** DocumentsContract's createDocument and deleteDocument. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // For a delete the "uri" extra is the document itself; for a create it is the parent
        // folder.
        Uri uri = extras.getParcelable("uri");
        // Only "android:deleteDocument" is told apart; any other method is handled as a create.
        if (method.equals("android:deleteDocument")) {
            if (!file(uri).delete())
                throw new IllegalStateException("Cannot delete " + uri);
            return null;
        }
        File file = new File(file(uri), extras.getString(Document.COLUMN_DISPLAY_NAME));
        try {
            // Folders are made with mkdir and other documents with createNewFile; either returns
            // false when the name already exists, and that is reported as a failure.
            if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? !file.mkdir() : !file.createNewFile())
                throw new IllegalStateException("Cannot create " + file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Bundle out = new Bundle();
        // The new document's URI is built on the incoming URI with the new file's id.
        out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, id(file)));
        return out;
    }

    // Unused parts of a provider.
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
