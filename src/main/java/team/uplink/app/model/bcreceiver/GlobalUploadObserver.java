/*
 * Turns upload service callbacks into stored message changes and app broadcasts. Progress is
 * forwarded unchanged. Errors and successes are split by upload ID: an ID that NumbersHelper
 * reports as negative is treated as a chat message ID, and that stored message is loaded, marked,
 * saved through DbChatsManager and then broadcast. Other IDs are broadcast as plain file uploads
 * or as a generic error. The two completion callbacks do nothing.
 */
package team.uplink.app.model.bcreceiver;

import android.content.Context;

import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.exceptions.UserCancelledUploadException;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.request.RequestObserverDelegate;

import team.uplink.app.model.helper.NumbersHelper;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;

public class GlobalUploadObserver implements RequestObserverDelegate {
    @Override
    public void onProgress(Context context, UploadInfo uploadInfo) {
        // The upload ID and percent go straight to MessageBroadcaster, without looking up any
        // stored message.
        MessageBroadcaster.broadcastFileUploadProgress(uploadInfo.getUploadId(), uploadInfo.getProgressPercent());
    }

    @Override
    public void onError(Context context, UploadInfo uploadInfo, Throwable exception) {
        // The cancellation check runs first, so a cancelled upload is handled here whatever its ID
        // and never reaches the negative-ID branch below.
        if(exception instanceof UserCancelledUploadException){
            //handle upload cancellation by user
            CommMessage message = DbChatsManager.getMessage(uploadInfo.getUploadId());
            if(message != null){
                // Only IMAGE, VIDEO and FILE messages are cast to MediaMessage and marked
                // TRANSMISSION_FAILED. A message of any other type is still saved and broadcast,
                // but with its status unchanged.
                switch(message.getType()){
                    case IMAGE:
                        ((MediaMessage)message).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                        break;
                    case VIDEO:
                        ((MediaMessage)message).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                        break;
                    case FILE:
                        ((MediaMessage)message).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                        break;
                }
                DbChatsManager.insertMessage(message);
                // Unlike the error branches, cancellation sends a message status change rather
                // than an upload error. The message ID is passed as both ID arguments and false as
                // the last argument.
                MessageBroadcaster.broadcastMessageStatusChanged(message.getTopic(), message.getId(), message.getId(), false);
            }
        }else if(NumbersHelper.isNegativeNumber(uploadInfo.getUploadId())){
            //Errors with IDs below 0 signal that the upload request was actually for a message.
            CommMessage message = DbChatsManager.getMessage(uploadInfo.getUploadId());
            if(message != null){
                switch(message.getType()){
                    case IMAGE:
                        ((MediaMessage)message).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                        break;
                    case VIDEO:
                        ((MediaMessage)message).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                        break;
                    case FILE:
                        ((MediaMessage)message).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                        break;
                }
                DbChatsManager.insertMessage(message);
                // Only the message's topic and ID are broadcast as the upload error.
                MessageBroadcaster.broadcastFileUploadError(message.getTopic(), message.getId());
            }
        }else{
            //TODO: specifying MessageType.IMAGE is not entirely true! Find a way to make this more accurate.
            //This error does not involve a message hence we can just go ahead and apply the information.
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.IMAGE);
        }
    }

    @Override
    public void onSuccess(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
        if(NumbersHelper.isNegativeNumber(uploadInfo.getUploadId())){
            // Only an HTTP 200 response completes the delivery. Any other code, such as 201 or
            // 204, takes the failure path and marks the message failed.
            if(serverResponse.getCode() == 200){
                ChatMessageManager.mediaDeliveryComplete(uploadInfo.getUploadId());
            }else{
                //Upload was not accepted by the server, so the message is marked as failed and an error is broadcast.
                CommMessage message = DbChatsManager.getMessage(uploadInfo.getUploadId());
                if(message != null){
                    switch(message.getType()){
                        case IMAGE:
                            ((MediaMessage)message).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                            break;
                        case VIDEO:
                            ((MediaMessage)message).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                            break;
                        case FILE:
                            ((MediaMessage)message).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                            break;
                    }
                    DbChatsManager.insertMessage(message);
                    MessageBroadcaster.broadcastFileUploadError(message.getTopic(), message.getId());
                }
            }
        }else{
            // Non-message uploads report only their upload ID here; the other two arguments are
            // passed as null.
            MessageBroadcaster.broadcastFileUploaded(uploadInfo.getUploadId(), null, null);
        }
    }

    /**
     * Completion needs no work here, because every state change happens in onSuccess and onError.
     */
    @Override
    public void onCompleted(Context context, UploadInfo uploadInfo) {

    }

    @Override
    public void onCompletedWhileNotObserving() {

    }
}
