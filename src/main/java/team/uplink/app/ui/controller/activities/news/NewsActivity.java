/*
 * Shows one news item: its title, date, creator, text, headline image or video, attachments and
 * linked opinions or polls. The news is loaded from the local database by topic when a topic is
 * given, or parsed from a JSON extra otherwise. In that second case the inherited mIsNormalNews
 * flag is cleared, and the code then treats the news as not stored locally. Broadcast receivers
 * are registered in onResume and removed in onPause, and their handler callbacks post view changes
 * through runOnUiThread. The field mCurrentAttachment decides whether download progress and
 * file-stored callbacks belong to a pending attachment or to the headline video.
 */
package team.uplink.app.ui.controller.activities.news;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.NotificationReceiver;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.helper.DetectHtml;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.NewsHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.db.DbNewsManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.manager.messages.OpinionsManager;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.PollOption;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.model.util.DataUtils;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.FileStoredErrorReceiver;
import team.uplink.app.mqtt.bcreceiver.FileStoredReceiver;
import team.uplink.app.mqtt.bcreceiver.misc.DownloadProgressReceiver;
import team.uplink.app.mqtt.bcreceiver.news.NewsUpdatedReceiver;
import team.uplink.app.mqtt.bcreceiver.opinion.AlreadyVotedReceiver;
import team.uplink.app.mqtt.bcreceiver.opinion.SpecificOpinionsReceiver;
import team.uplink.app.mqtt.bcreceiver.opinion.VoteReceiver;
import team.uplink.app.mqtt.handler.FileStoredErrorHandler;
import team.uplink.app.mqtt.handler.FileStoredHandler;
import team.uplink.app.mqtt.handler.misc.DownloadProgressHandler;
import team.uplink.app.mqtt.handler.news.NewsLikedHandler;
import team.uplink.app.mqtt.handler.news.NewsUpdatedHandler;
import team.uplink.app.mqtt.handler.opinion.AlreadyVotedHandler;
import team.uplink.app.mqtt.handler.opinion.SpecificOpinionsHandler;
import team.uplink.app.mqtt.handler.opinion.VotesHandler;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.UiSettings;
import team.uplink.app.ui.controller.activities.misc.AttachmentsActivity;
import team.uplink.app.ui.controller.activities.misc.PdfActivity;
import team.uplink.app.ui.controller.activities.misc.PhotoActivity;
import team.uplink.app.ui.controller.activities.misc.VideoActivity;
import team.uplink.app.ui.controller.adapters.news.AttachmentsAdapter;
import team.uplink.app.ui.controller.adapters.opinion.OpinionsListAdapter;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.listener.AttachmentListener;

