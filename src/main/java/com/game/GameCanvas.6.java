package com.game;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map canvas holding cursor, selection and range state. Tiles found by computeRange go into
 * attackMarks, and those found by computeReachable go into attackRange, both as TilePoint entries.
 */
public final class GameCanvas extends Canvas implements Runnable 
{

    private static int state;
    public static byte level;
    private short cursorX;
    private short cursorY;
    private Unit selectedUnit;
    public Unit enemyUnit;
    public static boolean enemyTurn;
    public Vector attackMarks;
    public Vector attackRange;
    private boolean dirty;
    public static MusicPlayer menu;
    private int scrollX;
    private int scrollY;
    public static byte chapter;
    private Image background;
    private static int cursorRow;
    private static int cursorCol;
    static boolean enemieRefresh;
    private boolean attackMode;
    private int frameCounter;
    private byte terrainCost;
    public static byte[][] costMap;
    private Unit movingUnit;

    // Spreads the remaining movement budget over the map; 'from' is the side the budget
    // came from (1 above, 2 below, 4 left, 8 right) so it is not spread back there.
    private void floodCost(byte[][] costs, int row, int col, int cost, int from)
    {
        int rightCost;
        // A cell is rewritten only when a larger budget reaches it, so each tile ends up holding
        // the most movement left after reaching it. A negative budget never passes this test
        // because computeReachable starts every cell at -1.
        while (cost > costs[row][col]) {
            costs[row][col] = (byte)cost;
            if ((from != 1) && (row - 1 >= 0)) {
                // The upward step does not check for a negative budget here; the loop test above
                // rejects it on entry.
                floodCost(costs, row - 1, col, cost - terrainCost(row - 1, col), 2);
            }

            int downCost;
            if ((from != 2) && (row + 1 < GameAssets.camera.getRows()) && 
                ((downCost = cost - terrainCost(row + 1, col)) >= 0)) {
                floodCost(costs, row + 1, col, downCost, 1);
            }

            int leftCost;
            if ((from != 4) && (col - 1 >= 0) && 
                ((leftCost = cost - terrainCost(row, col - 1)) >= 0)) {
                floodCost(costs, row, col - 1, leftCost, 8);
            }

            if ((from == 8) || (col + 1 >= GameAssets.camera.getCols()) || 
                ((rightCost = cost - terrainCost(row, col + 1)) < 0)) {
                return;
            }
            // Moving right is done by looping instead of recursing. Setting 'from' to 4 keeps the
            // next pass from spreading back to the left.
            from = 4;
            cost = rightCost;
            col++;
        }
    }

