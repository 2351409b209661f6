// Jobs 2-6, 19, 20: the start-up, the music prompt, the main menu and its screens, pause and touch.
package com.game;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.sound.midi.MidiSystem;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static com.game.Game.DOWN;
import static com.game.Game.FIRE;
import static com.game.Game.LEFT;
import static com.game.Game.LEFT_SOFT;
import static com.game.Game.RIGHT;
import static com.game.Game.RIGHT_SOFT;
import static com.game.Game.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MenuTest {

    @Test
    public void startUpLoadingThenMusicPromptYesPlaysNoStaysSilent() throws Exception {
        // Game.start runs the launch as far as the music prompt, which is drawn over the main
        // menu. FIRE answers yes.
        Game game = Game.start();
        assertTrue("the music prompt covers the main menu", prompt());
        game.key(FIRE);
        assertFalse(prompt());
        assertTrue(SoundManager.enabled);
        assertEquals(1, GameCanvas.music.playNow);
        assertEquals(0, GameCanvas.music.track);
        assertTrue("the cover track plays", playing());
        // Each file in musicFiles is loaded from /music/ through javax.sound.midi, and each must
        // be a sequence with exactly one track.
        String[] tracks = (String[]) Game.get(GameCanvas.music, "musicFiles");
        for (int i = 0; i < tracks.length; i++) {
            assertEquals(tracks[i], 1,
                    MidiSystem.getSequence(MenuTest.class.getResourceAsStream("/music/" + tracks[i])).getTracks().length);
        }

        // A fresh launch, where the right soft key answers no: sound stays off and no track plays.
        game = Game.start();
        game.key(RIGHT_SOFT);
        assertFalse(prompt());
        assertFalse(SoundManager.enabled);
        assertEquals(0, GameCanvas.music.playNow);
        assertFalse(playing());
    }

    @Test
    public void mainMenuEntriesOpenTheirScreensAndComeBack() throws Exception {
        Game game = mainMenu(false);
        // The main menu has six entries, 0 to 5, and LEFT and RIGHT wrap at both ends.
        game.key(LEFT);
        assertEquals("left from the first entry wraps to the last", 5, game.intField("menuIndex"));
        game.key(RIGHT);
        assertEquals("right from the last entry wraps to the first", 0, game.intField("menuIndex"));

        // Pairs of a menu entry and the state it opens: 0 opens 12, 2 opens 10, 3 opens 9 and 4
        // opens 11. Entries 1 and 5 are left out because they do not return: 1 visits the server
        // and quits, and 5 asks to exit. The right soft key returns each screen to state 2.
        int[] entry = {0, 2, 3, 4};
        int[] screen = {12, 10, 9, 11};
        for (int i = 0; i < entry.length; i++) {
            // The loop only presses RIGHT, so the entries must stay listed in rising order.
            while (game.intField("menuIndex") < entry[i]) {
                game.key(RIGHT);
            }
            game.key(FIRE);
            assertEquals("entry " + entry[i], screen[i], Game.state());
            game.key(RIGHT_SOFT);
            assertEquals("back from screen " + screen[i], 2, Game.state());
        }
        game.keys(RIGHT, FIRE);
        assertEquals("the last entry asks to exit", 6, Game.state());

        // A fresh menu: entry 1 hands serverUrl to the platform and destroys the midlet exactly
        // once.
        game = mainMenu(false);
        game.keys(RIGHT, FIRE);
        assertEquals("more games opens the configured address",
                GameAssets.serverUrl, Emulator.platformRequests.firstElement());
        assertEquals(1, Emulator.destroyedCount);
    }

    @Test(timeout = 120000)
    public void helpPagesTurnAndWrapAboutShowsMusicOptionToggles() throws Exception {
        Game game = mainMenu(true);
        game.keys(RIGHT, RIGHT, RIGHT, FIRE);
        assertEquals(9, Game.state());
        // With a wrap width of 1, each character is wider than a line, so each goes on a line of
        // its own. Splitting on line breaks first gives the same result.
        String[] one = {"甲", "乙"}; // each wider than the wrap width on its own: a line each
        assertArrayEquals(one, GraphicsUtil.splitAndWrapText("甲乙", "\r\n", 1));
        assertArrayEquals(one, GraphicsUtil.wrapText("甲乙", 1));
        // DOWN turns one page at a time. After pageCount - 1 presses it reaches the last page, and
        // one more wraps to page 0.
        int pages = game.intField("pageCount");
        assertTrue("the help text fills more than one page", pages > 1);
        for (int page = 1; page < pages; page++) {
            game.key(DOWN);
            assertEquals(page, game.intField("helpPage"));
        }
        game.key(DOWN);
        assertEquals("down on the last page wraps to the first", 0, game.intField("helpPage"));
        game.key(UP);
        assertEquals("up on the first page wraps to the last", pages - 1, game.intField("helpPage"));
        // Leaving help resets helpPage to 0, so the next visit starts on the first page.
        game.key(RIGHT_SOFT);
        assertEquals("help opens again on its first page", 0, game.intField("helpPage"));

        // RIGHT from help, entry 3, reaches entry 4, the about screen in state 11. Its text is
        // split into textLines.
        game.keys(RIGHT, FIRE);
        assertEquals(11, Game.state());
        String[] lines = (String[]) Game.get(game.canvas, "textLines");
        assertTrue(lines[0], lines[0].startsWith("代理运营"));
        game.key(RIGHT_SOFT);
        assertEquals(2, Game.state());

        // Two LEFTs from entry 4 reach entry 2, the music option in state 10, where FIRE toggles
        // playNow. Music was switched on at start-up, so the first FIRE turns it off.
        game.keys(LEFT, LEFT, FIRE);
        assertEquals(10, Game.state());
        game.key(FIRE);
        assertEquals(0, GameCanvas.music.playNow);
        assertEquals("music off stops the player", Player.PREFETCHED, Game.musicState());
        game.key(FIRE);
        assertEquals(1, GameCanvas.music.playNow);
        assertTrue("music on starts it again", playing());
    }

    @Test
    public void exitConfirmCancelReturnsConfirmQuits() throws Exception {
        Game game = mainMenu(false);
        // LEFT from entry 0 wraps to entry 5, the exit prompt. There, FIRE cancels back to the
        // menu.
        game.keys(LEFT, FIRE);
        assertEquals(6, Game.state());
        game.key(FIRE);
        assertEquals("cancel", 2, Game.state());
        // The prompt is raised again. The first right soft key only turns it to a second page and
        // quits nothing; the second right soft key quits without any platform request.
        game.keys(FIRE, RIGHT_SOFT);
        assertEquals(0, Emulator.destroyedCount);
        game.key(RIGHT_SOFT);
        assertEquals("confirm quits", 1, Emulator.destroyedCount);
        assertTrue(Emulator.platformRequests.isEmpty());
    }

    @Test
    public void exitPromptSecondPageFireVisitsTheSiteAndQuits() throws Exception {
        Game game = mainMenu(false);
        // On the exit prompt's second page, exitChoice is 1. There FIRE opens the site and also
        // destroys the midlet.
        game.keys(LEFT, FIRE, RIGHT_SOFT);
        assertEquals(1, game.intField("exitChoice"));
        game.key(FIRE);
        assertEquals(GameAssets.serverUrl, Emulator.platformRequests.firstElement());
        assertEquals(1, Emulator.destroyedCount);
    }

    @Test
    public void modeSelectStoryReadsSavedProgressFreeOpensMapSelect() throws Exception {
        Game game = mainMenu(false);
        // A one-byte record stored before entering the mode select holds the chapter reached, here
        // 3.
        RecordStore store = RecordStore.openRecordStore(GameAssets.recordStoreName, true);
        store.addRecord(new byte[] {3}, 0, 1);
        store.closeRecordStore();
        // Entry 0 opens the mode select, and FIRE on its first entry, story, opens level select in
        // state 8 with unlockedLevel read from the record.
        game.keys(FIRE, FIRE);
        assertEquals("story opens level select", 8, Game.state());
        assertEquals("with the saved chapter", 3, ((Number) Game.getStatic("unlockedLevel")).intValue());

        // Back to the mode select, DOWN to free, then FIRE opens map select in state 7 with
        // freeMode set.
        game.keys(RIGHT_SOFT, DOWN, FIRE);
        assertEquals("free opens map select", 7, Game.state());
        assertTrue((Boolean) Game.get(game.canvas, "freeMode"));
    }

    @Test
    public void modeSelectWrapsAndStoryWithoutRecordReadsChapterZero() throws Exception {
        Game game = mainMenu(false);
        // The mode select has two entries, and UP and DOWN wrap between them.
        game.keys(FIRE, UP);
        assertEquals("up from story wraps to free", 1, game.intField("menuIndex"));
        game.key(DOWN);
        assertEquals("down from free wraps to story", 0, game.intField("menuIndex"));
        game.key(FIRE);
        assertEquals(8, Game.state());
        assertEquals(0, ((Number) Game.getStatic("unlockedLevel")).intValue());
        // The store exists here, but reading the progress must leave it with no records when none
        // was saved.
        RecordStore store = RecordStore.openRecordStore(GameAssets.recordStoreName, false);
        assertEquals("reading progress writes no record", 0, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void pauseThenAnyKeyResumes() throws Exception {
        // Music is on, so the mode select, state 12, plays its track. pauseApp is called through
        // the emulator's bridge, as the platform would call it.
        Game game = mainMenu(true);
        game.key(FIRE);
        assertEquals(12, Game.state());
        MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
        assertTrue((Boolean) Game.get(game.canvas, "suspended"));
        assertFalse("pause releases the music", playing());

        // The first key after a pause only resumes: the highlight stays on 0 and track 2 restarts.
        // Only the next DOWN moves the highlight.
        game.key(DOWN);
        assertFalse((Boolean) Game.get(game.canvas, "suspended"));
        assertEquals("the resuming key does nothing else", 0, game.intField("menuIndex"));
        assertEquals(2, GameCanvas.music.track);
        assertTrue("the mode-select track plays again", playing());
        game.key(DOWN);
        assertEquals(1, game.intField("menuIndex"));
    }

    @Test
    public void touchInSoftKeyAreaActsAsThatKey() throws Exception {
        // Music is on and the screen is the music option, so a touch on the left soft key can be
        // seen turning it off.
        Game game = mainMenu(true);
        game.keys(RIGHT, RIGHT, FIRE);
        assertEquals(10, Game.state());
        // A point in the middle of the screen maps to no key. Points at (30,300) and (210,300)
        // fall in the left and right soft-key areas.
        touch(game, 120, 100);
        assertEquals("outside every area", 10, Game.state());
        assertEquals(1, GameCanvas.music.playNow);
        touch(game, 30, 300);
        assertEquals("left soft key toggles the music", 0, GameCanvas.music.playNow);
        touch(game, 210, 300);
        assertEquals("right soft key goes back", 2, Game.state());
    }

    @Test
    public void touchAreasExcludeTheirBorders() throws Exception {
        // Per the checks below: -100 means no key. Both areas at the bottom edge and the seams
        // between them exclude their borders. Left soft covers x from 1 to 59 and y from 281 to
        // 319. Number keys 7 and 9, codes 55 and 57, lie between the soft keys, and x = 120 maps
        // to nothing.
        SoftKeyMapper mapper = new SoftKeyMapper();
        assertEquals(LEFT_SOFT, mapper.mapTouchToKey(1, 281));
        assertEquals(LEFT_SOFT, mapper.mapTouchToKey(59, 319));
        assertEquals(-100, mapper.mapTouchToKey(0, 300));
        assertEquals(-100, mapper.mapTouchToKey(30, 280));
        assertEquals("seam between left soft and 7", -100, mapper.mapTouchToKey(60, 300));
        assertEquals(55, mapper.mapTouchToKey(61, 300));
        assertEquals(-100, mapper.mapTouchToKey(120, 300));
        assertEquals(57, mapper.mapTouchToKey(179, 300));
        assertEquals("seam between 9 and right soft", -100, mapper.mapTouchToKey(180, 300));
        assertEquals(RIGHT_SOFT, mapper.mapTouchToKey(239, 319));
        assertEquals(-100, mapper.mapTouchToKey(240, 300));
    }

    /**
     * Starts a fresh launch and answers the music prompt, FIRE for yes and the right soft key for
     * no, which leaves the main menu showing.
     */
    private static Game mainMenu(boolean music) throws Exception {
        Game game = Game.start();
        game.key(music ? FIRE : RIGHT_SOFT);
        return game;
    }

    private static boolean prompt() throws Exception {
        return ((Boolean) Game.getStatic("musicPrompt")).booleanValue();
    }

    private static boolean playing() throws Exception {
        return Game.musicState() == Player.STARTED;
    }

    /**
     * Sends a press and a release at the same point, then syncs with the midlet before the caller
     * checks any state.
     */
    private static void touch(Game game, int x, int y) throws Exception {
        Game.call(game.canvas, "pointerPressed", new Class[] {int.class, int.class},
                new Object[] {Integer.valueOf(x), Integer.valueOf(y)});
        Game.call(game.canvas, "pointerReleased", new Class[] {int.class, int.class},
                new Object[] {Integer.valueOf(x), Integer.valueOf(y)});
        Emulator.sync(game.midlet);
    }
}
