/*
 * RecyclerView adapter that shows a fixed list of MenuEntry items, each bound as the view model of
 * an inflated card layout.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ui.binding.CardItemBinding;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {

    private List<MenuEntry> items;
    public MenuAdapter(List<MenuEntry> list) {
        // Copies the list, so later changes to the caller's list do not show in the adapter.
        this.items = new ArrayList<>(list);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }
    @Override
    public void onBindViewHolder(MenuViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void bindItem(MenuViewHolder holder, int position) {
        holder.bind(items.get(position));
    }
    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the item view itself.
        CardItemBinding binding = CardItemBinding.inflate(LayoutInflater.from(parent.getContext()),
                parent, false);
        return new MenuViewHolder(binding);
    }


    public static class MenuViewHolder extends RecyclerView.ViewHolder {

        private CardItemBinding binding;

        public MenuViewHolder(CardItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        public void bind(MenuEntry model) {
            binding.setViewModel(model);
            // Forces the binding to apply now instead of at the next frame, so the card is laid
            // out with the new entry.
            binding.executePendingBindings();
        }
    }
}
