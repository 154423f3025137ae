/*
 * Validates login input by length only: a username passes when it has at least one character, and
 * a password when it has at least 10.
 */
package team.uplink.app.mqtt.helper;

public class InputHelper {
    private static final String NEW_LINE = "\n";
    private static final String HASH = "#";
    private static final String PLUS = "+";
    private static final String SLASH = "/";
    private static final String ROOT = "root";
    private static final String ADMIN = "admin";
    private static final String ANONYMOUS = "anonymous";

    public static boolean isUsernameValid(String username) {
        if (username.length() > 0)
            return true;

        return false;
    }

    /**
     * Exactly 10 characters passes and 9 fails; both methods throw on null rather than returning
     * false.
     */
    public static boolean isPasswordValid(String password) {

        if (password.length() >= 10)
            return true;

        return false;
    }
}
