package team.uplink.app.mqtt.objects.messages.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.Data;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class GetDataResponse extends ResponseWithStatusCodeAndIdMessage {
    @SerializedName("f")
    private List<Data> mData;

    public GetDataResponse(StatusCode statusCode, long id, List<Data> data) {
        super(MessageType.DATA, statusCode, id);
        mData = data;
    }

    public List<Data> getData() {
        return mData;
    }
}
