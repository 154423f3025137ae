/*
 * Displays one news item whose body is a PDF file stored on the device. onCreateView looks up the
 * News by the ID from its arguments. If the file is already at its storage path it renders it at
 * once; otherwise it asks MediaManager to download it. While the fragment is started, two
 * broadcast receivers pass file-stored and file-stored-error events to the handler methods. Those
 * handlers filter by the news topic and, on the UI thread, either render the PDF or show an error
 * and hide the progress bar. Bottom skittles toggle the like state, which is persisted and sent,
 * and open the board chat.
 */
package team.uplink.app.ui.controller.fragments.news;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

import java.io.File;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.db.DbNewsManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.FileStoredErrorReceiver;
import team.uplink.app.mqtt.bcreceiver.FileStoredReceiver;
import team.uplink.app.mqtt.handler.FileStoredErrorHandler;
import team.uplink.app.mqtt.handler.FileStoredHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.activities.news.NewsPagerActivity;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesItem;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesView;

/**
 * {@link Fragment} subclass.
 * Use the {@link PdfNewsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PdfNewsFragment
        extends Fragment
        implements OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener,
        FileStoredHandler, FileStoredErrorHandler {

    private static final String TAG = PdfNewsFragment.class.getSimpleName();

    /**
     * Argument key under which newInstance stores the news ID and onCreateView reads it back.
     */
    private static final String NEWS_ID = "NEWS_ID";

    /**
     * Indices passed to each BottomSkittlesItem and compared with the clicked view's tag in
     * OnSkittleClickListener, so the two values must stay distinct.
     */
    private static final int SKITTLE_LIKE_INDEX = 0;
    private static final int SKITTLE_CHAT_INDEX = 1;


    //
    // Fields
    //

    private View mView;
    private PDFView mPdfView;
    private ProgressBar mProgressBar;
    private BottomSkittlesView mSkittlesView;

    /**
     * Last page reported by onPageChanged. showPdf opens at this page, so re-rendering after a
     * file-stored broadcast keeps the reader's place; 0 is the first page.
     */
    private int mPageNumber = 0;

    /**
     * Stays null when no stored news matches the ID; then the skittles and app bar are not set up,
     * and both broadcast handlers ignore every event.
     */
    private News mNews;

    /**
     * Created in onStart and set back to null in onStop; null means the receiver is not
     * registered.
     */
    private FileStoredReceiver mFileStoredReceiver;
    private FileStoredErrorReceiver mFileStoredErrorReceiver;
    private ErrorMessageReceiver mErrorRcv;


    public PdfNewsFragment() {
        // Required empty public constructor
    }

    /**
     * Uses a factory method to provide an instance of this fragment with the requested post in the arguments.
     *
     * @param newsId News ID parameter.
     * @return A new instance of fragment PdfNewsFragment.
     */
    public static PdfNewsFragment newInstance(final String newsId) {

        final PdfNewsFragment fragment = new PdfNewsFragment();
        final Bundle args = new Bundle(1);
        args.putString(NEWS_ID, newsId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Expects arguments set by newInstance; a fragment built with the bare constructor has
        // none, and this call then throws.
        final String newsId = getArguments().getString(NEWS_ID);
        mNews = DbNewsManager.getNewsWithTopic(newsId);

        // Inflate the layout for this fragment
        this.mView = inflater.inflate(R.layout.fragment_news_pdf_item, container, false);

        final TextView titleTv = (TextView) mView.findViewById(R.id.news_item_title_tv);
        mPdfView = (PDFView) mView.findViewById(R.id.pdfView);
        mProgressBar = (ProgressBar) mView.findViewById(R.id.progress_bar);

        if(mNews != null) {

            titleTv.setText(mNews.getTitle());
            // Spinner stays visible until loadComplete or the file-stored error handler hides it.
            mProgressBar.setVisibility(View.VISIBLE);

            // The news text is passed to the storage path as the file name; if that file exists it
            // is rendered directly, with no download.
            if(MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(MessageType.FILE, mNews.getText()))){
                showPdf();
            } else {
                // The download finishes asynchronously. Its outcome is picked up by
                // handleFileStoredMessage or handleFileStoredErrorMessage through the receivers
                // bound in onStart, matched on this topic.
                MediaManager.getInstance()
                        .downloadMedia(mNews.getText(), MessageType.NEWS_PDF,
                                mNews.getTopic(), false);
            }


            // Both helpers read mNews or its views, so they run only when the news was found.
            initSkittles();
            initAppBar();
        }

        //send msg-news-read
        NewsManager.sendNewsRead(null, newsId);

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Receivers live only between onStart and onStop, so broadcasts are handled only while the
        // fragment is started.
        bindFileStoredReceiver();
        bindFileStoredErrorReceiver();
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop, mirroring the order of registration in onStart.
        unbindFileStoredReceiver();
        unbindFileStoredErrorReceiver();
        super.onStop();
    }

    /**
     * Bind FileStored receiver
     */
    private void bindFileStoredReceiver() {

        // A fresh receiver is made on each start. The handler is attached before registration, so
        // a broadcast arriving right after registration already reaches this fragment.
        mFileStoredReceiver = new FileStoredReceiver();
        mFileStoredReceiver.registerHandler(this);

        // The action is the company prefix plus a fixed suffix and must match what the sender
        // uses. The filter gets priority 1000 for ordering among receivers of the same action.
        IntentFilter storeFilter = new IntentFilter(
                MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_INTENT");
        storeFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mFileStoredReceiver, storeFilter);
    }

    /**
     * Unbind FileStored receiver
     */
    private void unbindFileStoredReceiver() {

        // The null check makes unbinding a no-op when the receiver was never bound; nulling the
        // field afterwards prevents a second unregister.
        if (mFileStoredReceiver != null) {
            mFileStoredReceiver.unregisterHandler(this);

            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mFileStoredReceiver);
            mFileStoredReceiver = null;
        }
    }

    /**
     * Bind FileStoreError receiver
     */
    private void bindFileStoredErrorReceiver() {

        // Same pattern as bindFileStoredReceiver, for the error action.
        mFileStoredErrorReceiver = new FileStoredErrorReceiver();
        mFileStoredErrorReceiver.registerHandler(this);

        IntentFilter errorFilter = new IntentFilter(
                MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_ERROR_INTENT");
        errorFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mFileStoredErrorReceiver, errorFilter);
    }

    /**
     * Unbind FileStoreError receiver
     */
    private void unbindFileStoredErrorReceiver() {

        // No-op when not bound; the field is cleared after unregistering.
        if (mFileStoredErrorReceiver != null) {
            mFileStoredErrorReceiver.unregisterHandler(this);

            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mFileStoredErrorReceiver);
            mFileStoredErrorReceiver = null;
        }
    }


    /**
     * Builds a new load from the stored file each time it is called. It opens at mPageNumber,
     * scrolls vertically with 10 units of spacing between pages, and uses this fragment as
     * page-change, load and page-error listener. It touches views, so callers off the main thread
     * post it to the UI thread.
     */
    private void showPdf() {
        mPdfView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey_light));
        mPdfView.fromFile((new File(MediaUtils.Storage.getStoragePath(MessageType.FILE, mNews.getText()))))
                .defaultPage(mPageNumber)
                .onPageChange(this)
                .swipeHorizontal(false)
                .enableAnnotationRendering(true)
                .enableAntialiasing(true)
                .onLoad(this)
                .scrollHandle(new DefaultScrollHandle(getActivity()))
                .spacing(10)
                .onPageError(this)
                .load();
    }

    /**
     * Init news skittles.
     */
    private void initSkittles() {

        // Requires mNews to be non-null. The like item starts accent-coloured when liked and grey
        // otherwise, the same colours the click toggle switches between; the chat item is always
        // accent.
        mSkittlesView = (BottomSkittlesView) mView.findViewById(R.id.news_item_skittles_view);
        mSkittlesView.setSkittlesOnStartVisible(true);
        mSkittlesView.addOnClickListener(new OnSkittleClickListener());

        if(mNews.isLike()) {
            mSkittlesView.addSkittleView(new BottomSkittlesItem(getContext(), CommunityMaterial.Icon2.cmd_thumb_up, R.color.white,
                    R.color.accent, SKITTLE_LIKE_INDEX));
        } else {
            mSkittlesView.addSkittleView(new BottomSkittlesItem(getContext(), CommunityMaterial.Icon2.cmd_thumb_up, R.color.white,
                    R.color.grey, SKITTLE_LIKE_INDEX));
        }

        mSkittlesView.addSkittleView(new BottomSkittlesItem(getContext(), FontAwesome.Icon.faw_comments, R.color.white,
                R.color.accent, SKITTLE_CHAT_INDEX));
    }

    /**
     * Init appBar.
     */
    private void initAppBar() {

        // The cast requires the host to be a NewsPagerActivity; any other host throws
        // ClassCastException.
        final Toolbar toolbar = (Toolbar) mView.findViewById(R.id.news_item_toolbar);
        ((NewsPagerActivity) getActivity()).setSupportActionBar(toolbar);
    }

    @Override
    public void handleFileStoredMessage(String filename, String origin) {

        // Acts only on broadcasts whose origin equals this news topic. The filename argument is
        // ignored, and the file's presence is checked again at the storage path before rendering.
        if (mNews != null && mNews.getTopic().equals(origin)) {

            if(MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(MessageType.FILE, mNews.getText()))){
                // Rendering changes views, so it is posted to the activity's UI thread rather than
                // run on the thread that called the handler.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPdf();
                    }
                });
            }
        }
    }

    @Override
    public void handleFileStoredErrorMessage(final String filename, String origin) {

        if (mNews != null && mNews.getTopic().equals(origin)) {

            // On a failed store for this topic, shows a generic error and hides the spinner,
            // leaving the PDF area empty.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ErrorMessageHelper.showErrorMessage(getActivity().findViewById(android.R.id.content),
                            StatusCode.UNKNOWN_ERROR,
                            MessageType.NEWS_PDF);

                    mProgressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        // Remembers the current page so a later showPdf reopens there.
        mPageNumber = page;
    }

    @Override
    public void loadComplete(int nbPages) {

        // Hides the spinner once the document is loaded; the page count is not used.
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPageError(int page, Throwable t) {

        // A single page failing to render shows the same generic error; the spinner is not touched
        // here.
        ErrorMessageHelper.showErrorMessage(getActivity().findViewById(android.R.id.content),
                StatusCode.UNKNOWN_ERROR,
                MessageType.NEWS_PDF);
    }

    /**
     * On skittle click listener.
     */
    public class OnSkittleClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The clicked view's tag must hold an Integer matching one of the skittle indices; any
            // other value falls through the switch with no action.
            int clickedIndex = (int) view.getTag();

            switch (clickedIndex) {
                case SKITTLE_LIKE_INDEX: {
                    // Toggles the like: the flag is flipped, the news is saved through insertNews,
                    // the new state is sent, and the item is recoloured. For example, a liked item
                    // becomes unliked, sends false and turns grey.
                    if(mNews.isLike()) {
                        mNews.setLike(false);
                        DbNewsManager.insertNews(mNews, false);
                        NewsManager.sendNewsLike(null, mNews.getTopic(), false);
                        mSkittlesView.setCustomColors(R.color.white, R.color.grey, SKITTLE_LIKE_INDEX);
                    } else {
                        mNews.setLike(true);
                        DbNewsManager.insertNews(mNews, false);
                        NewsManager.sendNewsLike(null, mNews.getTopic(), true);
                        mSkittlesView.setCustomColors(R.color.white, R.color.accent, SKITTLE_LIKE_INDEX);
                    }
                    break;
                }
                case SKITTLE_CHAT_INDEX: {

                    // Opens the board chat with the topic passed as the "topic" extra only if the
                    // board is active; otherwise a short toast is shown.
                    if(mNews.isBoardActive()) {
                        final Intent intent = new Intent(MyApplication.Companion.getContext(), BoardMessagingActivity.class);
                        intent.putExtra("topic", mNews.getTopic());
                        getActivity().startActivity(intent);
                    } else {
                        Toaster.showToastShort(getActivity().findViewById(android.R.id.content), R.string.news_board_inactive);
                    }

                    break;
                }
            }
        }
    }
}