    public final void computeRange(Unit unit)
    {
        // On the enemy's turn the movement-style pattern is always used, never an attack pattern.
        if (enemyTurn) {
            this.attackMode = false;
        }
        byte[][] tempRange = null;
        if (!(this.attackMode)) {
            switch (unit.type) {
            case 0:
                {
                    tempRange = new byte[][] { { 1, 1, 1 }, { 1, 0, 1 }, { 1, 1, 1 } };
                    break;
                }
            case 1:
                {
                    // A type 1 unit standing on terrain 2 gets the wider 7×7 pattern instead of
                    // the 5×5 one.
                    if (GameAssets.camera.getTerrain(unit.tileRow, unit.tileCol) == 2)
                    {
                        tempRange = new byte[][] {{ 0, 1, 1, 1, 1, 1, 0 }, { 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 0, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, 1 }, { 0, 1, 1, 1, 1, 1, 0 }};
                        break;
                    }

                    tempRange = new byte[][] { { 0, 1, 1, 1, 0 }, { 1, 1, 1, 1, 1 }, { 1, 1, 0, 1, 1 }, { 1, 1, 1, 1, 1 }, { 0, 1, 1, 1, 0 } };
                    break;
                }
            case 2:
            case 3:
                tempRange = new byte[][] { { 0, 1, 0 }, { 1, 0, 1 }, { 0, 1, 0 } };
                break;
            default:
                break;
            }
        }
        else if (this.attackMode) {
            // Ranks 1 to 7 select a pattern. Any other rank, like an unlisted type above, leaves
            // the pattern null, and no tiles are marked.
            switch (unit.rank - 1) {
            case 0:
                tempRange = new byte[][] { { 0, 1, 1, 1, 0 }, { 1, 0, 0, 0, 1 }, { 1, 0, 0, 0, 1 }, { 1, 0, 0, 0, 1 }, { 0, 1, 1, 1, 0 } };
                break;
            case 1:
                tempRange = new byte[][] { { 1, 1, 0, 1, 1 }, { 1, 0, 0, 0, 1 }, { 0, 0, 0, 0, 0 }, { 1, 0, 0, 0, 1 }, { 1, 1, 0, 1, 1 } };
                break;
            case 2:
                tempRange = new byte[][] { { 0, 0, 0, 1, 0, 0, 0 }, { 0, 0, 0, 1, 0, 0, 0 }, { 0, 0, 0, 1, 0, 0, 0 }, { 1, 1, 1, 0, 1, 1, 1 }, { 0, 0, 0, 1, 0, 0, 0 }, { 0, 0, 0, 1, 0, 0, 0 }, { 0, 0, 0, 1, 0, 0, 0 } };
                break;
            case 3:
                tempRange = new byte[][] { { 0, 0, 1, 0, 0 }, { 0, 1, 1, 1, 0 }, { 1, 1, 0, 1, 1 }, { 0, 1, 1, 1, 0 }, { 0, 0, 1, 0, 0 } };
                break;
            case 4:
                tempRange = new byte[][] { { 1, 0, 1, 0, 1 }, { 0, 1, 0, 1, 0 }, { 1, 0, 0, 0, 1 }, { 0, 1, 0, 1, 0 }, { 1, 0, 1, 0, 1 } };
                break;
            case 5:
                tempRange = new byte[][] { { 0, 1, 0, 1, 0 }, { 1, 1, 1, 1, 1 }, { 0, 1, 0, 1, 0 }, { 1, 1, 1, 1, 1 }, { 0, 1, 0, 1, 0 } };
                break;
            case 6:
                tempRange = new byte[][] { { 0, 0, 0, 1, 0, 0, 0 }, { 0, 0, 1, 1, 1, 0, 0 }, { 0, 1, 1, 1, 1, 1, 0 }, { 1, 1, 1, 0, 1, 1, 1 }, { 0, 1, 1, 1, 1, 1, 0 }, { 0, 0, 1, 1, 1, 0, 0 }, { 0, 0, 0, 1, 0, 0, 0 } };
                break;
            default:
                break;
            }
        }
        collectTiles(tempRange, unit.tileRow, unit.tileCol);
    }

    public final void collectTiles(byte[][] tTiles, short tX, short tY)
    {
        byte[][] tempTiles = tTiles;
        // Marks are cleared even when the pattern is null or has an even side, which leaves the
        // list empty.
        this.attackMarks.removeAllElements();
        if ((tempTiles != null) && (tempTiles.length % 2 != 0) && (tempTiles[0].length % 2 != 0))
        {
            // The pattern is centred on (tX, tY), with tX as the row. Both axes use the row count
            // as half-width, so only square patterns line up, and every pattern in computeRange is
            // square. For example, a 5×5 pattern at row 0 spans rows -2 to 2, and the bounds
            // checks below skip rows -2 and -1.
            int sy = tX - tempTiles.length / 2;
            for (int y = sy; y <= tX + tempTiles.length / 2; y++)
                for (int x = tY - tempTiles.length / 2; x <= tY + tempTiles.length / 2; x++)
                {
                    if (y >= 0) {
                        if (y < GameAssets.camera.getRows()) {
                            if (x >= 0) {
                                if (x < GameAssets.camera.getCols()) {
                                    if (tempTiles[(y - tX + tempTiles.length / 2)][(x - tY + tempTiles.length / 2)] == 1)
                                    {
                                        this.attackMarks.addElement(new TilePoint(y, x));
                                    }
                                }
                            }
                        }
                    }
                }
        }
    }

    private static boolean canEnter(Unit unit)
    {
        switch (unit.type) {
        case 0:
            // Only the terrain under the unit's current tile is checked. Terrain 3 is closed to
            // every listed type, and any unlisted type or terrain is allowed.
            switch (GameAssets.camera.getTerrain(unit.tileRow, unit.tileCol)) {
            case 1:
                return true;
            case 2:
                return true;
            case 3:
                return false;
            case 4:
                return true;
            default:
                return true;
            }
        case 1:
            switch (GameAssets.camera.getTerrain(unit.tileRow, unit.tileCol)) {
            case 1:
                return true;
            case 2:
                return true;
            case 3:
                return false;
            case 4:
                return false;
            default:
                return true;
            }
        case 2:
            switch (GameAssets.camera.getTerrain(unit.tileRow, unit.tileCol)) {
            case 1:
                return true;
            case 2:
                return false;
            case 3:
                return false;
            case 4:
                return false;
            default:
                return true;
            }
        }
        return true;
    }

