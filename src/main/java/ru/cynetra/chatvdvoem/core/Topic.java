package ru.cynetra.chatvdvoem.core;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ru.cynetra.chatvdvoem.Room;

/**
 * Chat topic. Equality and hashing use name alone.
 */
public class Topic {
    private String name;
    private Room room;
    private String design;
    private boolean top;
    private int textColor = Color.BLACK;
    /**
     * The alpha byte is 00, so the default background is fully transparent even though it carries
     * an RGB value.
     */
    private int backgroundColor = 0x00EDEDED;

    public int getTextColor() {
        return textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public Topic(String name, Room room, String design, boolean top) {
        this.name = name;
        this.room = room;
        this.design = design;
        this.top = top;
        if (design != null && !design.isEmpty())
            setColors(design);
    }

    /**
     * adult=true wins over room. A missing room counts as dating, and any value other than dating
     * or regular maps to adult.
     */
    public Topic(JSONObject json) {
        this.name = json.optString("topic", "unknown");
        if (json.optBoolean("adult", false)) {
            this.room = Room.adult;
        } else if (json.optString("room", "dating").equals("dating")) {
            this.room = Room.dating;
        } else if (json.optString("room").equals("regular")) {
            this.room = Room.regular;
        } else {
            this.room = Room.adult;
        }
        this.top = json.optBoolean("top", false);
        this.design = json.optString("design", "");
        if (!this.design.isEmpty())
            setColors(design);
    }

    /**
     * A value starting with "#" is parsed as a colour; Color.parseColor throws
     * IllegalArgumentException on a malformed one. Any other value is looked up by name, and an
     * unknown name keeps the default colours.
     */
    private void setColors(String design) {
        if (design.startsWith("#")) {
            backgroundColor = Color.parseColor(design);
            textColor = Color.BLACK;
        } else {
            TopicColors color = designMap.get(design);
            if (color != null) {
                textColor = color.textColor;
                backgroundColor = color.backgroundColor;
            }
        }
    }

    public static class TopicColors {
        public int backgroundColor;
        public int textColor;

        TopicColors(String backgroundColor, String textColor) {
            this.backgroundColor = Color.parseColor(backgroundColor);
            this.textColor = Color.parseColor(textColor);
        }
    }

    public static Map<String, TopicColors> designMap;

    static {
        /*
        Hearts
            backgroundColor (fill) #FFD1D9
            Text color #813C46

        Balloons
            backgroundColor (fill) #C2EEFF
            Text color #507381

        Party
            backgroundColor (fill) #FEF0A5
            Text color #857A43

        Rainbow
            backgroundColor (fill) #E4E8F4
            Text color #67696e

        Stars topic
            backgroundColor #FFF3B3
            Text color #857A43

        Flower
            backgroundColor #BAF4B3
            Text color #42683E

        Eggplant
            backgroundColor #FCD8F7
            Text color #743E93

        Laughing
            backgroundColor #FFECAA
            Text color #846838

        Thinking
            backgroundColor #FFECAA
            Text color #846838

        Heart eyes
            backgroundColor #FFECAA
            Text color #846838

        Kiss
            backgroundColor #FFECAA
            Text color #846838

        Poop
            backgroundColor #FCDBBE
            Text color #83653C

        Money
            backgroundColor #D1FA9B
            Text color #5C7D30

        Banana
            backgroundColor #FAF7A2
            Text color #7C7833

        Lips
            backgroundColor #FFD1D1
            Text color #844040

        Hotdog
            backgroundColor #FCD3C0
            Text color #83523C

        Coffee
            backgroundColor #FCD6B5
            Text color #7E5534

        Tea
            backgroundColor #FFD7E0
            Text color #844150

        Ice-cream
            backgroundColor #CAF7AD
            Text color #4F7D33

        Kittie
            backgroundColor #FFD7FE
            Text color #844182

        Puppy
            backgroundColor  #BBE8FF
            Text color #3B6B84
         */
        designMap = new HashMap<>();
        // These keys must match the design names sent by the server; some differ from the labels
        // in the comment above, such as "flowers", "mouth" and "kitty".
        designMap.put("hearts", new TopicColors("#FFD1D9", "#813C46"));
        designMap.put("balloons", new TopicColors("#C2EEFF", "#507381"));
        designMap.put("party", new TopicColors("#FEF0A5", "#857A43"));
        designMap.put("rainbow", new TopicColors("#E4E8F4", "#67696e"));
        designMap.put("stars", new TopicColors("#FFF3B3", "#857A43"));
        designMap.put("flowers", new TopicColors("#BAF4B3", "#42683E"));
        designMap.put("eggplant", new TopicColors("#FCD8F7", "#743E93"));
        designMap.put("laughing", new TopicColors("#FFECAA", "#846838"));
        designMap.put("thinking", new TopicColors("#FFECAA", "#846838"));
        designMap.put("heart-eyes", new TopicColors("#FFECAA", "#846838"));
        designMap.put("kiss", new TopicColors("#FFECAA", "#846838"));
        designMap.put("poop", new TopicColors("#FCDBBE", "#83653C"));
        designMap.put("money", new TopicColors("#D1FA9B", "#5C7D30"));
        designMap.put("banana", new TopicColors("#FAF7A2", "#7C7833"));
        designMap.put("mouth", new TopicColors("#FFD1D1", "#844040"));
        designMap.put("hotdog", new TopicColors("#FCD3C0", "#83523C"));
        designMap.put("coffee", new TopicColors("#FCD6B5", "#7E5534"));
        designMap.put("tea", new TopicColors("#FFD7E0", "#844150"));
        designMap.put("ice-cream", new TopicColors("#CAF7AD", "#4F7D33"));
        designMap.put("kitty", new TopicColors("#FFD7FE", "#844182"));
        designMap.put("puppy", new TopicColors("#BBE8FF", "#3B6B84"));

    }

    public String getName() {
        return name;
    }

    public Room getRoom() {
        return room;
    }

    public String getDesign() {
        return design;
    }

    public boolean isTop() {
        return top;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Topic topic = (Topic) o;

        return name.equals(topic.name);

    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "Topic{" +
                "name='" + name + '\'' +
                ", room=" + room +
                ", design='" + design + '\'' +
                ", top=" + top +
                '}';
    }
}
