// A hero's turn in chapter 0's battle: move, attack, strategy, hide and hold, and the rules they rest on.
package com.game;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Chapter 0 (tools/gendata.py): hero 0 is an infantry troop (type 0, attack 120, defence 60,
 * moves 4, 3000 men, brain power 40) at row 12, column 4; hero 1 the engineer at row 12, column 6.
 * Enemies 0, 1, 2 (infantry, crossbow, cavalry; attack 80, defence 30, 1500 men) stand on row 8 at
 * columns 5, 7, 9. Rocks at rows 14-15, columns 3-4; forest at row 9, columns 7-8; river on row 10
 * with fords at columns 2, 8 and 13.
 */
public class BattleTest {
    private Game game;

    @Test
    public void moveWalksToAReachableTileAndCancelPutsTheUnitBack() throws Exception {
        game = Game.campaign();
        Unit hero = GameAssets.heroes[0];
        game.select(hero);
        assertEquals("移动", commands("commandNames").get(0));
        game.press(Game.FIRE);
        assertEquals(2, GameCanvas.phase);
        assertTrue(reachable(12, 2));
        assertFalse(reachable(12, 9)); // five steps: one more than it moves
        game.press(Game.LEFT, Game.LEFT, Game.FIRE);
        assertEquals(3, GameCanvas.phase);
        assertEquals("[12,4, 12,3, 12,2]", tiles(GameCanvas.movePath));
        game.waitPhase(4);
        assertTile(hero, 12, 2);
        assertEquals(Arrays.asList("坚守", "取消"), commands("afterMoveCommands"));
        assertEquals(12, game.intField("moveStartRow")); // the start tile, kept for 取消
        assertEquals(4, game.intField("moveStartCol"));
        game.press(Game.UP, Game.FIRE); // up wraps to the last entry, 取消
        assertEquals(0, GameCanvas.phase);
        assertTile(hero, 12, 4);
        assertFalse(hero.isBusy);
    }

    @Test
    public void attackHitsOnlyAMarkedEnemyThenDamageAndCounterApplyAndZeroHpDies() throws Exception {
        game = Game.campaign();
        Unit hero = GameAssets.heroes[0], enemy = GameAssets.enemies[0];
        Game.place(hero, 9, 5); // below enemy 0, both on plain
        enemy.hp = 630; // exactly the blow below
        game.select(hero);
        game.press(Game.DOWN, Game.FIRE); // 进攻
        assertEquals(5, GameCanvas.phase);
        assertCursor(8, 5); // on the first marked enemy
        game.press(Game.RIGHT, Game.RIGHT, Game.FIRE); // enemy 1, at column 7, is out of reach
        assertEquals(5, GameCanvas.phase);
        game.press(Game.LEFT, Game.LEFT, Game.FIRE);
        assertEquals(6, GameCanvas.phase); // the preview
        // attack + men * strength * (100 - the other's defence / 2) % * 4 / 100, both ways
        assertEquals(120 + 3000 * 5 * 85 / 100 * 4 / 100, game.intField("attackDamage"));
        assertEquals(80 + 630 * 4 * 70 / 100 * 4 / 100, game.intField("counterDamage"));
        game.press(Game.FIRE);
        game.waitFor("the dead enemy removed", new Game.Check() {
            public boolean ok() {
                return GameAssets.enemies.length == 2 && GameCanvas.phase == 0;
            }
        });
        assertTrue(enemy.isDead);
        assertEquals(0, enemy.hp);
        assertEquals(3000 - 150, hero.hp);
        assertTrue(hero.isBusy);
    }

    @Test
    public void strategyNeedsTwentyBrainPowerHitsEveryEnemyOnItsMarksAndCostsTwenty() throws Exception {
        game = Game.campaign();
        Unit hero = GameAssets.heroes[0];
        Game.place(hero, 9, 7); // its ring (rank 1) takes in enemies 0 and 2 but not enemy 1 at (8,7)
        for (int i = 0; i < 3; i++) {
            GameAssets.enemies[i].hp = 5000;
        }
        hero.mp = 19;
        game.select(hero);
        assertFalse(commands("commandNames").contains("计策"));
        game.press(Game.RIGHT_SOFT);
        hero.mp = 20;
        game.select(hero);
        assertEquals(Arrays.asList("移动", "进攻", "计策", "隐蔽", "坚守"), commands("commandNames"));
        game.press(Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE);
        assertEquals(6, GameCanvas.phase);
        game.waitPhase(0);
        int hit = 5000 - GameAssets.enemies[0].hp;
        assertTrue("one roll between 1200 and 2200: " + hit, hit >= 1200 && hit <= 2200);
        assertEquals(5000 - hit, GameAssets.enemies[2].hp);
        assertEquals(5000, GameAssets.enemies[1].hp);
        assertEquals(0, hero.mp);
    }

