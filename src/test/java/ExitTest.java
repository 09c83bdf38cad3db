/*
 * Presses UP and then the left soft key on the main menu, and waits until the running MIDlet is no
 * longer MG.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitDestroysTheMidlet() {
        Host.startToMenu();
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof MG);
        Host.press(MG.menu, Host.UP);
        Host.press(MG.menu, Host.SOFT1);
        Host.await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MG));
    }
}
