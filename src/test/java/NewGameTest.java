import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameRunsTheIntroAndOpensTheFirstDialog() {
        Host.startToMenu();
        Host.press(MG.menu, Host.SOFT1);
        SplashCanvas intro = MenuCanvas.worker;
        Host.await(() -> MG.display.getCurrent() == intro);

        // The intro hands over to the game by itself, with no key press.
        Host.await(() -> MG.display.getCurrent() == MenuCanvas.game);
        GameCanvas game = MenuCanvas.game;
        assertEquals(0, GameCanvas.areaIndex);
        assertEquals(384, GameCanvas.playerX);
        assertEquals(32, GameCanvas.playerY);
        assertTrue(game.inDialog);
        assertEquals(0, game.dialogKind);
        // The background sound, slot 0, is loaded and playing.
        assertNotNull(game.sound.sounds[0]);
        assertSame(game.sound.sounds[0], game.sound.lastSound);

        for (int line = 1; line < 5; line++) {
            Host.press(game, Host.FIRE);
            assertEquals(line, game.dialogLine);
        }
        assertFalse(game.questDone[0]);
        Host.press(game, Host.FIRE);
        assertFalse(game.inDialog);
        assertTrue(game.questDone[0]);
    }
}
