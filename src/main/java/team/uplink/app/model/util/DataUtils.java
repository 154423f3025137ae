/*
 * File helpers that guess a MIME type from a name, find a display name for a URI, copy files, read
 * a file into memory and sort names, paths or MIME types into coarse FileType categories. The
 * checks by path or id go through the private FilePickerUtils helper, which tests how the
 * lower-cased string ends against a list of extensions. MIME checks search for substrings instead.
 * All methods are static and keep no state between calls.
 */
package team.uplink.app.model.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

public class DataUtils {


    /**
     * Coarse categories returned by the three classifying methods; UNKNOWN covers a null MIME
     * type, an empty extension and anything unmatched.
     */
    public enum FileType {
        PDF, WORD, EXCEL, PPT, TXT, UNKNOWN, IMAGE, VIDEO, APK, AUDIO
    }

    /**
     * Asks URLConnection's built-in table first, then falls back to the substring tests below in
     * order, so the first match wins. They are contains tests, not suffix tests, so a name with
     * ".pdf" anywhere in it matches, and ".docx" is already caught by ".doc".
     */
    public static String getMimeType(String fileName) {
        String type = null;

        type = URLConnection.guessContentTypeFromName(fileName);
        if (type == null) {
            if (fileName.contains(".doc") || fileName.contains(".docx")) {
                // word
                type = "application/msword";
            } else if (fileName.contains(".pdf")) {
                // PDF file
                type = "application/pdf";
            } else if (fileName.contains(".ppt") || fileName.contains(".pptx")) {
                // Powerpoint file
                type = "application/vnd.ms-powerpoint";
            } else if (fileName.contains(".xls") || fileName.contains(".xlsx")) {
                // Excel file
                type = "application/vnd.ms-excel";
            } else if (fileName.contains(".zip") || fileName.contains(".rar")) {
                // ZIP or RAR archive
                type = "application/zip";
            } else if (fileName.contains(".rtf")) {
                // RTF file
                type = "application/rtf";
            } else if (fileName.contains(".wav") || fileName.contains(".mp3")) {
                // WAV audio file
                type = "audio/x-wav";
            } else if (fileName.contains(".gif")) {
                // GIF file
                type = "image/gif";
            } else if (fileName.contains(".jpg") || fileName.contains(".jpeg") || fileName.contains(".png")) {
                // JPG file
                type = "image/jpeg";
            } else if (fileName.contains(".txt")) {
                // Text file
                type = "text/plain";
            } else if (fileName.contains(".3gp") || fileName.contains(".mpg") || fileName.contains(".mpeg")
                    || fileName.contains(".mpe") || fileName.contains(".mp4") || fileName.contains(".avi")) {
                // Video files
                type = "video/*";
            } else if (fileName.contains(".apk")) {
                // APK
                type = "application/apk";
            } else {
                // This final fallback means the method never returns null: either the table
                // answered or this wildcard is used.
                type = "*/*";
            }
        }
        return type;
    }

