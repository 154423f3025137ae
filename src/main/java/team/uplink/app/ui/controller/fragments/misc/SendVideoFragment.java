/*
 * Shows a preview image of a video chosen for sending, taken from the file path given to
 * newInstance, and hands playback to the host activity when tapped. The path is restored from the
 * saved state after recreation and from the arguments otherwise, and onSaveInstanceState writes it
 * back under the same key. Playback itself happens in SendMediaActivity.showVideo, not in this
 * fragment.
 */
package team.uplink.app.ui.controller.fragments.misc;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.chrisbanes.photoview.PhotoView;

import team.uplink.app.GlideApp;
import team.uplink.app.R;
import team.uplink.app.ui.controller.activities.misc.SendMediaActivity;

public class SendVideoFragment extends Fragment
{

    private static final String FILEPATH = "FILEPATH";

    private String mFilepath;
    private int mPosition = 0;

    private ProgressDialog progressDialog;
    private VideoView myVideoView;
    private PhotoView mPhotoView;
    private MediaController mediaControls;

    public static SendVideoFragment newInstance(String filePath) {
        SendVideoFragment fragment = new SendVideoFragment();
        Bundle args = new Bundle(1);
        args.putString(FILEPATH, filePath);
        fragment.setArguments(args);
        return fragment;
    }

    public void onPageChanged()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The saved state wins over the arguments, so a recreated fragment keeps the path it
        // saved.
        if (savedInstanceState != null)
        {
            // Restore value of members from saved state
            mFilepath = savedInstanceState.getString(FILEPATH, null);
        }
        else
        {
            mFilepath = getArguments().getString(FILEPATH);
        }

        View view = inflater.inflate(R.layout.fragment_send_video, container, false);

        if (mFilepath != null)
        {
            ImageView imageView = view.findViewById(R.id.photo_view);
            // The cast means this fragment must be hosted by SendMediaActivity; any other host
            // throws ClassCastException on the first tap.
            imageView.setOnClickListener(v -> ((SendMediaActivity)getActivity()).showVideo(mFilepath));
            // Glide loads the video file as a still image into the same view, with both caches
            // disabled and no fade-in.
            GlideApp.with(this).load(mFilepath).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate().into(imageView);
        }

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Save the current state
        super.onSaveInstanceState(outState);
        outState.putString(FILEPATH, mFilepath);
    }
}
