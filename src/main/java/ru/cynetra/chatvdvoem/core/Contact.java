/*
 * Holds one chat contact as parsed from a server JSON object, and turns it back into a small JSON
 * object or into ContentValues for a ChatDB row. Parsing maps the server's color code through a
 * fixed palette, folds the status string into the numeric accepted field, and copies the expires
 * array into a list whose size seeds amount. After that, incAmount and extendVip change amount and
 * the list independently, so amount can drift from expires.size().
 */
package ru.cynetra.chatvdvoem.core;

import android.content.ContentValues;
import android.graphics.Color;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cynetra.chatvdvoem.db.ChatDB;

public class Contact {
    private String name;
    private String guid;
    private Long vipExpires;
    private boolean hasLastMessageWithoutTimer;
    private boolean timerEnabled;
    private boolean imagesTimerEnabled;
    private Long lastMsgId;
    private String lastMessage;
    private Long lastMsgTime;
    private Long firstUnread;
    private int color;
    /**
     * Eighteen palette entries; getColorByCode picks one by taking the code modulo this length.
     */
    private static int[] colors = {
            -1340591, -1398455, -1458625, -1452737, -3159489, -6174615, -13326744, -13325664,
            -12732448, -13003320, -13273684, -7760740, -12102046, -11970146, -8430433, -6137442,
            -1415531, -1417644};
    private String avatar;
    /**
     * Set from the server as 1 for active, 2 for incoming_request and 0 for outgoing_request; the
     * name-and-guid constructor leaves it at 0.
     */
    public int accepted;
    private boolean online;
    private boolean adult;

