package ru.cynetra.chatvdvoem;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.cynetra.chatvdvoem.core.Sticker;
import ru.cynetra.chatvdvoem.core.StickerGroup;
import ru.cynetra.chatvdvoem.db.ChatDB;

/**
 * Keeps the sticker packs: stores the groups and stickers the server sends through ChatDB and
 * feeds the sticker grid and the pack strip from the enabled packs. The server's replies reach it
 * through the service's sticker callbacks.
 */
public class StickerService {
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
        reload();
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
        return groups;
    }

    /**
     * Stores the server's pack list, dropping packs it no longer has. Returns the ids of the packs
     * whose stickers must be requested: new packs, packs with a new version and packs without
     * stored stickers.
     */
    public List<Integer> onStickerGroupsReceived(List<StickerGroup> received) {
        List<Integer> toLoad = new ArrayList<>();
        for (StickerGroup old : db.getStikerGroups()) {
            if (!received.contains(old)) {
                db.removeStikerGroup(old);
                db.removeStickers(old.getId());
            }
        }
        for (StickerGroup group : received) {
            StickerGroup old = db.getStikerGroup(group.getId());
            if (old == null || old.getVersion() != group.getVersion() || db.getStikers(group.getId()).isEmpty())
                toLoad.add(group.getId());
        }
        db.putGroups(received);
        reload();
        return toLoad;
    }

    public void onStickersReceived(List<Sticker> stickers, int groupId) {
        db.replaceStickers(stickers, groupId);
        db.setStickerGroupState(groupId, StickerGroupState.LOADED);
        reload();
    }

    public void onStickerGroupPurchased(int groupId) {
        db.purchaseStickerGroup(groupId);
        reload();
    }

    /**
     * Turns a pack on or off and returns the comma separated ids of the enabled packs, the form
     * the server takes them in (ChatCore.setStickerGroupStatus).
     */
    public String setGroupEnabled(int groupId, boolean enabled) {
        db.enableStickerGroup(groupId, enabled);
        reload();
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
    private void reload() {
        groups = db.getStikerGroups();
        List<Sticker> stickers = new ArrayList<>();
        List<StickerGroup> shown = new ArrayList<>();
        List<Integer> firstPositions = new ArrayList<>();
        for (StickerGroup group : groups) {
            if (!group.isEnabled())
                continue;
            List<Sticker> groupStickers = db.getStikers(group.getId());
            if (groupStickers.isEmpty())
                continue;
            shown.add(group);
            firstPositions.add(stickers.size());
            stickers.addAll(groupStickers);
        }
        stickerAdapter.setData(stickers);
        previewAdapter.setData(shown, firstPositions);
    }
}
