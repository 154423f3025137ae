/*
 * Plays the video of one stored chat media message, found by the id given to newInstance.
 * onCreateView fetches the message, attaches a MediaController and shows a cancelable progress
 * dialog. It then points the VideoView at the local file if one exists, or else at the server URL
 * with a Basic Authorization header. Once the player is prepared the dialog closes and playback
 * starts from mPosition, which is saved with the id and reused only for the same id.
 */
package team.uplink.app.ui.controller.fragments.misc;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import team.uplink.app.R;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;

public class VideoFragment extends Fragment
{

    private static final String ID = "ID";

    private String mId; // When Activity recreates after rotation
    private int mPosition = 0; // Position to set when Activity recreates after rotation

    private ProgressDialog progressDialog;
    private VideoView myVideoView;
    private PhotoView mPhotoView;
    private MediaController mediaControls;

    public static VideoFragment newInstance(String id) {
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle(1);
        args.putString(ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only acts while isVisible() holds, meaning the fragment is added with its view attached and
     * shown; before that the hint is just passed to the superclass.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);


        // Make sure that we are currently visible
        if (this.isVisible()) {
            // If we are becoming invisible, then...
            if (!isVisibleToUser)
            {
                myVideoView.pause();
            }

            // If we are becoming visible, then...
            if (isVisibleToUser)
            {
                myVideoView.start();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The arguments name this page's message; a pager restores saved states by position,
        // which belong to another message once messages are added at the start
        mId = getArguments().getString(ID);
        // The position is reused only when the saved id matches this page's id; with no saved
        // state, a null id or another message, playback restarts at 0. For example, saved id "a"
        // with Position 12000 restores 12000 for message "a" but gives 0 for message "b".
        if (savedInstanceState != null && mId != null && mId.equals(savedInstanceState.getString("id", null)))
        {
            // Restore value of members from saved state
            mPosition = savedInstanceState.getInt("Position");
        }
        else
        {
            mPosition = 0;
        }

        MediaMessage message = null;
        View view = inflater.inflate(R.layout.activity_video, container, false);

        if (mId != null)
        {
            message = (MediaMessage) DbChatsManager.getMessage(mId);

            // The controller is created at most once per fragment instance and reused if
            // onCreateView runs again.
            if (mediaControls == null)
            {
                // create an object of media controller class
                mediaControls = new MediaController(getActivity());
            }

            myVideoView = (VideoView) view.findViewById(R.id.video_view);

            progressDialog = new ProgressDialog(getActivity());
            // Set progressdialog message
            progressDialog.setMessage(getString(R.string.loading) + "...");
            // The dialog is dismissed on prepare, on a player error, on an exception below, or in
            // onDestroyView.
            progressDialog.setCancelable(true);
            // Show progressdialog
            progressDialog.show();

            try
            {
                myVideoView.setMediaController(mediaControls);

                if (MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(message, false)))
                {
                    myVideoView.setVideoURI(Uri.parse(MediaUtils.Storage.getMediaMessageStoragePath(message, false)));
                }
                else
                {
                    // Stream from the server with basic auth headers via the hidden setVideoURI(Uri, Map) overload
                    Method method = myVideoView.getClass().getMethod("setVideoURI", new Class[]{Uri.class, Map.class});
                    Map<String, String> headers = new HashMap<>(1);
                    // The header carries Basic credentials built by MediaUtils.getBase64AuthString
                    // for the request to the server URL.
                    headers.put("Authorization", "Basic " + MediaUtils.getBase64AuthString());
                    method.invoke(myVideoView, Uri.parse(MediaUtils.getChatMessageGetUrl(message.getMediaSrc(), message.getTopic())), headers);
                }



                myVideoView.requestFocus();
                myVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    // Close the progress dialog and play the video
                    @Override
                    public void onPrepared(MediaPlayer mp)
                    {
                        progressDialog.dismiss();
                        // Seeking before start resumes at the restored position, or at 0 for a new
                        // page.
                        myVideoView.seekTo(mPosition);
                        myVideoView.start();
                    }
                });
                myVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra)
                    {
                        progressDialog.dismiss();
                        // Returning false leaves the error unhandled, so VideoView's default error
                        // handling still runs after the dialog closes.
                        return false;
                    }
                });
            }
            catch (Exception e)
            {
                progressDialog.dismiss();
                Log.e("VideoFragment", "Failed to load video", e);
            }

        }

        return view;
    }

    public void onPageChanged()
    {

    }

    @Override
    public void onDestroyView()
    {
        // Closes a dialog still showing when the view is torn down mid-load, so it does not
        // outlive the fragment's view.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        super.onDestroyView();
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
        outState.putString("id", mId);
        // Records the playback position in milliseconds before pausing, so a recreated fragment
        // for the same id can seek back to it.
        outState.putInt("Position", myVideoView.getCurrentPosition());
        myVideoView.pause();
    }
}
