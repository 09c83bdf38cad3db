/*
 * Checks the shipped data through the game's own loaders. Each check builds a fresh GameCanvas for
 * one area with resetState, without making it current. Area 0's map values fill rows of its width,
 * sprite entries split into column, row and a third value, and area 3 has two chests ringed by
 * guard codes. A saved record keeps a fixed 36-byte layout that loads back into every field
 * written.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The rules under the shipped data: map and sprite files, and the saved record. */
public class DataTest {

    @Before
    public void start() {
        Host.startToMenu();
    }

    /**
     * The static area index is set before resetState, which loads the map and sprites of whichever
     * area it names.
     */
    static GameCanvas loadArea(int area) {
        GameCanvas game = new GameCanvas();
        GameCanvas.areaIndex = area;
        game.resetState();
        return game;
    }

    @Test
    public void mapValuesFillRowsOfMapWidth() {
        GameCanvas game = loadArea(0);
        // The map is 32 columns by 16 rows, so row * 32 + column addresses a tile: column 30 of
        // row 13 is 13 * 32 + 30 = 446.
        assertEquals(32 * 16, game.mapTiles.length);
        assertEquals(0, game.mapTiles[31]);
        assertEquals(116, game.mapTiles[32 + 1]);
        assertEquals(201, game.mapTiles[2 * 32 + 24]);
        assertEquals(9901, game.mapTiles[13 * 32 + 30]);
        assertEquals(1101, game.mapTiles[13 * 32 + 2]);
    }

    @Test
    public void spriteEntriesSplitIntoColumnRowAndFrame() {
        GameCanvas game = loadArea(0);
        assertEquals(40, game.props.length);
        Creature prop = game.props[33];
        assertEquals(1, prop.x);
        assertEquals(15, prop.y);
        // The entry's third part lands in hp, here equal to the prop's index, 33.
        assertEquals(33, prop.hp);
    }

    @Test
    public void areaThreePlacesTwoChestsWithTheirGuards() {
        GameCanvas game = loadArea(3);
        int chests = 0;
        for (int i = 0; i < game.mapTiles.length; i++) {
            if (game.mapTiles[i] / 100 == 98) {
                // Area 3's map is 24 wide, so i / 24 is the row and i - 24, i + 24 are the tiles
                // above and below; on rows 3 to 14 both stay inside the array.
                int row = i / 24;
                assertTrue(row >= 3 && row <= 6 || row >= 11 && row <= 14);
                assertGuard(game.mapTiles[i + 1], 18);
                assertGuard(game.mapTiles[i - 1], 19);
                assertGuard(game.mapTiles[i - 24], 16);
                assertGuard(game.mapTiles[i + 24], 17);
                chests++;
            }
        }
        assertEquals(2, chests);
    }

    /** A walkable neighbour of a chest turns into the guard's encounter code; a blocked one stays. */
    static void assertGuard(int tile, int code) {
        assertTrue(tile / 100 == code || tile / 100 == 0);
    }

    @Test
    public void theSavedRecordKeepsItsThirtySixByteLayout() throws Exception {
        GameCanvas saved = loadArea(0);
        MenuCanvas.game = saved;
        GameCanvas.silver = 70000;
        GameCanvas.exp = 0x012345;
        GameCanvas.vigor = 400;
        saved.questDone = new boolean[] { true, false, true, true, false, false, true };
        saved.hasBoatPass = true;
        saved.weapons = new int[] { 0, 8, 9, 3, 9, 9 };
        saved.skillLevels[10] = 5;
        // Saving twice must replace the record, not append one, so the store holds exactly one
        // record afterwards.
        new RecordStorage().save();
        new RecordStorage().save();

        RecordStore store = RecordStore.openRecordStore("temp", false);
        assertEquals(1, store.getNumRecords());
        byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        assertEquals(36, record.length);
        // 70000 is 0x011170: bytes 9 and 10 hold its low two bytes high first, and byte 35 holds
        // its top byte, 0x01.
        assertEquals(0x11, record[9]);
        assertEquals(0x70, record[10]);
        assertEquals(0x01, record[35]);
        assertEquals(8, record[11]);
        assertEquals(0x59, record[12]);

        GameCanvas loaded = loadArea(0);
        MenuCanvas.game = loaded;
        new RecordStorage().load();
        assertEquals(70000, GameCanvas.silver);
        assertEquals(0x012345, GameCanvas.exp);
        assertEquals(400, GameCanvas.vigor);
        assertArrayEquals(new boolean[] { true, false, true, true, false, false, true }, loaded.questDone);
        // The pass comes back from the record while hasBoat stays false on the freshly loaded
        // canvas.
        assertTrue(loaded.hasBoatPass && !loaded.hasBoat);
        assertArrayEquals(new int[] { 0, 8, 9, 3, 9, 9 }, loaded.weapons);
        assertEquals(5, loaded.skillLevels[10]);
    }
}
