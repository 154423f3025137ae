/*
 * Callback receiving the raw text of a message to show in a snackbar.
 */
package team.uplink.app.model.handler;

public interface SnackBarMessageHandler {
    void handleSnackbarMessage(String rawMessage);
}
