/*
 * Binds a list of purchases to rows of the item_purchase layout, showing each purchase's time,
 * type label and credits, with alternating row shading. A tap on a row is forwarded to the
 * PurchaseListener given at construction.
 */
package ru.cynetra.chatvdvoem;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class PurchasesAdapter extends RecyclerView.Adapter<PurchasesAdapter.PurchasesViewHolder> {
    /**
     * Held by reference as passed in; getItemCount and onBindViewHolder read it directly.
     */
    List<Purchase> data;
    private PurchaseListener listener;

    PurchasesAdapter(List<Purchase> data, PurchaseListener listener) {
        this.data = data;
        this.listener = listener;
    }

    @Override
    public PurchasesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_purchase, parent, false);
        return new PurchasesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PurchasesViewHolder holder, int position) {
        // Both branches set a color because holders are recycled, so an even row must clear any
        // tint left from an earlier odd position; position 0 is clear, 1 tinted, 2 clear.
        if (position % 2 == 0) {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            holder.itemView.setBackgroundColor(Color.parseColor("#2075A5DE"));
        }

        Purchase purchase = data.get(position);
        holder.bind(purchase);
        // Set again on each bind so that a recycled view reports the purchase now at this
        // position, not the one it showed before.
        holder.itemView.setOnClickListener(v -> listener.onPurchaseSelected(purchase));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class PurchasesViewHolder extends RecyclerView.ViewHolder {
        /**
         * One formatter per holder, in the default locale; the pattern gives text such as "5 Mar
         * 14:07".
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM H:mm", Locale.getDefault());
        TextView time;
        TextView type;
        TextView credits;

        PurchasesViewHolder(View view) {
            super(view);
            time = view.findViewById(R.id.time);
            type = view.findViewById(R.id.type);
            credits = view.findViewById(R.id.credits);
        }

        void bind(Purchase purchase) {
            String typeDescr = itemView.getContext().getString(purchase.type.descr);
            // time is in seconds; the long literal makes the millisecond product a long, so
            // 1700000000 becomes 1700000000000 without int overflow.
            time.setText(dateFormat.format(new Date(purchase.time * 1000L)));
            type.setText(typeDescr);
            credits.setText(Integer.toString(purchase.credits));
        }
    }
}
