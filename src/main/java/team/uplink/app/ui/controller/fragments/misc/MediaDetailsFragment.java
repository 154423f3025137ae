/*
 * Shows the detail media of a board message and its attachments, and opens a viewer for whatever
 * item the user taps. The media list and the attachment grid both come from the host
 * BoardMessagingActivity, while the topic, message type and a JSON copy of the news come from the
 * arguments or the saved state. Tapping an attachment opens it at once when its file is stored
 * locally. Otherwise the attachment is kept in mCurrentAttachment, a progress overlay is shown and
 * a download is requested; handleFileStored later opens it, or handleFileStoredError clears it.
 * While the fragment is resumed, a news-updated receiver is registered, and updates for the same
 * topic are passed to the media adapter.
 */
package team.uplink.app.ui.controller.fragments.misc;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.model.util.DataUtils;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.news.NewsUpdatedReceiver;
import team.uplink.app.mqtt.handler.news.NewsUpdatedHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.ui.UiSettings;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.activities.misc.AttachmentsActivity;
import team.uplink.app.ui.controller.activities.misc.PdfActivity;
import team.uplink.app.ui.controller.activities.misc.PhotoActivity;
import team.uplink.app.ui.controller.activities.misc.VideoActivity;
import team.uplink.app.ui.controller.adapters.news.AttachmentsAdapter;
import team.uplink.app.ui.controller.adapters.opinion.MediaDetailsAdapter;
import team.uplink.app.ui.objects.listener.AttachmentListener;

public class MediaDetailsFragment extends Fragment implements View.OnClickListener, NewsUpdatedHandler, AttachmentListener {

    /**
     * These keys serve both the arguments and the saved state; TYPE holds the MessageType as an
     * int and JSON holds the Gson-serialized News.
     */
    private static final String TYPE = "TYPE";
    private static final String TOPIC = "TOPIC";
    private static final String JSON = "JSON";

    private String mTopic;
    /**
     * Decoded from JSON in onCreateView and may stay null; when set it is passed on as JSON to
     * AttachmentsActivity and is the source of OnVideoClickedListener's video.
     */
    private News mNews;
    private MessageType mType;

    /**
     * The progress bar and its interceptor are always shown and hidden together, while a download
     * for mCurrentAttachment is pending.
     */
    private View mAttachmentPb;
    private View mAttachmentPbInterceptor;
    private MediaDetailsAdapter mAdapter;
    private NewsUpdatedReceiver mNewsUpdatedRcv;
    /**
     * Non-null only between a tap on an attachment that is not yet stored and the following
     * handleFileStored or handleFileStoredError call, both of which reset it.
     */
    private BaseMedia mCurrentAttachment;

    public MediaDetailsFragment() {
        // required public constructor
    }

    /**
     * The News is serialized to a JSON string with Gson so it fits in the Bundle; onCreateView and
     * onSaveInstanceState use the same encoding.
     */
    public static MediaDetailsFragment newInstance(MessageType type, String topic, News news) {
        MediaDetailsFragment fragment = new MediaDetailsFragment();
        Bundle args = new Bundle(3);
        args.putInt(TYPE, type.getValue());
        args.putString(TOPIC, topic);
        args.putString(JSON, new GsonBuilder().create().toJson(news));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // parse arguments
        String json = null;
        // Saved state takes precedence over the arguments, so a recreated fragment uses what
        // onSaveInstanceState stored.
        if (savedInstanceState != null) {
            mTopic = savedInstanceState.getString(TOPIC, null);
            // A missing key yields -1, which goes through MessageType.fromInteger like any other
            // value.
            mType = MessageType.fromInteger(savedInstanceState.getInt(TYPE, -1));
            json = savedInstanceState.getString(JSON, null);
        } else {
            mTopic = getArguments().getString(TOPIC);
            mType = MessageType.fromInteger(getArguments().getInt(TYPE, -1));
            json = getArguments().getString(JSON, null);
        }

        // attempt to reconstruct news
        if(json != null) {
            // When no JSON is stored, including a saved state written while mNews was null, mNews
            // stays null and the click handlers fall back to passing the topic.
            mNews = new GsonBuilder().create().fromJson(json, News.class);
        }

        // inflate layout
        View view = inflater.inflate(R.layout.fragment_media_details, container, false);

        RecyclerView mediaRv = view.findViewById(R.id.opinion_details_media_rv);
        // The scroll listener pauses Glide loading during vertical scrolling; see
        // MyScrollListener.
        mediaRv.addOnScrollListener(new MyScrollListener());
        mediaRv.setNestedScrollingEnabled(false);
        mediaRv.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Collect media items
        List<BaseMedia> mediaItems = new ArrayList<>();
        // The host must be a BoardMessagingActivity, and the list holds at most its single media
        // item; with none the list is hidden and the adapter gets an empty list.
        if(((BoardMessagingActivity) getActivity()).getMedia() == null) {
            mediaRv.setVisibility(View.GONE);
        } else {
            mediaRv.setVisibility(View.VISIBLE);
            mediaItems.add(((BoardMessagingActivity) getActivity()).getMedia());
        }

        // Create Adapter
        mAdapter = new MediaDetailsAdapter(mediaItems, mTopic, new OnMediaClickedListener(), new OnVideoClickedListener());
        // The adapter receives the topic and both inner listeners, so taps on its items are
        // handled in OnMediaClickedListener and OnVideoClickedListener.
        mediaRv.setAdapter(mAdapter);

        // These views must be looked up before any attachment click, because the click and
        // download callbacks toggle them.
        mAttachmentPb = view.findViewById(R.id.progress_bar);
        mAttachmentPbInterceptor = view.findViewById(R.id.progress_bar_interceptor);

        setupAttachments(view);

        return view;
    }

