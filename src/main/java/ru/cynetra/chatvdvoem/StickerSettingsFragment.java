package ru.cynetra.chatvdvoem;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import ru.cynetra.chatvdvoem.core.ChatCore;
import ru.cynetra.chatvdvoem.core.StickerGroup;
import ru.cynetra.chatvdvoem.view.LocalWebView;

/**
 * Sticker pack settings (opened by ChatActivity.showStickerSettings): every pack with a switch
 * that turns it on or off in the sticker panel, the server keeping the list of enabled packs; a
 * tap on a paid pack not yet bought opens its purchase dialog. "More stickers" shows the server's
 * sticker page.
 */
public class StickerSettingsFragment extends Fragment {
    private StickerService ss;
    private GroupsAdapter groupsAdapter;
    private LocalWebView webView;

    /**
     * The sticker grid is rebuilt on every change of the packs, so its notifications refresh this
     * list too.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            groupsAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes the fragment is hosted by ChatActivity.
        ChatActivity act = (ChatActivity) getActivity();
        act.setCurrentFragment(CurrentFragment.STICKERS_LIST);
        ActionBar actionBar = act.getSupportActionBar();
        actionBar.setTitle(R.string.stickers);
        actionBar.setSubtitle(null);

        View view = inflater.inflate(R.layout.frg_sticker_settings, container, false);
        // The service is shared, so its pack list and adapters outlive this fragment.
        ss = StickerService.getInstance(act.getApplicationContext());

        RecyclerView groups = view.findViewById(R.id.stickerGroups);
        groups.setLayoutManager(new LinearLayoutManager(act));
        groupsAdapter = new GroupsAdapter();
        groups.setAdapter(groupsAdapter);

        webView = view.findViewById(R.id.webView);
        // With a WebViewClient set, links load inside this WebView instead of leaving the app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        view.findViewById(R.id.moreStickers).setOnClickListener(v -> {
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(ChatCore.getStickersInstallUrl());
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The observer is registered only while the fragment is started. The extra refresh covers
        // pack changes made while it was stopped.
        ss.getStickerAdapter().registerDataSetObserver(observer);
        groupsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with onStart, so the service's adapter stops holding this fragment after stop.
        ss.getStickerAdapter().unregisterDataSetObserver(observer);
    }

    private void setEnabled(StickerGroup group, boolean enabled) {
        ChatService service = ChatService.getInstanse();
        // While offline nothing is stored. Rebinding puts the switch back to the pack's stored
        // state.
        if (!service.isConnected()) {
            Toast.makeText(getActivity(), R.string.noServerConnection, Toast.LENGTH_SHORT).show();
            groupsAdapter.notifyDataSetChanged();
            return;
        }
        // The local state changes first, then the server receives the full list of enabled pack
        // ids, not only this pack.
        service.setStickerGroupStatus(ss.setGroupEnabled(group.getId(), enabled));
    }

    private class GroupsAdapter extends RecyclerView.Adapter<GroupViewHolder> {
        @NonNull
        @Override
        public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker_group, parent, false);
            return new GroupViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull GroupViewHolder holder, int position) {
            // Rows read the service's current list on each bind, so the count and rows follow
            // update() once notified.
            final StickerGroup group = ss.getStickerGroups().get(position);
            holder.name.setText(group.getName());
            holder.descr.setText(group.getDescription());
            Glide.with(holder.itemView)
                    .load(ChatCore.getStickerUrl(group.getId(), group.getLogoId()))
                    .into(holder.logo);

            // A paid pack not yet bought shows its price and opens the purchase dialog on a tap.
            final boolean mustBuy = group.getPrice() > 0 && !group.isPurchased();
            holder.price.setVisibility(mustBuy ? View.VISIBLE : View.GONE);
            holder.price.setText(Integer.toString(group.getPrice()));
            // Free and bought packs get a null listener. This also clears a listener left on a
            // recycled row.
            holder.itemView.setOnClickListener(mustBuy
                    ? v -> new BuyStickersDialog().show(getFragmentManager(), group)
                    : null);

            // The listener is cleared before setChecked, so binding a recycled row does not call
            // setEnabled with another pack's state.
            holder.enabled.setOnCheckedChangeListener(null);
            holder.enabled.setChecked(group.isEnabled());
            holder.enabled.setOnCheckedChangeListener((buttonView, isChecked) -> setEnabled(group, isChecked));
        }

        @Override
        public int getItemCount() {
            return ss.getStickerGroups().size();
        }
    }

    private static class GroupViewHolder extends RecyclerView.ViewHolder {
        private ImageView logo;
        private TextView name;
        private TextView descr;
        private TextView price;
        private SwitchCompat enabled;

        GroupViewHolder(View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.logo);
            name = itemView.findViewById(R.id.packName);
            descr = itemView.findViewById(R.id.packDescr);
            price = itemView.findViewById(R.id.price);
            enabled = itemView.findViewById(R.id.enabled);
        }
    }
}
