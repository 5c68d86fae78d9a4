/*
 * RecyclerView adapter showing a fixed list of coin amounts; tapping a row passes that row's count
 * to the SendCoinsListener given at construction. The rows are built once in the constructor and
 * never change, so getItemCount is always seven.
 */
package ru.cynetra.chatvdvoem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedList;
import java.util.List;

class SendCoinsAdapter extends RecyclerView.Adapter<SendCoinsAdapter.SendCoinsViewHolder> {
	/**
	 * One list option: count is the coin amount, or -1 for the row labelled as another amount.
	 */
	static class CoinsPack {
		int count;
		boolean checked = false;

		CoinsPack(int count) {
			this.count = count;
		}
	}

	class SendCoinsViewHolder extends RecyclerView.ViewHolder {

		private TextView coinsAmount;

		public SendCoinsViewHolder(View itemView) {
			super(itemView);
			coinsAmount = itemView.findViewById(R.id.coinsAmount);
		}

		void bind(CoinsPack coinsPack) {
			if (coinsPack.count == -1) {
				coinsAmount.setText("Другая сумма");
			} else {
				coinsAmount.setText(coinsPack.count + " монет");
			}
		}
	}

	private SendCoinsListener listener;
	private List<CoinsPack> data = new LinkedList<>();

	/**
	 * Six preset amounts followed by the -1 entry, so the custom option is always the last row.
	 */
	SendCoinsAdapter(SendCoinsListener listener) {
		this.listener = listener;
		data.add(new CoinsPack(20));
		data.add(new CoinsPack(50));
		data.add(new CoinsPack(100));
		data.add(new CoinsPack(200));
		data.add(new CoinsPack(500));
		data.add(new CoinsPack(1000));
		data.add(new CoinsPack(-1));
	}

	@Override
	public SendCoinsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new SendCoinsViewHolder(
				LayoutInflater.from(parent.getContext()).inflate(R.layout.item_coin_pack, parent, false));
	}

	@Override
	public void onBindViewHolder(SendCoinsViewHolder holder, int position) {
		CoinsPack pack = data.get(position);
		holder.bind(pack);
		// The listener receives the raw count, so it must handle -1 itself, e.g. tapping the last
		// row calls onSendCoins(-1).
		holder.itemView.setOnClickListener(view -> listener.onSendCoins(pack.count));
	}

	@Override
	public int getItemCount() {
		return data.size();
	}

}
