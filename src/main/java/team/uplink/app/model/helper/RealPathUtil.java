/*
 * Static helpers for files behind Uris: they derive names and MIME types, resolve content Uris to
 * file paths, and copy content into the app's cache directory. Copies and queries go through the
 * application context's ContentResolver.
 */
package team.uplink.app.model.helper;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

import team.uplink.app.MyApplication;

public class RealPathUtil {

    /**
     * Copies the content into the cache directory under the last segment of the Uri path and
     * returns that file's absolute path, or null when no name can be derived. A failed copy is
     * only logged, so the path is returned even if the file ends up empty or missing.
     */
    public static String getFilePathFromURI(Uri contentUri) {
        String fileName = getFileName(contentUri);
        if (!TextUtils.isEmpty(fileName)) {
            File copyFile = new File(MyApplication.Companion.getContext().getCacheDir() + File.separator + fileName);
            copy(contentUri, copyFile);
            return copyFile.getAbsolutePath();
        }
        return null;
    }

    public static String getFileName(Uri fileUri) {
        if (fileUri == null) return null;
        String path = fileUri.getPath();
        return getFilenameFromPath(path);
    }

    /**
     * Returns the text after the last '/', so "a/b/c.jpg" gives "c.jpg". A path without '/' gives
     * null, and a trailing '/' gives "".
     */
    public static String getFilenameFromPath(String path) {
        String fileName;
        int cut = path.lastIndexOf('/');
        if (cut != -1) {
            fileName = path.substring(cut + 1);
        } else {
            fileName = null;
        }
        return fileName;
    }

    /**
     * Streams the whole input into dstFile and overwrites it; if the resolver returns a null
     * stream, nothing is written.
     */
    public static void copy(Uri uri, File dstFile) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = MyApplication.Companion.getContext().getContentResolver().openInputStream(uri);
            if (in == null) return;
            out = new FileOutputStream(dstFile);

            IOUtils.copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Content Uris ask the resolver for the type. Other Uris take the extension from the Uri
     * string and lowercase it before lookup, and unknown types give null.
     */
    public static String getMimeType(Uri uri) {
        String mimeType;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = MyApplication.Companion.getContext().getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri
                    .toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    extension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Looks up the text after the last '.' without lowercasing it, so "photo.JPG" may not match.
     */
    public static String getMimeTypeFromPath(String path) {
        int index = path.lastIndexOf('.');

        if (index != -1) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(index + 1));
        } else {
            return null;
        }
    }

    public static String getFileSrcFromContentSrc(String contentSrc) {
        String filePath = null;

        // Reads the MediaStore DATA column of the first row and keeps only its path part; the
        // result is null when the query returns no rows.
        Cursor cursor = MyApplication.Companion.getContext().getContentResolver().query(Uri.parse(contentSrc), new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) return null;
        if (cursor.moveToFirst()) {
            filePath = cursor.getString(0);
            filePath = Uri.parse(filePath).getPath();
        }
        cursor.close();

        return filePath;
    }

    /**
     * File Uris take the name from the path. Content Uris read OpenableColumns.DISPLAY_NAME from
     * the first row. Other schemes and a null Uri give null.
     */
    public static String getFilename(ContentResolver contentResolver, Uri uri) {
        String result = null;
        if (uri != null) {
            if ("file".equals(uri.getScheme())) {
                File file = new File(uri.getPath());
                return file.getName();
            } else if ("content".equals(uri.getScheme())) {
                Cursor cursor = contentResolver.query(uri, null, null, null, null);
                if (cursor == null) return null;
                try {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(nameIndex);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return result;
    }
}
