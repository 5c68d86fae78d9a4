/*
 * Copies each cursor row into a Row snapshot, closes the cursor, and serves every later read from
 * the rows list. The order comes from lastTime, where a time in the shared lastMessageTime map,
 * updated by setLastMessage, overrides the stored column. Removing and renaming write to ChatDB
 * first and then patch the rows in memory. The unread, lastMessageTime and lastMessages maps
 * belong to the caller and are read, and for the last two also written, in place.
 */
package ru.cynetra.chatvdvoem.db;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import ru.cynetra.chatvdvoem.CircleAvatar;
import ru.cynetra.chatvdvoem.R;

/**
 * List adapter over the contacts (or the saved chats) cursor of ChatDB: one row per user with the
 * last message, its time and the unread counter, newest conversation first. Rows can be selected
 * for the list's action mode; the selection is kept by guid, so it follows a row when the list is
 * re-sorted.
 */
public class ContactListAdapter extends BaseAdapter {

    /**
     * A snapshot of one user's cursor columns. vipExp is a Long so that a NULL column stays null
     * and is not read as 0.
     */
    private static class Row {
        String guid;
        String name;
        String avatar;
        int color;
        int accepted;
        Long vipExp;
        long lastMsgTime;
    }

    private final Context context;
    private final Map<String, Integer> unread;
    private final Map<String, Long> lastMessageTime;
    private final boolean savedChats;
    /**
     * Not final, because setCursor may swap it. setLastMessage writes into whichever map is
     * current, so that map must be non-null there, while getView accepts null.
     */
    private Map<String, String> lastMessages;
    /**
     * Held in memory only and filled only by setLastMessage, so after a reload only messages set
     * during this adapter's life get the "mine" prefix.
     */
    private final Set<String> lastFromMe = new HashSet<>();
    /**
     * Holds guids rather than positions, so a selection stays with its user when the rows are
     * sorted again.
     */
    private final Set<String> selected = new HashSet<>();
    private List<Row> rows = new ArrayList<>();

    /**
     * lastMessageTime must be non-null because lastTime calls get on it. unread may be null, since
     * getView checks it.
     */
    public ContactListAdapter(Cursor c, Context ctx, Map<String, Integer> unread, Map<String, Long> lastMessageTime, boolean savedChats, Map<String, String> lastMessages) {
        this.context = ctx;
        this.unread = unread;
        this.lastMessageTime = lastMessageTime;
        this.savedChats = savedChats;
        this.lastMessages = lastMessages;
        readCursor(c);
    }

    /**
     * Reloads the rows from the cursor and closes it; null lastMessages keeps the current ones.
     */
    public void setCursor(Cursor c, Map<String, String> lastMessages) {
        if (lastMessages != null)
            this.lastMessages = lastMessages;
        readCursor(c);
        notifyDataSetChanged();
    }

