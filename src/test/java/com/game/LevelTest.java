// Campaign level select, free-mode map select and unit setup, level scripts, victory and defeat.
package com.game;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

import static com.game.Game.*;
import static org.junit.Assert.*;

/**
 * Each test begins with Game.start or Game.campaign, which stop the previous run and empty the
 * record stores, so a test that needs saved progress writes it after starting.
 */
public class LevelTest {
    private Game game;

    /** Main menu, entry 0, mode select row `row`. */
    private void modeSelect(int row) throws Exception {
        // Game.start returns once state is 2, the main menu; RIGHT_SOFT then FIRE opens entry 0,
        // and each key() waits for the event thread and 250 ms so every screen settles before the
        // next key.
        game = Game.start();
        game.keys(RIGHT_SOFT, FIRE);
        for (int i = 0; i < row; i++) {
            game.key(DOWN);
        }
        // Row 0 leads to the campaign level select (state 8), row 1 to the free-mode map select
        // (state 7).
        game.key(FIRE);
    }

    /** Every enemy falls as an attack leaves it (hp 0, dead, death effect); the effect's end removes it. */
    private static void killEnemies() {
        // These fields are set from the test thread while the loop thread keeps running, so
        // removal and the victory jump happen later and the callers must poll for them.
        for (int i = 0; i < GameAssets.enemies.length; i++) {
            GameAssets.enemies[i].hp = 0;
            GameAssets.enemies[i].isDead = true;
            GameAssets.enemies[i].startEffect();
        }
    }

    private void waitChapterOneSetup() throws Exception {
        game.waitFor("chapter 1's unit setup", new Check() {
            // State 4 is the unit setup screen, and chapter 1 there means the victory of chapter 0
            // has been handled.
            public boolean ok() throws Exception { return state() == 4 && GameCanvas.chapter == 1; }
        });
        Thread.sleep(300); // opcode 23 saves right after loadLevel, on the loop thread
    }