public class NewsActivity extends BaseNewsActivity implements NewsLikedHandler, NewsUpdatedHandler, AttachmentListener, FileStoredHandler, FileStoredErrorHandler, DownloadProgressHandler,
        SpecificOpinionsHandler, VotesHandler,AlreadyVotedHandler {

    /**
     * Progress bar over the headline video. It shows the value stored in mNews by
     * handleDownloadProgress.
     */
    private ProgressBar mProgressBar;
    private ImageView mImageView;
    /**
     * This is the only receiver whose bind method checks for an existing instance, so a second
     * bind without an unbind does not register it twice.
     */
    private DownloadProgressReceiver mDownloadProgressRcv;
    /**
     * Progress bar for the attachment download started by onAttachmentClicked. It is hidden again
     * by handleFileStoredMessage or handleFileStoredErrorMessage.
     */
    private ProgressBar mAttachmentPb;
    /**
     * Shown and hidden together with mAttachmentPb while an attachment download is pending.
     */
    private View mAttachmentPbInterceptor;

    private NewsUpdatedReceiver mNewsUpdatedRcv;
    private FileStoredReceiver mFileStoredReceiver;
    private FileStoredErrorReceiver mFileStoredErrorReceiver;
    private SpecificOpinionsReceiver mSpecificOpinionsRcv;
    private VoteReceiver mVoteReceiver;
    private AlreadyVotedReceiver mAlreadyVotedReceiver;
    /**
     * Null when the news arrived as JSON. showMedia uses it to decide whether follow-up screens
     * get a "topic" or a "json" extra.
     */
    private String mTopic;
    /**
     * Overlay on the headline image. updateVideo switches its icon between download and play and
     * toggles whether it can be clicked.
     */
    private View mPlayView;
    private ImageView mPlayIv;

    /**
     * Created in onCreate only when the news references opinions. Every opinion and vote handler
     * checks it for null, so these broadcasts are ignored otherwise.
     */
    private OpinionsListAdapter mOpinionsListAdapter;

    /**
     * Set while an attachment download is pending and cleared when it is stored or fails. While it
     * is null, progress and file-stored callbacks are applied to the headline video instead.
     */
    private BaseMedia mCurrentAttachment;

    /**
     * A fresh start reads topic and JSON from the intent extras, and a recreation reads them from
     * the bundle written by onSaveInstanceState. Only when a news object results are the views
     * filled and the opinions requested.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_news_item);

        String json = null;

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                this.mTopic = extras.getString("topic", null);
                json = extras.getString("json", null);
            }
        } else {
            this.mTopic = savedInstanceState.getString("topic", null);
            json = savedInstanceState.getString("json", null);
        }

        //Show the News
        if (this.mTopic == null) {
            // Gson returns null for a null JSON string, so a missing extra ends in the request
            // branch below. Clearing mIsNormalNews makes initNews reset the video status and makes
            // onAttachmentClicked always download.
            this.mNews = new GsonBuilder().create().fromJson(json, News.class);
            this.mIsNormalNews = false;
        } else {
            this.mNews = DbNewsManager.getNewsWithTopic(this.mTopic);
        }

        // Neither source produced a news item, so it is requested from the server by topic. None
        // of the views are initialized in this case.
        if (this.mNews == null) {
            List<String> topics = new ArrayList<>();
            topics.add(this.mTopic);
            NewsManager.getSpecificNews(null, topics);
        } else {
            // initNews runs first because it looks up mAttachmentPb and the media views that later
            // callbacks use.
            initNews();
            initAtachments();
            initSkittles();

            initAppBar();

            NestedScrollView nestedScrollView = findViewById(R.id.scroll);
            // Scrolling up shows the skittles and scrolling down hides them. Equal positions
            // change nothing, and the visibility checks avoid repeating an animation that is
            // already in place.
            nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                if (scrollY < oldScrollY) {
                    if (!mSkittlesView.areSkittlesVisible()) {
                        mSkittlesView.showSkittles();
                    }
                } else if (scrollY > oldScrollY) {
                    if (mSkittlesView.areSkittlesVisible()) {
                        mSkittlesView.hideSkittles();
                    }
                }
            });

            // Reports the news as read after 500 ms. The task runs on a Timer thread, so it checks
            // mNews again before sending.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mNews != null) {
                        NewsManager.sendNewsRead(null, mNews.getTopic());
                    }
                }
            }, 500);

            // Disabling nested scrolling lets the opinion list scroll with the outer
            // NestedScrollView. The adapter starts empty and is filled by handleSpecificOpinions
            // when the answer to getSpecificOpinions arrives.
            if (mNews.getOpinions() != null && mNews.getOpinions().size() > 0) {
                RecyclerView recyclerView = findViewById(R.id.opinions);
                ViewCompat.setNestedScrollingEnabled(recyclerView, false);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
                recyclerView.setLayoutManager(linearLayoutManager);
                // The OnDoubleOptInListener given here lets the adapter ask for a confirmation
                // dialog before a vote is sent.
                mOpinionsListAdapter = new OpinionsListAdapter(MyApplication.Companion.getContext(), false, false, new OnDoubleOptInListener());
                recyclerView.setAdapter(mOpinionsListAdapter);
                OpinionsManager.getSpecificOpinions(null, this.mNews.getOpinions());
            }
        }
    }

    /**
     * Fills the header views and chooses the media display. handleNewsUpdated calls it again after
     * an update, so it must stay safe to repeat on views that are already filled.
     */
    private void initNews() {
        TextView titleTv = findViewById(R.id.news_item_title_tv);
        TextView timeTv = findViewById(R.id.news_item_time_tv);
        TextView sourceTv = findViewById(R.id.news_item_source_tv);
        mPlayView = findViewById(R.id.news_item_video_icon);
        mPlayIv = findViewById(R.id.news_item_video_icon_iv);
        mProgressBar = findViewById(R.id.news_item_video_progressbar);
        mImageView = findViewById(R.id.news_item_image_iv);
        mImageView.setOnClickListener(new OnMediaClickedListener());

        titleTv.setText(mNews.getTitle());

        // A null text is shown as an empty string rather than passed on as null.
        if (mNews.getText() == null) {
            setText("");
        } else {
            setText(mNews.getText());
        }

        // The timestamp is interpreted as seconds, which is what
        // DateHelper.getDateFormattedFromSeconds takes.
        timeTv.setText(DateHelper.getDateFormattedFromSeconds(mNews.getTimestamp()));
        sourceTv.setText(mNews.getCreatorName());

        mAttachmentPb = findViewById(R.id.attachment_pb);
        mAttachmentPbInterceptor = findViewById(R.id.attachment_pb_interceptor);

        // show video or image or nothing
        if (mNews.getMedia() != null) {
            if (mNews.getMedia().getType() == MediaType.VIDEO) {
                // A JSON news item has no stored download state, so it always starts with the
                // download button.
                if (!mIsNormalNews) {
                    mNews.setMediaDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
                }

                updateVideo();
            } else {
                mImageView.setVisibility(View.VISIBLE);
                mPlayView.setVisibility(View.GONE);
                GlideApp.with(MyApplication.Companion.getContext())
                        .load(MediaUtils.getNewsMediaGlideUrl(mNews.getMedia().getSrc(), mNews.getTopic())).error(R.drawable.uplink_image_placeholder)
                        .placeholder(R.drawable.uplink_image_placeholder).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(mImageView);
            }
        } else {
            mImageView.setVisibility(View.GONE);
            mPlayView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the progress last stored in mNews. The null checks cover a callback that arrives
     * before initNews has bound the bar.
     */
    private void setVideoDownloadProgress() {
        if (mNews != null) {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(mNews.getDownloadProgress());
            }
        }
    }

    /**
     * Progress for the pending attachment is not stored on any object; it goes straight into
     * mAttachmentPb.
     */
    private void setAttachmentDownloadProgress(int progress) {
        if (mNews != null) {
            if (mAttachmentPb != null) {
                mAttachmentPb.setVisibility(View.VISIBLE);
                mAttachmentPb.setProgress(progress);
            }
        }
    }

    /**
     * Text that DetectHtml treats as HTML is styled by NewsHelper and loaded into the WebView with
     * a null base URL, and the TextView is hidden. Otherwise the TextView is shown with
     * mNews.getText() rather than the argument. Both calls from initNews pass that same text.
     */
    private void setText(String text) {
        TextView textTv = findViewById(R.id.news_item_text_tv);
        WebView webView = findViewById(R.id.news_item_webview);

        if (DetectHtml.isHtml(text)) {
            webView.setVisibility(View.VISIBLE);
            textTv.setVisibility(View.GONE);
            webView.loadDataWithBaseURL(null, NewsHelper.getStyledFont(text), "text/html", "utf-8", null);
        } else {
            webView.setVisibility(View.GONE);
            textTv.setVisibility(View.VISIBLE);
            if (mNews.getText() == null) {
                textTv.setText("");
            } else {
                textTv.setText(mNews.getText());
            }
        }
    }

    /**
     * Receivers are registered each time the screen becomes visible, so updates that arrive while
     * it is paused are not handled here. Cancelling NEWS_ID removes the news notification once a
     * news item is open.
     */
    @Override
    protected void onResume() {
        super.onResume();

        bindNewsUpdatedReceiver();
        bindFileStoredReceiver();
        bindFileStoredErrorReceiver();
        bindDownloadProgressReceiver();
        bindSpecificOpinionsReceiver();
        bindVoteReceiver();
        bindAlreadyVotedReceiver();

        NotificationManagerCompat.from(MyApplication.Companion.getContext()).cancel(NotificationReceiver.NEWS_ID);
    }

    @Override
    protected void onPause() {
        // All seven receivers are removed before super.onPause, mirroring the order used in
        // onResume.
        unbindNewsUpdatedReceiver();
        unbindFileStoredReceiver();
        unbindFileStoredErrorReceiver();
        unbindDownloadProgressReceiver();
        unbindSpecificOpinionsReceiver();
        unbindVoteReceiver();
        unbindAlreadyVotedReceiver();

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("topic", mTopic);
        if (mNews != null) {
            outState.putString("json", new GsonBuilder().create().toJson(mNews));
        }
    }

    /**
     * Runs after onCreate on recreation and reloads mNews from the same source. It only replaces
     * the object; it does not redraw the views.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        String topic = savedInstanceState.getString("topic");
        if (topic == null) {
            String json = savedInstanceState.getString("json", null);
            this.mNews = new GsonBuilder().create().fromJson(json, News.class);
        } else {
            this.mNews = DbNewsManager.getNewsWithTopic(topic);
        }
    }

    private void initAppBar() {
        Toolbar toolbar = findViewById(R.id.news_item_toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Attachments are shown in a vertical staggered grid with three columns. The adapter reports
     * taps back through this activity's AttachmentListener methods. An empty or null list hides
     * both the header and the grid.
     */
    private void initAtachments() {
        if (mNews != null && mNews.getAttachments() != null && mNews.getAttachments().size() > 0) {
            findViewById(R.id.attachments_header).setVisibility(View.VISIBLE);
            findViewById(R.id.attachments_rv).setVisibility(View.VISIBLE);
            RecyclerView ar = findViewById(R.id.attachments_rv);
            StaggeredGridLayoutManager lm = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
            lm.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
            ar.setLayoutManager(lm);
            ar.setItemAnimator(new DefaultItemAnimator());
            ar.setAdapter(new AttachmentsAdapter(mNews.getTopic(), mNews.getAttachments(), this));
        } else {
            findViewById(R.id.attachments_header).setVisibility(View.GONE);
            findViewById(R.id.attachments_rv).setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the headline video from mNews.getMediaDownloadStatus(). Statuses not handled in the
     * switch leave the views unchanged.
     */
    private void updateVideo() {
        if (mNews.getMedia() != null && mNews.getMedia().getType() == MediaType.VIDEO) {
            switch (mNews.getMediaDownloadStatus()) {
                case NOT_DOWNLOADED:
                case TRANSMISSION_FAILED:
                    // The preview image is fetched from the media source with "-preview.jpeg"
                    // appended, so a thumbnail appears before the video itself is downloaded.
                    GlideApp.with(MyApplication.Companion.getContext())
                            .load(MediaUtils.getNewsMediaGlideUrl(mNews.getMedia().getSrc() + "-preview.jpeg", mNews.getTopic())).error(R.drawable.uplink_image_placeholder)
                            .placeholder(R.drawable.uplink_image_placeholder).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(mImageView);
                    mProgressBar.setVisibility(View.GONE);
                    mPlayIv.setImageResource(R.drawable.ic_file_download);
                    mPlayView.setVisibility(View.VISIBLE);
                    mPlayView.setClickable(true);
                    // For normal news, the click first reloads the news from the database so it
                    // sees the current status. It starts a download only if the status is still
                    // not downloaded or failed, so repeated taps do not start a second download.
                    mPlayView.setOnClickListener(view -> {
                        if (mIsNormalNews) {
                            mNews = DbNewsManager.getNewsWithTopic(mNews.getTopic());
                        }
                        if (mNews != null && (mNews.getMediaDownloadStatus() == MediaDownloadStatus.TRANSMISSION_FAILED
                                || mNews.getMediaDownloadStatus() == MediaDownloadStatus.NOT_DOWNLOADED)) {
                            if (ContextCompat.checkSelfPermission(MyApplication.Companion.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED) {
                                // The status is set to DOWNLOADING and the views redrawn before
                                // the request is sent, so the download button disappears at once.
                                mNews.setMediaDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                                updateVideo();

                                MediaManager.getInstance().downloadMedia(mNews.getMedia().getSrc(), MessageType.NEWS_TEXT, mNews.getTopic(), false);
                            } else {
                                // Without storage permission nothing is downloaded; only a short
                                // message is shown.
                                Toaster.showToastShort(findViewById(android.R.id.content),
                                        MyApplication.Companion.getContext().getString(R.string.storage_permission_denied));
                            }
                        }
                    });
                    break;
                // While downloading, the overlay is hidden and the progress bar is shown.
                // setVideoDownloadProgress fills in the value.
                case DOWNLOADING:
                    mProgressBar.setVisibility(View.VISIBLE);
                    mPlayView.setVisibility(View.GONE);
                    GlideApp.with(MyApplication.Companion.getContext())
                            .load(MediaUtils.getNewsMediaGlideUrl(mNews.getMedia().getSrc() + "-preview.jpeg", mNews.getTopic())).error(R.drawable.uplink_image_placeholder)
                            .placeholder(R.drawable.uplink_image_placeholder).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(mImageView);
                    break;
                // Playback is started by OnMediaClickedListener on the image, so the overlay only
                // shows the play icon and is not clickable. The thumbnail is loaded from the
                // stored video file and falls back to the remote preview if that load fails.
                case DOWNLOADED:
                    mProgressBar.setVisibility(View.GONE);
                    mPlayIv.setImageResource(R.drawable.ic_play_arrow);
                    mPlayView.setVisibility(View.VISIBLE);
                    mPlayView.setClickable(false);
                    GlideApp.with(MyApplication.Companion.getContext())
                            .load(MediaUtils.Storage.getStoragePath(MessageType.VIDEO, this.mNews.getMedia().getSrc()))
                            .error(GlideApp.with(MyApplication.Companion.getContext())
                                    .load(MediaUtils.getNewsMediaGlideUrl(mNews.getMedia().getSrc() + "-preview.jpeg", mNews.getTopic())))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(mImageView);
                    break;
            }
        }
    }

    /**
     * Updates for other topics are ignored, and topics are compared without regard to case. Only
     * initNews is rerun, so attachments and opinions keep what onCreate built.
     */
    @Override
    public void handleNewsUpdated(News news) {
        if (news != null && news.getTopic() != null && this.mNews != null && news.getTopic().equalsIgnoreCase(this.mNews.getTopic())) {
            this.mNews = news;
            runOnUiThread(this::initNews);
        }
    }

    /**
     * With no pending attachment, the video is redrawn from the status held in mNews. Otherwise
     * the attachment takes the stored id as its source, is opened by showMedia, and the pending
     * slot is cleared.
     */
    @Override
    public void handleFileStoredMessage(String id, String topic) {
        runOnUiThread(() -> {
            if (mCurrentAttachment == null) {
                updateVideo();
            } else {
                mAttachmentPb.setVisibility(View.GONE);
                mAttachmentPbInterceptor.setVisibility(View.GONE);
                mAttachmentPb.setProgress(0);
                mCurrentAttachment.setSrc(id);
                showMedia(mCurrentAttachment);
                mCurrentAttachment = null;
            }
        });
    }

    /**
     * A failed store always ends the pending attachment and shows a generic error. The video
     * status in mNews is not changed here.
     */
    @Override
    public void handleFileStoredErrorMessage(String id, String topic) {
        runOnUiThread(() -> {
            mAttachmentPb.setVisibility(View.GONE);
            mAttachmentPbInterceptor.setVisibility(View.GONE);
            mCurrentAttachment = null;
            ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, MessageType.ATTACHMENT);
        });
    }

    /**
     * Progress is applied only when its parent equals the news topic. With no pending attachment
     * it counts as video progress: the status becomes DOWNLOADING, updateVideo hides the overlay,
     * and then the bar is set. For example, a progress of 40 puts 40 into mProgressBar.
     */
    @Override
    public void handleDownloadProgress(MessageType messageType, String parent, String id, int progress) {
        runOnUiThread(() -> {
            if (mNews != null && parent.equals(mNews.getTopic())) {
                if (mCurrentAttachment == null) {
                    mNews.setMediaDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                    mNews.setDownloadProgress(progress);
                    updateVideo();
                    setVideoDownloadProgress();
                } else {
                    setAttachmentDownloadProgress(progress);
                }
            }
        });
    }

    /**
     * Null or empty results are ignored. The first non-empty result reveals the separator and the
     * list, which stay hidden until then.
     */
    @Override
    public void handleSpecificOpinions(List<BaseOpinion> opinions) {
        if (opinions != null && opinions.size() > 0 && mOpinionsListAdapter != null) {
            runOnUiThread(() -> {
                findViewById(R.id.opinions_separator).setVisibility(View.VISIBLE);
                findViewById(R.id.opinions).setVisibility(View.VISIBLE);
                mOpinionsListAdapter.updateOpinions(opinions);
            });
        }
    }

    /**
     * Forwards new poll results for an opinion topic to the adapter on the UI thread.
     */
    @Override
    public void handleVote(final String topic, final List<PollOption> options) {
        if (mOpinionsListAdapter != null) {
            runOnUiThread(() -> mOpinionsListAdapter.updateVote(topic, options));
        }
    }

    @Override
    public void setVoted(String topic) {
        if (mOpinionsListAdapter != null) {
            runOnUiThread(() -> mOpinionsListAdapter.setVoted(topic));
        }
    }

    /**
     * This method is mainly important for the single-vote-scenario! It tells the
     * user that he already voted and gives him the ability to see the updated result.
     */
    @Override
    public void handleAlreadyVoted(String topic, int index) {
        // Without an opinions list, neither the adapter nor the toast is touched.
        if (mOpinionsListAdapter != null) {
            runOnUiThread(() -> mOpinionsListAdapter.setAlreadyVoted(topic, index));
            Toaster.showToastShort(findViewById(android.R.id.content),
                    MyApplication.Companion.getContext().getString(R.string.already_voted));
        }
    }

    /**
     * This method is mainly important for the multiple-vote-scenario! It tells the
     * user that he already voted and gives him the ability to see the updated result.
     */
    @Override
    public void handleAlreadyVoted(String topic, ArrayList<Integer> indices) {
        // Same as the single-index version, but it marks several selected indices.
        if (mOpinionsListAdapter != null) {
            runOnUiThread(() -> mOpinionsListAdapter.setAlreadyVoted(topic, indices));
            Toaster.showToastShort(findViewById(android.R.id.content),
                    MyApplication.Companion.getContext().getString(R.string.already_voted));
        }
    }

    /**
     * A new receiver is created on every bind, with this activity as its handler. The action name
     * carries the company prefix from MyCompanyManager. The high priority places this receiver
     * early among receivers of ordered broadcasts sent through OrderEnabledLocalBroadcastManager.
     */
    private void bindNewsUpdatedReceiver() {
        this.mNewsUpdatedRcv = new NewsUpdatedReceiver();
        this.mNewsUpdatedRcv.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "NEWS_UPDATED_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(this.mNewsUpdatedRcv, filter);
    }

    /**
     * Removes the handler, unregisters the receiver and clears the field, so a second unbind does
     * nothing. The other unbind methods follow the same pattern.
     */
    private void unbindNewsUpdatedReceiver() {
        if (this.mNewsUpdatedRcv != null) {
            this.mNewsUpdatedRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(this.mNewsUpdatedRcv);
            this.mNewsUpdatedRcv = null;
        }
    }

    private void bindFileStoredReceiver() {
        this.mFileStoredReceiver = new FileStoredReceiver();
        this.mFileStoredReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(this.mFileStoredReceiver, filter);
    }

    private void unbindFileStoredReceiver() {
        if (this.mFileStoredReceiver != null) {
            this.mFileStoredReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(this.mFileStoredReceiver);
            this.mFileStoredReceiver = null;
        }
    }

    private void bindFileStoredErrorReceiver() {
        this.mFileStoredErrorReceiver = new FileStoredErrorReceiver();
        this.mFileStoredErrorReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_ERROR_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(this.mFileStoredErrorReceiver, filter);
    }

    private void unbindFileStoredErrorReceiver() {
        if (this.mFileStoredErrorReceiver != null) {
            this.mFileStoredErrorReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(this.mFileStoredErrorReceiver);
            this.mFileStoredErrorReceiver = null;
        }
    }

    /**
     * Unlike the other receivers, this one gets no priority on its filter.
     */
    private void bindDownloadProgressReceiver() {
        if (this.mDownloadProgressRcv == null) {
            this.mDownloadProgressRcv = new DownloadProgressReceiver();
            this.mDownloadProgressRcv.registerHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(this.mDownloadProgressRcv,
                    new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_DOWNLOAD_PROGRESS_INTENT"));
        }
    }

    private void unbindDownloadProgressReceiver() {
        if (this.mDownloadProgressRcv != null) {
            this.mDownloadProgressRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(this.mDownloadProgressRcv);
            this.mDownloadProgressRcv = null;
        }
    }

    private void bindSpecificOpinionsReceiver() {
        this.mSpecificOpinionsRcv = new SpecificOpinionsReceiver();
        this.mSpecificOpinionsRcv.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "SPECIFIC_OPINIONS_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(this.mSpecificOpinionsRcv, filter);
    }

    private void unbindSpecificOpinionsReceiver() {
        if (this.mSpecificOpinionsRcv != null) {
            this.mSpecificOpinionsRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(this.mSpecificOpinionsRcv);
            this.mSpecificOpinionsRcv = null;
        }
    }

    private void bindVoteReceiver() {
        this.mVoteReceiver = new VoteReceiver();
        this.mVoteReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "OPINION_VOTE_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(this.mVoteReceiver, filter);
    }

    private void unbindVoteReceiver() {
        if (this.mVoteReceiver != null) {
            this.mVoteReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(this.mVoteReceiver);
            this.mVoteReceiver = null;
        }
    }

    private void bindAlreadyVotedReceiver() {
        this.mAlreadyVotedReceiver = new AlreadyVotedReceiver();
        this.mAlreadyVotedReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "OPINION_ALREADY_VOTED_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(this.mAlreadyVotedReceiver, filter);
    }

    private void unbindAlreadyVotedReceiver() {
        if (this.mAlreadyVotedReceiver != null) {
            this.mAlreadyVotedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(this.mAlreadyVotedReceiver);
            this.mAlreadyVotedReceiver = null;
        }
    }

    /**
     * Does nothing unless the stored file exists. The screen is chosen by the file type from the
     * media id: images and videos open their own viewers, PDFs open in-app when
     * UiSettings.SHOW_PDF_IN_APP is set, and anything else goes to an external app.
     */
    private void showMedia(BaseMedia mediaObject) {
        String path = MediaUtils.Storage.getStoragePath(mediaObject.getType(), mediaObject.getSrc());

        if (MediaUtils.fileExists(path)) {
            DataUtils.FileType fileType = DataUtils.getFileTypeFromId(mediaObject.getSrc());

            if (fileType == DataUtils.FileType.IMAGE) {
                Intent intent = new Intent(this, AttachmentsActivity.class);
                // A JSON news item cannot be reloaded by topic, so the whole news is passed along
                // as JSON. The VideoActivity branch below uses the same rule.
                if (this.mTopic == null) {
                    intent.putExtra("json", new GsonBuilder().create().toJson(this.mNews));
                } else {
                    intent.putExtra("topic", mNews.getTopic());
                }
                intent.putExtra("media_src", mediaObject.getSrc());
                startActivity(intent);
            } else if (fileType == DataUtils.FileType.VIDEO) {

                Intent intent = new Intent(this, VideoActivity.class);
                intent.putExtra("media_src", mediaObject.getSrc());
                if (this.mTopic == null) {
                    intent.putExtra("json", new GsonBuilder().create().toJson(this.mNews));
                } else {
                    intent.putExtra("topic", mNews.getTopic());
                }
                intent.putExtra("type", MessageType.NEWS_TEXT.getValue());
                startActivity(intent);

            } else if (UiSettings.SHOW_PDF_IN_APP && (DataUtils.getMimeType(mediaObject.getSrc()).equalsIgnoreCase("application/pdf"))) {
                Intent intent = new Intent(this, PdfActivity.class);
                intent.putExtra("id", mediaObject.getSrc());
                startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri uri = FileProvider.getUriForFile(MyApplication.Companion.getContext(), MyApplication.Companion.getContext().getApplicationContext().getPackageName() + ".provider",
                        new File(MediaUtils.Storage.getStoragePath(mediaObject.getType(), mediaObject.getSrc(), false)));
                String mimeType = DataUtils.getMimeType(mediaObject.getSrc());
                intent.setDataAndType(uri, mimeType != null ? mimeType : "*/*");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, MessageType.ATTACHMENT);
                }
            }
        }
    }

    /**
     * A normal news item with the file already stored opens at once. A JSON news item always
     * downloads the file, even if it is stored. There is one pending slot, so a second tap before
     * completion replaces mCurrentAttachment. The download finishes in handleFileStoredMessage or
     * handleFileStoredErrorMessage.
     */
    @Override
    public void onAttachmentClicked(BaseMedia mediaObj) {
        if (this.mIsNormalNews && MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(mediaObj.getType(), mediaObj.getSrc()))) {
            showMedia(mediaObj);
        } else {
            this.mCurrentAttachment = mediaObj;
            mAttachmentPb.setProgress(0);
            mAttachmentPb.setVisibility(View.VISIBLE);
            mAttachmentPbInterceptor.setVisibility(View.VISIBLE);

            MediaManager.getInstance().downloadMedia(mediaObj.getSrc(), mediaObj.getType(), this.mNews.getTopic());
        }
    }

    /**
     * A long press does the same as a tap and returns true to consume the event.
     */
    @Override
    public boolean onAttachmentLongClicked(BaseMedia file) {
        onAttachmentClicked(file);
        return true;
    }

    /**
     * Handles taps on the headline image and needs both the media and a topic. Images open
     * PhotoActivity. Videos open VideoActivity only once downloaded, and the news is reported as
     * read again. Other types do nothing.
     */
    public class OnMediaClickedListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (mNews.getMedia() != null && mNews.getTopic() != null) {
                switch (mNews.getMedia().getType()) {
                    case IMAGE:
                        Intent intent = new Intent(NewsActivity.this, PhotoActivity.class);
                        intent.putExtra("media_src", mNews.getMedia().getSrc());
                        intent.putExtra("topic", mNews.getTopic());
                        intent.putExtra("type", MessageType.NEWS_TEXT.getValue());
                        startActivity(intent);
                        break;
                    case VIDEO:
                        if (mNews.getMediaDownloadStatus() == MediaDownloadStatus.DOWNLOADED) {
                            intent = new Intent(NewsActivity.this, VideoActivity.class);
                            intent.putExtra("media_src", mNews.getMedia().getSrc());
                            intent.putExtra("topic", mNews.getTopic());
                            intent.putExtra("type", MessageType.NEWS_TEXT.getValue());
                            startActivity(intent);

                            NewsManager.sendNewsRead(null, mNews.getTopic());
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Asks for confirmation and shows the text of the chosen poll option. On Send, the vote is
     * stored locally and then sent to the server. Cancelling or dismissing the dialog sends
     * nothing.
     */
    private class OnDoubleOptInListener implements OpinionsListAdapter.DoubleOptInListener {

        @Override
        public void onDoubleOptInSelected(BaseOpinion opinion, int selectedPosition) {
            new MaterialDialog.Builder(NewsActivity.this)
                    .title(R.string.option_selected)
                    .content(String.format(
                            MyApplication.Companion.getContext().getString(R.string.option_selected_content),
                            opinion.getPollOptions().get(selectedPosition).getText()))
                    .positiveText(R.string.send).negativeText(android.R.string.cancel)
                    .cancelable(true)
                    .onPositive((dialog, which) -> {
                        DbManager.getInstance().insertVote(opinion.getTopic(), selectedPosition);
                        OpinionsManager.sendVote(null, opinion.getTopic(), selectedPosition);
                    })
                    .show();
        }
    }

}
