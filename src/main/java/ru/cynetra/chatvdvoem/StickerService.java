package ru.cynetra.chatvdvoem;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.cynetra.chatvdvoem.core.Sticker;
import ru.cynetra.chatvdvoem.core.StickerGroup;
import ru.cynetra.chatvdvoem.db.ChatDB;

/**
 * Keeps the sticker packs: feeds the sticker grid and the pack strip from the packs and stickers
 * stored in ChatDB (the service stores the server's replies there and then calls update()), and
 * turns packs on and off.
 */
public class StickerService {
    /**
     * One instance per process, created on the first call.
     */
    private static StickerService instance;

    private final ChatDB db;
    private final StickersAdapter stickerAdapter = new StickersAdapter();
    private final StickerGroupsPreviewAdapter previewAdapter = new StickerGroupsPreviewAdapter();
    private List<StickerGroup> groups = new ArrayList<>();

    public static synchronized StickerService getInstance(Context context) {
        if (instance == null)
            instance = new StickerService(context);
        return instance;
    }

    private StickerService(Context context) {
        db = ChatDB.getInstance(context);
        // The adapters are filled from the database as soon as the service is created.
        update();
    }

    public StickersAdapter getStickerAdapter() {
        return stickerAdapter;
    }

    public StickerGroupsPreviewAdapter getStickerGroupsPreviewAdapter() {
        return previewAdapter;
    }

    /**
     * Null when the group is unknown.
     */
    public StickerGroup getStickerGroupById(int groupId) {
        for (StickerGroup group : groups) {
            if (group.getId() == groupId)
                return group;
        }
        return null;
    }

    /**
     * All stored packs, ordered by id.
     */
    public List<StickerGroup> getStickerGroups() {
        // This returns the live list. update() replaces it, so a reference kept by a caller goes
        // stale after the next update.
        return groups;
    }

    /**
     * Turns a pack on or off and returns the comma separated ids of the enabled packs, the form
     * the server takes them in (ChatCore.setStickerGroupStatus).
     */
    public String setGroupEnabled(int groupId, boolean enabled) {
        // The database is written first, and update() re-reads it, so the ids reflect this change.
        // For example, with packs 1 and 3 enabled, enabling 5 gives "1,3,5". The result is an
        // empty string when no pack is enabled.
        db.enableStickerGroup(groupId, enabled);
        update();
        StringBuilder ids = new StringBuilder();
        for (StickerGroup group : groups) {
            if (group.isEnabled()) {
                if (ids.length() > 0)
                    ids.append(',');
                ids.append(group.getId());
            }
        }
        return ids.toString();
    }

    /**
     * Rebuilds both adapters from the database: the stickers of each enabled pack in pack order,
     * and for the strip the grid position where each pack starts.
     */
    public void update() {
        groups = db.getStikerGroups();
        List<Sticker> stickers = new ArrayList<>();
        List<StickerGroup> shown = new ArrayList<>();
        List<Integer> firstPositions = new ArrayList<>();
        for (StickerGroup group : groups) {
            if (!group.isEnabled())
                continue;
            List<Sticker> groupStickers = db.getStikers(group.getId());
            // An enabled pack with no stored stickers is left out of the strip, so no logo points
            // into another pack's stickers.
            if (groupStickers.isEmpty())
                continue;
            shown.add(group);
            // The offset is taken before adding. For packs of 10 and 4 stickers this gives 0 and
            // 10.
            firstPositions.add(stickers.size());
            stickers.addAll(groupStickers);
        }
        // This notification also reaches StickerSettingsFragment's observer, which refreshes the
        // settings list.
        stickerAdapter.setData(stickers);
        previewAdapter.setData(shown, firstPositions);
    }
}