    private static byte[] saved() throws Exception {
        // Passing true creates the store when setUp has deleted it; a store with no records means
        // nothing was saved, and the progress byte is record 1, the first record ID MIDP assigns.
        RecordStore store = RecordStore.openRecordStore("rms2", true);
        try {
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    private static void save(int chapter) throws Exception {
        RecordStore store = RecordStore.openRecordStore("rms2", true);
        // Written after Game.start, because start clears the stores; the level select reads it
        // when it opens later.
        store.addRecord(new byte[] {(byte) chapter}, 0, 1);
        store.closeRecordStore();
    }

    @Test
    public void levelSelectRefusesLevelPastProgressAndLoadsChapterZero() throws Exception {
        modeSelect(0);
        assertEquals(8, state());
        // With no save and unlockedLevel 0, level 1 is refused and the screen stays at state 8.
        game.keys(DOWN, FIRE);
        assertEquals("level 1 is past a new game's progress", 8, state());
        game.keys(UP, FIRE);
        game.waitForBattle();
        assertEquals(0, GameCanvas.chapter);
        assertEquals(0, GameCanvas.phase);
        assertEquals(2, GameAssets.heroes.length);
        assertEquals(0, GameAssets.heroes[0].type);
        assertEquals("troop 3, the engineer", 3, GameAssets.heroes[1].type);
        assertEquals(3, GameAssets.enemies.length);
    }

    @Test
    public void levelSelectAcceptsUpToSavedProgressAndStopsAtBothEnds() throws Exception {
        game = Game.start();
        save(2);
        game.keys(RIGHT_SOFT, FIRE, FIRE);
        game.key(UP);
        // levelCursor plus levelScroll is the absolute level, whichever part the scrolling moved.
        assertEquals("no level above 0", 0, game.intField("levelCursor") + game.intField("levelScroll"));
        for (int i = 0; i < 16; i++) {
            game.canvas.keyPressed(DOWN);
        }
        game.key(DOWN);
        assertEquals("no level below 15", 15, game.intField("levelCursor") + game.intField("levelScroll"));
        // From the clamped 15, twelve presses up reach level 3, one past the saved 2.
        for (int i = 0; i < 12; i++) {
            game.canvas.keyPressed(UP);
        }
        game.key(FIRE);
        assertEquals("level 3 is past the saved 2", 8, state());
        game.keys(UP, FIRE);
        game.waitForBattle();
        assertEquals(2, GameCanvas.chapter);

        Unit hero = GameAssets.heroes[0]; // a roll that matches a held skill is rolled again
        // 200 rolls make a repeat of skills 1 to 5 very likely to show up if a repeat were not
        // rolled again.
        for (int n = 0; n < 200; n++) {
            hero.skills = new byte[] {1, 2, 3, 4, 5, 0};
            hero.pickRandomSkill();
            assertTrue("new skill " + hero.skills[5], hero.skills[5] > 5);
        }
    }

    @Test
    public void scriptSpawnsAHeroFromItsTemplateAndNoneForAnUnknownId() throws Exception {
        game = Game.campaign();
        set(game.canvas, "flashDone", Boolean.TRUE); // the flash has run: the spawn itself
        game.canvas.addUnit((byte) 0, (byte) 99, 5, 5);
        assertEquals("no template 99", 2, GameAssets.heroes.length);
        set(game.canvas, "flashDone", Boolean.TRUE);
        // Template 6 exists, so the new hero is appended at index 2 on the tile given.
        game.canvas.addUnit((byte) 0, (byte) 6, 5, 5);
        assertEquals(3, GameAssets.heroes.length);
        assertEquals("5,5", GameAssets.heroes[2].tileRow + "," + GameAssets.heroes[2].tileCol);
    }

    @Test
    public void freeModeMapSelectAndUnitSetupStartMap() throws Exception {
        modeSelect(1);
        assertEquals(7, state());
        // RIGHT picks category 1 and DOWN picks its row 1; with category 0 holding maps 50 to 53,
        // the offset is 4, giving 50 + 4 + 1 = 55.
        game.keys(RIGHT, DOWN);
        assertEquals("自古楚汉多春秋，宽广的原野构成了直接的碰撞", get(game.canvas, "mapDescription"));
        game.key(FIRE);
        assertEquals(4, state());
        assertEquals("50 + categoryOffsets[1] + row 1", 55, GameCanvas.chapter);
        assertArrayEquals(new int[] {2, 0, 3}, new int[] {GameAssets.heroes[0].type, GameAssets.heroes[1].type,
                GameAssets.heroes[2].type});
        // DOWN selects hero 1, two RIGHTs step its type 0 to 1 to 2, DOWN selects hero 2, and LEFT
        // steps its type 3 down to 2.
        game.keys(DOWN, RIGHT, RIGHT, DOWN, LEFT);
        assertEquals(2, GameAssets.heroes[1].type);
        assertEquals(2, GameAssets.heroes[2].type);
        game.key(FIRE);
        game.waitForBattle();
        assertEquals(55, GameCanvas.chapter);
        assertEquals(3, GameAssets.heroes.length);
        assertEquals("the setup's types reach the battle", 2, GameAssets.heroes[1].type);
    }

    @Test
    public void mapSelectWrapsCategoriesAndRows() throws Exception {
        modeSelect(1);
        int[] rows = {4, 3, 3}; // maps 50..53, 54..56, 57..59, one description each
        for (int cat = 0; cat < 3; cat++) {
            // From row 0, UP wraps to the category's last row, and DOWN from the last row wraps
            // back to 0.
            game.key(UP);
            assertEquals("category " + cat + " wraps to its last row", rows[cat] - 1, game.intField("menuIndex"));
            game.key(DOWN);
            assertEquals("and back to row 0", 0, game.intField("menuIndex"));
            game.key(RIGHT);
        }
        assertEquals("right wraps from category 2 to 0", 0, ((Byte) get(game.canvas, "menuColumn")).intValue());
        // DOWN moves to row 1 first, so the check that the row is 0 afterwards shows LEFT reset
        // it.
        game.keys(DOWN, LEFT);
        assertEquals("left wraps from category 0 to 2 and resets the row", 2,
                ((Byte) get(game.canvas, "menuColumn")).intValue());
        assertEquals(0, game.intField("menuIndex"));
    }

    @Test
    public void unitSetupWrapsTypesAndHeroesAndBackReturnsToMapSelect() throws Exception {
        modeSelect(1);
        // FIRE at category 0, row 0 chooses map 50 and opens its unit setup.
        game.key(FIRE);
        assertEquals(50, GameCanvas.chapter);
        game.key(UP);
        assertEquals("hero cursor wraps up to the last hero", GameAssets.heroes.length - 1, game.intField("menuIndex"));
        game.key(DOWN);
        assertEquals("hero cursor wraps down to 0", 0, game.intField("menuIndex"));
        game.keys(DOWN, DOWN);
        assertEquals("map 50's third hero is the engineer", 3, GameAssets.heroes[2].type);
        game.key(RIGHT);
        assertEquals("type 3 wraps to 0", 0, GameAssets.heroes[2].type);
        game.key(LEFT);
        assertEquals("type 0 wraps to 3", 3, GameAssets.heroes[2].type);
        game.key(RIGHT_SOFT);
        assertEquals(7, state());
        game.key(DOWN);
        assertEquals("back from setup shows a category of the map select", 0,
                ((Byte) get(game.canvas, "menuColumn")).intValue());
        // The earlier DOWN left the map select on row 1; UP returns to map 50, the first FIRE
        // chooses it and the second starts the battle from setup.
        game.keys(UP, FIRE, FIRE);
        game.waitForBattle();
        assertEquals("map 50 loads into battle", 50, GameCanvas.chapter);
    }

    @Test
    public void levelScriptDialogThenVictorySavesAndOpensNextChapter() throws Exception {
        modeSelect(0);
        // FIRE chooses level 0, the only level a new game allows.
        game.key(FIRE);
        game.waitFor("the chapter's dialog, fully open", new Check() {
            public boolean ok() throws Exception {
                DialogBox box = (DialogBox) get(game.canvas, "dialog");
                return state() == 5 && EventScript.active && box != null && box.isVisible()
                        && ((Boolean) get(box, "fullyOpen")).booleanValue();
            }
        });
        game.key(UP);
        assertTrue("other keys leave the dialog", EventScript.active);
        game.key(FIRE);
        game.waitFor("the dialog to close", new Check() {
            public boolean ok() throws Exception { return !EventScript.active; }
        });
        assertEquals("the script set the victory trigger", 1, ((Byte) getStatic("victoryJump")).intValue());
        // Nothing is saved before the chapter is won.
        assertNull(saved());
        killEnemies();
        waitChapterOneSetup();
        assertArrayEquals("progress saved", new byte[] {1}, saved());
        game.key(FIRE);
        game.waitForBattle();
        assertEquals(1, GameCanvas.chapter);
        assertEquals(4, GameAssets.enemies.length);
        assertEquals(1, ((Byte) getStatic("victoryJump")).intValue());
    }

    @Test
    public void replayedChapterVictoryKeepsHigherProgress() throws Exception {
        game = Game.start();
        save(3);
        // The same keys Game.campaign uses, pressed by hand so save(3) can come after start has
        // cleared the stores.
        game.keys(RIGHT_SOFT, FIRE, FIRE, FIRE);
        game.waitForBattle();
        killEnemies();
        waitChapterOneSetup();
        // Winning chapter 0 would store 1, so keeping 3 shows the lower value does not overwrite
        // the higher one.
        assertArrayEquals("winning chapter 0 again does not lower the saved 3", new byte[] {3}, saved());
    }

    @Test
    public void turnLimitEndsInDefeatScreenAndAnyKeyReturnsToMenu() throws Exception {
        game = Game.campaign();
        setStatic("turnCount", Short.valueOf(GameAssets.turnLimit));
        // With hero 1 done, holding with hero 0 leaves no hero to act, so the turn passes to the
        // enemy and the count goes past the limit.
        GameAssets.heroes[1].isBusy = true; // has acted this turn
        Unit hero = GameAssets.heroes[0];
        setStatic("cursorRow", Integer.valueOf(hero.tileRow));
        setStatic("cursorCol", Integer.valueOf(hero.tileCol));
        // FIRE opens hero 0's menu and UP wraps to its last entry, 坚守.
        game.keys(FIRE, UP);
        assertEquals("坚守", ((String[]) get(game.canvas, "commandNames"))[game.intField("menuIndex")]);
        game.key(FIRE);
        game.waitFor("the defeat screen", new Check() {
            public boolean ok() throws Exception { return GameCanvas.phase == 12; }
        });
        // Hero 0 is alive, so only passing the turn limit can have brought on the defeat screen,
        // phase 12.
        assertEquals(GameAssets.turnLimit + 1, ((Short) getStatic("turnCount")).intValue());
        assertFalse(GameAssets.heroes[0].isDead);
        game.key(FIRE);
        game.waitFor("the main menu", new Check() {
            public boolean ok() throws Exception { return state() == 2; }
        });
        // Returning to the menu drops the battle's heroes.
        assertNull(GameAssets.heroes);
    }

    @Test
    public void defeatOnlyPastTheTurnLimitOrWithEveryHeroLost() throws Exception {
        game = Game.campaign();
        setStatic("turnCount", Short.valueOf(GameAssets.turnLimit));
        GameAssets.heroes[0].isDead = true;
        // checkVictory is called directly, with no loop timing involved: a count equal to the
        // limit with one hero left keeps phase 0.
        GameCanvas.checkVictory();
        assertEquals("turn limit reached, not passed, and one hero left", 0, GameCanvas.phase);
        GameAssets.heroes[1].isDead = true;
        // With the count reset to 0, only the loss of both heroes can produce phase 12.
        setStatic("turnCount", Short.valueOf((short) 0));
        GameCanvas.checkVictory();
        assertEquals("every hero lost", 12, GameCanvas.phase);
    }
}
