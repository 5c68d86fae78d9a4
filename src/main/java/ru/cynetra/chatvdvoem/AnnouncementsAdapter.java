/*
 * ViewPager adapter that shows each Announcement of a list as a page and passes link and close
 * taps to an AnnouncementsClickListener. The list is stored as given, so removeAnnouncement
 * changes the caller's list. Because getItemPosition returns POSITION_NONE, the pager rebuilds
 * every page after notifyDataSetChanged, which keeps the positions captured by close buttons in
 * step with the list.
 */
package ru.cynetra.chatvdvoem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class AnnouncementsAdapter extends PagerAdapter {
    private Logger log = Logger.getInstanse();
    private List<Announcement> data;
    private AnnouncementsClickListener listener;

    // Create rounded corner settings
    private RequestOptions requestOptions = new RequestOptions()
            .transform(new CenterCrop(), new GranularRoundedCorners(
                    Utils.convertDpToPixel(16),
                    Utils.convertDpToPixel(16),
                    0, 0));

    public AnnouncementsAdapter(AnnouncementsClickListener listener, List<Announcement> data) {
        this.data = data;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * Removes the entry and returns its id; the pager drops the page only once the caller invokes
     * notifyDataSetChanged. For a list [A(id 5), B(id 7)], removeAnnouncement(0) returns 5 and
     * leaves [B].
     */
    public int removeAnnouncement(int position) {
        Announcement announcement = data.get(position);
        data.remove(position);
        return announcement.id;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are identified by their root view, which instantiateItem returns as the page key.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        // The page is inflated with attachToRoot false and added to the container below, as the
        // PagerAdapter contract expects the adapter to add the view itself.
        final View itemView = inflater.inflate(R.layout.item_announcement, container, false);
        TextView title = itemView.findViewById(R.id.title);
        TextView text = itemView.findViewById(R.id.text);
        ImageView image = itemView.findViewById(R.id.image);
        TextView link = itemView.findViewById(R.id.link);
        ImageView close = itemView.findViewById(R.id.close);
        final Announcement announcement = data.get(position);

        if (announcement.title.isEmpty()) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(announcement.title);
        }
        text.setText(announcement.text);

        if (announcement.image.isEmpty()) {
            image.setVisibility(View.GONE);
        } else {
            // With requestOptions, Glide center-crops the image and rounds only its top two
            // corners by 16dp.
            Glide.with(image)
                    .load(announcement.image)
                    .apply(requestOptions)
                    .into(image);
        }

        if (announcement.link.isEmpty()) {
            link.setVisibility(View.GONE);
        } else {
            link.setVisibility(View.VISIBLE);
            if (announcement.link_caption.isEmpty()) {
                link.setText("Ссылка");
            } else {
                link.getPaint()
                        .setUnderlineText(true);
                link.setText(announcement.link_caption);
            }
            link.setOnClickListener(v -> listener.onLinkClick(announcement.link));
        }

        // The tap reports the position the page was created at; rebuilding pages through
        // POSITION_NONE refreshes it after each data change.
        close.setOnClickListener(v -> listener.onCloseClick(position));

        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
