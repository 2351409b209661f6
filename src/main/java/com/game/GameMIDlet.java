/*
 * Runs the game as a MIDP application. The first startApp builds a GameCanvas with argument 0,
 * calls start2 and counts the launch; every later startApp shows or resumes the one game screen.
 * display and instance are static and set only by initDisplay or resetDisplay, so one of those
 * must run before showGameScreen creates the canvas.
 */
package com.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet {
    private GameCanvas gameScreen;
    private static Display display;
    private static GameMIDlet instance;
    public static int launchCount = 0;

    // ── Lifecycle ──

    protected void destroyApp(boolean force) throws MIDletStateChangeException {
    }

    /**
     * Relies on showGameScreen having already created gameScreen.
     */
    protected void pauseApp() {
        gameScreen.pause();
    }

    protected void startApp() {
        if (launchCount == 0) {
            // First launch
            new GameCanvas(this, 0).start2();
            launchCount++;
        } else {
            showGameScreen();
        }
    }

    // ── Screen management ──

    public void initDisplay() {
        instance = this;
        display = Display.getDisplay(this);
    }

    public void showGameScreen() {
        if (gameScreen == null) {
            gameScreen = new GameCanvas(instance);
            display.setCurrent(gameScreen);
        } else {
            gameScreen.resume();
        }
    }

    public void resetDisplay() {
        initDisplay();
    }

    public void resumeGame() {
        showGameScreen();
    }
}
