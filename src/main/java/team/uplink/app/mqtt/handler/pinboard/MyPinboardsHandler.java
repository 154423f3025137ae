package team.uplink.app.mqtt.handler.pinboard;

import java.util.List;

import team.uplink.app.model.objects.Pinboard;

/**
 * @desc handles message with information about user's pinboards
 */
public interface MyPinboardsHandler {

    void handleMyPinboards(List<Pinboard> pinboards);
}