    private int terrainCost(int row, int col)
    {
        // frameCounter and terrainCost serve as scratch fields here, and a call can overwrite
        // both.
        this.frameCounter = GameAssets.camera.getTerrain(row, col);
        // Terrain 5 and 6 cost 10 for every type, the same value used below for blocked tiles.
        // Unlisted terrain costs 1.
        switch (this.movingUnit.type)
        {
        case 0:
            switch (this.frameCounter)
            {
            case 1:
                this.terrainCost = 1;
                break;
            case 2:
                this.terrainCost = 2;
                break;
            case 3:
                this.terrainCost = 3;
                break;
            case 4:
                this.terrainCost = 1;
                break;
            case 5:
                this.terrainCost = 10;
                break;
            case 6:
                this.terrainCost = 10;
                break;
            default:
                this.terrainCost = 1;
            }
            break;
        case 1:
            switch (this.frameCounter) {
            case 1:
                this.terrainCost = 1;
                break;
            case 2:
                this.terrainCost = 2;
                break;
            case 3:
                this.terrainCost = 3;
                break;
            case 4:
                this.terrainCost = 1;
                break;
            case 5:
                this.terrainCost = 10;
                break;
            case 6:
                this.terrainCost = 10;
                break;
            default:
                this.terrainCost = 1;
            }
            break;
        case 2:
            switch (this.frameCounter) {
            case 1:
                this.terrainCost = 1;
                break;
            case 2:
                this.terrainCost = 3;
                break;
            case 3:
                this.terrainCost = 3;
                break;
            case 4:
                this.terrainCost = 2;
                break;
            case 5:
                this.terrainCost = 10;
                break;
            case 6:
                this.terrainCost = 10;
                break;
            default:
                this.terrainCost = 1;
            }
            break;
        case 3:
            switch (this.frameCounter) {
            case 1:
                this.terrainCost = 1;
                break;
            case 2:
                this.terrainCost = 2;
                break;
            case 3:
                this.terrainCost = 3;
                break;
            case 4:
                this.terrainCost = 1;
                break;
            case 5:
                this.terrainCost = 10;
                break;
            case 6:
                this.terrainCost = 10;
                break;
            default:
                this.terrainCost = 1;
            }
            break;
        default:
            break;
        }

        // Tiles occupied by, or lying behind, an opposing unit in a straight line are blocked.
        if (!enemyTurn) {
            for (int i = 0; i < GameAssets.enemies.length; i++) {
                // The line test is measured from selectedUnit on the player's turn and from
                // enemyUnit on the enemy's turn, not from movingUnit. Any tile past an opposing
                // unit along that unit's row or column costs 10, as does the opposing unit's own
                // tile.
                if ((row == GameAssets.enemies[i].tileRow) && (this.selectedUnit.tileRow == GameAssets.enemies[i].tileRow)) {
                    if ((this.selectedUnit.tileCol < GameAssets.enemies[i].tileCol) && (col > GameAssets.enemies[i].tileCol)) {
                        this.terrainCost = 10;
                        return this.terrainCost;
                    }
                    if ((this.selectedUnit.tileCol > GameAssets.enemies[i].tileCol) && (col < GameAssets.enemies[i].tileCol))
                    {
                        this.terrainCost = 10;
                        return this.terrainCost;
                    }
                }
                if ((col == GameAssets.enemies[i].tileCol) && (this.selectedUnit.tileCol == GameAssets.enemies[i].tileCol)) {
                    if ((this.selectedUnit.tileRow < GameAssets.enemies[i].tileRow) && (row > GameAssets.enemies[i].tileRow)) {
                        this.terrainCost = 10;
                        return this.terrainCost;
                    }
                    if ((this.selectedUnit.tileRow > GameAssets.enemies[i].tileRow) && (row < GameAssets.enemies[i].tileRow))
                    {
                        this.terrainCost = 10;
                        return this.terrainCost;
                    }
                }
                if ((row == GameAssets.enemies[i].tileRow) && (col == GameAssets.enemies[i].tileCol)) {
                    this.terrainCost = 10;
                    return this.terrainCost;
                }
            }
        } else {
            for (int i = 0; i < GameAssets.heroes.length; i++) {
                if ((row == GameAssets.heroes[i].tileRow) && (this.enemyUnit.tileRow == GameAssets.heroes[i].tileRow)) {
                    if ((this.enemyUnit.tileCol < GameAssets.heroes[i].tileCol) && (col > GameAssets.heroes[i].tileCol)) {
                        this.terrainCost = 10;
                        return this.terrainCost;
                    }
                    if ((this.enemyUnit.tileCol > GameAssets.heroes[i].tileCol) && (col < GameAssets.heroes[i].tileCol))
                    {
                        this.terrainCost = 10;
                        return this.terrainCost;
                    }
                }
                if ((col == GameAssets.heroes[i].tileCol) && (this.enemyUnit.tileCol == GameAssets.heroes[i].tileCol)) {
                    if ((this.enemyUnit.tileRow < GameAssets.heroes[i].tileRow) && (row > GameAssets.heroes[i].tileRow)) {
                        this.terrainCost = 10;
                        return this.terrainCost;
                    }
                    if ((this.enemyUnit.tileRow > GameAssets.heroes[i].tileRow) && (row < GameAssets.heroes[i].tileRow))
                    {
                        this.terrainCost = 10;
                        return this.terrainCost;
                    }
                }
                if ((row == GameAssets.heroes[i].tileRow) && (col == GameAssets.heroes[i].tileCol)) {
                    this.terrainCost = 10;
                    return this.terrainCost;
                }
            }
        }

        return this.terrainCost;
    }

