/*
 * Binds Contact objects to rows that show an avatar, a name and a tagline. Taps and long presses
 * go to an optional VipUserClickListener together with the contact bound at that position. setData
 * swaps in the whole list and redraws every row. Each avatar starts as a letter drawable and is
 * replaced by a circle-cropped Glide image when the contact has an avatar URL.
 */
package ru.cynetra.chatvdvoem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.LinkedList;
import java.util.List;

import ru.cynetra.chatvdvoem.core.Contact;

/**
 * Recycler adapter listing VIP users with avatar, name and tagline; the service owns one for the
 * adult and one for the other users and hands them the server's lists.
 */
public class VipUsersAdapter extends RecyclerView.Adapter<VipUsersAdapter.VipUserViewHolder> {
    /**
     * May stay null. Then taps do nothing and long presses are not consumed.
     */
    private VipUserClickListener listener = null;
    private List<Contact> data = new LinkedList<>();

    public void setListener(VipUserClickListener listener) {
        this.listener = listener;
    }

    public void setData(List<Contact> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VipUserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vip_user, parent, false);
        return new VipUserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VipUserViewHolder holder, int position) {
        // The final local is captured by both lambdas, and they are set again on every bind, so a
        // recycled holder always reports the contact it shows now.
        final Contact contact = data.get(position);
        holder.bind(contact);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null)
                listener.onVipUserClick(contact);
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null)
                listener.onVipUserLongClick(contact);
            // Returning false when there is no listener leaves the long press unconsumed.
            return listener != null;
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class VipUserViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatar;
        private TextView userName;
        private TextView tagLine;

        VipUserViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            userName = itemView.findViewById(R.id.userName);
            tagLine = itemView.findViewById(R.id.tagLine);
        }

        void bind(@NonNull Contact contact) {
            userName.setText(contact.getName());
            tagLine.setText(contact.getTagLine());
            // A null or empty tagline is hidden, so the row does not keep an empty line.
            tagLine.setVisibility(contact.getTagLine() == null || contact.getTagLine().isEmpty() ? View.GONE : View.VISIBLE);

            // A letter avatar stays when there is no image URL.
            String name = contact.getName();
            // The first character of the name is used, or "?" when the name is null or empty. For
            // example, "Anna" gives "A".
            avatar.setImageDrawable(new CircleAvatar(contact.getColor(), name == null || name.isEmpty() ? "?" : name.substring(0, 1), null));
            // Glide is only asked to load when the URL is non-empty; otherwise the letter drawable
            // set above stays.
            if (contact.getAvatar() != null && !contact.getAvatar().isEmpty()) {
                Glide.with(itemView.getContext())
                        .load(contact.getAvatar())
                        .apply(RequestOptions.circleCropTransform())
                        .into(avatar);
            }
        }
    }
}
