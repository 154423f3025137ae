package team.uplink.app.ui.objects.listener;

/**
 * Told by a messenger adapter when the newest message has been bound, i.e. the user sees it.
 */
public interface LatestMessageVisibleListener {

    void onLatestMessageVisible();
}
