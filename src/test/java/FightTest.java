/*
 * Fights battles through real key presses on the one shared game. A test walks an area-0 encounter
 * column with Host.startBattle, drives the skill menu by cell number, and checks qi, vigor,
 * silver, exp and the enemies after each settled step. Battlers 0 to 3 are the player and three
 * ally slots for summons, 4 to 7 the enemies, and null marks an empty slot. Statics carry over
 * between tests, so each test sets the stats it relies on first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Turn-based battles started from the encounter tiles. */
public class FightTest {

    /**
     * Silver is set before the trip, so the boat ride to area 0 never fails for want of it.
     */
    static GameCanvas inAreaZero() {
        GameCanvas game = Host.play();
        GameCanvas.silver = 1000;
        Host.goTo(game, 0);
        return game;
    }

    /**
     * Empty enemy slots read as -1, so whole arrays can be compared slot by slot.
     */
    static int[] enemyHp(GameCanvas game) {
        int[] hp = new int[4];
        for (int i = 0; i < 4; i++) {
            hp[i] = game.battlers[i + 4] == null ? -1 : game.battlers[i + 4].hp;
        }
        return hp;
    }

    static int totalEnemyHp(GameCanvas game) {
        int total = 0;
        for (int each : enemyHp(game)) {
            total += Math.max(each, 0);
        }
        return total;
    }

    static int monsters(GameCanvas game) {
        int count = 0;
        for (int i = 4; i < 8; i++) {
            count += game.battlers[i] == null ? 0 : 1;
        }
        return count;
    }

    /** Uses a skill and waits for the player's next turn. */
    static void useAndWait(GameCanvas game, int cell) {
        Host.useSkill(game, cell);
        Host.await(() -> game.inSkillMenu);
        Host.settle(game);
    }

    @Test
    public void anEncounterBattleWonWithPlainAttacksPaysExpGoldAndLevels() {
        GameCanvas game = inAreaZero();
        GameCanvas.level = 1;
        GameCanvas.exp = 349;
        GameCanvas.skillPoints = 0;
        GameCanvas.silver = 0;
        GameCanvas.maxVigor = GameCanvas.vigor = 1000;
        game.attackPower = 100;
        Host.startBattle(game);
        assertEquals(1, game.battleKind);
        assertTrue(game.inSkillMenu);
        int monsters = monsters(game);
        assertEquals(24, game.battlers[4].hp);

        Host.winBattle(game);
        // With one to four monsters, exp ends between 449 and 749: past level 3's 350 = 25 * (1 +
        // 4 + 9) and short of level 4's 750. That is why the level is 3 whatever the encounter
        // size.
        assertEquals(349 + 100 * monsters, GameCanvas.exp);
        assertEquals(4 * monsters, GameCanvas.silver);
        // 25 times the sum of squares: 350 reaches level 3, 750 would reach level 4.
        assertEquals(3, GameCanvas.level);
        // Two levels gained give two points, and vigor is reset to the new maximum, overwriting
        // the 1000 set before the fight.
        assertEquals(2, GameCanvas.skillPoints);
        assertEquals(99, GameCanvas.maxVigor);
        assertEquals(99, GameCanvas.vigor);
        assertEquals(80, GameCanvas.maxQi);
        assertEquals(17, GameCanvas.baseAttack);
        // Painting the win screen again gives nothing more.
        game.repaint();
        Host.settle(game);
        assertEquals(349 + 100 * monsters, GameCanvas.exp);
        assertEquals(4 * monsters, GameCanvas.silver);
        Host.press(game, Host.FIRE);
        assertFalse(game.battleWon);
    }

    @Test
    public void givingUpTheTurnLetsTheEnemiesStrikeAndALossCostsExpAndSilver() {
        GameCanvas game = inAreaZero();
        GameCanvas.level = 2;
        GameCanvas.exp = 200;
        GameCanvas.silver = 1000;
        GameCanvas.maxVigor = 84;
        GameCanvas.vigor = 1;
        Host.startBattle(game);
        Host.await(() -> game.inSkillMenu);
        // KEY_1 gives up the turn. With 1 vigor the first enemy strike empties it, and battleTask
        // turning null marks the loss sequence as finished.
        Host.press(game, Host.KEY_1);
        assertFalse(game.inSkillMenu);
        Host.await(() -> game.battleLost && game.battleTask == null);
        assertEquals(0, GameCanvas.vigor);

        Host.press(game, Host.FIRE);
        // 20% of the exp above level 2's threshold of 125, and 30% of the silver.
        assertEquals(185, GameCanvas.exp);
        assertEquals(700, GameCanvas.silver);
        assertEquals(84, GameCanvas.vigor);
        Host.await(() -> !game.loading);
        assertEquals(0, GameCanvas.areaIndex);
        assertEquals(464, GameCanvas.playerX);
        assertEquals(192, GameCanvas.playerY);
    }

