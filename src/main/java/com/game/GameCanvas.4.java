package com.game;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    private GameMIDlet midlet;
    public static byte gameState;
    private short scrollX;
    private short scrollY;
    private Unit attacker;
    public Unit target;
    public static boolean enemyTurn;
    public Vector targetTiles;
    public Vector moveTiles;
    public static Vector pathNodes;
    private byte menuIndex;
    private Image backgroundImage;
    private static Game game;
    private boolean magicAttack;
    private BoxStyle boxStyle;
    private Image logoImage;
    private Image splashImage;
    private Image arrowImage;
    private Image listTitleImage;
    public static SoundPlayer sound;
    private Stage stage;
    private int frameCount;
    public static byte menuSelection;
    public static boolean needsRedraw;
    private Image cursorImage;
    private Image[] battleImages;
    private Image[] hudImages;
    private Image[] unitSprites;
    private Image[] menuButtonImages;
    private Image[] menuTextImages;
    private Image battleDigits;
    private Image[] statusIcons;
    private Image[] portraitImages;
    private Image[] pauseMenuImages;
    private Image[] backgroundTiles;
    private Image cornerImage;
    private Image[] titleImages;
    private boolean unitSelected;
    public static int score;
    private static int cursorY;
    private static int cursorX;
    private byte battleStep;
    private byte slideFrame;
    private byte bannerTimer;
    private byte blinkFrame;
    private String[] unitTypeNames;
    private Image typeNameStrip;
    private Image bottomBarImage;
    private Image hpDigits;
    private int panelX;
    private int panelY;
    private byte arrowOffset;
    private int arrowTimer;
    private static byte unlockedLevel;
    private int helpTextX;
    private byte aiStep;
    static boolean initialized;
    private String[] helpLines;
    private int selection;
    private Image attackerPortrait;
    private Image targetPortrait;
    private boolean confirmExit;
    private int levelScroll;
    private int levelCursor;
    private byte helpPage;
    private short attackDamage;
    private short counterDamage;
    private boolean applyStatus;
    private byte statusTurns;
    private static short turnNumber;

    private void drawTargetTiles(Graphics graphics)
    {
        // An empty list draws nothing.
        for (int i = 0; i < targetTiles.size(); i++)
        {
            graphics.setColor(255, 0, 0);
            drawTileMarker(graphics, ((TilePoint) targetTiles.elementAt(i)).tileX, ((TilePoint) targetTiles.elementAt(i)).tileY);
        }
    }

    private void drawBattle(Graphics graphics)
    {
        if (!magicAttack)
        {
            switch (battleStep)
            {
                case 0:
                    if (!enemyTurn)
                    {
                        // battle preview panel: left half plus its mirrored right half
                        panelX = Game.screenWidth - (battleImages[1].getWidth() << 1) >> 1;
                        // Shift binds looser than subtraction, so both lines centre the panel.
                        // With a 240-wide screen and a 75-wide half, (240 - 150) >> 1 = 45.
                        panelY = Game.screenHeight - battleImages[1].getHeight() >> 1;
                        graphics.drawImage(battleImages[1], panelX, panelY, 0);
                        GraphicsUtil.drawImageRegion(graphics, battleImages[1], 0, 0, battleImages[1].getWidth(), battleImages[1].getHeight(), 2,
                                panelX + battleImages[1].getWidth(), panelY, 0);
                        // Anchor 36 is bottom-left, so the portraits stand on y = panelY + 67.
                        graphics.drawImage(attackerPortrait, panelX + 6, panelY + 67, 36);
                        graphics.drawImage(targetPortrait, panelX + 90, panelY + 67, 36);
                        for (int i = 0; i < 4; i++)
                        {
                            graphics.drawImage(battleImages[8], panelX + 8, panelY + 74 + i * 14, 0);
                            graphics.drawImage(battleImages[8], panelX + 90, panelY + 74 + i * 14, 0);
                            graphics.drawImage(battleImages[i + 4], panelX + 9, panelY + 75 + i * 14, 0);
                            graphics.drawImage(battleImages[i + 4], panelX + 150 - 9, panelY + 75 + i * 14, 24);
                        }
                        graphics.drawImage(battleImages[3], panelX + 58, panelY + 40, 0);
                        graphics.drawImage(battleImages[2], panelX + 60, panelY + 42, 0);
                        GraphicsUtil.drawNumber(graphics, attacker.attack, panelX + 35, panelY + 77, battleDigits, 6, 7, 36);
                        GraphicsUtil.drawNumber(graphics, attacker.defense, panelX + 35, panelY + 77 + 14, battleDigits, 6, 7, 36);
                        GraphicsUtil.drawNumber(graphics, attacker.hp, panelX + 35, panelY + 77 + 28, battleDigits, 6, 7, 36);
                        if (canEnter(attacker))
                        {
                            // Anchor 20 is top-left; the target column uses 24, top-right, so the
                            // icons mirror around the centre.
                            graphics.drawImage(statusIcons[0], panelX + 40, panelY + 77 + 38, 20);
                        }
                        else
                        {
                            graphics.drawImage(statusIcons[1], panelX + 40, panelY + 77 + 38, 20);
                        }
                        GraphicsUtil.drawNumber(graphics, target.attack, panelX + 115, panelY + 77, battleDigits, 6, 7, 40);
                        GraphicsUtil.drawNumber(graphics, target.defense, panelX + 115, panelY + 77 + 14, battleDigits, 6, 7, 40);
                        GraphicsUtil.drawNumber(graphics, target.hp, panelX + 115, panelY + 77 + 28, battleDigits, 6, 7, 40);
                        if (canEnter(target))
                        {
                            graphics.drawImage(statusIcons[0], panelX + 110, panelY + 77 + 38, 24);
                        }
                        else
                        {
                            graphics.drawImage(statusIcons[1], panelX + 110, panelY + 77 + 38, 24);
                        }
                        // advantage gauge picked from the difference of the expected damages
                        if (attackDamage - counterDamage >= 501)
                        {
                            // Bands of the difference pick images 15 down to 9. For example, 400 -
                            // 120 = 280 falls in 51..300 and shows image 13.
                            graphics.drawImage(battleImages[15], panelX + 67, panelY + 75, 0);
                        }
                        else if (attackDamage - counterDamage < 501 && attackDamage - counterDamage >= 301)
                        {
                            graphics.drawImage(battleImages[14], panelX + 67, panelY + 75, 0);
                        }
                        else if (attackDamage - counterDamage < 301 && attackDamage - counterDamage >= 51)
                        {
                            graphics.drawImage(battleImages[13], panelX + 67, panelY + 75, 0);
                        }
                        else if (attackDamage - counterDamage < 51 && attackDamage - counterDamage >= -51)
                        {
                            graphics.drawImage(battleImages[12], panelX + 67, panelY + 75, 0);
                        }
                        else if (attackDamage - counterDamage < -50 && attackDamage - counterDamage >= -300)
                        {
                            graphics.drawImage(battleImages[11], panelX + 67, panelY + 75, 0);
                        }
                        else if (attackDamage - counterDamage < -300 && attackDamage - counterDamage >= -500)
                        {
                            graphics.drawImage(battleImages[10], panelX + 67, panelY + 75, 0);
                        }
                        else if (attackDamage - counterDamage < -500)
                        {
                            graphics.drawImage(battleImages[9], panelX + 67, panelY + 75, 0);
                        }
                        // Anchors 36 and 40 pin these two images to the bottom-left and
                        // bottom-right corners.
                        graphics.drawImage(battleImages[16], 0, Game.screenHeight, 36);
                        graphics.drawImage(battleImages[17], Game.screenWidth, Game.screenHeight, 40);
                        break;
                    }
                    // On the enemy turn there is no preview; step 0 advances at once.
                    battleStep++;
                    break;
                case 1:
                    if (!Game.attackAnim.isFinished())
                    {
                        if (!target.showDamage)
                        {
                            if (!enemyTurn)
                            {
                                // On the enemy turn the animation keeps whatever position it
                                // already has.
                                Game.attackAnim.setPosition(target.posX - Game.map.offsetX, target.posY - Game.map.offsetY);
                            }
                            target.setAction((byte) 9);
                            if (attacker.type != 3)
                            {
                                attacker.setAction((byte) 9);
                            }
                            Game.attackAnim.draw(graphics);
                            Game.attackAnim.nextFrame();
                        }
                        break;
                    }
                    attackerPortrait = null;
                    targetPortrait = null;
                    target.setAction((byte) 0);
                    if (attacker.type != 3)
                    {
                        attacker.setAction((byte) 6);
                    }
                    // On the enemy turn the roles swap: target is the unit that strikes, so it is
                    // passed to resolveAttack first, attackDamage lands on attacker and
                    // counterDamage on target.
                    if (!enemyTurn)
                    {
                        resolveAttack(attacker, target);
                        // HP may go negative here; deaths are settled only once the popups have
                        // finished.
                        target.hp -= attackDamage;
                        attacker.hp -= counterDamage;
                        if (applyStatus)
                        {
                            target.buffTurns = statusTurns;
                            Game.infoBar.setIndex(0);
                            Game.infoBar.setOffset(0);
                        }
                    }
                    else
                    {
                        resolveAttack(target, attacker);
                        target.hp -= counterDamage;
                        attacker.hp -= attackDamage;
                        if (applyStatus)
                        {
                            attacker.buffTurns = statusTurns;
                            Game.infoBar.setIndex(0);
                            Game.infoBar.setOffset(0);
                        }
                    }
                    // The popup goes on whichever unit took attackDamage; the counter popup waits
                    // for it to finish.
                    if (!enemyTurn)
                    {
                        target.displayDamage(attackDamage);
                    }
                    else
                    {
                        attacker.displayDamage(attackDamage);
                    }
                    battleStep++;
                    break;
                case 2:
                    if (!enemyTurn)
                    {
                        if (!target.showDamage)
                        {
                            // A zero counter shows no popup, so step 3 is not kept waiting on one.
                            if (counterDamage != 0)
                            {
                                attacker.displayDamage(counterDamage);
                            }
                            battleStep++;
                        }
                        break;
                    }
                    if (!attacker.showDamage)
                    {
                        if (counterDamage != 0)
                        {
                            target.displayDamage(counterDamage);
                        }
                        battleStep++;
                    }
                    break;
                case 3:
                    if (!attacker.showDamage && !target.showDamage)
                    {
                        // skill 6 grants a second attack while below half HP
                        if (attacker.hasSkill(6) && attacker.hp < attacker.maxHp * 0.5)
                        {
                            // Step 4 replays the animation on the target and applies only
                            // attackDamage, so the extra strike draws no counter. maxHp * 0.5 is a
                            // floating-point compare: with maxHp 101 the limit is 50.5, so HP 50
                            // qualifies.
                            battleStep++;
                            Game.attackAnim.setFrame(0);
                            Game.attackAnim.setPosition(target.posX - Game.map.offsetX, target.posY - Game.map.offsetY);
                            System.out.println("\u766b\u72c2\u53d1\u4f5c,\u518d\u6765\u4e00\u6b21!");
                            break;
                        }
                        // Resetting before the state change makes the next battle start at the
                        // preview.
                        battleStep = 0;
                        if (target.hp <= 0)
                        {
                            target.dead = true;
                            target.startEffect();
                        }
                        if (attacker.hp <= 0)
                        {
                            attacker.dead = true;
                            attacker.direction = Game.frameDelay;
                            attacker.startEffect();
                        }
                        if (!enemyTurn)
                        {
                            gameState = 7;
                            break;
                        }
                        // After an enemy strike the acting enemy, held in target, is marked done;
                        // a player strike goes to state 7 instead.
                        target.actionDone = true;
                        gameState = 8;
                    }
                    break;
                case 4:
                    if (!Game.attackAnim.isFinished())
                    {
                        Game.attackAnim.draw(graphics);
                        Game.attackAnim.nextFrame();
                        break;
                    }
                    resolveAttack(attacker, target);
                    target.hp -= attackDamage;
                    if (attackDamage != 0)
                    {
                        target.displayDamage(attackDamage);
                    }
                    if (applyStatus)
                    {
                        target.buffTurns = statusTurns;
                        Game.infoBar.setIndex(0);
                        Game.infoBar.setOffset(0);
                    }
                    battleStep++;
                    break;
                case 5:
                    if (!target.showDamage)
                    {
                        if (target.hp <= 0)
                        {
                            target.dead = true;
                            target.startEffect();
                        }
                        if (attacker.hp <= 0)
                        {
                            attacker.dead = true;
                            attacker.direction = Game.frameDelay;
                            attacker.startEffect();
                        }
                        battleStep++;
                    }
                    break;
                case 6:
                    if (!target.showEffect)
                    {
                        if (!enemyTurn)
                        {
                            gameState = 7;
                        }
                        else
                        {
                            target.actionDone = true;
                            gameState = 8;
                        }
                        battleStep = 0;
                        magicAttack = false;
                    }
                    break;
                default:
                    break;
            }
        }
        else
        {
            switch (battleStep)
            {
                case 0:
                    // portrait slides in fast, slows down, then slides out
                    if (slideFrame < 5)
                    {
                        // Frames 0-4 move x from 220 to 160 in 15-pixel steps. The frame is drawn
                        // one pixel right of the portrait, and rank must be at least 1.
                        graphics.drawImage(Game.unitPortraits[attacker.rank - 1], 220 - slideFrame * 15, Game.screenHeight >> 1, 3);
                        graphics.drawImage(Game.portraitFrame, 221 - slideFrame * 15, Game.screenHeight / 2, 3);
                        slideFrame++;
                        break;
                    }
                    if (slideFrame >= 5 && slideFrame <= 15)
                    {
                        // Frames 5-15 creep from 135 to 115 at 2 pixels per frame.
                        graphics.drawImage(Game.unitPortraits[attacker.rank - 1], 145 - (slideFrame << 1), Game.screenHeight >> 1, 3);
                        graphics.drawImage(Game.portraitFrame, 146 - (slideFrame << 1), Game.screenHeight / 2, 3);
                        slideFrame++;
                        break;
                    }
                    if (slideFrame > 15 && slideFrame <= 25)
                    {
                        // Frames 16-25 run from 110 to -25, leaving the screen on the left.
                        graphics.drawImage(Game.unitPortraits[attacker.rank - 1], 125 - (slideFrame - 15) * 15, Game.screenHeight >> 1, 3);
                        graphics.drawImage(Game.portraitFrame, 126 - (slideFrame - 15) * 15, Game.screenHeight / 2, 3);
                        slideFrame++;
                        break;
                    }
                    if (slideFrame > 25)
                    {
                        // Frame 26 draws nothing and hands over to the spell animation.
                        slideFrame = 0;
                        battleStep++;
                    }
                    break;
                case 1:
                    if (!Game.magicAnim.isFinished())
                    {
                        Game.magicAnim.draw(graphics);
                        Game.magicAnim.nextFrame();
                        break;
                    }
                    // A single roll is shared by every enemy hit by this spell.
                    attackDamage = (short) GraphicsUtil.randomInt(Game.magicMin, Game.magicMax);
                    // damage every enemy standing on one of the targeted tiles
                    for (int i = 0; i < targetTiles.size(); i++)
                    {
                        TilePoint tile = (TilePoint) targetTiles.elementAt(i);
                        for (int j = 0; j < Game.enemyUnits.length; j++)
                        {
                            if (tile.tileX == Game.enemyUnits[j].tileX && tile.tileY == Game.enemyUnits[j].tileY)
                            {
                                Game.enemyUnits[j].hp -= attackDamage;
                                Game.enemyUnits[j].displayDamage(attackDamage);
                            }
                        }
                    }
                    // The 20 MP cost is taken after the damage, with no check in this method.
                    attacker.mp -= 20;
                    battleStep++;
                    break;
                case 2:
                    for (int i = 0; i < Game.enemyUnits.length; i++)
                    {
                        if (Game.enemyUnits[i].showDamage)
                        {
                            // Returning rather than breaking also skips checkVictory while any
                            // enemy still shows a damage popup, so victory is judged only after
                            // every number has played out.
                            return;
                        }
                    }
                    battleStep++;
                    break;
                case 3:
                    // Any enemy at or below zero HP is marked dead, not only those hit this turn.
                    for (int i = 0; i < Game.enemyUnits.length; i++)
                    {
                        if (Game.enemyUnits[i].hp <= 0)
                        {
                            Game.enemyUnits[i].dead = true;
                            Game.enemyUnits[i].startEffect();
                        }
                    }
                    battleStep++;
                    break;
                case 4:
                    battleStep = 0;
                    magicAttack = false;
                    gameState = 7;
                    break;
                default:
                    break;
            }
        }
        checkVictory();
    }

    private void drawBarracks(Graphics graphics)
    {
        if (enemyTurn)
        {
            // units standing on a barracks tile recover 20% of their max HP once per turn
            for (int i = 0; i < Game.playerUnits.length; i++)
            {
                if (Game.map.getTerrain(Game.playerUnits[i].tileX, Game.playerUnits[i].tileY) == 14 && !Game.playerUnits[i].healed)
                {
                    scrollMap(Game.playerUnits[i].posX, Game.playerUnits[i].posY);
                    // Integer percent: maxHp 95 heals 95 * 20 / 100 = 19. The healed flag stops
                    // repeats, since this loop runs on every banner frame.
                    Game.playerUnits[i].displayCritDamage(Game.playerUnits[i].maxHp * 20 / 100, (byte) 1);
                    Game.playerUnits[i].hp += Game.playerUnits[i].maxHp * 20 / 100;
                    if (Game.playerUnits[i].hp > Game.playerUnits[i].maxHp)
                    {
                        Game.playerUnits[i].hp = Game.playerUnits[i].maxHp;
                    }
                    Game.playerUnits[i].healed = true;
                    System.out.println("\u519b\u8425\u52a0\u8840");
                }
            }
            // The banner stays up for 10 frames; the turn-end work below runs on the frame after.
            if (bannerTimer < 10)
            {
                graphics.setFont(Game.font);
                GraphicsUtil.drawFrame(graphics, 0, Game.screenHeight >> 1, Game.screenWidth, 50, boxStyle.cornerImageA, boxStyle.bodyImage, boxStyle.cornerImageB, 1, 1, 1, 1);
                graphics.drawImage(hudImages[1], Game.screenWidth >> 1, Game.screenHeight / 2 + 17, 17);
                bannerTimer++;
                return;
            }
            for (int i = 0; i < Game.playerUnits.length; i++)
            {
                // skill 4 restores MP, skill 10 restores 5% HP each turn
                if (Game.playerUnits[i].hasSkill(4))
                {
                    Game.playerUnits[i].mp += 5;
                    if (Game.playerUnits[i].mp > Game.playerUnits[i].maxMp)
                    {
                        System.out.println("\u4eba\u5c0f\u5934\u5927");
                        Game.playerUnits[i].mp = Game.playerUnits[i].maxMp;
                    }
                }
                if (Game.playerUnits[i].hasSkill(10))
                {
                    // Multiplying before dividing keeps small values. maxHp 30 gives 150 / 100 =
                    // 1, where 30 / 100 * 5 would give 0.
                    Game.playerUnits[i].hp += 5 * Game.playerUnits[i].maxHp / 100;
                    if (Game.playerUnits[i].hp > Game.playerUnits[i].maxHp)
                    {
                        System.out.println("\u7231\u5fc3\u629a\u6170");
                        Game.playerUnits[i].hp = Game.playerUnits[i].maxHp;
                    }
                }
            }
            turnNumber++;
            unitSelected = false;
            for (int i = 0; i < Game.playerUnits.length; i++)
            {
                Game.playerUnits[i].healed = false;
                // Buff turns count down to zero and never below.
                if (Game.playerUnits[i].buffTurns > 0)
                {
                    Game.playerUnits[i].buffTurns--;
                }
                attacker.actionDone = true;
            }
            bannerTimer = 0;
            gameState = 8;
            // aiStep is reset so the enemy phase starts from its first step.
            aiStep = 0;
        }
    }

    private void drawMenuList(Graphics graphics)
    {
        for (int i = 0; i < 12; i++)
        {
            graphics.drawImage(backgroundTiles[0], 0 + i * backgroundTiles[0].getWidth(), 0, 0);
            for (int j = 0; j < 12; j++)
            {
                graphics.drawImage(backgroundTiles[1], 0 + i * backgroundTiles[1].getWidth(), backgroundTiles[0].getHeight() + j * backgroundTiles[1].getHeight(), 0);
            }
        }
        graphics.drawImage(listTitleImage, Game.screenWidth >> 1, 20, 3);
        // blinkFrame cycles 0..3, pushing each arrow 0 to 6 pixels outward.
        if (blinkFrame < 3)
        {
            blinkFrame++;
        }
        else
        {
            blinkFrame = 0;
        }
        graphics.setColor(5847464);
        // The 20-pixel bar starts 2 pixels above the row at 40 + 30 * selection.
        graphics.fillRect(0, 38 + selection * 30, Game.screenWidth, 20);
        // The right arrow follows the type name's width, so selection must index a player unit.
        graphics.drawImage(arrowImage, 110 + Game.font.stringWidth(unitTypeNames[Game.playerUnits[selection].type]) + (blinkFrame << 1), 40 + selection * 30, 0);
        // Transform 2 mirrors the arrow so the left one points inward.
        graphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 70 - (blinkFrame << 1), 40 + selection * 30, 0);
        for (int i = 0; i < Game.playerUnits.length; i++)
        {
            // Portrait index 10 + level needs portraitImages to reach that far.
            graphics.drawImage(portraitImages[10 + Game.playerUnits[i].level], 20, 40 + i * 30, 0);
            // The strip's height is split into four equal cells.
            GraphicsUtil.drawStripFrame(graphics, typeNameStrip, 90, 40 + i * 30, typeNameStrip.getWidth(), typeNameStrip.getHeight() / 4, Game.playerUnits[i].type, 0);
            // hpDigits holds ten glyphs of equal width.
            GraphicsUtil.drawNumber(graphics, Game.playerUnits[i].hp, 170, 40 + i * 30, hpDigits, hpDigits.getWidth() / 10, hpDigits.getHeight(), 20);
        }
        graphics.drawImage(bottomBarImage, 0, Game.screenHeight - bottomBarImage.getHeight(), 0);
    }

    private void drawTitle(Graphics graphics)
    {
        // the same corner image mirrored into all four screen corners
        SpriteUtil.drawRegion(graphics, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 0, 0, 0, 0);
        SpriteUtil.drawRegion(graphics, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 2, Game.screenWidth, 0, 24);
        SpriteUtil.drawRegion(graphics, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 1, 0, Game.screenHeight, 36);
        SpriteUtil.drawRegion(graphics, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 3, Game.screenWidth, Game.screenHeight, 40);
        graphics.setFont(Game.font);
        // The clip keeps the 15 tiled copies inside a 218x55 band.
        graphics.setClip(11, 20, 218, 55);
        for (int i = 0; i < 15; i++)
        {
            graphics.drawImage(titleImages[2], i * titleImages[2].getWidth(), 20, 0);
        }
        // The clip must go back to full screen, or everything drawn after is cut to the band.
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.drawImage(titleImages[1], Game.screenWidth / 2, 29, 17);
        for (int i = 0; i < 4; i++)
        {
            if (i == levelCursor)
            {
                graphics.drawImage(menuButtonImages[1], Game.screenWidth / 2, 106 + i * 40, 17);
            }
            else
            {
                graphics.drawImage(menuButtonImages[0], Game.screenWidth / 2, 106 + i * 40, 17);
            }
            if (levelCursor == i)
            {
                // Highlighted labels sit 16 entries after the plain ones, indexed by scroll plus
                // row.
                graphics.drawImage(menuTextImages[levelScroll + i + 16], Game.screenWidth / 2, 113 + i * 40, 17);
            }
            else
            {
                graphics.drawImage(menuTextImages[levelScroll + i], Game.screenWidth / 2, 113 + i * 40, 17);
            }
            // lock icon on entries that are not unlocked yet
            if (i + levelScroll > unlockedLevel)
            {
                graphics.drawImage(titleImages[4], 58, 118 + i * 40, 20);
            }
        }
        // Period of 5 frames: offset 3 for three frames, then 0 for two, so both arrows bob
        // outward.
        if (++arrowTimer % 5 < 3)
        {
            arrowOffset = 3;
        }
        else
        {
            arrowOffset = 0;
        }
        // The up arrow is hidden on the first entry; the down arrow is always drawn.
        if (levelCursor + levelScroll > 0)
        {
            graphics.drawImage(titleImages[3], 112, 87 - arrowOffset, 0);
        }
        // Transform 3 rotates the arrow image by 180 degrees to point it the other way.
        graphics.drawRegion(titleImages[3], 0, 0, titleImages[3].getWidth(), titleImages[3].getHeight(), 3, 112, 270 + arrowOffset, 0);
    }

    private void drawUnitsAtCursor(Graphics graphics)
    {
        // Enemies are matched without a dead check; a living player unit on the same tile draws
        // its HUD last, on top.
        for (int i = 0; i < Game.enemyUnits.length; i++)
        {
            if (Game.enemyUnits[i].tileX == cursorX && Game.enemyUnits[i].tileY == cursorY)
            {
                drawHud(graphics, Game.enemyUnits[i]);
                graphics.drawImage(hudImages[4], 0, Game.screenHeight, 36);
            }
        }
        for (int i = 0; i < Game.playerUnits.length; i++)
        {
            if (!Game.playerUnits[i].dead && Game.playerUnits[i].tileX == cursorX && Game.playerUnits[i].tileY == cursorY)
            {
                drawHud(graphics, Game.playerUnits[i]);
                graphics.drawImage(hudImages[4], 0, Game.screenHeight, 36);
            }
        }
    }

    private void drawConfirmMenu(Graphics graphics)
    {
        // Centres a 108x124 panel. On a 240x320 screen, (240 - 108) >> 1 = 66 and (320 - 124) >> 1
        // = 98.
        panelX = Game.screenWidth - 108 >> 1;
        panelY = Game.screenHeight - 124 >> 1;
        graphics.drawImage(pauseMenuImages[9], panelX + 1, panelY + 2, 0);
        // Left cap at -8, three 24-pixel middle pieces, then the mirrored cap at +88.
        graphics.drawImage(pauseMenuImages[10], panelX - 8, panelY, 0);
        graphics.drawImage(pauseMenuImages[0], panelX + 16, panelY, 0);
        graphics.drawImage(pauseMenuImages[0], panelX + 40, panelY, 0);
        graphics.drawImage(pauseMenuImages[0], panelX + 64, panelY, 0);
        GraphicsUtil.drawImageRegion(graphics, pauseMenuImages[10], 0, 0, pauseMenuImages[10].getWidth(), pauseMenuImages[10].getHeight(), 2, panelX + 88, panelY, 0);
        // entry 3 is the sound toggle, drawn according to the current sound setting
        for (int i = 2; i < 5; i++)
        {
            // Rows i = 2..4 match selection 1..3, at y offsets 15, 35 and 55. A highlighted row
            // uses image i + 4, or 7 and 12 for the sound row.
            if (i != selection + 1)
            {
                if (i != 3)
                {
                    graphics.drawImage(pauseMenuImages[i], panelX + 26, panelY - 25 + i * 20, 0);
                }
                else if (sound.volume == 0)
                {
                    graphics.drawImage(pauseMenuImages[3], panelX + 26, panelY - 25 + i * 20, 0);
                }
                else
                {
                    graphics.drawImage(pauseMenuImages[11], panelX + 26, panelY - 25 + i * 20, 0);
                }
            }
            else if (i != 3)
            {
                graphics.drawImage(pauseMenuImages[i + 4], panelX + 26, panelY - 25 + i * 20, 0);
            }
            else if (sound.volume == 0)
            {
                graphics.drawImage(pauseMenuImages[7], panelX + 26, panelY - 25 + i * 20, 0);
            }
            else
            {
                graphics.drawImage(pauseMenuImages[12], panelX + 26, panelY - 25 + i * 20, 0);
            }
        }
        if (confirmExit)
        {
            // Precedence makes the width (60 + screenWidth) >> 1, so 150 on a 240-wide screen.
            GraphicsUtil.drawFrame(graphics, Game.screenWidth / 4 - 15, Game.screenHeight >> 1, 60 + Game.screenWidth >> 1, 50, boxStyle.cornerImageA, boxStyle.bodyImage, boxStyle.cornerImageB, 1, 1, 1, 1);
            graphics.setColor(0);
            GraphicsUtil.drawText(graphics, "\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", Game.screenWidth >> 1, Game.screenHeight / 2 + 13, 17);
            // Anchors 36 and 40 put the two answers in the bottom-left and bottom-right corners.
            GraphicsUtil.drawText(graphics, "\u662f", 0, Game.screenHeight, 36);
            GraphicsUtil.drawText(graphics, "\u5426", Game.screenWidth, Game.screenHeight, 40);
        }
    }

    private void drawHelp(Graphics graphics)
    {
        // State 9 gets a plain filled background with no tiles and no blinking arrow.
        if (gameState != 9)
        {
            for (int i = 0; i < 12; i++)
            {
                graphics.drawImage(backgroundTiles[0], 0 + i * backgroundTiles[0].getWidth(), 0, 0);
                for (int j = 0; j < 12; j++)
                {
                    graphics.drawImage(backgroundTiles[1], 0 + i * backgroundTiles[1].getWidth(), backgroundTiles[0].getHeight() + j * backgroundTiles[1].getHeight(), 0);
                }
            }
            // The arrow is drawn on frames 0..2 and skipped on the reset frame, which makes it
            // blink.
            if (blinkFrame < 3)
            {
                graphics.drawImage(backgroundTiles[10], Game.screenWidth >> 1, Game.screenHeight - 30 + blinkFrame, 3);
                blinkFrame++;
            }
            else
            {
                blinkFrame = 0;
            }
        }
        else
        {
            graphics.setColor(10984279);
            graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        }
        graphics.setFont(Game.font);
        graphics.setColor(0);
        GraphicsUtil.drawText(graphics, "\u6e38\u620f\u5e2e\u52a9", Game.screenWidth >> 1, 10, 17);
        // twelve lines per help page
        for (int i = helpPage * 12; i < helpPage * 12 + 12; i++)
        {
            // The bound check covers a short last page: with 30 lines, page 2 shows 24..29.
            if (i < helpLines.length)
            {
                GraphicsUtil.drawText(graphics, helpLines[i], helpTextX, 50 + (i - helpPage * 12) * 20, 0);
            }
        }
        GraphicsUtil.drawText(graphics, "\u8fd4\u56de", Game.screenWidth, Game.screenHeight, 40);
    }

    private void drawOptions(Graphics graphics)
    {
        for (int i = 0; i < 12; i++)
        {
            graphics.drawImage(backgroundTiles[0], 0 + i * backgroundTiles[0].getWidth(), 0, 0);
            for (int j = 0; j < 12; j++)
            {
                graphics.drawImage(backgroundTiles[1], 0 + i * backgroundTiles[1].getWidth(), backgroundTiles[0].getHeight() + j * backgroundTiles[1].getHeight(), 0);
            }
        }
        graphics.setFont(Game.font);
        graphics.setColor(0);
        GraphicsUtil.drawText(graphics, "\u6e38\u620f\u8bbe\u7f6e", Game.screenWidth >> 1, 10, 17);
        if (sound.volume == 0)
        {
            GraphicsUtil.drawText(graphics, "\u58f0\u97f3  \u5173", Game.screenWidth >> 1, 100, 33);
        }
        else
        {
            GraphicsUtil.drawText(graphics, "\u58f0\u97f3  \u5f00", Game.screenWidth >> 1, 100, 33);
        }
        GraphicsUtil.drawText(graphics, "\u8fd4\u56de", Game.screenWidth, Game.screenHeight, 40);
    }
}
