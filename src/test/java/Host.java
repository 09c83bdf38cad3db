/*
 * Runs the real MIDlet under MicroEmulator's headless host, started once per JVM, and every test
 * works on its shared statics and its single GameCanvas. Key events are queued on the display's
 * event thread with callSerially, and the helper returns only once each has been handled. settle
 * also waits out the game's Timer tick and any pending paints. All waiting goes through await,
 * which polls and fails after a minute, so a hang fails the test instead of stalling the run. The
 * game helpers set the position statics directly and then move by keys.
 */
import java.util.TimerTask;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, once per JVM, and waits, bounded, for what
 * the program shows.
 */
final class Host {

    interface Condition {
        boolean holds();
    }

    /**
     * KEY_1 and KEY_3 are the character codes of '1' and '3'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6;

    static final int KEY_1 = 49, KEY_3 = 51;

    /** Starts MG and waits until its main menu is current. */
    static void startToMenu() {
        if (MG.display == null) {
            // Classes are loaded with the system class loader, so the tests read the same static
            // fields as the MIDlet. The in-memory record store is shared by every test in the JVM.
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MG" });
        }
        await(() -> MG.display != null && MG.display.getCurrent() == MG.menu);
    }

    /** Starts a new game from the main menu and returns once the game screen is current. */
    static GameCanvas newGame() {
        startToMenu();
        // UP wraps from 0 to 3, so this loop reaches index 0 from any entry.
        while (MenuCanvas.menuIndex != 0) {
            press(MG.menu, UP);
        }
        press(MG.menu, SOFT1);
        await(() -> MenuCanvas.game != null && MG.display.getCurrent() == MenuCanvas.game);
        return MenuCanvas.game;
    }

    /** A game in play, started once per JVM, with its opening dialog paged through. */
    static GameCanvas play() {
        GameCanvas game = MenuCanvas.game;
        if (game == null) {
            game = newGame();
            // Only a freshly made game has its opening dialog paged through; a game left by an
            // earlier test is returned as it stands.
            while (game.inDialog) {
                press(game, FIRE);
            }
        }
        return game;
    }

    /** Puts the player's feet on tile (column, row), facing 0 left, 3 down, 6 up or 9 right. */
    static void place(int column, int row, int moveStep) {
        GameCanvas.playerX = column * 16;
        // Feet sit 16 pixels below playerY: row 9 gives playerY 128, and (128 + 31) / 16 = 9
        // recovers the row.
        GameCanvas.playerY = row * 16 - 16;
        GameCanvas.moveStep = moveStep;
    }

    /** Presses and releases a key, then waits until any step it started has ended. */
    static void tap(GameCanvas game, int key) {
        press(game, key);
        release(game, key);
        // moveTask and loading are cleared by the game's own threads, so a step, and any area load
        // it began, has ended before the next key.
        await(() -> game.moveTask == null && !game.loading);
        settle(game);
    }

    /** The keys for the four facings: moveStep / 3 is 0 left, 1 down, 2 up, 3 right. */
    static final int[] FACING_KEYS = { LEFT, DOWN, UP, RIGHT };

    /** How the player faces the dock (or the camp's travel tile) from each area's arrival. */
    static final int[] DOCK_FACING = { 9, 0, 0, 3, 0, 9 };

    /** Takes the boat from the current area's dock to the given area, unless already there. */
    static void goTo(GameCanvas game, int area) {
        if (GameCanvas.areaIndex == area) {
            return;
        }
        game.hasBoat = true;
        walkIntoTheDock(game);
        // At most six DOWN presses, one per area, move the destination cursor.
        for (int i = 0; i < 6 && game.menuCursor != area; i++) {
            press(game, DOWN);
        }
        press(game, FIRE);
        await(() -> GameCanvas.areaIndex == area && !game.loading);
        // Area 3's arrival message is set by the last loading paint, which may still be running.
        settle(game);
        // FIRE dismisses an arrival message, so later keys reach the map.
        if (game.message != null) {
            press(game, FIRE);
        }
    }