    @Test
    public void fireballFallingStarsAndWhirlwindSpendTheirCostsOnDamage() {
        GameCanvas game = inAreaZero();
        GameCanvas.level = 1;
        GameCanvas.maxVigor = GameCanvas.vigor = 1000;
        GameCanvas.maxQi = GameCanvas.qi = 200;
        game.attackPower = 1000;
        game.skillLevels = new int[] { 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0 };
        Host.startBattle(game, 8, 9, 13);
        assertEquals(3, game.battleKind);
        int[] hp = enemyHp(game);

        useAndWait(game, 0);
        assertEquals(180, GameCanvas.qi);
        // Fireball at level 2 costs 20 qi and hits only the first enemy, for 35. The hp array
        // carries over, so each later skill is checked against the result of the one before.
        hp[0] -= 35;
        assertArrayEquals(hp, enemyHp(game));

        // Opening and closing the status panel at the damage step paints it twice more.
        Host.useSkill(game, 1);
        // Step 5 deals the damage. The two extra paints there must not deal it again, and the
        // single 18 below confirms that.
        Host.await(() -> game.skillTask == null || game.skillTask.step >= 5);
        Host.settle(game);
        Host.press(game, Host.KEY_3);
        Host.press(game, Host.KEY_3);
        Host.await(() -> game.inSkillMenu);
        Host.settle(game);
        assertEquals(160, GameCanvas.qi);
        for (int i = 0; i < 4; i++) {
            // Slots below 0 are skipped, so absent enemies keep their -1.
            hp[i] -= hp[i] < 0 ? 0 : 18;
        }
        assertArrayEquals(hp, enemyHp(game));

        int vigor = GameCanvas.vigor;
        Host.useSkill(game, 2);
        assertEquals(120, GameCanvas.qi);
        // Whirlwind takes 40 qi and 80 vigor as soon as it is chosen, before its animation, then
        // deals 60 to every enemy.
        assertEquals(vigor - 80, GameCanvas.vigor);
        Host.await(() -> game.inSkillMenu);
        for (int i = 0; i < 4; i++) {
            hp[i] -= hp[i] < 0 ? 0 : 60;
        }
        assertArrayEquals(hp, enemyHp(game));

        Host.winBattle(game);
        Host.press(game, Host.FIRE);
    }

    @Test
    public void summonsTakeTheAllySlotsAndEscapeEndsTheBattle() {
        GameCanvas game = inAreaZero();
        GameCanvas.level = 1;
        GameCanvas.maxVigor = GameCanvas.vigor = 1000;
        GameCanvas.maxQi = GameCanvas.qi = 400;
        game.skillLevels = new int[] { 0, 0, 0, 1, 1, 1, 0, 5, 0, 0, 0 };
        Host.startBattle(game, 5, 9, 13);
        assertEquals(2, game.battleKind);
        int hp = totalEnemyHp(game);

        Host.useSkill(game, 3);
        // The level-1 summon in cell 3 fills ally slot 1 with 48 hp and 14 attack for 20 qi.
        assertEquals(48, game.battlers[1].hp);
        assertEquals(14, game.battlers[1].attack);
        assertEquals(380, GameCanvas.qi);
        // The wolf strikes in the allies' phase of the round.
        Host.await(() -> game.inSkillMenu);
        // Comparing the totals holds whichever enemy the wolf struck.
        assertEquals(hp - 14, totalEnemyHp(game));

        Host.useSkill(game, 4);
        assertEquals(80, game.battlers[2].hp);
        assertEquals(8, game.battlers[2].attack);
        // Summons fill ally slots in order, 1, 2, then 3, and each later one here costs 30 qi.
        assertEquals(350, GameCanvas.qi);
        Host.useSkill(game, 5);
        assertEquals(50, game.battlers[3].hp);
        assertEquals(0, game.battlers[3].attack);
        assertEquals(320, GameCanvas.qi);

        Host.useSkill(game, 7);
        // Escape at level 5 costs 250 qi. It ends the battle within the key press, with no battle
        // task left and all eight slots cleared.
        assertEquals(70, GameCanvas.qi);
        assertFalse(game.inBattle);
        assertNull(game.battleTask);
        assertArrayEquals(new Creature[8], game.battlers);
    }

