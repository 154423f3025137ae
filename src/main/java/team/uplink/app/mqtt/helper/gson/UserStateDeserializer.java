/*
 * Serialises UserState as a JSON integer and rebuilds it from one, keeping the enum's wire form
 * numeric in both directions.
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

import team.uplink.app.model.objects.enums.UserState;

public class UserStateDeserializer implements JsonDeserializer<UserState>, JsonSerializer<UserState> {
    @Override
    public UserState deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        // getAsInt throws on non-numeric elements. The integer-to-state mapping, including unknown
        // numbers, is left to UserState.fromInteger.
        return UserState.fromInteger(json.getAsInt());
    }

    @Override
    public JsonElement serialize(UserState userState, Type type, JsonSerializationContext jsonSerializationContext) {
        // Outputs the state's getValue integer, which deserialize turns back into a UserState.
        return new JsonPrimitive(userState.getValue());
    }
}
