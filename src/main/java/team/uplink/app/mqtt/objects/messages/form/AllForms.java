package team.uplink.app.mqtt.objects.messages.form;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * Message to request all form list
 */

public class AllForms extends BaseIdMessage {

    public AllForms(long id) {
        super(id);
    }
}
