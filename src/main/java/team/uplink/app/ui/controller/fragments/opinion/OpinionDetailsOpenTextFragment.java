/*
 * Shows the free text passed through newInstance, hiding the text view when no text or an empty
 * string was given.
 */
package team.uplink.app.ui.controller.fragments.opinion;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import team.uplink.app.R;

public class OpinionDetailsOpenTextFragment extends Fragment {

    private static final String TEXT = "text";

    public static OpinionDetailsOpenTextFragment newInstance(String text) {
        OpinionDetailsOpenTextFragment fragment = new OpinionDetailsOpenTextFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString(TEXT, text);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.opinion_open_overview_text, container, false);

        String text = getArguments().getString(TEXT, null);
        // A null or empty argument collapses the view with GONE, so it takes no space in the
        // layout.
        if (text != null && text.length() != 0) {
            ((TextView) rootView.findViewById(R.id.text_tv)).setText(getArguments().getString(TEXT, ""));
        } else {
            rootView.findViewById(R.id.text_tv).setVisibility(View.GONE);
        }
        return rootView;
    }
}
