/*
 * Converts GroupType to a JSON integer and back, using the same GroupType.fromInteger conversion
 * that GroupAdapter applies to 'x' when it chooses the group class.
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

import team.uplink.app.mqtt.objects.enums.GroupType;

/**
 * Deserialize GroupType enum
 */
public class GroupTypeDeserializer implements JsonDeserializer<GroupType>,
        JsonSerializer<GroupType> {


    @Override
    public GroupType deserialize(final JsonElement json, final Type typeOfT,
                                  final JsonDeserializationContext context) throws JsonParseException {
        // A numeric string passes getAsInt too, while a JSON object or non-numeric text throws
        // there.
        return GroupType.fromInteger(json.getAsInt());
    }

    @Override
    public JsonElement serialize(final GroupType src, final Type typeOfSrc,
                                 final JsonSerializationContext context) {
        // Writes getValue's result, which fromInteger must map back to src for a round trip to
        // hold.
        return new JsonPrimitive(src.getValue());
    }
}