    /** From the current area's arrival, walks into its dock (or the camp's travel tile). */
    static void walkIntoTheDock(GameCanvas game) {
        int area = GameCanvas.areaIndex;
        GameCanvas.playerX = GameCanvas.initialX[area];
        GameCanvas.playerY = GameCanvas.initialY[area];
        GameCanvas.moveStep = DOCK_FACING[area];
        press(game, FACING_KEYS[DOCK_FACING[area] / 3]);
    }

    /**
     * Walks up and down one column of encounter tiles, from firstRow to lastRow, until a battle
     * starts.
     */
    static void startBattle(GameCanvas game, int column, int firstRow, int lastRow) {
        // Starting one row above firstRow, facing down, the first DOWN steps onto the column.
        place(column, firstRow - 1, 3);
        int key = DOWN;
        for (int tries = 0; tries < 40 && !game.inBattle; tries++) {
            int row = (GameCanvas.playerY + 31) / 16;
            // The key turns to UP at lastRow and to DOWN at firstRow, otherwise keeping its
            // direction, so the player paces the column for at most 40 steps.
            key = row >= lastRow ? UP : row <= firstRow ? DOWN : key;
            tap(game, key);
        }
        if (!game.inBattle) {
            throw new AssertionError("no battle started");
        }
    }

    /** Starts a battle with monster type 1 (the column of code 11 in area 0). */
    static void startBattle(GameCanvas game) {
        startBattle(game, 2, 9, 13);
    }

    /** Makes plain attacks until the battle is won and its screen is painted. */
    static void winBattle(GameCanvas game) {
        while (true) {
            await(() -> game.inSkillMenu || game.battleWon);
            if (game.battleWon) {
                break;
            }
            // Cell 11 is the plain attack.
            useSkill(game, 11);
        }
        // The win screen's paint clears battleTask before it applies the rewards and drops.
        await(() -> game.battleTask == null);
        settle(game);
    }

    /** Moves the skill menu's cursor to the given cell and confirms it. */
    static void useSkill(GameCanvas game, int cell) {
        await(() -> game.inSkillMenu);
        settle(game);
        while (game.menuCursor != cell) {
            press(game, RIGHT);
        }
        press(game, FIRE);
    }

    /** Presses a key on the event thread, as the host delivers it, and waits until it is handled. */
    static void press(MenuCanvas menu, int key) {
        onEventThread(() -> menu.keyPressed(key));
    }

    static void press(GameCanvas game, int key) {
        onEventThread(() -> game.keyPressed(key));
    }

    static void release(GameCanvas game, int key) {
        onEventThread(() -> game.keyReleased(key));
    }

    static void onEventThread(Runnable action) {
        Throwable[] failure = new Throwable[1];
        boolean[] done = new boolean[1];
        // A failure thrown on the event thread is caught there and rethrown here, so the test
        // fails instead of the host swallowing it.
        MG.display.callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done[0] = true;
        });
        await(() -> done[0]);
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /**
     * Waits until the game's timer thread has ended the tick it is running, then until the event
     * thread has run the paints asked for so far. A tick or a paint may set the field a test waits
     * for before it ends the rest of its step.
     */
    static void settle(GameCanvas game) {
        boolean[] ran = new boolean[1];
        // A Timer runs one task at a time, so this zero-delay task runs only after the tick now in
        // progress has returned.
        game.timer.schedule(new TimerTask() {
            public void run() {
                ran[0] = true;
            }
        }, 0);
        await(() -> ran[0]);
        // callSerially runs only after repaints already requested have been serviced, so the empty
        // action marks the end of those paints.
        onEventThread(() -> { });
    }

    static void await(Condition condition) {
        // A 60-second bound, polled every 20 ms.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the program");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
