package team.uplink.app.model.helper;

import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.util.MediaUtils;

public class DataHelper {
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // The result stays null when there is no extension or the extension has no known MIME
            // type.
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    public static Uri getUriWithScheme(String path) {
        Uri uri = Uri.parse(path);
        String scheme = uri.getScheme();

        if (scheme == null) {
            uri = Uri.parse("file://" + path);
        }
        return uri;
    }

    /**
     * The copy goes into the public Documents directory under the private file's name.
     * FileOutputStream truncates any existing file there. An open failure is rethrown as
     * FileNotFoundException.
     */
    public static String exportDataToPublicDirectory(String groupId, String fileName) throws IOException {
        File privateFile = new File(MediaUtils.Storage.getStoragePath(groupId, fileName));
        String documentsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();

        File publicFile = new File(documentsPath, privateFile.getName());

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
             inChannel = new FileInputStream(privateFile).getChannel();
             outChannel = new FileOutputStream(publicFile).getChannel();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // If the input opened but the output did not, the input channel is closed before
            // rethrowing. If the input failed, inChannel is still null.
            if (inChannel != null)
                inChannel.close();
            throw e;
        }

        try
        {
            // A single transferTo copies the whole file from position 0 to its size.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        finally
        {
            // The finally block closes both channels even when the transfer throws.
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
        return publicFile.getPath();
    }

    /**
     * Same copy as above, but both source and destination paths come from MediaUtils.Storage for
     * the media type. The third argument, true, selects the public path.
     */
    public static String exportToPublicDirectory(String fileName, MediaType mediaType) throws IOException {
        File privateFile = new File(MediaUtils.Storage.getStoragePath(mediaType, fileName));
        String publicFilePath = MediaUtils.Storage.getStoragePath(mediaType, fileName, true);

        File publicFile = new File(publicFilePath);

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(privateFile).getChannel();
            outChannel = new FileOutputStream(publicFile).getChannel();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (inChannel != null)
                inChannel.close();
            throw e;
        }

        try
        {
            if (inChannel != null)
                inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        finally
        {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }

        return publicFile.getPath();
    }
}
