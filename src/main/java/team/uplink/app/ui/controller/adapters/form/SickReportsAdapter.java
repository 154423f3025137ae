/*
 * A RecyclerView adapter lists sick-report form requests in sections, each opened by a sticky
 * header row. A header is a FormRequest whose id equals the header string resource, and its form
 * id carries the section title. setupGroupsAndHeaders sorts the list and inserts these headers.
 * setForms attaches Form definitions to requests, and item rows stay collapsed until updateForms
 * has been called. update, addFormRequests and updateFormRequest change mRequests in place and
 * then send the matching RecyclerView notifications, so the row positions always match the list.
 */
package team.uplink.app.ui.controller.adapters.form;

import android.os.Handler;
import android.os.Looper;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.FormRequestComparator;
import team.uplink.app.model.listeners.FormRequestClickedListener;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Form;
import team.uplink.app.model.objects.FormRequest;
import team.uplink.app.model.objects.FormValue;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.model.objects.enums.FormValueType;

/**
 * Implements StickyHeaders so that header rows stick to the top of the list, and ViewSetup to
 * raise them while they are stuck.
 */
public class SickReportsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyHeaders, StickyHeaders.ViewSetup {

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;

    /**
     * Shared by all item rows. It finds the clicked request through the request id stored as the
     * row's view tag.
     */
    private View.OnClickListener mItemClickedListener;
    private final FormRequestClickedListener mListener;

    /**
     * Stays null until updateForms is called. setForms does nothing while it is null.
     */
    private List<Form> mForms;
    private List<FormRequest> mRequests;

    /**
     * While false, own requests that showSickReport rejects are collapsed. The more button sets it
     * to true.
     */
    private boolean mShowAllMyRequests = false;
    /**
     * Item rows are bound collapsed until this becomes true in updateForms, even if no form
     * matches.
     */
    private boolean mFormsReceived = false;

    /**
     * The passed list is adopted as mRequests and changed in place, because headers are inserted
     * into it.
     */
    public SickReportsAdapter(List<FormRequest> requests, FormRequestClickedListener listener) {
        mListener = listener;
        mItemClickedListener = new ItemClickedListener();
        mRequests = setupGroupsAndHeaders(requests);
    }

