/*
 * Serializes objects into JSON byte arrays with Gson. Two shared Gson instances are built lazily
 * on first use and then reused: one writes every field, and the other writes only fields marked
 * with Gson's Expose annotation. Both register the same interface adapter and enum deserializers,
 * except that only the full one registers the UserState adapter; chat allocator payloads use a
 * fresh default Gson instead.
 */
package team.uplink.app.mqtt.helper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.mqtt.helper.gson.FormRequestStateDeserializer;
import team.uplink.app.mqtt.helper.gson.GroupTypeDeserializer;
import team.uplink.app.mqtt.helper.gson.GsonInterfaceAdapter;
import team.uplink.app.mqtt.helper.gson.RequestMethodDeserializer;
import team.uplink.app.mqtt.helper.gson.StatusCodeDeserializer;
import team.uplink.app.mqtt.helper.gson.UserStateDeserializer;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.RequestMethod;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.BaseResponseMessage;
import team.uplink.app.mqtt.objects.messages.chat.ChatAllocatorMessage;

public class MessagePayloadCreator {

    /**
     * Both stay null until their getter first runs and are never reset afterwards.
     */
    private static Gson sGson;
    private static Gson sGsonWithExclude;

    private static Gson getGson() {
        if (sGson == null) {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(BaseResponseMessage.class, new GsonInterfaceAdapter<BaseResponseMessage>());
            builder.registerTypeAdapter(StatusCode.class, new StatusCodeDeserializer());
            builder.registerTypeAdapter(GroupType.class, new GroupTypeDeserializer());
            builder.registerTypeAdapter(FormRequestState.class, new FormRequestStateDeserializer());
            builder.registerTypeAdapter(UserState.class, new UserStateDeserializer());
            builder.registerTypeAdapter(RequestMethod.class, new RequestMethodDeserializer());

            sGson = builder.create();
        }
        return sGson;
    }

    private static Gson getGsonWithExclude() {
        if (sGsonWithExclude == null) {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(BaseResponseMessage.class, new GsonInterfaceAdapter<BaseResponseMessage>());
            builder.registerTypeAdapter(StatusCode.class, new StatusCodeDeserializer());
            builder.registerTypeAdapter(GroupType.class, new GroupTypeDeserializer());
            builder.registerTypeAdapter(FormRequestState.class, new FormRequestStateDeserializer());
            builder.registerTypeAdapter(RequestMethod.class, new RequestMethodDeserializer());

            // excludeFieldsWithoutExposeAnnotation drops every field lacking Expose, so an object
            // with no such fields serializes to {}.
            sGsonWithExclude = builder.excludeFieldsWithoutExposeAnnotation().create();
        }
        return sGsonWithExclude;
    }

    /**
     * String.getBytes() without a charset encodes the JSON in the platform default charset.
     */
    public static byte[] getBytes (Object obj) {
        return getGson().toJson(obj).getBytes();
    }

    public static byte[] getBytesWithExcludes (Object obj) {
        return getGsonWithExclude().toJson(obj).getBytes();
    }

    /**
     * A new default Gson is built on each call, so none of the registered adapters apply to this
     * payload.
     */
    public static byte[] createChatAllocatorPayload (ChatAllocatorMessage message) {

        return new Gson().toJson(message).getBytes();
    }
}
