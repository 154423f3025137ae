package team.uplink.app.ui.objects.listener;

/**
 * Told when the user clicks the thumbnail at the given position.
 */
public interface ThumbnailListener {

    void onThumbnailClicked(int position);
}
