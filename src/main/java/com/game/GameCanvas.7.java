package com.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 *
 * 游戏地图液晶画面
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static int state;      //画面状态
    public static byte phase;      //所在阶段
    private short cursorX;
    private Unit selectedUnit; //选择的单位
    /**
     * 选择攻击敌人时　显示选择中敌人的变量。
     */
    public Unit enemyUnit;
    public static boolean paused;
    /**
     * 显示攻击判定范围用的Vector
     */
    public Vector attackMarks;
    public Vector attackRange;
    /**
     * 显示路径用的Vector
     */
    public static Vector movePath;
    public static Vector activeEffects;
    private static GameAssets battleManager;
    private boolean attackPreview;
    private boolean dirty;
    private DialogBox gameMenu;
    public static MusicPlayer menu;
    private EventScript battle; //事件剧本
    private boolean exitRequested; //请求退出
    private int exitCode;
    public static byte chapter;
    private static byte gameIndex;
    private boolean actionDone;
    private byte animStep;       //动画阶段
    private byte animFrame;
    private static byte lastKey;
    private boolean freeMode;
    private int savedState;
    private int frameCounter;
    private byte returnState; //回到指定阶段
    public static byte[][] costMap;     //移动消耗地图
    private int attackBase;
    private short attackPower;
    private int defenderBaseDamage;
    private short damageA;
    private short damageA2;
    private short counterDamage; // 反击伤害
    private boolean critHit;
    private byte counterHp;
    private int attackTotal;
    private short attackBonus;
    private boolean ambushed;
    private int baseStat;
    private static short turnCount;              //回合数量计数器
    private static short goldB;
    private static byte goldKind;
    private boolean buildFlag;
    private boolean moveFlag;
    private boolean actionPending;
    /**
     * 单位位置X。
     */
    private short moveX;
    /**
     * 单位位置Y。
     */
    private short moveY;
    private byte moveKind;
    private short actionX;
    private short actionY;
    private byte actionParam;
    private byte pathCost;
    private static boolean hasSelection;
    private boolean actionDone2;
    private static byte cursorMode;
    private static byte cursorKind;
    private static boolean cursorActive;
    private byte cursorStep;
    /**
     * 卷动任务进行区域flag
     * 卷动中的话就变成true。
     */
    private boolean cameraMoving;
    private int cameraMinX;
    private int cameraMinY;
    private int cameraStartX;
    private int cameraStartY;
    public static boolean debugMode;

    public final boolean hasTargetAt(int x, int y, int enemyId, int unitId) {
        if (findUnit(unitId).state == 7) {
            return false;
        }

        // computeRange replaces the shared attackMarks, so callers that still need the old marks
        // must not call this in between.
        computeRange(findEnemy(enemyId));
        for (int i = 0; i < attackMarks.size(); i++) {
            TilePoint mark = (TilePoint) attackMarks.elementAt(i);
            // The enemy's marks are shifted as if the enemy stood at (x, y). Example: enemy at (5,
            // 5) and mark (6, 5) checked for x 2, y 3 give (3, 3). Both ids must name living
            // units, since the lookups skip dead ones and return null.
            if (findUnit(unitId).tileRow == mark.tileX + x - findEnemy(enemyId).tileRow && findUnit(unitId).tileCol == mark.tileY + y - findEnemy(enemyId).tileCol) {
                return true;
            }
        }
        return false;
    }

    public final boolean isCellInRange(short x, short y, int unitId) {
        // Type 3 units and units in state 7 never report a cell in range.
        if (findUnit(unitId).type == 3 || findUnit(unitId).state == 7) {
            return false;
        }

        computeRange(findUnit(unitId));
        for (int i = 0; i < attackMarks.size(); i++) {
            TilePoint mark = (TilePoint) attackMarks.elementAt(i);
            if (x == mark.tileX && y == mark.tileY) {
                return true;
            }
        }
        return false;
    }

    public final void startMove(int unitId, int startX, int startY, int endX, int endY) {
        // The old path is cleared before the new one replaces it; paused picks the enemy list
        // instead of the hero list.
        movePath.removeAllElements();
        movePath = buildPath(startX, startY, endX, endY);
        if (!paused) {
            findUnit(unitId).setGoal(startX, startY, endX, endY);
        } else {
            findEnemy(unitId).setGoal(startX, startY, endX, endY);
        }
    }

    public static void removeDeadEnemies() {
        for (int i = 0; i < GameAssets.enemies.length; i++) {
            if (GameAssets.enemies[i].hp <= 0) {
                removeEnemy(GameAssets.enemies[i].id);
            }
        }
    }

    private void resolveAttack(Unit attacker, Unit defender) {
        critHit = false;
        counterHp = 0;
        ambushed = false;
        // computeDamage reports through the shared fields attackTotal and attackBonus, so the
        // attacker's pair must be copied out before the defender's call overwrites it.
        computeDamage(attacker);
        attackBase = attackTotal;
        attackPower = attackBonus;
        computeDamage(defender);
        defenderBaseDamage = attackTotal;
        damageA = attackBonus;
        if (attacker.hasSkill(9)) {
            // Skill 9 raises the bonus by a fifth, truncated toward zero: 50 becomes 60, 7 becomes
            // 8.
            attackPower = (short) (int) (attackPower + attackPower * 0.2 + 0);
        }
        if (defender.hasSkill(9)) {
            damageA = (short) (int) (damageA + damageA * 0.2 + 0);
        }
        // The clamp keeps a negative bonus from pushing the factor above 100 percent. Only the
        // defender's bonus is clamped here; the attacker's is clamped only when a counter happens.
        if (damageA < 0) {
            damageA = 0;
        }
        // Integer arithmetic until the final float add. Example: attackBase 1000 and damageA 40
        // give 1000 * (100 - 20) / 100 = 800, then scaled by maxLevel / 100 and added to
        // attacker.attack.
        damageA2 = (short) (int) (attacker.attack + attackBase * (100 - damageA / 2) / 100 * GameAssets.maxLevel / 100 + 0.0F);
        if (attacker.hasSkill(8) && GraphicsUtil.accept(30.0)) {
            damageA2 = (short) (int) (damageA2 + damageA2 * 0.5);
        }
        if (damageA2 <= 0) {
            damageA2 = 1;
        }
        // This overwrites attackMarks with the defender's range. A counter happens only when the
        // attacker stands on one of those cells; otherwise counterDamage ends at 0.
        computeRange(defender);
        for (int i = 0; i < attackMarks.size(); i++) {
            TilePoint mark = (TilePoint) attackMarks.elementAt(i);
            if (mark.tileX == attacker.tileRow && mark.tileY == attacker.tileCol) {
                if (attackPower < 0) {
                    attackPower = 0;
                }
                // Mirror of the attacker formula, using the defender's base and the attacker's
                // clamped bonus.
                counterDamage = (short) (int) (defender.attack + defenderBaseDamage * (100 - attackPower / 2) / 100 * GameAssets.maxLevel / 100 + 0.0F);
                // ambushed can be set by either computeDamage call above, because computeDamage
                // sets it but never clears it. It is cleared right after, so it never carries into
                // the next attack.
                if (ambushed && defender.type != 2) {
                    critHit = true;
                    counterHp = 1;
                } else if (attacker.hasSkill(3) && defender.type != 2 && GraphicsUtil.accept(30.0)) {
                    System.out.println("蹲坑沉思!!");
                    critHit = true;
                    counterHp = 1;
                }
                ambushed = false;
                // A counter that hits always deals at least 1, matching the attacker's minimum.
                if (counterDamage <= 0) {
                    counterDamage = 1;
                }
                return;
            }
        }
        counterDamage = 0;
    }

    // 按兵种与所在地形计算攻击力与防御加成
    private void computeDamage(Unit unit) {
        if (unit.hasSkill(5)) {
            baseStat = unit.maxHp;
        } else {
            baseStat = unit.hp;
        }
        attackTotal = 0;
        attackBonus = 0;
        switch (unit.type) {
            case 0:
                switch (GameAssets.camera.terrainAt(unit.tileRow, unit.tileCol)) {
                    case 3:
                        attackTotal = baseStat * unit.animIndex * 20 / 100;

                        attackBonus = (short) (unit.attackRange - 50);
                        if (unit.buffTurns > 0) {
                            attackBonus = (short) (attackBonus - 50);
                        }
                        break;
                    case 1:
                        attackTotal = baseStat * unit.animIndex;
                        attackBonus = 0;
                        // On this terrain a buff sets the bonus rather than subtracting 50 from it
                        // as the other cases do.
                        if (unit.buffTurns > 0) {
                            attackBonus = (short) (unit.attackRange - 50);
                        }
                        break;
                    case 2:
                        attackTotal = baseStat * unit.animIndex * 130 / 100;
                        attackBonus = (short) (unit.attackRange + 40);
                        if (unit.buffTurns > 0) {
                            attackBonus = (short) (attackBonus - 50);
                        }
                        break;
                    case 4:
                        attackTotal = baseStat * unit.animIndex * 150 / 100;
                        attackBonus = (short) (unit.attackRange + 20);
                        if (unit.buffTurns > 0) {
                            attackBonus = (short) (attackBonus - 50);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (GameAssets.camera.terrainAt(unit.tileRow, unit.tileCol)) {
                    case 1:
                         attackTotal = baseStat * unit.animIndex * 150 / 100;
                         attackBonus = unit.attackRange;
                         if (unit.buffTurns > 0) {
                            attackBonus = (short) (attackBonus - 50);
                        }
                       break;
                    case 2:
                        attackTotal = baseStat * unit.animIndex * 180 / 100;
                        attackBonus = (short) (unit.attackRange + 40);
                        if (unit.buffTurns > 0) {
                            attackBonus = (short) (attackBonus - 50);
                        }
                        break;
                    case 3:
                        attackTotal = baseStat * unit.animIndex * 20 / 100;
                        attackBonus = (short) (unit.attackRange - 50);
                        if (unit.buffTurns > 0) {
                            attackBonus = (short) (attackBonus - 50);
                        }
                        break;
                    case 4:
                        attackTotal = baseStat * unit.animIndex * 50 / 100;
                        attackBonus = unit.attackRange;
                        if (unit.buffTurns > 0) {
                            attackBonus = (short) (attackBonus - 50);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (GameAssets.camera.terrainAt(unit.tileRow, unit.tileCol)) {
                    case 1:
                        attackTotal = baseStat * unit.animIndex * 180 / 100;
                        // movePath is static and holds the most recent move, so the charge bonus
                        // depends on that path even when this unit is the defender. Example:
                        // baseStat 100, animIndex 10 and a 6-cell path add 100 * 10 * 30 * 4 / 100
                        // = 1200.
                        if (movePath.size() > GameAssets.moveSpeed) {
                            System.out.println("铁骑冲锋");
                            ambushed = true;
                            attackTotal = attackTotal + baseStat * unit.animIndex * 30 * (movePath.size() - 2) / 100;
                            System.out.println("tematk:" + attackTotal);
                        }
                        attackBonus = (short) (unit.attackRange + 40);
                        break;
                    case 2:
                        attackTotal = baseStat * unit.animIndex * 20 / 100;
                        if (movePath.size() > GameAssets.moveSpeed) {
                            System.out.println("铁骑冲锋");
                            ambushed = true;
                            attackTotal = attackTotal + baseStat * unit.animIndex * 30 * (movePath.size() - 2) / 100;
                        }
                        attackBonus = (short) (unit.attackRange - 50);
                        break;
                    case 3:
                        attackTotal = baseStat * unit.animIndex * 50 / 100;
                        if (movePath.size() > GameAssets.moveSpeed) {
                            System.out.println("铁骑冲锋");


                            ambushed = true;
                            attackTotal = attackTotal + baseStat * unit.animIndex * 30 * (movePath.size() - 2) / 100;
                        }
                        attackBonus = (short) (unit.attackRange - 40);
                        break;
                    case 4:
                        attackTotal = baseStat * unit.animIndex * 50 / 100;
                        if (movePath.size() > GameAssets.moveSpeed) {
                            System.out.println("铁骑冲锋");
                            ambushed = true;
                            attackTotal = attackTotal + baseStat * unit.animIndex * 30 * (movePath.size() - 2) / 100;
                        }
                        attackBonus = (short) (unit.attackRange - 40);
                        break;
                    default:
                        break;
                }
                break;
                case 3:
                // Type 3 never deals damage; its bonus is its attackRange unchanged.
                attackTotal = 0;
                attackBonus = unit.attackRange;
                break;
        }
    }

    public final void selectUnit(int id) {
        for (int i = 0; i < GameAssets.heroes.length; i++) {
            if (GameAssets.heroes[i].id != id || GameAssets.heroes[i].isDead) {
                // A dead or missing id leaves the current selection unchanged.
                continue;
            }
            selectedUnit = GameAssets.heroes[i];
            return;
        }

    }

    public static Unit findUnit(int id) {
        for (int i = 0; i < GameAssets.heroes.length; i++) {
            if (GameAssets.heroes[i].id != id || GameAssets.heroes[i].isDead) {
                continue;
            }
            return GameAssets.heroes[i];
        }

        return null;
    }

    public final void selectEnemy(int id) {
        for (int i = 0; i < GameAssets.enemies.length; i++) {
            if (GameAssets.enemies[i].id != id || GameAssets.enemies[i].isDead) {
                continue;
            }
            enemyUnit = GameAssets.enemies[i];
            return;
        }

    }

    public static Unit findEnemy(int id) {
        for (int i = 0; i < GameAssets.enemies.length; i++) {
            if (GameAssets.enemies[i].id != id || GameAssets.enemies[i].isDead) {
                continue;
            }
            return GameAssets.enemies[i];
        }

        return null;
    }

    public static void setTurn(int turn, byte taskId) {
        System.out.println("设置回合");
        goldB = (short) turn;
        goldKind = taskId;
        System.out.println("obj_huihe:" + goldB + "obj_taskId:" + goldKind);
        EventScript.ready = true;
    }

    public final void showDialog(byte box, byte pos, String lbText, String contText) {
        // Called every frame: buildFlag makes the dialog open only once. Once it closes, the
        // script is released and the flag reset for the next dialog. showMessage shares the same
        // flag.
        if (!buildFlag) {
            gameMenu.setDialog(box, pos, lbText, contText, false);
            buildFlag = true;
        }
        if (!gameMenu.isVisible()) {
            EventScript.ready = true;
            buildFlag = false;
        }
    }

    public static void checkVictory() {
        // Both running past heroSize turns and losing every hero lead to phase 12 with track 4.
        if (turnCount > GameAssets.heroSize) {
            phase = 12;
            menu.release();
            menu.play(4);
        }
        for (int index = 0; index < GameAssets.heroes.length; index++) {
            if (!GameAssets.heroes[index].isDead) {
                return;
            }
        }
        menu.release();
        menu.play(4);
        phase = 12;
    }

    public final void showMessage(String message) {
        if (!buildFlag) {
            gameMenu.showText(message);
            buildFlag = true;
        }
        if (!gameMenu.isShowing()) {
            buildFlag = false;
            EventScript.ready = true;
        }
    }

    public static void applyUnitAction(byte side, byte id, int tileX, int tileY, byte kind) {
        if (side == 0) {
            // id is used directly as an array index here, not matched against Unit.id as findUnit
            // does.
            GameAssets.heroes[id].stepTowards(tileX, tileY, kind);
            return;
        }
        if (side == 1) {
            GameAssets.enemies[id].stepTowards(tileX, tileY, kind);
        }
    }

    public static void scrollMap(int x, int y) {
        GameAssets.camera.setPosition(x, y);
        EventScript.ready = true;
    }

    public final void addUnit(byte side, byte id, int tileX, int tileY) {
        // Two-call protocol: while actionPending is false, only the position is recorded and
        // moveFlag set, without signalling the script. The real spawn happens on a later call
        // after actionPending is set.
        if (!actionPending) {
            moveX = (short) tileX;
            moveY = (short) tileY;
            moveFlag = true;
            return;
        }
        if (side == 0) {
            short spawnY = (short) tileY;
            short spawnX = (short) tileX;
            byte spawnId = id;
            Vector vector = new Vector();
            Unit spawned = null;
            // A hero spawn copies the template with the matching id and gives the copy the next
            // heroCount as its id. The array then grows by one through the Vector.
            for (int index = 0; index < GameAssets.heroTemplates.length; index++) {
                if (spawnId == GameAssets.heroTemplates[index].id) {
                    spawned = new Unit(GameAssets.heroTemplates[index]);
                    spawned.id = GameAssets.heroCount;
                    GameAssets.heroCount++;
                }
            }
            spawned.setTile(spawnX, spawnY);
            for (int k = 0; k < GameAssets.heroes.length; k++) {
                vector.addElement(GameAssets.heroes[k]);
            }
            if (spawned != null) {
                vector.addElement(spawned);
            }
            GameAssets.heroes = new Unit[vector.size()];
            for (int k = 0; k < GameAssets.heroes.length; k++) {
                GameAssets.heroes[k] = (Unit) vector.elementAt(k);
            }
        } else if (side == 1) {
            // For sides 1 and 2 the id is passed on as the action kind and the side as its
            // parameter.
            setPendingAction(id, (short) tileX, (short) tileY, (byte) 1);
        } else if (side == 2) {
            setPendingAction(id, (short) tileX, (short) tileY, (byte) 2);
        }
        actionPending = false;
        EventScript.ready = true;
    }

    public final void removeUnit(byte side, byte id) {
        // Same two-call protocol as addUnit: the first call marks the unit dead and records its
        // tile, and the later call removes it from the list.
        if (!actionPending && !moveFlag) {
            moveX = getUnitPosition(side, id).tileX;
            moveY = getUnitPosition(side, id).tileY;
            moveFlag = true;
            if (side == 0) {
                findUnit(id).isDead = true;
            } else if (side == 1) {
                findEnemy(id).isDead = true;
            }
        } else {
            if (side == 0) {
                byte removedId = id;
                Vector vector = new Vector();
                for (int index = 0; index < GameAssets.heroes.length; index++) {
                    // Every hero with this id is dropped, not only the first.
                    if (GameAssets.heroes[index].id != removedId) {
                        vector.addElement(GameAssets.heroes[index]);
                    }
                }
                GameAssets.heroes = new Unit[vector.size()];
                for (int k = 0; k < GameAssets.heroes.length; k++) {
                    GameAssets.heroes[k] = (Unit) vector.elementAt(k);
                }
            } else if (side == 1) {
                removeEnemy(id);
            }
            EventScript.ready = true;
            actionPending = false;
        }
    }

    private static TilePoint getUnitPosition(byte side, byte id) {
        TilePoint pos = new TilePoint();

        if (side == 0) {
            for (int index = 0; index < GameAssets.heroes.length; index++) {
                // The last match wins; with no match both coordinates keep the TilePoint defaults.
                if (GameAssets.heroes[index].id == id) {
                    pos.tileX = GameAssets.heroes[index].tileRow;
                    pos.tileY = GameAssets.heroes[index].tileCol;
                }
            }
        } else if (side == 1) {
            for (int index = 0; index < GameAssets.enemies.length; index++) {
                if (GameAssets.enemies[index].id == id) {
                    pos.tileX = GameAssets.enemies[index].tileRow;
                    pos.tileY = GameAssets.enemies[index].tileCol;
                }
            }
        }
        return pos;
    }

    public final void requestExit(int code) {
        // Only the first exit code is kept until exitRequested is cleared.
        if (!exitRequested) {
            exitRequested = true;
            exitCode = code;
            EventScript.ready = true;
        }
    }

    public static void restartLevel() {
        GameAssets.gameOver = true;
        GameAssets.frameCounter = 0;
        EventScript.ready = true;
    }

    public static void saveGate() {
        try {
            GameAssets.recordStore = RecordStore.openRecordStore(GameAssets.recordStoreName, true);
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);
            System.out.println("gate:" + chapter);
            dataOut.writeByte(chapter);
            byte[] bytes = bytesOut.toByteArray();
            bytesOut.close();
            byte[] data = bytes;
            // Record 1 holds a single byte, the chapter; if any record exists it is overwritten,
            // otherwise created. Failures are printed and not rethrown.
            if (GameAssets.recordStore.getNumRecords() != 0) {
                GameAssets.recordStore.setRecord(1, data, 0, data.length);
            } else {
                GameAssets.recordStore.addRecord(data, 0, data.length);
            }
            GameAssets.recordStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void loadMaxGate(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() != 0) {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream bytesIn = new ByteArrayInputStream(record);
                DataInputStream dataIn = new DataInputStream(bytesIn);
                try {
                    // Reads the same one-byte layout that saveGate writes.
                    lastKey = dataIn.readByte();
                    System.out.println("maxGate:" + lastKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                System.out.println("没有记录");
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void setPendingAction(byte kind, int x, int y, byte param) {
        moveKind = kind;
        actionX = (short) x;
        actionY = (short) y;
        actionParam = param;
        EventScript.ready = true;
    }

    public final void beginMove(byte unitId) {
        // First call selects the unit, stores its id in pathCost and scrolls to it. A later call
        // releases the script once hasSelection has been cleared elsewhere.
        if (!actionDone2) {
            pathCost = unitId;
            selectedUnit = findUnit(unitId);
            if (selectedUnit != null) {
                scrollMap(selectedUnit.tileRow, selectedUnit.tileCol);
                hasSelection = true;
                actionDone2 = true;
            }
        } else if (!hasSelection) {
            actionDone2 = false;
            EventScript.ready = true;
        }
    }

    public static void setPendingTarget(byte mode, byte kind) {
        cursorMode = mode;
        cursorKind = kind;
        cursorActive = true;
        EventScript.ready = true;
    }

    public final void selectTarget(int id) {
        if (phase != 10) {
            selectedUnit = findUnit(id);
            // The current phase is saved so phase 10 can return to it; with no such unit it is
            // restored at once.
            cursorStep = phase;
            if (selectedUnit != null) {
                GameAssets.dustSprite.setPosition(selectedUnit.pixelX - GameAssets.camera.scrollX, selectedUnit.pixelY - GameAssets.camera.scrollY);
                GameAssets.dustSprite.setFrame(0);
                GameAssets.dustSprite.setSpeed(0);
                cursorStep = phase;
                phase = 10;
            } else {
                animStep = 0;
                attackPreview = false;
                phase = cursorStep;
                EventScript.ready = true;
            }
        }
    }

    private void paintAttackAnimation(Graphics graphics) {
        switch (animStep) {
            case 0:
                if (animFrame < 5) {
                    // Anchor 3 centres the image on the point. The portrait slides in three
                    // speeds: 15 px per frame from x 220 to 160, 2 px per frame from 135 to 115,
                    // then 15 px per frame from 110 to -25. The frame image stays 1 px to the
                    // right, and rank must be at least 1.
                    graphics.drawImage(GameAssets.characterImages[selectedUnit.rank - 1], 220 - animFrame * 15, GameAssets.screenHeight >> 1, 3);
                    graphics.drawImage(GameAssets.frameImage, 221 - animFrame * 15, GameAssets.screenHeight / 2, 3);
                    animFrame++;
                } else if (animFrame >= 5 && animFrame <= 15) {
                    graphics.drawImage(GameAssets.characterImages[selectedUnit.rank - 1], 145 - (animFrame << 1), GameAssets.screenHeight >> 1, 3);
                    graphics.drawImage(GameAssets.frameImage, 146 - (animFrame << 1), GameAssets.screenHeight / 2, 3);
                    animFrame++;
                } else if (animFrame > 15 && animFrame <= 25) {
                    graphics.drawImage(GameAssets.characterImages[selectedUnit.rank - 1], 125 - (animFrame - 15) * 15, GameAssets.screenHeight >> 1, 3);
                    graphics.drawImage(GameAssets.frameImage, 126 - (animFrame - 15) * 15, GameAssets.screenHeight / 2, 3);
                    animFrame++;
                } else if (animFrame > 25) {
                    animFrame = 0;
                    animStep++;
                }
                break;
            case 1:
                if (!GameAssets.dustSprite.isFinished()) {
                    GameAssets.dustSprite.render(graphics);
                    GameAssets.dustSprite.update();
                    return;
                } else {
                    // Every enemy on a marked cell takes the same roll, dead ones included; the
                    // skill then costs 20 stamina.
                    damageA2 = (short) GraphicsUtil.randomInt(2000, 2500);
                    for (int index = 0; index < attackMarks.size(); index++) {
                        TilePoint mark = (TilePoint) attackMarks.elementAt(index);
                        for (int enemyIndex = 0; enemyIndex < GameAssets.enemies.length; enemyIndex++) {
                            if (mark.tileX == GameAssets.enemies[enemyIndex].tileRow && mark.tileY == GameAssets.enemies[enemyIndex].tileCol) {
                                GameAssets.enemies[enemyIndex].hp -= damageA2;
                                GameAssets.enemies[enemyIndex].displayDamage(damageA2);
                            }
                        }
                    }
                    selectedUnit.stamina -= 20;
                    animStep++;
                    return;
                }
            case 2:
                // Waits until no damage number is still showing before deaths are resolved.
                for (int index = 0; index < GameAssets.enemies.length; index++) {
                    if (GameAssets.enemies[index].showDamage) {
                        return;
                    }
                }
                animStep++;
                break;
            case 3:
                for (int index = 0; index < GameAssets.enemies.length; index++) {
                    if (GameAssets.enemies[index].hp <= 0) {
                        GameAssets.enemies[index].isDead = true;
                        GameAssets.enemies[index].startEffect();
                    }
                }
                animStep++;
                break;
            case 4:
                // enemyUnit must be set before this step, since the animation ends only when its
                // effect stops.
                if (!enemyUnit.showEffect) {
                    animStep = 0;
                    attackPreview = false;
                    phase = cursorStep;
                    EventScript.ready = true;
                    return;
                }
                break;
        }
    }

    public final void followCamera(int targetX, int targetY, int speed) {
        // The first call fixes the target top-left, clamped to the map, and saves the current view
        // centre so resumeCamera can return there. Example: screen width 240 and target x 100 give
        // -20, clamped to 0.
        if (!cameraMoving) {
            cameraStartX = GameAssets.camera.scrollX + GameAssets.screenWidth / 2;
            cameraStartY = GameAssets.camera.scrollY + GameAssets.screenHeight / 2;
            cameraMinX = targetX - (GameAssets.screenWidth >> 1);
            cameraMinY = targetY - (GameAssets.screenHeight >> 1);
            if (cameraMinX < 0) {
                cameraMinX = 0;
            } else if (cameraMinX > GameAssets.camera.getMapWidth() - GameAssets.screenWidth) {
                cameraMinX = GameAssets.camera.getMapWidth() - GameAssets.screenWidth;
            }
            if (cameraMinY < 0) {
                cameraMinY = 0;
            } else if (cameraMinY > GameAssets.camera.getMapHeight() - GameAssets.screenHeight) {
                cameraMinY = GameAssets.camera.getMapHeight() - GameAssets.screenHeight;
            }
            cameraMoving = true;
        }
        // Only one axis moves per frame, X fully before Y, by at most speed pixels; the last step
        // covers the exact remainder.
        if (GameAssets.camera.scrollX > cameraMinX) {
            if (GameAssets.camera.scrollX - cameraMinX >= speed) {
                GameAssets.camera.scrollBy(-speed, 0);
            } else {
                GameAssets.camera.scrollBy(-(GameAssets.camera.scrollX - cameraMinX), 0);
            }
        } else if (GameAssets.camera.scrollX < cameraMinX) {
            if (cameraMinX - GameAssets.camera.scrollX >= speed) {
                GameAssets.camera.scrollBy(speed, 0);
            } else {
                GameAssets.camera.scrollBy(cameraMinX - GameAssets.camera.scrollX, 0);
            }
        } else if (GameAssets.camera.scrollY > cameraMinY) {
            if (GameAssets.camera.scrollY - cameraMinY >= speed) {
                GameAssets.camera.scrollBy(0, -speed);
            } else {
                GameAssets.camera.scrollBy(0, -(GameAssets.camera.scrollY - cameraMinY));
            }
        } else if (GameAssets.camera.scrollY < cameraMinY) {
            if (cameraMinY - GameAssets.camera.scrollY >= speed) {
                GameAssets.camera.scrollBy(0, speed);
            } else {
                GameAssets.camera.scrollBy(0, cameraMinY - GameAssets.camera.scrollY);
            }
        } else {
            // In phase 11 arrival returns to returnState instead of signalling the script.
            if (phase != 11) {
                EventScript.ready = true;
            } else {
                phase = returnState;
            }
            cameraMoving = false;
        }
    }

    public final void resumeCamera(int speed) {
        followCamera(cameraStartX, cameraStartY, speed);
    }

    public final void loadLevel(byte level) {
        chapter = level;
        System.out.println("gate2:" + chapter);
        cursorMode = 100;
        cursorKind = 100;
        cursorActive = false;
        turnCount = 0;
        // -1 in goldB, goldKind and gameIndex means not set for this level.
        goldB = -1;
        goldKind = -1;
        actionDone = false;
        gameIndex = -1;
        battle.loadEvent(level);
        GameAssets.camera.loadMap(new StringBuffer().append("/map/").append(level).append(".map").toString());
        // costMap is sized rows by columns of the newly loaded map, so it must follow loadMap.
        costMap = new byte[GameAssets.camera.getRows()][GameAssets.camera.getCols()];
        activeEffects.removeAllElements();
        EventScript.paused = false;
        EventScript.ready = true;
        dirty = false;
        turnCount = 0;
        GameAssets.camera.scrollX = 0;
        GameAssets.camera.scrollY = 0;
        menu.release();
        menu.play(2);
        savedState = state;
        // In debug mode units are created at once and state 4 is entered; otherwise state 5.
        if (debugMode) {
            initLevelUnits();
            state = 4;
        } else {
            state = 5;
        }
        phase = 0;
    }

    private void initLevelUnits() {
        // Old units are cleared before the chapter's hero and enemy maps are loaded again.
        if (GameAssets.heroes != null) {
            for (int i = 0; i < GameAssets.heroes.length; i++) {
                GameAssets.heroes[i] = null;
            }

        }
        GameAssets.heroes = null;
        if (GameAssets.enemies != null) {
            for (int i = 0; i < GameAssets.enemies.length; i++) {
                GameAssets.enemies[i] = null;
            }
        }
        GameAssets.enemies = null;
        battleManager.loadHeroMap(chapter);
        battleManager.loadEnemyMap(chapter);
        if (!freeMode) {
            for (int i = 0; i < GameAssets.heroes.length; i++) {
                // Example for chapter 3: kind 4, maxHp plus 1500, maxScore 1800, timeLimit 2800
                // and (3 + 1) / 2 = 2 random skills. Every hero gets the same kind, so the last
                // one sets the same totals.
                GameAssets.heroes[i].kind = (byte) (chapter + 1);
                GameAssets.heroes[i].maxHp += 500 * chapter;

                GameAssets.maxScore = 1000 + GameAssets.heroes[i].kind * 200;
                GameAssets.timeLimit = 2000 + GameAssets.heroes[i].kind * 200;
                GameAssets.heroes[i].hp = GameAssets.heroes[i].maxHp;
                for (int j = 0; j < (chapter + 1) / 2; j++) {
                    GameAssets.heroes[i].pickRandomSkill();
                }
            }
        } else {
            for (int i = 0; i < GameAssets.heroes.length; i++) {
                GameAssets.heroes[i].kind = 14;
                GameAssets.heroes[i].maxHp = 15000;
                GameAssets.heroes[i].hp = GameAssets.heroes[i].maxHp;
                GameAssets.maxScore = 4000;
                GameAssets.timeLimit = 4500;
            }
        }
        // At least one hero must be loaded, since the first is selected and scrolled to.
        selectedUnit = GameAssets.heroes[0];
        scrollMap(selectedUnit.tileRow, selectedUnit.tileCol);
    }

    public static void setLockedId(byte id) {
        gameIndex = id;
        EventScript.ready = true;
    }
}
