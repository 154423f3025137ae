/*
 * Converts StatusCode to and from a bare JSON integer for Gson. One instance can be registered as
 * both the deserializer and the serializer for the enum.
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

import team.uplink.app.mqtt.objects.enums.StatusCode;

public class StatusCodeDeserializer implements JsonDeserializer<StatusCode>, JsonSerializer<StatusCode> {
    @Override
    public StatusCode deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        // Non-numeric input fails inside getAsInt before fromInteger runs. StatusCode.fromInteger
        // decides which constant, if any, a given number maps to.
        return StatusCode.fromInteger(json.getAsInt());
    }

    @Override
    public JsonElement serialize(StatusCode statusCode, Type type, JsonSerializationContext jsonSerializationContext) {
        // Emits the integer from getValue, the same form that deserialize reads back.
        return new JsonPrimitive(statusCode.getValue());
    }
}
