/*
 * Package-private holder that tags an object with a MessageType under the JSON key "ty". The
 * setter is named setType but writes the same field that getObjectType reads.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;

class DataObject {

    @SerializedName("ty")
    private MessageType mObjectType;

    public DataObject(MessageType objectType){
        mObjectType = objectType;

    }

    public MessageType getObjectType() {
        return mObjectType;
    }

    public void setType(MessageType objectType) {
        mObjectType = objectType;
    }


}
