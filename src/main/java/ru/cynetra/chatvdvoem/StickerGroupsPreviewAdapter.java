package ru.cynetra.chatvdvoem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import ru.cynetra.chatvdvoem.core.ChatCore;
import ru.cynetra.chatvdvoem.core.StickerGroup;

/**
 * Horizontal strip with the logo of each enabled sticker pack; a click reports the grid position
 * of the pack's first sticker, so the listener can scroll the sticker grid there.
 */
public class StickerGroupsPreviewAdapter extends RecyclerView.Adapter<StickerGroupsPreviewAdapter.PreviewViewHolder> {
    /**
     * The listener may stay null; clicks are then ignored.
     */
    private PreviewClick listener = null;
    private List<StickerGroup> groups = new ArrayList<>();
    private List<Integer> firstPositions = new ArrayList<>();

    void registerListener(PreviewClick listener) {
        this.listener = listener;
    }

    /**
     * firstPositions holds, for each group, the grid position of its first sticker.
     */
    void setData(List<StickerGroup> groups, List<Integer> firstPositions) {
        // groups and firstPositions must have the same length and matching indexes. Both lists are
        // kept as given, not copied.
        this.groups = groups;
        this.firstPositions = firstPositions;
        // Both lists are replaced whole, so every row is rebound.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PreviewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker_group_preview, parent, false);
        return new PreviewViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PreviewViewHolder holder, int position) {
        StickerGroup group = groups.get(position);
        // The position is captured at bind time. A click reports the value from the last bind,
        // which setData refreshes for every row.
        final int stickerPosition = firstPositions.get(position);
        Glide.with(holder.itemView)
                .load(ChatCore.getStickerUrl(group.getId(), group.getLogoId()))
                .into(holder.logo);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null)
                listener.onItemClick(stickerPosition);
        });
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    static class PreviewViewHolder extends RecyclerView.ViewHolder {
        private ImageView logo;

        PreviewViewHolder(View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.logo);
        }
    }
}
