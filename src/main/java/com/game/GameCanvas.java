package com.game;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas that draws every screen by switching on gameState. A separate thread started
 * in the constructor runs the loop.
 */
public final class GameCanvas extends Canvas implements Runnable {

  private GameMIDlet midlet;
  private static int gameState;
  private SoftKeyMapper mainPanel;
  public static byte phase;
  private boolean running;
  private short cursorX;
  private short cursorY;
  private Unit selectedUnit;
  public Unit enemyUnit;
  public static boolean paused;
  public Vector attackMarks;
  public Vector attackRange;
  public static Vector movePath;
  public static Vector activeEffects;
  private byte menuItemCount;
  private Image cursorImage3;
  private MonsterAi controller;
  private static GameAssets battleManager;
  private boolean attackPreview;
  private boolean dirty;
  private DialogBox gameMenu;
  private Image baiIcon;
  private Image bannerImage;
  private Image hudMarker;
  private Image cursorImage;
  public static MusicPlayer menu;
  private EventScript battle;
  private boolean exitRequested;
  private int exitCode;
  private int scrollX;
  private int scrollY;
  public static byte chapter;
  public static boolean needRedraw;
  private Image background;
  private Image[] fontIcons;
  private Image[] actionButtons;
  private Image[] buttonFrames;
  private Image[] actionIcons;
  private Image[] effectFrames;
  private Image[] extraFrames;
  private Image[] miscFrames;
  private Image barImage;
  private Image digitsB;
  private Image badgeImage;
  private Image[] arrowImages;
  private Image[] bannerFrames;
  private Image[] menuImages;
  private Image[] backImages;
  private Image panelImage;
  private Image coverImage;
  private Image[] panelImages;
  private Image cursorImage2;
  private Image bannerImage2;
  private Image[] menuImages2;
  private Image[] glowFrames;
  private Image hpImage;
  private String[] mainMenuItems;
  private String[] helpTexts;
  private String[] chapterNames;
  private String helpText;
  private String aboutText;
  private SoundManager loader;
  private static byte gameIndex = -1;
  private byte subState;
  private boolean actionDone;
  private int counterA;
  private int lastKey2 = 9999;
  public static int lastKey3 = 0;
  private byte cursorTick = 0;
  private byte loadStep;
  private static int cursorRow = 0;
  private static int cursorCol = 0;
  private String[] commandNames;
  private String[] battleCommands;
  private String[] helpItems;
  private byte animStep;
  private byte animFrame;
  private byte barracksStep;
  private byte resetStep;
  private byte animFrame2;
  private String[] labels;
  private Image armyImage;
  private Image cornerLeftImage;
  private Image backImage;
  private Image sideImage;
  private int panelX;
  private int panelY;
  private byte actionMode = 0;
  private int actionCount;
  private static byte lastKey;
  private int helpTextX = 0;
  private boolean detailOpen = false;
  private String[] pendingTexts;
  private byte detailCount;
  private Unit detailUnit;
  private byte pendingFlag;
  private String[] battleNames;
  private byte[] bonusTable = {0, 4, 7, 3};
  private int lastWidth = 240;
  private String battleMessage = "";
  private byte actionKind;
  static boolean confirmDialog = true;
  private String[] aboutLines;
  private byte pageCount;
  private boolean inCampaign = false;
  private boolean freeMode = false;
  private byte commandCount;
  private int menuIndex;
  private boolean menuItemAdded = false;
  private boolean buildMode = false;
  private byte buildIndex = 0;
  private Image leftPortrait;
  private Image menuImageB;
  private boolean confirmShown = false;
  private boolean confirmVisible = false;
  private int firstVisible;
  private int pageOffset;
  private int savedState;
  private byte endingKind = 0;
  private boolean attackMode = false;
  private int frameCounter;
  private byte terrainCost;
  private byte returnState;
  public static byte[][] costMap;
  private Unit movingUnit;
  private int spriteCount;
  private Unit[] allUnits;
  private int sortIndex;
  private int sortOuter;
  private Unit attacker;
  private int attackBase;
  private short attackPower;
  private int defenderBaseDamage;
  private short damageA;
  private short damageA2;
  private short counterDamage;
  private boolean critHit;
  private byte counterHp;
  private int attackTotal;
  private short attackBonus;
  private boolean ambushed = false;
  private int baseStat;
  private static short turnCount = 0;
  private static short goldB = -1;
  private static byte goldKind = -1;
  private boolean buildFlag;
  private boolean moveFlag;
  private boolean actionPending;
  private short moveX;
  private short moveY;
  private byte moveKind;
  private short actionX;
  private short actionY;
  private byte actionParam;
  private byte pathCost;
  private static boolean hasSelection = false;
  private boolean actionRunning;
  private boolean actionDone2;
  private static byte cursorMode = -1;
  private static byte cursorKind;
  private static boolean cursorActive = false;
  private byte cursorStep;
  private boolean cameraMoving = false;
  private int cameraMinX;
  private int cameraMinY;
  private int actionX2;
  private int actionY2;
  private int actionParam2;
  private int cameraStartX;
  private int cameraStartY;
  public static boolean debugMode = false;
  private Image[] addImages;
  private String[] difficultyNames = {"剧情模式", "自由模式"};
  private Image[] terrainPanelImages;
  private String modeName;
  private int balanceA;
  private int balanceB;
  private boolean exiting = false;
  private byte exitKind;
  private byte exitChoice;
  private Image[] exitImages;
  /**
   * Its 20 slots match the one-per-paint decoding limit in paint.
   */
  private static String[] stringTable = new String[20];
  private static byte[] data = new byte[3102];
  private int pInit = 0;

