/*
 * Describes a sticker pack: its name, sticker count, version, logo id, price, enabled and
 * purchased flags, description, local file paths and load state. Groups come either from a server
 * JSON object or from a full constructor. Identity is the id alone: equals, hashCode and compareTo
 * all use only id, so a sorted set or a hash map holds at most one group per id.
 */
package ru.cynetra.chatvdvoem.core;

import org.json.JSONObject;

import ru.cynetra.chatvdvoem.StickerGroupState;

public class StickerGroup implements Comparable<StickerGroup> {
    private String name;
    private int logoId;
    private int count;
    private int version;
    private int id;
    private boolean enabled;
    private String localFilePath;
    private String localFilePathPreview;
    /**
     * Starts as NOT_LOADED for groups read from JSON; the full constructor overwrites it with its
     * argument.
     */
    private StickerGroupState state = StickerGroupState.NOT_LOADED;
    private int price = 0;
    private boolean purchased;
    private String description;

    /**
     * Sets every field except the preview path, which stays null until setLocalPathPreview is
     * called.
     */
    public StickerGroup(String name, int count, int version, int id, boolean enabled, String localFilePath, StickerGroupState state, int price, int logoId, boolean purchased, String description) {
        this.name = name;
        this.count = count;
        this.version = version;
        this.id = id;
        this.enabled = enabled;
        this.localFilePath = localFilePath;
        this.state = state;
        this.price = price;
        this.logoId = logoId;
        this.purchased = purchased;
        this.description = description;
    }

    public int getPrice() {
        return price;
    }

    /**
     * Missing name gives Unknown name and missing id or logo_id give -42, so two groups parsed
     * without an id count as equal; enabled is true only when the key holds 1, and the local paths
     * stay null.
     */
    public StickerGroup(JSONObject json) {
        price = json.optInt("price", 0);
        name = json.optString("name", "Unknown name");
        logoId = json.optInt("logo_id", -42);
        version = json.optInt("version");
        count = json.optInt("count", 0);
        id = json.optInt("id", -42);
        enabled = json.optInt("enabled", 0) == 1;
        purchased = json.optBoolean("purchased");
        description = json.optString("description");
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        StickerGroup other = (StickerGroup) obj;
        if (id != other.id)
            return false;
        return true;
    }

    public int getCount() {
        return count;
    }

    public int getId() {
        return id;
    }

    public int getLogoId() {
        return logoId;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Mixes only id, matching equals; id 5 gives 31 * 1 + 5 = 36.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        return result;
    }

    @Override
    public String toString() {
        return "StickerGroup [name=" + name + ", logoId=" + logoId + ", count=" + count + ", version=" + version
                + ", id=" + id + ", enabled=" + enabled + "]";
    }

    public String getPath() {
        return localFilePath;
    }

    public String getPathPreview() {
        return localFilePathPreview;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setState(StickerGroupState state) {
        this.state = state;
    }

    public StickerGroupState getState() {
        return state;
    }

    public void setLocalPath(String path) {
        this.localFilePath = path;
    }

    public void setLocalPathPreview(String path) {
        this.localFilePathPreview = path;
    }

    /**
     * Ascending by id with explicit comparisons, so no subtraction can overflow, and 0 exactly
     * when equals is true.
     */
    @Override
    public int compareTo(StickerGroup another) {
        if (this.id == another.id)
            return 0;
        if (this.id > another.id)
            return 1;

        return -1;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