    /**
     * Works on the given list itself and returns that same list. Example: sorted [M1, M2, O1],
     * where M means isMyRequest, becomes [myHeader, M1, M2, otherHeader, O1]. If the first entry
     * is not the user's own, only the to-be-processed header is added at index 0. An empty list is
     * returned unchanged.
     */
    private @NonNull List<FormRequest> setupGroupsAndHeaders(@NonNull List<FormRequest> requests) {

        // Old header entries are removed first, so the list can be regrouped again after updates
        // without doubling the headers. The i-- keeps the entry that slides into the removed slot
        // from being skipped.
        for (int i = 0; i < requests.size(); i++) {
            if (requests.get(i).getId().equalsIgnoreCase(MyApplication.Companion.getContext().getString(R.string.header))) {
                requests.remove(i);
                i--;
            }
        }

        Collections.sort(requests, new FormRequestComparator());

        // The grouping below assumes that the sort places all own requests in front of all other
        // requests.
        for (int i = 0; i < requests.size(); i++) {
            if (i == 0) {
                if (!requests.get(i).isMyRequest()) {
                    // Each header takes its timestamp from the request that follows it.
                    FormRequest header = new FormRequest(MyApplication.Companion.getContext().getString(R.string.header), MyApplication.Companion.getContext().getString(R.string.to_be_processed_sick_reports), "", "", requests.get(i).getLastChangeTimestamp(), null, null);
                    header.setIsMyRequest(false);
                    requests.add(i, header);
                    return requests;
                }

                FormRequest header = new FormRequest(MyApplication.Companion.getContext().getString(R.string.header), MyApplication.Companion.getContext().getString(R.string.my_sick_reports), "", "", requests.get(i).getLastChangeTimestamp(), null, null);
                header.setIsMyRequest(true);
                requests.add(i, header);
                // Moves past the inserted header, so the next check compares the original first
                // request with the one after it.
                i++;
            } else if (!requests.get(i).isMyRequest() && requests.get(i - 1).isMyRequest()) {
                FormRequest header = new FormRequest(MyApplication.Companion.getContext().getString(R.string.header), MyApplication.Companion.getContext().getString(R.string.to_be_processed_sick_reports), "", "", requests.get(i).getLastChangeTimestamp(), null, null);
                header.setIsMyRequest(false);
                requests.add(i, header);
                return requests;
            }
        }

        return requests;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder vh;

        // Any view type other than TYPE_HEADER gets the item layout.
        if (viewType != TYPE_HEADER) {
            vh = new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sick_report_item, parent, false));
        } else {
            vh = new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.form_section_item, parent, false));
        }

        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        // The match here is case-sensitive, while setupGroupsAndHeaders removes headers using a
        // case-insensitive match.
        if (mRequests.get(position).getId().equals(MyApplication.Companion.getContext().getString(R.string.header))) {
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rowHolder, int position) {
        // Null entries are left unbound, and their holder keeps whatever it showed before.
        if (mRequests.get(position) != null) {
            switch (getItemViewType(position)) {
                case TYPE_HEADER:
                    setHeaderView((HeaderViewHolder) rowHolder, position);
                    break;
                case TYPE_ITEM:
                    setItemView((ItemViewHolder) rowHolder, position);
                    break;
            }
        }
    }

    private void setHeaderView(HeaderViewHolder holder, int position) {
        // The section title is stored in the header's form id.
        holder.mTextView.setText(mRequests.get(position).getFormId());
    }

    private void setItemView(ItemViewHolder holder, int position) {
        FormRequest request = mRequests.get(position);

        // Rows are collapsed with GONE instead of being removed from the list, so adapter
        // positions stay equal to the indexes in mRequests.
        if (!mFormsReceived || request.getForm() == null || (!mShowAllMyRequests && !showSickReport(request))) {
            holder.mItemView.setVisibility(View.GONE);
            holder.mSeparator.setVisibility(View.GONE);
        } else {
            holder.mItemView.setVisibility(View.VISIBLE);
            holder.mSeparator.setVisibility(View.VISIBLE);
            // The tag holds the request id that ItemClickedListener looks up on click.
            holder.mItemView.setTag(request.getId());
            holder.mItemView.setOnClickListener(mItemClickedListener);

            String subTitle = null;

            // The title comes from form values that depend on the state. For ACCEPTED with "Von" =
            // "a" and "discharge_date" = "b", the title is "a - b". If only the discharge date is
            // set, the title is "b". Other states, or no matching values, fall back to the format
            // preview.
            switch (request.getState()) {
                case IN_PROGRESS:
                    JsonElement element = request.getValues().get("Von");
                    if (element != null && element.getAsString() != null) {
                        subTitle = element.getAsString();
                    }
                    break;
                case ACCEPTED:
                    element = request.getValues().get("Von");
                    if (element != null && element.getAsString() != null) {
                        subTitle = element.getAsString();
                    }

                    element = request.getValues().get("discharge_date");
                    if (element != null && element.getAsString() != null) {
                        subTitle = (subTitle == null ? "" : subTitle + " - ") + element.getAsString();
                    }
                    break;
            }

            if (subTitle == null) {
                subTitle = getRequestPreviewText(request);
            }

            holder.mTitleTv.setText(subTitle);
            // The second line shows the requester's name from the local database, or stays empty
            // if that user is unknown.
            User user = DbManager.getInstance().getUser(request.getRequester());

            if (user != null) {
                holder.mTextTv.setText(user.getName());
            } else {
                holder.mTextTv.setText("");
            }

            setIcons(holder, request);
        }

        // This runs for collapsed rows as well, so the more button is still checked when its row
        // is hidden.
        checkShowMoreButton(holder, position);
    }

    /**
     * Requests from others and requests in progress always pass. An own request in any other state
     * passes only if one of its DATE or TIME values lies in the future. A request without a form
     * never passes.
     */
    private static boolean showSickReport(final FormRequest request) {
        if (request.getForm() == null) {
            return false;
        }

        if (!request.isMyRequest() || request.getState() == FormRequestState.IN_PROGRESS) {
            return true;
        }

        for (FormValue value : request.getForm().getValues()) {
            switch (value.getType()) {
                case DATE:
                case TIME:
                    // A value that cannot be parsed gives -1, so it never counts as being in the
                    // future.
                    if (request.getValues().get(value.getName()) != null && getMillisFromDate(request.getValues().get(value.getName()).getAsString(), value.getType()) > System.currentTimeMillis()) {
                        return true;
                    }
                    break;
            }
        }

        return false;
    }

    /**
     * Parses with the default locale and time zone, using "d.M.yyyy" for DATE and "d.M.yyyy,
     * HH:mm" for TIME. Any other type, or a parse failure, gives -1.
     */
    private static long getMillisFromDate(final String date, final FormValueType type) {
        SimpleDateFormat inputFormat = null;
        switch (type) {
            case DATE:
                inputFormat = new SimpleDateFormat("d.M.yyyy", Locale.getDefault());
                break;
            case TIME:
                inputFormat = new SimpleDateFormat("d.M.yyyy, HH:mm", Locale.getDefault());
                break;
        }

        if (inputFormat != null) {
            try {
                return inputFormat.parse(date).getTime();
            } catch (ParseException e) {
                // unparsable dates are treated as -1
            }
        }

        return -1;
    }

    private void checkShowMoreButton(ItemViewHolder holder, int position) {
        // The button appears only on the last own request while show-all is off. That is the own
        // entry at the end of the list, or the one followed by a request that is not the user's
        // own.
        if (!mShowAllMyRequests && mRequests.get(position).isMyRequest() && (position == mRequests.size() - 1 || !mRequests.get(position + 1).isMyRequest())) {
            holder.mAllEntriesBtn.setVisibility(View.VISIBLE);
            holder.mAllEntriesBtn.setOnClickListener(view -> {
                if (!mShowAllMyRequests) {
                    mShowAllMyRequests = true;
                    // Rebinds every row, so the own requests that were collapsed are now shown and
                    // the button is hidden.
                    notifyItemRangeChanged(0, mRequests.size());
                }
            });
        } else {
            holder.mAllEntriesBtn.setVisibility(View.GONE);
        }
    }

    private void setIcons(@NonNull ItemViewHolder holder, @NonNull FormRequest request) {
        IconicsDrawable icon = null;

        switch (request.getState()) {
            case IN_PROGRESS:
                icon = new IconicsDrawable(MyApplication.Companion.getContext()).icon(CommunityMaterial.Icon.cmd_do_not_disturb).color(IconicsColor.colorRes(R.color.red)).size(IconicsSize.dp(25));
                break;
            case ACCEPTED:
                icon = new IconicsDrawable(MyApplication.Companion.getContext()).icon(CommunityMaterial.Icon.cmd_check).color(IconicsColor.colorRes(R.color.green)).size(IconicsSize.dp(25));
                break;
        }

        // An explicit GONE is needed for states without an icon, because a recycled holder may
        // still show an icon from an earlier row.
        if (icon == null) {
            holder.mIconRightView.setVisibility(View.GONE);
        } else {
            holder.mIconRightView.setVisibility(View.VISIBLE);
            holder.mIconRightView.setIcon(icon);
        }
    }

    /**
     * Fills the form's format string by replacing each "{name}" placeholder with that field's
     * value. The last slot maps "{User}" to the requester's name, or to the raw requester if that
     * user is unknown. Example: format "{Reason} by {User}" with Reason = "x" gives "x by "
     * followed by the requester's name. Returns "" if there is no form, no format, or no "{" in
     * the format.
     */
    private String getRequestPreviewText(@NonNull FormRequest request) {
        if (request.getForm() == null || request.getForm().getFormat() == null || !request.getForm().getFormat().contains("{")) {
            return "";
        }

        // There is one slot per form field, plus one more for "{User}", and the placeholder and
        // value arrays are kept in parallel.
        String[] placeHolders = new String[request.getForm().getValues().size() + 1];
        String[] values = new String[request.getForm().getValues().size() + 1];

        User user = DbManager.getInstance().getUser(request.getRequester());

        placeHolders[placeHolders.length - 1] = "{User}";

        if (user == null) {
            values[values.length - 1] = request.getRequester();
        } else {
            values[values.length - 1] = user.getName();
        }

        for (int i = 0; i < request.getForm().getValues().size(); i++) {
            placeHolders[i] = "{" + request.getForm().getValues().get(i).getName() + "}";
            switch (request.getForm().getValues().get(i).getType()) {
                case BOOLEAN:
                    if (request.getValues().get(request.getForm().getValues().get(i).getName()) == null) {
                        // A missing value maps the placeholder to itself, so its text stays in the
                        // preview unchanged.
                        values[i] = placeHolders[i];
                    } else if (request.getValues().get(request.getForm().getValues().get(i).getName()).getAsBoolean()) {
                        values[i] = MyApplication.Companion.getContext().getString(R.string.checked);
                    } else {
                        values[i] = MyApplication.Companion.getContext().getString(R.string.not_checked);
                    }
                    break;
                case STRING:
                case TIME:
                case DATE:
                    if (request.getValues().get(request.getForm().getValues().get(i).getName()) == null) {
                        values[i] = placeHolders[i];
                    } else {
                        values[i] = request.getValues().get(request.getForm().getValues().get(i).getName()).getAsString();
                    }
                    break;
                case INTEGER:
                    if (request.getValues().get(request.getForm().getValues().get(i).getName()) == null) {
                        values[i] = placeHolders[i];
                    } else {
                        values[i] = request.getValues().get(request.getForm().getValues().get(i).getName()).getAsInt() + "";
                    }
                    break;
            }
        }

        return StringUtils.replaceEach(request.getForm().getFormat(), placeHolders, values);
    }

    @Override
    public int getItemCount() {
        return mRequests.size();
    }

    public List<FormRequest> getItems() {
        return mRequests;
    }

    /**
     * Sets the received flag even when the list is empty, so that requests added later are
     * displayed.
     */
    public void updateForms(@NonNull List<Form> forms) {
        mForms = forms;
        mFormsReceived = true;

        if (mRequests != null && mRequests.size() > 0) {
            mRequests = setForms(mRequests);
            notifyItemRangeChanged(0, mRequests.size());
        }
    }

    /**
     * Links each request to the first form whose id matches its form id, ignoring case. A request
     * with no match keeps the form it had before. The same list is returned.
     */
    public List<FormRequest> setForms(List<FormRequest> requests) {
        if (mForms != null && requests != null && requests.size() > 0) {
            for (FormRequest request : requests) {
                for (Form form : mForms) {
                    if (form.getId().equalsIgnoreCase(request.getFormId())) {
                        request.setForm(form);
                        break;
                    }
                }
            }
        }

        return requests;
    }

    /**
     * Only clears the flag and sends no notification, so the rows change only the next time they
     * are bound.
     */
    public void resetShowAll() {
        mShowAllMyRequests = false;
    }

    /**
     * mRequests is cleared and refilled instead of being replaced, so the list returned by
     * getItems stays the adapter's live list.
     */
    public void update(List<FormRequest> requests) {
        requests = setupGroupsAndHeaders(setForms(requests));

        // If the size is the same, the rows are just rebound. Otherwise every old row is removed
        // and every new row is inserted, which avoids any position-level diffing.
        boolean changeOnly = mRequests.size() == requests.size();

        int sizeBefore = mRequests.size();

        mRequests.clear();
        mRequests.addAll(requests);

        if (changeOnly) {
            notifyItemRangeChanged(0, mRequests.size());
        } else {
            notifyItemRangeRemoved(0, sizeBefore);
            notifyItemRangeInserted(0, mRequests.size());
        }
    }

    /**
     * Merges the new requests with the current ones. The passed list is extended with them, then
     * the whole list is re-sorted and regrouped, and any old headers are dropped and rebuilt.
     */
    public void addFormRequests(List<FormRequest> requests) {
        requests = setForms(requests);
        requests.addAll(mRequests);
        requests = setupGroupsAndHeaders(requests);

        boolean changeOnly = mRequests.size() == requests.size();

        int sizeBefore = mRequests.size();

        mRequests.clear();
        mRequests.addAll(requests);

        if (changeOnly) {
            notifyItemRangeChanged(0, mRequests.size());
        } else {
            notifyItemRangeRemoved(0, sizeBefore);
            notifyItemRangeInserted(0, mRequests.size());
        }
    }

    public void updateFormRequest(String requestId, FormRequestState state) {
        int removeIndex = -1;
        int size = mRequests.size();

        for (int i = 0; i < size; i++) {
            if (mRequests.get(i).getId().equals(requestId)) {
                removeIndex = i;

                // A request that goes back to IN_PROGRESS stays in the list. Its row is refreshed
                // on the main thread after 300 ms. Any other state removes the request.
                if (state == FormRequestState.IN_PROGRESS) {
                    mRequests.get(removeIndex).setState(state);
                    int updateIndex = removeIndex;
                    new Handler(Looper.getMainLooper()).postDelayed(() -> notifyItemChanged(updateIndex), 300);
                } else {
                    // Example: in [header, M1, header2, O1], removing O1 at index 3 also removes
                    // header2 at index 2, leaving [header, M1]. This applies only to the last
                    // entry; a header whose only request is in the middle of the list stays.
                    if (removeIndex > 0 && mRequests.get(removeIndex - 1).getId().equalsIgnoreCase(MyApplication.Companion.getContext().getString(R.string.header)) && removeIndex == size - 1) {
                        //last item with header
                        mRequests.remove(removeIndex);
                        mRequests.remove(removeIndex - 1);
                        notifyItemRangeRemoved(removeIndex - 1, 2);
                    } else {
                        mRequests.remove(removeIndex);
                        notifyItemRemoved(removeIndex);
                    }
                }
                break;
            }
        }
    }

    public long getOldestTimestamp() {
        // If the list ends with another person's request, returns one less than that request's
        // timestamp. Otherwise, including when the list is empty, returns the fixed constant.
        if (mRequests.size() > 0 && !mRequests.get(mRequests.size() - 1).isMyRequest()) {
            return mRequests.get(mRequests.size() - 1).getLastChangeTimestamp() - 1;
        } else {
            return 4102358400000000L;
        }
    }

    @Override
    public boolean isStickyHeader(int position) {
        return getItemViewType(position) == TYPE_HEADER;
    }

    @Override
    public void setupStickyHeaderView(View stickyHeader) {
        // Gives the stuck header a shadow above the rows scrolling beneath it.
        // teardownStickyHeaderView sets the elevation back to 0.
        ViewCompat.setElevation(stickyHeader, 10);
    }

    @Override
    public void teardownStickyHeaderView(View stickyHeader) {
        ViewCompat.setElevation(stickyHeader, 0);
    }

    private class ItemClickedListener implements View.OnClickListener {
        @Override
        public void onClick(@NonNull View view) {
            // The tag was set in setItemView. The first request whose id matches, ignoring case,
            // is passed to the listener.
            String id = (String) view.getTag();
            if (id != null) {
                for (FormRequest request : mRequests) {
                    if (request.getId().equalsIgnoreCase(id)) {
                        mListener.onRequestClicked(request);
                        break;
                    }
                }
            }
        }
    }


    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView mTextView;

        public HeaderViewHolder(final View itemView) {
            super(itemView);

            mTextView = itemView.findViewById(R.id.section_tv);
        }
    }

    /**
     * Caches the views of the item layout once, so binding does not repeat the findViewById
     * lookups.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView mTitleTv;
        TextView mTextTv;
        TextView mTimeTv;
        View mItemView;
        IconicsImageView mIconRightView;
        Button mAllEntriesBtn;
        View mSeparator;

        public ItemViewHolder(final View itemView) {
            super(itemView);

            mTitleTv = itemView.findViewById(R.id.title_tv);
            mTextTv = itemView.findViewById(R.id.text_tv);
            mTimeTv = itemView.findViewById(R.id.time_tv);
            mItemView = itemView.findViewById(R.id.item);
            mIconRightView = itemView.findViewById(R.id.icon_item_right);
            mSeparator = itemView.findViewById(R.id.separator);
            mAllEntriesBtn = itemView.findViewById(R.id.more_btn);
        }
    }
}
