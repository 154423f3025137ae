/*
 * Holds two shared counts, with BASIC_DATA_COUNT defined as equal to LOGIN_REQUEST_COUNT.
 */
package team.uplink.app.model.helper;

public class CompanyHelper {
    public static final int LOGIN_REQUEST_COUNT = 11;
    public static final int BASIC_DATA_COUNT = LOGIN_REQUEST_COUNT;
}
