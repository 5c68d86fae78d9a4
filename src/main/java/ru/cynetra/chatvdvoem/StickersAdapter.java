/*
 * Gives a grid one cell per sticker from a list that setData replaces as a whole. Each cell's
 * image is requested through Glide from the URL that ChatCore builds from the sticker's group id
 * and id.
 */
package ru.cynetra.chatvdvoem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import ru.cynetra.chatvdvoem.core.ChatCore;
import ru.cynetra.chatvdvoem.core.Sticker;

/**
 * Grid adapter over the stickers of the enabled packs, pack after pack; the images are loaded
 * from the server like the stickers in the chat list.
 */
public class StickersAdapter extends BaseAdapter {
    private List<Sticker> data = new ArrayList<>();

    /**
     * The caller's list is kept as it is, not copied, and it must not be null because getCount
     * calls size on it. notifyDataSetChanged makes the grid ask again for the count and the cells.
     */
    void setData(List<Sticker> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids only hold until the next setData.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled cell is reused when the grid passes one, and inflation happens only when
        // there is none.
        if (view == null)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker, parent, false);

        ImageView image = view.findViewById(R.id.sticker);
        Sticker sticker = data.get(position);
        // Glide.with(view) ties the request to the cell's lifecycle, and loading into a reused
        // ImageView replaces any request still running for it.
        Glide.with(view)
                .load(ChatCore.getStickerUrl(sticker.getGroupId(), sticker.getId()))
                .into(image);
        return view;
    }
}
