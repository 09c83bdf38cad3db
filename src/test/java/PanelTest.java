/*
 * Exercises the status panel and pause menu of the shared game by key presses. '3' toggles the
 * panel and UP and DOWN wrap its four tabs. Tab 1 spends skill points under a level rule, and tab
 * 3 equips weapons and sells them with '1'. The pause menu resumes play or shows help. Each test
 * closes what it opened, so later tests start on the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The status panel ('3') and the pause menu (left soft key) while walking. */
public class PanelTest {

    /** Opens the panel, unless it is open on the first tab, and moves down to the given tab. */
    static void openTab(GameCanvas game, int tab) {
        if (!game.inPanel) {
            Host.press(game, Host.KEY_3);
        }
        // The panel opens on tab 0, and equipping returns there, so the number of DOWN presses
        // equals the tab index.
        assertEquals(0, game.menuCursor);
        for (int i = 0; i < tab; i++) {
            Host.press(game, Host.DOWN);
        }
    }

    @Test
    public void threeOpensAndClosesTheStatusPanelAndItsTabsWrap() {
        GameCanvas game = Host.play();
        Host.press(game, Host.KEY_3);
        assertTrue(game.inPanel);
        assertEquals(0, game.menuCursor);
        Host.press(game, Host.UP);
        assertEquals(3, game.menuCursor);
        Host.press(game, Host.DOWN);
        assertEquals(0, game.menuCursor);
        Host.press(game, Host.KEY_3);
        assertFalse(game.inPanel);
    }

    @Test
    public void skillPointsAreSpentByTheLevelRule() {
        GameCanvas game = Host.play();
        GameCanvas.level = 2;
        GameCanvas.skillPoints = 5;
        game.skillLevels = new int[] { 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0 };
        openTab(game, 1);
        Host.press(game, Host.FIRE);
        assertEquals(1, game.skillLevels[0]);
        assertEquals(4, GameCanvas.skillPoints);
        // Above level 0 the player's level must be at least 3 times the skill's.
        Host.press(game, Host.FIRE);
        assertEquals(1, game.skillLevels[0]);
        GameCanvas.level = 3;
        Host.press(game, Host.FIRE);
        assertEquals(2, game.skillLevels[0]);
        assertEquals(3, GameCanvas.skillPoints);

        // Escape stops at 5.
        GameCanvas.level = 30;
        // LEFT from cell 0 wraps to the last cell, 10, and three more presses reach cell 7.
        Host.press(game, Host.LEFT);
        Host.press(game, Host.LEFT);
        Host.press(game, Host.LEFT);
        Host.press(game, Host.LEFT);
        assertEquals(7, game.subCursor);
        Host.press(game, Host.FIRE);
        // Escape is already at 5, so even at level 30 with points left the press changes nothing.
        assertEquals(5, game.skillLevels[7]);
        assertEquals(3, GameCanvas.skillPoints);
        Host.press(game, Host.KEY_3);
    }

    @Test
    public void equippingSetsTheWeaponTierBonusAndOneSellsIt() {
        GameCanvas game = Host.play();
        GameCanvas.baseAttack = 20;
        GameCanvas.silver = 0;
        game.weapons = new int[] { 1, 9, 4, 8, 9, 9 };
        openTab(game, 3);
        Host.press(game, Host.FIRE);
        assertEquals(1, game.equippedWeapon);
        assertEquals(10, game.weaponAttack);
        assertEquals(25, game.lifestealPercent);
        // Weapon 1 gives +10 attack and 25% lifesteal, so attack power is the base 20 plus 10.
        assertEquals(30, game.attackPower);

        // Equipping goes back to the first tab; RIGHT skips the empty slot.
        assertEquals(0, game.menuCursor);
        openTab(game, 3);
        Host.press(game, Host.RIGHT);
        // Slot 1 holds 9, the empty marker, so RIGHT moves from slot 0 straight to slot 2.
        assertEquals(2, game.subCursor);
        Host.press(game, Host.FIRE);
        assertEquals(4, game.equippedWeapon);
        assertEquals(0, game.weaponAttack);
        assertEquals(20, game.skillBonusPercent);
        // Weapon 4 adds no flat attack but a 20% skill bonus, so attack power stays at the base
        // 20.
        assertEquals(20, game.attackPower);

        openTab(game, 3);
        Host.press(game, Host.RIGHT);
        Host.press(game, Host.RIGHT);
        Host.press(game, Host.FIRE);
        assertEquals(35, game.attackBonusPercent);
        // Weapon 8 in slot 3 adds 35% to the base: 20 * 135 / 100 = 27.
        assertEquals(27, game.attackPower);

        // Selling: (id % 3 + 1) squared times 100 silver.
        openTab(game, 3);
        Host.press(game, Host.RIGHT);
        Host.press(game, Host.RIGHT);
        Host.press(game, Host.KEY_1);
        // Weapon 8 sells for (8 % 3 + 1)^2 * 100 = 900. Selling the equipped weapon empties the
        // slot, unequips it and drops attack back to 20.
        assertEquals(900, GameCanvas.silver);
        assertEquals(9, game.weapons[3]);
        assertEquals(9, game.equippedWeapon);
        assertEquals(20, game.attackPower);
        // The slot is empty now: selling it again gives nothing.
        Host.press(game, Host.KEY_1);
        assertEquals(900, GameCanvas.silver);
        Host.press(game, Host.KEY_3);
        assertFalse(game.inPanel);
    }

    @Test
    public void thePauseMenuContinuesAndShowsItsHelp() {
        GameCanvas game = Host.play();
        Host.press(game, Host.SOFT1);
        assertTrue(game.inPauseMenu);
        // Left and right neither turn nor walk the player behind the menu.
        GameCanvas.moveStep = 6;
        Host.press(game, Host.LEFT);
        Host.press(game, Host.RIGHT);
        assertEquals(6, GameCanvas.moveStep);
        Host.press(game, Host.UP);
        assertEquals(0, game.menuCursor);
        Host.press(game, Host.FIRE);
        assertFalse(game.inPauseMenu);

        Host.press(game, Host.SOFT1);
        Host.press(game, Host.DOWN);
        Host.press(game, Host.FIRE);
        Form help = MenuCanvas.midlet.form;
        Host.await(() -> MG.display.getCurrent() == help);
        assertEquals("帮助", help.getTitle());
        // The game's back command returns to the game canvas rather than the menu, and clears the
        // form.
        MenuCanvas.midlet.commandAction(MenuCanvas.midlet.backToGameCommand, help);
        Host.await(() -> MG.display.getCurrent() == game);
        assertNull(MenuCanvas.midlet.form);

        for (int i = 0; i < 5; i++) {
            Host.press(game, Host.DOWN);
        }
        assertEquals(4, game.menuCursor);
        while (game.menuCursor != 0) {
            Host.press(game, Host.UP);
        }
        Host.press(game, Host.FIRE);
        assertFalse(game.inPauseMenu);
    }
}
