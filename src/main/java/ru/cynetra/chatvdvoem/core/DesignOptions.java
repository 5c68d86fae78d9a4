/*
 * Holds one design option read from a JSON object, with its index, code, two prices and an expiry,
 * and orders options by index for sorting.
 */
package ru.cynetra.chatvdvoem.core;

import org.json.JSONObject;

public class DesignOptions implements Comparable<DesignOptions> {
    private int index;
    private String code;
    private int price_7_days;
    private int price_24_hours;
    private long expires;

    /**
     * Every missing key reads as 0, or as an empty string for code.
     */
    public DesignOptions(JSONObject json) {
        index = json.optInt("index");
        code = json.optString("code");
        price_7_days = json.optInt("price_7_days");
        price_24_hours = json.optInt("price_24_hours");
        expires = json.optLong("expires");
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getPrice_24_hours() {
        return price_24_hours;
    }

    public void setPrice_24_hours(int price_24_hours) {
        this.price_24_hours = price_24_hours;
    }

    public int getPrice_7_days() {
        return price_7_days;
    }

    public void setPrice_7_days(int price_7_days) {
        this.price_7_days = price_7_days;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    @Override
    public String toString() {
        return "DesignOptions{" +
                "index=" + index +
                ", code='" + code + '\'' +
                ", expires=" + expires +
                '}';
    }

    /**
     * Public flag that neither the constructor nor compareTo touches; it starts false.
     */
    public boolean isSelected;

    /**
     * Orders by ascending index using comparisons rather than subtraction, so extreme indices
     * cannot overflow; equal indices compare as 0 even when code or prices differ.
     */
    @Override
    public int compareTo(DesignOptions another) {
        if (another.index > index)
            return -1;
        if (another.index < index)
            return 1;

        return 0;
    }
}