    @Test
    public void hideIsOfferedOnForestNotPlainAndHoldAndHideLastThroughTheEnemyTurn() throws Exception {
        game = Game.campaign();
        Unit hero = GameAssets.heroes[0], engineer = GameAssets.heroes[1];
        Game.place(hero, 9, 7); // forest, next to enemy 1
        Game.place(engineer, 17, 12); // plain, out of the enemies' reach
        GameAssets.enemies[0].buffTurns = 1; // confused: only enemy 1 acts
        GameAssets.enemies[2].buffTurns = 1;
        game.select(engineer);
        assertEquals(Arrays.asList("移动", "建造", "坚守"), commands("commandNames"));
        game.press(Game.UP, Game.FIRE); // 坚守
        assertEquals(8, engineer.state);
        assertEquals(40 + 40, engineer.defense); // holding raises the general's defence
        game.waitPhase(0);
        game.select(hero);
        assertEquals("隐蔽", commands("commandNames").get(3));
        game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(7, hero.state);
        waitForNextRound();
        assertEquals(3000, hero.hp); // enemy 1 started next to it and left it alone
        assertEquals(0, hero.state);
        assertEquals(40, engineer.defense);
    }

    @Test
    public void reachableTilesFollowTerrainCostsAndBlockingUnits() throws Exception {
        game = Game.campaign();
        Unit hero = GameAssets.heroes[0], engineer = GameAssets.heroes[1];
        Game.place(engineer, 13, 5);
        game.select(hero); // infantry at (12,4): moves 4, forest costs 1, river 3, rock 10
        game.press(Game.FIRE);
        assertTrue(reachable(10, 4)); // forest then river: 1 + 3
        assertFalse(reachable(9, 4)); // one more past the river
        assertTrue(reachable(10, 2)); // the ford: 4 plain steps
        assertFalse(reachable(14, 4)); // rock
        assertFalse(reachable(13, 5)); // a friend's tile is passed, not taken
        assertTrue(reachable(13, 6));
        game.press(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
        Game.place(GameAssets.enemies[0], 5, 8);
        Game.place(hero, 6, 8);
        game.select(hero);
        game.press(Game.FIRE);
        assertFalse(reachable(5, 8)); // an enemy's tile
        assertFalse(reachable(4, 8)); // straight behind it, though only four steps round it
        assertTrue(reachable(4, 7));

        // On the enemy side, after enemy 0 died (ids no longer match places in the array), an
        // enemy keeps its own tile and may not take another enemy's.
        game.press(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
        Unit first = GameAssets.enemies[1], second = GameAssets.enemies[2];
        GameAssets.enemies = new Unit[] {first, second};
        Game.place(second, 8, 8);
        GameCanvas.enemyTurn = true;
        game.canvas.enemyUnit = first;
        game.canvas.computeReachable(first);
        assertTrue(reachable(8, 7));
        assertFalse(reachable(8, 8));
    }

    @Test
    public void moveAndTargetCursorsStopAtTheMapEdges() throws Exception {
        game = Game.campaign();
        Unit hero = GameAssets.heroes[0];
        game.select(hero);
        game.press(Game.FIRE); // phase 2: the map has 20 rows and 16 columns
        for (int i = 0; i < 20; i++) {
            game.press(Game.RIGHT, Game.DOWN);
        }
        assertCursor(19, 15);
        game.press(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
        Game.place(hero, 9, 5);
        game.select(hero);
        game.press(Game.DOWN, Game.FIRE); // phase 5
        for (int i = 0; i < 20; i++) {
            game.press(Game.RIGHT, Game.DOWN);
        }
        assertCursor(19, 15);
        for (int i = 0; i < 20; i++) {
            game.press(Game.LEFT, Game.UP);
        }
        assertCursor(0, 0);

        game.press(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
        Game.place(hero, 4, 0); // in the first column: the path back to it looks past the edge
        game.select(hero);
        game.press(Game.FIRE, Game.RIGHT, Game.FIRE);
        assertEquals("[4,0, 4,1]", tiles(GameCanvas.movePath));
    }

    @Test
    public void damageFollowsTerrainAndDefenceAndOnlyAUnitInReachStrikesBack() throws Exception {
        game = Game.campaign();
        Unit hero = GameAssets.heroes[0], enemy = GameAssets.enemies[0];
        Game.place(hero, 9, 9); // hill: 130 % of 3000 men * 5, defence 60 + 40
        Game.place(enemy, 9, 8); // forest: 150 % of 1500 men * 4, defence 30 + 20
        attack(hero, enemy);
        assertDamage(120 + 19500 * 75 / 100 * 4 / 100, 80 + 9000 * 50 / 100 * 4 / 100);

        // On plain, infantry that holds (defence 60 + 70) loses less than infantry that does not.
        Game.place(hero, 12, 2);
        Game.place(enemy, 12, 3);
        attack(enemy, hero);
        int open = game.intField("attackDamage");
        hero.setState((byte) 8);
        attack(enemy, hero);
        assertTrue(open + " then " + game.intField("attackDamage"), game.intField("attackDamage") < open);

        // A crossbow two tiles off is beyond the infantry's reach: no counter.
        Unit crossbow = GameAssets.enemies[1];
        Game.place(crossbow, 12, 4);
        attack(crossbow, hero);
        assertEquals(0, game.intField("counterDamage"));
    }

    @Test
    public void cavalryThatMarchedChargesThirtyPercentPerTile() throws Exception {
        game = Game.campaign();
        Unit hero = GameAssets.heroes[0], enemy = GameAssets.enemies[0];
        hero.type = 2; // a cavalry troop, as free mode's troop setup gives
        hero.setTroopStats(); // moves 6, strength factor 5
        Game.place(enemy, 12, 9);
        game.select(hero);
        game.press(Game.FIRE, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.FIRE);
        game.waitPhase(4);
        assertEquals(5, GameCanvas.movePath.size()); // four tiles marched

        game.press(Game.FIRE, Game.FIRE); // 进攻 enemy 0; the preview
        assertEquals(6, GameCanvas.phase);
        // plain: 180 % of 3000 men * 5, and the charge adds 30 % for each of 3 tiles
        assertEquals(120 + (27000 + 13500) * 85 / 100 * 4 / 100, game.intField("attackDamage"));
    }

    // ---------------------------------------------------------------- helpers

    private void attack(Unit attacker, Unit defender) throws Exception {
        Game.call(game.canvas, "resolveAttack", new Class[] {Unit.class, Unit.class}, new Object[] {attacker, defender});
    }

    private void assertDamage(int damage, int counter) throws Exception {
        assertEquals(damage, game.intField("attackDamage"));
        assertEquals(counter, game.intField("counterDamage"));
    }

    private void waitForNextRound() throws Exception {
        game.waitFor("the next round", new Game.Check() {
            public boolean ok() throws Exception {
                return ((Number) Game.getStatic("turnCount")).intValue() == 1 && GameCanvas.phase == 0
                        && !GameCanvas.enemyTurn;
            }
        });
    }

    private List commands(String field) throws Exception {
        List names = new Vector(Arrays.asList((String[]) Game.get(game.canvas, field)));
        names.removeAll(Arrays.asList(new Object[] {null}));
        return names;
    }

    private boolean reachable(int row, int col) {
        Vector range = game.canvas.reachableTiles;
        for (int i = 0; i < range.size(); i++) {
            TilePoint p = (TilePoint) range.elementAt(i);
            if (p.row == row && p.col == col) {
                return true;
            }
        }
        return false;
    }

    private static String tiles(Vector points) {
        StringBuffer s = new StringBuffer("[");
        for (int i = 0; i < points.size(); i++) {
            TilePoint p = (TilePoint) points.elementAt(i);
            s.append(i == 0 ? "" : ", ").append(p.row).append(',').append(p.col);
        }
        return s.append(']').toString();
    }

    private static void assertTile(Unit unit, int row, int col) {
        assertEquals(row + "," + col, unit.tileRow + "," + unit.tileCol);
        assertEquals(col * 18 + 9, unit.x);
        assertEquals(row * 18 + 9, unit.y);
    }

    private static void assertCursor(int row, int col) throws Exception {
        assertEquals(row + "," + col, Game.getStatic("cursorRow") + "," + Game.getStatic("cursorCol"));
    }
}
