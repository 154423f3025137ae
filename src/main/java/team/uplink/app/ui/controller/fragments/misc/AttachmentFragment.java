/*
 * Shows one attachment, an image or a video, inside a single inflated layout, from a source id,
 * topic, media type and normal/non-normal flag passed through newInstance. onCreateView reads
 * those values from saved state when present, otherwise from the arguments, and then switches the
 * layout's views by type. Images come from the locally stored file when it exists and the flag is
 * set, otherwise from a remote URL with a placeholder. Videos show a still loaded from the remote
 * URL, and tapping it opens VideoActivity with the same values. onSaveInstanceState writes the
 * same keys back, so a recreated fragment rebuilds the same view.
 */
package team.uplink.app.ui.controller.fragments.misc;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.chrisbanes.photoview.PhotoView;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.ui.controller.activities.misc.VideoActivity;

public class AttachmentFragment extends Fragment {


    /**
     * These keys serve both the arguments written by newInstance and the state written by
     * onSaveInstanceState, so onCreateView reads either source the same way.
     */
    private static final String TOPIC = "TOPIC";
    private static final String SRC = "SRC";
    private static final String TYPE = "TYPE";
    private static final String IS_NORMAL = "IS_NORMAL";

    private String mTopic;
    private String mSrc;
    private MediaType mType;
    private BaseMedia mCurrentAttachment;
    /**
     * Both readers fall back to true when the key is absent; false sends images to the remote URL
     * even if a local copy exists, and adds boolean_flag to the video intent.
     */
    private boolean mIsNormal = true;


    public AttachmentFragment() {
        // required public constructor
    }


    /**
     * The type travels as a string and is turned into a MediaType by MediaType.fromString in
     * onCreateView; the Bundle is sized for exactly the four entries put here.
     */
    public static AttachmentFragment newInstance(String topic, String src, String type, boolean isNormal) {
        AttachmentFragment fragment = new AttachmentFragment();

        Bundle args = new Bundle(4);
        args.putString(TOPIC, topic);
        args.putString(SRC, src);
        args.putString(TYPE, type);
        args.putBoolean(IS_NORMAL, isNormal);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // parse arguments
        if (savedInstanceState != null) {
            // Saved state takes precedence over the arguments, so after recreation the values are
            // the ones onSaveInstanceState wrote.
            mTopic = savedInstanceState.getString(TOPIC, null);
            mSrc = savedInstanceState.getString(SRC, null);
            mType = MediaType.fromString(savedInstanceState.getString(TYPE, null));
            mIsNormal = savedInstanceState.getBoolean(IS_NORMAL, true);
        } else {
            // Requires arguments to be set, which newInstance does; a fragment built only with the
            // empty constructor has none here.
            mTopic = getArguments().getString(TOPIC);
            mSrc = getArguments().getString(SRC);
            mType = MediaType.fromString(getArguments().getString(TYPE, null));
            mIsNormal = getArguments().getBoolean(IS_NORMAL, true);
        }

        // inflate layout
        View view = inflater.inflate(R.layout.fragment_attachment, container, false);

        // With no source or a type fromString could not map, the inflated layout is returned with
        // whatever visibility it defines.
        if((mSrc != null) && (mType != null)) {
            PhotoView img = view.findViewById(R.id.photo_view);

            // Only IMAGE and VIDEO change the view; any other type leaves the layout as inflated.
            switch(mType) {
                case IMAGE:
                    view.findViewById(R.id.photo_view).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.video_icon).setVisibility(View.GONE);
                    view.findViewById(R.id.video_view).setVisibility(View.GONE);

                    // The local file is used only when it exists at the storage path and mIsNormal
                    // is true; with mIsNormal false the remote URL is loaded even if the file is
                    // stored.
                    if(MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(mType, mSrc)) && mIsNormal) {
                        // Scoping Glide to this fragment ties the request to the fragment's
                        // lifecycle, while the remote branches below use the application context.
                        GlideApp.with(this)
                            .load(MediaUtils.Storage.getStoragePath(mType, mSrc))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .dontAnimate()
                            .into(img);
                    } else {
                        // glide load image
                        GlideApp.with(MyApplication.Companion.getContext())
                            .load(MediaUtils.getNewsMediaGlideUrl(mSrc, mTopic))
                            .error(R.drawable.uplink_image_placeholder)
                            .placeholder(R.drawable.uplink_image_placeholder)
                            .skipMemoryCache(false)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .dontAnimate()
                            .into(img);
                    }
                    break;

                // The video case shows a still in video_view with video_icon over it; playback
                // itself happens in VideoActivity when the still is tapped.
                case VIDEO:
                    view.findViewById(R.id.photo_view).setVisibility(View.GONE);
                    view.findViewById(R.id.video_icon).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.video_view).setVisibility(View.VISIBLE);

                    // glide load media
                    GlideApp.with(MyApplication.Companion.getContext())
                        .load(MediaUtils.getNewsMediaGlideUrl(mSrc, mTopic))
                        .error(R.drawable.uplink_image_placeholder)
                        .placeholder(R.drawable.uplink_image_placeholder)
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .dontAnimate()
                        .into((ImageView) view.findViewById(R.id.video_view));

                    // setup video click listener
                    view.findViewById(R.id.video_view).setOnClickListener((clickedView) -> {
                        // The lambda reads the fields at click time, so it uses the values parsed
                        // in onCreateView.
                        final Intent videoIntent = new Intent(getActivity(), VideoActivity.class);
                        videoIntent.putExtra("media_src", mSrc);
                        videoIntent.putExtra("topic", mTopic);

                        // Normal videos are sent as the VIDEO message type; otherwise ATTACHMENT
                        // is sent, and boolean_flag, which inside this else branch always carries
                        // false.
                        if (mIsNormal) {
                            videoIntent.putExtra("type", MessageType.VIDEO.getValue());
                        } else {
                            videoIntent.putExtra("type", MessageType.ATTACHMENT.getValue());
                            videoIntent.putExtra("boolean_flag", mIsNormal);
                        }
                        getActivity().startActivity(videoIntent);
                    });
                default:
                    break;
            }
        }


        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // persist state
        outState.putString(TOPIC, mTopic);
        outState.putString(SRC, mSrc);
        // MediaType.getValue turns the enum back into the string form that MediaType.fromString
        // parses on restore, keeping the save and restore round trip symmetric.
        outState.putString(TYPE, MediaType.getValue(mType));
        outState.putBoolean(IS_NORMAL, mIsNormal);

    }

}
