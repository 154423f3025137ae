package team.uplink.app.model.listeners;

/**
 * Told when the user clicks an item of a search result list; the id names the item.
 */
public interface SearchItemClickedListener {

    void onSearchItemClicked(String id);
}