    // Follows the highest remaining cost back from (startRow, startCol) to (endRow, endCol);
    // the returned path starts at the end tile and finishes at the start tile.
    private Vector buildPath(int endRow, int endCol, int startRow, int startCol)
    {
        Vector path = null;
        TilePoint loc = new TilePoint((short)startRow, (short)startCol);
        // When all four neighbours hold 10, the start is treated as the end and a one-tile path is
        // returned.
        if ((costMap[startRow][(startCol - 1)] == 10) && (costMap[startRow][(startCol + 1)] == 10) && 
            (costMap[(startRow - 1)][startCol] == 10) && (costMap[(startRow + 1)][startCol] == 10))
        {
            endRow = startRow;
            endCol = startCol;
        }
        if ((endRow == startRow) && (endCol == startCol)) {
            path = new Vector();
            path.addElement(loc);
            return path;
        }
        byte pwL = 0; byte pw_Right = 0; byte pw_Up = 0; byte pw_Down = 0;
        pwL = (startCol > 0) ? costMap[startRow][(startCol - 1)] : 0;
        pw_Right = (startCol < GameAssets.camera.getCols() - 1) ? costMap[startRow][(startCol + 1)] : 0;
        pw_Up = (startRow > 0) ? costMap[(startRow - 1)][startCol] : 0;
        pw_Down = (startRow < GameAssets.camera.getRows() - 1) ? costMap[(startRow + 1)][startCol] : 0;
        // Neighbours beyond the map edge count as 0, and ties are settled in the order left,
        // right, up, down. Each tile keeps the budget left on arrival, so the highest neighbour
        // lies one step closer to the tile where the flood began.
        int pw_Max = Math.max(Math.max(pwL, pw_Right), Math.max(pw_Up, pw_Down));
        if (pw_Max == pwL)
            path = buildPath(endRow, endCol, startRow, startCol - 1);
        else if (pw_Max == pw_Right)
            path = buildPath(endRow, endCol, startRow, startCol + 1);
        else if (pw_Max == pw_Up)
            path = buildPath(endRow, endCol, startRow - 1, startCol);
        else if (pw_Max == pw_Down)
            path = buildPath(endRow, endCol, startRow + 1, startCol);
        // Appending after the recursive call puts the end tile first and this tile last.
        path.addElement(loc);
        return path;
    }

    public static void drawSelector(Graphics g, int r, int c) {
        // A tile maps to the screen as x = c * tileSize - viewX. With tileSize 16, c = 3 and viewX
        // 20, the image is drawn at x 28.
        g.drawImage(GameAssets.rectImage, c * GameAssets.tileSize - GameAssets.camera.viewX, r * GameAssets.tileSize - GameAssets.camera.viewY, 0);
    }

    public static void drawHighlight(Graphics g, int r, int c) {
        g.drawImage(GameAssets.rectImage2, c * GameAssets.tileSize - GameAssets.camera.viewX, r * GameAssets.tileSize - GameAssets.camera.viewY, 0);
    }

