/*
 * Callback for a DesignOptions click that returns a boolean result.
 */
package ru.cynetra.chatvdvoem;

import ru.cynetra.chatvdvoem.core.DesignOptions;

public interface DesignListener {
    public boolean onDesignClicked(DesignOptions options);
}
