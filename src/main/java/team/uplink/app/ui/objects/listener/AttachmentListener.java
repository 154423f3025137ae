package team.uplink.app.ui.objects.listener;

import team.uplink.app.model.objects.media.BaseMedia;

/**
 * Told when the user clicks or long-clicks an attachment.
 */
public interface AttachmentListener {

    void onAttachmentClicked(BaseMedia media);

    /**
     * @return true if the long click was consumed
     */
    boolean onAttachmentLongClicked(BaseMedia media);
}
