/*
 * Works the main menu of the shared MIDlet by key presses. UP and DOWN wrap over four entries, two
 * DOWNs from the top open the help Form, and its back command restores the menu and drops the
 * form. Continue with no saved record leaves the menu current and creates no worker.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    @Before
    public void start() {
        Host.startToMenu();
    }

    @Test
    public void upAndDownMoveTheChoiceAndWrapAtBothEnds() {
        MenuCanvas.menuIndex = 0;
        Host.press(MG.menu, Host.UP);
        assertEquals(3, MenuCanvas.menuIndex);
        Host.press(MG.menu, Host.DOWN);
        assertEquals(0, MenuCanvas.menuIndex);
        Host.press(MG.menu, Host.DOWN);
        assertEquals(1, MenuCanvas.menuIndex);
        Host.press(MG.menu, Host.UP);
        assertEquals(0, MenuCanvas.menuIndex);
    }

    @Test
    public void helpShowsItsFormAndBackReturnsToTheMenu() {
        MenuCanvas.menuIndex = 0;
        Host.press(MG.menu, Host.DOWN);
        Host.press(MG.menu, Host.DOWN);
        Host.press(MG.menu, Host.SOFT1);
        Form help = MenuCanvas.midlet.form;
        Host.await(() -> MG.display.getCurrent() == help);
        assertEquals("帮助", help.getTitle());

        // commandAction is called directly with the back command, and showing the menu again sets
        // midlet.form back to null.
        MenuCanvas.midlet.commandAction(MenuCanvas.midlet.backToMenuCommand, help);
        Host.await(() -> MG.display.getCurrent() == MG.menu);
        assertNull(MenuCanvas.midlet.form);
    }

    @Test
    public void continueWithNoSavedGameLeavesTheMenu() {
        while (MenuCanvas.menuIndex != 1) {
            Host.press(MG.menu, Host.DOWN);
        }
        Host.press(MG.menu, Host.SOFT1);
        // With nothing to load no worker is made, so the display never leaves the menu.
        assertNull(MenuCanvas.worker);
        assertSame(MG.menu, MG.display.getCurrent());
    }
}