    /**
     * Java's % keeps the sign of the code, so code 20 gives index 2, while code -3 gives remainder
     * -3, fails the range check and falls back to Color.CYAN.
     */
    public static int getColorByCode(int code) {
        int rem = code % colors.length;
        if (rem >= 0 && rem < colors.length)
            return colors[rem];
        return Color.CYAN;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public String getAvatar() {
        return avatar;
    }

    public Long getLastMsgId() {
        return lastMsgId;
    }

    public Long getFirstUnread() {
        return firstUnread;
    }

    public Long getLastMsgTime() {
        return lastMsgTime;
    }

    private List<Long> expires;
    private int amount;


    public Contact(String name, String guid) {
        this.name = name;
        this.guid = guid;
    }

    /**
     * Writes only name and guid, so reading the result back through the JSON constructor loses
     * every other field; on a JSONException the stack trace is printed and whatever was added so
     * far is returned.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("name", name);
            result.put("guid", guid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public Contact(JSONObject c) {
        this.name = c.optString("name");
        this.guid = c.optString("guid");
        // vipExpires stays null when the key is missing or holds JSON null, and becomes 0 when
        // present but not readable as a number.
        if (!c.isNull("vip_expires"))
            this.vipExpires = c.optLong("vip_expires", 0);
        // Only the key's presence counts here; its value is ignored, even if it is false.
        this.hasLastMessageWithoutTimer = c.has("last_msg_without_timer");
        this.timerEnabled = c.optInt("timer_enabled") == 1 ? true : false;
        this.imagesTimerEnabled = c.optInt("images_timer_enabled") == 1 ? true : false;
        this.color = getColorByCode(c.optInt("color", 0));
        this.avatar = c.optString("avatar", null);
        if (c.has("first_unread"))
            this.firstUnread = c.optLong("first_unread");
        JSONObject lastMsg = c.optJSONObject("last_msg");
        if (lastMsg != null) {
            // With a last_msg object but no msg_id the id is -1; without last_msg both the id and
            // the text stay null.
            this.lastMsgId = lastMsg.optLong("msg_id", -1);
            this.lastMessage = lastMsg.optString("message", null);
        }
        // A missing last_active gives 0; otherwise the value is multiplied by 1000, so 1700
        // becomes 1700000.
        this.lastMsgTime = c.optLong("last_active", 0) * 1000;
        this.online = c.optBoolean("online");
        this.adult = c.optBoolean("adult");
        this.tagLine = c.optString("tagline");
        // The numeric accepted value, default 1, survives only when status is absent or not one of
        // the three strings below, which override it.
        this.accepted = c.optInt("accepted", 1);
        switch (c.optString("status")) {
            case "active":
                this.accepted = 1;
                break;
            case "incoming_request":
                this.accepted = 2;
                break;
            case "outgoing_request":
                this.accepted = 0;
                break;
        }
        // Without an expires array, expires stays null and amount stays 0; non-numeric entries
        // read as 0.
        JSONArray expiresArray = c.optJSONArray("expires");
        if (expiresArray != null) {
            expires = new LinkedList<>();
            for (int i = 0; i < expiresArray.length(); i++) {
                expires.add(expiresArray.optLong(i));
            }
            amount = expires.size();
        }
    }

    public boolean hasLastMessageWithoutTimer() {
        return hasLastMessageWithoutTimer;
    }

    public int getColor() {
        return color;
    }

    /**
     * Takes a palette code, not a color value, and maps it exactly as the JSON constructor does.
     */
    public void setColor(int color) {
        this.color = getColorByCode(color);
    }

    public int getAmount() {
        return amount;
    }

    public List<Long> getExpires() {
        return expires;
    }

    /**
     * Changes only the counter, not the expires list.
     */
    public void incAmount(int inc) {
        this.amount += inc;
    }

    /**
     * Returns null for a missing or empty list, otherwise the largest entry.
     */
    public Long getMaxExpires() {
        if (expires == null || expires.size() == 0)
            return null;
        long res = expires.get(0);
        for (long exp : expires) {
            if (res < exp)
                res = exp;
        }
        return res;
    }

    public boolean isAdult() {
        return adult;
    }

    public void setAdult(boolean adult) {
        this.adult = adult;
    }

    public boolean isOnline() {
        return online;
    }

    public Long getVipExpires() {
        return vipExpires;
    }

    public void setVipExpires(Long vipExpires) {
        this.vipExpires = vipExpires;
    }

    private String tagLine;

    public String getTagLine() {
        return tagLine;
    }

    public void setTagLine(String tagLine) {
        this.tagLine = tagLine;
    }

    /**
     * Replaces the largest expiry with the new one and keeps the list size; for [5, 9, 9] and 12
     * the first 9 is removed, giving [5, 9, 12]. Does nothing when the list is null or empty.
     */
    public void extendVip(long newVipExpires) {
        if (expires != null && expires.size() > 0) {
            Long maxExp = Collections.max(expires);
            expires.remove(maxExp);
            expires.add(newVipExpires);
        }
    }

    public boolean isAdmin;
    public boolean isSelected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGuid() {
        return guid;
    }

    @Override
    public String toString() {
        return "| " + guid + ":" + name + "|";
    }

    public void setAvatar(String avatarUrl) {
        this.avatar = avatarUrl;
    }

    /**
     * Undelivered and unread counters are reset to 0 and the is-contact and exist flags set to 1
     * on every call; color is the already mapped palette value, and vipExpires may be null.
     */
    public ContentValues toCV() {
        ContentValues contact = new ContentValues();
        contact.put(ChatDB.FIELD_USERS_GUID, guid);
        contact.put(ChatDB.FIELD_USERS_NAME, name);
        contact.put(ChatDB.FIELD_USERS_UNDELIVERED, 0);
        contact.put(ChatDB.FIELD_USERS_UNREAD, 0);
        contact.put(ChatDB.FIELD_USERS_IS_CONTACT, 1);
        contact.put(ChatDB.FIELD_USERS_LAST_MSG_TIME, lastMsgTime);
        contact.put(ChatDB.FIELD_USERS_COLOR, color);
        contact.put(ChatDB.FIELD_USERS_AVATAR, avatar);
        contact.put(ChatDB.FIELD_USERS_EXIST, 1);
        contact.put(ChatDB.FIELD_USERS_VIP_EXP, vipExpires);
        contact.put(ChatDB.FIELD_USERS_ACCEPTED, accepted);
        return contact;
    }

    public boolean isTimerEnabled() {
        return timerEnabled;
    }

    public boolean isImageTimerEnabled() {
        return imagesTimerEnabled;
    }
}
