/*
 * Holds one shared constant key string for use elsewhere in the app.
 */
package team.uplink.app.model.util;

public class AppUtils {
    public final static String LAST_VERSION = "ul_lv";
}
