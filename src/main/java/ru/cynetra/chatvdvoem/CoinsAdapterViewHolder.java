package ru.cynetra.chatvdvoem;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row of CoinsBuyAdapter: title, price and the discount when the item has one.
 */
class CoinsAdapterViewHolder extends RecyclerView.ViewHolder {
    private TextView title;
    private TextView price;
    private TextView discount;

    /**
     * Views are looked up once here so that bind only sets values on the recycled row.
     */
    CoinsAdapterViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
        price = itemView.findViewById(R.id.price);
        discount = itemView.findViewById(R.id.discount);
    }

    void bind(BuyableItem item, ItemClickListener listener) {
        title.setText(item.title);
        price.setText(item.price);
        if (item.discount > 0) {
            discount.setText(itemView.getContext().getString(R.string.coins_discount, item.discount));
            discount.setVisibility(View.VISIBLE);
        } else {
            // Rows are recycled, so the discount must be hidden explicitly, or a previous item's
            // discount would remain.
            discount.setVisibility(View.GONE);
        }
        // The listener is replaced on every bind, so a click reports the item currently shown, not
        // an earlier one.
        itemView.setOnClickListener(v -> listener.onItemClicked(item));
    }
}
