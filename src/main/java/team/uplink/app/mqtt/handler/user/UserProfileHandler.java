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

    void handleUserProfile(String userId, String email, Gender gender, long userBirthdate,
                           String phone, Tag primaryTag, Tag secondatyTag, List<Tag> tagList, long tagTimeout,
                           String imgProfileUrl, String bioSummary, JsonObject extras, UserState userState);
}
