/*
 * Checks the playing screen end to end through the Host helper: walking with the camera, saving
 * from the pause menu and restoring with the main menu's continue entry, and the sound switch.
 * Each test writes GameCanvas's static fields and the canvas's own fields directly, presses keys
 * through Host, and then waits with Host.await before asserting on work done off the test thread,
 * such as the held-key walk task and the loading screen. The shared helpers are pauseMenu, which
 * picks a pause entry by counting DOWN presses, and SoundRecorder, which records what the game
 * asks a Sound to play.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PlayTest {

    @Test
    public void directionKeysTurnThenWalkInHalfStepsWithTheCamera() {
        GameCanvas game = Host.play();
        Host.place(24, 3, 6);
        GameCanvas.cameraX = 320;
        GameCanvas.cameraY = 0;

        // The first press only turns the player: x stays at 384, which is column 24 times 16
        // pixels, and no move task is started.
        Host.press(game, Host.RIGHT);
        assertEquals(9, GameCanvas.moveStep);
        assertEquals(384, GameCanvas.playerX);
        assertNull(game.moveTask);

        // Held: half steps of 8 pixels, the camera following, until the wall at column 31.
        Host.press(game, Host.RIGHT);
        // A second press starts the walk task, and the await catches it at the half step, 384 + 8
        // = 392, with the camera moved by the same 8 pixels from 320 to 328.
        Host.await(() -> GameCanvas.playerX == 392);
        Host.settle(game);
        assertEquals(10, GameCanvas.moveStep);
        assertEquals(328, GameCanvas.cameraX);
        Host.await(() -> game.moveTask == null);
        Host.settle(game);
        // The walk stops at column 30 (30 × 16 = 480), six tiles on. The camera ends at 384, so it
        // moved 64 pixels while the player moved 96.
        assertEquals(480, GameCanvas.playerX);
        assertEquals(384, GameCanvas.cameraX);
        assertEquals(9, GameCanvas.moveStep);

        // Released at once: the step still ends on the next tile.
        Host.press(game, Host.LEFT);
        // The press turns the player to the left and the tap walks one full tile, 480 − 16 = 464,
        // with the camera left in place.
        Host.tap(game, Host.LEFT);
        assertEquals(464, GameCanvas.playerX);
        assertEquals(384, GameCanvas.cameraX);
    }

    @Test
    public void continueRestoresTheGameSavedFromThePauseMenu() {
        GameCanvas game = Host.play();
        GameCanvas.level = 5;
        GameCanvas.exp = 2000;
        GameCanvas.skillPoints = 3;
        GameCanvas.silver = 70000;
        GameCanvas.vigor = 100;
        GameCanvas.qi = 90;
        game.skillLevels[0] = 2;
        game.skillLevels[10] = 5;
        game.collectCounts[4] = 20;
        game.weapons[0] = 8;
        game.weapons[1] = 0;
        game.hasBoat = true;
        game.hasTigerSkin = true;
        game.questDone[3] = true;

        // Option 3 makes the save that the test checks, and option 4 leads to the main menu, as
        // the await below shows.
        pauseMenu(game, 3);
        pauseMenu(game, 4);
        Host.await(() -> MG.display.getCurrent() == MG.menu);
        // Changing the level after the save proves that the value checked later comes from the
        // restore.
        GameCanvas.level = 1;

        // Entry 1 of the main menu is continue. Pressing DOWN until the index matches does not
        // depend on where the cursor starts.
        while (MenuCanvas.menuIndex != 1) {
            Host.press(MG.menu, Host.DOWN);
        }
        Host.press(MG.menu, Host.SOFT1);
        // The loading screen is captured now so that the first await can see it shown before the
        // game comes back.
        SplashCanvas loading = MenuCanvas.worker;
        Host.await(() -> MG.display.getCurrent() == loading);
        Host.await(() -> MG.display.getCurrent() == game);

        assertSame(game, MenuCanvas.game);
        assertEquals(5, GameCanvas.level);
        assertEquals(2000, GameCanvas.exp);
        assertEquals(3, GameCanvas.skillPoints);
        assertEquals(70000, GameCanvas.silver);
        assertEquals(100, GameCanvas.vigor);
        assertEquals(90, GameCanvas.qi);
        // These derived values were not set above, so they must come from the restore.
        assertEquals(135, GameCanvas.maxVigor);
        assertEquals(120, GameCanvas.maxQi);
        assertEquals(27, GameCanvas.baseAttack);
        assertEquals(27, game.attackPower);
        assertArrayEquals(new int[] { 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5 }, game.skillLevels);
        assertArrayEquals(new int[] { 0, 0, 0, 0, 20 }, game.collectCounts);
        // Only the first two weapon slots were set above. The other slots read 9 after the
        // restore.
        assertArrayEquals(new int[] { 8, 0, 9, 9, 9, 9 }, game.weapons);
        assertTrue(game.hasBoat && game.hasTigerSkin && !game.hasBoatPass && !game.hasCollectQuest);
        assertTrue(game.questDone[0] && game.questDone[3] && !game.questDone[2]);
        // Back at area 0's start, with no dialog.
        assertEquals(0, GameCanvas.areaIndex);
        assertEquals(464, GameCanvas.playerX);
        assertEquals(192, GameCanvas.playerY);
        assertFalse(game.inDialog);
    }

    @Test
    public void tonesAndBackgroundSoundFollowThePauseMenuSwitch() {
        GameCanvas game = Host.play();
        SoundRecorder tones = new SoundRecorder();
        SoundRecorder background = new SoundRecorder();
        // Swaps in recorders for the static tone player and for background slot 0, so the test can
        // read what would be played.
        GameCanvas.soundPlayer = tones;
        game.sound.sounds[0] = background;

        game.attackPower = 1000;
        GameCanvas.vigor = GameCanvas.maxVigor;

        // Option 2 toggles the sound. Turning it off stops the background sound, and the victory
        // FIRE afterwards plays no tones.
        pauseMenu(game, 2);
        assertFalse(GameCanvas.soundOn);
        assertTrue(background.stopped);
        Host.startBattle(game);
        Host.winBattle(game);
        Host.press(game, Host.FIRE);
        assertTrue(tones.played.isEmpty());

        pauseMenu(game, 2);
        assertTrue(GameCanvas.soundOn);
        // The recorder holds no frequency here, so the 0 recorded is the loop argument of the
        // background sound that restarts.
        assertEquals(Integer.valueOf(0), background.played.get(0));
        Host.startBattle(game);
        Host.winBattle(game);
        Host.press(game, Host.FIRE);
        assertEquals(Integer.valueOf(1047), tones.played.get(0));
        assertEquals(Integer.valueOf(1175), tones.played.get(1));

        // Setting the volume skips a slot whose sound was never loaded.
        SoundManager sounds = new SoundManager("/res/", 2);
        assertTrue(sounds.loadSound(0, SoundManager.TYPE_ONCE));
        sounds.setVolume(5);
        assertTrue(SoundManager.enabled);
    }

    /** Takes the place of a sound: records the tones and loops played and whether it was stopped. */
    static class SoundRecorder extends Sound {
        final List<Integer> played = new ArrayList<>();
        int frequency;
        boolean stopped;

        SoundRecorder() {
            // The stub's constructor ignores its arguments, so 0 and 0L only satisfy the
            // signature.
            super(0, 0L);
        }

        public void init(int freq, long duration) {
            frequency = freq;
        }

        public void play(int loop) {
            // Records the frequency once init has set one, and otherwise the loop count. This lets
            // one recorder list tones and another list background loops.
            played.add(frequency != 0 ? frequency : loop);
        }

        public void stop() {
            stopped = true;
        }
    }

    /** Opens the pause menu with the left soft key and chooses the given option. */
    static void pauseMenu(GameCanvas game, int option) {
        // Counts DOWN presses from the first entry and asserts that the menu opened and then
        // closed, so a wrong option fails here rather than later.
        Host.press(game, Host.SOFT1);
        assertTrue(game.inPauseMenu);
        for (int i = 0; i < option; i++) {
            Host.press(game, Host.DOWN);
        }
        Host.press(game, Host.FIRE);
        assertFalse(game.inPauseMenu);
    }
}
