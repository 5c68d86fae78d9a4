package ru.cynetra.chatvdvoem;

/**
 * Callbacks for TopicsAdapter chips; both receive only the topic's name.
 */
public interface TopicListener {
    /**
     * Called with the name of the tapped topic.
     */
    void onTopicClicked(String topicName);

    /**
     * Called with the name of the long-pressed topic.
     */
    void onTopicLongClicked(String topicName);
}
