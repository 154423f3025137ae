/*
 * Holds an activity reference and twelve values so that a later run() hands them all to one method
 * on that activity, letting the call be passed anywhere a Runnable is accepted and run afterwards.
 */
package team.uplink.app.ui.controller.activities.user;

import com.google.gson.JsonObject;

import java.util.List;

import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.Gender;
import team.uplink.app.model.objects.enums.UserState;

public final class UserProfileActivity$$ExternalSyntheticLambda6 implements Runnable {
    /**
     * f$0 is the activity whose method run() calls, and f$1 through f$12 are that method's
     * arguments, stored in the order it takes them.
     */
    public final UserProfileActivity f$0;
    public final String f$1;
    public final Gender f$2;
    public final long f$3;
    public final String f$4;
    public final Tag f$5;
    public final Tag f$6;
    public final List f$7;
    public final long f$8;
    public final String f$9;
    public final String f$10;
    public final JsonObject f$11;
    public final UserState f$12;

    public UserProfileActivity$$ExternalSyntheticLambda6(UserProfileActivity userProfileActivity, String text, Gender gender, long number, String text2, Tag tag, Tag tag2, List list, long number2, String text3, String text4, JsonObject jsonObject, UserState userState) {
        this.f$0 = userProfileActivity;
        this.f$1 = text;
        this.f$2 = gender;
        this.f$3 = number;
        this.f$4 = text2;
        this.f$5 = tag;
        this.f$6 = tag2;
        this.f$7 = list;
        this.f$8 = number2;
        this.f$9 = text3;
        this.f$10 = text4;
        this.f$11 = jsonObject;
        this.f$12 = userState;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each run repeats the same call with the same stored values. The constructor stores the
        // list and JsonObject references as given, so later changes to those objects show up.
        this.f$0._lambda$handleUserProfile$1$team_uplink_app_ui_controller_activities_user_UserProfileActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12);
    }
}
