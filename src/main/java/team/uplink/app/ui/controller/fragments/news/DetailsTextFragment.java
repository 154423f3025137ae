/*
 * Shows one block of text passed in through the fragment arguments, in a WebView when DetectHtml
 * classifies it as HTML and in a plain TextView otherwise. newInstance packs the text into the
 * arguments bundle, and onCreateView reads it back after inflating the layout and hands both to
 * setText.
 */
package team.uplink.app.ui.controller.fragments.news;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import team.uplink.app.R;
import team.uplink.app.model.helper.DetectHtml;

public class DetailsTextFragment extends Fragment {

    //region private variables

    private static final String TEXT = "text";

    //endregion

    //region constructor

    static public DetailsTextFragment newInstance(String text) {
        DetailsTextFragment fragment = new DetailsTextFragment();

        Bundle args = new Bundle(1);
        args.putString(TEXT, text);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.overview_text, container, false);

        // The empty-string default gives setText a non-null value even when the argument is
        // absent.
        String text = getArguments().getString(TEXT,"");
        setText(view, text);

        return view;
    }

    private void setText(final View view, final String text) {
        final TextView textTV = view.findViewById(R.id.text_tv);
        final WebView webView = view.findViewById(R.id.webview);
        // Exactly one of the two views is left visible, so each branch hides the view the other
        // branch shows.
        if(DetectHtml.isHtml(text)){
            webView.setVisibility(View.VISIBLE);
            textTV.setVisibility(View.GONE);
            // The base URL and history URL are both null, so the markup is loaded as data with no
            // page to resolve relative links against.
            webView.loadDataWithBaseURL(null, text, "text/html", "utf-8",null);
        } else {
            webView.setVisibility(View.GONE);
            textTV.setVisibility(View.VISIBLE);
            textTV.setText(text);
        }
    }

}
