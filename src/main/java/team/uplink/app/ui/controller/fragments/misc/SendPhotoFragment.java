/*
 * Shows a local image chosen for sending as a zoomable photo. The file path comes from the
 * newInstance arguments on first creation and from the saved state after recreation, and
 * onSaveInstanceState stores it back under the same key.
 */
package team.uplink.app.ui.controller.fragments.misc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.chrisbanes.photoview.PhotoView;

import team.uplink.app.GlideApp;
import team.uplink.app.R;

public class SendPhotoFragment extends Fragment
{
    private static final String FILEPATH = "FILEPATH";

    private String mFilepath;

    public static SendPhotoFragment newInstance(String filePath) {
        SendPhotoFragment fragment = new SendPhotoFragment();
        Bundle args = new Bundle(1);
        args.putString(FILEPATH, filePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Restoring from the saved state first means the path written by onSaveInstanceState is
        // used once the fragment has been recreated.
        if (savedInstanceState != null)
        {
            // Restore value of members from saved state
            mFilepath = savedInstanceState.getString(FILEPATH, null);
        }
        else
        {
            mFilepath = getArguments().getString(FILEPATH);
        }

        View view = inflater.inflate(R.layout.activity_photo, container, false);

        if (mFilepath != null)
        {
            PhotoView photoView = view.findViewById(R.id.photo_view);
            // Glide reads the file directly with memory and disk caching disabled and no
            // transition animation; a null path leaves the PhotoView empty.
            GlideApp.with(this).load(mFilepath).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate().into(photoView);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Save the current state
        super.onSaveInstanceState(outState);
        outState.putString(FILEPATH, mFilepath);
    }
}
