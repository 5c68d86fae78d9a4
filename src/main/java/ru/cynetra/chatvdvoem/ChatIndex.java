/*
 * Identifies a chat by its dbIndex and listIndex, with an optional chat id and image path. The
 * string form "db:list" round-trips through the String constructor, and equality uses only the two
 * indexes.
 */
package ru.cynetra.chatvdvoem;

public class ChatIndex {
    private String chatId;
    private String imagePath;
    public final int listIndex;
    public final long dbIndex;

    public ChatIndex(long dbIndex, int listIndex) {
        this.listIndex = listIndex;
        this.dbIndex = dbIndex;
        imagePath = null;
    }

    public ChatIndex(long dbIndex, int listIndex, String imagePath) {
        this.listIndex = listIndex;
        this.dbIndex = dbIndex;
        this.imagePath = imagePath;
    }

    /**
     * Parses the "db:list" format that toString() produces; the image path and chat id are not restored.
     */
    public ChatIndex(String indexStr) {
        // Input without a colon throws ArrayIndexOutOfBoundsException, and non-numeric parts throw
        // NumberFormatException.
        String[] parts = indexStr.split(":");
        dbIndex = Long.parseLong(parts[0]);
        listIndex = Integer.parseInt(parts[1]);
        imagePath = null;
    }

    public String getChatID() {
        return chatId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setChatID(String id) {
        chatId = id;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    @Override
    public String toString() {
        return String.valueOf(dbIndex) + ":" + listIndex;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The long is folded into an int by XOR-ing its high and low halves. For example, dbIndex
        // 5 and listIndex 2 give 31 * (31 + 5) + 2 = 1118.
        result = prime * result + (int) (dbIndex ^ (dbIndex >>> 32));
        result = prime * result + listIndex;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // chatId and imagePath are ignored, so indexes that differ only in them are equal and hash
        // alike.
        ChatIndex other = (ChatIndex) obj;
        if (dbIndex != other.dbIndex)
            return false;
        return listIndex == other.listIndex;
    }
}
