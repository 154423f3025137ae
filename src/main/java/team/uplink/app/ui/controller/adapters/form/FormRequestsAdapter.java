/*
 * Drives a RecyclerView list of form requests split into two sticky-headed groups: the user's own
 * requests and requests to be processed. Lists given to update and addFormRequests pass through
 * setForms, which links each request to its Form. Like the constructor's list, they then go
 * through setupGroupsAndHeaders, which strips old header entries, sorts and inserts fresh ones.
 * Headers live in the same list as requests and are told apart only by their id. Rows stay hidden
 * until updateForms delivers the forms, and requests rejected by CustomHelper.showFormRequest stay
 * hidden until the show-more button sets mShowAllMyRequests. Accept, decline and row clicks reach
 * the FormRequestClickedListener by request id.
 */
package team.uplink.app.ui.controller.adapters.form;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.jay.widget.StickyHeaders;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.view.IconicsImageView;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.CustomHelper;
import team.uplink.app.model.helper.FormRequestComparator;
import team.uplink.app.model.listeners.FormRequestClickedListener;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Form;
import team.uplink.app.model.objects.FormRequest;
import team.uplink.app.model.objects.FormValue;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.FormRequestState;

public class FormRequestsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements StickyHeaders, StickyHeaders.ViewSetup {

    /**
     * View types returned by getItemViewType; header rows are the entries whose id equals the
     * header string resource.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;

    private final FormRequestClickedListener mListener;
    /**
     * Holds requests and header entries together in display order. The constructor keeps the
     * caller's list object, and update and addFormRequests refill it in place.
     */
    private List<FormRequest> mRequests;
    private List<Form> mForms;

    /**
     * When true, setItemView skips the CustomHelper.showFormRequest filter and the show-more
     * button stays hidden. It is set by that button and cleared only by resetShowAll.
     */
    private boolean mShowAllMyRequests;

    /**
     * Set by updateForms; until then setItemView hides every request row, even one whose form is
     * already linked.
     */
    private boolean mFormsReceived;
    /**
     * One listener shared by all rows; it finds the request from the view's tag at click time.
     */
    private View.OnClickListener mItemClickedListener;

    public FormRequestsAdapter(List<FormRequest> requests, FormRequestClickedListener listener) {
        mListener = listener;
        mItemClickedListener = new ItemClickedListener();
        mRequests = setupGroupsAndHeaders(requests);
    }

