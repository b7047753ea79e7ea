/*
 * Stand-in for the support library's file-backed DocumentFile.
 */
package android.support.v4.d;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;

class b extends a {
    private File file;

    b(File file) {
        this.file = file;
    }

    public Uri a() {
        return Uri.fromFile(file);
    }

    public String b() {
        return file.getName();
    }

    public boolean c() {
        return file.isDirectory();
    }

    public boolean d() {
        return file.delete();
    }

    public boolean e() {
        return file.exists();
    }

    public a[] f() {
        File[] files = file.listFiles();
        a[] children = new a[files == null ? 0 : files.length];
        for (int i = 0; i < children.length; i++) children[i] = new b(files[i]);
        return children;
    }

    public a a(String mimeType, String name) {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        File created = new File(file, extension == null ? name : name + "." + extension);
        try {
            created.createNewFile();
            return new b(created);
        } catch (IOException e) {
            return null;
        }
    }

    public a a(String name) {
        File created = new File(file, name);
        return created.mkdir() || created.isDirectory() ? new b(created) : null;
    }

    public boolean c(String name) {
        File renamed = new File(file.getParentFile(), name);
        if (!file.renameTo(renamed)) return false;
        file = renamed;
        return true;
    }
}
