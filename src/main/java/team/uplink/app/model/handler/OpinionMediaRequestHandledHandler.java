/*
 * Callback receiving the BaseMedia produced when an opinion media request is handled.
 */
package team.uplink.app.model.handler;

import team.uplink.app.model.objects.media.BaseMedia;

public interface OpinionMediaRequestHandledHandler {
    void handleOpinionMediaRequestHandled(BaseMedia baseMedia);
}
