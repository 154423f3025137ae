/*
 * Picks the concrete message wrapper class for a JSON object by reading the type code nested
 * inside its 'm' member, then has the Gson context deserialize the whole object as that class.
 * typeForName turns the code into one of five wrapper classes for text, image, video, file and
 * admin messages. serialize hands values straight to the context.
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

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.wrapper.AdminMessageWrapper;
import team.uplink.app.mqtt.objects.wrapper.DataMessageWrapper;
import team.uplink.app.mqtt.objects.wrapper.ImageMessageWrapper;
import team.uplink.app.mqtt.objects.wrapper.TextMessageWrapper;
import team.uplink.app.mqtt.objects.wrapper.VideoMessageWrapper;

/**
 * A class which manages the process of serializing and de-serialize the different types
 * of comm messages
 * thus fit into json object which reflects the server format
 */
public class CommMessageWrapperAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T>  {

    @Override
    public final JsonElement serialize(final T src, final Type typeOfSrc, final JsonSerializationContext context) {
        return context.serialize(src);
    }

    @Override
    public final T deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject wrapper = (JsonObject) json;
        // The type code sits one level down, so the object must contain an 'm' object that itself
        // holds 'ty'. A missing or non-object 'm' breaks this line before any type is chosen.
        JsonElement typeName = ((JsonObject) wrapper.get("m")).get("ty");
        Type specificType = typeForName(typeName);
        // The outer object is deserialized, not just 'm'. For example, if 'ty' parses to IMAGE,
        // the whole object becomes an ImageMessageWrapper.
        return context.deserialize(wrapper, specificType);
    }

    private Type typeForName(final JsonElement typeElem) {
        // A message type outside these five maps to Object.class, which Gson fills as a generic
        // map.
        switch (MessageType.fromString(typeElem.getAsString())) {
            case TEXT: return TextMessageWrapper.class;
            case IMAGE: return ImageMessageWrapper.class;
            case VIDEO: return VideoMessageWrapper.class;
            case FILE: return DataMessageWrapper.class;
            case ADMIN: return AdminMessageWrapper.class;
            default: return Object.class;
        }
    }

    private JsonElement get(final JsonObject wrapper, final String memberName) {
        final JsonElement elem = wrapper.get(memberName);
        if (elem == null) { throw new JsonParseException("no '" + memberName + "' member found in json file."); }
        return elem;
    }

}