  static {
    String s = "";
    // The resource is read straight into data with a single read. Any exception, including the one
    // from a null stream when the resource is absent, is ignored.
    byte[] tempBuffer = new byte[data.length];
    try {
      InputStream is = s.getClass().getResourceAsStream("/_bb");
      is.read(data);
      is.close();
    } catch (Exception e) {
    }
  }

  private int frameCap;
  private long endTime;
  private static long elapsed;
  private static MIDlet launcher;
  private Image loadingImage;
  private byte loadingKind = 2;
  private final byte[] rc4State = new byte[256];
  private int cipherI;
  private int cipherJ;
  private int digestA;
  private int digestB;
  private int digestC;
  private int digestD;
  private int digestE;
  private long byteCount;
  private int bufferLength;
  private byte[] digestBuffer;
  private int[] digestSchedule;
  private static int licenseLevel = 0;
  private static int tableKey0 = 19526;
  private static long tableKey1 = -106482985L;
  private static int tableKey2 = -126653169;
  private static long tableKey3 = 1333439271L;
  private static int tableKey4 = 1319798952;
  private static long tableKey5 = 425115119L;
  private static int tableKey6 = 425115119;
  private static long tableKey7 = 299178279L;
  private static int tableKey8 = 183730398;
  private static long tableKey9 = 2041162680L;
  private static int tableKey10 = -126653169;
  private static long tableKey11 = 3170757L;
  private static int tableKey12 = -598366446;
  private static long tableKey13 = 19546L;
  private static int tableKey14 = 1788025160;
  private static long tableKey15 = -1597112596L;
  private static int tableKey16 = -1634563036;
  private static long tableKey17 = -93731927L;
  private static int tableKey18 = 3172581;
  private static long tableKey19 = 1319798952L;

  public GameCanvas(GameMIDlet midlet) {
    super();
    this.midlet = midlet;
    setFullScreenMode(true);
    mainPanel = new SoftKeyMapper();
    background = GraphicsUtil.loadImage("/sp.png");
    needRedraw = true;
    // The canvas starts on the loading screen, state 3 with sub-state 0.
    gameState = 3;
    subState = 0;
    phase = 0;
    chapter = 0;
    EventScript.paused = false;
    EventScript.ready = true;
    loader = new SoundManager(midlet, this);
    // The sound loader runs on this thread and finishes before the loop thread starts. The loop
    // therefore never sees it half set up.
    loader.run();
    running = true;
    new Thread(this).start();
  }

