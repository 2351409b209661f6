// The battle map (phase 0): cursor, camera, unit detail panel; and the in-game menu (phase 9).
package com.game;

import javax.microedition.media.Player;

import org.junit.Test;

import static com.game.Game.*;
import static org.junit.Assert.*;

public class MapTest {
    /**
     * Key codes for the number keys 2, 4, 5, 6 and 8. On the map, 8 and 6 raise cameraY and
     * cameraX by one scrollStep, 2 and 4 lower them, and 5 brings the view back to the cursor.
     */
    private static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
    private Game game;

    /**
     * Moves the cursor by writing the static cursorRow and cursorCol directly, so a test can start
     * on any tile without pressing keys.
     */
    private void cursor(int row, int col) throws Exception {
        setStatic("cursorRow", Integer.valueOf(row));
        setStatic("cursorCol", Integer.valueOf(col));
    }

    private int row() throws Exception {
        return ((Integer) getStatic("cursorRow")).intValue();
    }

    private int col() throws Exception {
        return ((Integer) getStatic("cursorCol")).intValue();
    }

    /**
     * Reads the canvas's detailOpen flag by reflection, since no key press reports whether the
     * panel is showing.
     */
    private boolean detailOpen() throws Exception {
        return ((Boolean) get(game.canvas, "detailOpen")).booleanValue();
    }

    @Test
    public void mapCursorCameraAndDetailPanel() throws Exception {
        game = Game.campaign();
        // From (5,5), DOWN and RIGHT move one tile each, to (6,6).
        cursor(5, 5);
        game.keys(DOWN, RIGHT);
        assertEquals(6, row());
        assertEquals(6, col());
        // From a camera at 0,0, one press of 8 and one of 6 leave each offset at exactly one
        // scrollStep.
        game.keys(KEY_8, KEY_6);
        assertEquals(GameAssets.scrollStep, GameAssets.map.cameraY);
        assertEquals(GameAssets.scrollStep, GameAssets.map.cameraX);
        game.keys(KEY_2, KEY_4);
        assertEquals(0, GameAssets.map.cameraY);
        assertEquals(0, GameAssets.map.cameraX);
        Unit hero = GameAssets.heroes[0];
        cursor(hero.tileRow, hero.tileCol);
        // The left soft key on a living hero's tile opens the panel and records that hero as
        // detailUnit.
        game.key(LEFT_SOFT);
        assertTrue(detailOpen());
        assertSame(hero, get(game.canvas, "detailUnit"));
        // While the panel is open, fire only closes it: phase stays 0, so no action follows.
        game.key(FIRE);
        assertFalse(detailOpen());
        assertEquals("fire only closed the panel", 0, GameCanvas.phase);
    }

    @Test
    public void cursorStopsAtEveryMapEdge() throws Exception {
        game = Game.campaign();
        int rows = GameAssets.map.getRows(), cols = GameAssets.map.getCols();
        // With unequal sizes, a clamp that mixes up rows and columns fails one of the edge checks
        // below.
        assertTrue("the map is not square", rows != cols);
        cursor(0, 0);
        game.keys(UP, LEFT);
        assertEquals(0, row());
        assertEquals(0, col());
        // Two tiles from the far corner: the first DOWN reaches the last row and the second is
        // held there; RIGHT works the same way on the columns.
        cursor(rows - 2, cols - 2);
        game.keys(DOWN, DOWN);
        assertEquals("down stops on the last row", rows - 1, row());
        game.keys(RIGHT, RIGHT);
        assertEquals("right stops on the last column", cols - 1, col());
    }

    @Test
    public void cameraScrollStaysInsideTheMap() throws Exception {
        game = Game.campaign();
        // The camera's largest offsets are the map's pixel size minus the screen's. For example, a
        // 640-pixel-wide map on a 240-pixel screen gives maxX 400.
        int maxX = GameAssets.map.getPixelWidth() - GameAssets.screenWidth;
        int maxY = GameAssets.map.getPixelHeight() - GameAssets.screenHeight;
        // Each row holds a key, then the cameraX and cameraY expected after three presses of it.
        // Each row starts where the one before left the camera: 8 reaches maxY, 2 returns to 0, 6
        // reaches maxX and 4 returns to 0.
        int[][] presses = {{KEY_8, 0, maxY}, {KEY_2, 0, 0}, {KEY_6, maxX, 0}, {KEY_4, 0, 0}};
        for (int p = 0; p < presses.length; p++) {
            for (int i = 0; i < 3; i++) {
                game.key(presses[p][0]);
                // Checked after every single press, so a scroll that overshoots and is pulled back
                // later still fails.
                assertTrue("cameraX " + GameAssets.map.cameraX, GameAssets.map.cameraX >= 0 && GameAssets.map.cameraX <= maxX);
                assertTrue("cameraY " + GameAssets.map.cameraY, GameAssets.map.cameraY >= 0 && GameAssets.map.cameraY <= maxY);
            }
            assertEquals(presses[p][1], GameAssets.map.cameraX);
            assertEquals(presses[p][2], GameAssets.map.cameraY);
        }
        // With the cursor on the bottom-right tile, 5 would centre the view past the map's edge.
        // The clamp leaves both offsets at their maxima.
        cursor(GameAssets.map.getRows() - 1, GameAssets.map.getCols() - 1);
        game.key(KEY_5);
        assertEquals("5 brings the view back to the cursor", maxX, GameAssets.map.cameraX);
        assertEquals(maxY, GameAssets.map.cameraY);
    }

