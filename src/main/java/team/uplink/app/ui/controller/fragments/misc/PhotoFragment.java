/*
 * Shows one stored chat media message as a zoomable photo, found by the id given to newInstance.
 * onCreateView reads that id from the arguments and fetches the message from DbChatsManager. Glide
 * then loads the local copy into the PhotoView, or the server copy when no file exists at the
 * storage path. The id is also written to the saved state under a separate lowercase key.
 */
package team.uplink.app.ui.controller.fragments.misc;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;

import team.uplink.app.GlideApp;
import team.uplink.app.R;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;

public class PhotoFragment extends Fragment
{
    private static final String ID = "ID";

    private String mId; // When Activity recreates after rotation

    /**
     * The id travels in the arguments bundle, which the framework keeps across recreation, so a
     * fragment rebuilt after rotation still knows its message.
     */
    public static PhotoFragment newInstance(String id) {
        PhotoFragment fragment = new PhotoFragment();
        Bundle args = new Bundle(1);
        args.putString(ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The arguments name this page's message; a pager restores saved states by position,
        // which belong to another message once messages are added at the start
        mId = getArguments().getString(ID);

        MediaMessage message = null;
        View view = inflater.inflate(R.layout.activity_photo, container, false);

        if (mId != null)
        {
            // The cast requires the stored message for this id to be a MediaMessage; any other
            // message type throws ClassCastException here.
            message = (MediaMessage) DbChatsManager.getMessage(mId);

            PhotoView photoView = view.findViewById(R.id.photo_view);

            // Prefers the local file; only when nothing exists at the storage path does it fall
            // back to fetching by the message's media source and topic.
            if (MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(message, false)))
            {
                // Memory and disk caching are both skipped, so each load decodes the image afresh
                // from the file.
                GlideApp.with(this).load(MediaUtils.Storage.getMediaMessageStoragePath(message, false)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate().into(photoView);
            }
            else
            {
                // Both listener callbacks return false, which tells Glide the event is not
                // consumed, so the PhotoView still receives the image or the failure as usual.
                GlideApp.with(this).load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic())).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate().addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(photoView);
            }
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Save the current state
        super.onSaveInstanceState(outState);
        outState.putString("id", mId);
    }
}
