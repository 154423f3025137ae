package team.uplink.app.mqtt.objects.messages.form;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * Message to request forms, which the user is assigned to approve
 */

public class MyForms extends BaseIdMessage {

    public MyForms(long id) {
        super(id);
    }
}
