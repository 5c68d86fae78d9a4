/*
 * A RecyclerView adapter that shows one item_buy_coins row for each BuyableItem in the given list.
 * Each row is bound through the holder's bind with the one shared click listener. The list is held
 * by reference and the adapter keeps no copy of it.
 */
package ru.cynetra.chatvdvoem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

class CoinsBuyAdapter extends RecyclerView.Adapter<CoinsAdapterViewHolder>{
    private List<BuyableItem> data;
    private ItemClickListener listener;

    CoinsBuyAdapter(List<BuyableItem> data, ItemClickListener listener) {
        this.data = data;
        this.listener = listener;
    }

    @NonNull
    @Override
    public CoinsAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_buy_coins, parent, false);

        return new CoinsAdapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CoinsAdapterViewHolder holder, int position) {
        // Every row gets the same listener; the holder's bind receives that row's item alongside
        // it.
        holder.bind(data.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
