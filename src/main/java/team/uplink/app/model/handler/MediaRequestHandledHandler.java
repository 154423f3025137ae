/*
 * Callback receiving a request id and message id once a media request is handled.
 */
package team.uplink.app.model.handler;

public interface MediaRequestHandledHandler {
    void handleMediaRequestHandled(String requestId, String messageId);
}