  protected final void paint(Graphics g) {
    // Until licenseLevel reaches 1, paint shows only the black loading screen. It returns before
    // the translate, so there is nothing to undo.
    if (licenseLevel < 1) {
      // Decodes one string table entry per frame until the table is ready.
      if (pInit < 20) {
        // Each entry goes through decodeString once, one per paint. pInit only ever increases, so
        // no entry is decoded twice.
        stringTable[pInit] = decodeString(stringTable[pInit]);
        pInit++;
      }
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setColor(16777215);
      if (loadingImage != null) {
        g.drawImage(loadingImage, getWidth() / 2, getHeight() / 2, 3);
      }
      return;
    }
    // This shift must be undone by the matching translate at the end of paint. Otherwise the
    // origin would drift by the scroll offset on every frame.
    g.translate(scrollX, scrollY);
    if (exiting) {
      g.setColor(0);
      g.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
      g.setColor(16777215);
      // Anchor 33 is HCENTER | BOTTOM, 36 is LEFT | BOTTOM, 40 is RIGHT | BOTTOM, 17 is HCENTER |
      // TOP and 3 is HCENTER | VCENTER.
      g.drawString("GAMESHARE.EXAMPLE分享", GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 33);
    } else {
      switch (gameState) {
        case 0:
          g.setColor(0);
          g.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
          g.setColor(16777215);
          g.drawString("是否开启音乐？", GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 33);
          // The yes and no labels sit in the bottom-left and bottom-right corners.
          g.drawString("是", 0, GameAssets.screenHeight, 36);
          g.drawString("否", GameAssets.screenWidth, GameAssets.screenHeight, 40);
          break;
        case 1:
          g.setColor(16777215);
          g.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
          g.drawImage(background, GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 3);
          break;
        case 2:
          // While confirmDialog is set, the music prompt replaces the cover screen.
          if (confirmDialog) {
            g.setColor(0);
            g.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
            g.setFont(GameAssets.smallFont);
            g.setColor(255, 255, 0);
            g.drawString("是否开启音乐?", GameAssets.screenWidth / 2, GameAssets.screenHeight / 2, 17);
            g.drawString("是", 0, GameAssets.screenHeight, 36);
            g.drawString("否", GameAssets.screenWidth, GameAssets.screenHeight, 40);
            break;
          } else {
            g.setColor(0);
            g.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
            g.drawImage(coverImage, 0, 0, 0);
            if (cursorTick >= 100) {
              // Minus binds tighter than shift, so this is (screenWidth - 100) >> 1, which centres
              // the 100 px bar; on a 240 px screen it starts at x = 70.
              drawLoadingBar(g, GameAssets.screenWidth - 100 >> 1, GameAssets.screenHeight - 44, 100);
              g.drawImage(menuImages2[menuIndex], GameAssets.screenWidth >> 1, GameAssets.screenHeight - 35, 17);
            } else {
              // The bar grows by 20 per paint and reaches the 100 cap after five paints, which
              // stays inside byte range. Only then is the menu image drawn. At 40 on a 240 px
              // screen the bar starts at (240 - 40) >> 1 = 100.
              cursorTick += 20;
              drawLoadingBar(g, GameAssets.screenWidth - cursorTick >> 1, GameAssets.screenHeight - 44, cursorTick);
            }
            break;
          }
            case 3:
          switch (subState) {
            case 0:
              g.setColor(0);
              g.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
              g.setColor(16777215);
              g.drawString(String.valueOf(loadStep) + "%", GameAssets.screenWidth >> 1, GameAssets.screenHeight - 30, 17);
              break;
            case 1:
            case 2:
              g.setColor(0);
              g.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
              // The marker moves 2 px per load step, so step 50 sits at x = 100. Every tenth step
              // swaps to the other icon.
              if (loadStep % 10 == 0) {
                g.drawImage(fontIcons[2], loadStep << 1, GameAssets.screenHeight - 5, 36);
              } else {
                g.drawImage(fontIcons[3], loadStep << 1, GameAssets.screenHeight - 5, 36);
              }
              // The two border pieces are tiled with a 10 px overlap. The extra pair covers the
              // right edge: with two 40 px pieces the stride is 70, so 240 / 70 + 1 = 4 pairs span
              // 280 px.
              for (int vx = 0; vx < GameAssets.screenWidth / (fontIcons[0].getWidth() + fontIcons[1].getWidth() - 10) + 1; vx++) {
                g.drawImage(fontIcons[0], 0 + vx * (fontIcons[0].getWidth() + fontIcons[1].getWidth() - 10), GameAssets.screenHeight, 36);
                g.drawImage(fontIcons[1], fontIcons[0].getWidth() - 10 + vx * (fontIcons[0].getWidth() + fontIcons[1].getWidth() - 10), GameAssets.screenHeight, 36);
              }
              break;
            default:
              break;
          }
          break;
        case 4:
          drawMainMenu(g);
          break;
        case 5:
          // Map view
          GameAssets.camera.draw(g);

          for (int i = 0; i < activeEffects.size(); i++) {
            ItemData et = (ItemData) activeEffects.elementAt(i);
            if (et.active) {
              // kind is 1-based, so effect kind 1 uses effectSprites[0] and a kind of 0 would be
              // out of range. With 16 px tiles, column 3 and viewX 0, the centre is at x = 56.
              GameAssets.effectSprites[et.kind - 1].draw(g, et.col * GameAssets.tileSize
                + GameAssets.tileSize / 2 - GameAssets.camera.viewX, et.row * GameAssets.tileSize
                + GameAssets.tileSize / 2 - GameAssets.camera.viewY);
              // Effects of the same kind share one sprite, so it advances once for every active
              // effect of that kind in each paint.
              GameAssets.effectSprites[et.kind - 1].nextFrame();
            }
          }
          if (GameAssets.isNewGame) {
            for (int i = 0; i < activeEffects.size(); i++) {
              if (!((ItemData) activeEffects.elementAt(i)).active) {
                GameAssets.attackSprite.draw(g, ((ItemData) activeEffects.elementAt(i)).col * GameAssets.tileSize
                  + GameAssets.tileSize / 2 - GameAssets.camera.viewX, ((ItemData) activeEffects.elementAt(i)).row * GameAssets.tileSize
                  + GameAssets.tileSize / 2 - GameAssets.camera.viewY);
              }
            }
            // The shared attack sprite advances once per paint, however many inactive effects it
            // was drawn for.
            GameAssets.attackSprite.nextFrame();
          }
          if (phase == 2 || hasSelection) {
            drawCursorRange(g);
          }


          if (phase == 8) {
            switch (actionKind) {
              case 1: {
                controller.draw(g, this);
                break;
              }
              default:
                break;
            }
          }
          drawUnits(g);
          g.setColor(0);

          switch (phase) {
            case 0:
              // The turn banner shows for 20 paints: ten with the turn number, then ten with a
              // second icon. It then resets barracksStep and clears needRedraw. Steps only count
              // while the event script is ready and not paused.
              if (needRedraw) {
                if (!EventScript.paused && EventScript.ready) {
                  if (barracksStep < 10) {
                    g.setFont(GameAssets.smallFont);
                    GraphicsUtil.drawFrame(g, 0, GameAssets.screenHeight >> 1, GameAssets.screenWidth, 50, gameMenu.frameFill, gameMenu.frameBorder, gameMenu.frameEdge, 1, 1, 1, 1);
                    g.drawImage(actionIcons[2], GameAssets.screenWidth / 2 - 15, GameAssets.screenHeight / 2 + 17, 17);
                    GraphicsUtil.drawNumber(g, turnCount, GameAssets.screenWidth / 2 + 35, GameAssets.screenHeight / 2 + 18, badgeImage, 11, 13, 17);
                    barracksStep++;
                  } else if (barracksStep < 20 && barracksStep >= 10) {
                    g.setFont(GameAssets.smallFont);
                    GraphicsUtil.drawFrame(g, 0, GameAssets.screenHeight >> 1, GameAssets.screenWidth, 50, gameMenu.frameFill, gameMenu.frameBorder, gameMenu.frameEdge, 1, 1, 1, 1);
                    g.drawImage(actionIcons[0], GameAssets.screenWidth >> 1, GameAssets.screenHeight / 2 + 17, 17);
                    barracksStep++;
                  } else {
                    barracksStep = 0;
                    needRedraw = false;
                  }
                }
                // While the banner is pending, territory, cursor and turn info are not drawn.
                break;
              } else {
                drawTerritory(g);
                drawCursor(g);
                drawTurnInfo(g);
              }
              break;
            case 1:
              drawUnitInfo(g);
              break;
            case 2:
              drawCursor(g);
              if (modeName != null) {
                // With x = 0 and y = 170, the terrain icon lands at (188, 4) and the other parts
                // sit at fixed offsets below it.
                int x = 0, y = 170;
                g.drawImage(terrainPanelImages[1], 170, 0, 0);

                // Tile types 1–6 map to actionButtons 11–16, and types 13 and 14 map to 17 and 18.
                // Any other type draws no terrain icon.
                switch (GameAssets.camera.tileTypeAt(cursorCol, cursorRow)) {
                  case 1:
                    g.drawImage(actionButtons[11], x + y + 18, y - 166, 0);
                    break;
                  case 2:
                    g.drawImage(actionButtons[12], x + y + 18, y - 166, 0);
                    break;
                  case 3:
                    g.drawImage(actionButtons[13], x + y + 18, y - 166, 0);
                    break;
                  case 4:
                    g.drawImage(actionButtons[14], x + y + 18, y - 166, 0);
                    break;
                  case 5:
                    g.drawImage(actionButtons[15], x + y + 18, y - 166, 0);
                    break;
                  case 6:
                    g.drawImage(actionButtons[16], x + y + 18, y - 166, 0);
                    break;
                  case 13:
                    g.drawImage(actionButtons[17], x + y + 18, y - 166, 0);
                    break;
                  case 14:
                    g.drawImage(actionButtons[18], x + y + 18, y - 166, 0);
                    break;
                }

                g.drawImage(buttonFrames[4], x + 4 + y, y - 148, 0);
                g.drawImage(buttonFrames[5], x + 37 + y, y - 148, 0);

                // The up arrow wins when either balance is positive, even if the other is
                // negative.
                if (balanceA > 0 || balanceB > 0) {
                  g.drawImage(arrowImages[0], x + 26 + y, y - 128, 0);

                } else if (balanceA < 0 || balanceB < 0) {
                  g.drawImage(arrowImages[1], x + 26 + y, y - 128, 0);

                }
                // A negative value is drawn as its magnitude in the digitsB digits, so the image
                // set alone carries the sign.
                if (balanceA < 0) {
                  GraphicsUtil.drawNumber(g, -balanceA, x + 4 + y, y - 135, digitsB, 6, 7, 36);

                } else {
                  GraphicsUtil.drawNumber(g, balanceA, x + 4 + y, y - 135, barImage, 6, 7, 36);

                }
                if (balanceB < 0) {

                  GraphicsUtil.drawNumber(g, -balanceB, x + 40 + y, y - 134, digitsB, 6, 7, 36);

                } else {
                  GraphicsUtil.drawNumber(g, balanceB, x + 40 + y, y - 134, barImage, 6, 7, 36);

                }
                g.drawImage(baiIcon, x + 19 + y, y - 135, 0);
                g.drawImage(baiIcon, x + 54 + y, y - 135, 0);
              }
              drawTerritory(g);
              break;
            case 4:
              drawActionMenu(g);
              break;
            case 5:
              drawTargetCursor(g);
              drawTerritory(g);
              drawCursor(g);
              break;
            case 6:
              drawBattle(g);
              break;
            case 7:
              drawStrategy(g);
              break;
            case 9:
              drawBuildMenu(g);
              break;
            case 10:
              drawEnemyTurn(g);
              break;
            case 12:
              g.setFont(GameAssets.smallFont);
              GraphicsUtil.drawFrame(g, GameAssets.screenWidth / 4, GameAssets.screenHeight >> 1, GameAssets.screenWidth >> 1, 50, gameMenu.frameFill, gameMenu.frameBorder, gameMenu.frameEdge, 1, 1, 1, 1);
              GraphicsUtil.drawText(g, "全军覆没", GameAssets.screenWidth >> 1, GameAssets.screenHeight / 2 + 13, 17);
              break;
          }

          // While a selection is active, cursor input and the move that follows are handled here
          // during painting, not in the game loop.
          if (hasSelection) {
            selectUnit(findUnit((int) pathCost));


            drawTerritory(g);
            drawCursor(g);
            // The unit advances one move step per paint. Selection ends when the unit reports it
            // has stopped moving.
            if (actionRunning) {
              selectedUnit.updateMove();
              if (!selectedUnit.moving) {
                actionRunning = false;
                hasSelection = false;

              }

            }
            // Cursor moves are clamped to the map's columns and rows. lastKey3 is cleared after
            // handling, so one key press moves the cursor once.
            if (!actionRunning) {
              switch (lastKey3) {
                case -3:
                  if (cursorRow > 0) {
                    cursorRow--;

                  } else {
                    cursorRow = 0;
                  }
                  break;
                case -1:
                  if (cursorCol > 0) {
                    cursorCol--;
                  } else {
                    cursorCol = 0;
                  }

                  break;
                case -2:
                  if (cursorCol < GameAssets.camera.getColumns() - 1) {
                    cursorCol++;

                  } else {
                    cursorCol = GameAssets.camera.getColumns() - 1;
                  }
                  break;
                case -4:
                  if (cursorRow < GameAssets.camera.getRows() - 1) {
                    cursorRow++;

                  } else {
                    cursorRow = GameAssets.camera.getRows() - 1;
                  }

                  break;

                // Confirm acts only when the cursor is off the unit's own tile and on a tile
                // listed in attackRange. It stores the unit's starting tile in cursorX and cursorY
                // before building the path.
                case -5:
                  if (cursorCol != selectedUnit.col || cursorRow != selectedUnit.row)
                    for (int i = 0; i < attackRange.size(); i++) {
                      if (((TilePoint) attackRange.elementAt(i)).tileX == cursorCol
                        && ((TilePoint) attackRange.elementAt(i)).tileY == cursorRow
                          ) {
                        cursorX = selectedUnit.col;
                        cursorY = selectedUnit.row;
                        movePath = buildPath(selectedUnit.col, selectedUnit.row, cursorCol, cursorRow);

                        // Entries from an earlier confirm are cleared, so the menu lists only this
                        // destination's options.
                        commandCount = 0;
                        for (int p = 0; p < battleCommands.length; p++) {
                          battleCommands[p] = null;

                        }
                        // Type-3 units get the build command and never the attack or strategy
                        // entries.
                        if (selectedUnit.unitType != 3) {
                          attackMode = false;
                          computeRange(selectedUnit);
                          // Each attack mark is an offset from the unit's own tile. Shifting it by
                          // (cursor - unit) tests it from the destination instead. A unit at (2,2)
                          // moving to (4,3) with mark (1,0) checks tile (5,3).
                          for (int k = 0; k < attackMarks.size(); k++) {
                            TilePoint point = (TilePoint) attackMarks.elementAt(k);
                            for (int j = 0; j < GameAssets.enemies.length; j++) {
                              if (point.tileX + cursorCol - selectedUnit.col == GameAssets.enemies[j].col
                                && point.tileY + cursorRow - selectedUnit.row == GameAssets.enemies[j].row
                                  ) {
                                // The flag keeps one entry per command however many enemies are in
                                // reach. It is reset after each scan so the next scan can add its
                                // own entry. The break below leaves only the enemy loop.
                                if (menuItemAdded == false) {
                                  battleCommands[commandCount] = "进攻";
                                  commandCount++;
                                  menuItemAdded = true;

                                }
                                break;

                              }
                            }
                          }
                          menuItemAdded = false;
                          // The strategy command is offered only at intellect 20 or more. The
                          // range is recomputed with attackMode set before the same
                          // destination-shifted enemy test.
                          if (selectedUnit.intellect >= 20) {
                            attackMode = true;
                            computeRange(selectedUnit);
                            for (int k = 0; k < attackMarks.size(); k++) {
                              TilePoint point = (TilePoint) attackMarks.elementAt(k);

                              for (int j = 0; j < GameAssets.enemies.length; j++) {
                                if (GameAssets.enemies[j].col == point.tileX + cursorCol - selectedUnit.col) {
                                  if (GameAssets.enemies[j].row == point.tileY + cursorRow - selectedUnit.row) {
                                    if (menuItemAdded == false) {
                                      battleCommands[commandCount] = "计策";
                                      commandCount++;
                                      menuItemAdded = true;

                                    }
                                  }
                                }
                              }
                            }
                            menuItemAdded = false;

                          }
                        } else {
                          battleCommands[commandCount] = "建造";
                          commandCount++;

                        }
                        // Hold is always the last entry. Together with attack and strategy this
                        // puts up to three names in battleCommands, which must have room for them.
                        battleCommands[commandCount] = "坚守";
                        commandCount++;
                        // menuItemCount keeps how many entries were filled. commandCount goes back
                        // to zero for the next build of the list.
                        menuItemCount = commandCount;
                        commandCount = 0;
                        // The move starts only after the command list is complete. Setting
                        // actionRunning makes the following paints animate the unit and ignore
                        // cursor keys.
                        startMove(selectedUnit.moveCosts, selectedUnit.col, selectedUnit.row, cursorCol, cursorRow);

                        actionRunning = true;

                        // This leaves the attackRange scan at the first matching tile, so the list
                        // is built once per confirm.
                        break;

                      }
                    }

                  break;

              }
              lastKey3 = 0;
            }
          }
          drawMessages(g);
          break;
        case 6:
          // Exit confirmation dialog
          int whiteColor = 16777215;
          g.setColor(0);
          g.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
          // Choice 0 draws a text prompt, choice 1 an image prompt with its own soft-key images.
          // Any other value leaves the screen black.
          switch (exitChoice) {
            case 0:
              g.setColor(whiteColor);
              g.setFont(GameAssets.smallFont);
              g.drawString("确认退出?", GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 33);
              g.drawImage(exitImages[0], 0, GameAssets.screenHeight, 36);
              g.drawImage(exitImages[1], GameAssets.screenWidth, GameAssets.screenHeight, 40);
              break;
            case 1:
              g.drawImage(exitImages[4], GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 3);
              g.drawImage(exitImages[3], 0, GameAssets.screenHeight, 36);
              g.drawImage(exitImages[2], GameAssets.screenWidth, GameAssets.screenHeight, 40);
              break;
            default:
              break;
          }
          break;
        case 7:
          drawCreditsScreen(g);
          break;
        case 8:
          drawTitleScreen(g);
          break;
        case 9:
          drawHelpScreen(g);
          break;
        case 10:
          drawOptionsScreen(g);
          break;
        case 11:
          drawAboutScreen(g);
          break;
        case 12:
          drawModeScreen(g);
          break;
        default:
          break;
      }

      if (gameMenu != null) {
        gameMenu.draw(g);
      }

      if (moveFlag) {
        // The flash uses moveY as the column and moveX as the row. It is centred in the tile the
        // same way as the effects.
        GameAssets.removeFlashSprite.draw(g, moveY * GameAssets.tileSize
          + GameAssets.tileSize / 2 - GameAssets.camera.viewX, moveX * GameAssets.tileSize
          + GameAssets.tileSize / 2 - GameAssets.camera.viewY);
        GameAssets.removeFlashSprite.nextFrame();
        // On the flash's last frame, actionPending is raised and the frame is rewound to 0, so the
        // next use starts from the beginning.
        if (GameAssets.removeFlashSprite.getFrame() == GameAssets.removeFlashSprite.getFrameCount() - 1) {
          moveFlag = false;
          actionPending = true;
          GameAssets.removeFlashSprite.setFrame(0);
        }
      }

      if (GameAssets.gameOver) {
        // The flash runs red, black, red over three paints, then clears gameOver. It always fills
        // a fixed 240x320 area, and it starts wherever frameCounter happens to be.
        if (GameAssets.frameCounter % 3 == 0) {
          g.setColor(16711680);
          g.fillRect(0, 0, 240, 320);

        } else if (GameAssets.frameCounter % 3 == 1) {
          g.setColor(0);
          g.fillRect(0, 0, 240, 320);

        } else if (GameAssets.frameCounter % 3 == 2) {
          g.setColor(16711680);
          g.fillRect(0, 0, 240, 320);
          GameAssets.gameOver = false;

        }
        GameAssets.frameCounter++;

      }
    }
    g.translate(-scrollX, -scrollY);
  }

}