    // lifecycle methods

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered only while the fragment is resumed and paired with the unbind
        // in onPause, so no news updates reach the adapter in the background.
        bindNewsUpdatedReceiver();
    }

    @Override
    public void onPause() {

        // Unbinding before super.onPause stops news updates before the rest of the pause runs.
        unbindNewsUpdatedReceiver();

        super.onPause();
    }


    // setup

    private void setupAttachments(View view) {
        // The grid is built from the activity's news, not from mNews, and shows only when that
        // news has at least one attachment; otherwise the header and list are hidden.
        News news = ((BoardMessagingActivity) getActivity()).getNews();
        if((news != null) && (news.getAttachments() != null) && (news.getAttachments().size() > 0)) {
            view.findViewById(R.id.attachments_header).setVisibility(View.VISIBLE);
            view.findViewById(R.id.attachments_rv).setVisibility(View.VISIBLE);

            RecyclerView recyclerView = view.findViewById(R.id.attachments_rv);
            recyclerView.setNestedScrollingEnabled(false);

            // A vertical staggered grid with three columns; moving items between spans lets the
            // layout fill gaps left by items of different heights.
            StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
            layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
            recyclerView.setLayoutManager(layoutManager);

            recyclerView.setItemAnimator(new DefaultItemAnimator());

            // Passing this fragment as the listener routes taps to onAttachmentClicked and long
            // presses to onAttachmentLongClicked.
            recyclerView.setAdapter(new AttachmentsAdapter(news.getTopic(), news.getAttachments(), this));

        } else {
            view.findViewById(R.id.attachments_header).setVisibility(View.GONE);
            view.findViewById(R.id.attachments_rv).setVisibility(View.GONE);
        }
    }

    @Override
    public void handleNewsUpdated(News news) {
        // Updates for other topics are ignored; the adapter update is posted to the UI thread,
        // because RecyclerView adapter changes must happen on the main thread.
        if(mTopic.equals(news.getTopic())) {
            getActivity().runOnUiThread(() -> mAdapter.update(news));
        }
    }

    private void bindNewsUpdatedReceiver(){
        // A new receiver is created on each resume, so the old one must already be released by
        // onPause.
        mNewsUpdatedRcv = new NewsUpdatedReceiver();
        mNewsUpdatedRcv.registerHandler(this);

        // Set priority so we get the message before everyone else
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "NEWS_UPDATED_INTENT");
        // The filter's action is the company prefix followed by NEWS_UPDATED_INTENT, so only
        // broadcasts built with the same prefix match.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mNewsUpdatedRcv, filter);
    }

    private void unbindNewsUpdatedReceiver(){
        // The null check and the reset to null make a second unbind a no-op.
        if (mNewsUpdatedRcv != null) {
            mNewsUpdatedRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mNewsUpdatedRcv);
            mNewsUpdatedRcv = null;
        }
    }


    // methods

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onAttachmentClicked(BaseMedia media) {
        // Images and videos open at once without any check for a stored file; only FILE checks
        // local storage and may start a download.
        switch (media.getType()) {
            case IMAGE: {
                final Intent activityIntent = new Intent(getActivity(), AttachmentsActivity.class);
                // The full news goes to AttachmentsActivity as JSON when it is available,
                // otherwise only the topic.
                if(mNews == null) {
                    activityIntent.putExtra("topic", mTopic);
                } else {
                    activityIntent.putExtra("json", new GsonBuilder().create().toJson(mNews));
                }
                activityIntent.putExtra("media_src", media.getSrc());
                startActivity(activityIntent);
                break;
            }
            case VIDEO: {
                final Intent videoIntent = new Intent(getActivity(), VideoActivity.class);
                videoIntent.putExtra("media_src", media.getSrc());
                videoIntent.putExtra("topic", mTopic);
                // Videos opened from attachments are always tagged NEWS_TEXT, whatever mType is.
                videoIntent.putExtra("type", MessageType.NEWS_TEXT.getValue());
                startActivity(videoIntent);
                break;
            }
            case FILE:

                // handle file
                if(MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(media.getType(), media.getSrc()))) {
                    // The viewer is chosen from the file type derived from the source id, so a
                    // FILE attachment can still open in the image or video viewer.
                    DataUtils.FileType fileType = DataUtils.getFileTypeFromId(media.getSrc());
                    if (fileType == DataUtils.FileType.IMAGE) {
                        final Intent attachmentIntent = new Intent(getActivity(), AttachmentsActivity.class);
                        if(mNews == null) {
                            attachmentIntent.putExtra("topic", mTopic);
                        } else {
                            attachmentIntent.putExtra("json", new GsonBuilder().create().toJson(mNews));
                        }
                        attachmentIntent.putExtra("media_src", media.getSrc());
                        startActivity(attachmentIntent);
                    } else if (fileType == DataUtils.FileType.VIDEO) {
                        final Intent videoIntent = new Intent(getActivity(), VideoActivity.class);
                        videoIntent.putExtra("media_src", media.getSrc());
                        videoIntent.putExtra("topic", mTopic);
                        videoIntent.putExtra("type", MessageType.NEWS_TEXT.getValue());
                        startActivity(videoIntent);
                    } else if(UiSettings.SHOW_PDF_IN_APP && DataUtils.getMimeType(media.getSrc()).equalsIgnoreCase("application/pdf")) {
                        // The in-app PDF viewer is used only when UiSettings.SHOW_PDF_IN_APP is on
                        // and the MIME type derived from the id is application/pdf; otherwise the
                        // file falls through to an external app.
                        Intent pdfIntent = new Intent(getActivity(), PdfActivity.class);
                        pdfIntent.putExtra("id", media.getSrc());
                        startActivity(pdfIntent);
                    } else {
                        final Intent fileIntent = new Intent(Intent.ACTION_VIEW);
                        fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The FileProvider authority is the package name plus .provider, and it
                        // must match the provider declared for the app, or getUriForFile fails.
                        fileIntent.setDataAndType(FileProvider.getUriForFile(MyApplication.Companion.getContext(), MyApplication.Companion.getContext().getApplicationContext().getPackageName() + ".provider", new File(MediaUtils.Storage.getStoragePath(media.getType(), media.getSrc()))), "*/*");
                        getActivity().startActivity(fileIntent);
                    }

                } else {
                    // The attachment is remembered before the download starts, so handleFileStored
                    // knows which item to open; the interceptor is shown along with the progress
                    // bar.
                    mCurrentAttachment = media;
                    mAttachmentPb.setVisibility(View.VISIBLE);
                    mAttachmentPbInterceptor.setVisibility(View.VISIBLE);
                    MediaManager.getInstance().downloadMedia(media.getSrc(), media.getType(), mTopic);
                }


                break;
            // Other media types are ignored on tap.
            default:
        }
    }

    @Override
    public boolean onAttachmentLongClicked(BaseMedia media) {
        // IMAGE, VIDEO and FILE all share the FILE logic here, so a long press on an image or
        // video also checks local storage and may start a download instead of opening at once.
        switch (media.getType()) {
            case IMAGE:
            case VIDEO:
            case FILE:

                // handle file
                if(MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(media.getType(), media.getSrc()))) {
                    DataUtils.FileType fileType = DataUtils.getFileTypeFromId(media.getSrc());
                    if (fileType == DataUtils.FileType.IMAGE) {
                        final Intent attachmentIntent = new Intent(getActivity(), AttachmentsActivity.class);
                        if(mNews == null) {
                            attachmentIntent.putExtra("topic", mTopic);
                        } else {
                            attachmentIntent.putExtra("json", new GsonBuilder().create().toJson(mNews));
                        }
                        attachmentIntent.putExtra("media_src", media.getSrc());
                        startActivity(attachmentIntent);
                    } else if (fileType == DataUtils.FileType.VIDEO) {
                        final Intent videoIntent = new Intent(getActivity(), VideoActivity.class);
                        videoIntent.putExtra("media_src", media.getSrc());
                        videoIntent.putExtra("topic", mTopic);
                        videoIntent.putExtra("type", MessageType.NEWS_TEXT.getValue());
                        startActivity(videoIntent);
                    } else if(UiSettings.SHOW_PDF_IN_APP && DataUtils.getMimeType(media.getSrc()).equalsIgnoreCase("application/pdf")) {
                        Intent pdfIntent = new Intent(getActivity(), PdfActivity.class);
                        pdfIntent.putExtra("id", media.getSrc());
                        startActivity(pdfIntent);
                    } else {
                        final Intent fileIntent = new Intent(Intent.ACTION_VIEW);
                        fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        fileIntent.setDataAndType(FileProvider.getUriForFile(MyApplication.Companion.getContext(), MyApplication.Companion.getContext().getApplicationContext().getPackageName() + ".provider", new File(MediaUtils.Storage.getStoragePath(media.getType(), media.getSrc()))), "*/*");
                        startActivity(fileIntent);
                    }

                } else {
                    mCurrentAttachment = media;
                    mAttachmentPb.setVisibility(View.VISIBLE);
                    mAttachmentPbInterceptor.setVisibility(View.VISIBLE);
                    MediaManager.getInstance().downloadMedia(media.getSrc(), media.getType(), mTopic);
                }


                break;

            default:
        }
        // The long press is always reported as handled, even for types that do nothing.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // persist state
        outState.putString(TOPIC, mTopic);
        // mType must be non-null at this point; it was set in onCreateView from
        // MessageType.fromInteger.
        outState.putInt(TYPE, mType.getValue());
        // JSON is written only when mNews exists, which matches the null check on restore.
        if (mNews != null) {
            outState.putString(JSON, new GsonBuilder().create().toJson(mNews));
        }

    }

    /**
     * Acts only when a download was started from a tap in this fragment; otherwise the call is
     * ignored and the progress views stay as they are.
     */
    public void handleFileStored(String id, String filePath) {
        if(mCurrentAttachment != null) {
            mAttachmentPb.setVisibility(View.GONE);
            mAttachmentPbInterceptor.setVisibility(View.GONE);

            // The file type comes from the stored id passed in, while the later path lookup uses
            // mCurrentAttachment's media type together with that id.
            DataUtils.FileType fileType = DataUtils.getFileTypeFromId(id);
            if(fileType == DataUtils.FileType.IMAGE){
                final Intent activityIntent = new Intent(getActivity(), AttachmentsActivity.class);
                // This path always passes the topic, never the serialized news, to
                // AttachmentsActivity.
                activityIntent.putExtra("topic", mTopic);
                activityIntent.putExtra("media_src", mCurrentAttachment.getSrc());
                startActivity(activityIntent);
            } else if (fileType == DataUtils.FileType.VIDEO) {
                final Intent videoIntent = new Intent(getActivity(), VideoActivity.class);
                videoIntent.putExtra("media_src", mCurrentAttachment.getSrc());
                videoIntent.putExtra("topic", mTopic);
                videoIntent.putExtra("type", MessageType.NEWS_TEXT.getValue());
                startActivity(videoIntent);
            } else if(UiSettings.SHOW_PDF_IN_APP && DataUtils.getMimeType(id).equalsIgnoreCase("application/pdf")) {
                Intent pdfIntent = new Intent(getActivity(), PdfActivity.class);
                pdfIntent.putExtra("id", id);
                pdfIntent.putExtra("topic", mTopic);
                // Unlike the click handlers, the PDF intent here also carries the topic and the
                // ATTACHMENT message type.
                pdfIntent.putExtra("type", MessageType.ATTACHMENT.getValue());
                getActivity().startActivity(pdfIntent);
            } else {
                final Intent fileIntent = new Intent(Intent.ACTION_VIEW);
                fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                fileIntent.setDataAndType(FileProvider.getUriForFile(MyApplication.Companion.getContext(), MyApplication.Companion.getContext().getApplicationContext().getPackageName() + ".provider", new File(MediaUtils.Storage.getStoragePath(mCurrentAttachment.getType(), id))), "*/*");
                getActivity().startActivity(fileIntent);
            }

            // Clearing the pending attachment makes a repeated callback for the same download do
            // nothing.
            mCurrentAttachment = null;
        }
    }

    /**
     * Resets the pending state and hides both progress views, so the user can tap again to retry.
     */
    public void handleFileStoredError() {
        mCurrentAttachment = null;
        mAttachmentPb.setVisibility(View.GONE);
        mAttachmentPbInterceptor.setVisibility(View.GONE);
    }

    public class OnMediaClickedListener{

        /**
         * The message type comes from the topic prefix: t/n maps to NEWS_TEXT and t/o maps to
         * OPINIONS, and any other prefix leaves it null.
         */
        public void onMediaClicked(BaseMedia media, String topic){
            MessageType type = null;
            if(topic != null) {
                if (topic.startsWith("t/n")) {
                    type = MessageType.NEWS_TEXT;
                } else if (topic.startsWith("t/o")) {
                    type = MessageType.OPINIONS;
                }
            }
            // Nothing happens without both media and topic; images open in PhotoActivity and
            // videos in VideoActivity, with the topic given by the adapter rather than mTopic.
            if(media != null && topic != null) {
                switch (media.getType()) {
                    case IMAGE:
                        final Intent activityIntent = new Intent(getActivity(), PhotoActivity.class);
                        activityIntent.putExtra("media_src", media.getSrc());
                        activityIntent.putExtra("topic", topic);
                        // type.getValue() needs a non-null type, so the topic reaching this point
                        // must carry one of the two prefixes above.
                        activityIntent.putExtra("type", type.getValue());
                        getActivity().startActivity(activityIntent);
                        break;
                    case VIDEO:
                        final Intent videoIntent = new Intent(getActivity(), VideoActivity.class);
                        videoIntent.putExtra("media_src", media.getSrc());
                        videoIntent.putExtra("topic", topic);
                        videoIntent.putExtra("type", type.getValue());
                        getActivity().startActivity(videoIntent);
                        break;
                    default:
                }
            }
        }
    }
    /**
     * The view's tag only has to be present; the video that opens is always mNews's media with its
     * own topic, so nothing happens while mNews is null.
     */
    public class OnVideoClickedListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            String id = (String) v.getTag();
            if(id != null && mNews != null) {
                final Intent videoIntent = new Intent(getActivity(), VideoActivity.class);
                videoIntent.putExtra("media_src", mNews.getMedia().getSrc());
                videoIntent.putExtra("topic", mNews.getTopic());
                videoIntent.putExtra("type", MessageType.NEWS_TEXT.getValue());
                getActivity().startActivity(videoIntent);
            }
        }
    }

    /**
     * Pauses image loading with the application-context Glide manager while the list scrolls
     * vertically, and resumes it when scrolling stops.
     */
    public class MyScrollListener extends RecyclerView.OnScrollListener{
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Pause Glide requests while scrolling vertically
            if(Math.abs(dy) > 0){
                // Any nonzero vertical delta pauses loading, for example dy = -3 when scrolling
                // up; a scroll event with dy = 0, such as a purely horizontal one, resumes it.
                GlideApp.with(MyApplication.Companion.getContext()).pauseRequests();
            }else{
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            //  When scroll is stopped, we resume all Glide requests.
            if (newState == RecyclerView.SCROLL_STATE_IDLE){
                // The idle state always resumes requests, so loading restarts even if the last
                // onScrolled call had paused them.
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
        }
    }
}
