// Test support: starts the game behind the licence check and drives it through its own keys.
package com.game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.media.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static Game current;

    final GameMIDlet midlet;
    final GameCanvas canvas;

    private Game(GameMIDlet midlet, GameCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /** Only test code raises the licence level; then the game starts the way startGame does. */
    static Game start() throws Exception {
        return start(true);
    }

    /** clearSaves false keeps the record stores of the run before, as a restarted phone would. */
    static Game start(boolean clearSaves) throws Exception {
        stopCurrent();
        if (clearSaves) {
            Emulator.setUp();
        }
        // The statics a phone has at launch: the music prompt to come, no campaign progress read.
        setStatic("musicPrompt", Boolean.TRUE);
        setStatic("unlockedLevel", Byte.valueOf((byte) 0));
        GameCanvas.chapterAdvanced = false;
        setStatic("licenseLevel", Integer.valueOf(1));
        GameMIDlet midlet = (GameMIDlet) Emulator.create(GameMIDlet.class);
        midlet.initDisplay();
        midlet.showGameScreen();
        current = new Game(midlet, (GameCanvas) get(midlet, "gameScreen"));
        current.waitFor("the start-up loading", new Check() {
            public boolean ok() throws Exception { return state() == 2; }
        });
        return current;
    }

    static void stopCurrent() throws Exception {
        if (current != null) {
            current.stop();
            current = null;
        }
    }

    /** Ends the game loop of this run, so the next test has the static state to itself. */
    void stop() throws Exception {
        set(canvas, "running", Boolean.FALSE);
        Thread.sleep(200);
        EventScript.active = false;
        GameCanvas.enemyTurn = false;
    }

    /** Presses a key as the phone does, and lets the game loop run a few ticks. */
    void key(int code) throws Exception {
        canvas.keyPressed(code);
        Emulator.sync(midlet);
        Thread.sleep(250);
    }

    void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    /** Presses keys with no pause: the handlers act at once. */
    void press(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            canvas.keyPressed(codes[i]);
        }
    }

    /** Puts the cursor on the unit and presses fire: its command menu opens. */
    void select(Unit unit) throws Exception {
        setStatic("cursorRow", Integer.valueOf(unit.tileRow));
        setStatic("cursorCol", Integer.valueOf(unit.tileCol));
        press(FIRE);
        assertEquals(1, GameCanvas.phase);
    }

    static void place(Unit unit, int row, int col) {
        unit.setTile((short) row, (short) col);
    }

    void waitPhase(final int phase) throws Exception {
        waitFor("phase " + phase, new Check() {
            public boolean ok() {
                return GameCanvas.phase == phase;
            }
        });
    }

    interface Check {
        boolean ok() throws Exception;
    }

    void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** From the main menu: entry 0, campaign, chapter 0, until the battle waits for the player. */
    static Game campaign() throws Exception {
        Game game = start();
        game.keys(RIGHT_SOFT, FIRE, FIRE, FIRE);
        game.waitForBattle();
        return game;
    }

    /** Waits for the battle map with no script or animation running, closing dialogs with fire. */
    void waitForBattle() throws Exception {
        waitFor("the battle map", new Check() {
            public boolean ok() throws Exception {
                if (EventScript.active) {
                    canvas.keyPressed(FIRE);
                    Thread.sleep(100);
                }
                return state() == 5 && GameCanvas.phase == 0 && !EventScript.active && !GameCanvas.turnBanner;
            }
        });
    }

    /** The music player's state (Player.STARTED, PREFETCHED...), or -1 while there is none. */
    static int musicState() throws Exception {
        Player player = (Player) get(GameCanvas.music, "player");
        return player == null ? -1 : player.getState();
    }

    static int state() throws Exception {
        return ((Integer) getStatic("state")).intValue();
    }

    int intField(String name) throws Exception {
        return ((Number) get(canvas, name)).intValue();
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    static Object getStatic(String name) throws Exception {
        return field(GameCanvas.class, name).get(null);
    }

    static void setStatic(String name, Object value) throws Exception {
        field(GameCanvas.class, name).set(null, value);
    }

    static Object call(Object target, String name, Class[] types, Object[] args) throws Exception {
        Method m = (target instanceof Class ? (Class) target : target.getClass()).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target instanceof Class ? null : target, args);
    }

    private static Field field(Class type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