    private static void spawnUnit(byte id, short row, short col, byte camp)
    {
        Vector units = new Vector();
        Unit newUnit = null;
        for (int i = 0; i < GameAssets.enemyTemplates.length; i++) {
            // If several templates share the id, the last one is used and enemyCount advances once
            // per match.
            if (id == GameAssets.enemyTemplates[i].id) {
                newUnit = new Unit(GameAssets.enemyTemplates[i]);
                // The new unit's id comes from the running enemyCount, not from the template.
                newUnit.id = GameAssets.enemyCount;
                GameAssets.enemyCount += 1;
            }
        }
        // An id with no template leaves the enemies array unchanged.
        if (newUnit != null) {
            newUnit.camp = camp;
            newUnit.setTile(row, col);
            for (int i = 0; i < GameAssets.enemies.length; i++) {
                units.addElement(GameAssets.enemies[i]);
            }
            if (newUnit != null) {
                units.addElement(newUnit);
            }
            // The array is rebuilt one element longer, with the new unit last.
            GameAssets.enemies = new Unit[units.size()];
            for (int i = 0; i < GameAssets.enemies.length; i++)
                GameAssets.enemies[i] = ((Unit)units.elementAt(i));
        }
    }

    private static void removeUnit(int enemyId)
    {
        Vector units = new Vector();
        for (int i = 0; i < GameAssets.enemies.length; i++) {
            // Every unit with this id is dropped. With no match, the array is rebuilt with the
            // same units.
            if (GameAssets.enemies[i].id != enemyId) {
                units.addElement(GameAssets.enemies[i]);
            }
        }
        GameAssets.enemies = new Unit[units.size()];
        for (int i = 0; i < GameAssets.enemies.length; i++)
            GameAssets.enemies[i] = ((Unit)units.elementAt(i));
    }

    private static void centerView()
    {
        // centerOn receives pixel values, row first.
        GameAssets.camera.centerOn(cursorRow * GameAssets.tileSize, cursorCol * GameAssets.tileSize);
    }

    /**
     * Arguments come column first, the reverse of the row-then-column order the other methods use.
     */
    public static void setCursor(short colIndex, short rowIndex)
    {
        cursorCol = colIndex;
        cursorRow = rowIndex;
    }

    public final void computeReachable(Unit unit) {
        // terrainCost reads movingUnit, so it must be set before the flood starts.
        this.movingUnit = unit;
        // The -1 reset must come first. floodCost only writes where its budget exceeds the stored
        // value, so numbers left from an earlier unit would block tiles.
        for (int i = 0; i < GameAssets.camera.getRows(); i++) {
            for (int j = 0; j < GameAssets.camera.getCols(); j++) {
                costMap[i][j] = -1;
            }
        }

        // With a budget of 3 on ground that costs 1, the start holds 3, its neighbours 2, then 1,
        // then 0. Tiles holding 0 still count as reachable.
        floodCost(costMap, unit.tileRow, unit.tileCol, unit.frameCount, 0);
        this.attackRange.removeAllElements();
        for (int i = 0; i < GameAssets.camera.getRows(); i++) {
            for (int j = 0; j < GameAssets.camera.getCols(); j++)
                if (costMap[i][j] >= 0) {
                    TilePoint temp = new TilePoint(i, j);
                    this.attackRange.addElement(temp);
                }
        }
        // Tiles held by units of the moving side are not valid destinations.
        if (!(enemyTurn)) {
            for (int ii = 0; ii < GameAssets.heroes.length; ii++) {
                // The loop index is compared with the unit's id, so hero ids are expected to match
                // their positions in the array.
                if (ii != this.selectedUnit.id) {
                    for (int i2 = 0; i2 < this.attackRange.size(); i2++) {
                        TilePoint et = (TilePoint)this.attackRange.elementAt(i2);
                        if ((et.tileX == GameAssets.heroes[ii].tileRow) && (et.tileY == GameAssets.heroes[ii].tileCol)) {
                            this.attackRange.removeElementAt(i2);
                        }
                    }
                }
            }
            return;
        }
        for (int ii = 0; ii < GameAssets.enemies.length; ii++) {
            if (ii != this.enemyUnit.id) {
                for (int j = 0; j < this.attackRange.size(); j++) {
                    TilePoint et = (TilePoint)this.attackRange.elementAt(j);
                    if ((et.tileX == GameAssets.enemies[ii].tileRow) && (et.tileY == GameAssets.enemies[ii].tileCol)) {
                        this.attackRange.removeElementAt(j);
                    }
                }
            }
        }
    }
}
