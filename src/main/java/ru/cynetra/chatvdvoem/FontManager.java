/*
 * Loads Typeface objects from app assets and caches them by name in one shared instance. A lookup
 * first tries the name as given. If that fails, it tries a form under the "fonts/" folder with
 * ".ttf" added when the name has no .ttf or .ttc ending, and caches that result under both names.
 */
package ru.cynetra.chatvdvoem;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontManager {
    /**
     * Created on the first getInstance call; later calls ignore their AssetManager and return this
     * instance.
     */
    private static FontManager instance;
    private AssetManager mgr;
    private Map<String,Typeface> fonts;

    public static FontManager getInstance(AssetManager mgr) {
        if(FontManager.instance == null) {
            FontManager.instance = new FontManager(mgr);
        }
        return instance;
    }

    private FontManager(AssetManager mgr) {
        this.mgr = mgr;
        this.fonts = new HashMap<>();
    }

    /**
     * For example, "Roboto" becomes "fonts/Roboto.ttf" and "x.ttc" becomes "fonts/x.ttc"; null or
     * empty input is returned unchanged.
     */
    private String fixAssetFilename(String filename) {
        if(filename == null || filename.equals("")) {
            return filename;
        }
        if(!filename.endsWith(".ttf") && !filename.endsWith(".ttc")) {
            filename = String.format("%s.ttf", filename);
        }
        return "fonts/" + filename;
    }

    public Typeface getFont(String assetFilename) {
        if(fonts.containsKey(assetFilename)) {
            return fonts.get(assetFilename);
        }
        Typeface font = null;
        // A failure here is ignored on purpose so the fixed name can be tried next.
        try {
            font = Typeface.createFromAsset(this.mgr, assetFilename);
            fonts.put(assetFilename, font);
        } catch(Exception ex) {
        }
        if(font == null) {
            try {
                String fixedFilename = fixAssetFilename(assetFilename);
                font = Typeface.createFromAsset(this.mgr, fixedFilename);
                // Cached under both the requested and the fixed name, so a later lookup by either
                // one hits the cache.
                fonts.put(assetFilename, font);
                fonts.put(fixedFilename, font);
            } catch(Exception err) {
                err.printStackTrace();
            }
        }
        // Returns null if both attempts fail; failures are not cached, so the next call tries
        // again.
        return font;
    }
}
