/*
 * Starts the app through JobSupport.start() and checks that it lands on the main chat fragment
 * once the start-chat button is both shown and enabled; the test waits for the button because it
 * is enabled only after the app has connected, and checks the fragment only after that.
 */
package ru.cynetra.chatvdvoem;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatActivityTest {

    /**
     * The manifest's launcher intent opens ChatActivity on the chat screen, connected: the
     * start-chat button shows, enabled.
     */
    @Test
    public void launcherOpensTheChatScreenConnected() {
        ChatActivity activity = JobSupport.start().get();
        View startButton = activity.findViewById(R.id.newChatBtnCenter);
        JobSupport.waitUntil("the start-chat button enabled", () -> startButton.isShown() && startButton.isEnabled());
        assertEquals(CurrentFragment.MAIN_FRAGMENT, activity.getCurrentFragment());
    }
}