    /**
     * Builds a new list and swaps it in whole. Every listed column must be in the cursor, or
     * getColumnIndexOrThrow throws IllegalArgumentException.
     */
    private void readCursor(Cursor c) {
        List<Row> list = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                Row row = new Row();
                row.guid = c.getString(c.getColumnIndexOrThrow(ChatDB.FIELD_USERS_GUID));
                row.name = c.getString(c.getColumnIndexOrThrow(ChatDB.FIELD_USERS_NAME));
                row.avatar = c.getString(c.getColumnIndexOrThrow(ChatDB.FIELD_USERS_AVATAR));
                row.color = c.getInt(c.getColumnIndexOrThrow(ChatDB.FIELD_USERS_COLOR));
                int acceptedIdx = c.getColumnIndexOrThrow(ChatDB.FIELD_USERS_ACCEPTED);
                // Outgoing requests (contact 3) are stored without an accepted value: still
                // pending, 0. Other rows without one predate the column and count as accepted.
                if (c.isNull(acceptedIdx)) {
                    // Any is_contact value other than 3 gives 1 here.
                    row.accepted = c.getInt(c.getColumnIndexOrThrow(ChatDB.FIELD_USERS_IS_CONTACT)) == 3 ? 0 : 1;
                } else {
                    row.accepted = c.getInt(acceptedIdx);
                }
                int vipIdx = c.getColumnIndexOrThrow(ChatDB.FIELD_USERS_VIP_EXP);
                // The NULL check comes first because getLong has no way to report a NULL.
                row.vipExp = c.isNull(vipIdx) ? null : c.getLong(vipIdx);
                row.lastMsgTime = c.getLong(c.getColumnIndexOrThrow(ChatDB.FIELD_USERS_LAST_MSG_TIME));
                list.add(row);
            } while (c.moveToNext());
        }
        // The cursor is closed here, so the caller must not use it afterwards.
        c.close();
        rows = list;
        // Drops selections whose guid is no longer in the list, so getSelectedItemCount only
        // counts rows that exist.
        selected.retainAll(guids());
        sort();
    }

    private Set<String> guids() {
        Set<String> result = new HashSet<>();
        for (Row row : rows)
            result.add(row.guid);
        return result;
    }

    private long lastTime(Row row) {
        Long time = lastMessageTime.get(row.guid);
        // For example, a map time of 1700 for the guid beats a column value of 1500. With no map
        // entry, the result is 1500.
        return time != null ? time : row.lastMsgTime;
    }

    private void sort() {
        // Comparing b with a gives descending order. Collections.sort is stable, so rows with
        // equal times keep the order they had before.
        Collections.sort(rows, (a, b) -> Long.compare(lastTime(b), lastTime(a)));
    }

    /**
     * Shows a new last message of a conversation and moves it to the top.
     */
    public void setLastMessage(boolean fromMe, String guid, String text, long time) {
        lastMessages.put(guid, text);
        if (fromMe)
            lastFromMe.add(guid);
        else
            lastFromMe.remove(guid);
        // Once the time is in the map, lastTime prefers it, so the sort below moves this row to
        // the top.
        lastMessageTime.put(guid, time);
        sort();
        notifyDataSetChanged();
    }

    private Row findRow(String guid) {
        for (Row row : rows) {
            // A linear scan in which the first matching row wins.
            if (row.guid.equals(guid))
                return row;
        }
        return null;
    }

    public int getAccepted(int position) {
        return rows.get(position).accepted;
    }

    public String getAvatar(int position) {
        return rows.get(position).avatar;
    }

    public int getColor(int position) {
        return rows.get(position).color;
    }

    public String getGuid(int position) {
        return rows.get(position).guid;
    }

    public String getName(int position) {
        return rows.get(position).name;
    }

    /**
     * Null when the guid is not in this list.
     */
    public String getName(String guid) {
        Row row = findRow(guid);
        return row != null ? row.name : null;
    }

    public Long getVipExp(String guid) {
        Row row = findRow(guid);
        return row != null ? row.vipExp : null;
    }

    public boolean isContactExist(String guid) {
        return findRow(guid) != null;
    }

    public int getSelectedItemCount() {
        return selected.size();
    }

    /**
     * Positions of the selected rows in ascending order.
     */
    public Iterable<Integer> getSelectedItems() {
        // The positions belong to the current order and go stale after any sort, for example one
        // caused by setLastMessage.
        Set<Integer> positions = new TreeSet<>();
        for (int i = 0; i < rows.size(); i++) {
            if (selected.contains(rows.get(i).guid))
                positions.add(i);
        }
        return positions;
    }

    public boolean isItemSelected(int position) {
        return selected.contains(rows.get(position).guid);
    }

    /**
     * Only the selection set changes; there is no redraw, so the caller must refresh the list to
     * show the highlight.
     */
    public void setSelection(int position, boolean select) {
        if (select)
            selected.add(rows.get(position).guid);
        else
            selected.remove(rows.get(position).guid);
    }

    public void unselectAll() {
        selected.clear();
    }

    /**
     * Deletes the selected users with their messages from the database and from the list.
     */
    public void removeSelected() {
        ChatDB db = ChatDB.getInstance(context);
        Iterator<Row> it = rows.iterator();
        while (it.hasNext()) {
            Row row = it.next();
            if (selected.contains(row.guid)) {
                db.removeUser(row.guid, false, !savedChats);
                // Removing through the iterator allows deletion during the loop without a
                // ConcurrentModificationException.
                it.remove();
            }
        }
        selected.clear();
        notifyDataSetChanged();
    }

    public void removebyGuid(String guid) {
        // The database delete happens even when the guid is not in this list.
        ChatDB.getInstance(context).removeUser(guid, false, !savedChats);
        Row row = findRow(guid);
        if (row != null)
            rows.remove(row);
        selected.remove(guid);
        notifyDataSetChanged();
    }

    /**
     * Stores the new name locally; a contact's name is also sent to the server by the caller.
     */
    public void renameByGuid(String guid, String name, boolean readOnly) {
        // The database write happens even when the guid is not in this list.
        ChatDB.getInstance(context).setName(guid, name);
        Row row = findRow(guid);
        if (row != null)
            row.name = name;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the row's guid string, not the Row.
        return rows.get(position).guid;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false);

        Row row = rows.get(position);
        ImageView avatar = view.findViewById(R.id.avatar);
        TextView userName = view.findViewById(R.id.userName);
        TextView lastMessage = view.findViewById(R.id.lastMessage);
        TextView time = view.findViewById(R.id.time);
        TextView unreadCounter = view.findViewById(R.id.unread);

        // The highlight is an ARGB colour with alpha 0x55, so roughly a third opaque over the row.
        view.setBackgroundColor(selected.contains(row.guid) ? 0x553F51B5 : Color.TRANSPARENT);
        userName.setText(row.name);

        // Pending requests show their state in place of a last message.
        String text;
        // Request states are shown only in the contacts list; saved chats always show the last
        // message.
        if (row.accepted == 0 && !savedChats) {
            text = context.getString(R.string.request_sent);
        } else if (row.accepted == 2 && !savedChats) {
            text = context.getString(R.string.request_incoming);
        } else {
            text = lastMessages != null ? lastMessages.get(row.guid) : null;
            // The prefix appears only when setLastMessage last recorded this conversation as
            // fromMe.
            if (text != null && lastFromMe.contains(row.guid))
                text = context.getString(R.string.last_message_mine, text);
        }
        lastMessage.setText(text);
        lastMessage.setVisibility(text == null ? View.GONE : View.VISIBLE);

        long last = lastTime(row);
        // A time of 0 or less, such as a row with nothing in the map and 0 in the column, hides
        // the time. A time from today shows the clock time, and any other shows the date.
        if (last > 0) {
            time.setText(DateUtils.isToday(last)
                    ? DateFormat.getTimeFormat(context).format(last)
                    : DateFormat.getDateFormat(context).format(last));
            time.setVisibility(View.VISIBLE);
        } else {
            time.setVisibility(View.GONE);
        }

        // A null unread map, a missing entry or a count of 0 all hide the counter.
        Integer count = unread != null ? unread.get(row.guid) : null;
        if (count != null && count > 0) {
            unreadCounter.setText(Integer.toString(count));
            unreadCounter.setVisibility(View.VISIBLE);
        } else {
            unreadCounter.setVisibility(View.GONE);
        }

        // A letter avatar stays when there is no image URL; the clear cancels a load still
        // running for the row this view showed before.
        String letter = row.name == null || row.name.isEmpty() ? "?" : row.name.substring(0, 1);
        Glide.with(context).clear(avatar);
        // A colour of 0 counts as unset and becomes gray.
        avatar.setImageDrawable(new CircleAvatar(row.color != 0 ? row.color : Color.GRAY, letter, null));
        if (row.avatar != null && !row.avatar.isEmpty()) {
            Glide.with(context)
                    .load(row.avatar)
                    .apply(RequestOptions.circleCropTransform())
                    .into(avatar);
        }
        return view;
    }
}
