/*
 * Shows a list of sites as title rows and reports the tapped row's site to a click listener.
 * update replaces the whole list and redraws it. Each bind stores the row's position as its view
 * tag, so the single onClick handler can map a tap back to the site at that index. The listener is
 * held in a static field, so every instance shares it, and the latest constructor call or
 * removeOnClickListener sets it for all of them.
 */
package team.uplink.app.ui.controller.adapters.site;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.R;
import team.uplink.app.mqtt.objects.SiteIf;
import team.uplink.app.ui.controller.activities.site.SitesActivity;

public class SitesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private List<SiteIf> mSites;
    private static SitesActivity.OnSiteClickListener mOnClickListener;

    public SitesAdapter(SitesActivity.OnSiteClickListener listener) {
        mSites = new ArrayList<>();
        mOnClickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.site_item, parent, false);
        return new SiteViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SiteViewHolder viewHolder = (SiteViewHolder) holder;

        // The stored value is the row's index at bind time; onClick casts it back to int to look
        // up the site in mSites.
        viewHolder.mItemView.setTag(position);
        viewHolder.mItemView.setOnClickListener(this);

        viewHolder.mTitleTv.setText(mSites.get(position).getTitle());
    }

    @Override
    public int getItemCount() {
        return mSites.size();
    }

    /**
     * Items are copied into the adapter's own list rather than kept by reference, so later changes
     * to the caller's list do not reach the adapter.
     */
    public void update(List<SiteIf> list) {
        mSites.clear();
        mSites.addAll(list);
        notifyDataSetChanged();
    }

    public void removeOnClickListener() {
        mOnClickListener = null;
    }

    @Override
    public void onClick(View view) {
        if (mOnClickListener != null) {
            int position = (int)view.getTag();
            mOnClickListener.onClick(mSites.get(position));
        }
    }

    public static class SiteViewHolder extends RecyclerView.ViewHolder {
        TextView mTitleTv;
        View mItemView;

        public SiteViewHolder(View itemView) {
            super(itemView);

            mTitleTv = itemView.findViewById(R.id.title_tv);

            mItemView = itemView.findViewById(R.id.item);
        }
    }
}
