/*
 * Drives the arena end to end on the shared running game. With 300 silver the keeper's dialog
 * (kind 4) is refused with a message, and with 1000 it charges 350 and loads area 6 at (16, 112).
 * Each of ten forced wins raises arenaWins by one. Only dismissing the tenth win pays 10000 silver
 * and loads back to area 3 at (192, 320).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The arena keeper of area 3 and the ten fights of the arena, area 6. */
public class ArenaTest {

    @Test
    public void theKeeperTakes350SilverAndTenArenaWinsPay10000() {
        GameCanvas game = Host.play();
        Host.goTo(game, 3);
        GameCanvas.silver = 300;
        // Standing on (12, 21) facing right, pressing RIGHT opens the keeper's dialog instead of
        // walking.
        Host.place(12, 21, 9);
        Host.press(game, Host.RIGHT);
        assertEquals(4, game.dialogKind);
        Host.press(game, Host.FIRE);
        assertEquals("银两不够", game.message);
        assertFalse(game.inDialog);
        Host.press(game, Host.FIRE);

        GameCanvas.silver = 1000;
        Host.press(game, Host.RIGHT);
        Host.press(game, Host.FIRE);
        assertEquals(650, GameCanvas.silver);
        Host.await(() -> GameCanvas.areaIndex == 6 && !game.loading);
        assertEquals(16, GameCanvas.playerX);
        assertEquals(112, GameCanvas.playerY);

        for (int win = 1; win <= 10; win++) {
            assertEquals(6, GameCanvas.areaIndex);
            // Vigor and attack are raised again every round, so each fight ends in a win however
            // many rounds it takes.
            GameCanvas.maxVigor = GameCanvas.vigor = 100000;
            game.attackPower = 100000;
            Host.startBattle(game, 1, 2, 14);
            Host.winBattle(game);
            game.repaint();
            Host.settle(game);
            assertEquals(win, game.arenaWins);
            int silver = GameCanvas.silver;
            Host.press(game, Host.FIRE);
            // Rounds 1 to 9 leave silver unchanged on dismissal, so the 10000 reward is tied to
            // the tenth win alone.
            assertEquals(win < 10 ? silver : silver + 10000, GameCanvas.silver);
        }
        assertTrue(game.loading);
        Host.await(() -> !game.loading);
        assertEquals(3, GameCanvas.areaIndex);
        assertEquals(192, GameCanvas.playerX);
        assertEquals(320, GameCanvas.playerY);
    }
}
