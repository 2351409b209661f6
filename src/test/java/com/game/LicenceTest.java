// Job 1: the start as the phone runs it meets the licence check; without /_bb it stops there.
package com.game;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class LicenceTest {

    @Test
    public void startWithoutLicencePayloadStopsTheMidlet() throws Exception {
        Game.stopCurrent();
        Emulator.setUp();
        // A fresh launch: nothing has raised the licence level and startApp has not run yet.
        Game.setStatic("licenseLevel", Integer.valueOf(0));
        GameMIDlet.launchCount = 0;
        GameMIDlet midlet = (GameMIDlet) Emulator.create(GameMIDlet.class);
        try {
            Emulator.start(midlet);

            assertEquals("startApp without /_bb calls notifyDestroyed", 1, Emulator.destroyedCount);
            assertNull("the game screen is not shown", Game.get(midlet, "gameScreen"));
        } finally {
            stopTheGameTheIntroStarts(midlet);
        }
    }

    /**
     * notifyDestroyed does not end the emulator's JVM, so the intro thread goes on and starts the
     * game after about 2 s: its loop is stopped to leave the next test alone.
     */
    private static void stopTheGameTheIntroStarts(GameMIDlet midlet) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (Game.get(midlet, "gameScreen") == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Object screen = Game.get(midlet, "gameScreen");
        if (screen != null) {
            Game.set(screen, "running", Boolean.FALSE);
            Thread.sleep(200);
        }
    }
}
