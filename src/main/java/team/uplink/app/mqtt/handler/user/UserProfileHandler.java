/*
 * Callback contract for a received user profile: each profile field arrives as its own argument,
 * with department and site as Tag values, extra fields as a raw Gson JsonObject, and a UserState.
 */
package team.uplink.app.mqtt.handler.user;

import com.google.gson.JsonObject;

import java.util.List;

import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.Gender;
import team.uplink.app.model.objects.enums.UserState;

/**
 * @desc handles message with user profile information
 */
public interface UserProfileHandler {

    void handleUserProfile(String userId, String name, Gender gender, long dateOfBirth,
                           String position, Tag department, Tag site, List<Tag> tags, long lastActive,
                           String phone, String mail, JsonObject customFields, UserState state);
}
