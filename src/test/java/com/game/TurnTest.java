// The engineer's traps and the enemy turn in chapter 0's battle, and the round's end.
package com.game;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Chapter 0 (tools/gendata.py): hero 0 is infantry (3000 men) at row 12, column 4; hero 1 the
 * engineer (type 3) at row 12, column 6. Enemies 0, 1, 2 stand on row 8 at columns 5, 7, 9. The
 * map has a rock border, a river on row 10, a hill at (9,9), rocks at (14,4), barracks at (15,11).
 */
public class TurnTest {
    private Game game;

    @Test
    public void engineerBuildsATrapThatFiresOnAnEnemyEndingItsMoveOnIt() throws Exception {
        game = Game.campaign();
        Unit hero = GameAssets.heroes[0], engineer = GameAssets.heroes[1], enemy = GameAssets.enemies[0];
        Game.place(hero, 1, 2);
        Game.place(engineer, 2, 1); // the rock border and the two heroes close in the corner (1,1)
        game.select(engineer);
        game.press(Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE); // 建造, the second trap (迷障), target
        assertEquals(5, GameCanvas.phase);
        game.press(Game.UP, Game.FIRE);
        assertEquals(1, GameCanvas.traps.size());
        ItemData trap = (ItemData) GameCanvas.traps.elementAt(0);
        assertEquals("1,1 kind 2", trap.row + "," + trap.col + " kind " + trap.kind);
        assertFalse(trap.active); // armed when the round ends (roundEndRevives...)
        game.waitPhase(0);

        trap.active = true;
        Game.place(enemy, 1, 1); // it cannot leave the corner, so it ends its move there
        GameAssets.enemies[1].buffTurns = 1; // confused: they sit the turn out
        GameAssets.enemies[2].buffTurns = 1;
        game.select(hero);
        game.press(Game.UP, Game.FIRE); // 坚守: every hero has acted
        game.waitFor("the trap to fire", new Game.Check() {
            public boolean ok() {
                return GameCanvas.traps.isEmpty();
            }
        });
        assertEquals(2, enemy.buffTurns); // 迷障 holds it for two rounds
        assertEquals("1,1", enemy.tileRow + "," + enemy.tileCol);
    }

    @Test
    public void afterEveryHeroHasActedTheEnemiesMoveAndAttackThenTheNextRoundStarts() throws Exception {
        game = Game.campaign();
        Unit hero = GameAssets.heroes[0], engineer = GameAssets.heroes[1], enemy = GameAssets.enemies[0];
        Game.place(hero, 9, 3); // two columns left of enemy 0
        Game.place(engineer, 15, 11); // barracks
        engineer.hp = 1000;
        GameAssets.enemies[1].buffTurns = 1;
        GameAssets.enemies[2].buffTurns = 1;
        game.select(hero);
        game.press(Game.UP, Game.FIRE); // 坚守
        game.waitPhase(0);
        game.select(engineer);
        game.press(Game.UP, Game.FIRE); // 坚守
        game.waitFor("the next round", new Game.Check() {
            public boolean ok() throws Exception {
                return ((Number) Game.getStatic("turnCount")).intValue() == 1 && GameCanvas.phase == 0
                        && !GameCanvas.enemyTurn;
            }
        });
        assertFalse("enemy 0 moved", enemy.tileRow == 8 && enemy.tileCol == 5);
        assertTrue("enemy 0 attacked", hero.hp < 3000);
        assertEquals(1000 + 3000 * 20 / 100, engineer.hp); // barracks: a fifth of the full strength
        assertFalse(hero.isBusy || engineer.isBusy);
    }

    @Test
    public void engineerBuildsOnlyOnPlainHillOrForestWithinItsReach() throws Exception {
        game = Game.campaign();
        Unit engineer = GameAssets.heroes[1];
        assertFalse(build(engineer, 9, 10, Game.DOWN)); // river
        assertFalse(build(engineer, 14, 5, Game.LEFT)); // rock
        assertFalse(build(engineer, 15, 12, Game.LEFT)); // barracks
        assertFalse(build(engineer, 12, 6, Game.RIGHT, Game.RIGHT)); // plain, two tiles off
        assertTrue(build(engineer, 9, 10, Game.LEFT)); // hill
        assertTrue(build(engineer, 12, 6, Game.UP)); // forest
        assertEquals(2, GameCanvas.traps.size());
    }

    @Test
    public void roundEndRevivesAfterTheCountdownArmsNewTrapsAndEndsConfusion() throws Exception {
        game = Game.campaign();
        Unit engineer = GameAssets.heroes[1], enemy = GameAssets.enemies[0];
        engineer.isDead = true;
        engineer.hp = 0;
        engineer.reviveTurns = 2; // rounds left before it returns
        enemy.buffTurns = 2;
        GameCanvas.traps.addElement(new ItemData((short) 5, (short) 5, (byte) 4));
        GameAssets.trapsPending = true; // as building a trap sets it
        endRound();
        assertTrue(engineer.isDead);
        assertTrue(((ItemData) GameCanvas.traps.elementAt(0)).active);
        assertEquals(1, enemy.buffTurns);
        endRound();
        assertFalse(engineer.isDead || engineer.isBusy);
        assertEquals(3000 * 20 / 100, engineer.hp);
        assertEquals(0, enemy.buffTurns);
    }

    @Test
    public void enemyScoresEachTileOnceSoItsBestKeepsTheClosenessBonus() throws Exception {
        game = Game.campaign();
        Unit enemy = GameAssets.enemies[0];
        enemy.moveRange = 0; // it can only stay: its own tile is the one tile scored
        GameCanvas.enemyTurn = true;
        game.canvas.enemyUnit = enemy;
        short alone = ((Short) Game.call(new MonsterAi(), "scoreMove",
                new Class[] {GameCanvas.class, int.class, short.class, short.class},
                new Object[] {game.canvas, Integer.valueOf(enemy.id), Short.valueOf(enemy.tileRow),
                        Short.valueOf(enemy.tileCol)})).shortValue();
        MonsterAi ai = (MonsterAi) Game.get(game.canvas, "enemyAi");
        ai.update(enemy.id, game.canvas);
        assertEquals(alone, ((Short) Game.get(ai, "bestScore")).shortValue());
    }

    // ---------------------------------------------------------------- helpers

    /** The engineer at (row, col) picks 建造 and fires after the cursor keys; true if a trap was built. */
    private boolean build(Unit engineer, int row, int col, int... cursorKeys) throws Exception {
        int trapsBefore = GameCanvas.traps.size();
        Game.place(engineer, row, col);
        game.select(engineer);
        game.press(Game.DOWN, Game.FIRE, Game.FIRE);
        game.press(cursorKeys);
        game.press(Game.FIRE);
        if (GameCanvas.phase == 5) {
            game.press(Game.RIGHT_SOFT, Game.RIGHT_SOFT, Game.RIGHT_SOFT); // to the menu, out of build mode, to the map
            assertEquals(0, GameCanvas.phase);
        } else {
            game.waitPhase(0);
            engineer.isBusy = false;
        }
        return GameCanvas.traps.size() > trapsBefore;
    }

    /** The enemy side has nobody left to act: the loop ends the round. */
    private void endRound() throws Exception {
        for (int i = 0; i < GameAssets.enemies.length; i++) {
            GameAssets.enemies[i].isBusy = true;
        }
        GameCanvas.enemyTurn = true;
        GameCanvas.phase = 8;
        game.waitPhase(0);
    }
}
