/*
 * Holds one public Room field, starting null, inside a ViewModel.
 */
package ru.cynetra.chatvdvoem;

import androidx.lifecycle.ViewModel;

public class TopicsFragmentModel extends ViewModel {
    public Room alertShown;

    public TopicsFragmentModel() {
        alertShown = null;
    }
}
