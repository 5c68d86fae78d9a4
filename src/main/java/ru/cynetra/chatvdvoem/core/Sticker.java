/*
 * Describes a sticker by group id, sticker id and size, with local file paths for the image and
 * its preview. toMessage encodes a sticker as a colon-separated text message and parseRawString
 * reads that form back, so a sticker can travel inside chat text. A sticker built from only a
 * group id and an id is flagged as a whole-group sticker and prints only its group.
 */
package ru.cynetra.chatvdvoem.core;

import org.json.JSONObject;

public class Sticker {
    private int groupId;
    private int id;
    private String name;
    private boolean groupSticker;
    private int price;
    private int height;
    private int width;
    private String localFilePathPreview;

    public Sticker(int groupId, int id, String localFilePath, String name, int width, int height, String previewFilePath) {
        this.groupId = groupId;
        this.id = id;
        this.localFilePath = localFilePath;
        this.name = name;
        this.height = height;
        this.width = width;
        this.localFilePathPreview = previewFilePath;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    private String localFilePath;

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public void setLocalFilePathPrview(String localFilePathPrview) {
        this.localFilePathPreview = localFilePathPrview;
    }

    public String getLocalFilePathPrview() {
        return localFilePathPreview;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    /**
     * Missing keys read as 0, or an empty name; price, file paths and the group flag keep their
     * defaults.
     */
    public Sticker(JSONObject json) {
        this.id = json.optInt("id");
        this.name = json.optString("name");
        this.groupId = json.optInt("groupId");
        this.height = json.optInt("height");
        this.width = json.optInt("width");
    }

    public Sticker(int groupId, int id) {
        groupSticker = true;
        this.groupId = groupId;
        this.id = id;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isGroupSticker() {
        return groupSticker;
    }

    @Override
    public String toString() {
        if (groupSticker) {
            return "{groupId=" + groupId + "}";
        } else {
            return "{id=" + id + " groupId=" + groupId + "}";
        }
    }

    /**
     * Group 3, sticker 7, 128 by 96 gives Sticker:3:7:128:96, the form parseRawString expects.
     */
    public String toMessage() {
        return String.format("Sticker:%d:%d:%d:%d", groupId, id, width, height);
    }

    /**
     * Removes every Sticker: occurrence, cuts at the first space, splits on colons and truncates
     * each of the first four parts through float, so Sticker:3:7:128.9:96 hi yields width 128. Any
     * failure, including null input, fewer than four parts or a non-number, returns null; the
     * result has no local file path.
     */
    public static Sticker parseRawString(String rawString) {
        Sticker sticker = null;
        try {
            String stickData = rawString.replace("Sticker:", "");
            int spaceTerminator = stickData.indexOf(' ');
            String stickString = spaceTerminator != -1 ? stickData.substring(0, spaceTerminator) : stickData;
            String params[] = stickString.split(":");
            int groupId = (int) Float.parseFloat(params[0]);
            int id = (int) Float.parseFloat(params[1]);
            int width = (int) Float.parseFloat(params[2]);
            int height = (int) Float.parseFloat(params[3]);
            sticker = new Sticker(groupId, id, null, "Parsed sticker", width, height, "Parsed sticker");
        } catch (Throwable th) {
        }
        return sticker;
    }
}
