package team.uplink.app.model.listeners;

/**
 * Told whether an opinion being created has enough options filled in to be sent.
 */
public interface EnoughOptionsListener {

    void onEnoughOptionsChanged(boolean enoughOptions);
}
