package team.uplink.app.ui.objects.views.richLinkPreview;

/**
 * Receives the result of {@link RichPreview#getPreview}, on the main thread. url and position are
 * the values given to getPreview.
 */
public interface ResponseListener {

    void onData(MetaData metaData, String url, int position);

    void onError(Exception e, int position);
}
