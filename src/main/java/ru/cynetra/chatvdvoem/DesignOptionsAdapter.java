/*
 * Shows purchasable topic designs in a RecyclerView. Each row is a rounded, coloured label, and
 * designs without a "#" code also get left and right images from the current server. One item at a
 * time can be selected, tracked both by position and by design code so the choice survives a new
 * list. A click asks the listener whether to accept the change, and designBought records a
 * purchase's expiry and can select the item. When previewMode is on, rows drop the selection frame
 * and show the time left until the design expires.
 */
package ru.cynetra.chatvdvoem;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.cynetra.chatvdvoem.core.DesignOptions;
import ru.cynetra.chatvdvoem.core.Topic;

public class DesignOptionsAdapter extends RecyclerView.Adapter {
    /**
     * Stays null until setListener is called; while it is null, bindData attaches no click
     * handler, so rows cannot be selected by touch.
     */
    private DesignListener listener = null;
    /**
     * Read on every bind, so changing it only affects rows that are bound again afterwards.
     */
    public boolean previewMode = false;
    List<DesignOptions> data = new LinkedList<>();
    /**
     * Index into data of the selected item, or null when none is selected; every path that changes
     * it also updates lastSelectedDesignName.
     */
    private Integer lastSelectedPosition = null;
    /**
     * Code of the selected design; setData uses it to find the same design again in a new list.
     */
    public String lastSelectedDesignName = null;

