/*
 * Turns a failed MQTT reply into a short toast. The status code and the message type together pick
 * one string resource, which is resolved through the application context and shown over the given
 * view. A lost connection takes precedence over every message type. Otherwise the message type
 * picks the text, and for two types the status code refines it further. When no resource is
 * chosen, nothing is shown.
 */
package team.uplink.app.model.helper;

import android.view.View;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.helper.Toaster;

public class ErrorMessageHelper {

    /**
     * show error message if received MQTT message has an invalid status code
     * 
     * @param view that should be passed on
     * @param statusCode the status code of the MQTT message
     */
    public static void showErrorMessage(View view, StatusCode statusCode, MessageType messageType) {
        // -1 means no message was chosen. Android resource ids are positive, so the check before
        // the toast can tell a picked string from this sentinel.
        int messageId = -1;
        // The status code is checked first, so NO_CONNECTION gives the same no-internet text
        // whatever the message type was. For example, a failed CHANGE_PASSWORD without a
        // connection shows the connection text, not the password error.
        switch (statusCode) {
            case NO_CONNECTION:
                messageId = R.string.no_internet_connection;
                break;
            default:
                // Any other status falls through to the message type. This inner switch has no
                // default, so a message type not listed here leaves messageId at -1 and the user
                // sees no toast.
                switch (messageType) {
                    // Related request types share one string: both tag listings, the two image
                    // types, all four send types, the three news queries and the four opinion
                    // queries.
                    case MY_TAGS:
                    case ALL_TAGS:
                        messageId = R.string.tags_error;
                        break;
                    case CHANGE_PASSWORD:
                        messageId = R.string.change_password_error;
                        break;
                    case USERS:
                        messageId = R.string.get_users_error;
                        break;
                    case REPORT_USER:
                        messageId = R.string.report_user_error;
                        break;
                    case USER_PROFILE:
                        messageId = R.string.user_profile_error;
                        break;
                    case USER_IMAGE:
                    case GROUP_IMAGE:
                        messageId = R.string.profile_image_error;
                        break;
                    case CREATE_GROUP:
                        messageId = R.string.create_group_error;
                        break;
                    case DELETE_GROUP:
                        messageId = R.string.delete_group_error;
                        break;
                    case GROUPS:
                        messageId = R.string.get_group_error;
                        break;
                    case REMOVE_ME_FROM_GROUP:
                        messageId = R.string.remove_user_error;
                        break;
                    case CHAT_ALLOCATOR:
                        messageId = R.string.chat_allocator_error;
                        break;
                    case TEXT:
                    case IMAGE:
                    case VIDEO:
                    case FILE:
                        messageId = R.string.send_message_error;
                        break;
                    case GET_NEWS:
                    case QUERY_NEWS:
                    case SPECIFIC_NEWS:
                        messageId = R.string.get_news_error;
                        break;
                    case NEWS_LIKES:
                        messageId = R.string.news_likes_error;
                        break;
                    case MY_OPINIONS:
                    case OPINIONS:
                    case SPECIFIC_OPINIONS:
                    case QUERY_OPINIONS:
                        messageId = R.string.get_opinions_error;
                        break;
                    case OPINION_VOTE:
                        // Besides CONNECT, voting is the only type that looks at the status again.
                        // FORBIDDEN is shown as the voting-closed text, and any other status gets
                        // the generic voting failure.
                        switch (statusCode) {
                            case FORBIDDEN:
                                messageId = R.string.voting_already_closed;
                                break;
                            default:
                                messageId = R.string.voting_failed;
                        }
                        break;
                    case MY_PINBOARDS:
                        messageId = R.string.get_pinboards_error;
                        break;
                    case CREATE_SUGGESTION:
                        messageId = R.string.create_suggestion_error;
                        break;
                    case MY_SUGGESTIONS:
                        messageId = R.string.get_suggestions_error;
                        break;
                    case APPLICATIONS:
                        messageId = R.string.get_applications_error;
                        break;
                    case UPDATE_APPLICATION_STATE:
                        messageId = R.string.update_applications_error;
                        break;
                    case MY_FORMS:
                    case ALL_FORMS:
                        messageId = R.string.get_forms_error;
                        break;
                    case MY_FORM_REQUESTS:
                    case ALL_FORM_REQUESTS:
                        messageId = R.string.get_form_requests_error;
                        break;
                    case CREATE_FORM_REQUEST:
                        messageId = R.string.create_form_request_error;
                        break;
                    case UPDATE_FORM_REQUEST:
                        messageId = R.string.update_form_request_error;
                        break;
                    case GET_SITES:
                        messageId = R.string.get_sites_error;
                        break;
                    case CREATE_DATA:
                        messageId = R.string.file_upload_error;
                        break;
                    case DELETE_DATA:
                        messageId = R.string.file_delete_error;
                        break;
                    case CONNECT:
                        // For CONNECT, INVALID_PARAMS is reported as wrong login credentials.
                        // Every other status, such as FORBIDDEN, shows the general connection
                        // error.
                        switch (statusCode) {
                            case INVALID_PARAMS:
                                messageId = R.string.login_credentials_error;
                                break;
                            default:
                                messageId = R.string.connection_error;
                                break;
                        }
                        break;
                    // UNKNOWN gets an explicit generic text, unlike unlisted types, which stay
                    // silent.
                    case UNKNOWN:
                        messageId = R.string.unknown_error;
                        break;
                }
                break;
        }

        // Skips the -1 sentinel, since getString with an id that matches no resource throws.
        if (messageId >= 0) {
            // The text is resolved from the application context, and the view is only passed on to
            // Toaster unchanged.
            Toaster.showToastShort(view, MyApplication.Companion.getContext().getString(messageId));
        }
    }
}
