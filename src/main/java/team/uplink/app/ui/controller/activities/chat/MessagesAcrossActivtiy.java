/*
 * Builds the per-message action sheet and the reactions sheet for chat screens, and provides click
 * listeners for media bubbles and reaction badges. showBottomDialog loads a message by id from the
 * chat database, works out which actions apply from the sender and the done-mark setting, and
 * wires each row to a helper that forwards, deletes, copies, marks done, opens a profile or
 * reports the sender. The inner listener classes are non-static, so they start activities and open
 * sheets through the enclosing activity. They get their message id and topic either from the
 * message passed in or from view tags. No message state is kept in fields: each action passes the
 * id along or looks the message up again.
 */
package team.uplink.app.ui.controller.activities.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.IOException;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.ReactionType;
import team.uplink.app.model.objects.enums.UserCrime;
import team.uplink.app.model.util.DataUtils;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.ui.UiSettings;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.misc.ChatPdfActivity;
import team.uplink.app.ui.controller.activities.misc.ForwardMessageActivity;
import team.uplink.app.ui.controller.activities.misc.PhotoActivity;
import team.uplink.app.ui.controller.activities.misc.VideoActivity;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;
import team.uplink.app.ui.controller.adapters.user.UserReactionsAdapter;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.WrapContentLinearLayoutManager;

public class MessagesAcrossActivtiy extends BaseActivity {

    /**
     * Nothing is shown if msgId no longer resolves in the chat database. Visibility is first
     * decided into local flags. Each row is then either given a click listener or set to GONE, so
     * the sheet only lists actions that apply to this message and user.
     */
    private void showBottomDialog(String msgId, String userId) {
        CommMessage msg = DbChatsManager.getMessage(msgId);
        if (msg != null) {
            // Copy is offered only for text messages, since copyToClipboard reads getText.
            boolean showCopy = msg.getType() == MessageType.TEXT;
            boolean showDelete, showReportInappropriate, showReportSpam, showProfile;
            boolean showMarkAsDone, showMarkAsDoneRemove;
            // With done marks enabled, exactly one of mark and unmark is offered, depending on
            // whether the current user already has a mark on the message. With them disabled, both
            // rows are hidden.
            if (MyUserManager.getInstance().areDoneMarksEnabled()) {
                if (isSelfMarked(msg.getDoneMarks())) {
                    showMarkAsDone = false;
                    showMarkAsDoneRemove = true;
                } else {
                    showMarkAsDone = true;
                    showMarkAsDoneRemove = false;
                }
            } else {
                showMarkAsDone = false;
                showMarkAsDoneRemove = false;
            }
            // For the sender's own message, delete may be offered, but reporting and opening a
            // profile are not. For anyone else's message, the reverse holds.
            if (MyUserManager.getInstance().isMyUserId(userId)) {
                // A message without a topic has no group type to look up, so delete stays hidden
                // for it.
                if (msg.getTopic() != null) {
                    GroupType groupType = GroupsHelper.getGroupType(msg.getTopic());
                    // own messages can be deleted in every group type
                    switch (groupType) {
                        case USER:
                        case ONE_ON_ONE:
                        // The default label means every GroupType sets showDelete, which Java
                        // needs before the flag is read below.
                        default:
                            showDelete = true;
                            break;
                    }
                } else {
                    showDelete = false;
                }
                showReportInappropriate = false;
                showReportSpam = false;
                showProfile = false;
            } else {
                showDelete = false;
                showReportInappropriate = true;
                showReportSpam = true;
                showProfile = true;
            }

            final BottomSheetDialog dialog = new BottomSheetDialog(this);
            dialog.setContentView(R.layout.message_bottom_sheet_dialog);
            View forward = dialog.findViewById(R.id.forward);
            forward.setOnClickListener(v -> {
                forwardMessage(msgId);
                dialog.dismiss();
            });
            View save = dialog.findViewById(R.id.save);
            // Save, retry and reload never appear in this sheet, whatever the message type.
            save.setVisibility(View.GONE);
            View reply = dialog.findViewById(R.id.reply);
            reply.setOnClickListener(v -> {
                dialog.dismiss();
            });
            View delete = dialog.findViewById(R.id.delete);
            if (showDelete) {
                delete.setOnClickListener(v -> {
                    showDeleteMessageDialog(msgId);
                    dialog.dismiss();
                });
            } else {
                delete.setVisibility(View.GONE);
            }
            View copy = dialog.findViewById(R.id.copy);
            if (showCopy) {
                copy.setOnClickListener(v -> {
                    copyToClipboard(msgId);
                    dialog.dismiss();
                });
            } else {
                copy.setVisibility(View.GONE);
            }
            View retry = dialog.findViewById(R.id.retry);
            retry.setVisibility(View.GONE);
            View reload = dialog.findViewById(R.id.reload);
            reload.setVisibility(View.GONE);
            View markAsDone = dialog.findViewById(R.id.mark_as_done);
            if (showMarkAsDone) {
                markAsDone.setOnClickListener(v -> {
                    // Marking passes true as the last argument and unmarking below passes false;
                    // the other arguments are left null in both.
                    ChatMessageManager.updateCommMessage(null, msgId,
                            null, true);
                    dialog.dismiss();
                });
            } else {
                markAsDone.setVisibility(View.GONE);
            }
            View markAsDoneRemove = dialog.findViewById(R.id.unmark_as_done);
            if (showMarkAsDoneRemove) {
                markAsDoneRemove.setOnClickListener(v -> {
                    ChatMessageManager.updateCommMessage(null, msgId,
                            null, false);
                    dialog.dismiss();
                });
            } else {
                markAsDoneRemove.setVisibility(View.GONE);
            }
            View userProfile = dialog.findViewById(R.id.user_profile);
            if (showProfile) {
                userProfile.setOnClickListener((v) -> {
                    showUserProfile(userId);
                    dialog.dismiss();
                });
            } else {
                userProfile.setVisibility(View.GONE);
            }
            View reportInappropiate = dialog.findViewById(R.id.report_user);
            if (showReportInappropriate) {
                reportInappropiate.setOnClickListener((v) -> {
                    // The message's topic is passed on as the realm of the report, taken from the
                    // msg loaded when the sheet opened.
                    reportUser(userId, msg.getTopic(), UserCrime.INAPPROPRIATE);
                    dialog.dismiss();
                });
            } else {
                reportInappropiate.setVisibility(View.GONE);
            }
            View reportSpam = dialog.findViewById(R.id.report_spam);
            if (showReportSpam) {
                reportSpam.setOnClickListener((v) -> {
                    reportUser(userId, msg.getTopic(), UserCrime.SPAM);
                    dialog.dismiss();
                });
            } else {
                reportSpam.setVisibility(View.GONE);
            }
            // Runs last, after all rows are configured, and always hides the reactions strip of
            // this layout.
            setBottomSheetReactions(dialog, msg);
            dialog.show();
        }
    }

