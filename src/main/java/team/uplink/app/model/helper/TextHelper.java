/*
 * Strips everything up to the last '/'; input with no '/' or ending in one is returned unchanged.
 */
package team.uplink.app.model.helper;

public class TextHelper {

    public static String getFileText(String fullPath) {
        int cut = fullPath.lastIndexOf("/");
        if (cut >= 0 && cut + 1 < fullPath.length()) {
            fullPath = fullPath.substring(cut + 1);
        }

        return fullPath;
    }
}