    /**
     * Replaces the list reference without calling notifyDataSetChanged; the selection moves to the
     * new list's item of lastSelectedDesignName, or none if it is gone.
     */
    public void setData(List<DesignOptions> data) {
        this.data = data;
        lastSelectedPosition = null;
        // Each item whose code equals the stored name is marked; with duplicate codes the last
        // match becomes lastSelectedPosition, and a null name matches nothing.
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getCode().equals(lastSelectedDesignName)) {
                data.get(i).isSelected = true;
                lastSelectedPosition = i;
            }
        }
    }

    public void setListener(DesignListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_topic_design_create, parent, false);
        return new TopicDesignViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TopicDesignViewHolder vh = (TopicDesignViewHolder) holder;
        vh.bindData(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Sets the expiry of the first item whose code matches and optionally selects it. Expiry is in
     * seconds of server time: at 5,000,000 ms the base is 5,000 s, and "24_hours" adds 86,400 to
     * give 91,400. A period other than the two handled strings leaves the expiry at the current
     * server time.
     */
    public void designBought(String code, String period, boolean select) {
        // Время истечения в секундах серверного времени
        long expires = ChatService.getInstanse().getServerTime() / 1000;
        if (period.equals("24_hours")) {
            expires += TimeUnit.DAYS.toSeconds(1);
        } else if (period.equals("7_days")) {
            expires += TimeUnit.DAYS.toSeconds(7);
        }

        for (int i = 0; i < data.size(); i++) {
            DesignOptions designOptions = data.get(i);
            if (designOptions.getCode().equals(code)) {
                // The new expiry appears only when the row is bound again; the select branch below
                // triggers that with notifyItemChanged.
                designOptions.setExpires(expires);
                if (select) {
                    // The old item is cleared before the new one is marked, so at most one item
                    // has isSelected set.
                    if (lastSelectedPosition != null) {
                        data.get(lastSelectedPosition).isSelected = false;
                        notifyItemChanged(lastSelectedPosition);
                    }

                    designOptions.isSelected = true;
                    lastSelectedPosition = i;
                    lastSelectedDesignName = code;
                    notifyItemChanged(lastSelectedPosition);
                }
                // Only the first item with this code is updated.
                break;
            }
        }
    }

    class TopicDesignViewHolder extends RecyclerView.ViewHolder {

        private View root;
        private TextView topicName;
        private ImageView leftImage;
        private ImageView rightImage;

        TopicDesignViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.root);
            topicName = itemView.findViewById(R.id.topicName);
            leftImage = itemView.findViewById(R.id.leftImage);
            rightImage = itemView.findViewById(R.id.rightImage);
        }

        public void bindData(final DesignOptions designOptions) {
            // The frame marks the selection only outside preview mode; any other case removes a
            // background left over from a recycled row.
            if (designOptions.isSelected && !previewMode)
                root.setBackgroundResource(R.drawable.design_frame);
            else
                root.setBackground(null);

            if (previewMode) {
                // В режиме превью убираем отступы и показываем оставшееся время
                root.setPadding(0, 0, 0, 0);
                // Assumes root's layout params are MarginLayoutParams; any other type throws
                // ClassCastException here.
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
                marginLayoutParams.leftMargin = 0;
                root.setLayoutParams(marginLayoutParams);

                long milis = ChatService.getInstanse().getServerTime();
                // Expiry is stored in seconds and server time is in milliseconds, hence the factor
                // of 1,000. For example, expiry 91,400 s at 5,000,000 ms gives 86,400,000 ms, one
                // day left; an expired design gives a negative value.
                long diff = designOptions.getExpires() * 1_000 - milis;
                topicName.setText(Utils.getVipTimeString(itemView.getContext(), diff));
            } else {
                topicName.setText(itemView.getContext().getText(R.string.your_topic));
            }

            // A code starting with "#" is parsed as a colour string, and Color.parseColor throws
            // IllegalArgumentException if it is malformed. Other codes are looked up in
            // Topic.designMap, and an unknown code keeps gray text background with white text.
            Integer backgroundColor = Color.GRAY;
            Integer textColor = Color.WHITE;
            if (designOptions.getCode().startsWith("#")) {
                backgroundColor = Color.parseColor(designOptions.getCode());
            } else {
                Topic.TopicColors colors = Topic.designMap.get(designOptions.getCode());
                if (colors != null) {
                    backgroundColor = colors.backgroundColor;
                    textColor = colors.textColor;
                }
            }

            // Both gradient stops have the same colour, so this is a flat fill with 10 dp rounded
            // corners.
            GradientDrawable drawable = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, new int[]{backgroundColor, backgroundColor});
            drawable.setCornerRadius(Utils.convertDpToPixel(10, itemView.getContext()));
            topicName.setBackground(drawable);
            topicName.setTextColor(textColor);

            // Rows are recycled, so pending loads and old images are cleared first; otherwise an
            // image requested for an earlier item could land in this row.
            Glide.with(itemView.getContext()).clear(leftImage);
            Glide.with(itemView.getContext()).clear(rightImage);
            leftImage.setImageDrawable(null);
            rightImage.setImageDrawable(null);

            // Plain colour designs ("#..." codes) have no images.
            if (!designOptions.getCode().startsWith("#")) {
                // Картинки дизайна загружаются с текущего сервера
                String server = ChatService.getInstanse().getCurrentServer();
                Glide.with(itemView.getContext())
                        .load("https://" + server + "/new/assets/images/topic-" + designOptions.getCode() + "-left.png")
                        .into(leftImage);
                Glide.with(itemView.getContext())
                        .load("https://" + server + "/new/assets/images/topic-" + designOptions.getCode() + "-right.png")
                        .into(rightImage);
            }

            if (listener != null) {
                // The listener decides; only a true return from onDesignClicked changes the
                // selection.
                topicName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener.onDesignClicked(designOptions)) {
                            // Taken at click time, because the row may have moved since it was
                            // bound.
                            int position = getAdapterPosition();

                            // Clicking the selected item again clears the selection and returns,
                            // leaving nothing selected.
                            if (lastSelectedPosition != null) {
                                data.get(lastSelectedPosition).isSelected = false;
                                notifyItemChanged(lastSelectedPosition);

                                // Если последним был нажат тот же элемент: обнулим
                                if (position == lastSelectedPosition) {
                                    lastSelectedPosition = null;
                                    lastSelectedDesignName = null;
                                    return;
                                }
                            }

                            // Records the new selection by both index and code, then redraws that
                            // row.
                            lastSelectedPosition = position;
                            lastSelectedDesignName = designOptions.getCode();
                            data.get(lastSelectedPosition).isSelected = true;
                            notifyItemChanged(lastSelectedPosition);
                        }
                    }
                });
            }
        }
    }

}