    /**
     * For content URIs it reads the _display_name column of the first row from the resolver.
     * Otherwise, or when that gives nothing, it keeps the last path segment, so "/sdcard/x/a.pdf"
     * gives "a.pdf".
     */
    public static String getFileName(ContentResolver contentResolver, Uri uri) {
        String result = null;

        if (uri.getScheme().equals("content")) {
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex("_display_name"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Reached for non-content schemes, an empty or null cursor, or a null display name.
        if (result == null) {
            result = uri.getPath();
            // With no slash, cut is -1 and the whole path is kept as the name.
            int cut = result.lastIndexOf('/');

            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }

        return result;
    }

    /** Copies a file; false, and no copy left, where it could not be read or written. */
    public static boolean copyFile(File fromFile, File toFile) {
        try {
            copyFile(fromFile.getPath(), toFile.getPath());
            return true;
        } catch (IOException e) {
            // The path version creates an empty target before it opens the source, so a missing
            // source would otherwise leave an empty file behind.
            toFile.delete();
            return false;
        }
    }

    /**
     * Creates missing parent folders, replaces any existing target with a fresh empty file, then
     * streams the bytes across in 1 KB chunks; any IOException goes to the caller.
     */
    public static void copyFile(String fromFile, String toFile) throws IOException {
        File fromFileF = new File(fromFile);
        File toFileF = new File(toFile);
        // The parent folders must exist before createNewFile can make the target.
        if (!toFileF.getParentFile().exists())
            toFileF.getParentFile().mkdirs();

        // Both branches leave an empty target file before any byte is read.
        if (toFileF.exists()) {
            toFileF.delete();
            toFileF.createNewFile();
        } else {
            toFileF.createNewFile();
        }
        // The nested try blocks close the output and then the input, even when a read or write
        // throws.
        InputStream in = new FileInputStream(fromFileF);
        try {
            OutputStream out = new FileOutputStream(toFileF);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, and the > 0 test stops the loop there.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static FileType getFileTypeFromMimeType(String mimeType) {
        // A null MIME type maps to UNKNOWN instead of throwing.
        if (mimeType == null) {
            return FileType.UNKNOWN;
        }
        if (mimeType.contains("application/msword") || mimeType.contains("openxmlformats-officedocument.wordprocessingml.document")) {
            return FileType.WORD;
        } else if (mimeType.contains("pdf")) {
            return FileType.PDF;
        } else if (mimeType.contains("ms-powerpoint") || mimeType.contains("openxmlformats-officedocument.presentationml.presentation")) {
            return FileType.PPT;
        } else if (mimeType.contains("ms-excel") || mimeType.contains("openxmlformats-officedocument.spreadsheetml.sheet")) {
            return FileType.EXCEL;
        } else if (mimeType.contains("image")) {
            return FileType.IMAGE;
        } else if (mimeType.contains("text")) {
            return FileType.TXT;
        } else if (mimeType.contains("video")) {
            return FileType.VIDEO;
        } else if (mimeType.contains("apk") || mimeType.contains("vnd.android.package-archive")) {
            return FileType.APK;
        } else if (mimeType.contains("audio")) {
            return FileType.AUDIO;
        } else {
            return FileType.UNKNOWN;
        }
    }

    /**
     * The extension only decides the UNKNOWN case; the is*File checks then test how the whole
     * lower-cased path ends. For example "/x/report.XLSX" has extension "XLSX", lower-cases to end
     * in "xlsx" and gives EXCEL.
     */
    public static FileType getFileType(String filePath) {
        FileType type;

        // A name without a dot returns the whole name, so this empty check catches only names
        // ending in a dot. For example "/x/readme" gets past it and ends as UNKNOWN, while a file
        // named just "mp4" becomes VIDEO.
        String ext = FilePickerUtils.getFileExtension(new File(filePath));
        if (TextUtils.isEmpty(ext)) {
            type = FileType.UNKNOWN;
        } else if (isExcelFile(filePath)) {
            type = FileType.EXCEL;
        } else if (isDocFile(filePath)) {
            type = FileType.WORD;
        } else if (isPPTFile(filePath)) {
            type = FileType.PPT;
        } else if (isPDFFile(filePath)) {
            type = FileType.PDF;
        } else if (isTxtFile(filePath)) {
            type = FileType.TXT;
        } else if (isImageFile(filePath)) {
            type = FileType.IMAGE;
        } else if (isVideoFile(filePath)) {
            type = FileType.VIDEO;
        } else if (isAPkFile(filePath)) {
            type = FileType.APK;
        } else if (isAudioFile(filePath)) {
            type = FileType.AUDIO;
        } else {
            type = FileType.UNKNOWN;
        }
        return type;
    }

    /**
     * Takes the text after the last dot of the id, so "abc.mp4" gives "mp4", and classifies it
     * with the same checks; image and video are tried first here.
     */
    public static FileType getFileTypeFromId(String id) {
        FileType type;

        String ext = "";
        // A null id throws inside the try and leaves ext empty, so the result is UNKNOWN; an id
        // with no dot is used whole.
        try {
            ext = id.substring(id.lastIndexOf(".") + 1);
        } catch (Exception e) {
        }

        if (TextUtils.isEmpty(ext)) {
            type = FileType.UNKNOWN;
        } else if (isImageFile(ext)) {
            type = FileType.IMAGE;
        } else if (isVideoFile(ext)) {
            type = FileType.VIDEO;
        } else if (isPDFFile(ext)) {
            type = FileType.PDF;
        } else if (isExcelFile(ext)) {
            type = FileType.EXCEL;
        } else if (isDocFile(ext)) {
            type = FileType.WORD;
        } else if (isPPTFile(ext)) {
            type = FileType.PPT;
        } else if (isTxtFile(ext)) {
            type = FileType.TXT;
        } else if (isAPkFile(ext)) {
            type = FileType.APK;
        } else if (isAudioFile(ext)) {
            type = FileType.AUDIO;
        } else {
            type = FileType.UNKNOWN;
        }

        return type;
    }

    /**
     * Each is*File check passes its list to FilePickerUtils.contains, which matches the
     * lower-cased ending of the whole string, so a full path, a file name or a bare extension all
     * work alike.
     */
    public static boolean isExcelFile(String filePath) {
        String[] ext = {"xls", "xlsx"};
        return FilePickerUtils.contains(ext, filePath);
    }

    public static boolean isDocFile(String filePath) {
        String[] ext = {"doc", "docx", "dot", "dotx"};
        return FilePickerUtils.contains(ext, filePath);

    }

    public static boolean isPPTFile(String filePath) {
        String[] ext = {"ppt", "pptx"};
        return FilePickerUtils.contains(ext, filePath);

    }

    public static boolean isPDFFile(String filePath) {
        String[] ext = {"pdf"};
        return FilePickerUtils.contains(ext, filePath);

    }

    public static boolean isTxtFile(String filePath) {
        String[] ext = {"txt"};
        return FilePickerUtils.contains(ext, filePath);
    }

    public static boolean isImageFile(String filePath) {
        String[] ext = {"jpg", "jpeg", "png", "gif", "bmp"};
        return FilePickerUtils.contains(ext, filePath);
    }

    public static boolean isVideoFile(String filePath) {
        String[] ext = {"mp4", "mpeg", "webm", "avi", "wmv"};
        return FilePickerUtils.contains(ext, filePath);

    }

    public static boolean isAPkFile(String filePath) {
        String[] ext = {"apk"};
        return FilePickerUtils.contains(ext, filePath);

    }

    public static boolean isAudioFile(String filePath) {
        String[] ext = {"aac", "mp3", "wav", "wma", "m4a"};
        return FilePickerUtils.contains(ext, filePath);
    }

    /**
     * Sizes the array from file.length() and fills it with one read call. On an IO error it prints
     * the stack trace and still returns the array, so callers get zero bytes in place of an
     * exception. A missing file has length 0 and gives an empty array.
     */
    public static byte[] fileToBytes(File file) {
        byte[] bytes = new byte[(int) file.length()];

        BufferedInputStream buf = null;
        try {
            buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // buf stays null when opening failed, so close is tried only on a stream that was
            // opened.
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bytes;
    }

    /**
     * Private helpers shared by the type checks above.
     */
    private static class FilePickerUtils {

        /**
         * Returns the text after the last dot of the file name; with no dot lastIndexOf is -1, so
         * "notes" gives "notes" and "a." gives "".
         */
        public static String getFileExtension(File file) {
            String name = file.getName();
            try {
                return name.substring(name.lastIndexOf(".") + 1);
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * Only the target is lower-cased, so the listed extensions must be lower case. It is a
         * plain suffix test with no dot, so "IMG.JPG" matches "jpg", and so would "notajpg".
         */
        public static boolean contains(String[] arr, String target) {
            for (String s : arr) {
                if (target.toLowerCase().endsWith(s)) {
                    return true;
                }
            }
            return false;
        }
    }

}