    @Test
    public void detailPanelOnlyOnALivingUnit() throws Exception {
        game = Game.campaign();
        // The tile one row above hero 0 holds no unit.
        cursor(GameAssets.heroes[0].tileRow - 1, GameAssets.heroes[0].tileCol);
        game.key(LEFT_SOFT);
        assertFalse("empty tile", detailOpen());
        Unit hero = GameAssets.heroes[1];
        // A dead hero keeps its tile, so the panel must check isDead and not just look for a unit
        // on the tile.
        hero.isDead = true;
        cursor(hero.tileRow, hero.tileCol);
        game.key(LEFT_SOFT);
        assertFalse("dead hero", detailOpen());
        Unit enemy = GameAssets.enemies[2];
        cursor(enemy.tileRow, enemy.tileCol);
        game.key(LEFT_SOFT);
        assertSame(enemy, get(game.canvas, "detailUnit"));
        // The open panel takes the 8 key as well, so the camera does not move.
        game.key(KEY_8);
        assertTrue("8 does not close the panel", detailOpen());
        assertEquals("nor scroll the map", 0, GameAssets.map.cameraY);
        // With the panel open, the right soft key only closes it. Phase 0 shows it did not also
        // open the in-game menu, as the next test shows it does on the bare map.
        game.key(RIGHT_SOFT);
        assertFalse(detailOpen());
        assertEquals("the right soft key only closed the panel", 0, GameCanvas.phase);
    }

    @Test
    public void inGameMenuHelpMusicAndRestart() throws Exception {
        game = Game.campaign();
        // The in-game menu is phase 9, and its highlight starts on entry 1, not 0.
        game.key(RIGHT_SOFT);
        assertEquals(9, GameCanvas.phase);
        assertEquals(1, game.intField("menuIndex"));
        // Entry 1 opens help in state 9, and the right soft key returns to the battle's state 5.
        // The state value here is separate from GameCanvas.phase.
        game.key(FIRE);
        assertEquals("help", 9, state());
        game.key(RIGHT_SOFT);
        assertEquals("back to the battle's menu", 5, state());
        // Entry 2 toggles the music. Turning it on starts the player; turning it off leaves it
        // PREFETCHED, not closed.
        game.keys(DOWN, FIRE);
        assertEquals("music on", 1, GameCanvas.music.playNow);
        assertEquals(Player.STARTED, musicState());
        game.key(FIRE);
        assertEquals("music off", 0, GameCanvas.music.playNow);
        assertEquals(Player.PREFETCHED, musicState());
        // Entry 3 raises a restart prompt. The right soft key cancels it and the menu stays in
        // phase 9.
        game.keys(DOWN, FIRE);
        assertTrue(((Boolean) get(game.canvas, "confirmVisible")).booleanValue());
        game.key(RIGHT_SOFT);
        assertFalse("cancelled", ((Boolean) get(game.canvas, "confirmVisible")).booleanValue());
        assertEquals(9, GameCanvas.phase);
        // The first FIRE raises the prompt again and the second confirms. Reaching the main menu,
        // state 2, happens on another thread, so the test polls for it.
        game.keys(FIRE, FIRE);
        game.waitFor("the main menu", new Check() {
            public boolean ok() throws Exception { return state() == 2; }
        });
        // Leaving the battle clears GameAssets.heroes.
        assertNull("the battle is dropped", GameAssets.heroes);
    }

    @Test
    public void inGameMenuWrapsAndPromptIgnoresOtherKeys() throws Exception {
        game = Game.campaign();
        // The menu entries run from 1 to 3, so UP from 1 wraps to 3.
        game.keys(RIGHT_SOFT, UP);
        assertEquals("up wraps from 1 to 3", 3, game.intField("menuIndex"));
        game.key(DOWN);
        assertEquals("down wraps from 3 to 1", 1, game.intField("menuIndex"));
        // LEFT leaves the highlight on entry 3, so FIRE opens the restart prompt.
        game.keys(LEFT, FIRE);
        assertTrue(((Boolean) get(game.canvas, "confirmVisible")).booleanValue());
        // While the prompt is showing, UP and 2 change neither the prompt nor the highlight.
        game.keys(UP, KEY_2);
        assertTrue("other keys leave the prompt", ((Boolean) get(game.canvas, "confirmVisible")).booleanValue());
        assertEquals(3, game.intField("menuIndex"));
        // The first right soft key cancels the prompt, and the second closes the menu, back to
        // phase 0.
        game.keys(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals("the right soft key closes the menu", 0, GameCanvas.phase);
        assertEquals(5, state());
    }
}
