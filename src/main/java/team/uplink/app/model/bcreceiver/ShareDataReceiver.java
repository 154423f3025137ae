/*
 * Takes a shared GIF, copies it into the app cache directory under a random 12-character name, and
 * hands the copy's path to each registered ShareDataHandler as an image. Other actions and MIME
 * types are ignored. A file inside the app's data directory is accepted only when it is in the
 * cache.
 */
package team.uplink.app.model.bcreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.model.handler.ShareDataHandler;
import team.uplink.app.model.helper.CryptoHelper;
import team.uplink.app.model.helper.RealPathUtil;
import team.uplink.app.model.util.DataUtils;
import team.uplink.app.mqtt.objects.enums.MessageType;

public class ShareDataReceiver extends BroadcastReceiver {
    private List<ShareDataHandler> mShareDataHandlers = new ArrayList<>();

    public void registerHandler(ShareDataHandler handler){
        if(!mShareDataHandlers.contains(handler)){
            mShareDataHandlers.add(handler);
        }
    }

    public void unregisterHandler(ShareDataHandler handler){
        mShareDataHandlers.remove(handler);
    }

    public void clearHandlers(){
        mShareDataHandlers.clear();
    }

    public boolean hasHandlers(){
        return mShareDataHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // abortBroadcast runs before any check, so an ordered broadcast stops here even when the
        // intent goes unhandled.
        abortBroadcast();

        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            if(intent.getType().equals("image/gif")){
                Uri gotMedia = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                String filename = CryptoHelper.getRandomString(12) + ".gif";
                File f = new File(RealPathUtil.getFilePathFromURI(gotMedia));
                if(!isSharableFile(context, f)){
                    return;
                }
                File newImgFile = new File(MyApplication.Companion.getContext().getCacheDir(), filename);

                // A leftover file with the same random name is deleted first, so the copy never
                // lands on an old file.
                if(newImgFile.exists()){
                    newImgFile.delete();
                }

                // Handlers are called only when copyFile reports success; on failure nothing is
                // announced.
                if(DataUtils.copyFile(f, newImgFile)){
                    for (ShareDataHandler handler: mShareDataHandlers) handler.handleDataShared(newImgFile.getAbsolutePath(), MessageType.IMAGE);
                }
            }
        }
    }

    /**
     * Example: a file outside dataDir returns true, and dataDir/cache/a.gif returns true.
     * dataDir/files/b returns false, and so does any IOException while resolving paths.
     */
    private static boolean isSharableFile(Context context, File file) {
        try {
            File dataDir = new File(context.getApplicationInfo().dataDir);
            if (!isInsideDirectory(file, dataDir)) {
                return true;
            }
            return isInsideDirectory(file, context.getCacheDir());
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean isInsideDirectory(File file, File dir) throws IOException {
        // The trailing separator stops a sibling such as cache2 from matching cache. Canonical
        // paths resolve ".." and links before the prefix test.
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }
}
