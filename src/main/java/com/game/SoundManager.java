package com.game;

/**
 * Sets up the background music player before the game loop starts. enabled records the answer to
 * the music prompt.
 */
public final class SoundManager implements Runnable {
    static boolean enabled;

    public SoundManager(GameMIDlet midlet, GameCanvas canvas) {
    }

    public void run() {
        GameCanvas.music = new MusicPlayer();
    }
}
