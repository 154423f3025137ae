/*
 * Holds the first page of the group create or edit flow: a title field and a group image. Each
 * title edit is written into the shared CreateGroupManager singleton and reported to the host
 * BaseEditGroupActivity. The three click targets in the image area hand cropping, camera capture
 * and gallery loading to that activity, and they are told apart by integer tags. The activity
 * sends results back through setImage and animateImageButtons. When the manager already holds a
 * non-empty title, onViewCreated fills the title field and the image from the stored group. The
 * host must be a BaseEditGroupActivity, since every callback casts getActivity() to it.
 */
package team.uplink.app.ui.controller.fragments.group;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.meg7.widget.SvgImageView;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.CreateGroupManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.ui.controller.activities.group.BaseEditGroupActivity;

public class CreateGroupBasicFragment extends Fragment implements TextWatcher, View.OnClickListener {

    /**
     * Used as view tags; onClick switches on the tag to decide which activity method to call.
     */
    private static final int ADD_IMAGE = 0;
    private static final int CAPTURE_IMAGE = 1;
    private static final int LOAD_IMAGE = 2;

    private EditText mTitleEt;

    private SvgImageView mImgView;
    private View mImageBtnLayout;

    public static CreateGroupBasicFragment newInstance() {
        return new CreateGroupBasicFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_create_group_basic, container, false);

        mImgView = ret.findViewById(R.id.create_group_image_iv);
        View addImgClickView = ret.findViewById(R.id.create_group_image_click_view);
        addImgClickView.setTag(ADD_IMAGE);
        addImgClickView.setOnClickListener(this);
        mTitleEt = ret.findViewById(R.id.create_group_name_et);
        mTitleEt.addTextChangedListener(this);

        mImageBtnLayout = ret.findViewById(R.id.create_group_image_btn_layout);

        View takeImageLayout = ret.findViewById(R.id.create_group_capture_image_layout);
        takeImageLayout.setTag(CAPTURE_IMAGE);
        takeImageLayout.setOnClickListener(this);

        View loadImageLayout = ret.findViewById(R.id.create_group_load_image_layout);
        loadImageLayout.setTag(LOAD_IMAGE);
        loadImageLayout.setOnClickListener(this);
        return ret;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Prefill runs only when the manager already has a non-empty title; with a null or empty
        // title the field starts blank and the image view keeps its layout default.
        if (CreateGroupManager.getInstance().getGroupTitle() != null &&
                CreateGroupManager.getInstance().getGroupTitle().length() > 0) {
            prefillFields();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence s, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every change overwrites the manager's title, and the activity receives the new length;
        // typing "Team" ends with afterTitleChanged(4).
        CreateGroupManager.getInstance().setGroupTitle(s.toString());
        ((BaseEditGroupActivity) getActivity()).afterTitleChanged(s.length());
    }

    @Override
    public void onClick(View v) {
        // The tag is unboxed from an Integer, so only views given a tag in onCreateView may use
        // this listener; a view without a tag would throw a NullPointerException here.
        switch ((int) v.getTag()) {
            case ADD_IMAGE: {
                ((BaseEditGroupActivity) getActivity()).showImageCropper();
                break;
            }
            case CAPTURE_IMAGE: {
                ((BaseEditGroupActivity) getActivity()).takeImageWithCamera();
                break;
            }
            case LOAD_IMAGE:{
                ((BaseEditGroupActivity) getActivity()).loadImageFromGallery();
                break;
            }

            default:
                break;
        }
    }

    public void animateImageButtons(boolean add) {
        if (add) {
            // Alpha is set to zero before the view becomes visible, so the layout starts
            // transparent and fades in instead of appearing at full opacity first.
            mImageBtnLayout.setAlpha(0.0f);
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(mImageBtnLayout, "alpha", 0.0f, 1.0f);
            fadeIn.setInterpolator(new AccelerateInterpolator());
            fadeIn.setDuration(500);
            fadeIn.start();
            mImageBtnLayout.setVisibility(View.VISIBLE);
        }
        else {
            // The fade-out does not reset alpha first; it animates from 1 to 0 whatever the
            // current alpha is.
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(mImageBtnLayout, "alpha", 1.0f, 0.0f);
            fadeOut.setDuration(500);
            fadeOut.setInterpolator(new DecelerateInterpolator());
            // The view is set to GONE only when the fade ends; hiding it at once would cut off the
            // animation.
            fadeOut.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mImageBtnLayout.setVisibility(View.GONE);
                }
            });
            fadeOut.start();
        }
    }

    public void setImage(String uri) {
        Group g = CreateGroupManager.getInstance().getGroup();
        // Hides the image buttons at once, with no fade.
        mImageBtnLayout.setVisibility(View.GONE);
        // The cache signature joins the group topic and its image timestamp, so a new timestamp
        // makes Glide treat the image as a new entry instead of serving the cached one.
        GlideApp.with(MyApplication.Companion.getContext()).load(uri)
                .signature(new ObjectKey(g.getTopic() + g.getImageTimestamp()))
                .error(R.drawable.group_image_placeholder)
                .placeholder(R.drawable.group_image_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .dontAnimate()
                .into(mImgView);
    }

    private void prefillFields() {
        Group g = CreateGroupManager.getInstance().getGroup();
        // append adds the title at the end of the existing text and fires afterTextChanged, which
        // writes the same title back to the manager and reports its length to the activity.
        mTitleEt.append(g.getTitle());
        // Loads the stored group's profile image by its topic URL and uses the same
        // topic-plus-timestamp signature scheme as setImage.
        GlideApp.with(MyApplication.Companion.getContext()).load(MediaUtils.getGroupProfileGlideUrl(g.getTopic()))
                .signature(new ObjectKey(g.getTopic() + g.getImageTimestamp()))
                .error(R.drawable.group_image_placeholder)
                .placeholder(R.drawable.group_image_placeholder)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(false)
                .into(mImgView);
    }
}
