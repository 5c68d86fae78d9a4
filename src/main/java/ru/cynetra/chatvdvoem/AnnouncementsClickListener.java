package ru.cynetra.chatvdvoem;

/**
 * Receives link and close taps from announcement pages.
 */
public interface AnnouncementsClickListener {
    void onLinkClick(String url);

    void onCloseClick(int position);
}
