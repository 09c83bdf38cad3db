/*
 * Exercises each person's dialog in area 0 and at the camp. Host.place puts the player beside a
 * dialog tile and a direction press walks into it. FIRE then advances a line, confirms a choice or
 * dismisses a message, and game.message holds any shop reply until the next FIRE clears it. Costs
 * and rewards are read back from GameCanvas.silver, the quest flags and dialogLine.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Talking to people: walking into a dialog tile opens its dialog. */
public class TalkTest {

    /**
     * Compared with game.message whenever a purchase is refused for lack of silver.
     */
    static final String NOT_ENOUGH_SILVER = "银两不够";

    /**
     * Moves to area 0 with Host.goTo, so each test starts there whatever area Host.play leaves it
     * in.
     */
    static GameCanvas inAreaZero() {
        GameCanvas game = Host.play();
        Host.goTo(game, 0);
        return game;
    }

    @Test
    public void theBountyNoticeIsReadOnce() {
        GameCanvas game = inAreaZero();
        // The notice is one row up, so UP walks into it. A single FIRE closes it and marks
        // questDone[1].
        Host.place(26, 3, 6);
        Host.press(game, Host.UP);
        assertTrue(game.inDialog);
        assertEquals(1, game.dialogKind);
        Host.press(game, Host.FIRE);
        assertFalse(game.inDialog);
        assertTrue(game.questDone[1]);
    }

    @Test
    public void theBoatmanSellsOneBoatFor600Silver() {
        GameCanvas game = inAreaZero();
        game.hasBoat = false;
        // 500 is below the 600 price, so the FIRE gives the refusal and no boat.
        GameCanvas.silver = 500;
        Host.place(21, 6, 9);
        Host.press(game, Host.RIGHT);
        assertEquals(6, game.dialogKind);
        Host.press(game, Host.FIRE);
        assertEquals(NOT_ENOUGH_SILVER, game.message);
        assertFalse(game.hasBoat);
        Host.press(game, Host.FIRE);
        assertNull(game.message);

        GameCanvas.silver = 700;
        Host.press(game, Host.RIGHT);
        Host.press(game, Host.FIRE);
        assertTrue(game.hasBoat);
        // With 700 silver the sale goes through: 700 − 600 = 100.
        assertEquals(100, GameCanvas.silver);
        assertEquals("买卖成功", game.message);
        Host.press(game, Host.FIRE);

        Host.press(game, Host.RIGHT);
        Host.press(game, Host.FIRE);
        // A third visit is refused once a boat is owned, and the silver stays at 100.
        assertEquals("你已经有船了", game.message);
        assertEquals(100, GameCanvas.silver);
        Host.press(game, Host.FIRE);
    }

    @Test
    public void theOldManGivesTheQuestAndResetsSkillsFor10000Silver() {
        GameCanvas game = inAreaZero();
        game.hasCollectQuest = false;
        Host.place(19, 6, 9);
        Host.press(game, Host.RIGHT);
        assertEquals(5, game.dialogKind);
        Host.press(game, Host.FIRE);
        Host.press(game, Host.RIGHT);
        Host.press(game, Host.FIRE);
        assertTrue(game.hasCollectQuest);
        assertEquals(3, game.dialogLine);
        Host.press(game, Host.FIRE);
        assertFalse(game.inDialog);

        game.skillLevels = new int[] { 2, 0, 1, 0, 0, 0, 0, 3, 0, 0, 0 };
        GameCanvas.skillPoints = 1;
        GameCanvas.silver = 9999;
        Host.press(game, Host.RIGHT);
        Host.press(game, Host.FIRE);
        Host.press(game, Host.FIRE);
        assertEquals(2, game.dialogLine);
        Host.press(game, Host.FIRE);
        assertEquals(NOT_ENOUGH_SILVER, game.message);
        assertEquals(2, game.skillLevels[0]);
        Host.press(game, Host.FIRE);

        GameCanvas.silver = 12000;
        Host.press(game, Host.RIGHT);
        Host.press(game, Host.FIRE);
        Host.press(game, Host.FIRE);
        Host.press(game, Host.FIRE);
        assertFalse(game.inDialog);
        assertEquals(2000, GameCanvas.silver);
        assertArrayEquals(new int[11], game.skillLevels);
        // The reset refunds every point: 2 + 1 + 3 spent plus 1 unspent gives 7, and 12000 − 10000
        // leaves 2000.
        assertEquals(7, GameCanvas.skillPoints);
    }

    @Test
    public void theImmortalLeadsToTheCampWhereTheGeneralGivesSilverAndTheBoatPass() {
        GameCanvas game = inAreaZero();
        game.hasCollectQuest = true;
        game.collectCounts = new int[5];
        Host.goTo(game, 4);

        // The immortal speaks only once the four collections are full.
        Host.place(2, 10, 9);
        Host.press(game, Host.RIGHT);
        assertFalse(game.inDialog);
        // The first four counts are filled and the fifth stays 0, so the fifth is not needed for
        // the immortal.
        game.collectCounts = new int[] { 10, 5, 10, 5, 0 };
        Host.press(game, Host.RIGHT);
        assertEquals(2, game.dialogKind);
        Host.press(game, Host.FIRE);
        Host.press(game, Host.FIRE);
        Host.press(game, Host.FIRE);
        assertTrue(game.questDone[2]);
        // The immortal's dialog moves the player to area 5. The await lasts until loading
        // finishes, and the arrival point is 128, 176.
        Host.await(() -> GameCanvas.areaIndex == 5 && !game.loading);
        assertEquals(128, GameCanvas.playerX);
        assertEquals(176, GameCanvas.playerY);

        GameCanvas.silver = 0;
        Host.place(8, 12, 6);
        Host.press(game, Host.UP);
        assertEquals(3, game.dialogKind);
        while (game.dialogLine < 5) {
            Host.press(game, Host.FIRE);
        }
        Host.press(game, Host.FIRE);
        assertEquals(10000, GameCanvas.silver);
        assertTrue(game.hasTigerSkin);
        Host.press(game, Host.FIRE);
        assertFalse(game.inDialog);
        assertTrue(game.questDone[3]);

        // With 20 tiger skins the general hands over the boat pass.
        game.collectCounts[4] = 20;
        Host.press(game, Host.UP);
        assertEquals(7, game.dialogLine);
        Host.press(game, Host.FIRE);
        assertTrue(game.hasBoatPass);
        assertEquals(10000, GameCanvas.silver);

        game.collectCounts = new int[5];
        game.hasBoatPass = false;
    }
}
