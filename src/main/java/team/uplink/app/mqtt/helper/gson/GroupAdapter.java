/*
 * Deserializes a group as PeerGroup or as plain Group, depending on the integer type code under
 * 'x'. The code is resolved through GroupType.fromInteger, and the Gson context then builds the
 * chosen class from the same object. Serialization passes the value back to the context unchanged.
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

import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.PeerGroup;
import team.uplink.app.mqtt.objects.enums.GroupType;

/**
 * Adapter for Group serialization/de-serialization
 * it has to detect the difference between types, and construct other object according to it's type
 */
public class GroupAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T>  {

    @Override
    public final JsonElement serialize(final T src, final Type typeOfSrc, final JsonSerializationContext context) {
        return context.serialize(src);
    }

    @Override
    public final T deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException {
        // A non-object element fails this cast with ClassCastException.
        JsonObject wrapper = (JsonObject) json;
        // 'x' must be present and numeric, because typeForName reads it with getAsInt.
        JsonElement typeName = wrapper.get("x");
        Type specificType = typeForName(typeName);
        return context.deserialize(wrapper, specificType);
    }

    private Type typeForName(final JsonElement typeElem) {
        // Only PEER gets the subclass, and every other GroupType constant yields Group, so this
        // adapter has no Object.class fallback.
        switch (GroupType.fromInteger(typeElem.getAsInt())) {
            case PEER: return PeerGroup.class;
            default: return Group.class;
        }
    }

    private JsonElement get(final JsonObject wrapper, final String memberName) {
        final JsonElement elem = wrapper.get(memberName);
        if (elem == null) { throw new JsonParseException("no '" + memberName + "' member found in json file."); }
        return elem;
    }

}
