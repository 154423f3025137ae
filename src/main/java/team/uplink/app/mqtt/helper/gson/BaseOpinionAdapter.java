/*
 * Lets Gson build an opinion as either Opinion or MultipleChoiceOpinion, chosen by the poll type
 * string in the JSON object's 'q' member. deserialize reads that member, typeForName maps it to a
 * concrete class, and the deserialization context then builds that class from the same object.
 * serialize passes the value back to the context.
 */
package team.uplink.app.mqtt.helper.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import team.uplink.app.model.objects.MultipleChoiceOpinion;
import team.uplink.app.model.objects.Opinion;
import team.uplink.app.model.objects.enums.PollType;

/**
 * Adapter for opinion
 * it has to detect the difference between opinion with choices and it's base version
 * Uses the question type in order to decide
 */
public class BaseOpinionAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T>  {

    @Override
    public final JsonElement serialize(final T src, final Type typeOfSrc, final JsonSerializationContext context) {
        return context.serialize(src);
    }

    @Override
    public final T deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException {
        // The incoming element must be a JSON object; anything else makes this cast throw
        // ClassCastException.
        JsonObject wrapper = (JsonObject) json;
        JsonElement typeName = wrapper.get("q");
        // 'q' has to be present and hold text that PollType.fromString accepts, because
        // typeForName reads it with getAsString.
        Type specificType = typeForName(typeName);
        return context.deserialize(wrapper, specificType);
    }

    private Type typeForName(final JsonElement typeElem) {
        // Only MULTIPLE_CHOICE needs the class with choices, and the other four listed types share
        // Opinion. Any other value becomes Object.class, for which Gson produces its generic map
        // instead of a model object.
        switch (PollType.fromString(typeElem.getAsString())) {
            case YES_NO:
            case MULTI:
            case RATING:
            case OPEN:
                return Opinion.class;
            case MULTIPLE_CHOICE:
                return MultipleChoiceOpinion.class;
            default:
                return Object.class;
        }
    }

    private JsonElement get(final JsonObject wrapper, final String memberName) {
        final JsonElement elem = wrapper.get(memberName);
        if (elem == null) { throw new JsonParseException("no '" + memberName + "' member found in json file."); }
        return elem;
    }

}
