/*
 * Holds three constant key strings that other code can share instead of retyping them.
 */
package team.uplink.app.model.util;

public class CompanyUtils {
    public final static String SECRECT_KEY = "c_secret_key";
    public final static String BASE_URL = "c_base_url";
    public final static String NAME = "c_name";
}
