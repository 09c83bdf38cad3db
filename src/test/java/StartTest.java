/*
 * Starts the application through Host.startToMenu and checks the hand-off from the logo splash to
 * the main menu: it must take at least five seconds, clear the splash field and select menu entry
 * 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheLogoSplashAndThenTheMainMenu() {
        long started = System.currentTimeMillis();
        Host.startToMenu();
        // 20 frames of 300 ms on the logo splash before the hand-off.
        assertTrue(System.currentTimeMillis() - started >= 5000);
        assertSame(MG.menu, MG.display.getCurrent());
        assertNull(MG.splashScreen);
        assertEquals(0, MenuCanvas.menuIndex);
    }
}
