/*
 * Covers the dock's travel menu and the chests of area 3. Walking into the dock opens the menu
 * only when hasBoat is set. The menu cursor wraps, and its length grows with hasCollectQuest and
 * questDone[2]. Each trip is awaited until areaIndex changes and loading clears, and then the fare
 * and the arrival point are checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Travel by boat between the areas, and the chests of area 3. */
public class TravelTest {

    @Test
    public void theDockTakesTheBoatFreeFromAreaZeroAndForAFareElsewhere() {
        GameCanvas game = Host.play();
        Host.goTo(game, 0);
        game.hasBoat = false;
        Host.walkIntoTheDock(game);
        assertEquals("请去找船工买船", game.message);
        assertFalse(game.inMapMenu);
        Host.press(game, Host.FIRE);

        game.hasBoat = true;
        GameCanvas.silver = 50;
        Host.walkIntoTheDock(game);
        assertTrue(game.inMapMenu);
        // From area 0 the trip to area 1 is free, so the 50 silver is unchanged.
        Host.press(game, Host.DOWN);
        Host.press(game, Host.FIRE);
        Host.await(() -> GameCanvas.areaIndex == 1 && !game.loading);
        assertEquals(50, GameCanvas.silver);
        assertEquals(144, GameCanvas.playerX);
        assertEquals(160, GameCanvas.playerY);

        Host.walkIntoTheDock(game);
        Host.press(game, Host.DOWN);
        Host.press(game, Host.DOWN);
        Host.press(game, Host.FIRE);
        // Area 2 costs more than the 50 silver held, so the menu closes with the refusal and the
        // player stays in area 1.
        assertEquals("银两不够", game.message);
        assertFalse(game.inMapMenu);
        assertEquals(1, GameCanvas.areaIndex);
        Host.press(game, Host.FIRE);

        GameCanvas.silver = 150;
        Host.walkIntoTheDock(game);
        Host.press(game, Host.DOWN);
        Host.press(game, Host.DOWN);
        Host.press(game, Host.FIRE);
        Host.await(() -> GameCanvas.areaIndex == 2 && !game.loading);
        // At 150 silver the same trip leaves 50, so the fare from area 1 to area 2 is 100.
        assertEquals(50, GameCanvas.silver);
        assertEquals(32, GameCanvas.playerX);
        assertEquals(96, GameCanvas.playerY);
    }

    @Test
    public void theTravelMenuGrowsWithTheQuestAndTheCamp() {
        GameCanvas game = Host.play();
        GameCanvas.silver = 1000;
        game.hasBoat = true;
        game.hasCollectQuest = false;
        game.questDone[2] = false;
        Host.walkIntoTheDock(game);
        // UP from entry 0 wraps to the last entry. Entry 3 means four areas are offered before the
        // quest.
        Host.press(game, Host.UP);
        assertEquals(3, game.menuCursor);
        Host.press(game, Host.DOWN);
        assertEquals(0, game.menuCursor);

        game.hasCollectQuest = true;
        Host.press(game, Host.UP);
        // With the quest, the list grows to five entries. Setting questDone[2] adds a sixth, which
        // the DOWN press from entry 4 then reaches.
        assertEquals(4, game.menuCursor);
        game.questDone[2] = true;
        Host.press(game, Host.DOWN);
        assertEquals(5, game.menuCursor);

        // Choosing the area the player is in only closes the menu.
        while (game.menuCursor != GameCanvas.areaIndex) {
            Host.press(game, Host.DOWN);
        }
        Host.press(game, Host.FIRE);
        assertFalse(game.inMapMenu);
        assertFalse(game.loading);
        assertEquals(1000, GameCanvas.silver);
        game.questDone[2] = false;
    }

    @Test
    public void aChestInAreaThreePaysSilverAndDisappears() {
        GameCanvas game = Host.play();
        GameCanvas.silver = 1000;
        Host.goTo(game, 3);
        int chest = 0;
        // A chest is the first tile whose value divided by 100 is 98. The area is 24 tiles wide,
        // so for example index 50 gives row 2, column 2.
        while (game.mapTiles[chest] / 100 != 98) {
            chest++;
        }
        int row = chest / 24;
        int column = chest % 24;
        // The player stands on the tile left of the chest and walks right, or on the tile right of
        // it when the chest is in column 0.
        int feet = column > 0 ? chest - 1 : chest + 1;
        Host.place(feet % 24, row, column > 0 ? 9 : 0);
        int before = GameCanvas.silver;
        Host.press(game, column > 0 ? Host.RIGHT : Host.LEFT);

        int reward = GameCanvas.silver - before;
        // The reward is a whole number of thousands from 0 to 9000, and a reward of 0 gives the
        // nothing-found message.
        assertTrue(reward % 1000 == 0 && reward >= 0 && reward <= 9000);
        assertEquals(reward > 0 ? "获得" + reward + "两银子" : "一无所获", game.message);
        // The opened chest is replaced by the same tile the player stood on.
        assertEquals(game.mapTiles[feet], game.mapTiles[chest]);
        Host.press(game, Host.FIRE);
    }
}