    @Test
    public void stealthHealRestoreQiAndShieldWorkForTheirCosts() {
        GameCanvas game = inAreaZero();
        GameCanvas.level = 3;
        GameCanvas.maxVigor = 99;
        GameCanvas.vigor = 50;
        GameCanvas.maxQi = GameCanvas.qi = 80;
        GameCanvas.baseAttack = 17;
        GameCanvas.silver = 1000;
        game.skillLevels = new int[] { 0, 0, 0, 0, 0, 0, 5, 5, 1, 2, 2 };
        game.weaponAttack = 10;
        Host.startBattle(game);

        // Stealth: the enemies pass the hidden player by.
        useAndWait(game, 6);
        assertTrue(game.hasBuff);
        // Stealth at level 5 costs 25 qi, and the unchanged 50 vigor shows no enemy struck.
        assertEquals(55, GameCanvas.qi);
        assertEquals(50, GameCanvas.vigor);

        // Heal: 15% per level of the level's maximum vigor, 3 * L * L qi.
        useAndWait(game, 9);
        // Heal at level 2: 30% of 99 is 29.7, truncated to 29, so vigor goes from 50 to 79, and 3
        // * 2 * 2 = 12 qi takes qi from 55 to 43.
        assertEquals(43, GameCanvas.qi);
        assertEquals(79, GameCanvas.vigor);

        // Restore qi: 20% per level of the maximum, paid with 20% per level of it in silver.
        useAndWait(game, 10);
        // Restore qi at level 2: 40% of maxQi 80 is 32, so qi goes from 43 to 75, and it costs 32
        // silver, 1000 to 968.
        assertEquals(968, GameCanvas.silver);
        assertEquals(75, GameCanvas.qi);

        // Shield: 20 + 4 * L * L qi; one short of it does nothing.
        GameCanvas.qi = 23;
        // One qi short, the choice is ignored and the menu stays on cell 8, so the FIRE below
        // confirms the same skill.
        Host.useSkill(game, 8);
        assertFalse(game.shieldActive);
        assertTrue(game.inSkillMenu);
        GameCanvas.qi = 24;
        Host.press(game, Host.FIRE);
        assertTrue(game.shieldActive);
        assertFalse(game.hasBuff);
        assertEquals(0, GameCanvas.qi);
        assertEquals(108, GameCanvas.maxVigor);
        assertEquals(86, GameCanvas.vigor);
        assertEquals(20, GameCanvas.baseAttack);
        // Shield at level 1 costs 20 + 4 = 24 qi and ends stealth. Attack power is the raised base
        // 20 plus the weapon's 10.
        assertEquals(30, game.attackPower);

        // Two turns on, the shield runs out: attack is the level's base plus the weapon again.
        Host.await(() -> game.inSkillMenu);
        Host.settle(game);
        Host.press(game, Host.KEY_1);
        Host.await(() -> !game.shieldActive);
        Host.settle(game);
        assertEquals(17, GameCanvas.baseAttack);
        assertEquals(27, game.attackPower);
        assertEquals(27, game.battlers[0].attack);

        GameCanvas.qi = 250;
        Host.useSkill(game, 7);
        assertFalse(game.inBattle);
        // The weapon bonus is cleared, since the next test plays on the same game.
        game.weaponAttack = 0;
    }

    @Test
    public void aWinDropsAWeaponIntoTheFirstFreeSlotAndACollectionItem() {
        GameCanvas game = Host.play();
        GameCanvas.silver = 1000;
        Host.goTo(game, 1);
        GameCanvas.level = 10;
        GameCanvas.maxVigor = GameCanvas.vigor = 1000;
        game.attackPower = 100000;
        game.hasCollectQuest = true;
        game.collectCounts = new int[5];
        game.weapons = new int[] { 3, 9, 9, 9, 9, 9 };
        Host.startBattle(game, 4, 3, 5);
        assertEquals(4, game.battleKind);

        // Every roll from here on is 0: the drop bands' first weapon and a collection drop.
        Random random = game.random;
        // Only nextInt() is pinned. The previous Random is kept so it can be put back once the
        // drop is read.
        game.random = new Random() {
            public int nextInt() {
                return 0;
            }
        };
        Host.winBattle(game);
        // One more paint and settle let the win screen finish applying the drop before the rolls
        // are unpinned.
        game.repaint();
        Host.settle(game);
        game.random = random;
        // 9 marks an empty slot, so the dropped weapon 0 lands in slot 1, the first free one, and
        // collection item 0 is counted once.
        assertArrayEquals(new int[] { 3, 0, 9, 9, 9, 9 }, game.weapons);
        assertArrayEquals(new int[] { 1, 0, 0, 0, 0 }, game.collectCounts);
        Host.press(game, Host.FIRE);
    }
}