    /**
     * Mutates and returns the given list. Old header entries are removed first, and i-- keeps the
     * next element from being skipped, so regrouping an already grouped list does not duplicate
     * headers. After sorting, a "my requests" header goes before a leading own request. A "to be
     * processed" header goes before the first request that is not the user's, and the scan stops
     * there. If the sorted list is [M1, M2, O1] it becomes [H-mine, M1, M2, H-process, O1]; [O1,
     * O2] becomes [H-process, O1, O2]; an empty list gets no header.
     */
    private List<FormRequest> setupGroupsAndHeaders(List<FormRequest> requests) {
        for (int i = 0; i < requests.size(); i++) {
            if (requests.get(i).getId().equalsIgnoreCase(MyApplication.Companion.getContext().getString(R.string.header))) {
                requests.remove(i);
                i--;
            }
        }
        Collections.sort(requests, new FormRequestComparator());

        for (int i = 0; i < requests.size(); i++) {
            if (i == 0) {
                if(!requests.get(i).isMyRequest()) { //kein header für meine Anfragen
                    // Each header copies the timestamp of the request it precedes. The title
                    // string is passed as the second constructor argument; setHeaderView displays
                    // the header's getFormId().
                    FormRequest header = new FormRequest(MyApplication.Companion.getContext().getString(R.string.header),
                            MyApplication.Companion.getContext().getString(R.string.to_be_processed_form_requests),
                            "","", requests.get(i).getLastChangeTimestamp(), null, null);
                    header.setIsMyRequest(false);
                    requests.add(i, header);
                    break;
                }
                else {
                    FormRequest header = new FormRequest(MyApplication.Companion.getContext().getString(R.string.header),
                            MyApplication.Companion.getContext().getString(R.string.my_form_requests),
                            "","", requests.get(i).getLastChangeTimestamp(), null, null);
                    header.setIsMyRequest(true);
                    requests.add(i, header);
                    // Steps past the inserted header so the next pass compares the original first
                    // request with the one after it.
                    i++;
                }
            } else {
                // Only the first switch from own to other requests gets a header; with no own
                // requests the i == 0 branch already inserted it.
                if (!requests.get(i).isMyRequest() && requests.get(i-1).isMyRequest()) {
                    FormRequest header = new FormRequest(MyApplication.Companion.getContext().getString(R.string.header),
                            MyApplication.Companion.getContext().getString(R.string.to_be_processed_form_requests),
                            "","", requests.get(i).getLastChangeTimestamp(), null, null);
                    header.setIsMyRequest(false);
                    requests.add(i, header);
                    break;
                }
            }
        }
        return requests;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than TYPE_HEADER inflates a request row.
        if (viewType != TYPE_HEADER) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.form_request_item,
                    parent, false));
        }
        return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.form_section_item,
                parent, false));
    }

    /**
     * Decided per call from the entry's id, so no separate type list has to be kept in step with
     * mRequests.
     */
    @Override
    public int getItemViewType(int position) {
        if (mRequests.get(position).getId().equals(MyApplication.Companion.getContext().getString(R.string.header))) {
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A null entry is left unbound.
        if (mRequests.get(position) == null) {
            return;
        }

        switch (getItemViewType(position)) {

            case TYPE_HEADER:
                setHeaderView(((HeaderViewHolder) holder), position);
                break;
            case TYPE_ITEM:
                setItemView(((ItemViewHolder) holder), position);
                break;
        }
    }

    private void setHeaderView(HeaderViewHolder holder, int position) {
        holder.mTextView.setText(mRequests.get(position).getFormId());
    }

    /**
     * Rows that should not show are set GONE instead of removed, so positions and getItemCount
     * stay the same and toggling mShowAllMyRequests needs only a range change notification.
     */
    private void setItemView(ItemViewHolder holder, int position) {
        FormRequest request = mRequests.get(position);
        if (!mFormsReceived || request.getForm() == null || (!mShowAllMyRequests  && !CustomHelper.showFormRequest(request))) {
            holder.mItemView.setVisibility(View.GONE);
            holder.mSeparator.setVisibility(View.GONE);
        }
        else {
            holder.mItemView.setVisibility(View.VISIBLE);
            holder.mSeparator.setVisibility(View.VISIBLE);
            holder.mItemView.setTag(request.getId());
            holder.mItemView.setOnClickListener(mItemClickedListener);
            // The title suffix comes from the Von and Bis values: both present gives "A - B", only
            // one gives that value alone, and neither falls back to the form's preview text.
            String startDate = null;
            JsonElement json = request.getValues().get("Von");
            if (json != null && json.getAsString() != null) {
                startDate = (json.getAsString());
            }
            json = request.getValues().get("Bis");
            if (json != null && json.getAsString() != null) {
                if (startDate != null) {
                    startDate += " - " + json.getAsString();
                } else {
                    startDate = json.getAsString();
                }
            }
            if (startDate == null)
                startDate = getRequestPreviewText(request);
            // An empty preview leaves just the form title, without the colon.
            if (startDate != null && startDate.length() != 0) {
                holder.mTitleTv.setText(request.getForm().getTitle() + ": " + startDate);
            } else {
                holder.mTitleTv.setText(request.getForm().getTitle());
            }
            // The requester's display name comes from the local database; an unknown user leaves
            // the text empty.
            User match = DbManager.getInstance().getUser(request.getRequester());

            String name = "";
            if (match != null) {
                name = match.getName();
            }
            holder.mTextTv.setText(name);
            setIcons(holder, request);
        }
        // Runs for hidden rows too, so a recycled holder's button state is always reset.
        checkShowMoreButton(holder, position);
    }

    private void checkShowMoreButton(ItemViewHolder holder, int position) {
        // The button appears only on the last own request, where the next entry is not own or the
        // list ends. In [H-mine, M1, M2, H-process, O1] it shows on M2 at position 2, because the
        // second header has isMyRequest false and ends the own run.
        if (!mShowAllMyRequests && mRequests.get(position).isMyRequest() && ((position == mRequests.size() - 1 || !mRequests.get(position + 1).isMyRequest()))) {
            holder.mAllEntriesBtn.setVisibility(View.VISIBLE);
            holder.mAllEntriesBtn.setOnClickListener(view -> {
                if (!mShowAllMyRequests) {
                    mShowAllMyRequests = true;
                    // Rebinding every row lets setItemView drop the filter and hides this button,
                    // since its condition now fails.
                    notifyItemRangeChanged(0, mRequests.size());
                }
            });
        } else {
            holder.mAllEntriesBtn.setVisibility(View.GONE);
        }
    }

    private void setIcons(ItemViewHolder holder, FormRequest request) {
        // Icon size in dp.
        int size = 25;
        // Only requests from others that are still in progress get accept and decline actions; the
        // request id travels on each icon's tag to the listener.
        if (!request.isMyRequest() && request.getState() == FormRequestState.IN_PROGRESS) {
            // Made visible again here because the else branch hides it on holders that may be
            // recycled.
            holder.mIconLeftView.setVisibility(View.VISIBLE);
            holder.mIconLeftView.setIcon(new IconicsDrawable(MyApplication.Companion.getContext())
                    .icon(CommunityMaterial.Icon.cmd_do_not_disturb)
                    .color(IconicsColor.Companion.colorRes(R.color.red))
                    .size(IconicsSize.Companion.dp(size)));
            holder.mIconLeftView.setTag(request.getId());
            holder.mIconLeftView.setOnClickListener(
                    view -> mListener.onUpdateRequest((String) view.getTag(), FormRequestState.DECLINED));

            holder.mIconRightView.setIcon(new IconicsDrawable(MyApplication.Companion.getContext())
                    .icon(CommunityMaterial.Icon.cmd_check)
                    .color(IconicsColor.Companion.colorRes(R.color.green))
                    .size(IconicsSize.Companion.dp(size)));
            holder.mIconRightView.setTag(request.getId());
            holder.mIconRightView.setOnClickListener(
                    view -> mListener.onUpdateRequest((String) view.getTag(), FormRequestState.ACCEPTED));
        } else {
            // Own requests and finished ones show a status icon only; a state not matched by the
            // cases below leaves the icon null.
            IconicsDrawable drawable = null;

            holder.mIconLeftView.setVisibility(View.GONE);
            switch (request.getState()) {
                case IN_PROGRESS:
                    drawable = new IconicsDrawable(MyApplication.Companion.getContext())
                            .icon(CommunityMaterial.Icon.cmd_alert)
                            .color(IconicsColor.Companion.colorRes(R.color.grey))
                            .size(IconicsSize.Companion.dp(size));
                    break;
                case ACCEPTED:
                    drawable = new IconicsDrawable(MyApplication.Companion.getContext())
                            .icon(CommunityMaterial.Icon.cmd_check)
                            .color(IconicsColor.Companion.colorRes(R.color.green))
                            .size(IconicsSize.Companion.dp(size));
                    break;
                case DECLINED:
                    drawable = new IconicsDrawable(MyApplication.Companion.getContext())
                            .icon(CommunityMaterial.Icon.cmd_do_not_disturb)
                            .color(IconicsColor.Companion.colorRes(R.color.red))
                            .size(IconicsSize.Companion.dp(size));
                    break;
            }
            holder.mIconRightView.setIcon(drawable);
            // Clears the accept listener a recycled holder may still carry.
            holder.mIconRightView.setOnClickListener(null);
        }
    }

    /**
     * Fills the form's format template, replacing {FieldName} placeholders with the request's
     * values and {User} with the requester's name, or with the raw requester value when the user
     * is not in the database. Returns an empty string when there is no form, no format, or no "{"
     * in the format. Example: format "{Count} x {User}" with INTEGER field Count = 3 gives "3 x "
     * followed by the user's name.
     */
    private String getRequestPreviewText(FormRequest request) {
        if (request.getForm() == null || request.getForm().getFormat() == null || !request.getForm().getFormat().contains("{"))
            return "";
        // Custom previewtext
        String[] keys = new String[request.getForm().getValues().size() + 1];
        // Both arrays are one longer than the field list; the last slot holds the {User} pair.
        String[] values = new String[request.getForm().getValues().size() + 1];
        User user = DbManager.getInstance().getUser(request.getRequester());
        keys[keys.length - 1] = "{User}";
        if (user == null)
            values[values.length - 1] = request.getRequester();
        else
            values[values.length - 1] = user.getName();
        for(int i = 0; i < request.getForm().getValues().size(); i++) {
            keys[i] = "{" + request.getForm().getValues().get(i).getName() + "}";
            switch (request.getForm().getValues().get(i).getType()) {
                case STRING: case DATE: case TIME:
                    // A missing value maps the placeholder to itself, so it stays visible in the
                    // text.
                    if (request.getValues().get(request.getForm().getValues().get(i).getName()) == null)
                        values[i] = keys[i];
                    else values[i] = request.getValues().get(request.getForm().getValues().get(i).getName()).getAsString();
                    break;
                case BOOLEAN:
                    if (request.getValues().get(request.getForm().getValues().get(i).getName()) == null)
                        values[i] = keys[i];
                    else {
                        // Booleans become the localized checked or not-checked text.
                        if (request.getValues().get(request.getForm().getValues().get(i).getName()).getAsBoolean())
                            values[i] = MyApplication.Companion.getContext().getString(R.string.checked);
                        else
                            values[i] = MyApplication.Companion.getContext().getString(R.string.not_checked);
                    }
                    break;
                case INTEGER:
                    if (request.getValues().get(request.getForm().getValues().get(i).getName()) == null)
                        values[i] = keys[i];
                    else values[i] = "" + request.getValues().get(request.getForm().getValues().get(i).getName()).getAsInt();
                    break;
            }
        }

        // replaceEach substitutes all keys in one pass, so a value that itself contains a
        // placeholder is not expanded again.
        return StringUtils.replaceEach(request.getForm().getFormat(), keys, values);
    }

    @Override
    public int getItemCount() {
        return mRequests.size();
    }

    /**
     * Call when forms arrive: it sets mFormsReceived, links forms into the current list, then
     * rebinds every row so hidden rows can appear.
     */
    public void updateForms(List<Form> forms) {
        mForms = forms;
        mFormsReceived = true;

        if (mRequests != null && mRequests.size() > 0) {
            mRequests = setForms(mRequests);
            notifyItemRangeChanged(0, mRequests.size());
        }
    }

    /**
     * Links each request to the first form whose id matches its form id, ignoring case; unmatched
     * requests keep their current form. The list is changed in place and returned, and a null
     * mForms or an empty list returns it untouched.
     */
    public List<FormRequest> setForms(List<FormRequest> requests) {
        if (mForms == null || requests == null || requests.size() <= 0) {
            return requests;
        }
        for (FormRequest request : requests) {
            for (Form form : mForms) {
                if (form.getId().equalsIgnoreCase(request.getFormId())) {
                    request.setForm(form);
                    break;
                }
            }
        }
        return requests;
    }

    /**
     * Sends no notification, so the filtered view returns only as rows are rebound.
     */
    public void resetShowAll() {
        mShowAllMyRequests = false;
    }

    /**
     * Replaces the whole list: the new list is linked to forms and regrouped, then copied into
     * mRequests. An equal size is reported as a content change; otherwise the old count is
     * reported removed and the new count inserted, both from position 0.
     */
    public void update(List<FormRequest> requests) {
        List<FormRequest> adjustedRequest = setForms(requests);
        adjustedRequest = setupGroupsAndHeaders(adjustedRequest);
        boolean sameSize;
        if (mRequests.size() == adjustedRequest.size()) {
            sameSize = true;
        }
        else sameSize = false;

        // The old size must be read before clear() for the removal notice.
        int count = mRequests.size();
        mRequests.clear();
        mRequests.addAll(adjustedRequest);

        if (sameSize) {
            Log.i("onUpdate groupsadapter", "notifyItemRangeChanged");
            notifyItemRangeChanged(0, mRequests.size());
        } else {
            notifyItemRangeRemoved(0, count);
            notifyItemRangeInserted(0, mRequests.size());
            Log.i("onUpdate groupsadapter", "notifyItemRangeInserted");
        }
    }

    /**
     * Puts the given requests ahead of the current entries, then regroups. Old headers copied in
     * are dropped by setupGroupsAndHeaders, so each group still gets one header. The caller's list
     * is modified and its contents copied into mRequests.
     */
    public void addFormRequests(List<FormRequest> directRequests) {
        directRequests = setForms(directRequests);
        directRequests.addAll(mRequests);
        directRequests = setupGroupsAndHeaders(directRequests);
        boolean sameSize;
        if (mRequests.size() == directRequests.size()) {
            sameSize = true;
        }
        else sameSize = false;

        int count = mRequests.size();
        mRequests.clear();
        mRequests.addAll(directRequests);

        if (sameSize) {
            Log.i("Update requests adapter", "notifyItemRangeChanged");
            notifyItemRangeChanged(0, mRequests.size());
        } else {
            notifyItemRangeRemoved(0, count);
            notifyItemRangeInserted(0, mRequests.size());
            Log.i("Update requests adapter", "notifyItemRangeInserted");
        }
    }

    /**
     * Acts on the first entry with the id. IN_PROGRESS updates the state in place and rebinds that
     * row 300 ms later on the main thread; any other state removes the row. If that row is the
     * last entry and directly follows a header, the header goes too: in [H-mine, M1, H-process,
     * O1], removing O1 at 3 drops positions 2 and 3 and reports a two-item removal from 2.
     */
    public void updateFormRequest(String requestId, FormRequestState state) {
        int size = mRequests.size();
        for(int i = 0; i < size; i++) {
            if (mRequests.get(i).getId().equals(requestId)) {
                if (state == FormRequestState.IN_PROGRESS) {
                    mRequests.get(i).setState(state);
                    int finalI = i;
                    new Handler(Looper.getMainLooper()).postDelayed(
                            () -> notifyItemChanged(finalI), 300);
                }
                else {
                    if (i > 0 && mRequests.get(i - 1).getId().equalsIgnoreCase(MyApplication.Companion.getContext().getString(R.string.header)) && i == size - 1) {
                        mRequests.remove(i);
                        mRequests.remove(i - 1);
                        notifyItemRangeRemoved(i - 1, 2);
                    }
                    else {
                        mRequests.remove(i);
                        notifyItemRemoved(i);
                    }
                }
                return;
            }
        }
    }

    /**
     * Returns one less than the last entry's timestamp when that entry is not an own request, so
     * 5000 gives 4999. An empty list or a trailing own request gives the fixed constant instead.
     */
    public long getOldestTimestamp() {
        if (mRequests.size() > 0 && !mRequests.get(mRequests.size() - 1).isMyRequest())
            return mRequests.get(mRequests.size()-1).getLastChangeTimestamp() - 1;
        else
        return 4102358400000000L;
    }

    @Override
    public boolean isStickyHeader(int position) {
        return getItemViewType(position) == TYPE_HEADER;
    }

    @Override
    public void setupStickyHeaderView(View stickyHeader) {
        // Lifts the header while it is pinned; teardown resets elevation to 0 so the view is flat
        // again in the list.
        ViewCompat.setElevation(stickyHeader, 10);
    }

    @Override
    public void teardownStickyHeaderView(View stickyHeader) {
        ViewCompat.setElevation(stickyHeader, 0);
    }

    private class ItemClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The tag is set only for visible rows in setItemView. Looking the id up in mRequests
            // at click time passes the current request object to the listener.
            String requestId = (String) view.getTag();
            if (requestId != null) {
                for (FormRequest request : mRequests) {
                    if (request.getId().equalsIgnoreCase(requestId)) {
                        mListener.onRequestClicked(request);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Caches the views of a request row inflated from form_request_item.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView mTitleTv;
        TextView mTextTv;
        TextView mTimeTv;
        View mItemView;
        IconicsImageView mIconLeftView;
        IconicsImageView mIconRightView;
        View mSeparator;
        Button mAllEntriesBtn;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);

            mTitleTv = itemView.findViewById(R.id.title_tv);
            mTextTv = itemView.findViewById(R.id.text_tv);
            mTimeTv = itemView.findViewById(R.id.time_tv);
            mItemView = itemView.findViewById(R.id.item);
            mIconLeftView = itemView.findViewById(R.id.icon_item_left);
            mIconRightView = itemView.findViewById(R.id.icon_item_right);
            mSeparator = itemView.findViewById(R.id.separator);
            mAllEntriesBtn = itemView.findViewById(R.id.more_btn);
        }
    }

    /**
     * Holds the section title view of form_section_item.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView mTextView;

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.section_tv);
        }
    }

}
