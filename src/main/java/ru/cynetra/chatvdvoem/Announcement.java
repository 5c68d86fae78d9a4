/*
 * Immutable announcement record built from a JSON object and passed between components as a
 * Parcelable. The JSON constructor reads every field with an optXxx call, so missing keys yield 0,
 * false or empty strings instead of exceptions. writeToParcel and the Parcel constructor must keep
 * the same field order.
 */
package ru.cynetra.chatvdvoem;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Announcement implements Parcelable {
    public final int id;
    public final long time;
    public final String title;
    public final String image;
    public final String text;
    public final String link;
    public final String link_caption;
    public final boolean popup;
    public final boolean promotion;

    public Announcement(JSONObject json) {
        promotion = json.optBoolean("promotion");
        id = json.optInt("id");
        time = json.optLong("time");
        title = json.optString("title");
        String fileName = json.optString("image");
        // An empty file name leaves image as an empty string, which callers test with isEmpty to
        // hide the image. A name such as "a.png" becomes the fixed images base URL followed by
        // "a.png".
        if (!fileName.isEmpty()) {
            image = "https://service.example/announcements-images/" + fileName;
        } else {
            image = "";
        }
        text = json.optString("text");
        link = json.optString("link");
        link_caption = json.optString("link_caption");
        popup = json.optBoolean("popup");
    }

    @Override
    public String toString() {
        return "Announcement{" +
                "id=" + id +
                ", time=" + time +
                ", title='" + title + '\'' +
                ", image='" + image + '\'' +
                ", text='" + text + '\'' +
                ", link='" + link + '\'' +
                ", link_caption='" + link_caption + '\'' +
                ", popup=" + popup +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean is written as one byte, 1 or 0. The order promotion, id, time, five
        // strings, popup is the layout read back by the Parcel constructor.
        dest.writeByte((byte) (this.promotion ? 1 : 0));
        dest.writeInt(this.id);
        dest.writeLong(this.time);
        dest.writeString(this.title);
        dest.writeString(this.image);
        dest.writeString(this.text);
        dest.writeString(this.link);
        dest.writeString(this.link_caption);
        dest.writeByte((byte) (this.popup ? 1 : 0));
    }

    /**
     * Fields are read in exactly the order writeToParcel wrote them, and reordering either side
     * shifts every later value.
     */
    protected Announcement(Parcel in) {
        this.promotion = in.readByte() != 0;
        this.id = in.readInt();
        this.time = in.readLong();
        this.title = in.readString();
        this.image = in.readString();
        this.text = in.readString();
        this.link = in.readString();
        this.link_caption = in.readString();
        this.popup = in.readByte() != 0;
    }

    /**
     * The Parcelable contract requires this, so that Bundle.getParcelable can rebuild instances.
     */
    public static final Creator<Announcement> CREATOR = new Creator<Announcement>() {
        @Override
        public Announcement createFromParcel(Parcel source) {
            return new Announcement(source);
        }

        @Override
        public Announcement[] newArray(int size) {
            return new Announcement[size];
        }
    };
}
