/*
 * Implements RecStorage on a document tree the user granted, addressing files by display name
 * inside its top folder only. Each lookup lists the folder's children through the ContentResolver
 * and matches the name, so every size, read, write or delete costs a provider query. Writes open
 * the document in write-append mode, creating it first when no child has that name. Free space and
 * plain files are not available.
 */
package com.mivilia.rec;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** RecStorage sobre un árbol SAF con permiso persistido (DocumentsContract
 * y ContentResolver). Los ficheros se buscan por nombre visible y se crean
 * en la primera escritura. */
public class SafStorage implements RecStorage {

    private final ContentResolver cr;
    private final Uri tree;
    /**
     * Document URI of the tree's top folder, used to create documents and to read its flags.
     */
    private final Uri root;
    /**
     * URI listing that folder's direct children.
     */
    private final Uri kids;

    public SafStorage(Context ctx, Uri tree) {
        this.cr = ctx.getContentResolver();
        this.tree = tree;
        this.root = DocumentsContract.buildDocumentUriUsingTree(tree,
                DocumentsContract.getTreeDocumentId(tree));
        this.kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree,
                DocumentsContract.getTreeDocumentId(tree));
    }

    /* Documento hijo con ese nombre visible: {uri, size}, o null. */
    private Object[] child(String name) {
        try (Cursor c = cr.query(kids, new String[] { Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE }, null, null, null)) {
            while (c != null && c.moveToNext()) {
                // The first child with a matching display name wins; a provider that reports no
                // size gives 0.
                if (name.equals(c.getString(1))) {
                    return new Object[] { DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0)),
                            c.isNull(2) ? 0L : c.getLong(2) };
                }
            }
        } catch (RuntimeException e) {
            // Grant or folder gone: nothing is found.
        }
        return null;
    }

    @Override public long size(String name) {
        Object[] c = child(name);
        return c == null ? -1 : (Long) c[1];
    }

    @Override public InputStream openRead(String name, long offset) throws IOException {
        Object[] c = child(name);
        InputStream in = c == null ? null : cr.openInputStream((Uri) c[0]);
        if (in == null) throw new FileNotFoundException(name);
        // skip may move less than asked, so it is repeated until the offset is reached or it makes
        // no progress, for example at end of stream.
        for (long skipped = 0; skipped < offset; ) {
            long n = in.skip(offset - skipped);
            if (n <= 0) break;
            skipped += n;
        }
        return in;
    }

    @Override public OutputStream openWrite(String name) throws IOException {
        Object[] c = child(name);
        Uri doc = c != null ? (Uri) c[0]
                : DocumentsContract.createDocument(cr, root, "application/octet-stream", name);
        // "wa" opens for writing in append mode, so bytes go after the existing content as
        // RecStorage.openWrite requires.
        OutputStream os = doc == null ? null : cr.openOutputStream(doc, "wa");
        if (os == null) throw new IOException("saf: " + name);
        return os;
    }

    @Override public boolean delete(String name) {
        Object[] c = child(name);
        try {
            return c != null && DocumentsContract.deleteDocument(cr, (Uri) c[0]);
        } catch (Exception e) {
            return false;
        }
    }

    /** Escribible mientras dure el permiso persistido y exista la carpeta. */
    @Override public boolean writable() {
        boolean granted = false;
        // Only a persisted grant with write access on this exact tree URI counts.
        for (UriPermission p : cr.getPersistedUriPermissions())
            if (p.getUri().equals(tree) && p.isWritePermission()) granted = true;
        if (!granted) return false;
        // The folder must still answer a query and allow creating documents; a failing query
        // counts as gone or revoked.
        try (Cursor c = cr.query(root, new String[] { Document.COLUMN_FLAGS }, null, null, null)) {
            return c != null && c.moveToFirst()
                    && (c.getInt(0) & Document.FLAG_DIR_SUPPORTS_CREATE) != 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override public long free() { return -1; }

    @Override public File file(String name) { return null; }

    @Override public List<String> names() {
        List<String> out = new ArrayList<>();
        try (Cursor c = cr.query(kids, new String[] { Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE }, null, null, null)) {
            while (c != null && c.moveToNext())
                if (!Document.MIME_TYPE_DIR.equals(c.getString(1))) out.add(c.getString(0));
        } catch (RuntimeException ignored) { }
        return out;
    }
}