    /**
     * The message must be a MediaMessage, or the cast throws ClassCastException.
     */
    private void onSaveClick(CommMessage commMessage, BottomSheetDialog dialog, View v) {
        saveMediaPublic((MediaMessage) commMessage);
        dialog.dismiss();
    }

    /**
     * Returns true at the first mark whose user id belongs to the current user; an empty list
     * gives false. The list itself must not be null.
     */
    private boolean isSelfMarked(List<DoneMark> doneMarks) {
        for (DoneMark doneMark : doneMarks) {
            if (MyUserManager.getInstance().isMyUserId(doneMark.getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks the message up again by id, so a message deleted since the sheet opened copies
     * nothing. It also does nothing if the text is null or the clipboard service is unavailable.
     * The toast appears only after the clip is actually set.
     */
    void copyToClipboard(String msgId) {
        CommMessage msg = DbChatsManager.getMessage(msgId);
        if (msg != null) {
            String text = msg.getText();
            if (text != null) {
                ClipboardManager clipboard =
                        (ClipboardManager) MyApplication.Companion.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("uplink message", text);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.copied_to_clipboard));
                }
            }
        }
    }

    /**
     * Only the id travels in the "id" extra, so the forward screen has to load the message itself.
     */
    private void forwardMessage(String msgId) {
        Intent intent = new Intent(this, ForwardMessageActivity.class);
        intent.putExtra("id", msgId);
        startActivity(intent);
    }

    /**
     * Copies the locally cached file to the path returned for the true flag of
     * getMediaMessageStoragePath. If the cached file is absent, nothing happens. An IOException is
     * printed and swallowed, so callers get no signal of failure.
     */
    private void saveMediaPublic(MediaMessage mediaMsg) {
        if (MediaUtils.fileExists(MediaUtils.getChatMessageGetUrl(mediaMsg.getMediaSrc(), mediaMsg.getTopic()))) {
            try {
                DataUtils.copyFile(MediaUtils.getChatMessageGetUrl(mediaMsg.getMediaSrc(), mediaMsg.getTopic()),
                        MediaUtils.Storage.getMediaMessageStoragePath(mediaMsg, true));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The message is deleted only on the positive button. Cancel, back or tapping outside (the
     * dialog is cancelable) leaves it untouched.
     */
    private void showDeleteMessageDialog(String msgId) {
        new MaterialDialog.Builder(this)
                .content(R.string.delete_message)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .cancelable(true)
                .onPositive((dialog, which) -> ChatMessageManager.deleteMessage(msgId))
                .show();
    }

    /**
     * The profile opens only for a user known to the local database. A null id or an unknown user
     * shows a user_not_found toast instead.
     */
    private void showUserProfile(String userId) {
        if (userId != null && DbManager.getInstance().getUser(userId) != null) {
            Intent intent = new Intent(this, UserProfileActivity.class);
            intent.putExtra("userId", userId);
            startActivity(intent);
        } else {
            Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
        }
    }

    /**
     * Uses the same guard as showUserProfile: a report is sent only for a locally known user,
     * otherwise the user_not_found toast is shown.
     */
    private void reportUser(String userId, String realm, UserCrime crime) {
        if (userId != null && DbManager.getInstance().getUser(userId) != null) {
            UserMessagesManager.reportUser(null, userId, realm, crime);
        } else {
            Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
        }
    }

    /**
     * The reactions container is hidden regardless of the message.
     */
    private void setBottomSheetReactions(BottomSheetDialog dialog, CommMessage msg) {
        View reactionsContainer = (View) dialog.findViewById(R.id.reactions);
        reactionsContainer.setVisibility(View.GONE);
    }

    /**
     * Lists the given users against the message's stored reactions. Tabs narrow the list by
     * reaction type. If the message cannot be found, no sheet opens.
     */
    protected void showReactionsDialog(String msgId, List<User> users) {
        CommMessage msg = DbChatsManager.getMessage(msgId);
        if (msg != null) {
            BottomSheetDialog sheet = new BottomSheetDialog(this);
            sheet.setContentView(R.layout.message_reactions_dialog);
            RecyclerView usersRv = (RecyclerView) sheet.findViewById(R.id.users_rv);

            UserReactionsAdapter adapter = new UserReactionsAdapter(null, users, msg.getReactions(), null);
            usersRv.setLayoutManager(new WrapContentLinearLayoutManager(
                    MyApplication.Companion.getContext()));
            // Removing the item animator makes filter changes swap the rows without change
            // animations.
            usersRv.setItemAnimator(null);
            usersRv.setAdapter(adapter);

            TabLayout tabLayout = (TabLayout) sheet.findViewById(R.id.tab_layout);
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Tab position picks the filter: 0 shows all (null type), 1 LOVE, 2 THUMB, 3
                    // CHECK. Any other position keeps the current filter, so this mapping depends
                    // on the tab order in the layout.
                    switch (tab.getPosition()) {
                        case 0:
                            adapter.updateType(null);
                            break;
                        case 1:
                            adapter.updateType(ReactionType.LOVE);
                            break;
                        case 2:
                            adapter.updateType(ReactionType.THUMB);
                            break;
                        case 3:
                            adapter.updateType(ReactionType.CHECK);
                            break;
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
            sheet.show();
        }
    }

    /**
     * Opens the viewer that fits a media message's type. A null message and types other than
     * IMAGE, VIDEO and FILE are ignored.
     */
    public class MediaClickListener {

        public void onClick(CommMessage commMessage) {
            if (commMessage != null) {
                switch (commMessage.getType()) {
                    case IMAGE:
                        MediaMessage imageMessage = (MediaMessage) commMessage;
                        // An image opens only if its local copy exists at the path returned for
                        // the false flag. If it does not, the tap does nothing. The viewer gets
                        // the id, media source, topic and type value as extras.
                        if (MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(imageMessage, false))) {
                            Intent photosIntent = new Intent(MessagesAcrossActivtiy.this, PhotoActivity.class);
                            photosIntent.putExtra("id", commMessage.getId());
                            photosIntent.putExtra("media_src", imageMessage.getMediaSrc());
                            photosIntent.putExtra("topic", commMessage.getTopic());
                            photosIntent.putExtra("type", commMessage.getType().getValue());
                            startActivity(photosIntent);
                        }
                        break;
                    case VIDEO:
                        MediaMessage videoMessage = (MediaMessage) commMessage;
                        // A video also needs DOWNLOADED status, so a file that is present but
                        // still downloading is not opened.
                        if (MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(videoMessage, false)) &&
                                videoMessage.getDownloadStatus() == MediaDownloadStatus.DOWNLOADED) {
                            Intent videoIntent = new Intent(MessagesAcrossActivtiy.this, VideoActivity.class);
                            videoIntent.putExtra("id", commMessage.getId());
                            videoIntent.putExtra("media_src", videoMessage.getMediaSrc());
                            videoIntent.putExtra("topic", commMessage.getTopic());
                            videoIntent.putExtra("type", commMessage.getType().getValue());
                            startActivity(videoIntent);
                        }
                        break;
                    case FILE:
                        MediaMessage fileMessage = (MediaMessage) commMessage;
                        // Only the four listed statuses open a file; any other status leaves the
                        // tap without effect.
                        switch (fileMessage.getDownloadStatus()) {
                            case DOWNLOADED:
                            case UPLOADED:
                            case UPLOADING:
                            case NOT_UPLOADED:
                                String ext = DataUtils.getMimeType(fileMessage.getMediaSrc());
                                // The MIME type is derived from the media source name. A file
                                // opens in the in-app PDF screen only when it is "application/pdf"
                                // and UiSettings.SHOW_PDF_IN_APP is on.
                                if (UiSettings.SHOW_PDF_IN_APP && ext.equalsIgnoreCase("application/pdf")) {
                                    Intent openPdf = new Intent(MessagesAcrossActivtiy.this, ChatPdfActivity.class);
                                    openPdf.putExtra("id", commMessage.getId());
                                    openPdf.putExtra("media_src", fileMessage.getMediaSrc());
                                    openPdf.putExtra("topic", commMessage.getTopic());
                                    startActivity(openPdf);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.setDataAndType(FileProvider.getUriForFile(MyApplication.Companion.getContext(),
                                            MyApplication.Companion.getContext()
                                                    .getApplicationContext().getPackageName() +
                                                    ".provider", new File(MediaUtils.Storage.getMediaMessageStoragePath(fileMessage, false))), "*/*");
                                    startActivity(intent);
                                }
                                break;
                        }
                        break;
                }
            }
        }
    }

    /**
     * The message id and topic come from view tags keyed by the tag_msg_id and tag_topic resource
     * ids, so the bound view must carry both.
     */
    public class OnReactionsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String msgId = (String) v.getTag(R.string.tag_msg_id);
            String realm = (String) v.getTag(R.string.tag_topic);

            // The realm is first tried as a group id. Failing that, it is treated as a peer chat:
            // the peer group is loaded, and its topic and owner are overwritten on the returned
            // object with the realm and the peer owner.
            Group group = null;
            group = DbManager.getInstance().getGroup(realm);
            if (group == null) {
                String topic = DbManager.getInstance().getPeerGroupId(realm);
                if (topic != null) {
                    group = DbManager.getInstance().getGroup(topic);
                    if (group != null) {
                        group.setTopic(realm);
                        group.setOwnerId(DbManager.getInstance().getPeerGroupOwner(realm));
                    }
                }
            }
            if (group != null) {
                // The owner is added to the member list when missing, so the dialog can list the
                // owner too. The contains check depends on User's equals.
                if (group.getOwnerId() != null) {
                    User owner = DbManager.getInstance().getUser(group.getOwnerId());
                    if (group != null && owner != null && (!group.getMembers().contains(owner))) {
                        group.addMember(owner);
                    }
                }
                // When no group resolves from the tag, no dialog is shown.
                showReactionsDialog(msgId, group.getMembers());
            }
        }
    }

    public class OnQuoteClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Here the message id comes from the view's plain tag rather than a keyed tag, and the
            // message is loaded by that id.
            String id = (String) v.getTag();
            CommMessage msg = DbChatsManager.getMessage(id);
        }
    }


}
