/*
 * Maps SuggestionType to a plain JSON number and back, so Gson reads and writes the enum as its
 * integer code rather than its constant name.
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

import team.uplink.app.model.objects.enums.SuggestionType;

public class SuggestionTypeDeserializer implements JsonDeserializer<SuggestionType>, JsonSerializer<SuggestionType> {
    @Override
    public SuggestionType deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        // getAsInt rejects elements that are not numeric before fromInteger is reached. Which
        // number yields which SuggestionType is decided entirely by fromInteger.
        return SuggestionType.fromInteger(json.getAsInt());
    }

    @Override
    public JsonElement serialize(SuggestionType suggestionType, Type type, JsonSerializationContext jsonSerializationContext) {
        // Writes getValue as a JSON number, the form deserialize expects on the way back in.
        return new JsonPrimitive(suggestionType.getValue());
    }
}
