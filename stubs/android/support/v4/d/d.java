/*
 * Stand-in for the support library's DocumentFile over a documents provider: a document URI, or a
 * tree URI taken as its root document.
 */
package android.support.v4.d;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.ArrayList;
import java.util.List;

public class d extends a {
    private final Context context;
    private Uri uri;

    public d(Context context, Uri uri) {
        this.context = context;
        this.uri = DocumentsContract.isTreeUri(uri) && uri.getPathSegments().size() == 2
                ? DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri)) : uri;
    }

    private String column(String name) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{name}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(name)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public Uri a() {
        return uri;
    }

    public String b() {
        return column(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
    }

    public boolean c() {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(column(DocumentsContract.Document.COLUMN_MIME_TYPE));
    }

    public boolean d() {
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean e() {
        return column(DocumentsContract.Document.COLUMN_DOCUMENT_ID) != null;
    }

    public a[] f() {
        List<a> children = new ArrayList<>();
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        try (Cursor cursor = context.getContentResolver().query(childrenUri,
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID));
                children.add(new d(context, DocumentsContract.buildDocumentUriUsingTree(uri, id)));
            }
        } catch (Exception e) {
            return new a[0];
        }
        return children.toArray(new a[0]);
    }

    private a create(String mimeType, String name) {
        try {
            Uri created = DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, name);
            return created == null ? null : new d(context, created);
        } catch (Exception e) {
            return null;
        }
    }

    public a a(String mimeType, String name) {
        return create(mimeType.isEmpty() ? "application/octet-stream" : mimeType, name);
    }

    public a a(String name) {
        return create(DocumentsContract.Document.MIME_TYPE_DIR, name);
    }

    public boolean c(String name) {
        try {
            Uri renamed = DocumentsContract.renameDocument(context.getContentResolver(), uri, name);
            if (renamed != null) uri = renamed;
            return renamed != null;
        } catch (Exception e) {
            return false;
        }
    }
}
