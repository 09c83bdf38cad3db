/*
 * Covers area 5's travel tile and the final battle. Without the boat pass, facing the tile or
 * stepping into it opens the travel menu with its cursor at 0, even after a stale cursor of 11 was
 * left. Once the pass is granted, the same step starts battle kind 15 against a level-15 foe in
 * enemy slot 4. Winning that battle makes the menu's worker current and then destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class EndingTest {

    @Test
    public void theTravelTileLeadsToTheFinalBattleWhoseWinEndsTheGame() {
        GameCanvas game = Host.play();
        // The collection counts, quest flag and third quest are preset, so the tile is reached
        // with those conditions already met.
        game.collectCounts = new int[] { 10, 5, 10, 5, 20 };
        game.hasCollectQuest = true;
        game.questDone[2] = true;
        Host.goTo(game, 5);

        // Without the boat pass the travel tile opens the travel menu, on its first entry even
        // after a battle left the cursor on the skill menu's last cell.
        GameCanvas.menuCursor = 11;
        Host.place(8, 12, 9);
        Host.press(game, Host.RIGHT);
        assertTrue(game.inMapMenu);
        assertEquals(0, GameCanvas.menuCursor);
        while (game.menuCursor != 5) {
            Host.press(game, Host.DOWN);
        }
        Host.press(game, Host.FIRE);

        // Walking on into the tile, the step's own tile check also opens it on its first entry.
        GameCanvas.menuCursor = 11;
        Host.place(7, 12, 9);
        Host.press(game, Host.RIGHT);
        Host.await(() -> game.inMapMenu);
        // The key is released so the walk stops before the menu is used.
        Host.release(game, Host.RIGHT);
        assertEquals(0, GameCanvas.menuCursor);
        Host.press(game, Host.UP);
        Host.press(game, Host.FIRE);

        game.hasBoatPass = true;
        GameCanvas.maxVigor = GameCanvas.vigor = 100000;
        game.attackPower = 100000;
        Host.press(game, Host.RIGHT);
        assertTrue(game.inBattle);
        assertEquals(15, game.battleKind);
        assertEquals(15, game.battlers[4].level);

        Host.winBattle(game);
        Host.await(() -> MG.display.getCurrent() == MenuCanvas.worker);
        Host.await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MG));
    }
}
