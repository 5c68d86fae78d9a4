/*
 * Binds each Topic to a single TextView chip. The listener given to setListener gets the topic's
 * name on tap or long press. setData swaps in the whole list and redraws every item. Each bind
 * builds the chip's colours and outline from the topic.
 */
package ru.cynetra.chatvdvoem;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedList;
import java.util.List;

import ru.cynetra.chatvdvoem.core.Topic;

/**
 * Recycler adapter showing the topics of one room as coloured chips; the service owns one per
 * room for the normal topics and one for the top ones, and hands them the server's lists.
 */
public class TopicsAdapter extends RecyclerView.Adapter<TopicsAdapter.TopicViewHolder> {
    /**
     * Null until setListener is called, and clicks are dropped while it is null. The click lambdas
     * read this field at click time, so a listener set later also serves rows that are already
     * bound.
     */
    private TopicListener listener = null;
    private List<Topic> data = new LinkedList<>();

    public void setListener(TopicListener listener) {
        this.listener = listener;
    }

    /**
     * The caller's list reference is kept, not copied.
     */
    public void setData(List<Topic> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TopicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_topic, parent, false);
        return new TopicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TopicViewHolder holder, int position) {
        holder.bind(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class TopicViewHolder extends RecyclerView.ViewHolder {
        private TextView topicName;

        TopicViewHolder(View itemView) {
            super(itemView);
            topicName = itemView.findViewById(R.id.topicName);
        }

        void bind(final Topic topic) {
            topicName.setText(topic.getName());
            topicName.setTextColor(topic.getTextColor());

            // Topics without a design have a transparent fill, so the outline keeps the chip
            // visible.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(topic.getBackgroundColor());
            // The float result is cut down to whole pixels by the cast, for example 1.5 becomes 1.
            drawable.setStroke((int) Utils.convertDpToPixel(1, itemView.getContext()), Color.LTGRAY);
            drawable.setCornerRadius(Utils.convertDpToPixel(10, itemView.getContext()));
            topicName.setBackground(drawable);

            // Listeners are set again on every bind, so a recycled holder reports the topic it
            // shows now and not the one it showed before.
            topicName.setOnClickListener(v -> {
                if (listener != null)
                    listener.onTopicClicked(topic.getName());
            });
            topicName.setOnLongClickListener(v -> {
                if (listener != null)
                    listener.onTopicLongClicked(topic.getName());
                // Returning true consumes the long press even when there is no listener, so no tap
                // follows it.
                return true;
            });
        }
    }
}
