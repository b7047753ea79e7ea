/*
 * Stand-in for the support library's DocumentFile: a file or directory reached either as a plain
 * File (b) or through DocumentsContract (d).
 */
package android.support.v4.d;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public abstract class a {
    public static a a(File file) {
        return new b(file);
    }

    /** file: URIs are plain files; any other URI is a document or document tree. */
    public static a a(Context context, Uri uri) {
        return "file".equals(uri.getScheme()) ? new b(new File(uri.getPath())) : new d(context, uri);
    }

    public abstract Uri a();

    public abstract String b();

    public abstract boolean c();

    public abstract boolean d();

    public abstract boolean e();

    public abstract a[] f();

    /** The child with this name, or null. */
    public a b(String name) {
        for (a child : f()) {
            if (name.equals(child.b())) return child;
        }
        return null;
    }

    /** A new file in this directory; an empty mime type adds no extension. */
    public abstract a a(String mimeType, String name);

    public abstract a a(String name);

    public abstract boolean c(String name);
}
