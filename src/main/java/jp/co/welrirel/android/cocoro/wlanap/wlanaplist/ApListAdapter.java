/*
 * Backs the access-point RecyclerView with a list of WifiScanItem, one row per item showing its
 * ssid. The owning fragment replaces the contents with clearItems and addItems and then notifies
 * the change itself. A row click passes the bound item to the OnItemClickListener and then
 * notifies the fragment listener. The public ready flag is not read here; the fragment's click
 * listener uses it as a gate against repeated connects.
 */
package jp.co.welrirel.android.cocoro.wlanap.wlanaplist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import model.WifiScanItem;
import app.resources.RawIds;
import app.resources.ViewIds;

import java.util.ArrayList;
import java.util.List;

public class ApListAdapter extends RecyclerView.Adapter {
    /**
     * Owned by the adapter; addItems appends, so callers clear first when they want to replace the
     * list.
     */
    private final List<WifiScanItem> items = new ArrayList<WifiScanItem>();
    private final WlanAPListFragment.OnListFragmentInteractionListener listener;
    private final OnItemClickListener itemListener;
    public class ApViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final TextView ssidText;
        public WifiScanItem item;

        public ApViewHolder(View view) {
            super(view);
            itemView = view;
            ssidText = (TextView) view.findViewById(ViewIds.ssidText);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + item.toString() + "'";
        }
    }

    public boolean ready;

    interface OnItemClickListener {
        void onItemClick(WifiScanItem item);
    }

    /**
     * Unlike a row click, this calls itemListener without a null check and skips the fragment
     * listener; the fragment uses it to select an item without a tap.
     */
    void notifyItemSelected(WifiScanItem item) {
        itemListener.onItemClick(item);
    }

    @Override
    public ApViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(RawIds.itemWlanAp, parent, false);
        return new ApViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder scanItemViewHolder, int i) {
        bindItem((ApViewHolder)scanItemViewHolder, i);
    }

    /**
     * Does not notify the RecyclerView; the caller must call notifyDataSetChanged afterwards.
     */
    void addItems(List<WifiScanItem> infos) {
        items.addAll(infos);
    }

    void clearItems() {
        items.clear();
    }

    public void bindItem(ApViewHolder holder, int position) {
        holder.item = items.get(position);
        holder.ssidText.setText(items.get(position).ssid);
        // The click handler reads holder.item when it fires, so a recycled holder reports the item
        // it shows now, not the one it showed when first bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != itemListener) {
                    itemListener.onItemClick(holder.item);
                }
                if (null != listener) {
                    listener.onListFragmentInteraction();
                }
            }
        });
    }

    /**
     * Either listener may be null; a row click skips whichever one is null.
     */
    public ApListAdapter(WlanAPListFragment.OnListFragmentInteractionListener listener, OnItemClickListener itemListener) {
        this.listener = listener;
        this.itemListener = itemListener;
    }
}
