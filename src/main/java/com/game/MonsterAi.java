/*
 * Drives one enemy's turn as a three-state machine advanced by repeated update calls, while render
 * draws the tile set of the current state. In the idle state it scores every tile in
 * canvas.reachableTiles with scoreMove and starts a move to the best one. While moving it steps
 * the unit each call; on arrival it applies any trap entry on its tile and computes its attack
 * range. In the attack state it starts an attack on heroes standing in canvas.attackMarks and
 * returns to idle. The state, the target and the distance counters persist between calls.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

public final class MonsterAi {
    // Turn phases: choose a destination, walk there, then resolve attacks
    private static final byte AI_IDLE = 0;
    private static final byte AI_SHOWING_RANGE = 1;
    private static final byte AI_SHOWING_ATTACK = 2;

    private byte state;
    private short bestScore;
    private short targetRow;
    private short targetCol;
    /**
     * Smallest hero distance seen so far across the whole scan, not per tile; scoreMove lowers it.
     */
    private byte minDistance;
    /**
     * Number of times a tile has set a new closest distance in this scan; each new record earns
     * one point more than the last.
     */
    private byte closerCount = 0;

    public MonsterAi() {
        this.state = AI_IDLE;
        this.bestScore = -1000;
        this.minDistance = 100;
    }

    /**
     * Shows the reachable tiles while the unit walks and the attack marks while attacks resolve;
     * the idle state draws nothing.
     */
    public final void render(Graphics g, GameCanvas canvas) {
        switch (this.state) {
            case AI_SHOWING_RANGE:
                g.setColor(0, 0, 0);
                for (int i = 0; i < canvas.reachableTiles.size(); i++) {
                    GameCanvas.drawSelector(g,
                            ((TilePoint) canvas.reachableTiles.elementAt(i)).row,
                            ((TilePoint) canvas.reachableTiles.elementAt(i)).col);
                }
                return;
            case AI_SHOWING_ATTACK:
                g.setColor(16728128);
                for (int i = 0; i < canvas.attackMarks.size(); i++) {
                    GameCanvas.drawHighlight(g,
                            ((TilePoint) canvas.attackMarks.elementAt(i)).row,
                            ((TilePoint) canvas.attackMarks.elementAt(i)).col);
                }
                return;
            default:
                return;
        }
    }

    public final void update(int i, GameCanvas canvas) {
        switch (this.state) {
            case AI_IDLE:
                // Must run first: the scoring loop iterates canvas.reachableTiles, and the moving
                // state's render draws it.
                canvas.computeReachable(canvas.enemyUnit);
                // Tiles are scored only when the unit is near a hero or all enemies act.
                // Otherwise the target is the unit's own tile and it is flagged busy.
                if (GameCanvas.isNearHero(canvas.enemyUnit, GameAssets.alertRange)
                        || GameAssets.allEnemiesAct) {
                    // These three are reset each turn. If reachableTiles is empty, nothing is
                    // scored and targetRow and targetCol keep the previous turn's values.
                    this.bestScore = -1000;
                    this.minDistance = 100;
                    this.closerCount = 0;
                    // The comparison is strict, so on a tie the earliest tile in reachableTiles
                    // keeps the target. Each tile is scored once: scoring moves minDistance and
                    // closerCount on.
                    for (int k = 0; k < canvas.reachableTiles.size(); k++) {
                        short score;
                        if ((score = scoreMove(canvas, i,
                                ((TilePoint) canvas.reachableTiles.elementAt(k)).row,
                                ((TilePoint) canvas.reachableTiles.elementAt(k)).col))
                                > this.bestScore) {
                            this.bestScore = score;
                            this.targetRow = ((TilePoint) canvas.reachableTiles.elementAt(k)).row;
                            this.targetCol = ((TilePoint) canvas.reachableTiles.elementAt(k)).col;
                        }
                    }
                } else {
                    this.targetRow = canvas.enemyUnit.tileRow;
                    this.targetCol = canvas.enemyUnit.tileCol;
                    canvas.enemyUnit.isBusy = true;
                }
                // The move is started even when the target is the unit's own tile.
                canvas.startMove(i, canvas.enemyUnit.tileRow,
                        canvas.enemyUnit.tileCol, this.targetRow, this.targetCol);
                this.state = AI_SHOWING_RANGE;
                return;
            case AI_SHOWING_RANGE:
                // Each call moves the unit along its path; arrival is detected when hasPath turns
                // false.
                canvas.enemyUnit.moveAlongPath();
                if (!canvas.enemyUnit.hasPath) {
                    GameCanvas.scrollMap(canvas.enemyUnit.tileCol * GameAssets.cellHeight, canvas.enemyUnit.tileRow * GameAssets.TILE_SIZE);
                    // An active effect whose x and y equal the enemy's tile fires once and is
                    // removed from traps.
                    for (int k = 0; k < GameCanvas.traps.size(); k++) {
                        if (((ItemData) GameCanvas.traps.elementAt(k)).row == GameCanvas.findEnemy(i).tileRow
                                && ((ItemData) GameCanvas.traps.elementAt(k)).col == GameCanvas.findEnemy(i).tileCol
                                && ((ItemData) GameCanvas.traps.elementAt(k)).active) {
                            switch (((ItemData) GameCanvas.traps.elementAt(k)).kind) {
                                case 1:
                                    // The 3x3 pattern is applied around the enemy's tile. Each
                                    // enemy standing on a tile in attackMarks loses a random 300
                                    // to 500 once the number has shown.
                                    canvas.collectTiles(new byte[][]{{1, 1, 1}, {1, 1, 1}, {1, 1, 1}},
                                            GameCanvas.findEnemy(i).tileRow, GameCanvas.findEnemy(i).tileCol);
                                    for (int h = 0; h < canvas.attackMarks.size(); h++) {
                                        for (int i2 = 0; i2 < GameAssets.enemies.length; i2++) {
                                            if (((TilePoint) canvas.attackMarks.elementAt(h)).row == GameAssets.enemies[i2].tileRow
                                                    && ((TilePoint) canvas.attackMarks.elementAt(h)).col == GameAssets.enemies[i2].tileCol) {
                                                int damage = GraphicsUtil.randomInt(300, 500);
                                                GameAssets.enemies[i2].displayPendingDamage(damage);
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                case 2:
                                    // Sets a two-turn buff counter and restarts the shared hp and
                                    // buff animation at sequence 0, frame 0.
                                    GameCanvas.findEnemy(i).buffTurns = 2;
                                    GameAssets.hpAndBuffAnim.setSequence(0);
                                    GameAssets.hpAndBuffAnim.setFrame(0);
                                    break;
                                case 3:
                                    GameCanvas.findEnemy(i).offsetX = 0.0f;
                                    GameCanvas.findEnemy(i).offsetY = 0.0f;
                                    break;
                                case 4:
                                    // Unlike kind 1, the damage is subtracted from hp at once as
                                    // well as displayed, and buffTurns is set to 1 rather than 2.
                                    int damage = GraphicsUtil.randomInt(800, 1000);
                                    GameCanvas.findEnemy(i).displayDamage(damage);
                                    GameCanvas.findEnemy(i).hp -= damage;
                                    GameCanvas.findEnemy(i).buffTurns = 1;
                                    GameAssets.hpAndBuffAnim.setSequence(0);
                                    GameAssets.hpAndBuffAnim.setFrame(0);
                                    break;
                            }
                            // Removing an entry shifts the later entries down one slot, so k steps
                            // back to examine the one that moved into slot k. Kinds other than 1
                            // to 4 are removed with no effect.
                            GameCanvas.traps.removeElementAt(k);
                            k--;
                        }
                    }
                    this.state = AI_SHOWING_ATTACK;
                    // Computed only after any trap has been applied, so the attack state works
                    // from the enemy's final tile and state.
                    canvas.computeRange(GameCanvas.findEnemy(i));
                    return;
                }
                return;
            case AI_SHOWING_ATTACK:
                // The inner break stops at the first matching hero for a mark, but the outer loop
                // goes on. Several marks can each start an attack, and the last match leaves its
                // hero and the enemy selected with phase 6.
                for (int k = 0; k < canvas.attackMarks.size(); k++) {
                    for (int j = 0; j < GameAssets.heroes.length; j++) {
                        // Heroes that are dead or in state 7 are never attacked; state 7 also
                        // excludes a hero from the distance bonus in scoreMove.
                        if (!GameAssets.heroes[j].isDead
                                && GameAssets.heroes[j].state != 7
                                && ((TilePoint) canvas.attackMarks.elementAt(k)).row == GameAssets.heroes[j].tileRow
                                && ((TilePoint) canvas.attackMarks.elementAt(k)).col == GameAssets.heroes[j].tileCol) {
                            System.out.println(new StringBuffer("主角")
                                    .append(j).append("受到攻击").toString());
                            canvas.selectUnit(GameAssets.heroes[j].id);
                            canvas.selectEnemy(i);
                            GameAssets.attackAnim.setPosition(
                                    GameAssets.heroes[j].x - GameAssets.map.cameraX,
                                    GameAssets.heroes[j].y - GameAssets.map.cameraY);
                            GameAssets.attackAnim.setFrame(0);
                            GameAssets.attackAnim.setSequence(0);
                            GameCanvas.phase = 6;
                            break;
                        }
                    }
                }
                // The unit is flagged busy and the machine returns to idle in the same call
                // whether or not any hero was hit; checkVictory runs after that.
                canvas.enemyUnit.isBusy = true;
                this.state = AI_IDLE;
                GameCanvas.checkVictory();
                return;
            default:
                return;
        }
    }

    /**
     * For example, (2, 3) and (5, 1) are 3 + 2 = 5 apart.
     */
    private static int manhattanDistance(int x1, int y1, int x2, int y2) {
        return Math.abs(x1 - x2) + Math.abs(y1 - y2);
    }

    /**
     * Builds a tile's score from hero threat, hero proximity, nearby allies and terrain. A tile
     * from which any living hero is a target sets the score to 20 before the other terms. Each
     * living hero whose range covers the tile then costs 3.
     */
    private short scoreMove(GameCanvas canvas, int enemyIdx, short row, short col) {
        short score = 0;
        for (int i = 0; i < GameAssets.heroes.length; i++) {
            if (!GameAssets.heroes[i].isDead
                    && canvas.hasTargetAt(row, col, enemyIdx, GameAssets.heroes[i].id)) {
                score = 20;
                break;
            }
        }
        for (int i = 0; i < GameAssets.heroes.length; i++) {
            if (!GameAssets.heroes[i].isDead
                    && canvas.isCellInRange(row, col, GameAssets.heroes[i].id)) {
                score = (short) (score - 3);
            }
        }
        // On the first tile of a scan (minDistance 100, closerCount 0), heroes at distances 5 then
        // 3 add 3 + 0 and then 3 + 1, leaving minDistance 3 and closerCount 2. A later tile earns
        // this bonus only for a hero closer than 3.
        for (int i = 0; i < GameAssets.heroes.length; i++) {
            if (!GameAssets.heroes[i].isDead
                    && GameAssets.heroes[i].state != 7
                    && manhattanDistance(row, col, GameAssets.heroes[i].tileRow, GameAssets.heroes[i].tileCol) < this.minDistance) {
                this.minDistance = (byte) manhattanDistance(row, col, GameAssets.heroes[i].tileRow, GameAssets.heroes[i].tileCol);
                score = (short) (score + 3 + this.closerCount);
                this.closerCount++;
            }
        }
        // These distances are measured from the moving unit's current tile, not from row and col,
        // so every tile in a scan gets the same amount. Each other enemy adds 3 at distance 0 or
        // 1, 2 at distance 2 to 4, and 1 at distance 5 to 9.
        for (int i = 0; i < GameAssets.enemies.length; i++) {
            if (i != enemyIdx) {
                if (manhattanDistance(canvas.enemyUnit.tileRow, canvas.enemyUnit.tileCol,
                        GameAssets.enemies[i].tileRow, GameAssets.enemies[i].tileCol) < 2) {
                    score = (short) (score + 3);
                } else if (manhattanDistance(canvas.enemyUnit.tileRow, canvas.enemyUnit.tileCol,
                        GameAssets.enemies[i].tileRow, GameAssets.enemies[i].tileCol) < 5) {
                    score = (short) (score + 2);
                } else if (manhattanDistance(canvas.enemyUnit.tileRow, canvas.enemyUnit.tileCol,
                        GameAssets.enemies[i].tileRow, GameAssets.enemies[i].tileCol) < 10) {
                    score++;
                }
            }
        }
        // Terrain adjustments apply only to units whose side is 1, chosen by type 0, 1 or 2 and by
        // the tile's terrain code; other types and codes add nothing. For example, type 2 gains 2
        // on terrain 1 and loses 2 on terrains 2 to 4.
        if (GameCanvas.findEnemy(enemyIdx).side == 1) {
            switch (GameCanvas.findEnemy(enemyIdx).type) {
                case 0:
                    switch (GameAssets.map.terrainAt(row, col)) {
                        case 1: score = (short) (score - 1); break;
                        case 2: score = (short) (score + 2); break;
                        case 3: score = (short) (score - 2); break;
                        case 4: score = (short) (score + 2); break;
                    }
                    break;
                case 1:
                    switch (GameAssets.map.terrainAt(row, col)) {
                        case 1: score = (short) (score + 1); break;
                        case 2: score = (short) (score + 2); break;
                        case 3: score = (short) (score - 2); break;
                        case 4: score = (short) (score - 1); break;
                    }
                    break;
                case 2:
                    switch (GameAssets.map.terrainAt(row, col)) {
                        case 1: score = (short) (score + 2); break;
                        case 2: score = (short) (score - 2); break;
                        case 3: score = (short) (score - 2); break;
                        case 4: score = (short) (score - 2); break;
                    }
                    break;
            }
        }
        return score;
    }
}
