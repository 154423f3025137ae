/*
 * Displays one file queued for sending as an icon plus its file name. The path, MIME type and name
 * come from the newInstance arguments on first creation and from the saved state afterwards.
 * onSaveInstanceState writes them back under the same three keys, so either source gives the same
 * values. setFileImage turns the MIME type into a Font Awesome icon and tint.
 */
package team.uplink.app.ui.controller.fragments.misc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;
import com.mikepenz.iconics.view.IconicsImageView;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.util.DataUtils;

public class SendFileFragment extends Fragment
{
    private static final String FILEPATH = "FILEPATH";
    private static final String FILETYPE = "FILETYPE";
    private static final String FILENAME = "FILENAME";

    private String mFilepath;
    private String mType;
    private String mFilename;

    public static SendFileFragment newInstance(String filePath, String type, String fileName) {
        SendFileFragment fragment = new SendFileFragment();
        Bundle args = new Bundle(3);
        args.putString(FILEPATH, filePath);
        args.putString(FILETYPE, type);
        args.putString(FILENAME, fileName);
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

        // A saved state takes precedence over the arguments; getString with a null default leaves
        // a field null when its key is absent.
        if (savedInstanceState != null)
        {
            // Restore value of members from saved state
            mFilepath = savedInstanceState.getString(FILEPATH, null);
            mType = savedInstanceState.getString(FILETYPE, null);
            mFilename = savedInstanceState.getString(FILENAME, null);

        }
        else
        {
            mFilepath = getArguments().getString(FILEPATH);
            mType = getArguments().getString(FILETYPE);
            mFilename = getArguments().getString(FILENAME);
        }

        View view = inflater.inflate(R.layout.send_file_item, container, false);

        // The path only decides whether the row is filled in; without it the inflated layout is
        // returned with no icon or title set.
        if (mFilepath != null)
        {
            IconicsImageView imageView = view.findViewById(R.id.icon_iv);
            setFileImage(imageView);
            TextView textView = view.findViewById(R.id.title_tv);
            textView.setText(mFilename);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Save the current state
        super.onSaveInstanceState(outState);
        outState.putString(FILEPATH, mFilepath);
        outState.putString(FILETYPE, mType);
        outState.putString(FILENAME, mFilename);
    }

    /**
     * Classifies mType through DataUtils and picks an icon per category. colorResId starts as
     * black, so image, audio and video files keep a black icon because their cases set only the
     * icon. For example, a type classified as EXCEL yields faw_file_excel tinted xls_color, while
     * anything unrecognised falls to the default plain file icon in grey_dark.
     */
    protected void setFileImage(IconicsImageView v)
    {
        FontAwesome.Icon icon;
        int colorResId = R.color.black;

        switch (DataUtils.getFileTypeFromMimeType(mType))
        {
            case PDF:
                icon =  FontAwesome.Icon.faw_file_pdf;
                colorResId = R.color.pdf_color;
                break;
            case WORD:
                icon =  FontAwesome.Icon.faw_file_word;
                colorResId = R.color.doc_color;
                break;
            case PPT:
                icon =  FontAwesome.Icon.faw_file_powerpoint;
                colorResId = R.color.ppt_color;
                break;
            case EXCEL:
                icon =  FontAwesome.Icon.faw_file_excel;
                colorResId = R.color.xls_color;
                break;
            case IMAGE:
                icon =  FontAwesome.Icon.faw_file_image;
                break;
            case AUDIO:
                icon =  FontAwesome.Icon.faw_file_audio;
                break;
            case VIDEO:
                icon =  FontAwesome.Icon.faw_file_video;
                break;
            default:
                icon =  FontAwesome.Icon.faw_file;
                colorResId = R.color.grey_dark;
                break;
        }

        // The drawable is built from the application context reached through MyApplication rather
        // than the fragment's own context.
        v.setIcon(new IconicsDrawable(MyApplication.Companion.getContext()).icon(icon).color(IconicsColor.colorRes(colorResId)));
    }
}
