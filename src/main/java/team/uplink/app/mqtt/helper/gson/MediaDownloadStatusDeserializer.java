/*
 * Stores MediaDownloadStatus in JSON as its integer value rather than its constant name, and turns
 * numbers back into constants with MediaDownloadStatus.fromInteger.
 */
package team.uplink.app.mqtt.helper.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;

/**
 * Deserialize MediaDownloadStatus enum
 */
public class MediaDownloadStatusDeserializer implements JsonDeserializer<MediaDownloadStatus>,
        JsonSerializer<MediaDownloadStatus> {


    @Override
    public MediaDownloadStatus deserialize(final JsonElement json, final Type typeOfT,
                               final JsonDeserializationContext context) throws JsonParseException {
        // getAsInt takes a JSON number or a numeric string; a JSON object or other text throws
        // before any lookup.
        return MediaDownloadStatus.fromInteger(json.getAsInt());
    }

    @Override
    public JsonElement serialize(final MediaDownloadStatus src, final Type typeOfSrc,
                                 final JsonSerializationContext context) {
        // The emitted number must be one that fromInteger maps back to src, or a stored status
        // will not survive a round trip.
        return new JsonPrimitive(src.getValue());
    }
}
