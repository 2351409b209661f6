package com.game;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private GameMIDlet midlet;
    private static int state;
    public static byte phase;

    private boolean running;

    private short cursorX, cursorY;
    private Unit selectedUnit;
    public Unit enemyUnit;
    public static boolean paused;
    public Vector attackRange;
    public static Vector activeEffects;
    private byte menuItemCount;
    private MonsterAi controller;
    private boolean dirty;

    /**  图像 */
    private Image baiIcon;
    private Image bannerImage;
    private Image hudMarker;

    public static MusicPlayer menu;
    private EventScript battle;

    private int scrollX, scrollY;

    public static byte chapter;
    public static boolean needRedraw;

    /**  资源 */
    private Image background;
    private Image[] actionButtons;
    private Image[] buttonFrames;
    private Image[] effectFrames;
    private Image barImage;
    private Image digitsB;
    private Image[] bannerFrames;
    private Image[] backImages;
    private Image hpImage;

    public static int lastKey3;
    private static int cursorRow, cursorCol;
    private byte resetStep;
    private Image cornerLeftImage;
    private Image backImage;

    private int panelX, panelY;
    private int helpTextX;
    private boolean detailOpen;

    /**  单位相关 */
    private String[] pendingTexts;
    private byte detailCount;
    private Unit detailUnit;
    private byte pendingFlag;

    private String[] battleNames;
    private byte[] bonusTable;
    private int lastWidth;

    private String battleMessage;
    private byte actionKind;

    private String[] aboutLines;
    private int menuIndex;

    private boolean buildMode;
    private Image leftPortrait;
    private Image menuImageB;

    /**
     * Also used as the page index of the about screen.
     */
    private byte endingKind;
    private byte returnState;

    private byte moveKind;
    private short actionX;
    private short actionY;
    private byte actionParam;
    private int actionX2;
    private int actionY2;
    private int actionParam2;
    private String modeName;

    /**  光标所在地形对所选单位的修正值 */
    private int balanceA, balanceB;


    private void drawAboutScreen(Graphics g) {
        // A 12 by 12 tiling with one header strip of backImages[0] on top. The same backdrop is
        // drawn for the menu screen.
        for (int x = 0; x < 12; x++) {
            g.drawImage(backImages[0], 0 + x * backImages[0].getWidth(), 0, 0);
            for (int y = 0; y < 12; y++) {
                g.drawImage(backImages[1], 0 + x * backImages[1].getWidth(), backImages[0].getHeight() + y * backImages[1].getHeight(), 0);
            }
        }
        g.setFont(GameAssets.smallFont);
        g.setColor(0);
        for (int a = 0; a < aboutLines.length; a++) {
            // endingKind acts as a page index of 12 lines at 20 pixels each. With endingKind 1,
            // line 12 lands at y 50 and earlier lines fall above the screen.
            GraphicsUtil.drawText(g, aboutLines[a], helpTextX, 50 + (a - endingKind * 12) * 20, 0);
        }

        GraphicsUtil.drawText(g, "关于", GameAssets.screenWidth >> 1, 10, 17);
        GraphicsUtil.drawText(g, "返回", GameAssets.screenWidth, GameAssets.screenHeight, 40);
    }



    /**
     * 根据光标所在地形和所选单位类型设置修正值
     */
    private void updateTerrainOffsets() {
        modeName = "平原";
        int a = GameAssets.camera.terrainAt(cursorCol, cursorRow);
        switch (a) {
            // Terrain codes missing from this switch leave balanceA and balanceB at their old
            // values. So do unit types other than 0 to 3. modeName still resets to the default
            // name either way.
            case 1:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                switch (selectedUnit.type) {
                    case 0:
                        balanceA = 0;
                        balanceB = 0;
                        break;
                    case 1:
                        balanceA = 20;
                        balanceB = 0;
                        break;
                    case 2:
                        balanceA = 30;
                        balanceB = 20;
                        break;
                    case 3:
                        balanceA = 0;
                        balanceB = 0;
                        break;
                }
                break;
            case 2:
                switch (selectedUnit.type) {
                    case 0:
                        balanceA = 20;
                        balanceB = 30;
                        break;
                    case 1:
                        balanceA = 30;
                        balanceB = 15;
                        break;
                    case 2:
                        balanceA = -50;
                        balanceB = -50;
                        break;
                    case 3:
                        balanceA = 0;
                        balanceB = 0;
                        break;
                }
                break;
            case 3:
                switch (selectedUnit.type) {
                    case 0:
                        balanceA = -70;
                        balanceB = -50;
                        break;
                    case 1:
                        balanceA = -70;
                        balanceB = -50;
                        break;
                    case 2:
                        balanceA = -50;
                        balanceB = -30;
                        break;
                    case 3:
                        balanceA = 0;
                        balanceB = 0;
                        break;
                }
                break;
            case 4:
                switch (selectedUnit.type) {
                    case 0:
                        balanceA = 30;
                        balanceB = 15;
                        break;
                    case 1:
                        balanceA = -30;
                        balanceB = 0;
                        break;
                    case 2:
                        balanceA = -20;
                        balanceB = -20;
                        break;
                    case 3:
                        balanceA = 0;
                        balanceB = 0;
                        break;
                }
                break;
            // Terrain 5 and 6 clear modeName and zero both offsets for every unit type.
            case 5: {
                modeName = null;
                balanceA = 0;
                balanceB = 0;
                break;
            }
            case 6: {
                modeName = null;
                balanceA = 0;
                balanceB = 0;
                break;
            }
        }

    }

    private void drawUnitPanel(Graphics g) {
        if (detailOpen) {
            // Subtraction binds tighter than the shift, so this centres a 176 by 208 panel: a 240
            // by 320 screen gives panelX 32 and panelY 56.
            panelX = GameAssets.screenWidth - 176 >> 1;
            panelY = GameAssets.screenHeight - 208 >> 1;
            g.drawImage(bannerFrames[0], panelX, panelY, 0);
            GraphicsUtil.drawClippedImage(g, bannerFrames[0], 0, 0, bannerFrames[0].getWidth(), bannerFrames[0].getHeight(), 2, panelX + 86, panelY, 0);
            if (detailUnit.camp == 0) {
                // Anchor 36 is BOTTOM | LEFT, so the portrait's lower-left corner sits at this
                // point. Camp 0 uses leftPortrait and any other camp uses menuImageB.
                g.drawImage(leftPortrait, panelX + 10, panelY + 80, 36);
            } else {
                g.drawImage(menuImageB, panelX + 10, panelY + 80, 36);
            }
            GraphicsUtil.drawProgressBar(g, detailUnit.hp, detailUnit.maxHp, hpImage, panelX + 92, panelY + 65, 0);
            //数字
            GraphicsUtil.drawNumber(g, detailUnit.hp, panelX + 100, panelY + 67, digitsB, 6, 7, 36);
            g.drawImage(bannerFrames[detailUnit.kind + 20], panelX + 60, panelY + 40, 0);
            // Camp 0 units show a level banner. Other camps show a name image chosen by nameId.
            if (detailUnit.camp == 0) {
                g.drawImage(bannerFrames[10 + detailUnit.level], GameAssets.screenWidth - bannerFrames[10 + detailUnit.level].getWidth() >> 1, panelY + 16, 0);
            } else {
                g.drawImage(effectFrames[detailUnit.nameId], GameAssets.screenWidth - effectFrames[detailUnit.nameId].getWidth() >> 1, panelY + 16, 0);
            }
            g.drawImage(bannerFrames[9], panelX + 60, panelY + 60, 0);
            g.drawImage(bannerFrames[4], panelX + 15, panelY + 80, 0);
            g.drawImage(bannerFrames[6], panelX + 72, panelY + 80, 0);
            g.drawImage(bannerFrames[5], panelX + 128, panelY + 80, 0);
            detailUnit.drawAt(g, 6, 7, panelX + 140, panelY + 135);
            g.drawImage(bannerFrames[7], panelX + 18, panelY + 162, 0);
            g.drawImage(bannerFrames[1], panelX + 50, panelY + 160, 0);
            g.drawImage(bannerFrames[1], panelX + 50, panelY + 170, 0);
            g.drawImage(bannerFrames[1], panelX + 78, panelY + 160, 0);
            g.drawImage(bannerFrames[1], panelX + 78, panelY + 170, 0);
            g.drawImage(bannerFrames[1], panelX + 106, panelY + 160, 0);
            g.drawImage(bannerFrames[1], panelX + 106, panelY + 170, 0);
            for (int a = 0; a < 3; a++) {
                g.drawImage(buttonFrames[8], panelX + 18 + buttonFrames[8].getWidth(), panelY + 100 + a * (buttonFrames[8].getHeight() + 5), 0);
                g.drawImage(buttonFrames[8], panelX + 18, panelY + 100 + a * (buttonFrames[8].getHeight() + 5), 0);
                g.drawImage(bannerFrames[a + 17], panelX + 20, panelY + 101 + a * (buttonFrames[8].getHeight() + 5), 0);
                // Anchor 24 is TOP | RIGHT, so these icons end at x + 122.
                g.drawImage(buttonFrames[a + 4], panelX + 122, panelY + 101 + a * (buttonFrames[8].getHeight() + 5), 24);
            }

            detailCount = 0;

            g.setColor(0);
            // Skill id 0 marks an empty slot. Any other id s picks text s - 1 and icon 34 + s.
            // detailCount numbers only the non-empty skills. Slots 0 to 5 fill two rows of three
            // at x 50, 78 and 106. Skills past the sixth are counted but not drawn.
            for (int a = 0; a < detailUnit.skills.length; a++) {
                if (detailUnit.skills[a] != 0) {
                    if (detailCount == 0) {
                        // Only the skill whose visible slot equals menuIndex gets its scrolling
                        // text and the highlight frame 47.
                        if (menuIndex == detailCount) {
                            GraphicsUtil.drawScrollingText(g, pendingTexts[detailUnit.skills[a] - 1], 3, panelX + 30, panelY + 170, 120, 40);
                            g.drawImage(bannerFrames[47], panelX + 50, panelY + 160, 0);
                        }
                        g.drawImage(bannerFrames[34 + detailUnit.skills[a]], panelX + 52, panelY + 158, 0);
                    }
                    if (detailCount == 1) {
                        if (menuIndex == detailCount) {
                            GraphicsUtil.drawScrollingText(g, pendingTexts[detailUnit.skills[a] - 1], 3, panelX + 30, panelY + 170, 120, 40);
                            g.drawImage(bannerFrames[47], panelX + 78, panelY + 160, 0);
                        }
                        g.drawImage(bannerFrames[34 + detailUnit.skills[a]], panelX + 80, panelY + 158, 0);
                    }
                    if (detailCount == 2) {
                        if (menuIndex == detailCount) {
                            GraphicsUtil.drawScrollingText(g, pendingTexts[detailUnit.skills[a] - 1], 3, panelX + 30, panelY + 170, 120, 40);
                            g.drawImage(bannerFrames[47], panelX + 106, panelY + 160, 0);
                        }
                        g.drawImage(bannerFrames[34 + detailUnit.skills[a]], panelX + 108, panelY + 158, 0);
                    }
                    if (detailCount == 3) {
                        if (menuIndex == detailCount) {
                            GraphicsUtil.drawScrollingText(g, pendingTexts[detailUnit.skills[a] - 1], 3, panelX + 30, panelY + 170, 120, 40);
                            g.drawImage(bannerFrames[47], panelX + 50, panelY + 170, 0);
                        }
                        g.drawImage(bannerFrames[34 + detailUnit.skills[a]], panelX + 52, panelY + 168, 0);
                    }
                    if (detailCount == 4) {
                        if (menuIndex == detailCount) {
                            GraphicsUtil.drawScrollingText(g, pendingTexts[detailUnit.skills[a] - 1], 3, panelX + 30, panelY + 170, 120, 40);
                            g.drawImage(bannerFrames[47], panelX + 78, panelY + 170, 0);
                        }
                        g.drawImage(bannerFrames[34 + detailUnit.skills[a]], panelX + 80, panelY + 168, 0);
                    }
                    if (detailCount == 5) {
                        if (menuIndex == detailCount) {
                            GraphicsUtil.drawScrollingText(g, pendingTexts[detailUnit.skills[a] - 1], 3, panelX + 30, panelY + 170, 120, 40);
                            g.drawImage(bannerFrames[47], panelX + 106, panelY + 170, 0);
                        }
                        g.drawImage(bannerFrames[34 + detailUnit.skills[a]], panelX + 108, panelY + 168, 0);
                    }
                    detailCount++;
                }
            }

            GraphicsUtil.drawNumber(g, detailUnit.attack, panelX + 45, panelY + 102, barImage, 6, 7, 36);
            GraphicsUtil.drawNumber(g, detailUnit.defense, panelX + 45, panelY + 102 + 20, barImage, 6, 7, 36);
            GraphicsUtil.drawNumber(g, detailUnit.speed, panelX + 45, panelY + 102 + 40, barImage, 6, 7, 36);
            // Shift binds looser than multiplication, so this is hp * animIndex * 4 / 100: hp 50
            // and animIndex 5 give 50 * 5 = 250, then 1000, then 10.
            GraphicsUtil.drawNumber(g, (detailUnit.hp * detailUnit.animIndex << 2) / 100, panelX + 96, panelY + 102, barImage, 6, 7, 40);
            GraphicsUtil.drawNumber(g, detailUnit.defense / 2, panelX + 88, panelY + 102 + 20, barImage, 6, 7, 40);
            g.drawImage(baiIcon, panelX + 97, panelY + 102 + 20, 24);
            // Values of 10000 or more are shown in units of ten thousand with bannerImage as a
            // suffix: hp 25000 shows 2.
            if (detailUnit.hp < 10000) {
                GraphicsUtil.drawNumber(g, detailUnit.hp, panelX + 96, panelY + 102 + 40, barImage, 6, 7, 40);
            } else {
                GraphicsUtil.drawNumber(g, detailUnit.hp / 10000, panelX + 88, panelY + 102 + 40, barImage, 6, 7, 40);
                g.drawImage(bannerImage, panelX + 97, panelY + 102 + 20, 24);
            }
        }
    }

    private void drawRecoveryTimers(Graphics g) {
        // pendingFlag is reused here as a row counter. Each dead hero takes one 20-pixel line
        // starting at y 5.
        pendingFlag = 0;
        for (int a = 0; a < GameAssets.heroes.length; a++) {
            if (GameAssets.heroes[a].isDead) {
                GraphicsUtil.drawText(g, "" + GameAssets.heroes[a].name + "需:" + GameAssets.heroes[a].direction + "回合复活", 110, 5 + pendingFlag * 20, 0);
                pendingFlag++;
            }
        }
    }

    private void drawActionButton(Graphics g, int x, int y, String s, boolean a) {
        // A true flag selects the highlighted frame actionButtons[8]. A label that matches none of
        // the names below draws the frame with no icon.
        if (!a) {
            g.drawImage(actionButtons[0], x, y, 0);
        } else {
            g.drawImage(actionButtons[8], x, y, 0);
        }
        if ("移动".equalsIgnoreCase(s)) {
            g.drawImage(actionButtons[1], x + 8, y + 2, 0);
        } else if ("进攻".equalsIgnoreCase(s)) {
            g.drawImage(actionButtons[2], x + 8, y + 2, 0);
        } else if ("计策".equalsIgnoreCase(s)) {
            g.drawImage(actionButtons[3], x + 8, y + 2, 0);
        } else if ("坚守".equalsIgnoreCase(s)) {
            g.drawImage(actionButtons[4], x + 8, y + 2, 0);
        } else if ("隐蔽".equalsIgnoreCase(s)) {
            g.drawImage(actionButtons[7], x + 8, y + 2, 0);
        } else if ("取消".equalsIgnoreCase(s)) {
            g.drawImage(actionButtons[5], x + 8, y + 2, 0);
        } else if ("建造".equalsIgnoreCase(s)) {
            g.drawImage(actionButtons[6], x + 8, y + 2, 0);
        }
    }

    private void drawMenuScreen(Graphics g) {
        for (int x = 0; x < 12; x++) {
            g.drawImage(backImages[0], 0 + x * backImages[0].getWidth(), 0, 0);
            for (int y = 0; y < 12; y++) {
                g.drawImage(backImages[1], 0 + x * backImages[1].getWidth(), backImages[0].getHeight() + y * backImages[1].getHeight(), 0);
            }
        }
        // Anchor 3 centres the title both ways on the point.
        g.drawImage(backImages[8], GameAssets.screenWidth >> 1, 20, 3);

        for (int a = 0; a < 3; a++) {
            GraphicsUtil.drawBorderBox(g, 15 + a * 75, 50, 60, 38, 0x6c4a3e, backImages[11], 1, 1, 1, 1);
            // The tab matching resetStep uses highlighted image a + 5 instead of a + 2.
            if (resetStep != a) {
                g.drawImage(backImages[a + 2], 45 + a * 75, 69, 3);
            } else {
                g.drawImage(backImages[a + 5], 45 + a * 75, 69, 3);
            }
        }

        for (int a = 0; a < 3; a++) {
            // The list shows three names starting at bonusTable[resetStep]. Once menuIndex reaches
            // 3 the window shifts down one, so menuIndex 3 highlights the third row, which shows
            // name base + 3.
            if (menuIndex < (3)) {
                GraphicsUtil.drawBorderBox(g, 70, 110 + a * 40, 100, 34, 0x7c8789, backImages[12], 1, 1, 1, 1);
                if (a != menuIndex) {
                    g.setColor(0);
                    GraphicsUtil.drawText(g, battleNames[a + bonusTable[resetStep]], 120, 117 + a * 40, 17);
                } else {
                    g.setColor(0xffffff);
                    GraphicsUtil.drawText(g, battleNames[a + bonusTable[resetStep]], 120, 117 + a * 40, 17);
                }
            } else {
                GraphicsUtil.drawBorderBox(g, 70, 110 + a * 40, 100, 34, 0x7c8789, backImages[12], 1, 1, 1, 1);
                if (a != menuIndex - 1) {
                    g.setColor(0);
                    GraphicsUtil.drawText(g, battleNames[a + bonusTable[resetStep] + 1], 120, 117 + a * 40, 17);
                } else {
                    g.setColor(0xffffff);
                    GraphicsUtil.drawText(g, battleNames[a + bonusTable[resetStep] + 1], 120, 117 + a * 40, 17);
                }
            }
        }
        // Anchor 17 is TOP | HCENTER.
        g.drawImage(backImages[10], GameAssets.screenWidth >> 1, 228, 17);
        // Anchor 36 is BOTTOM | LEFT.
        g.drawImage(backImages[9], 20, 260, 36);
        // The message scrolls left 4 pixels per frame. It restarts at x 240 once fully off the
        // left edge: a 100-pixel message wraps when x passes -100.
        lastWidth -= 4;
        if (lastWidth < -GameFonts.defaultFont.stringWidth(battleMessage)) {
            lastWidth = 240;
        }
        g.setColor(255, 0, 0);
        g.setFont(GameFonts.defaultFont);
        GraphicsUtil.drawText(g, battleMessage, lastWidth, 274, 0);

        //左下角
        g.drawImage(cornerLeftImage, 0, GameAssets.screenHeight - cornerLeftImage.getHeight(), 0);
        //右下角
        g.drawImage(backImage, GameAssets.screenWidth - backImage.getWidth(), GameAssets.screenHeight - backImage.getHeight(), 0);
    }

    private void beginPlayerTurn() {

        Unit unit;
        // A scripted event fires when the unit with id moveKind stands on the trigger tile.
        // tileRow is compared with actionX and tileCol with actionY.
        if ((unit = findUnit(moveKind)) != null && unit.tileRow == actionX && unit.tileCol == actionY) {
            battle.readJump(actionParam);
            EventScript.paused = true;
            EventScript.ready = true;
        }
        menuIndex = 0;
        buildMode = false;
        selectedUnit.isBusy = true;
        // States 7 and 8 are kept as they are. Any other state becomes 6 once the unit has acted.
        if (selectedUnit.state != 8 && selectedUnit.state != 7) {
            selectedUnit.setState((byte) 6);
        }
        for (int a = 0; a < GameAssets.heroes.length; a++) {
            // The cursor moves to the first hero that is not busy, not buffed and not dead, and
            // the player keeps control in phase 0.
            if (!GameAssets.heroes[a].isBusy && GameAssets.heroes[a].buffTurns == 0 && !GameAssets.heroes[a].isDead) {
                setCursor(GameAssets.heroes[a].tileRow, GameAssets.heroes[a].tileCol);
                centerView();
                phase = 0;
                return;
            }
        }
        // With every hero done, control passes to the enemy side. All enemies become ready again,
        // and the first one is locked if any exist.
        paused = true;
        for (int a = 0; a < GameAssets.enemies.length; a++) {
            GameAssets.enemies[a].isBusy = false;
            GameAssets.enemies[a].setupFrames();
        }
        if (GameAssets.enemies.length != 0) {
            setLockedId(GameAssets.enemies[0].id);
        }
    }

    private void updateFlow() {

        switch (actionKind) {

            case 0:
                int enemyFound = 0;
                for (int a = 0; a < GameAssets.enemies.length; a++) {
                    if (!GameAssets.enemies[a].isBusy && GameAssets.enemies[a].buffTurns == 0 && !GameAssets.enemies[a].isDead) {
                        setLockedId(GameAssets.enemies[a].id);
                        returnState = phase;
                        // Phase 11 is entered only when setLockedId left a unit in enemyUnit.
                        // actionKind still moves to 1 so the next update drives that enemy.
                        if (enemyUnit != null) {
                            actionX2 = enemyUnit.pixelX;
                            actionY2 = enemyUnit.pixelY;
                            int spanX = 24;
                            actionParam2 = 24;
                            // The pan step is the largest of 24, |dx| / 8 and |dy| / 8 from the
                            // current view. An enemy 400 pixels away horizontally gives 50.
                            if (Math.abs((actionX2 - GameAssets.camera.viewX) / 8) > 24) {
                                spanX = Math.abs((actionX2 - GameAssets.camera.viewX) / 8);
                            }
                            if (Math.abs((actionY2 - GameAssets.camera.viewY) / 8) > 24) {
                                actionParam2 = Math.abs((actionY2 - GameAssets.camera.viewY) / 8);
                            }
                            if (spanX > actionParam2) {
                                actionParam2 = spanX;
                            }
                            phase = 11;
                        }
                        actionKind = 1;
                        enemyFound = 1;
                        break;
                    }
                }
                // No enemy can still act, so the enemy turn ends here and the round rolls over.
                if (enemyFound == 0) {
                    // Effects in activeEffects are switched on once, on the first rollover after a
                    // new game.
                    if (GameAssets.isNewGame) {
                        GameAssets.isNewGame = false;
                        for (int a = 0; a < activeEffects.size(); a++) {
                            ((ItemData) activeEffects.elementAt(a)).active = true;
                        }
                    }
                    for (int a = 0; a < GameAssets.enemies.length; a++) {
                        if (GameAssets.enemies[a].buffTurns > 0) {
                            GameAssets.enemies[a].buffTurns--;
                        }
                    }
                    // For a dead hero, direction holds the turns left before revival. At zero or
                    // below the hero comes back with 20% of maxHp: maxHp 150 gives 30.
                    for (int a = 0; a < GameAssets.heroes.length; a++) {
                        if (GameAssets.heroes[a].isDead) {
                            GameAssets.heroes[a].direction--;
                            if (GameAssets.heroes[a].direction <= 0) {
                                GameAssets.heroes[a].isDead = false;
                                GameAssets.heroes[a].isBusy = false;
                                GameAssets.heroes[a].setState((byte) 0);
                                GameAssets.heroes[a].hp = (int) (GameAssets.heroes[a].maxHp * 0.2);
                            }
                        }
                        // This reset runs for every hero, dead or alive. paused is cleared only if
                        // there is at least one hero.
                        GameAssets.heroes[a].isBusy = false;
                        GameAssets.heroes[a].setupFrames();
                        GameAssets.heroes[a].setState((byte) 0);
                        paused = false;
                    }
                    // The first living hero with no buff turns left starts the player turn. If
                    // none qualifies, phase 7 is entered.
                    for (int a = 0; a < GameAssets.heroes.length; a++) {
                        if (!GameAssets.heroes[a].isDead && GameAssets.heroes[a].buffTurns == 0) {
                            beginMove(GameAssets.heroes[a].id);
                            setCursor(selectedUnit.tileRow, selectedUnit.tileCol);
                            centerView();
                            phase = 0;
                            needRedraw = true;
                            return;
                        }
                    }
                    System.out.println("这里运行了吗");
                    phase = 7;
                }
                break;

            case 1:
                // The controller keeps driving the locked enemy until it marks itself busy. Then
                // case 0 picks the next one.
                if (!enemyUnit.isBusy) {
                    controller.update(enemyUnit.id, this);
                } else {
                    actionKind = 0;
                }
                break;
        }
    }
}
