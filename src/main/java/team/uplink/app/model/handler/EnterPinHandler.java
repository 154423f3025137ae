/*
 * Callback with one no-argument method to react to a PIN entry event.
 */
package team.uplink.app.model.handler;

public interface EnterPinHandler {
    void handleEnterPin();
}
