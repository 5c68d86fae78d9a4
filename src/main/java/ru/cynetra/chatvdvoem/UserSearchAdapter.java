/*
 * Binds a list of contacts to rows that show a name, an online marker, a selected marker and an
 * avatar. A row click marks its contact selected once, redraws that row and hands the contact to
 * the listener. Clicks are ignored when no listener is set or when the contact is already
 * selected. The data list is public and is replaced or edited by its owner, who must call the
 * notify methods afterward.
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

import java.util.List;

import ru.cynetra.chatvdvoem.core.Contact;

public class UserSearchAdapter extends RecyclerView.Adapter<UserSearchAdapter.ContactViewHolder>{
    /**
     * Shared with the owning model, which clears, appends to or reassigns it directly.
     */
    public List<Contact> data;
    public SearchClickListener listener;

    public UserSearchAdapter(@NonNull List<Contact> data) {
        this.data = data;
    }

    @NonNull
    @Override
    public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ContactViewHolder(
            inflater.inflate(R.layout.item_search, parent, false)
        );
    }

    @Override
    public void onBindViewHolder(@NonNull final ContactViewHolder holder, int position) {
        final Contact contact = data.get(position);
        holder.bind(contact);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null && !contact.isSelected) {
                contact.isSelected = true;
                // The holder may be detached by the time of the click. Passing NO_POSITION to
                // notifyItemChanged would target no valid row.
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                    notifyItemChanged(holder.getAdapterPosition());

                listener.onClick(contact);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class ContactViewHolder extends RecyclerView.ViewHolder {
        private TextView userName;
        private ImageView online;
        private ImageView avatar;
        private ImageView selected;
        private View lastMessageFrame;

        ContactViewHolder(View itemView) {
            super(itemView);
            selected = itemView.findViewById(R.id.selected);
            lastMessageFrame = itemView.findViewById(R.id.lastMessageFrame);
            userName = itemView.findViewById(android.R.id.text1);
            avatar = itemView.findViewById(R.id.avatar);
            online = itemView.findViewById(R.id.online);
        }

        void bind(@NonNull Contact contact) {
            if (contact.isSelected)
                selected.setVisibility(View.VISIBLE);
            else
                selected.setVisibility(View.GONE);

            // Search rows always hide the last message frame.
            lastMessageFrame.setVisibility(View.GONE);
            userName.setText(contact.getName());
            if (contact.isOnline())
                online.setVisibility(View.VISIBLE);
            else
                online.setVisibility(View.GONE);

            // The placeholder letter avatar uses the first character of the name; substring(0, 1)
            // throws on an empty name.
            CircleAvatar ca = new CircleAvatar(
                contact.getColor(),
                contact.getName().substring(0, 1),
                null
            );

            // Clearing cancels any pending load for this recycled view, so a previous contact's
            // image cannot land on this row.
            Glide.with(itemView.getContext()).clear(avatar);
            avatar.setImageDrawable(ca);
            // The remote avatar replaces the placeholder only when a non-empty URL is present.
            if (contact.getAvatar() != null && !contact.getAvatar().isEmpty()) {

                Glide
                    .with(itemView.getContext())
                    .load(contact.getAvatar())
                    .apply(RequestOptions.circleCropTransform())
                    .into(avatar);
            }
        }
    }
}
