/*
 * Works out which response or message class a JSON object from the server represents, using the
 * type string in its top-level 'ty' member. deserialize fetches 'ty' through the checked get
 * helper. typeForName then maps the parsed MessageType to a concrete class covering tags, chat,
 * communication, news, opinions, tokens, users and groups, and the Gson context builds that class
 * from the same object. serialize simply delegates to the context, so outgoing values get Gson's
 * normal handling.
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
import team.uplink.app.mqtt.objects.messages.chat.BelchMessage;
import team.uplink.app.mqtt.objects.messages.chat.BurpMessage;
import team.uplink.app.mqtt.objects.messages.chat.ChatAllocatorResponse;
import team.uplink.app.mqtt.objects.messages.chat.RebelchMessage;
import team.uplink.app.mqtt.objects.messages.chat.ReburpMessage;
import team.uplink.app.mqtt.objects.messages.communication.AdminCommMessage;
import team.uplink.app.mqtt.objects.messages.communication.DataMessage;
import team.uplink.app.mqtt.objects.messages.communication.ImageMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;
import team.uplink.app.mqtt.objects.messages.communication.VideoMessage;
import team.uplink.app.mqtt.objects.messages.group.CreateGroupResponse;
import team.uplink.app.mqtt.objects.messages.group.DeleteGroupResponse;
import team.uplink.app.mqtt.objects.messages.group.GroupsResponse;
import team.uplink.app.mqtt.objects.messages.group.RemoveMeFromGroupResponse;
import team.uplink.app.mqtt.objects.messages.misc.BrokerSecretMessage;
import team.uplink.app.mqtt.objects.messages.misc.FCMTokenResponse;
import team.uplink.app.mqtt.objects.messages.misc.TokenResponseMessage;
import team.uplink.app.mqtt.objects.messages.news.NewsLikeResponse;
import team.uplink.app.mqtt.objects.messages.news.NewsLikesResponse;
import team.uplink.app.mqtt.objects.messages.news.NewsReadResponse;
import team.uplink.app.mqtt.objects.messages.news.NewsResponse;
import team.uplink.app.mqtt.objects.messages.news.QueryNewsResponse;
import team.uplink.app.mqtt.objects.messages.news.SpecificNewsResponse;
import team.uplink.app.mqtt.objects.messages.opinion.GetMyOpinionsResponse;
import team.uplink.app.mqtt.objects.messages.opinion.OpinionResultsResponse;
import team.uplink.app.mqtt.objects.messages.opinion.OpinionsResponse;
import team.uplink.app.mqtt.objects.messages.opinion.QueryOpinionsResponse;
import team.uplink.app.mqtt.objects.messages.opinion.SpecificOpinionsResponse;
import team.uplink.app.mqtt.objects.messages.opinion.VoteResponse;
import team.uplink.app.mqtt.objects.messages.tags.AllTagsResponse;
import team.uplink.app.mqtt.objects.messages.tags.MyTagsResponse;
import team.uplink.app.mqtt.objects.messages.user.ChangePasswordResponse;
import team.uplink.app.mqtt.objects.messages.user.ReportUserResponse;
import team.uplink.app.mqtt.objects.messages.user.UserProfileResponse;
import team.uplink.app.mqtt.objects.messages.user.UsersResponse;

/**
 * A class which manages the process of serializing and de-serialize the different types
 * of responses
 * thus fit into json object which reflects the server format
 */
public class GsonInterfaceAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T>  {

    @Override
    public final JsonElement serialize(final T src, final Type typeOfSrc, final JsonSerializationContext context) {
        // JsonSerializationContext.serialize(Object) works from src's runtime class, so the fields
        // of the concrete subtype are written.
        return context.serialize(src);
    }

    @Override
    public final T deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException {
        // Only JSON objects are accepted; an array or primitive fails this cast with
        // ClassCastException.
        JsonObject wrapper = (JsonObject) json;
        // A missing 'ty' raises JsonParseException with the message "no 'ty' member found in json
        // file."
        JsonElement typeName = get(wrapper, "ty");
        Type specificType = typeForName(typeName);
        // The whole object is handed on, type field included. If 'ty' parses to OPINION_VOTE, the
        // result is a VoteResponse built from all members; for TEXT, it is a TextMessage.
        return context.deserialize(wrapper, specificType);
    }

    private Type typeForName(final JsonElement typeElem) {
        // The communication types TEXT, IMAGE, VIDEO, FILE and ADMIN map to the message classes
        // themselves. CommMessageWrapperAdapter maps the same types to wrapper classes read from a
        // nested 'm.ty'.
        switch (MessageType.fromString(typeElem.getAsString())) {
            case MY_TAGS: return MyTagsResponse.class;
            case ALL_TAGS: return AllTagsResponse.class;
            case TEXT: return TextMessage.class;
            case IMAGE: return ImageMessage.class;
            case VIDEO: return VideoMessage.class;
            case FILE: return DataMessage.class;
            case ADMIN: return AdminCommMessage.class;
            case BURP: return BurpMessage.class;
            case REBURP: return ReburpMessage.class;
            case BELCH: return BelchMessage.class;
            case REBELCH: return RebelchMessage.class;
            // News, opinion, user and group response types follow, and each MessageType constant
            // here names exactly one class. A new response type needs a case in this switch, or it
            // falls to Object.class.
            case NEWS_READ: return NewsReadResponse.class;
            case NEWS_LIKE: return NewsLikeResponse.class;
            case GET_NEWS: return NewsResponse.class;
            case QUERY_NEWS: return QueryNewsResponse.class;
            case SPECIFIC_NEWS: return SpecificNewsResponse.class;
            case NEWS_LIKES: return NewsLikesResponse.class;
            case MY_OPINIONS: return GetMyOpinionsResponse.class;
            case OPINION_VOTE: return VoteResponse.class;
            case OPINIONS: return OpinionsResponse.class;
            case OPINION_RESULTS: return OpinionResultsResponse.class;
            case SPECIFIC_OPINIONS: return SpecificOpinionsResponse.class;
            case QUERY_OPINIONS: return QueryOpinionsResponse.class;
            case TOKEN: return TokenResponseMessage.class;
            case BROKER_SECRET: return BrokerSecretMessage.class;
            case CHANGE_PASSWORD: return ChangePasswordResponse.class;
            case USERS: return UsersResponse.class;
            case REPORT_USER: return ReportUserResponse.class;
            case USER_PROFILE: return UserProfileResponse.class;
            case CREATE_GROUP: return CreateGroupResponse.class;
            case DELETE_GROUP: return DeleteGroupResponse.class;
            case GROUPS: return GroupsResponse.class;
            case CHAT_ALLOCATOR: return ChatAllocatorResponse.class;
            case FCM_TOKEN: return FCMTokenResponse.class;
            case REMOVE_ME_FROM_GROUP: return RemoveMeFromGroupResponse.class;
            // UNKNOWN and any constant without a case both return Object.class. Gson then yields
            // its generic map, and the caller receives that in place of a typed response.
            case UNKNOWN: return Object.class;
            default: return Object.class;
        }
    }

    /**
     * Returns the named member or throws JsonParseException when it is absent. An explicit JSON
     * null comes back as JsonNull, which passes this check and then fails in getAsString.
     */
    private JsonElement get(final JsonObject wrapper, final String memberName) {
        final JsonElement elem = wrapper.get(memberName);
        if (elem == null) { throw new JsonParseException("no '" + memberName + "' member found in json file."); }
        return elem;
    }

}
