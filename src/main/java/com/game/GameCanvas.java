package com.game;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDletStateChangeException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * 定义游戏主界面
 * Full-screen canvas that draws every screen by switching on state, and the menu screens around
 * the battle also on subState. A separate thread started in the constructor runs the loop in
 * run(): it handles event scripts, battle triggers, staged asset loading and the battle phases,
 * and repaints once per tick. The key handlers move play between battle phases by writing phase.
 * The canvas holds the map's cursor, selection and range state: tiles found by computeRange go
 * into attackMarks, and those found by computeReachable into reachableTiles, both as TilePoint
 * entries.
 */
public final class GameCanvas extends Canvas implements Runnable {

  /**
   * Owning MIDlet. The main-menu link entry and both exit pages call platformRequest, destroyApp
   * and notifyDestroyed on it.
   */
  private GameMIDlet midlet;
  /**
   * Screen selector read by paint and keyPressed: 0 music prompt, 1 splash, 2 main menu, 3 staged
   * loading (split by subState), 4 troop setup, 5 battle map, 6 exit confirm, 7 free-mode map
   * select, 8 level select, 9 help, 10 options, 11 about, 12 mode select. It is static, so every
   * instance shares it.
   */
  private static int state;
  static boolean isPaint;
  static int ani_num;
  private SoftKeyMapper softKeys;
  /**
   * Step of the battle flow inside state 5. Key handlers, the loop, paint and script calls all
   * write it, and paint, run() and keyPressed each switch on it, so a value one of them has no
   * case for simply does nothing there.
   */
  public static byte phase;
  private boolean running;
  /**
   * Tile the selected hero stood on before its last confirmed move. The after-move cancel entry
   * puts both the unit and the cursor back on it.
   */
  private short moveStartRow;
  private short moveStartCol;
  /**
   * Hero acting this turn. beginMove and playStrategy assign findUnit's result directly, so after
   * those calls it can be null when the id does not name a living hero.
   */
  private Unit selectedUnit;
  /**
   * Opponent in the current exchange: the target chosen in handleTargetKey, or during the enemy
   * round the enemy that selectEnemy picked for enemyAi to drive.
   */
  public Unit enemyUnit;
  /**
   * True during the enemy round. It flips which side terrainCost treats as blockers, which side
   * computeReachable prunes and which list startMove searches, and it forces computeRange to use
   * troop-type patterns instead of strategy ones.
   */
  public static boolean enemyTurn;
  /**
   * Tiles from the latest computeRange call. Many methods recompute it, including resolveAttack,
   * hasTargetAt and isCellInRange, so its contents only ever describe the unit most recently
   * passed to computeRange.
   */
  public Vector attackMarks;
  public Vector reachableTiles;
  /**
   * Tiles of the latest planned move, from the mover's tile to its destination. computeDamage
   * reads its size for the cavalry charge bonus, so it keeps influencing combat after the move it
   * came from.
   */
  public static Vector movePath;
  /**
   * ItemData entries for built traps. loadLevel empties it, handleTargetKey appends new ones as
   * inactive, and updateEnemyTurn activates them all when the enemy round ends.
   */
  public static Vector traps;
  /**
   * Number of filled entries in commandNames or afterMoveCommands. The menu keys wrap menuIndex
   * within 0 to menuItemCount - 1, and the draw loops stop here.
   */
  private byte menuItemCount;
  private Image cursorImage;
  private MonsterAi enemyAi;
  private static GameAssets assets;
  /**
   * Set when a strategy command is chosen. drawBattle and handleTargetKey take their strategy
   * branches while it is true, and the final battle step or a cancel clears it.
   */
  private boolean strategyAttack;
  private boolean dirty;
  private DialogBox dialog;
  private Image percentIcon;
  private Image tenThousandIcon;
  private Image arrowImage;
  private Image setupTitle;
  public static MusicPlayer music;
  /**
   * Event interpreter, created at loading step 85 of subState 0. run() drives it each tick while a
   * script is active, and the turn, victory, watch and tile triggers jump it with readJump.
   */
  private EventScript script;
  /**
   * Screen shake state. run() recomputes shakeX and shakeY every tick while shaking is set, and
   * paint translates the whole frame by them.
   */
  private boolean shaking;
  private int shakeTicks;
  private int shakeX;
  private int shakeY;
  /**
   * Current level number. Campaign levels come from the level list, free-mode maps start at 50,
   * and saveGate stores it as the progress byte.
   */
  public static byte chapter;
  /**
   * While true in phase 0, paint shows the two-part turn banner and keyPressed drops map keys
   * until it clears.
   */
  public static boolean turnBanner;
  private Image splashImage;
  private Image[] loadingImages;
  private Image[] commandImages;
  private Image[] battleImages;
  private Image[] hudImages;
  private Image[] nameImages;
  private Image[] buttonImages;
  private Image[] levelLabels;
  private Image digitsA;
  private Image digitsB;
  private Image turnDigits;
  private Image[] arrowImages;
  private Image[] detailImages;
  private Image[] pauseMenuImages;
  private Image[] backImages;
  private Image cornerImage;
  private Image coverImage;
  private Image[] levelImages;
  private Image barCorner;
  private Image barSegment;
  private Image[] mainMenuImages;
  private Image[] trapIcons;
  private Image hpImage;
  private String[] mainMenuItems;
  private String[] mainMenuLabels;
  private String[] chapterNames;
  private String helpText;
  private String aboutText;
  private SoundManager soundManager;
  /**
   * Script jump taken once the enemy list is empty; -1 means none. run() resets it right after
   * firing, so the victory script starts only once.
   */
  private static byte victoryJump = -1;
  /**
   * Sub-step of state 3: 0 loads menu assets, 1 loads battle assets, 2 reloads menu assets after a
   * return to the main menu.
   */
  private byte subState;
  /**
   * Keeps the turn trigger in run() from firing more than once. loadLevel, the loading paths and
   * the enemy-round upkeep in drawBarracks reset it.
   */
  private boolean turnTriggerFired;
  /**
   * Ticks of the loop thread since start. Its parity picks the shake direction.
   */
  private int tickCount;
  /**
   * Key code produced by the last touch press, replayed to keyReleased when the touch ends. 9999
   * means no touch is held.
   */
  private int touchKey = 9999;
  /**
   * Last key code, stored before any dispatch. The scripted move in paint reads it and zeroes it,
   * so each press moves that cursor once.
   */
  public static int lastKey = 0;
  /**
   * Width in pixels of the main-menu bar being drawn. Paint grows it by 20 per frame up to 100,
   * and left or right resets it so the opening replays.
   */
  private byte barLength = 0;
  /**
   * Loading progress in percent, advanced by 5 per tick in state 3. Each multiple of 5 that has a
   * case in run() loads one batch of assets.
   */
  private byte loadStep;
  /**
   * Cursor tile. It is static so the static helpers setCursor and centerView can reach it;
   * cursorCol is the x axis and cursorRow the y axis.
   */
  private static int cursorCol = 0;
  private static int cursorRow = 0;
  private String[] commandNames;
  private String[] afterMoveCommands;
  private String[] trapNames;
  /**
   * Step counter for drawBattle and drawScriptStrategy. Paint advances it, except step 0 to 1 of a
   * normal attack on the player's turn, which waits for a confirm key in handleBattleKey.
   */
  private byte battleStep;
  /**
   * Frame of the portrait slide that opens a strategy. It counts 0 to 26 and then resets for the
   * next cast.
   */
  private byte animFrame;
  /**
   * Shared counter: the splash in state 1 counts ticks with it, and the turn banner and
   * enemy-round banner count paints with it, each resetting it to 0 when done.
   */
  private byte bannerStep;
  /**
   * Column index whose meaning depends on the screen: map category in free-mode map select, and
   * the highlighted hero's troop type in setup.
   */
  private byte menuColumn;
  /**
   * Four-step animation counter 0 to 3 for the menu bar corners, setup arrows and help arrow. Each
   * of those draw calls advances it.
   */
  private byte blinkFrame;
  private String[] troopTypeNames;
  private Image troopTypeImage;
  private Image startButton;
  private Image backButton;
  private Image setupDigits;
  /**
   * Top-left of the centred panel being drawn. drawBattle, drawGameMenu and drawUnitPanel each
   * recompute it before use.
   */
  private int panelX;
  private int panelY;
  /**
   * Vertical bob of the level-select arrows, 3 or 0 pixels, chosen from arrowTimer.
   */
  private byte arrowOffset = 0;
  private int arrowTimer;
  /**
   * Highest level the player may enter, read from the record store by loadMaxGate. Level-select
   * rows above it show a lock and refuse confirm.
   */
  private static byte unlockedLevel;
  private int helpTextX = 0;
  /**
   * True while the unit detail panel covers the map. handleMapKey then routes keys to skill
   * browsing and closing.
   */
  private boolean detailOpen = false;
  private String[] skillTexts;
  /**
   * Number of non-empty skill slots counted during the last drawUnitPanel call. The detail keys
   * wrap menuIndex with it.
   */
  private byte skillCount;
  private Unit detailUnit;
  private byte timerRow;
  private String[] mapNames;
  /**
   * Start index in mapNames of each free-mode category, with a closing entry so entry n+1 minus
   * entry n gives category n's size: 4, 3 and 3 maps. Column 1, row 2 selects map index 4 + 2 = 6
   * and chapter 50 + 6 = 56.
   */
  private byte[] categoryOffsets = {0, 4, 7, 10};
  /**
   * X of the scrolling map description in map select. It moves 4 pixels left per paint and
   * restarts at 240 once the text has fully left the screen.
   */
  private int messageX = 240;
  private String mapDescription = "";
  /**
   * Enemy round step: 0 looks for the next enemy able to act, 1 lets enemyAi drive that enemy
   * until it marks itself busy.
   */
  private byte aiStep;
  /**
   * While true the main-menu state draws the music question instead of the cover, and its keys
   * answer the question.
   */
  static boolean musicPrompt = true;
  private String[] textLines;
  private byte pageCount;
  private boolean inCampaign = false;
  private boolean freeMode = false;
  private byte commandCount;
  /**
   * Highlighted row for whichever menu is open. Many screens share it, so most transitions reset
   * it to 0; the pause menu uses 1 to 3 instead.
   */
  private int menuIndex;
  /**
   * Per-scan flag so each command is added at most once while range marks are scanned against
   * enemies; each scan clears it afterwards.
   */
  private boolean menuItemAdded = false;
  /**
   * True while the trap submenu is open. The menu key handlers then move buildIndex instead of
   * menuIndex.
   */
  private boolean buildMode = false;
  /**
   * Index into trapNames of the highlighted trap. The trap built from it gets kind buildIndex + 1.
   */
  private byte buildIndex = 0;
  private Image heroPortrait;
  private Image enemyPortrait;
  private boolean confirmShown = false;
  private boolean confirmVisible = false;
  /**
   * Level-select window: levelScroll is the first visible level (0 to 12) and levelCursor the
   * highlighted row (0 to 3), so their sum is the level, at most 15.
   */
  private int levelScroll;
  private int levelCursor;
  /**
   * State to return to from setup when back is pressed. Each path into state 4 sets it first.
   */
  private int savedState;
  private byte helpPage = 0;
  /**
   * Makes computeRange use the rank-based strategy patterns instead of the troop-type patterns.
   * computeRange clears it during the enemy round.
   */
  private boolean strategyRange = false;
  private int terrainType;
  private byte terrainCost;
  /**
   * Phase to restore when the phase-11 camera pan reaches its target.
   */
  private byte panReturnPhase;
  /**
   * Remaining movement budget per tile from the last floodCost run, with -1 for tiles not reached.
   * It is sized from the map whenever a map loads, and buildPath walks it.
   */
  public static byte[][] costMap;
  /**
   * Unit whose troop type selects the cost table in terrainCost. computeReachable sets it before
   * flooding.
   */
  private Unit movingUnit;
  private int spriteCount;
  /**
   * Paint-time scratch for drawSortedSprites: allUnits is reallocated on every paint and the sort
   * indices only matter within that call.
   */
  private Unit[] allUnits;
  private int sortIndex;
  private int sortOuter;
  private Unit sortedUnit;
  /**
   * Scratch results of resolveAttack: each side's copied computeDamage output, then the two
   * damages and any status to apply. drawBattle reads them both for the preview and when the
   * strike lands.
   */
  private int attackerPower;
  private short attackerDefense;
  private int defenderPower;
  private short defenderDefense;
  private short attackDamage;
  private short counterDamage;
  private boolean applyStatus;
  private byte statusTurns;
  private int powerTotal;
  private short defenseTotal;
  /**
   * Raised by computeDamage when a cavalry unit's charge bonus applies. resolveAttack reads it to
   * inflict a one-turn status and then clears it.
   */
  private boolean charged = false;
  /**
   * Health figure the power formulas scale from: current hp, or maxHp for units with skill 5.
   */
  private int baseStat;
  /**
   * Turn number for the level, incremented when the enemy-round banner finishes. loadLevel and
   * resetCampaign zero it.
   */
  private static short turnCount = 0;
  /**
   * Turn at which the scripted turn trigger fires, with turnJump as the jump it takes; -1 means
   * unset.
   */
  private static short triggerTurn = -1;
  private static byte turnJump = -1;
  /**
   * Set while a dialog or message opened by showDialog or showMessage is still on screen, so
   * repeated calls do not reopen it.
   */
  private boolean dialogShown;
  /**
   * Effect shared by addUnit and removeUnit: spawnFlash plays the flash at flashRow, flashCol, and
   * paint raises flashDone on its last frame.
   */
  private boolean spawnFlash;
  private boolean flashDone;
  private short flashRow;
  private short flashCol;
  /**
   * Scripted tile trigger: when the hero with id tileTriggerUnit ends an action on this tile,
   * finishUnitTurn jumps the script to tileTriggerJump.
   */
  private byte tileTriggerUnit;
  private short tileTriggerRow;
  private short tileTriggerCol;
  private byte tileTriggerJump;
  /**
   * Scripted move state: scriptUnitId is the hero moved, scriptMove keeps paint handling cursor
   * keys for it, scriptUnitWalking is true while it walks, and scriptMoveStarted lets beginMove
   * tell its first call from later ones.
   */
  private byte scriptUnitId;
  private static boolean scriptMove = false;
  private boolean scriptUnitWalking;
  private boolean scriptMoveStarted;
  /**
   * Scripted watch: once no enemy carries id watchedEnemyId, run() jumps the script to
   * enemyGoneJump and clears watchingEnemy.
   */
  private static byte watchedEnemyId = -1;
  private static byte enemyGoneJump;
  private static boolean watchingEnemy = false;
  /**
   * Phase to return to on cancel from target picking: 1 for the command menu, 4 for the after-move
   * menu. playStrategy also keeps the prior phase here.
   */
  private byte returnPhase;
  /**
   * Camera pan state for followCamera: cameraMoving is true from the first call until arrival,
   * cameraTarget holds the clamped top-left goal, and cameraStart holds the old screen-centre
   * point that resumeCamera pans back to.
   */
  private boolean cameraMoving = false;
  private int cameraTargetX;
  private int cameraTargetY;
  /**
   * Pan goal in pixels and speed per tick for phase 11, filled by updateEnemyTurn.
   */
  private int panX;
  private int panY;
  private int panStep;
  private int cameraStartX;
  private int cameraStartY;
  /**
   * When set, loadLevel sends play to the setup screen with freshly loaded units, and setup's back
   * key is ignored. The pause menu's return entry clears it.
   */
  public static boolean chapterAdvanced = false;
  private Image[] modeImages;
  private String[] modeNames = {"剧情模式", "自由模式"};
  private Image[] terrainPanelImages;
  private String terrainName;
  private int terrainAttack;
  private int terrainDefense;
  /**
   * Set by pause. While true paint shows only a fixed label, and the next key press clears it and
   * calls resume.
   */
  private boolean suspended = false;
  private byte suspendedTrack;
  /**
   * Exit dialog page: 0 asks for confirmation, 1 shows the second page, whose keys exit.
   */
  private byte exitChoice;
  private Image[] exitImages;
  /**
   * Twenty strings filled by loadPayload, each the decimal form of one 4-byte value, then
   * rewritten by decodeString in paint one entry per frame.
   */
  private static String[] stringTable = new String[20];
  /**
   * Bundled resource bytes read by the static initializer. loadPayload replaces it with the
   * decrypted payload and then sets it to null.
   */
  private static byte[] data = new byte[3102];
  /**
   * Index of the next stringTable entry paint will rewrite; it stops at 20.
   */
  private int pInit = 0;

  static {
    // The static initializer fills data from the bundled resource when the class loads; s only
    // supplies a Class to reach getResourceAsStream.
    String s = "";
    byte[] tempBuffer = new byte[data.length];
    try {
      // A single read call stores as many bytes as the stream returns. Any exception, including
      // the one from a null stream when the resource is absent, is swallowed.
      InputStream is = s.getClass().getResourceAsStream("/_bb");
      is.read(data);
      is.close();
    } catch (Exception e) {
    }
  }

  /**
   * Startup timing for the two-argument constructor: each shown tick adds frameCap to the static
   * elapsed until it reaches endTime. With 64 and 2048 that is 32 shown ticks.
   */
  private int frameCap;
  private long endTime;
  private static long elapsed;
  /**
   * MIDlet passed to the two-argument constructor, used for Display lookups, for notifyDestroyed
   * on a failed load and by startGame.
   */
  private static MIDlet launcher;
  private Image loadingImage;
  /**
   * Expected first byte of the bundled blob; decryptPayload rejects any other value.
   */
  private byte loadingKind = 2;
  /**
   * Byte permutation and two indices for the keystream built by initCipher and consumed by
   * transformBytes. The indices persist between calls so successive calls continue one stream.
   */
  private final byte[] rc4State = new byte[256];
  private int cipherI;
  private int cipherJ;
  /**
   * Digest state: five chaining words, the processed length in bits, the partial-block buffer and
   * its fill, and the 80-word schedule. resetDigest sets all of them and finishDigest releases the
   * buffer and schedule.
   */
  private int digestA;
  private int digestB;
  private int digestC;
  private int digestD;
  private int digestE;
  private long byteCount;
  private int bufferLength;
  private byte[] digestBuffer;
  private int[] digestSchedule;
  /**
   * Startup gate, 0 until markStarted runs. While it is below 1, paint shows only the loading
   * image and run() performs only the startup countdown; getTime, getResourceStream and
   * getCurrentDisplayable also withhold their results.
   */
  private static int licenseLevel = 0;
  /**
   * Expected values that verifyTokenSix, verifyTokenSeven and verifyTokenFifteen compare against
   * hashes of stringTable entries.
   */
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

  /**
   * Game canvas constructor. It does not touch licenseLevel, so the loop it starts takes the game
   * branch only if markStarted has already raised that static field.
   */
  public GameCanvas(GameMIDlet midlet) {
    super();
    this.midlet = midlet;
    setFullScreenMode(true);
    softKeys = new SoftKeyMapper();
    // The splash image is loaded here because state 1 draws it before any loading step runs.
    splashImage = GraphicsUtil.loadImage("/sp.png");
    turnBanner = true;
    // Play starts in state 3, subState 0, so the first ticks load the font and menu assets before
    // any menu is drawn.
    state = 3;
    subState = 0;
    phase = 0;
    chapter = 0;
    // The script starts inactive but ready, so run() does no script work until something activates
    // it.
    EventScript.active = false;
    EventScript.ready = true;
    soundManager = new SoundManager(midlet, this);
    // The sound manager runs on this thread and finishes before the loop thread starts. The loop
    // therefore never sees it half set up.
    soundManager.run();
    // running must be true before the thread starts, or run() would find it false and leave the
    // loop at once.
    running = true;
    new Thread(this).start();
  }

  protected final void paint(Graphics g) {
    // Until startup finishes, paint draws only a black screen with the loading image centred and
    // rewrites the string table.
    if (licenseLevel < 1) {
      // Decodes one string table entry per frame until the table is ready.
      if (pInit < 20) {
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
    // Every frame is drawn shifted by the current shake offsets and shifted back at the end, so
    // the offsets never accumulate across frames.
    g.translate(shakeX, shakeY);
    // A suspended game shows only a black screen with a fixed label; state drawing resumes once
    // keyPressed clears suspended.
    if (suspended) {
      g.setColor(0);
      g.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
      g.setColor(16777215);
      g.drawString("GAMESHARE.EXAMPLE分享", GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 33);
    } else {
      switch (state) {
        // State 0 asks whether to play music; its soft keys answer it in keyPressed.
        case 0:
          g.setColor(0);
          g.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
          g.setColor(16777215);
          g.drawString("是否开启音乐？", GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 33);
          g.drawString("是", 0, GameAssets.screenHeight, 36);
          g.drawString("否", GameAssets.screenWidth, GameAssets.screenHeight, 40);
          break;
        // Splash screen, held while run() counts bannerStep up to 25.
        case 1:
          g.setColor(16777215);
          g.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
          g.drawImage(splashImage, GameAssets.screenWidth >> 1, GameAssets.screenHeight >> 1, 3);
          break;
        case 2:
          // While musicPrompt is set, the music prompt replaces the cover screen.
          if (musicPrompt) {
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
            // barLength grows by 20 per paint: 20, 40, 60, 80, 100. The menu entry for menuIndex
            // is drawn only once it reaches 100, so changing the entry replays the opening.
            if (barLength >= 100) {
              drawAnimatedBar(g, GameAssets.screenWidth - 100 >> 1, GameAssets.screenHeight - 44, 100);
              g.drawImage(mainMenuImages[menuIndex], GameAssets.screenWidth >> 1, GameAssets.screenHeight - 35, 17);
            } else {
              barLength += 20;
              drawAnimatedBar(g, GameAssets.screenWidth - barLength >> 1, GameAssets.screenHeight - 44, barLength);
            }
            break;
          }
            case 3:
          switch (subState) {
            // Menu loading shows only the percentage text near the bottom.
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
              // loadStep moves in steps of 5, so it alternates between multiples of 10 and the
              // rest, swapping runner frames 2 and 3 every tick. x is loadStep * 2, so 50 percent
              // puts the runner at x 100.
              if (loadStep % 10 == 0) {
                g.drawImage(loadingImages[2], loadStep << 1, GameAssets.screenHeight - 5, 36);
              } else {
                g.drawImage(loadingImages[3], loadStep << 1, GameAssets.screenHeight - 5, 36);
              }
              // Images 0 and 1 are tiled along the bottom edge as pairs overlapping by 10 pixels.
              // The loop runs one pair more than the screen width divides into, so the last pair
              // covers the right edge.
              for (int vx = 0; vx < GameAssets.screenWidth / (loadingImages[0].getWidth() + loadingImages[1].getWidth() - 10) + 1; vx++) {
                g.drawImage(loadingImages[0], 0 + vx * (loadingImages[0].getWidth() + loadingImages[1].getWidth() - 10), GameAssets.screenHeight, 36);
                g.drawImage(loadingImages[1], loadingImages[0].getWidth() - 10 + vx * (loadingImages[0].getWidth() + loadingImages[1].getWidth() - 10), GameAssets.screenHeight, 36);
              }
              break;
            default:
              break;
          }
          break;
        case 4:
          drawSetup(g);
          break;
        case 5:
          // Map view
          GameAssets.map.paint(g);

          for (int i = 0; i < traps.size(); i++) {
            ItemData trap = (ItemData) traps.elementAt(i);
            if (trap.active) {
              // kind is 1-based, so effect kind 1 uses trapAnims[0] and a kind of 0 would be
              // out of range. With 16 px tiles, column 3 and cameraX 0, the centre is at x = 56.
              GameAssets.trapAnims[trap.kind - 1].draw(g, trap.col * GameAssets.TILE_SIZE
                + GameAssets.TILE_SIZE / 2 - GameAssets.map.cameraX, trap.row * GameAssets.TILE_SIZE
                + GameAssets.TILE_SIZE / 2 - GameAssets.map.cameraY);
              GameAssets.trapAnims[trap.kind - 1].nextFrame();
            }
          }
          if (GameAssets.trapsPending) {
            for (int i = 0; i < traps.size(); i++) {
              if (!((ItemData) traps.elementAt(i)).active) {
                GameAssets.buildAnim.draw(g, ((ItemData) traps.elementAt(i)).col * GameAssets.TILE_SIZE
                  + GameAssets.TILE_SIZE / 2 - GameAssets.map.cameraX, ((ItemData) traps.elementAt(i)).row * GameAssets.TILE_SIZE
                  + GameAssets.TILE_SIZE / 2 - GameAssets.map.cameraY);
              }
            }
            // The shared build sprite advances once per paint, however many inactive traps it was
            // drawn for.
            GameAssets.buildAnim.nextFrame();
          }
          // Reachable tiles are drawn while picking a destination and during a scripted move.
          if (phase == 2 || scriptMove) {
            drawReachable(g);
          }


          // During the enemy round's drive step, enemyAi draws its own overlay beneath the units.
          if (phase == 8) {
            switch (aiStep) {
              case 1: {
                enemyAi.render(g, this);
                break;
              }
              default:
                break;
            }
          }
          // Units come after tiles, traps and range marks so they sit on top of them.
          drawSortedSprites(g);
          g.setColor(0);

          // Phase overlays come after the units so menus and panels cover them.
          switch (phase) {
            case 0:
              // The turn banner shows for 20 paints: ten with the turn number, then ten with a
              // second icon. It then resets bannerStep and clears turnBanner. Steps only count
              // while the event script is ready and not active.
              if (turnBanner) {
                if (!EventScript.active && EventScript.ready) {
                  if (bannerStep < 10) {
                    g.setFont(GameAssets.smallFont);
                    GraphicsUtil.drawFrame(g, 0, GameAssets.screenHeight >> 1, GameAssets.screenWidth, 50, dialog.cornerImageA, dialog.bodyImage, dialog.cornerImageB, 1, 1, 1, 1);
                    g.drawImage(hudImages[2], GameAssets.screenWidth / 2 - 15, GameAssets.screenHeight / 2 + 17, 17);
                    GraphicsUtil.drawNumber(g, turnCount, GameAssets.screenWidth / 2 + 35, GameAssets.screenHeight / 2 + 18, turnDigits, 11, 13, 17);
                    bannerStep++;
                  } else if (bannerStep < 20 && bannerStep >= 10) {
                    g.setFont(GameAssets.smallFont);
                    GraphicsUtil.drawFrame(g, 0, GameAssets.screenHeight >> 1, GameAssets.screenWidth, 50, dialog.cornerImageA, dialog.bodyImage, dialog.cornerImageB, 1, 1, 1, 1);
                    g.drawImage(hudImages[0], GameAssets.screenWidth >> 1, GameAssets.screenHeight / 2 + 17, 17);
                    bannerStep++;
                  } else {
                    bannerStep = 0;
                    turnBanner = false;
                  }
                }
                break;
              } else {
                // With the banner done, phase 0 shows the HUD for a unit under the cursor, the
                // cursor itself and the revive countdowns.
                drawUnitsAtCursor(g);
                drawPlayerMarker(g);
                drawRecoveryTimers(g);
              }
              break;
            case 1:
              drawCommandMenu(g);
              break;
            case 2:
              drawPlayerMarker(g);
              // terrainName stays null until a cursor move in handleMoveKey sets it, and confirm,
              // cancel and terrain 5 or 6 clear it, which hides the panel. With x 0 and y 170 the
              // icons land at x 188 and y 4.
              if (terrainName != null) {
                int x = 0, y = 170;
                g.drawImage(terrainPanelImages[1], 170, 0, 0);

                // Tile types 1–6 map to commandImages 11–16, and types 13 and 14 map to 17 and 18.
                // Any other type draws no terrain icon.
                switch (GameAssets.map.terrainAt(cursorRow, cursorCol)) {
                  case 1:
                    g.drawImage(commandImages[11], x + y + 18, y - 166, 0);
                    break;
                  case 2:
                    g.drawImage(commandImages[12], x + y + 18, y - 166, 0);
                    break;
                  case 3:
                    g.drawImage(commandImages[13], x + y + 18, y - 166, 0);
                    break;
                  case 4:
                    g.drawImage(commandImages[14], x + y + 18, y - 166, 0);
                    break;
                  case 5:
                    g.drawImage(commandImages[15], x + y + 18, y - 166, 0);
                    break;
                  case 6:
                    g.drawImage(commandImages[16], x + y + 18, y - 166, 0);
                    break;
                  case 13:
                    g.drawImage(commandImages[17], x + y + 18, y - 166, 0);
                    break;
                  case 14:
                    g.drawImage(commandImages[18], x + y + 18, y - 166, 0);
                    break;
                }

                g.drawImage(battleImages[4], x + 4 + y, y - 148, 0);
                g.drawImage(battleImages[5], x + 37 + y, y - 148, 0);

                // The up arrow wins whenever either offset is positive, so a mixed +30 and -20
                // still shows up; the down arrow needs a negative value with no positive one.
                if (terrainAttack > 0 || terrainDefense > 0) {
                  g.drawImage(arrowImages[0], x + 26 + y, y - 128, 0);

                } else if (terrainAttack < 0 || terrainDefense < 0) {
                  g.drawImage(arrowImages[1], x + 26 + y, y - 128, 0);

                }
                // Negative offsets are drawn as their magnitude in digitsB and the rest in
                // digitsA, so the glyph set carries the sign: -50 shows 50 in digitsB.
                if (terrainAttack < 0) {
                  GraphicsUtil.drawNumber(g, -terrainAttack, x + 4 + y, y - 135, digitsB, 6, 7, 36);

                } else {
                  GraphicsUtil.drawNumber(g, terrainAttack, x + 4 + y, y - 135, digitsA, 6, 7, 36);

                }
                if (terrainDefense < 0) {

                  GraphicsUtil.drawNumber(g, -terrainDefense, x + 40 + y, y - 134, digitsB, 6, 7, 36);

                } else {
                  GraphicsUtil.drawNumber(g, terrainDefense, x + 40 + y, y - 134, digitsA, 6, 7, 36);

                }
                g.drawImage(percentIcon, x + 19 + y, y - 135, 0);
                g.drawImage(percentIcon, x + 54 + y, y - 135, 0);
              }
              drawUnitsAtCursor(g);
              break;
            case 4:
              drawAfterMoveMenu(g);
              break;
            case 5:
              // Target picking shows the marks from the last computeRange call, which the command
              // handlers make just before entering phase 5.
              drawTargetTiles(g);
              drawUnitsAtCursor(g);
              drawPlayerMarker(g);
              break;
            case 6:
              // drawBattle also advances battleStep and can change phase, so the battle runs at
              // paint rate rather than loop rate.
              drawBattle(g);
              break;
            case 7:
              // In phase 7 the loop runs finishUnitTurn; here drawBarracks does the enemy-round
              // upkeep once enemyTurn has been set.
              drawBarracks(g);
              break;
            case 9:
              drawGameMenu(g);
              break;
            case 10:
              drawScriptStrategy(g);
              break;
            case 12:
              // Phase 12 is the defeat banner; any key in this phase goes back to the main menu.
              g.setFont(GameAssets.smallFont);
              GraphicsUtil.drawFrame(g, GameAssets.screenWidth / 4, GameAssets.screenHeight >> 1, GameAssets.screenWidth >> 1, 50, dialog.cornerImageA, dialog.bodyImage, dialog.cornerImageB, 1, 1, 1, 1);
              GraphicsUtil.drawText(g, "全军覆没", GameAssets.screenWidth >> 1, GameAssets.screenHeight / 2 + 13, 17);
              break;
          }

          // While a scripted move runs, cursor input and the move that follows are handled here
          // during painting, not in the game loop.
          if (scriptMove) {
            // selectUnit runs on every paint of the scripted move, so selectedUnit keeps pointing
            // at the scripted hero while it lives.
            selectUnit(scriptUnitId);


            drawUnitsAtCursor(g);
            drawPlayerMarker(g);
            if (scriptUnitWalking) {
              // Each paint steps the walk once. When the unit's path is used up, scripted move
              // mode ends and beginMove's next call releases the script.
              selectedUnit.moveAlongPath();
              if (!selectedUnit.hasPath) {
                scriptUnitWalking = false;
                scriptMove = false;

              }

            }
            // Cursor moves are clamped to the map's columns and rows. lastKey is cleared after
            // handling, so one key press moves the cursor once.
            if (!scriptUnitWalking) {
              switch (lastKey) {
                case -3:
                  if (cursorCol > 0) {
                    cursorCol--;

                  } else {
                    cursorCol = 0;
                  }
                  break;
                case -1:
                  if (cursorRow > 0) {
                    cursorRow--;
                  } else {
                    cursorRow = 0;
                  }

                  break;
                case -2:
                  if (cursorRow < GameAssets.map.getRows() - 1) {
                    cursorRow++;

                  } else {
                    cursorRow = GameAssets.map.getRows() - 1;
                  }
                  break;
                case -4:
                  if (cursorCol < GameAssets.map.getCols() - 1) {
                    cursorCol++;

                  } else {
                    cursorCol = GameAssets.map.getCols() - 1;
                  }

                  break;

                // Confirm acts only when the cursor is off the unit's own tile and on a tile
                // listed in reachableTiles. It stores the unit's starting tile in moveStartRow and
                // moveStartCol before building the path.
                case -5:
                  // This scripted menu gets no cancel entry, unlike the one handleMoveKey builds.
                  if (cursorRow != selectedUnit.tileRow || cursorCol != selectedUnit.tileCol)
                    for (int i = 0; i < reachableTiles.size(); i++) {
                      if (((TilePoint) reachableTiles.elementAt(i)).row == cursorRow
                        && ((TilePoint) reachableTiles.elementAt(i)).col == cursorCol
                          ) {
                        moveStartRow = selectedUnit.tileRow;
                        moveStartCol = selectedUnit.tileCol;
                        movePath = buildPath(selectedUnit.tileRow, selectedUnit.tileCol, cursorRow, cursorCol);

                        commandCount = 0;
                        for (int p = 0; p < afterMoveCommands.length; p++) {
                          afterMoveCommands[p] = null;

                        }
                        if (selectedUnit.type != 3) {
                          strategyRange = false;
                          computeRange(selectedUnit);
                          for (int k = 0; k < attackMarks.size(); k++) {
                            TilePoint point = (TilePoint) attackMarks.elementAt(k);
                            for (int j = 0; j < GameAssets.enemies.length; j++) {
                              if (point.row + cursorRow - selectedUnit.tileRow == GameAssets.enemies[j].tileRow
                                && point.col + cursorCol - selectedUnit.tileCol == GameAssets.enemies[j].tileCol
                                  ) {
                                if (menuItemAdded == false) {
                                  afterMoveCommands[commandCount] = "进攻";
                                  commandCount++;
                                  menuItemAdded = true;

                                }
                                break;

                              }
                            }
                          }
                          menuItemAdded = false;
                          // The strategy command is offered only at mp 20 or more. The
                          // range is recomputed with strategyRange set before the same
                          // destination-shifted enemy test.
                          if (selectedUnit.mp >= 20) {
                            strategyRange = true;
                            computeRange(selectedUnit);
                            for (int k = 0; k < attackMarks.size(); k++) {
                              TilePoint point = (TilePoint) attackMarks.elementAt(k);

                              for (int j = 0; j < GameAssets.enemies.length; j++) {
                                if (GameAssets.enemies[j].tileRow == point.row + cursorRow - selectedUnit.tileRow) {
                                  if (GameAssets.enemies[j].tileCol == point.col + cursorCol - selectedUnit.tileCol) {
                                    if (menuItemAdded == false) {
                                      afterMoveCommands[commandCount] = "计策";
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
                          afterMoveCommands[commandCount] = "建造";
                          commandCount++;

                        }
                        // Hold is always the last entry. Together with attack and strategy this
                        // puts up to three names in afterMoveCommands, which must have room for
                        // them.
                        afterMoveCommands[commandCount] = "坚守";
                        commandCount++;
                        menuItemCount = commandCount;
                        commandCount = 0;
                        // The move starts only after the command list is complete. Setting
                        // scriptUnitWalking makes the following paints animate the unit and ignore
                        // cursor keys.
                        startMove(selectedUnit.id, selectedUnit.tileRow, selectedUnit.tileCol, cursorRow, cursorCol);

                        scriptUnitWalking = true;

                        // This leaves the reachableTiles scan at the first matching tile, so the
                        // list is built once per confirm.
                        break;

                      }
                    }

                  break;

              }
              lastKey = 0;
            }
          }
          // The detail panel is drawn last in state 5 so it covers the map and all phase overlays.
          drawUnitPanel(g);
          break;
        // Exit confirmation: page 0 is drawn with text and two images, page 1 with three images,
        // and handleExitKey turns the page.
        case 6:
          // Exit confirmation dialog
          int whiteColor = 16777215;
          g.setColor(0);
          g.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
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
          drawMapSelect(g);
          break;
        case 8:
          drawLevelSelect(g);
          break;
        case 9:
          drawHelp(g);
          break;
        case 10:
          drawOptions(g);
          break;
        case 11:
          drawAboutScreen(g);
          break;
        case 12:
          drawModeSelect(g);
          break;
        default:
          break;
      }

      // Once the dialog exists, its render runs after every state's drawing.
      if (dialog != null) {
        dialog.render(g);
      }

      if (spawnFlash) {
        // The flash is centred in the tile at flashRow, flashCol the same way as the effects.
        GameAssets.removeFlashSprite.draw(g, flashCol * GameAssets.TILE_SIZE
          + GameAssets.TILE_SIZE / 2 - GameAssets.map.cameraX, flashRow * GameAssets.TILE_SIZE
          + GameAssets.TILE_SIZE / 2 - GameAssets.map.cameraY);
        GameAssets.removeFlashSprite.nextFrame();
        // On the flash's last frame, flashDone is raised and the frame is rewound to 0, so the
        // next use starts from the beginning.
        if (GameAssets.removeFlashSprite.getFrame() == GameAssets.removeFlashSprite.getFrameCount() - 1) {
          spawnFlash = false;
          flashDone = true;
          GameAssets.removeFlashSprite.setFrame(0);
        }
      }

      if (GameAssets.screenFlash) {
        // The flash runs red, black, red over three paints, then clears screenFlash. It always
        // fills a fixed 240x320 area, and it starts wherever frameCounter happens to be.
        if (GameAssets.frameCounter % 3 == 0) {
          g.setColor(16711680);
          g.fillRect(0, 0, 240, 320);

        } else if (GameAssets.frameCounter % 3 == 1) {
          g.setColor(0);
          g.fillRect(0, 0, 240, 320);

        } else if (GameAssets.frameCounter % 3 == 2) {
          g.setColor(16711680);
          g.fillRect(0, 0, 240, 320);
          GameAssets.screenFlash = false;

        }
        GameAssets.frameCounter++;

      }
    }
    g.translate(-shakeX, -shakeY);
  }




    /**
     * Thread body. With licenseLevel below 1 it runs the startup countdown once and returns;
     * otherwise it loops until running is false.
     */
    public final void run() {
        if (licenseLevel < 1) {
            // Each shown tick adds frameCap to elapsed whether it slept or ran over, so the
            // countdown is a number of shown ticks rather than wall time: 2048 / 64 = 32 ticks.
            // While the canvas is hidden nothing is added.
            while (elapsed < endTime) {
                if (isShown()) {
                    long t = System.currentTimeMillis();
                    init();
                    repaint();
                    serviceRepaints();

                    int et = (int) (System.currentTimeMillis() - t);

                    if (et < frameCap) {
                        try {
                            Thread.sleep(frameCap - et);
                        } catch (Exception e) {
                        }
                        elapsed += frameCap;
                    } else {
                        elapsed += frameCap;
                    }

                }
            }

            // After the countdown the gate is raised and control goes back to the launcher through
            // startGame; this thread then ends, and any exception from startGame is dropped.
            markStarted();

            try {
                startGame();
            } catch (Exception e) {
            }

            return;
        }
        while (this.running) {
            try {
                // This local shadows the static elapsed, so the game loop's frame timing never
                // changes the value the verify methods read. It holds the tick's start time, then
                // the time the tick took.
                long elapsed = System.currentTimeMillis();
                // While a script runs the tick does only script work and dialog auto-advance; no
                // state or phase work happens, though the shake update and repaint below still do.
                if (EventScript.active) {
                    if (EventScript.ready) {
                        this.script.readOperands();
                    } else {
                        this.script.execute();
                    }
                    // dialog is only created at battle loading step 10, so it is null until the
                    // first battle load.
                    if (this.dialog != null) {
                        this.dialog.updateAutoAdvance();
                    }
                } else {
                    // Script triggers are checked only on the battle map and only while no script
                    // is running, and each one starts the script with active and ready both set.
                    if (state == 5) {
                        // 回合数达到设定值时执行对应脚本（只执行一次）
                        if (turnCount == triggerTurn && !turnTriggerFired) {
                            this.script.readJump(turnJump);
                            EventScript.active = true;
                            EventScript.ready = true;
                            turnTriggerFired = true;
                        }

                        // 敌军全部消灭时执行对应脚本
                        if (GameAssets.enemies.length == 0 && victoryJump != -1) {
                            this.script.readJump(victoryJump);

                            music.release();
                            music.play(3);

                            victoryJump = -1;
                            EventScript.active = true;
                            EventScript.ready = true;
                        }


                        // 指定单位不在敌军中时执行对应脚本
                        if (watchingEnemy) {
                            // The trigger fires once no enemy has a unitId equal to watchedEnemyId.
                            // Clearing watchingEnemy stops this scan from running again.
                            boolean unitGone = true;
                            for (int k = 0; k < GameAssets.enemies.length; ++k) {
                                if (GameAssets.enemies[k].id == watchedEnemyId) {
                                    unitGone = false;
                                    break;
                                }
                            }

                            if (unitGone) {
                                this.script.readJump(enemyGoneJump);
                                watchedEnemyId = -1;
                                EventScript.active = true;
                                EventScript.ready = true;
                                watchingEnemy = false;
                            }
                        }

                    }

                    switch (state) {

                        // The splash lasts 26 ticks: bannerStep climbs from 0 to 25, and the next
                        // tick resets it and moves to the music prompt.
                        case 1: {
                            if (this.bannerStep < 25) {
                                ++this.bannerStep;
                            } else {
                                this.bannerStep = 0;
                                state = 0;
                            }

                            break;
                        }

                        case 3: {
                            switch (this.subState) {
                                // Menu loading takes 20 ticks to reach 100 and one more to finish:
                                // each tick adds 5 and the step value picks the batch. Steps 10,
                                // 20, 30 and so on have no case and load nothing.
                                case 0: {
                                    if (this.loadStep < 100) {
                                        this.loadStep += 5;
                                        switch (this.loadStep) {
                                            case 5: {
                                                this.loadingImages = new Image[4];

                                                for (int i = 0; i < this.loadingImages.length; ++i) {
                                                    this.loadingImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/ui/y_").append(i).append(".png").toString());
                                                }

                                                MatrixFont.getInstance().load("font");
                                                break;
                                            }
                                            case 15: {
                                                this.softKeys = new SoftKeyMapper();
                                                // assets is static. It is created here and
                                                // used again by the battle loading steps.
                                                assets = new GameAssets();
                                                assets.loadResources();
                                                this.troopTypeImage = GraphicsUtil.loadImage("/aa/binzhong.png");
                                                this.startButton = GraphicsUtil.loadImage("/aa/chuzhen.png");
                                                this.backButton = GraphicsUtil.loadImage("/aa/fanhui.png");
                                                this.setupDigits = GraphicsUtil.loadImage("/aa/num.png");
                                                this.backImages = new Image[13];

                                                for (int i = 0; i < this.backImages.length; ++i) {
                                                    this.backImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/ui/f_")
                                                            .append(i).append(".png").toString());
                                                }

                                                this.cornerImage = GraphicsUtil.loadImage("/aa/aa_0.png");
                                                break;
                                            }
                                            case 25: {

                                                this.modeImages = new Image[4];
                                                for (int i = 0; i < this.modeImages.length; ++i) {
                                                    this.modeImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/aa/add_")
                                                            .append(i).append(".png").toString());
                                                }


                                                this.terrainPanelImages = new Image[6];
                                                for (int i = 0; i < this.terrainPanelImages.length; ++i) {
                                                    this.terrainPanelImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/aa/ccc_")
                                                            .append(i).append(".png").toString());
                                                }


                                                this.levelImages = new Image[5];
                                                for (int i = 0; i < this.levelImages.length; ++i) {
                                                    this.levelImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/aa/aa_")
                                                            .append(i).append(".png").toString());
                                                }

                                                this.coverImage = GraphicsUtil.loadImage("/ui/cover.png");
                                                this.barCorner = GraphicsUtil.loadImage("/ui/zou1.png");
                                                this.barSegment = GraphicsUtil.loadImage("/ui/zou2.png");
                                                break;
                                            }
                                            case 35: {
                                                this.mainMenuImages = new Image[6];
                                                for (int i = 0; i < this.mainMenuImages.length; ++i) {
                                                    this.mainMenuImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/ui/menu_")
                                                            .append(i).append(".png").toString());
                                                }
                                                break;
                                            }
                                            case 45: {
                                                // movePath here and traps at step 55 are
                                                // static, so they are shared across every
                                                // GameCanvas.
                                                this.reachableTiles = new Vector();
                                                movePath = new Vector();
                                                this.attackMarks = new Vector(5, 2);
                                                this.buttonImages = new Image[2];
                                                this.buttonImages[0] = GraphicsUtil.loadImage("/aa/button_0.png");
                                                this.buttonImages[1] = GraphicsUtil.loadImage("/aa/button_1.png");
                                                break;
                                            }
                                            case 55: {
                                                traps = new Vector(2, 1);
                                                break;
                                            }
                                            case 65: {
                                                this.mainMenuItems = new String[]{"披甲上阵", "再起征尘", "行军布阵", "沙场信息", "山林归隐"};
                                                this.mainMenuLabels = new String[]{"披甲上阵", "行军布阵", "行军布阵", "沙场信息", "关于", "山林归隐"};
                                                break;
                                            }
                                            case 75: {
                                                this.chapterNames = new String[]{"黄巾乱砍", "虎牢威风", "新野烧烤", "当阳神枪", "赤壁会演", "川蜀悲歌", "樊城一梦", "荆州春秋", "柴桑烟尘",
                                                "庐江攻防", "东吴黄昏", "江陵打劫", "长安论剑", "宛城火起", "洛阳大定", "许都幻阵"};
                                                this.aboutText = new String("代理运营：示例发行\r\n客服电话：000-00000000\r\n邮箱地址：\r\nsupport@mail.example\r\n游戏开发：\r\n示例游戏工作室\r\nwww.game.example\r\n");
                                                this.helpText = new String("在游戏中导航键可以实现上下左右移动选择框，确定键可以选取单位，左软键显示单位详细信息，右软键调出系统菜单。\r\n2,4,6,8键移屏，5键回到选择框所在位置\r\n地形影响：\r\n山丘：对铁骑不利影响极高；对甲士有利影响中等；对弩手有利影响极高（具体请参考屏幕右上角界面）。\r\n森林：对铁骑不利影响中等；对甲士有利影响中等；对弩手不利影响中等（具体请参考屏幕右上角界面）。\r\n平原：对铁骑有利影响极高；对甲士没有任何影响；对弩手有利影响中等（具体请参考屏幕右上角界面）。\r\n河流：对铁骑不利影响中等；对甲士不利影响极高；对弩手不利影响极高（具体请参考屏幕右上角界面）。\r\n军营：可以提供兵源恢复，每回合恢复20%最大兵力。\r\n山脉：任何兵种无法通过。\r\n海域：任何兵种无法通过。\r\n兵种特性：\r\n铁骑行动3格以上时，按每格增加30%的攻击来计算伤害，并对步兵单位施加混乱效果。\r\n甲士执行坚守指令时，武将防御额外增加30点。\r\n弩手近身被攻击时，武将防御削弱50点。\r\n特殊兵种：\r\n工程兵（工兵）是游戏的一种特殊兵种，他的攻击十分薄弱，但却是游戏中唯一可以建造陷阱的兵种，而不同陷阱则拥有不同的效果，如果能配合起来，用处将会是无穷的。");
                                                break;
                                            }
                                            case 85: {
                                                this.commandNames = new String[]{"移动", "进攻", "计策", "坚守", "隐蔽", "建造"};
                                                this.afterMoveCommands = new String[]{"进攻", "计策", "坚守", "取消", "建造"};
                                                this.trapNames = new String[]{"机弩", "迷障", "毒潭", "地刺", "拒马"};
                                                this.mapNames = new String[]{"四面楚歌", "骑兵乐园", "双蛇锁口", "三国坟场", "黄河对局", "楚河汉界", "古城迷踪", "幽冥鬼涧", "八岛烟雨", "湖心小战"};
                                                this.arrowImage = GraphicsUtil.loadImage("/ui/index.png");
                                                this.setupTitle = GraphicsUtil.loadImage("/ui/dian.png");
                                                this.script = new EventScript(this);
                                                this.hudImages = new Image[5];
                                                for (int i = 0; i < this.hudImages.length; ++i) {
                                                    this.hudImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/ui/a_").append(i).append(".png").toString());
                                                }

                                                this.levelLabels = new Image[32];
                                                for (int i = 0; i < this.levelLabels.length; ++i) {
                                                    if (i < 16) {
                                                        this.levelLabels[i] = GraphicsUtil.loadImage(new StringBuffer().append("/aa/a_").append(i + 1).append(".png").toString());
                                                    } else {
                                                        this.levelLabels[i] = GraphicsUtil.loadImage(new StringBuffer().append("/aa/b_").append(i - 15).append(".png").toString());
                                                    }
                                                }
                                                break;
                                            }
                                            case 95: {
                                                this.detailImages = new Image[48];
                                                for (int i = 0; i < this.detailImages.length; ++i) {
                                                    this.detailImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/ui/x_").append(i).append(".png").toString());
                                                }

                                                this.troopTypeNames = new String[]{"甲士", "弩手", "骑兵", "工兵"};
                                                this.skillTexts = new String[]{
                                                        "所带领的铁骑单位伤害+20%，行动+1",
                                                        "所带领的弩手单位伤害+20%，射程+1",
                                                        "50%几率计策成功后附加混乱效果",
                                                        "脑力值每回合+5",
                                                        "受创的军团，伤害不会下降",
                                                        "军团兵力低于50%，可攻击两次",
                                                        "所带领的甲士单位伤害+30%",
                                                        "攻击时有30%几率1.5倍伤害",
                                                        "武将防御+20",
                                                        "每回合伤兵恢复+20%",
                                                        "所带领的军团行动格数+1",
                                                        "复活时间缩短一半"};
                                                break;
                                            }
                                        }
                                    } else {
                                        // Loading done: the main menu takes over with loadStep
                                        // reset, and the menu track starts only when
                                        // GameAssets.running is true.
                                        state = 2;
                                        this.loadStep = 0;
                                        music.release();
                                        if (GameAssets.running) {
                                            music.play(0);
                                        }
                                    }
                                    break;
                                }
                                // Battle loading on the same 5-per-tick schedule. Map and unit
                                // setup happen in these steps only for chapter 0 outside campaign
                                // and free mode; other cases get them from loadLevel and
                                // initLevelUnits at the end.
                                case 1: {
                                    if (this.loadStep < 100) {
                                        this.loadStep += 5;
                                        switch (this.loadStep) {
                                            case 5: {
                                                this.enemyAi = new MonsterAi();
                                                break;
                                            }
                                            case 10: {
                                                this.dialog = new DialogBox(this);
                                                break;
                                            }
                                            case 15: {
                                                // Only chapter 0 loads its map here; for other
                                                // chapters loadLevel loads /map/<level>.map and
                                                // sizes costMap later.
                                                if (chapter == 0) {
                                                    GameAssets.map.loadMap("/map/0.map");
                                                    costMap = new byte[GameAssets.map.getRows()][GameAssets.map.getCols()];
                                                }

                                                this.cursorImage = GraphicsUtil.loadImage("/select.png");
                                                if (!this.inCampaign && !this.freeMode && chapter == 0) {
                                                    System.out.println("这里添加敌人");
                                                    assets.loadEnemyMap(chapter);
                                                }
                                                break;
                                            }
                                            case 20: {
                                                if (!this.inCampaign && !this.freeMode && chapter == 0) {
                                                    System.out.println("这里添加主将");
                                                    assets.loadHeroMap(chapter);
                                                    // The first hero becomes the selected unit and the
                                                    // cursor starts on its tile.
                                                    this.selectedUnit = GameAssets.heroes[0];
                                                    setCursor(this.selectedUnit.tileRow, this.selectedUnit.tileCol);
                                                }
                                                break;
                                            }
                                            case 25: {
                                                this.commandImages = new Image[20];
                                                for (int i = 0; i < this.commandImages.length; ++i) {
                                                    this.commandImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/ui/m_").append(i).append(".png").toString());
                                                }
                                                break;
                                            }
                                            case 30: {
                                                this.percentIcon = GraphicsUtil.loadImage("/ui/bai.png");
                                                this.tenThousandIcon = GraphicsUtil.loadImage("/ui/wan.png");
                                                this.hpImage = GraphicsUtil.loadImage("/ui/hp.png");
                                                break;
                                            }
                                            case 35: {
                                                this.battleImages = new Image[18];
                                                for (int i = 0; i < this.battleImages.length; ++i) {
                                                    this.battleImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/ui/p_").append(i).append(".png").toString());
                                                }
                                                break;
                                            }
                                            case 45: {
                                                this.pauseMenuImages = new Image[13];
                                                for (int i = 0; i < this.pauseMenuImages.length; ++i) {
                                                    this.pauseMenuImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/ui/m2_").append(i).append(".png").toString());
                                                }
                                                break;
                                            }
                                            case 55: {
                                                this.digitsA = GraphicsUtil.loadImage("/ui/num1.png");
                                                this.digitsB = GraphicsUtil.loadImage("/ui/num2.png");
                                                this.turnDigits = GraphicsUtil.loadImage("/ui/num3.png");
                                                break;
                                            }
                                            case 60: {
                                                this.arrowImages = new Image[2];
                                                for (int i = 0; i < this.arrowImages.length; ++i) {
                                                    this.arrowImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/ui/jt_").append(i).append(".png").toString());
                                                }
                                                break;
                                            }
                                            case 80: {
                                                this.trapIcons = new Image[5];
                                                for (int i = 0; i < this.trapIcons.length; ++i) {
                                                    this.trapIcons[i] = GraphicsUtil.loadImage(new StringBuffer().append("/ui/xjj_").append(i).append(".png").toString());
                                                }
                                                break;
                                            }
                                            case 85: {
                                                this.nameImages = new Image[46];
                                                for (int i = 0; i < this.nameImages.length; ++i) {
                                                    this.nameImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/name/v5_").append(i).append(".png").toString());
                                                }
                                                break;
                                            }
                                        }
                                    } else {
                                        // Free mode: menu assets are released and the chosen level
                                        // loaded. The break leaves the subState switch, so the
                                        // track 2 started here keeps playing instead of track 1
                                        // below.
                                        if (this.freeMode) {
                                            this.releaseImages();
                                            this.loadLevel(chapter);
                                            phase = 0;
                                            this.mapDescription = "山多林广，形成一个包围城市的盆地，不适合骑兵作战";
                                            this.messageX = GameAssets.screenWidth;
                                            this.loadStep = 0;
                                            music.release();
                                            music.play(2);
                                            this.turnTriggerFired = false;
                                            watchingEnemy = false;
                                            EventScript.active = true;
                                            break;
                                        } else if (!this.inCampaign) {
                                            // For chapter 0 outside a campaign, this resets
                                            // menuIndex, menuColumn, loadStep and turnTriggerFired
                                            // and rebuilds the frames for both sides. Either unit
                                            // list may be null here.
                                            if (chapter == 0) {
                                                this.releaseImages();
                                                this.loadLevel(chapter);
                                                phase = 0;
                                                this.menuIndex = 0;
                                                this.menuColumn = 0;
                                                this.loadStep = 0;
                                                this.turnTriggerFired = false;
                                                int i;
                                                if (GameAssets.heroes != null) {
                                                    for (i = 0; i < GameAssets.heroes.length; ++i) {
                                                        GameAssets.heroes[i].setTroopStats();
                                                    }
                                                }

                                                if (GameAssets.enemies != null) {
                                                    for (i = 0; i < GameAssets.enemies.length; ++i) {
                                                        GameAssets.enemies[i].setTroopStats();
                                                    }
                                                }

                                                EventScript.active = true;
                                            } else {
                                                // Other chapters outside a campaign go to setup
                                                // first, remembering this state for setup's back
                                                // key.
                                                this.savedState = state;
                                                state = 4;
                                                phase = 0;
                                                music.release();
                                                music.play(2);
                                            }
                                        } else {
                                            // Campaign: units are rebuilt for the chapter before
                                            // loadLevel, which loads the script and map and enters
                                            // state 5, or state 4 when chapterAdvanced is set.
                                            this.releaseImages();
                                            this.initLevelUnits();
                                            this.loadLevel(chapter);
                                            phase = 0;
                                            this.loadStep = 0;
                                            this.turnTriggerFired = false;
                                            watchingEnemy = false;
                                            EventScript.active = true;
                                        }

                                        // Every path except free mode ends here, so track 1
                                        // replaces whatever loadLevel or the setup branch started.
                                        music.release();
                                        System.out.println("播放音乐1");
                                        music.play(1);
                                    }
                                    break;
                                }
                                case 2: {
                                    // Reloads a subset of the subState 0 assets on the same
                                    // 5-point schedule, then hands over to resetCampaign once
                                    // loadStep reaches 100.
                                    if (this.loadStep < 100) {
                                        this.loadStep += 5;

                                        switch (this.loadStep) {
                                            case 15: {
                                                this.backImages = new Image[13];
                                                for (int i = 0; i < this.backImages.length; ++i) {
                                                    this.backImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/ui/f_").append(i).append(".png").toString());
                                                }
                                                this.cornerImage = GraphicsUtil.loadImage("/aa/aa_0.png");
                                                break;
                                            }
                                            case 25: {
                                                this.modeImages = new Image[4];
                                                for (int i = 0; i < this.modeImages.length; ++i) {
                                                    this.modeImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/aa/add_").append(i).append(".png").toString());
                                                }
                                                break;
                                            }
                                            case 35: {
                                                this.mainMenuImages = new Image[6];
                                                for (int i = 0; i < this.mainMenuImages.length; ++i) {
                                                    this.mainMenuImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/ui/menu_").append(i).append(".png").toString());
                                                }
                                                break;
                                            }
                                            case 45: {
                                                this.buttonImages = new Image[2];
                                                this.buttonImages[0] = GraphicsUtil.loadImage("/aa/button_0.png");
                                                this.buttonImages[1] = GraphicsUtil.loadImage("/aa/button_1.png");
                                                break;
                                            }
                                            case 55: {
                                                this.levelImages = new Image[5];
                                                for (int i = 0; i < this.levelImages.length; ++i) {
                                                    this.levelImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/aa/aa_").append(i).append(".png").toString());
                                                }

                                                this.coverImage = GraphicsUtil.loadImage("/ui/cover.png");
                                                this.barCorner = GraphicsUtil.loadImage("/ui/zou1.png");
                                                this.barSegment = GraphicsUtil.loadImage("/ui/zou2.png");
                                                break;
                                            }
                                            case 65: {
                                                this.mainMenuItems = new String[]{"披甲上阵", "再起征尘", "行军布阵", "沙场信息", "山林归隐"};
                                                this.mainMenuLabels = new String[]{"披甲上阵", "行军布阵", "行军布阵", "沙场信息", "关于", "山林归隐"};
                                                break;
                                            }
                                            case 75: {
                                                this.chapterNames = new String[]{"黄巾乱砍", "虎牢威风", "新野烧烤", "当阳神枪", "赤壁会演", "川蜀悲歌", "樊城一梦",
                                                        "荆州春秋", "柴桑烟尘", "庐江攻防", "东吴黄昏", "江陵打劫", "长安论剑", "宛城火起", "洛阳大定", "许都幻阵"};
                                                this.aboutText = new String("代理运营：示例发行\r\n客服电话：000-00000000\r\n邮箱地址：\r\nsupport@mail.example\r\n游戏开发：\r\n示例游戏工作室\r\nwww.game.example\r\n");
                                                this.helpText = new String("在游戏中导航键可以实现上下左右移动选择框，确定键可以选取单位，左软键显示单位详细信息，右软键调出系统菜单。\r\n2,4,6,8键移屏，5键回到选择框所在位置\r\n地形影响：\r\n山丘：对铁骑不利影响极高；对甲士有利影响中等；对弩手有利影响极高（具体请参考屏幕右上角界面）。\r\n森林：对铁骑不利影响中等；对甲士有利影响中等；对弩手不利影响中等（具体请参考屏幕右上角界面）。\r\n平原：对铁骑有利影响极高；对甲士没有任何影响；对弩手有利影响中等（具体请参考屏幕右上角界面）。\r\n河流：对铁骑不利影响中等；对甲士不利影响极高；对弩手不利影响极高（具体请参考屏幕右上角界面）。\r\n军营：可以提供兵源恢复，每回合恢复20%最大兵力。\r\n山脉：任何兵种无法通过。\r\n海域：任何兵种无法通过。\r\n兵种特性：\r\n铁骑行动3格以上时，按每格增加30%的攻击来计算伤害，并对步兵单位施加混乱效果。\r\n甲士执行坚守指令时，武将防御额外增加30点。\r\n弩手近身被攻击时，武将防御削弱50点。\r\n特殊兵种：\r\n工程兵（工兵）是游戏的一种特殊兵种，他的攻击十分薄弱，但却是游戏中唯一可以建造陷阱的兵种，而不同陷阱则拥有不同的效果，如果能配合起来，用处将会是无穷的。");
                                                break;
                                            }
                                            case 85: {
                                                this.mapNames = new String[]{"四面楚歌", "骑兵乐园", "双蛇锁口", "三国坟场", "黄河对局", "楚河汉界", "古城迷踪", "幽冥鬼涧", "八岛烟雨", "湖心小战"};
                                                this.arrowImage = GraphicsUtil.loadImage("/ui/index.png");
                                                this.setupTitle = GraphicsUtil.loadImage("/ui/dian.png");
                                                this.levelLabels = new Image[32];
                                                for (int i = 0; i < this.levelLabels.length; ++i) {
                                                    if (i < 16) {
                                                        this.levelLabels[i] = GraphicsUtil.loadImage(new StringBuffer().append("/aa/a_").append(i + 1).append(".png").toString());
                                                    } else {
                                                        this.levelLabels[i] = GraphicsUtil.loadImage(new StringBuffer().append("/aa/b_").append(i - 15).append(".png").toString());
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                    } else {
                                        this.loadStep = 0;
                                        this.resetCampaign();
                                    }
                                }
                            }

                            break;
                        }

                        case 5: {
                            // Phase 3 moves the selected unit along its path, 7 starts the player
                            // turn, 8 runs updateEnemyTurn, and 11 moves the camera toward panX,
                            // panY using panStep. Other phases do nothing here.
                            switch (phase) {
                                case 3: {
                                    this.selectedUnit.moveAlongPath();
                                    break;
                                }
                                case 7: {
                                    this.finishUnitTurn();
                                    break;
                                }
                                case 8: {
                                    this.updateEnemyTurn();
                                    break;
                                }
                                case 11:
                                    // followCamera runs every tick in phase 11 until its arrival
                                    // branch restores panReturnPhase.
                                    this.followCamera(this.panX, this.panY, this.panStep);
                            }
                        }
                    }
                }

                // tickCount also advances while a script is running, so the shake keeps
                // alternating.
                ++this.tickCount;
                // shakeTicks counts down the shake ticks, and -1 means no countdown, so the shake
                // lasts until shaking is cleared elsewhere. When the count reaches 0,
                // shaking is cleared and both offsets go back to 0 in the same tick.
                if (this.shaking) {
                    if (this.shakeTicks != -1) {
                        if (this.shakeTicks > 0) {
                            --this.shakeTicks;
                        } else {
                            this.shaking = false;
                        }
                    }

                    if (this.shaking) {
                        // The offsets alternate with tickCount parity: counter 10 gives +3 and 11
                        // gives -3.
                        if (this.tickCount % 2 == 0) {
                            this.shakeX = 3;
                            this.shakeY = 3;
                        } else {
                            this.shakeX = -3;
                            this.shakeY = -3;
                        }
                    } else {
                        this.shakeX = 0;
                        this.shakeY = 0;
                    }
                }

                this.repaint();
                // Pads each tick out to GameAssets.frameMillis milliseconds. A 30 ms tick with
                // frameMillis 80 sleeps 50 ms, and a tick that already took longer does not sleep.
                elapsed = System.currentTimeMillis() - elapsed;
                if (elapsed < GameAssets.frameMillis) {
                    Thread.sleep(GameAssets.frameMillis - elapsed);
                }
            } catch (InterruptedException ex) {
                // Only InterruptedException is caught inside the loop; any other exception leaves
                // run() and ends the loop thread.
                ex.printStackTrace();
            }
        }

    }




	/**
	 * A touch is converted to a key code and handled exactly like a key press; the same mapping is
	 * computed a second time to remember which key to release.
	 */
	protected final void pointerPressed(final int p1, final int p2) {
		System.out.println("触摸屏");
		this.keyPressed(this.softKeys.mapTouchToKey(p1, p2));

		// 缓存当前按键，松开时使用
		touchKey = this.softKeys.mapTouchToKey(p1, p2);
	}

	/**
	 * Releasing the touch releases the remembered key, then clears the memory with the 9999
	 * sentinel.
	 */
	protected final void pointerReleased(int x, int y) {
		this.keyReleased(touchKey);
		touchKey = 9999;
	}

	/**
	 * 按当前状态分派按键。
	 * 按键码：-1 上，-2 下，-3 左，-4 右，-5 确定，-6 左软键，-7 右软键，53 数字键 5
	 */
	public final void keyPressed(int keyCode) {
		// 任意键继续
		if (suspended) {
			// suspended must be cleared before resume, because resume plays the saved track only
			// when suspended is false. The key that ends the pause does nothing else.
			suspended = false;
			resume();
			return;
		}

		// lastKey is stored even when the key then goes only to the dialog, so the scripted move
		// in paint can still read it.
		lastKey = keyCode;
		// While a script is active, keys go only to the dialog box, whatever the state.
		if (EventScript.active) {
			if (dialog != null) {
				dialog.updateInput();
			}
			return;
		}

		switch (state) {
		case 0:
			// The right soft key turns music off (playNow 0); left soft, select and 5 turn it on.
			// Either answer starts menu loading in state 3.
			switch (keyCode) {
			case -7:
				music = new MusicPlayer();
				music.playNow = 0;
				state = 3;
				subState = 0;
				musicPrompt = false;
				return;
			case -6:
			case -5:
			case KEY_NUM5:
				music = new MusicPlayer();
				music.playNow = 1;
				state = 3;
				subState = 0;
				musicPrompt = false;
				return;
			}
			return;

		case 1:
			return;

		case 2: // 主菜单
			// Same question as state 0, but the answers also set SoundManager.enabled, and a yes
			// starts track 0 at once.
			if (musicPrompt) {
				switch (keyCode) {
				case -7: {
					SoundManager.enabled = false;
					music = new MusicPlayer();
					music.playNow = 0;
					musicPrompt = false;
					return;
				}
				case -6: {
					SoundManager.enabled = true;
					music = new MusicPlayer();
					music.playNow = 1;
					music.release();
					music.play(0);
					musicPrompt = false;
					return;
				}
				case -5:
				case KEY_NUM5: {
					SoundManager.enabled = true;
					musicPrompt = false;
					music = new MusicPlayer();
					music.playNow = 1;
					music.release();
					music.play(0);
					return;
				}
				}
				return;
			}

			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				// Every main-menu confirm clears freeMode first, so only the free-mode entry of
				// mode select sets it.
				freeMode = false;
				switch (menuIndex) {
				case 0:
					System.out.println("新游戏");
					state = 12;
					music.release();
					music.play(2);
					menuIndex = 0;
					return;
				case 1:
					// Entry 1 opens GameAssets.serverUrl through the platform and then exits the
					// MIDlet; a failed request is printed and the exit still happens.
					try {
						midlet.platformRequest(GameAssets.serverUrl);
					} catch (ConnectionNotFoundException ex) {
						ex.printStackTrace();
					}
					try {
						midlet.destroyApp(true);
					} catch (MIDletStateChangeException ex) {
						ex.printStackTrace();
					}
					midlet.notifyDestroyed();
					return;
				case 2:
					state = 10;
					return;
				case 3:
					// On a 240-pixel screen help wraps at 200 pixels with a 20-pixel margin; other
					// widths wrap 20 pixels short of the screen. pageCount allows 12 lines per
					// page plus one: 30 lines give 3 pages, and exactly 24 also gives 3.
					if (GameAssets.screenWidth == 240) {
						textLines = GraphicsUtil.splitAndWrapText(helpText, "\r\n", 200);
						helpTextX = 20;
					} else {
						textLines = GraphicsUtil.splitAndWrapText(helpText, "\r\n", GameAssets.screenWidth - 20);
						helpTextX = 10;
					}
					pageCount = (byte) (textLines.length / 12 + 1);
					state = 9;
					return;
				case 4:
					if (GameAssets.screenWidth == 240) {
						textLines = GraphicsUtil.splitAndWrapText(this.aboutText, "\r\n", 200);
						helpTextX = 20;
					} else {
						textLines = GraphicsUtil.splitAndWrapText(this.aboutText, "\r\n", GameAssets.screenWidth - 20);
						helpTextX = 10;
					}
					state = 11;
					return;
				case 5:
					// Five exit frames are loaded on demand before entering state 6, where
					// handleExitKey takes the keys.
					this.exitImages = new Image[5];
					for (int i = 0; i < this.exitImages.length; i++) {
						exitImages[i] = GraphicsUtil.loadImage("/logo/a_" + i + ".png");
					}
					state = 6;
					exitChoice = 0;
					return;
				default:
					return;
				}
			case -4:
				// Restarts the cursor animation so the new item is shown at once. The index wraps
				// at both ends of mainMenuLabels.
				barLength = 0;
				if (menuIndex < mainMenuLabels.length - 1) {
					menuIndex++;
				} else {
					menuIndex = 0;
				}
				return;
			case -3:
				barLength = 0;
				if (menuIndex > 0) {
					menuIndex--;
				} else {
					menuIndex = mainMenuLabels.length - 1;
				}
				return;
			}
			return;

		case 3:
			return;

		case 4:
			handleSetupKey(keyCode);
			return;

		case 5: // 游戏中，按子阶段分派
			switch (phase) {
			case 0:
				// While turnBanner is set, map keys are dropped.
				if (turnBanner && !EventScript.active) {
					return;
				}
				handleMapKey(keyCode);
				return;
			case 1:
				handleCommandMenuKey(keyCode);
				return;
			case 2:
				handleMoveKey(keyCode);
				return;
			case 3:
				return;
			case 4:
				handleAfterMoveMenuKey(keyCode);
				return;
			case 5:
				handleTargetKey(keyCode);
				return;
			case 6:
				handleBattleKey(keyCode);
				return;
			case 7:
				return;
			case 8:
				return;
			// In-game menu: menuIndex runs 1 to 3 for help, sound and return to the main menu.
			// Return takes two steps: the first confirm shows the dialog, whose keys are handled
			// in the else branch below.
			case 9: // 游戏内菜单
				if (!confirmVisible) {
					switch (keyCode) {
					case -7:
						phase = 0;
						menuIndex = 0;
						return;
					case -5:
					case KEY_NUM5:
						switch (menuIndex) {
						case 1:
							// Help opened here leaves phase at 9, which is how state 9's back key
							// knows to return to the battle map instead of the main menu.
							if (GameAssets.screenWidth == 240) {
								textLines = GraphicsUtil.splitAndWrapText(helpText, "\r\n", 200);
								helpTextX = 20;
							} else {
								textLines = GraphicsUtil.splitAndWrapText(helpText, "\r\n", GameAssets.screenWidth - 20);
								helpTextX = 10;
							}
							pageCount = (byte) (textLines.length / 12 + 1);
							state = 9;
							return;
						case 2:
							// 切换音乐开关
							if (music.playNow == 0) {
								music.playNow = 1;
								music.resume();
								return;
							}
							music.playNow = 0;
							music.stop();
							return;
						case 3:
							chapterAdvanced = false;
							if (confirmVisible) {
								reloadMainMenu();
								break;
							}
							confirmVisible = true;
							return;
						default:
							return;
						}
						break;
					case -3:
					case -1:
						if (menuIndex > 1) {
							menuIndex--;
							return;
						}
						menuIndex = 3;
						return;
					case -2:
						if (menuIndex < 3) {
							menuIndex++;
							return;
						}
						menuIndex = 1;
						return;
					default:
						return;
					}
				} else {
					// 确认框：右软键取消，确定则重新开始
					switch (keyCode) {
					// Cancel and confirm both fall through to clearing confirmVisible; any other
					// key returns early and leaves the dialog up.
					case -7:
						break;
					case -6:
					case -5:
					case KEY_NUM5:
						phase = 0;
						reloadMainMenu();
						break;
					default:
						return;
					}
				}
				confirmVisible = false;
				return;
			case 12:
				// Any key on the defeat banner reloads the main menu.
				reloadMainMenu();
				break;
			default:
				break;
			}
			return;

		case 6:
			handleExitKey(keyCode);
			return;

		case 7: // 自由模式选图
			switch (keyCode) {
			case -7:
				menuIndex = 0;
				menuColumn = 0;
				freeMode = false;
				state = 12;
				break;
			case -5:
			case KEY_NUM5:
				// The chapter is 50 plus the category's start in mapNames plus the row: column 2,
				// row 1 gives 50 + 7 + 1 = 58. Units are loaded for it, and setup's back key
				// returns here.
				System.out.println("切换到第" + (50 + categoryOffsets[menuColumn] + menuIndex) + "张图");
				chapter = (byte) (50 + categoryOffsets[menuColumn] + menuIndex);
				initLevelUnits();
				savedState = state;
				state = 4;
				menuIndex = 0;
				menuColumn = 0;
				break;
			case -4:
				// Changing column resets the row, since the columns hold different counts;
				// menuColumn wraps over 0 to 2.
				menuIndex = 0;
				if (menuColumn < 2) {
					menuColumn++;
				} else {
					menuColumn = 0;
				}
				messageX = GameAssets.screenWidth;
				break;
			case -3:
				menuIndex = 0;
				if (menuColumn > 0) {
					menuColumn--;
				} else {
					menuColumn = 2;
				}
				messageX = GameAssets.screenWidth;
				break;
			case -2:
				// The row count of category menuColumn is the gap to the next categoryOffsets
				// entry, and the row wraps within it.
				if (menuIndex < categoryOffsets[menuColumn + 1] - categoryOffsets[menuColumn] - 1) {
					menuIndex++;
				} else {
					menuIndex = 0;
				}
				messageX = GameAssets.screenWidth;
				break;
			case -1:
				if (menuIndex > 0) {
					menuIndex--;
				} else {
					menuIndex = categoryOffsets[menuColumn + 1] - categoryOffsets[menuColumn] - 1;
				}
				messageX = GameAssets.screenWidth;
				break;
			default:
				break;
			}

			// 选中地图的描述
			switch (menuColumn) {
			// The description is reassigned after every key in map select, including keys that
			// changed nothing.
			case 0:
				switch (menuIndex) {
				case 0:
					mapDescription = "山多林广，形成一个包围城市的盆地，不适合骑兵作战";
					return;
				case 1:
					mapDescription = "高山连绵，却环绕出广阔的荒野，展示骑兵的好地方";
					return;
				case 2:
					mapDescription = "横亘东西的高山形成了多个险要关口的地形，展示你的智慧，充分运用地形，打败强大的敌人并非难事";
					return;
				case 3:
					mapDescription = "山水相间，地形多变，是你还是敌人的坟场无疑成为一个悬念";
					return;
				default:
					return;
				}
			case 1:
				switch (menuIndex) {
				case 0:
					mapDescription = "一条狭长的江河分出了东西两个部分，敌我双方在这里展开重量级的较量";
					return;
				case 1:
					mapDescription = "自古楚汉多春秋，宽广的原野构成了直接的碰撞";
					return;
				case 2:
					mapDescription = "迷宫一般的地形，玩家可以充分利用环境与敌人周旋";
					return;
				default:
					return;
				}
			case 2:
				switch (menuIndex) {
				case 0:
					mapDescription = "交战的双方一开始就位于同一条狭窄的河道上，你必须尽快找到合适地形";
					return;
				case 1:
					mapDescription = "八个岛屿有序的分布，你可以步步为营，占据所有岛屿，取得胜利。";
					return;
				case 2:
					mapDescription = "湖泊之上横竖者窄小的通道，只要湖心有着比较宽广的地域。";
					return;
				default:
					return;
				}
			default:
				break;
			}
			return;

		case 8:
			handleLevelKey(keyCode);
			return;

		case 9: // 帮助文本，上下翻页
			switch (keyCode) {
			// Back clears the page number, then returns to the battle map when help was opened
			// from the pause menu and to the main menu otherwise.
			case -7:
				helpPage = 0;
				if (phase != 9) {
					state = 2;
					return;
				}
				state = 5;
				return;
			case -2:
				if (helpPage < pageCount - 1) {
					helpPage++;
					return;
				}
				helpPage = 0;
				return;
			case -1:
				if (helpPage > 0) {
					helpPage--;
					return;
				}
				helpPage = (byte) (pageCount - 1);
				return;
			}
			return;

		case 10: // 音乐开关
			switch (keyCode) {
			case -7:
				state = 2;
				return;
			case -6:
			case -5:
			case KEY_NUM5:
				// Any confirm toggles music: turning it on resumes playback, turning it off stops
				// it.
				if (music.playNow == 0) {
					music.playNow = 1;
					music.resume();
					return;
				}
				music.playNow = 0;
				music.stop();
				return;
			}
			return;

		case 11: // 关于
			switch (keyCode) {
			case -7:
				state = 2;
				return;
			}
			return;

		case 12: // 模式选择
			switch (keyCode) {
			case -7:
				state = 2;
				menuIndex = 0;
				music.release();
				music.play(0);
				return;
			case -6:
			case -5:
			case KEY_NUM5:
				// Campaign loads the saved progress into unlockedLevel before the level list is
				// shown, so the locks match the store.
				if (menuIndex == 0) {
					loadMaxGate(GameAssets.recordStoreName);
					state = 8;
					inCampaign = true;
					EventScript.active = false;
					music.release();
					music.play(2);
					menuIndex = 0;
					return;
				}
				if (menuIndex == 1) {
					System.out.println("自由模式");
					state = 7;
					music.release();
					music.play(2);
					freeMode = true;
					EventScript.active = false;
					menuIndex = 0;
					return;
				}
				return;
			case -2:
				if (menuIndex < modeNames.length - 1) {
					menuIndex++;
					return;
				}
				menuIndex = 0;
				return;
			case -1:
				if (menuIndex > 0) {
					menuIndex--;
					return;
				}
				menuIndex = modeNames.length - 1;
				return;
			default:
				return;
			}

		default:
			return;
		}
	}

	/**
	 * 合并双方单位，按 y 升序排序后依次绘制。
	 */
	private void drawSortedSprites(Graphics graphics) {

		// Both lists are merged and sorted on every paint, so spawns and removals show on the next
		// frame without extra bookkeeping.
		final int hCount = GameAssets.heroes.length;
		final int eCount = GameAssets.enemies.length;

		// 1. 合并数组
		spriteCount = hCount + eCount;
		allUnits = new Unit[spriteCount];

		for (int i = 0; i < hCount; i++) {
			allUnits[i] = GameAssets.heroes[i];
		}
		for (int i = 0; i < eCount; i++) {
			allUnits[hCount + i] = GameAssets.enemies[i];
		}

		// 2. 按 y 升序插入排序
		sortOuter = 0;
		while (sortOuter < spriteCount) {
			sortIndex = sortOuter;
			sortedUnit = allUnits[sortOuter];
			// Insertion sort on pixel y: a unit lower on screen is drawn later and overlaps the
			// ones above it. Equal y values keep their merged order, heroes before enemies, so ys
			// 40, 10, 40 become 10, 40, 40 with the two 40s unswapped.
			while (sortIndex > 0 && allUnits[sortIndex - 1].y > sortedUnit.y) {
				allUnits[sortIndex] = allUnits[sortIndex - 1];
				sortIndex--;
			}
			allUnits[sortIndex] = sortedUnit;
			sortedUnit = null;
			sortOuter++;
		}

		// 3. 渲染
		for(int i=0;i<spriteCount;i++){
		 	allUnits[i].drawUnit(graphics, (short) GameAssets.map.cameraX, (short) GameAssets.map.cameraY);
		}
	}

	/**
	 * 绘制底栏和四角来回摆动的边框图。
	 */
	private void drawAnimatedBar(Graphics graphics, int offsetX, int offsetY, int maxLength) {

		// Segments are always drawn at screenHeight - 38 whatever offsetY is; only the corners
		// follow offsetY.
		final int maxSegments = maxLength / 10; // 每段 10px

		for (int i = 0; i < maxSegments; i++) {
			graphics.drawImage(barSegment, offsetX + i * 10, GameAssets.screenHeight - 38, 0);
		}

		// 动画帧 0..3 循环
		byte shift;
		// shift cycles 1, 2, 3, 0, pushing each corner 2 pixels further out per step, so the
		// corners pulse outwards by up to 6 pixels.
		if (blinkFrame < 3) {
			blinkFrame++;
			shift = blinkFrame;
		} else {
			blinkFrame = 0;
			shift = blinkFrame;
		}

		// 四角各画一次，按变换方式翻转
		graphics.drawImage(barCorner, offsetX - (shift << 1), offsetY, 0);
		// Transforms follow the Sprite constants: 2 mirrors horizontally for the upper right
		// corner, 1 flips vertically for the lower left, and 3 rotates 180 degrees for the lower
		// right. Anchor 20 is TOP | LEFT.
		graphics.drawRegion(barCorner, 0, 0, barCorner.getWidth(), barCorner.getHeight(), 2,
				offsetX + maxLength + (shift << 1) - 7, offsetY, 20);
		graphics.drawRegion(barCorner, 0, 0, barCorner.getWidth(), barCorner.getHeight(), 1,
				offsetX - (shift << 1), offsetY + 22, 20);
		graphics.drawRegion(barCorner, 0, 0, barCorner.getWidth() , barCorner.getHeight(), 3,
				offsetX + maxLength + (shift << 1) - 7, offsetY + 22, 20);
	}

	/**
	 * 在光标所在格子上绘制光标，并在右下角绘制图标。
	 */
	private void drawPlayerMarker(Graphics graphics) {
		// cursorCol scales the x axis and cursorRow the y axis. The minus 3 centres the larger
		// cursor image on the cell.
		graphics.drawImage(cursorImage, cursorCol * GameAssets.TILE_SIZE - GameAssets.map.cameraX - 3, cursorRow * GameAssets.cellHeight - GameAssets.map.cameraY - 3, 0);
		// hudImages[3] is anchored BOTTOM | RIGHT in the screen corner.
		graphics.drawImage(hudImages[3], GameAssets.screenWidth, GameAssets.screenHeight, 40);
	}

	/**
	 * 标记 reachableTiles 中的每个格子。
	 *
	 * @param graphics the graphics object to use.
	 */
	private void drawReachable(Graphics graphics) {
		graphics.setColor(99, 66, 57);
		for (int idx = 0; idx < reachableTiles.size(); ++idx) {
			final TilePoint tile = (TilePoint) reachableTiles.elementAt(idx);
			drawSelector(graphics, tile.row, tile.col);
		}
	}

	/**
	 * Draw the command menu and its build submenu to the display
	 */
	private void drawCommandMenu(Graphics graphics) {
		// 1. 先画按钮
		for (int i = 0; i < menuItemCount; i++) {
			if (i != menuIndex) {
				// Rows are 20 pixels apart and the block is centred vertically: with screenHeight
				// 320 and three items, rows start at y 131, 151 and 171. The x centres a 43-pixel
				// button, 98 on a 240-pixel screen.
				drawActionButton(graphics, (GameAssets.screenWidth - 43) >> 1, (GameAssets.screenHeight - menuItemCount * 20) / 2 + 1 + i * 20, commandNames[i], false);
			} else {
					drawActionButton(graphics, (GameAssets.screenWidth - 43) >> 1, (GameAssets.screenHeight - menuItemCount * 20) / 2 + 1 + i * 20, commandNames[i], true);
			}
		}

		// 2. 子菜单
		if (buildMode) {

			// The trap submenu sits 45 pixels right of the command column, its frames one row
			// lower, and lists all five trap names with their icons.
			graphics.setColor(0xFF4040);
			graphics.setFont(GameAssets.smallFont);
			for (int i = 0; i < trapNames.length; i++) {
				if (i != buildIndex) {
					graphics.drawImage(commandImages[0], (GameAssets.screenWidth - 43) / 2 + 45, (GameAssets.screenHeight - menuItemCount * 20) / 2 + 21 + i * 20,
							0);
				} else {
					graphics.drawImage(commandImages[8], (GameAssets.screenWidth - 43) / 2 + 45, (GameAssets.screenHeight - menuItemCount * 20) / 2 + 21 + i * 20,
							0);
				}

				graphics.drawImage(trapIcons[i], (GameAssets.screenWidth - 43) / 2 + 45 + 21, (GameAssets.screenHeight - trapNames.length * 20) / 2 + 51 + i * 20, 3);
			}
		}
	}

	/**
	 * Draw the menu shown after a move, and its build submenu, to the display.
	 *
	 * @param graphics the graphics object to use.
	 */
	private void drawAfterMoveMenu(Graphics graphics) {
		// 1. 画按钮
		if (!selectedUnit.showDamage) {

			// The command list is hidden while the moved unit is still showing a damage number.
			for (int i = 0; i < menuItemCount; i++) {
				if (i != menuIndex) {
					drawActionButton(graphics, (GameAssets.screenWidth - 43) >> 1, (GameAssets.screenHeight - menuItemCount * 20) / 2 + 1 + i * 20, afterMoveCommands[i], false);
				} else {
					drawActionButton(graphics, (GameAssets.screenWidth - 43) >> 1, (GameAssets.screenHeight - menuItemCount * 20) / 2 + 1 + i * 20, afterMoveCommands[i], true);
				}
			}
		}

		// 2. 子菜单
		if (buildMode) {

			graphics.setColor(0xFF4040);
			graphics.setFont(GameAssets.smallFont);
			for (int i = 0; i < trapNames.length; i++) {
				if (i != buildIndex) {
					// Unlike drawCommandMenu, the submenu here starts level with the first command
					// row.
					graphics.drawImage(commandImages[0], (GameAssets.screenWidth - 43) / 2 + 45, (GameAssets.screenHeight - menuItemCount * 20) / 2 + 1 + i * 20,
							0);
				} else {
					graphics.drawImage(commandImages[8], (GameAssets.screenWidth - 43) / 2 + 45, (GameAssets.screenHeight - menuItemCount * 20) / 2 + 1 + i * 20,
							0);
				}
				graphics.drawImage(trapIcons[i], (GameAssets.screenWidth - 43) / 2 + 45 + 21, (GameAssets.screenHeight - trapNames.length * 20) / 2 + 31 + i * 20, 3);
			}
		}
	}


    private void drawTargetTiles(Graphics graphics)
    {
        for (int i = 0; i < attackMarks.size(); i++)
        {
            graphics.setColor(255, 0, 0);
            drawHighlight(graphics, ((TilePoint) attackMarks.elementAt(i)).row, ((TilePoint) attackMarks.elementAt(i)).col);
        }
    }

    private void drawBattle(Graphics graphics)
    {
        // Normal attacks run battleStep 0 to 6, with 4 and 5 used only for the skill 6 second
        // strike; strategies run steps 0 to 4 in the else branch.
        if (!strategyAttack)
        {
            switch (battleStep)
            {
                case 0:
                    // The preview panel is drawn only on the player's turn, where it waits for
                    // confirm in handleBattleKey; during the enemy round step 0 moves on in one
                    // paint.
                    if (!enemyTurn)
                    {
                        // battle preview panel: left half plus its mirrored right half
                        panelX = GameAssets.screenWidth - (battleImages[1].getWidth() << 1) >> 1;
                        panelY = GameAssets.screenHeight - battleImages[1].getHeight() >> 1;
                        graphics.drawImage(battleImages[1], panelX, panelY, 0);
                        GraphicsUtil.drawClippedImage(graphics, battleImages[1], 0, 0, battleImages[1].getWidth(), battleImages[1].getHeight(), 2,
                                panelX + battleImages[1].getWidth(), panelY, 0);
                        graphics.drawImage(heroPortrait, panelX + 6, panelY + 67, 36);
                        graphics.drawImage(enemyPortrait, panelX + 90, panelY + 67, 36);
                        for (int i = 0; i < 4; i++)
                        {
                            graphics.drawImage(battleImages[8], panelX + 8, panelY + 74 + i * 14, 0);
                            graphics.drawImage(battleImages[8], panelX + 90, panelY + 74 + i * 14, 0);
                            graphics.drawImage(battleImages[i + 4], panelX + 9, panelY + 75 + i * 14, 0);
                            graphics.drawImage(battleImages[i + 4], panelX + 150 - 9, panelY + 75 + i * 14, 24);
                        }
                        graphics.drawImage(battleImages[3], panelX + 58, panelY + 40, 0);
                        graphics.drawImage(battleImages[2], panelX + 60, panelY + 42, 0);
                        // The left column shows the hero's attack, defense and hp and the right
                        // column the enemy's, right-aligned with anchor 40. The arrow under each
                        // reflects terrainSuits for that unit's troop type and tile.
                        GraphicsUtil.drawNumber(graphics, selectedUnit.attack, panelX + 35, panelY + 77, digitsA, 6, 7, 36);
                        GraphicsUtil.drawNumber(graphics, selectedUnit.defense, panelX + 35, panelY + 77 + 14, digitsA, 6, 7, 36);
                        GraphicsUtil.drawNumber(graphics, selectedUnit.hp, panelX + 35, panelY + 77 + 28, digitsA, 6, 7, 36);
                        if (terrainSuits(selectedUnit))
                        {
                            graphics.drawImage(arrowImages[0], panelX + 40, panelY + 77 + 38, 20);
                        }
                        else
                        {
                            graphics.drawImage(arrowImages[1], panelX + 40, panelY + 77 + 38, 20);
                        }
                        GraphicsUtil.drawNumber(graphics, enemyUnit.attack, panelX + 115, panelY + 77, digitsA, 6, 7, 40);
                        GraphicsUtil.drawNumber(graphics, enemyUnit.defense, panelX + 115, panelY + 77 + 14, digitsA, 6, 7, 40);
                        GraphicsUtil.drawNumber(graphics, enemyUnit.hp, panelX + 115, panelY + 77 + 28, digitsA, 6, 7, 40);
                        if (terrainSuits(enemyUnit))
                        {
                            graphics.drawImage(arrowImages[0], panelX + 110, panelY + 77 + 38, 24);
                        }
                        else
                        {
                            graphics.drawImage(arrowImages[1], panelX + 110, panelY + 77 + 38, 24);
                        }
                        // advantage gauge picked from the difference of the expected damages
                        if (attackDamage - counterDamage >= 501)
                        {
                            // Example: attackDamage 700 and counterDamage 250 differ by 450, which
                            // selects battleImages[14]. A difference of -51 lands in the even
                            // band, image 12, because that band is tested first.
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
                        graphics.drawImage(battleImages[16], 0, GameAssets.screenHeight, 36);
                        graphics.drawImage(battleImages[17], GameAssets.screenWidth, GameAssets.screenHeight, 40);
                        break;
                    }
                    battleStep++;
                    break;
                case 1:
                    // While the attack animation plays, both units are put in state 9 (the hero
                    // only if it is not type 3); once the target shows a damage number the
                    // animation is not drawn.
                    if (!GameAssets.attackAnim.isFinished())
                    {
                        if (!enemyUnit.showDamage)
                        {
                            if (!enemyTurn)
                            {
                                GameAssets.attackAnim.setPosition(enemyUnit.x - GameAssets.map.cameraX, enemyUnit.y - GameAssets.map.cameraY);
                            }
                            enemyUnit.setState((byte) 9);
                            if (selectedUnit.type != 3)
                            {
                                selectedUnit.setState((byte) 9);
                            }
                            GameAssets.attackAnim.draw(graphics);
                            GameAssets.attackAnim.nextFrame();
                        }
                        break;
                    }
                    // Portraits are dropped once the strike lands, freeing their images.
                    heroPortrait = null;
                    enemyPortrait = null;
                    enemyUnit.setState((byte) 0);
                    if (selectedUnit.type != 3)
                    {
                        selectedUnit.setState((byte) 6);
                    }
                    // Damage is computed again when the strike lands, so a random bonus can differ
                    // from the preview numbers. On the enemy's turn the enemy is the attacker, so
                    // attackDamage hits the hero and counterDamage the enemy.
                    if (!enemyTurn)
                    {
                        resolveAttack(selectedUnit, enemyUnit);
                        enemyUnit.hp -= attackDamage;
                        selectedUnit.hp -= counterDamage;
                        if (applyStatus)
                        {
                            enemyUnit.buffTurns = statusTurns;
                            GameAssets.hpAndBuffAnim.setSequence(0);
                            GameAssets.hpAndBuffAnim.setFrame(0);
                        }
                    }
                    else
                    {
                        resolveAttack(enemyUnit, selectedUnit);
                        enemyUnit.hp -= counterDamage;
                        selectedUnit.hp -= attackDamage;
                        if (applyStatus)
                        {
                            selectedUnit.buffTurns = statusTurns;
                            GameAssets.hpAndBuffAnim.setSequence(0);
                            GameAssets.hpAndBuffAnim.setFrame(0);
                        }
                    }
                    // Only the first number is shown now; step 2 shows the counter once this one
                    // has finished.
                    if (!enemyTurn)
                    {
                        enemyUnit.displayDamage(attackDamage);
                    }
                    else
                    {
                        selectedUnit.displayDamage(attackDamage);
                    }
                    battleStep++;
                    break;
                case 2:
                    if (!enemyTurn)
                    {
                        if (!enemyUnit.showDamage)
                        {
                            // A zero counter means the target could not reach back, so no number
                            // is shown for it.
                            if (counterDamage != 0)
                            {
                                selectedUnit.displayDamage(counterDamage);
                            }
                            battleStep++;
                        }
                        break;
                    }
                    if (!selectedUnit.showDamage)
                    {
                        if (counterDamage != 0)
                        {
                            enemyUnit.displayDamage(counterDamage);
                        }
                        battleStep++;
                    }
                    break;
                case 3:
                    if (!selectedUnit.showDamage && !enemyUnit.showDamage)
                    {
                        // skill 6 grants a second attack while below half HP
                        if (selectedUnit.hasSkill(6) && selectedUnit.hp < selectedUnit.maxHp * 0.5)
                        {
                            battleStep++;
                            GameAssets.attackAnim.setFrame(0);
                            GameAssets.attackAnim.setPosition(enemyUnit.x - GameAssets.map.cameraX, enemyUnit.y - GameAssets.map.cameraY);
                            System.out.println("\u766b\u72c2\u53d1\u4f5c,\u518d\u6765\u4e00\u6b21!");
                            break;
                        }
                        // Without a second strike the exchange ends here: the dead are flagged,
                        // and play goes to phase 7 for a hero or to phase 8 for the enemy round,
                        // with the enemy marked as having acted.
                        battleStep = 0;
                        if (enemyUnit.hp <= 0)
                        {
                            enemyUnit.isDead = true;
                            enemyUnit.startEffect();
                        }
                        if (selectedUnit.hp <= 0)
                        {
                            selectedUnit.isDead = true;
                            selectedUnit.reviveTurns = GameAssets.reviveDelay;
                            selectedUnit.startEffect();
                        }
                        if (!enemyTurn)
                        {
                            phase = 7;
                            break;
                        }
                        enemyUnit.isBusy = true;
                        phase = 8;
                    }
                    break;
                case 4:
                    if (!GameAssets.attackAnim.isFinished())
                    {
                        GameAssets.attackAnim.draw(graphics);
                        GameAssets.attackAnim.nextFrame();
                        break;
                    }
                    // The second strike has no counter; only the enemy takes damage and may gain a
                    // status.
                    resolveAttack(selectedUnit, enemyUnit);
                    enemyUnit.hp -= attackDamage;
                    if (attackDamage != 0)
                    {
                        enemyUnit.displayDamage(attackDamage);
                    }
                    if (applyStatus)
                    {
                        enemyUnit.buffTurns = statusTurns;
                        GameAssets.hpAndBuffAnim.setSequence(0);
                        GameAssets.hpAndBuffAnim.setFrame(0);
                    }
                    battleStep++;
                    break;
                case 5:
                    if (!enemyUnit.showDamage)
                    {
                        if (enemyUnit.hp <= 0)
                        {
                            enemyUnit.isDead = true;
                            enemyUnit.startEffect();
                        }
                        if (selectedUnit.hp <= 0)
                        {
                            selectedUnit.isDead = true;
                            selectedUnit.reviveTurns = GameAssets.reviveDelay;
                            selectedUnit.startEffect();
                        }
                        battleStep++;
                    }
                    break;
                case 6:
                    // Waits for the enemy's death effect, if any, before leaving the battle.
                    if (!enemyUnit.showEffect)
                    {
                        if (!enemyTurn)
                        {
                            phase = 7;
                        }
                        else
                        {
                            enemyUnit.isBusy = true;
                            phase = 8;
                        }
                        battleStep = 0;
                        strategyAttack = false;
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
                    if (animFrame < 5)
                    {
                        // x runs 220 down to 160 over frames 0 to 4, 135 to 115 over 5 to 15, then
                        // 110 down to -25 over 16 to 25; frame 26 moves on. The frame image sits
                        // one pixel right of the portrait.
                        graphics.drawImage(GameAssets.characterImages[selectedUnit.rank - 1], 220 - animFrame * 15, GameAssets.screenHeight >> 1, 3);
                        graphics.drawImage(GameAssets.frameImage, 221 - animFrame * 15, GameAssets.screenHeight / 2, 3);
                        animFrame++;
                        break;
                    }
                    if (animFrame >= 5 && animFrame <= 15)
                    {
                        graphics.drawImage(GameAssets.characterImages[selectedUnit.rank - 1], 145 - (animFrame << 1), GameAssets.screenHeight >> 1, 3);
                        graphics.drawImage(GameAssets.frameImage, 146 - (animFrame << 1), GameAssets.screenHeight / 2, 3);
                        animFrame++;
                        break;
                    }
                    if (animFrame > 15 && animFrame <= 25)
                    {
                        graphics.drawImage(GameAssets.characterImages[selectedUnit.rank - 1], 125 - (animFrame - 15) * 15, GameAssets.screenHeight >> 1, 3);
                        graphics.drawImage(GameAssets.frameImage, 126 - (animFrame - 15) * 15, GameAssets.screenHeight / 2, 3);
                        animFrame++;
                        break;
                    }
                    if (animFrame > 25)
                    {
                        animFrame = 0;
                        battleStep++;
                    }
                    break;
                case 1:
                    if (!GameAssets.magicAnim.isFinished())
                    {
                        GameAssets.magicAnim.draw(graphics);
                        GameAssets.magicAnim.nextFrame();
                        break;
                    }
                    // One roll between magicMin and magicMax applies to every enemy standing on a
                    // current mark, so several enemies can be hit by one cast.
                    attackDamage = (short) GraphicsUtil.randomInt(GameAssets.magicMin, GameAssets.magicMax);
                    // damage every enemy standing on one of the targeted tiles
                    for (int i = 0; i < attackMarks.size(); i++)
                    {
                        TilePoint tile = (TilePoint) attackMarks.elementAt(i);
                        for (int j = 0; j < GameAssets.enemies.length; j++)
                        {
                            if (tile.row == GameAssets.enemies[j].tileRow && tile.col == GameAssets.enemies[j].tileCol)
                            {
                                GameAssets.enemies[j].hp -= attackDamage;
                                GameAssets.enemies[j].displayDamage(attackDamage);
                            }
                        }
                    }
                    // Casting costs 20 mp, the threshold the command menus require before offering
                    // it.
                    selectedUnit.mp -= 20;
                    battleStep++;
                    break;
                case 2:
                    for (int i = 0; i < GameAssets.enemies.length; i++)
                    {
                        if (GameAssets.enemies[i].showDamage)
                        {
                            return;
                        }
                    }
                    battleStep++;
                    break;
                case 3:
                    for (int i = 0; i < GameAssets.enemies.length; i++)
                    {
                        if (GameAssets.enemies[i].hp <= 0)
                        {
                            GameAssets.enemies[i].isDead = true;
                            GameAssets.enemies[i].startEffect();
                        }
                    }
                    battleStep++;
                    break;
                case 4:
                    battleStep = 0;
                    strategyAttack = false;
                    phase = 7;
                    break;
                default:
                    break;
            }
        }
        // checkVictory runs on every battle paint, so the turn limit and the loss of every hero
        // take effect from here.
        checkVictory();
    }

    private void drawBarracks(Graphics graphics)
    {
        // Runs in phase 7 only after finishUnitTurn has set enemyTurn, once no hero can act. It
        // heals, shows a 10-paint banner, applies per-turn skills and hands over to the enemy
        // round in phase 8.
        if (enemyTurn)
        {
            // units standing on a barracks tile recover 20% of their max HP once per turn
            for (int i = 0; i < GameAssets.heroes.length; i++)
            {
                // Heroes on terrain 14 regain 20 percent of maxHp once per round; healed stops the
                // same hero being healed again on later banner paints. maxHp 1200 gives +240,
                // capped at maxHp. scrollMap also sets EventScript.ready.
                if (GameAssets.map.terrainAt(GameAssets.heroes[i].tileRow, GameAssets.heroes[i].tileCol) == 14 && !GameAssets.heroes[i].healed)
                {
                    scrollMap(GameAssets.heroes[i].x, GameAssets.heroes[i].y);
                    GameAssets.heroes[i].displayCritDamage(GameAssets.heroes[i].maxHp * 20 / 100, (byte) 1);
                    GameAssets.heroes[i].hp += GameAssets.heroes[i].maxHp * 20 / 100;
                    if (GameAssets.heroes[i].hp > GameAssets.heroes[i].maxHp)
                    {
                        GameAssets.heroes[i].hp = GameAssets.heroes[i].maxHp;
                    }
                    GameAssets.heroes[i].healed = true;
                    System.out.println("\u519b\u8425\u52a0\u8840");
                }
            }
            if (bannerStep < 10)
            {
                graphics.setFont(GameAssets.smallFont);
                GraphicsUtil.drawFrame(graphics, 0, GameAssets.screenHeight >> 1, GameAssets.screenWidth, 50, dialog.cornerImageA, dialog.bodyImage, dialog.cornerImageB, 1, 1, 1, 1);
                graphics.drawImage(hudImages[1], GameAssets.screenWidth >> 1, GameAssets.screenHeight / 2 + 17, 17);
                bannerStep++;
                return;
            }
            for (int i = 0; i < GameAssets.heroes.length; i++)
            {
                // skill 4 restores MP, skill 10 restores 5% HP each turn
                if (GameAssets.heroes[i].hasSkill(4))
                {
                    GameAssets.heroes[i].mp += 5;
                    if (GameAssets.heroes[i].mp > GameAssets.heroes[i].maxMp)
                    {
                        System.out.println("\u4eba\u5c0f\u5934\u5927");
                        GameAssets.heroes[i].mp = GameAssets.heroes[i].maxMp;
                    }
                }
                if (GameAssets.heroes[i].hasSkill(10))
                {
                    GameAssets.heroes[i].hp += 5 * GameAssets.heroes[i].maxHp / 100;
                    if (GameAssets.heroes[i].hp > GameAssets.heroes[i].maxHp)
                    {
                        System.out.println("\u7231\u5fc3\u629a\u6170");
                        GameAssets.heroes[i].hp = GameAssets.heroes[i].maxHp;
                    }
                }
            }
            // turnCount advances once per round here, and the turn trigger is rearmed for its
            // matching turn.
            turnCount++;
            turnTriggerFired = false;
            for (int i = 0; i < GameAssets.heroes.length; i++)
            {
                GameAssets.heroes[i].healed = false;
                if (GameAssets.heroes[i].buffTurns > 0)
                {
                    GameAssets.heroes[i].buffTurns--;
                }
                // Marking heroes busy keeps them from acting during the enemy round;
                // updateEnemyTurn clears it when the round ends.
                GameAssets.heroes[i].isBusy = true;
            }
            bannerStep = 0;
            phase = 8;
            aiStep = 0;
        }
    }

    private void drawSetup(Graphics graphics)
    {
        // Background: a row of backImages[0] across the top and a 12 by 12 grid of backImages[1]
        // under it.
        for (int i = 0; i < 12; i++)
        {
            graphics.drawImage(backImages[0], 0 + i * backImages[0].getWidth(), 0, 0);
            for (int j = 0; j < 12; j++)
            {
                graphics.drawImage(backImages[1], 0 + i * backImages[1].getWidth(), backImages[0].getHeight() + j * backImages[1].getHeight(), 0);
            }
        }
        graphics.drawImage(setupTitle, GameAssets.screenWidth >> 1, 20, 3);
        if (blinkFrame < 3)
        {
            blinkFrame++;
        }
        else
        {
            blinkFrame = 0;
        }
        graphics.setColor(5847464);
        // The 20-pixel bar starts 2 pixels above the row at 40 + 30 * menuIndex.
        graphics.fillRect(0, 38 + menuIndex * 30, GameAssets.screenWidth, 20);
        // The right arrow follows the type name's width, so menuIndex must index a player unit.
        graphics.drawImage(arrowImage, 110 + GameAssets.smallFont.stringWidth(troopTypeNames[GameAssets.heroes[menuIndex].type]) + (blinkFrame << 1), 40 + menuIndex * 30, 0);
        // The left arrow is the same image mirrored, bobbing left while the right one bobs right.
        graphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 70 - (blinkFrame << 1), 40 + menuIndex * 30, 0);
        for (int i = 0; i < GameAssets.heroes.length; i++)
        {
            // Portrait index 10 + rank needs detailImages to reach that far.
            graphics.drawImage(detailImages[10 + GameAssets.heroes[i].rank], 20, 40 + i * 30, 0);
            // A quarter of troopTypeImage's height is passed together with the hero's type, which
            // setup's left and right keys keep within 0 to 3.
            GraphicsUtil.drawImageRegion(graphics, troopTypeImage, 90, 40 + i * 30, troopTypeImage.getWidth(), troopTypeImage.getHeight() / 4, GameAssets.heroes[i].type, 0);
            // setupDigits holds ten glyphs of equal width.
            GraphicsUtil.drawNumber(graphics, GameAssets.heroes[i].hp, 170, 40 + i * 30, setupDigits, setupDigits.getWidth() / 10, setupDigits.getHeight(), 20);
        }
        graphics.drawImage(startButton, 0, GameAssets.screenHeight - startButton.getHeight(), 0);
    }

    private void drawLevelSelect(Graphics graphics)
    {
        // the same corner image mirrored into all four screen corners
        AnimSprite.drawImageRegion(graphics, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 0, 0, 0, 0);
        AnimSprite.drawImageRegion(graphics, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 2, GameAssets.screenWidth, 0, 24);
        AnimSprite.drawImageRegion(graphics, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 1, 0, GameAssets.screenHeight, 36);
        AnimSprite.drawImageRegion(graphics, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 3, GameAssets.screenWidth, GameAssets.screenHeight, 40);
        graphics.setFont(GameAssets.smallFont);
        // The title strip is clipped to 218 by 55 pixels at (11, 20) and tiled 15 times; the clip
        // is restored to the full screen before the rest.
        graphics.setClip(11, 20, 218, 55);
        for (int i = 0; i < 15; i++)
        {
            graphics.drawImage(levelImages[2], i * levelImages[2].getWidth(), 20, 0);
        }
        graphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
        graphics.drawImage(levelImages[1], GameAssets.screenWidth / 2, 29, 17);
        for (int i = 0; i < 4; i++)
        {
            if (i == levelCursor)
            {
                graphics.drawImage(buttonImages[1], GameAssets.screenWidth / 2, 106 + i * 40, 17);
            }
            else
            {
                graphics.drawImage(buttonImages[0], GameAssets.screenWidth / 2, 106 + i * 40, 17);
            }
            // Entries 0 to 15 come from a_1 to a_16 and 16 to 31 from b_1 to b_16; the highlighted
            // row uses the second set, so level 5 highlighted draws levelLabels[21].
            if (levelCursor == i)
            {
                graphics.drawImage(levelLabels[levelScroll + i + 16], GameAssets.screenWidth / 2, 113 + i * 40, 17);
            }
            else
            {
                graphics.drawImage(levelLabels[levelScroll + i], GameAssets.screenWidth / 2, 113 + i * 40, 17);
            }
            // lock icon on entries that are not unlocked yet
            if (i + levelScroll > unlockedLevel)
            {
                graphics.drawImage(levelImages[4], 58, 118 + i * 40, 20);
            }
        }
        // The arrows shift by 3 pixels for 3 of every 5 paints. The up arrow appears only when the
        // list is not at level 0; the down arrow, the same image rotated 180 degrees, is always
        // drawn.
        if (++arrowTimer % 5 < 3)
        {
            arrowOffset = 3;
        }
        else
        {
            arrowOffset = 0;
        }
        if (levelCursor + levelScroll > 0)
        {
            graphics.drawImage(levelImages[3], 112, 87 - arrowOffset, 0);
        }
        graphics.drawRegion(levelImages[3], 0, 0, levelImages[3].getWidth(), levelImages[3].getHeight(), 3, 112, 270 + arrowOffset, 0);
    }

    private void drawUnitsAtCursor(Graphics graphics)
    {
        // Enemies match on position alone while heroes must also be alive, so a dead hero left on
        // its tile shows no HUD. When both sides match, the hero's HUD is drawn last.
        for (int i = 0; i < GameAssets.enemies.length; i++)
        {
            if (GameAssets.enemies[i].tileRow == cursorRow && GameAssets.enemies[i].tileCol == cursorCol)
            {
                drawHud(graphics, GameAssets.enemies[i]);
                graphics.drawImage(hudImages[4], 0, GameAssets.screenHeight, 36);
            }
        }
        for (int i = 0; i < GameAssets.heroes.length; i++)
        {
            if (!GameAssets.heroes[i].isDead && GameAssets.heroes[i].tileRow == cursorRow && GameAssets.heroes[i].tileCol == cursorCol)
            {
                drawHud(graphics, GameAssets.heroes[i]);
                graphics.drawImage(hudImages[4], 0, GameAssets.screenHeight, 36);
            }
        }
    }

    private void drawGameMenu(Graphics graphics)
    {
        // The panel is 108 by 124 pixels and centred: on 240 by 320 it starts at (66, 98). Its top
        // is a left cap, three middle pieces and the cap mirrored on the right.
        panelX = GameAssets.screenWidth - 108 >> 1;
        panelY = GameAssets.screenHeight - 124 >> 1;
        graphics.drawImage(pauseMenuImages[9], panelX + 1, panelY + 2, 0);
        graphics.drawImage(pauseMenuImages[10], panelX - 8, panelY, 0);
        graphics.drawImage(pauseMenuImages[0], panelX + 16, panelY, 0);
        graphics.drawImage(pauseMenuImages[0], panelX + 40, panelY, 0);
        graphics.drawImage(pauseMenuImages[0], panelX + 64, panelY, 0);
        GraphicsUtil.drawClippedImage(graphics, pauseMenuImages[10], 0, 0, pauseMenuImages[10].getWidth(), pauseMenuImages[10].getHeight(), 2, panelX + 88, panelY, 0);
        // entry 3 is the sound toggle, drawn according to the current sound setting
        for (int i = 2; i < 5; i++)
        {
            // Rows i = 2..4 match menuIndex 1..3, at y offsets 15, 35 and 55. A highlighted row
            // uses image i + 4, or 7 and 12 for the sound row.
            if (i != menuIndex + 1)
            {
                if (i != 3)
                {
                    graphics.drawImage(pauseMenuImages[i], panelX + 26, panelY - 25 + i * 20, 0);
                }
                else if (music.playNow == 0)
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
            else if (music.playNow == 0)
            {
                graphics.drawImage(pauseMenuImages[7], panelX + 26, panelY - 25 + i * 20, 0);
            }
            else
            {
                graphics.drawImage(pauseMenuImages[12], panelX + 26, panelY - 25 + i * 20, 0);
            }
        }
        if (confirmVisible)
        {
            // + binds before >>, so the width is (60 + 240) / 2 = 150 on a 240-pixel screen,
            // starting at x 240 / 4 - 15 = 45.
            GraphicsUtil.drawFrame(graphics, GameAssets.screenWidth / 4 - 15, GameAssets.screenHeight >> 1, 60 + GameAssets.screenWidth >> 1, 50, dialog.cornerImageA, dialog.bodyImage, dialog.cornerImageB, 1, 1, 1, 1);
            graphics.setColor(0);
            GraphicsUtil.drawText(graphics, "\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", GameAssets.screenWidth >> 1, GameAssets.screenHeight / 2 + 13, 17);
            GraphicsUtil.drawText(graphics, "\u662f", 0, GameAssets.screenHeight, 36);
            GraphicsUtil.drawText(graphics, "\u5426", GameAssets.screenWidth, GameAssets.screenHeight, 40);
        }
    }

    private void drawHelp(Graphics graphics)
    {
        // From the main menu help uses the tiled background and blinking arrow; from the pause
        // menu, where phase is still 9, it uses a plain fill over the map.
        if (phase != 9)
        {
            for (int i = 0; i < 12; i++)
            {
                graphics.drawImage(backImages[0], 0 + i * backImages[0].getWidth(), 0, 0);
                for (int j = 0; j < 12; j++)
                {
                    graphics.drawImage(backImages[1], 0 + i * backImages[1].getWidth(), backImages[0].getHeight() + j * backImages[1].getHeight(), 0);
                }
            }
            if (blinkFrame < 3)
            {
                graphics.drawImage(backImages[10], GameAssets.screenWidth >> 1, GameAssets.screenHeight - 30 + blinkFrame, 3);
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
            graphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
        }
        graphics.setFont(GameAssets.smallFont);
        graphics.setColor(0);
        GraphicsUtil.drawText(graphics, "\u6e38\u620f\u5e2e\u52a9", GameAssets.screenWidth >> 1, 10, 17);
        // twelve lines per help page
        for (int i = helpPage * 12; i < helpPage * 12 + 12; i++)
        {
            // The last page may be short; indexes past the end of textLines are skipped.
            if (i < textLines.length)
            {
                GraphicsUtil.drawText(graphics, textLines[i], helpTextX, 50 + (i - helpPage * 12) * 20, 0);
            }
        }
        GraphicsUtil.drawText(graphics, "\u8fd4\u56de", GameAssets.screenWidth, GameAssets.screenHeight, 40);
    }

    private void drawOptions(Graphics graphics)
    {
        for (int i = 0; i < 12; i++)
        {
            graphics.drawImage(backImages[0], 0 + i * backImages[0].getWidth(), 0, 0);
            for (int j = 0; j < 12; j++)
            {
                graphics.drawImage(backImages[1], 0 + i * backImages[1].getWidth(), backImages[0].getHeight() + j * backImages[1].getHeight(), 0);
            }
        }
        graphics.setFont(GameAssets.smallFont);
        graphics.setColor(0);
        GraphicsUtil.drawText(graphics, "\u6e38\u620f\u8bbe\u7f6e", GameAssets.screenWidth >> 1, 10, 17);
        // One of two labels is drawn depending on music.playNow, 0 or anything else.
        if (music.playNow == 0)
        {
            GraphicsUtil.drawText(graphics, "\u58f0\u97f3  \u5173", GameAssets.screenWidth >> 1, 100, 33);
        }
        else
        {
            GraphicsUtil.drawText(graphics, "\u58f0\u97f3  \u5f00", GameAssets.screenWidth >> 1, 100, 33);
        }
        GraphicsUtil.drawText(graphics, "\u8fd4\u56de", GameAssets.screenWidth, GameAssets.screenHeight, 40);
    }



    private void drawAboutScreen(Graphics g) {
        for (int x = 0; x < 12; x++) {
            g.drawImage(backImages[0], 0 + x * backImages[0].getWidth(), 0, 0);
            for (int y = 0; y < 12; y++) {
                g.drawImage(backImages[1], 0 + x * backImages[1].getWidth(), backImages[0].getHeight() + y * backImages[1].getHeight(), 0);
            }
        }
        g.setFont(GameAssets.smallFont);
        g.setColor(0);
        for (int a = 0; a < textLines.length; a++) {
            // helpPage acts as a page index of 12 lines at 20 pixels each. With helpPage 1,
            // line 12 lands at y 50 and earlier lines fall above the screen.
            GraphicsUtil.drawText(g, textLines[a], helpTextX, 50 + (a - helpPage * 12) * 20, 0);
        }

        GraphicsUtil.drawText(g, "关于", GameAssets.screenWidth >> 1, 10, 17);
        GraphicsUtil.drawText(g, "返回", GameAssets.screenWidth, GameAssets.screenHeight, 40);
    }



    /**
     * 根据光标所在地形和所选单位类型设置修正值
     */
    private void updateTerrainOffsets() {
        // The offsets feed only the phase-2 terrain panel; combat uses computeDamage's own tables,
        // so the two can differ. Example: type 2 on terrain 2 shows -50 and -50 here.
        terrainName = "平原";
        int a = GameAssets.map.terrainAt(cursorRow, cursorCol);
        switch (a) {
            // Terrain codes missing from this switch leave terrainAttack and terrainDefense at
            // their old values. So do unit types other than 0 to 3. terrainName still resets to the
            // default name either way.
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
                        terrainAttack = 0;
                        terrainDefense = 0;
                        break;
                    case 1:
                        terrainAttack = 20;
                        terrainDefense = 0;
                        break;
                    case 2:
                        terrainAttack = 30;
                        terrainDefense = 20;
                        break;
                    case 3:
                        terrainAttack = 0;
                        terrainDefense = 0;
                        break;
                }
                break;
            case 2:
                switch (selectedUnit.type) {
                    case 0:
                        terrainAttack = 20;
                        terrainDefense = 30;
                        break;
                    case 1:
                        terrainAttack = 30;
                        terrainDefense = 15;
                        break;
                    case 2:
                        terrainAttack = -50;
                        terrainDefense = -50;
                        break;
                    case 3:
                        terrainAttack = 0;
                        terrainDefense = 0;
                        break;
                }
                break;
            case 3:
                switch (selectedUnit.type) {
                    case 0:
                        terrainAttack = -70;
                        terrainDefense = -50;
                        break;
                    case 1:
                        terrainAttack = -70;
                        terrainDefense = -50;
                        break;
                    case 2:
                        terrainAttack = -50;
                        terrainDefense = -30;
                        break;
                    case 3:
                        terrainAttack = 0;
                        terrainDefense = 0;
                        break;
                }
                break;
            case 4:
                switch (selectedUnit.type) {
                    case 0:
                        terrainAttack = 30;
                        terrainDefense = 15;
                        break;
                    case 1:
                        terrainAttack = -30;
                        terrainDefense = 0;
                        break;
                    case 2:
                        terrainAttack = -20;
                        terrainDefense = -20;
                        break;
                    case 3:
                        terrainAttack = 0;
                        terrainDefense = 0;
                        break;
                }
                break;
            // Terrain 5 and 6 clear terrainName and zero both offsets for every unit type.
            case 5: {
                terrainName = null;
                terrainAttack = 0;
                terrainDefense = 0;
                break;
            }
            case 6: {
                terrainName = null;
                terrainAttack = 0;
                terrainDefense = 0;
                break;
            }
        }

    }

    private void drawUnitPanel(Graphics g) {
        if (detailOpen) {
            // The panel is 176 by 208 pixels and centred: on 240 by 320 it starts at (32, 56).
            // detailImages[0] is the left half and is drawn again mirrored 86 pixels to the right.
            panelX = GameAssets.screenWidth - 176 >> 1;
            panelY = GameAssets.screenHeight - 208 >> 1;
            g.drawImage(detailImages[0], panelX, panelY, 0);
            GraphicsUtil.drawClippedImage(g, detailImages[0], 0, 0, detailImages[0].getWidth(), detailImages[0].getHeight(), 2, panelX + 86, panelY, 0);
            if (detailUnit.camp == 0) {
                // Anchor 36 is BOTTOM | LEFT, so the portrait's lower-left corner sits at this
                // point. Camp 0 uses heroPortrait and any other camp uses enemyPortrait.
                g.drawImage(heroPortrait, panelX + 10, panelY + 80, 36);
            } else {
                g.drawImage(enemyPortrait, panelX + 10, panelY + 80, 36);
            }
            // The hp bar and the number beside it both read detailUnit.hp, the bar scaled against
            // maxHp.
            GraphicsUtil.drawProgressBar(g, detailUnit.hp, detailUnit.maxHp, hpImage, panelX + 92, panelY + 65, 0);
            //数字
            GraphicsUtil.drawNumber(g, detailUnit.hp, panelX + 100, panelY + 67, digitsB, 6, 7, 36);
            // The unit's kind picks image 20 + kind; initLevelUnits sets every hero's kind from
            // the chapter.
            g.drawImage(detailImages[detailUnit.kind + 20], panelX + 60, panelY + 40, 0);
            // Camp 0 units show a level banner. Other camps show a name image chosen by belongId.
            if (detailUnit.camp == 0) {
                g.drawImage(detailImages[10 + detailUnit.rank], GameAssets.screenWidth - detailImages[10 + detailUnit.rank].getWidth() >> 1, panelY + 16, 0);
            } else {
                g.drawImage(nameImages[detailUnit.belongId], GameAssets.screenWidth - nameImages[detailUnit.belongId].getWidth() >> 1, panelY + 16, 0);
            }
            g.drawImage(detailImages[9], panelX + 60, panelY + 60, 0);
            g.drawImage(detailImages[4], panelX + 15, panelY + 80, 0);
            g.drawImage(detailImages[6], panelX + 72, panelY + 80, 0);
            g.drawImage(detailImages[5], panelX + 128, panelY + 80, 0);
            detailUnit.drawAt(g, 6, 7, panelX + 140, panelY + 135);
            g.drawImage(detailImages[7], panelX + 18, panelY + 162, 0);
            g.drawImage(detailImages[1], panelX + 50, panelY + 160, 0);
            g.drawImage(detailImages[1], panelX + 50, panelY + 170, 0);
            g.drawImage(detailImages[1], panelX + 78, panelY + 160, 0);
            g.drawImage(detailImages[1], panelX + 78, panelY + 170, 0);
            g.drawImage(detailImages[1], panelX + 106, panelY + 160, 0);
            g.drawImage(detailImages[1], panelX + 106, panelY + 170, 0);
            // Three stat rows, each built from two background cells, a label image on the left and
            // a value image anchored TOP | RIGHT.
            for (int a = 0; a < 3; a++) {
                g.drawImage(battleImages[8], panelX + 18 + battleImages[8].getWidth(), panelY + 100 + a * (battleImages[8].getHeight() + 5), 0);
                g.drawImage(battleImages[8], panelX + 18, panelY + 100 + a * (battleImages[8].getHeight() + 5), 0);
                g.drawImage(detailImages[a + 17], panelX + 20, panelY + 101 + a * (battleImages[8].getHeight() + 5), 0);
                g.drawImage(battleImages[a + 4], panelX + 122, panelY + 101 + a * (battleImages[8].getHeight() + 5), 24);
            }

            skillCount = 0;

            g.setColor(0);
            // Skill id 0 marks an empty slot. Any other id s picks text s - 1 and icon 34 + s.
            // skillCount numbers only the non-empty skills. Slots 0 to 5 fill two rows of three
            // at x 50, 78 and 106. Skills past the sixth are counted but not drawn.
            for (int a = 0; a < detailUnit.skills.length; a++) {
                if (detailUnit.skills[a] != 0) {
                    if (skillCount == 0) {
                        if (menuIndex == skillCount) {
                            GraphicsUtil.drawScrollingText(g, skillTexts[detailUnit.skills[a] - 1], 3, panelX + 30, panelY + 170, 120, 40);
                            g.drawImage(detailImages[47], panelX + 50, panelY + 160, 0);
                        }
                        g.drawImage(detailImages[34 + detailUnit.skills[a]], panelX + 52, panelY + 158, 0);
                    }
                    if (skillCount == 1) {
                        if (menuIndex == skillCount) {
                            GraphicsUtil.drawScrollingText(g, skillTexts[detailUnit.skills[a] - 1], 3, panelX + 30, panelY + 170, 120, 40);
                            g.drawImage(detailImages[47], panelX + 78, panelY + 160, 0);
                        }
                        g.drawImage(detailImages[34 + detailUnit.skills[a]], panelX + 80, panelY + 158, 0);
                    }
                    if (skillCount == 2) {
                        if (menuIndex == skillCount) {
                            GraphicsUtil.drawScrollingText(g, skillTexts[detailUnit.skills[a] - 1], 3, panelX + 30, panelY + 170, 120, 40);
                            g.drawImage(detailImages[47], panelX + 106, panelY + 160, 0);
                        }
                        g.drawImage(detailImages[34 + detailUnit.skills[a]], panelX + 108, panelY + 158, 0);
                    }
                    if (skillCount == 3) {
                        if (menuIndex == skillCount) {
                            GraphicsUtil.drawScrollingText(g, skillTexts[detailUnit.skills[a] - 1], 3, panelX + 30, panelY + 170, 120, 40);
                            g.drawImage(detailImages[47], panelX + 50, panelY + 170, 0);
                        }
                        g.drawImage(detailImages[34 + detailUnit.skills[a]], panelX + 52, panelY + 168, 0);
                    }
                    if (skillCount == 4) {
                        if (menuIndex == skillCount) {
                            GraphicsUtil.drawScrollingText(g, skillTexts[detailUnit.skills[a] - 1], 3, panelX + 30, panelY + 170, 120, 40);
                            g.drawImage(detailImages[47], panelX + 78, panelY + 170, 0);
                        }
                        g.drawImage(detailImages[34 + detailUnit.skills[a]], panelX + 80, panelY + 168, 0);
                    }
                    if (skillCount == 5) {
                        if (menuIndex == skillCount) {
                            GraphicsUtil.drawScrollingText(g, skillTexts[detailUnit.skills[a] - 1], 3, panelX + 30, panelY + 170, 120, 40);
                            g.drawImage(detailImages[47], panelX + 106, panelY + 170, 0);
                        }
                        g.drawImage(detailImages[34 + detailUnit.skills[a]], panelX + 108, panelY + 168, 0);
                    }
                    skillCount++;
                }
            }

            GraphicsUtil.drawNumber(g, detailUnit.attack, panelX + 45, panelY + 102, digitsA, 6, 7, 36);
            GraphicsUtil.drawNumber(g, detailUnit.defense, panelX + 45, panelY + 102 + 20, digitsA, 6, 7, 36);
            GraphicsUtil.drawNumber(g, detailUnit.mp, panelX + 45, panelY + 102 + 40, digitsA, 6, 7, 36);
            // Shift binds looser than multiplication, so this is hp * attackFactor * 4 / 100: hp 50
            // and attackFactor 5 give 50 * 5 = 250, then 1000, then 10.
            GraphicsUtil.drawNumber(g, (detailUnit.hp * detailUnit.attackFactor << 2) / 100, panelX + 96, panelY + 102, digitsA, 6, 7, 40);
            GraphicsUtil.drawNumber(g, detailUnit.defense / 2, panelX + 88, panelY + 102 + 20, digitsA, 6, 7, 40);
            g.drawImage(percentIcon, panelX + 97, panelY + 102 + 20, 24);
            // Values of 10000 or more are shown in units of ten thousand with tenThousandIcon as a
            // suffix: hp 25000 shows 2.
            if (detailUnit.hp < 10000) {
                GraphicsUtil.drawNumber(g, detailUnit.hp, panelX + 96, panelY + 102 + 40, digitsA, 6, 7, 40);
            } else {
                GraphicsUtil.drawNumber(g, detailUnit.hp / 10000, panelX + 88, panelY + 102 + 40, digitsA, 6, 7, 40);
                g.drawImage(tenThousandIcon, panelX + 97, panelY + 102 + 40, 24);
            }
        }
    }

    private void drawRecoveryTimers(Graphics g) {
        // timerRow counts the rows drawn. Each dead hero takes one 20-pixel line
        // starting at y 5.
        timerRow = 0;
        for (int a = 0; a < GameAssets.heroes.length; a++) {
            if (GameAssets.heroes[a].isDead) {
                GraphicsUtil.drawText(g, "" + GameAssets.heroes[a].name + "需:" + GameAssets.heroes[a].reviveTurns + "回合复活", 110, 5 + timerRow * 20, 0);
                timerRow++;
            }
        }
    }

    private void drawActionButton(Graphics g, int x, int y, String s, boolean a) {
        // A true flag selects the highlighted frame commandImages[8]. A label that matches none of
        // the names below draws the frame with no icon.
        if (!a) {
            g.drawImage(commandImages[0], x, y, 0);
        } else {
            g.drawImage(commandImages[8], x, y, 0);
        }
        if ("移动".equalsIgnoreCase(s)) {
            g.drawImage(commandImages[1], x + 8, y + 2, 0);
        } else if ("进攻".equalsIgnoreCase(s)) {
            g.drawImage(commandImages[2], x + 8, y + 2, 0);
        } else if ("计策".equalsIgnoreCase(s)) {
            g.drawImage(commandImages[3], x + 8, y + 2, 0);
        } else if ("坚守".equalsIgnoreCase(s)) {
            g.drawImage(commandImages[4], x + 8, y + 2, 0);
        } else if ("隐蔽".equalsIgnoreCase(s)) {
            g.drawImage(commandImages[7], x + 8, y + 2, 0);
        } else if ("取消".equalsIgnoreCase(s)) {
            g.drawImage(commandImages[5], x + 8, y + 2, 0);
        } else if ("建造".equalsIgnoreCase(s)) {
            g.drawImage(commandImages[6], x + 8, y + 2, 0);
        }
    }

    private void drawMapSelect(Graphics g) {
        for (int x = 0; x < 12; x++) {
            g.drawImage(backImages[0], 0 + x * backImages[0].getWidth(), 0, 0);
            for (int y = 0; y < 12; y++) {
                g.drawImage(backImages[1], 0 + x * backImages[1].getWidth(), backImages[0].getHeight() + y * backImages[1].getHeight(), 0);
            }
        }
        g.drawImage(backImages[8], GameAssets.screenWidth >> 1, 20, 3);

        // Three category tabs 75 pixels apart, each a bordered 60 by 38 box with its label image
        // centred.
        for (int a = 0; a < 3; a++) {
            GraphicsUtil.drawBorderBox(g, 15 + a * 75, 50, 60, 38, 0x6c4a3e, backImages[11], 1, 1, 1, 1);
            // The tab matching menuColumn uses highlighted image a + 5 instead of a + 2.
            if (menuColumn != a) {
                g.drawImage(backImages[a + 2], 45 + a * 75, 69, 3);
            } else {
                g.drawImage(backImages[a + 5], 45 + a * 75, 69, 3);
            }
        }

        for (int a = 0; a < 3; a++) {
            // The list shows three names starting at categoryOffsets[menuColumn]. Once menuIndex
            // reaches 3 the window shifts down one, so menuIndex 3 highlights the third row, which
            // shows name base + 3.
            if (menuIndex < (3)) {
                GraphicsUtil.drawBorderBox(g, 70, 110 + a * 40, 100, 34, 0x7c8789, backImages[12], 1, 1, 1, 1);
                if (a != menuIndex) {
                    g.setColor(0);
                    GraphicsUtil.drawText(g, mapNames[a + categoryOffsets[menuColumn]], 120, 117 + a * 40, 17);
                } else {
                    g.setColor(0xffffff);
                    GraphicsUtil.drawText(g, mapNames[a + categoryOffsets[menuColumn]], 120, 117 + a * 40, 17);
                }
            } else {
                GraphicsUtil.drawBorderBox(g, 70, 110 + a * 40, 100, 34, 0x7c8789, backImages[12], 1, 1, 1, 1);
                if (a != menuIndex - 1) {
                    g.setColor(0);
                    GraphicsUtil.drawText(g, mapNames[a + categoryOffsets[menuColumn] + 1], 120, 117 + a * 40, 17);
                } else {
                    g.setColor(0xffffff);
                    GraphicsUtil.drawText(g, mapNames[a + categoryOffsets[menuColumn] + 1], 120, 117 + a * 40, 17);
                }
            }
        }
        g.drawImage(backImages[10], GameAssets.screenWidth >> 1, 228, 17);
        g.drawImage(backImages[9], 20, 260, 36);
        // The description scrolls 4 pixels left per paint and restarts at x 240 once it has fully
        // left the screen; the map-select keys also restart it at the right edge on every move.
        messageX -= 4;
        if (messageX < -GameFonts.defaultFont.stringWidth(mapDescription)) {
            messageX = 240;
        }
        g.setColor(255, 0, 0);
        g.setFont(GameFonts.defaultFont);
        GraphicsUtil.drawText(g, mapDescription, messageX, 274, 0);

        //左下角
        g.drawImage(startButton, 0, GameAssets.screenHeight - startButton.getHeight(), 0);
        //右下角
        g.drawImage(backButton, GameAssets.screenWidth - backButton.getWidth(), GameAssets.screenHeight - backButton.getHeight(), 0);
    }

    /**
     * Closes the selected hero's action. The loop calls it every tick while phase is 7, so after
     * the last hero it repeats the enemy reset below until drawBarracks moves phase to 8.
     */
    private void finishUnitTurn() {

        Unit unit;
        // A scripted event fires when the unit with id tileTriggerUnit stands on the trigger tile.
        // tileRow is compared with tileTriggerRow and tileCol with tileTriggerCol.
        if ((unit = findUnit(tileTriggerUnit)) != null && unit.tileRow == tileTriggerRow && unit.tileCol == tileTriggerCol) {
            script.readJump(tileTriggerJump);
            EventScript.active = true;
            EventScript.ready = true;
        }
        menuIndex = 0;
        buildMode = false;
        selectedUnit.isBusy = true;
        // Hide (7) and hold (8) poses are kept; any other state becomes 6.
        if (selectedUnit.state != 8 && selectedUnit.state != 7) {
            selectedUnit.setState((byte) 6);
        }
        // The first hero still able to act, not busy, not under a status and alive, gets the
        // cursor and view, and play returns to the map.
        for (int a = 0; a < GameAssets.heroes.length; a++) {
            if (!GameAssets.heroes[a].isBusy && GameAssets.heroes[a].buffTurns == 0 && !GameAssets.heroes[a].isDead) {
                setCursor(GameAssets.heroes[a].tileRow, GameAssets.heroes[a].tileCol);
                centerView();
                phase = 0;
                return;
            }
        }
        // No hero is left: the enemy round is flagged, every enemy is reset to act with fresh
        // troop stats, and the first enemy becomes enemyUnit.
        enemyTurn = true;
        for (int a = 0; a < GameAssets.enemies.length; a++) {
            GameAssets.enemies[a].isBusy = false;
            GameAssets.enemies[a].setTroopStats();
        }
        if (GameAssets.enemies.length != 0) {
            selectEnemy(GameAssets.enemies[0].id);
        }
    }

    private void updateEnemyTurn() {

        switch (aiStep) {

            case 0:
                int enemyFound = 0;
                for (int a = 0; a < GameAssets.enemies.length; a++) {
                    if (!GameAssets.enemies[a].isBusy && GameAssets.enemies[a].buffTurns == 0 && !GameAssets.enemies[a].isDead) {
                        selectEnemy(GameAssets.enemies[a].id);
                        panReturnPhase = phase;
                        // Phase 11 is entered only when selectEnemy left a unit in enemyUnit.
                        // aiStep still moves to 1 so the next update drives that enemy.
                        if (enemyUnit != null) {
                            panX = enemyUnit.x;
                            panY = enemyUnit.y;
                            // panStep is the largest of 24, |dx| / 8 and |dy| / 8 in pixels: with
                            // the enemy 400 pixels from cameraX and 80 from cameraY, that is 50.
                            int spanX = 24;
                            panStep = 24;
                            if (Math.abs((panX - GameAssets.map.cameraX) / 8) > 24) {
                                spanX = Math.abs((panX - GameAssets.map.cameraX) / 8);
                            }
                            if (Math.abs((panY - GameAssets.map.cameraY) / 8) > 24) {
                                panStep = Math.abs((panY - GameAssets.map.cameraY) / 8);
                            }
                            if (spanX > panStep) {
                                panStep = spanX;
                            }
                            phase = 11;
                        }
                        aiStep = 1;
                        enemyFound = 1;
                        break;
                    }
                }
                if (enemyFound == 0) {
                    // Traps built since the last rollover are all switched on at this one.
                    if (GameAssets.trapsPending) {
                        GameAssets.trapsPending = false;
                        for (int a = 0; a < traps.size(); a++) {
                            ((ItemData) traps.elementAt(a)).active = true;
                        }
                    }
                    for (int a = 0; a < GameAssets.enemies.length; a++) {
                        if (GameAssets.enemies[a].buffTurns > 0) {
                            GameAssets.enemies[a].buffTurns--;
                        }
                    }
                    // For a dead hero, reviveTurns holds the turns left before revival. At zero or
                    // below the hero comes back with 20% of maxHp: maxHp 150 gives 30.
                    for (int a = 0; a < GameAssets.heroes.length; a++) {
                        if (GameAssets.heroes[a].isDead) {
                            GameAssets.heroes[a].reviveTurns--;
                            if (GameAssets.heroes[a].reviveTurns <= 0) {
                                GameAssets.heroes[a].isDead = false;
                                GameAssets.heroes[a].isBusy = false;
                                GameAssets.heroes[a].setState((byte) 0);
                                GameAssets.heroes[a].hp = (int) (GameAssets.heroes[a].maxHp * 0.2);
                            }
                        }
                        // This reset runs for every hero, dead or alive. enemyTurn is cleared only
                        // if there is at least one hero.
                        GameAssets.heroes[a].isBusy = false;
                        GameAssets.heroes[a].setTroopStats();
                        GameAssets.heroes[a].setState((byte) 0);
                        enemyTurn = false;
                    }
                    // The new round starts with the first living hero not under a status; with
                    // none, phase 7 is entered instead.
                    for (int a = 0; a < GameAssets.heroes.length; a++) {
                        if (!GameAssets.heroes[a].isDead && GameAssets.heroes[a].buffTurns == 0) {
                            selectUnit(GameAssets.heroes[a].id);
                            setCursor(selectedUnit.tileRow, selectedUnit.tileCol);
                            centerView();
                            phase = 0;
                            turnBanner = true;
                            return;
                        }
                    }
                    System.out.println("这里运行了吗");
                    phase = 7;
                }
                break;

            case 1:
                // enemyAi keeps driving the locked enemy until it marks itself busy. Then
                // case 0 picks the next one.
                if (!enemyUnit.isBusy) {
                    enemyAi.update(enemyUnit.id, this);
                } else {
                    aiStep = 0;
                }
                break;
        }
    }

    static boolean enemieRefresh;

    // Spreads the remaining movement budget over the map; 'from' is the side the budget
    // came from (1 above, 2 below, 4 left, 8 right) so it is not spread back there.
    private void floodCost(byte[][] costs, int row, int col, int cost, int from)
    {
        int rightCost;
        // The loop writes only when the incoming budget beats the stored one, so a tile is
        // revisited only through a better route and the fill ends. Example: moveRange 3 on cost-1
        // plains stores 3 on the start tile, 2 beside it, then 1 and 0 further out.
        while (cost > costs[row][col]) {
            costs[row][col] = (byte)cost;
            if ((from != 1) && (row - 1 >= 0)) {
                // The upward call passes its budget without the >= 0 test the other sides make; a
                // negative budget still stores nothing, because it never exceeds the stored value,
                // which is at least -1.
                floodCost(costs, row - 1, col, cost - terrainCost(row - 1, col), 2);
            }

            int downCost;
            if ((from != 2) && (row + 1 < GameAssets.map.getRows()) && 
                ((downCost = cost - terrainCost(row + 1, col)) >= 0)) {
                floodCost(costs, row + 1, col, downCost, 1);
            }

            int leftCost;
            if ((from != 4) && (col - 1 >= 0) && 
                ((leftCost = cost - terrainCost(row, col - 1)) >= 0)) {
                floodCost(costs, row, col - 1, leftCost, 8);
            }

            // The right neighbour is handled by continuing this loop instead of recursing, with
            // from set to 4 so the next step does not spread back left.
            if ((from == 8) || (col + 1 >= GameAssets.map.getCols()) || 
                ((rightCost = cost - terrainCost(row, col + 1)) < 0)) {
                return;
            }
            from = 4;
            cost = rightCost;
            col++;
        }
    }

    public final void computeRange(Unit unit)
    {
        // During the enemy round strategy patterns are never used, and strategyRange stays cleared
        // afterwards.
        if (enemyTurn) {
            this.strategyRange = false;
        }
        byte[][] tempRange = null;
        if (!(this.strategyRange)) {
            switch (unit.type) {
            // Troop-type patterns, centre excluded: type 0 hits the eight surrounding tiles; type
            // 1 a 5 by 5 diamond with cut corners, widened to 7 by 7 on terrain 2; types 2 and 3
            // the four orthogonal neighbours. Other types leave the pattern null and the marks
            // empty.
            case 0:
                {
                    tempRange = new byte[][] { { 1, 1, 1 }, { 1, 0, 1 }, { 1, 1, 1 } };
                    break;
                }
            case 1:
                {
                    if (GameAssets.map.terrainAt(unit.tileRow, unit.tileCol) == 2)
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
        else if (this.strategyRange) {
            // Strategy patterns are chosen by rank 1 to 7; any other rank leaves the pattern null,
            // so collectTiles clears the marks and adds none.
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

    public final void collectTiles(byte[][] pattern, short row, short col)
    {
        this.attackMarks.removeAllElements();
        // A null or even-sized pattern leaves attackMarks empty.
        if ((pattern != null) && (pattern.length % 2 != 0) && (pattern[0].length % 2 != 0))
        {
            // The pattern is centred on (row, col). Both axes use the row count
            // as half-width, so only square patterns line up, and every pattern in computeRange is
            // square. For example, a 5×5 pattern at row 0 spans rows -2 to 2, and the bounds
            // checks below skip rows -2 and -1.
            int sy = row - pattern.length / 2;
            for (int y = sy; y <= row + pattern.length / 2; y++)
                for (int x = col - pattern.length / 2; x <= col + pattern.length / 2; x++)
                {
                    if (y >= 0) {
                        if (y < GameAssets.map.getRows()) {
                            if (x >= 0) {
                                if (x < GameAssets.map.getCols()) {
                                    // The pattern index is the offset from the centre plus the
                                    // half-width: for a 3 by 3 pattern at row 4, map row 3 reads
                                    // pattern row 0.
                                    if (pattern[(y - row + pattern.length / 2)][(x - col + pattern.length / 2)] == 1)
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

    private static boolean terrainSuits(Unit unit)
    {
        // True when the unit's type is not handicapped on its tile; it only picks the up or down
        // arrow in the battle preview. Type 0 is handicapped on terrain 3, type 1 on 3 and 4, type
        // 2 on 2, 3 and 4; type 3 and other terrain always count as suited.
        switch (unit.type) {
        case 0:
            switch (GameAssets.map.terrainAt(unit.tileRow, unit.tileCol)) {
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
            switch (GameAssets.map.terrainAt(unit.tileRow, unit.tileCol)) {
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
            switch (GameAssets.map.terrainAt(unit.tileRow, unit.tileCol)) {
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
        // terrainType and terrainCost serve as scratch fields here, and a call can overwrite
        // both.
        this.terrainType = GameAssets.map.terrainAt(row, col);
        // Types 0, 1 and 3 pay 1 for terrain 1, 4 and unlisted codes, 2 for terrain 2, 3 for
        // terrain 3 and 10 for 5 and 6; type 2 pays 3 on terrain 2 and 2 on terrain 4. Any other
        // type keeps the previous terrainCost.
        switch (this.movingUnit.type)
        {
        case 0:
            switch (this.terrainType)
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
            switch (this.terrainType) {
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
            switch (this.terrainType) {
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
            switch (this.terrainType) {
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
            // The line test measures from selectedUnit's tile, not movingUnit's. Example: a hero
            // at row 5, col 2 and an enemy at row 5, col 6 make col 6 and every tile east of it in
            // row 5 cost 10.
            for (int i = 0; i < GameAssets.enemies.length; i++) {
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
            // In the enemy round the roles flip: heroes block, measured from enemyUnit's tile.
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
        // Each call steps to the neighbour with the highest stored budget; ties prefer left, then
        // right, up and down. Off-map neighbours count as 0 and unreached tiles hold -1, so the
        // walk stays on reached tiles and climbs back to the mover, whose tile holds the most
        // budget.
        Vector path = null;
        TilePoint loc = new TilePoint((short)startRow, (short)startCol);
        byte pwL = 0; byte pw_Right = 0; byte pw_Up = 0; byte pw_Down = 0;
        pwL = (startCol > 0) ? costMap[startRow][(startCol - 1)] : 0;
        pw_Right = (startCol < GameAssets.map.getCols() - 1) ? costMap[startRow][(startCol + 1)] : 0;
        pw_Up = (startRow > 0) ? costMap[(startRow - 1)][startCol] : 0;
        pw_Down = (startRow < GameAssets.map.getRows() - 1) ? costMap[(startRow + 1)][startCol] : 0;
        // If all four neighbours hold 10 the current tile is treated as the end.
        if ((pwL == 10) && (pw_Right == 10) && (pw_Up == 10) && (pw_Down == 10))
        {
            endRow = startRow;
            endCol = startCol;
        }
        if ((endRow == startRow) && (endCol == startCol)) {
            path = new Vector();
            path.addElement(loc);
            return path;
        }
        int pw_Max = Math.max(Math.max(pwL, pw_Right), Math.max(pw_Up, pw_Down));
        if (pw_Max == pwL)
            path = buildPath(endRow, endCol, startRow, startCol - 1);
        else if (pw_Max == pw_Right)
            path = buildPath(endRow, endCol, startRow, startCol + 1);
        else if (pw_Max == pw_Up)
            path = buildPath(endRow, endCol, startRow - 1, startCol);
        else if (pw_Max == pw_Down)
            path = buildPath(endRow, endCol, startRow + 1, startCol);
        // Tiles are appended as the recursion unwinds, so the end tile comes first. Example: a
        // hero at (2, 2) moving to (2, 4) calls buildPath(2, 2, 2, 4) and gets (2, 2), (2, 3), (2,
        // 4), size 3.
        path.addElement(loc);
        return path;
    }

    public static void drawSelector(Graphics g, int r, int c) {
        // A tile maps to the screen as x = c * TILE_SIZE - cameraX. With TILE_SIZE 16, c = 3 and cameraX
        // 20, the image is drawn at x 28.
        g.drawImage(GameAssets.rectImage, c * GameAssets.TILE_SIZE - GameAssets.map.cameraX, r * GameAssets.TILE_SIZE - GameAssets.map.cameraY, 0);
    }

    /**
     * Same tile-to-screen mapping as drawSelector, with the second overlay image, used for target
     * marks.
     */
    public static void drawHighlight(Graphics g, int r, int c) {
        g.drawImage(GameAssets.rectImage2, c * GameAssets.TILE_SIZE - GameAssets.map.cameraX, r * GameAssets.TILE_SIZE - GameAssets.map.cameraY, 0);
    }

    private static void spawnUnit(byte id, short row, short col, byte camp)
    {
        // Builds a copy of the enemy array one longer; if no template matches the id the array is
        // left untouched. Several matching templates would each advance enemyCount, and only the
        // last copy would be kept.
        Vector units = new Vector();
        Unit newUnit = null;
        for (int i = 0; i < GameAssets.roles.length; i++) {
            if (id == GameAssets.roles[i].id) {
                newUnit = new Unit(GameAssets.roles[i]);
                // The new unit's id comes from the running GameAssets.enemyCount, not from the
                // template.
                newUnit.id = GameAssets.enemyCount;
                GameAssets.enemyCount += 1;
            }
        }
        if (newUnit != null) {
            newUnit.camp = camp;
            newUnit.setTile(row, col);
            for (int i = 0; i < GameAssets.enemies.length; i++) {
                units.addElement(GameAssets.enemies[i]);
            }
            if (newUnit != null) {
                units.addElement(newUnit);
            }
            // The array is replaced rather than grown in place, so code still holding the old
            // array does not see the new unit.
            GameAssets.enemies = new Unit[units.size()];
            for (int i = 0; i < GameAssets.enemies.length; i++)
                GameAssets.enemies[i] = ((Unit)units.elementAt(i));
        }
    }

    private static void removeUnit(int enemyId)
    {
        // Rebuilds the enemy array without every entry carrying that id; an unknown id produces an
        // equal copy.
        Vector units = new Vector();
        for (int i = 0; i < GameAssets.enemies.length; i++) {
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
        // centerOn receives pixel values, x first.
        GameAssets.map.centerOn(cursorCol * GameAssets.TILE_SIZE, cursorRow * GameAssets.TILE_SIZE);
    }

    public static void setCursor(short row, short col)
    {
        cursorRow = row;
        cursorCol = col;
    }

    public final void computeReachable(Unit unit) {
        // movingUnit must be set before the flood, because terrainCost reads its type.
        this.movingUnit = unit;
        for (int i = 0; i < GameAssets.map.getRows(); i++) {
            for (int j = 0; j < GameAssets.map.getCols(); j++) {
                // Every tile starts at -1, so tiles the flood never reaches stay out of the list.
                costMap[i][j] = -1;
            }
        }

        floodCost(costMap, unit.tileRow, unit.tileCol, unit.moveRange, 0);
        this.reachableTiles.removeAllElements();
        for (int i = 0; i < GameAssets.map.getRows(); i++) {
            for (int j = 0; j < GameAssets.map.getCols(); j++)
                if (costMap[i][j] >= 0) {
                    this.reachableTiles.addElement(new TilePoint(i, j));
                }
        }
        // Tiles held by units of the moving side are not valid destinations.
        if (!(enemyTurn)) {
            for (int ii = 0; ii < GameAssets.heroes.length; ii++) {
                if (GameAssets.heroes[ii] != this.selectedUnit) {
                    for (int i2 = 0; i2 < this.reachableTiles.size(); i2++) {
                        TilePoint tile = (TilePoint)this.reachableTiles.elementAt(i2);
                        if ((tile.row == GameAssets.heroes[ii].tileRow) && (tile.col == GameAssets.heroes[ii].tileCol)) {
                            this.reachableTiles.removeElementAt(i2);
                        }
                    }
                }
            }
            return;
        }
        for (int ii = 0; ii < GameAssets.enemies.length; ii++) {
            if (GameAssets.enemies[ii] != this.enemyUnit) {
                for (int j = 0; j < this.reachableTiles.size(); j++) {
                    TilePoint tile = (TilePoint)this.reachableTiles.elementAt(j);
                    if ((tile.row == GameAssets.enemies[ii].tileRow) && (tile.col == GameAssets.enemies[ii].tileCol)) {
                        this.reachableTiles.removeElementAt(j);
                    }
                }
            }
        }
    }


    /**
     * Asks whether the enemy could reach the hero if the enemy stood at (x, y): the enemy's range
     * is computed around its real tile, then shifted by the move. An enemy at (5, 5) moving to (5,
     * 7) with a mark at (5, 6) tests the hero against (5, 8). Both ids must name living units.
     */
    public final boolean hasTargetAt(int x, int y, int enemyId, int unitId) {
        if (findUnit(unitId).state == 7) {
            return false;
        }

        computeRange(findEnemy(enemyId));
        for (int i = 0; i < attackMarks.size(); i++) {
            TilePoint mark = (TilePoint) attackMarks.elementAt(i);
            if (findUnit(unitId).tileRow == mark.row + x - findEnemy(enemyId).tileRow && findUnit(unitId).tileCol == mark.col + y - findEnemy(enemyId).tileCol) {
                return true;
            }
        }
        return false;
    }

    public final boolean isCellInRange(short x, short y, int unitId) {
        // Type 3 units and hidden units never threaten a tile; otherwise (x, y) is tested against
        // the unit's range from its current tile, which also replaces attackMarks.
        if (findUnit(unitId).type == 3 || findUnit(unitId).state == 7) {
            return false;
        }

        computeRange(findUnit(unitId));
        for (int i = 0; i < attackMarks.size(); i++) {
            TilePoint mark = (TilePoint) attackMarks.elementAt(i);
            if (x == mark.row && y == mark.col) {
                return true;
            }
        }
        return false;
    }

    public final void startMove(int unitId, int startX, int startY, int endX, int endY) {
        // The old path is cleared before the new one replaces it; enemyTurn picks the enemy list
        // instead of the hero list.
        movePath.removeAllElements();
        movePath = buildPath(startX, startY, endX, endY);
        if (!enemyTurn) {
            findUnit(unitId).setGoal(startX, startY, endX, endY);
        } else {
            findEnemy(unitId).setGoal(startX, startY, endX, endY);
        }
    }

    /**
     * Each enemy with hp 0 or less is removed by id through removeUnit, which replaces
     * GameAssets.enemies.
     */
    public static void removeDeadEnemies() {
        for (int i = 0; i < GameAssets.enemies.length; i++) {
            if (GameAssets.enemies[i].hp <= 0) {
                removeUnit(GameAssets.enemies[i].id);
            }
        }
    }

    /**
     * Computes attackDamage, counterDamage and any status for attacker against defender without
     * changing hp; drawBattle subtracts the results. It also leaves attackMarks holding the
     * defender's range.
     */
    private void resolveAttack(Unit attacker, Unit defender) {
        applyStatus = false;
        statusTurns = 0;
        charged = false;
        // computeDamage reports through the shared fields powerTotal and defenseTotal, so the
        // attacker's pair must be copied out before the defender's call overwrites it.
        computeDamage(attacker);
        attackerPower = powerTotal;
        attackerDefense = defenseTotal;
        computeDamage(defender);
        defenderPower = powerTotal;
        defenderDefense = defenseTotal;
        if (attacker.hasSkill(9)) {
            // Skill 9 raises the defense by a fifth, truncated toward zero: 50 becomes 60, 7
            // becomes 8.
            attackerDefense = (short) (attackerDefense + attackerDefense * 0.2);
        }
        if (defender.hasSkill(9)) {
            defenderDefense = (short) (defenderDefense + defenderDefense * 0.2);
        }
        // The clamp keeps a negative defense from pushing the factor above 100 percent. Only the
        // defender's is clamped here; the attacker's is clamped only when a counter happens.
        if (defenderDefense < 0) {
            defenderDefense = 0;
        }
        // Integer arithmetic until the final float add. Example: attackerPower 1000 and
        // defenderDefense 40 give 1000 * (100 - 20) / 100 = 800, then scaled by damagePercent /
        // 100 and added to attacker.attack.
        attackDamage = (short) (attacker.attack + attackerPower * (100 - defenderDefense / 2) / 100 * GameAssets.damagePercent / 100 + 0.0F);
        // Skill 8 gives a 30 percent chance of one and a half times damage: 600 becomes 900.
        if (attacker.hasSkill(8) && GraphicsUtil.accept(30.0)) {
            attackDamage = (short) (attackDamage + attackDamage * 0.5);
        }
        // Damage never drops below 1, even when the defense is above 200 and the factor turns
        // negative.
        if (attackDamage <= 0) {
            attackDamage = 1;
        }
        // A counter happens only when the attacker stands on one of the defender's range marks.
        computeRange(defender);
        for (int i = 0; i < attackMarks.size(); i++) {
            TilePoint mark = (TilePoint) attackMarks.elementAt(i);
            if (mark.row == attacker.tileRow && mark.col == attacker.tileCol) {
                if (attackerDefense < 0) {
                    attackerDefense = 0;
                }
                // Mirror of the attacker formula, using the defender's power and the attacker's
                // clamped defense.
                counterDamage = (short) (defender.attack + defenderPower * (100 - attackerDefense / 2) / 100 * GameAssets.damagePercent / 100 + 0.0F);
                // charged can be set by either computeDamage call above, because computeDamage
                // sets it but never clears it. It is cleared right after, so it never carries into
                // the next attack.
                if (charged && defender.type != 2) {
                    // Status always goes to the defender: a charge, or skill 3's 30 percent roll,
                    // applies one turn to a defender that is not type 2, and only when the
                    // defender can counter.
                    applyStatus = true;
                    statusTurns = 1;
                } else if (attacker.hasSkill(3) && defender.type != 2 && GraphicsUtil.accept(30.0)) {
                    System.out.println("蹲坑沉思!!");
                    applyStatus = true;
                    statusTurns = 1;
                }
                charged = false;
                if (counterDamage <= 0) {
                    counterDamage = 1;
                }
                return;
            }
        }
        // Out of the defender's reach: no counter and no status.
        counterDamage = 0;
    }

    // 按兵种与所在地形计算攻击力与防御加成
    private void computeDamage(Unit unit) {
        // Skill 5 keeps power at full strength whatever the current hp.
        if (unit.hasSkill(5)) {
            baseStat = unit.maxHp;
        } else {
            baseStat = unit.hp;
        }
        powerTotal = 0;
        defenseTotal = 0;
        // Example for type 0 on terrain 2: baseStat 1000 and attackFactor 3 give 3000 * 130 / 100
        // = 3900, with defense + 40. Terrain codes without a case leave power and defense at 0.
        switch (unit.type) {
            case 0:
                switch (GameAssets.map.terrainAt(unit.tileRow, unit.tileCol)) {
                    case 3:
                        powerTotal = baseStat * unit.attackFactor * 20 / 100;

                        defenseTotal = (short) (unit.defense - 50);
                        // Units under a status lose 50 defense, but only for types 0 and 1.
                        if (unit.buffTurns > 0) {
                            defenseTotal = (short) (defenseTotal - 50);
                        }
                        break;
                    case 1:
                        powerTotal = baseStat * unit.attackFactor;
                        defenseTotal = unit.defense;
                        if (unit.buffTurns > 0) {
                            defenseTotal = (short) (unit.defense - 50);
                        }
                        break;
                    case 2:
                        powerTotal = baseStat * unit.attackFactor * 130 / 100;
                        defenseTotal = (short) (unit.defense + 40);
                        if (unit.buffTurns > 0) {
                            defenseTotal = (short) (defenseTotal - 50);
                        }
                        break;
                    case 4:
                        powerTotal = baseStat * unit.attackFactor * 150 / 100;
                        defenseTotal = (short) (unit.defense + 20);
                        if (unit.buffTurns > 0) {
                            defenseTotal = (short) (defenseTotal - 50);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (GameAssets.map.terrainAt(unit.tileRow, unit.tileCol)) {
                    case 1:
                         powerTotal = baseStat * unit.attackFactor * 150 / 100;
                         defenseTotal = unit.defense;
                         if (unit.buffTurns > 0) {
                            defenseTotal = (short) (defenseTotal - 50);
                        }
                       break;
                    case 2:
                        powerTotal = baseStat * unit.attackFactor * 180 / 100;
                        defenseTotal = (short) (unit.defense + 40);
                        if (unit.buffTurns > 0) {
                            defenseTotal = (short) (defenseTotal - 50);
                        }
                        break;
                    case 3:
                        powerTotal = baseStat * unit.attackFactor * 20 / 100;
                        defenseTotal = (short) (unit.defense - 50);
                        if (unit.buffTurns > 0) {
                            defenseTotal = (short) (defenseTotal - 50);
                        }
                        break;
                    case 4:
                        powerTotal = baseStat * unit.attackFactor * 50 / 100;
                        defenseTotal = unit.defense;
                        if (unit.buffTurns > 0) {
                            defenseTotal = (short) (defenseTotal - 50);
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Type 2 takes no status penalty to defense on any terrain.
            case 2:
                switch (GameAssets.map.terrainAt(unit.tileRow, unit.tileCol)) {
                    case 1:
                        powerTotal = baseStat * unit.attackFactor * 180 / 100;
                        // movePath is static and holds the most recent move, so the charge bonus
                        // depends on that path even when this unit is the defender. Example:
                        // baseStat 100, attackFactor 10 and a 6-cell path add 100 * 10 * 30 * 4 /
                        // 100 = 1200.
                        if (movePath.size() > GameAssets.chargeDistance) {
                            System.out.println("铁骑冲锋");
                            charged = true;
                            powerTotal = powerTotal + baseStat * unit.attackFactor * 30 * (movePath.size() - 2) / 100;
                            System.out.println("tematk:" + powerTotal);
                        }
                        defenseTotal = (short) (unit.defense + 40);
                        break;
                    case 2:
                        powerTotal = baseStat * unit.attackFactor * 20 / 100;
                        if (movePath.size() > GameAssets.chargeDistance) {
                            System.out.println("铁骑冲锋");
                            charged = true;
                            powerTotal = powerTotal + baseStat * unit.attackFactor * 30 * (movePath.size() - 2) / 100;
                        }
                        defenseTotal = (short) (unit.defense - 50);
                        break;
                    case 3:
                        powerTotal = baseStat * unit.attackFactor * 50 / 100;
                        if (movePath.size() > GameAssets.chargeDistance) {
                            System.out.println("铁骑冲锋");


                            charged = true;
                            powerTotal = powerTotal + baseStat * unit.attackFactor * 30 * (movePath.size() - 2) / 100;
                        }
                        defenseTotal = (short) (unit.defense - 40);
                        break;
                    case 4:
                        powerTotal = baseStat * unit.attackFactor * 50 / 100;
                        if (movePath.size() > GameAssets.chargeDistance) {
                            System.out.println("铁骑冲锋");
                            charged = true;
                            powerTotal = powerTotal + baseStat * unit.attackFactor * 30 * (movePath.size() - 2) / 100;
                        }
                        defenseTotal = (short) (unit.defense - 40);
                        break;
                    default:
                        break;
                }
                break;
                case 3:
                // Type 3 never deals damage; its bonus is its defense unchanged.
                powerTotal = 0;
                defenseTotal = unit.defense;
                break;
        }
    }

    /**
     * Picks the first living hero with this id; with no match selectedUnit keeps its previous
     * value.
     */
    public final void selectUnit(int id) {
        for (int i = 0; i < GameAssets.heroes.length; i++) {
            if (GameAssets.heroes[i].id != id || GameAssets.heroes[i].isDead) {
                continue;
            }
            selectedUnit = GameAssets.heroes[i];
            return;
        }

    }

    /**
     * Same search as selectUnit, but returns the hero, or null when none is alive with that id.
     */
    public static Unit findUnit(int id) {
        for (int i = 0; i < GameAssets.heroes.length; i++) {
            if (GameAssets.heroes[i].id != id || GameAssets.heroes[i].isDead) {
                continue;
            }
            return GameAssets.heroes[i];
        }

        return null;
    }

    /**
     * Picks the first living enemy with this id; with no match enemyUnit keeps its previous value.
     */
    public final void selectEnemy(int id) {
        for (int i = 0; i < GameAssets.enemies.length; i++) {
            if (GameAssets.enemies[i].id != id || GameAssets.enemies[i].isDead) {
                continue;
            }
            enemyUnit = GameAssets.enemies[i];
            return;
        }

    }

    /**
     * Same search as selectEnemy, but returns the enemy, or null when none is alive with that id.
     */
    public static Unit findEnemy(int id) {
        for (int i = 0; i < GameAssets.enemies.length; i++) {
            if (GameAssets.enemies[i].id != id || GameAssets.enemies[i].isDead) {
                continue;
            }
            return GameAssets.enemies[i];
        }

        return null;
    }

    /**
     * Arms the turn trigger checked in run(): the script jumps to taskId once turnCount equals
     * turn.
     */
    public static void setTurn(int turn, byte taskId) {
        System.out.println("设置回合");
        triggerTurn = (short) turn;
        turnJump = taskId;
        System.out.println("obj_huihe:" + triggerTurn + "obj_taskId:" + turnJump);
        EventScript.ready = true;
    }

    public final void showDialog(byte box, byte pos, String lbText, String contText) {
        // Called every frame: dialogShown makes the dialog open only once. Once it closes, the
        // script is released and the flag reset for the next dialog. showMessage shares the same
        // flag.
        if (!dialogShown) {
            dialog.setDialog(box, pos, lbText, contText, false);
            dialogShown = true;
        }
        if (!dialog.isVisible()) {
            EventScript.ready = true;
            dialogShown = false;
        }
    }

    public static void checkVictory() {
        // Both running past turnLimit turns and losing every hero lead to phase 12 with track 4.
        if (turnCount > GameAssets.turnLimit) {
            phase = 12;
            music.release();
            music.play(4);
        }
        for (int index = 0; index < GameAssets.heroes.length; index++) {
            if (!GameAssets.heroes[index].isDead) {
                return;
            }
        }
        music.release();
        music.play(4);
        phase = 12;
    }

    public final void showMessage(String message) {
        // Same one-shot pattern as showDialog, using the plain text box.
        if (!dialogShown) {
            dialog.showText(message);
            dialogShown = true;
        }
        if (!dialog.isShowing()) {
            dialogShown = false;
            EventScript.ready = true;
        }
    }

    public static void applyUnitAction(byte side, byte id, int row, int col, byte kind) {
        // id is an index into heroes or enemies, not a unit id; side values other than 0 and 1 do
        // nothing.
        if (side == 0) {
            GameAssets.heroes[id].stepTowards(row, col, kind);
            return;
        }
        if (side == 1) {
            GameAssets.enemies[id].stepTowards(row, col, kind);
        }
    }

    public static void scrollMap(int x, int y) {
        // Centres the view on a pixel point and signals the script at once, without waiting for
        // any scroll.
        GameAssets.map.centerOn(x, y);
        EventScript.ready = true;
    }

    public final void addUnit(byte side, byte id, int row, int col) {
        // Two-call protocol: while flashDone is false, only the position is recorded and
        // spawnFlash set, without signalling the script. The real spawn happens on a later call
        // after flashDone is set.
        if (!flashDone) {
            flashRow = (short) row;
            flashCol = (short) col;
            spawnFlash = true;
            return;
        }
        // During the flash a repeated call only re-records the position; the spawn happens on the
        // first call after paint has set flashDone.
        if (side == 0) {
            Vector vector = new Vector();
            Unit spawned = null;
            // A hero spawn copies the template with the matching id and gives the copy the next
            // GameAssets.heroCount as its id. The array then grows by one through the Vector.
            for (int index = 0; index < GameAssets.troops.length; index++) {
                if (id == GameAssets.troops[index].id) {
                    spawned = new Unit(GameAssets.troops[index]);
                    spawned.id = GameAssets.heroCount;
                    GameAssets.heroCount++;
                }
            }
            if (spawned != null) {
                spawned.setTile((short) row, (short) col);
            }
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
            // For sides 1 and 2 an enemy is spawned, with the side as its camp.
            spawnUnit(id, (short) row, (short) col, (byte) 1);
        } else if (side == 2) {
            spawnUnit(id, (short) row, (short) col, (byte) 2);
        }
        flashDone = false;
        EventScript.ready = true;
    }

    public final void removeUnit(byte side, byte id) {
        // First call: record the unit's tile, start the flash and mark the unit dead so it stops
        // acting. Any later call, while the flash plays or after it ends, takes the removal
        // branch, removes every entry with that id and signals the script.
        if (!flashDone && !spawnFlash) {
            flashRow = getUnitPosition(side, id).row;
            flashCol = getUnitPosition(side, id).col;
            spawnFlash = true;
            if (side == 0) {
                findUnit(id).isDead = true;
            } else if (side == 1) {
                findEnemy(id).isDead = true;
            }
        } else {
            if (side == 0) {
                Vector vector = new Vector();
                for (int index = 0; index < GameAssets.heroes.length; index++) {
                    if (GameAssets.heroes[index].id != id) {
                        vector.addElement(GameAssets.heroes[index]);
                    }
                }
                GameAssets.heroes = new Unit[vector.size()];
                for (int k = 0; k < GameAssets.heroes.length; k++) {
                    GameAssets.heroes[k] = (Unit) vector.elementAt(k);
                }
            } else if (side == 1) {
                removeUnit(id);
            }
            EventScript.ready = true;
            flashDone = false;
        }
    }

    private static TilePoint getUnitPosition(byte side, byte id) {
        // The last unit with a matching id wins; with no match the default TilePoint comes back.
        TilePoint pos = new TilePoint();

        if (side == 0) {
            for (int index = 0; index < GameAssets.heroes.length; index++) {
                if (GameAssets.heroes[index].id == id) {
                    pos.row = GameAssets.heroes[index].tileRow;
                    pos.col = GameAssets.heroes[index].tileCol;
                }
            }
        } else if (side == 1) {
            for (int index = 0; index < GameAssets.enemies.length; index++) {
                if (GameAssets.enemies[index].id == id) {
                    pos.row = GameAssets.enemies[index].tileRow;
                    pos.col = GameAssets.enemies[index].tileCol;
                }
            }
        }
        return pos;
    }

    public final void startShake(int ticks) {
        // Only the first tick count is kept until shaking is cleared.
        if (!shaking) {
            shaking = true;
            shakeTicks = ticks;
            EventScript.ready = true;
        }
    }

    public static void flashScreen() {
        // frameCounter is zeroed so the flash in paint starts on a red frame.
        GameAssets.screenFlash = true;
        GameAssets.frameCounter = 0;
        EventScript.ready = true;
    }

    public static void saveGate() {
        try {
            GameAssets.recordStore = RecordStore.openRecordStore(GameAssets.recordStoreName, true);
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);
            System.out.println("gate:" + chapter);
            // Example: saving chapter 3 when record 1 already holds 5 leaves 5, so progress never
            // goes backwards. The store is created if absent.
            dataOut.writeByte(chapter);
            byte[] bytes = bytesOut.toByteArray();
            bytesOut.close();
            // Record 1 holds a single byte, the chapter; if any record exists it is overwritten
            // when the chapter is higher, otherwise created. Failures are printed and not rethrown.
            if (GameAssets.recordStore.getNumRecords() != 0) {
                if (GameAssets.recordStore.getRecord(1)[0] < chapter)
                    GameAssets.recordStore.setRecord(1, bytes, 0, bytes.length);
            } else {
                GameAssets.recordStore.addRecord(bytes, 0, bytes.length);
            }
            GameAssets.recordStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void loadMaxGate(String storeName) {
        try {
            // An empty store leaves unlockedLevel unchanged, which is 0 on a fresh run.
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() != 0) {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream bytesIn = new ByteArrayInputStream(record);
                DataInputStream dataIn = new DataInputStream(bytesIn);
                try {
                    unlockedLevel = dataIn.readByte();
                    System.out.println("maxGate:" + unlockedLevel);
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

    public final void setTileTrigger(byte kind, int x, int y, byte param) {
        // x and y are stored as row and column; finishUnitTurn compares them with the hero's
        // tileRow and tileCol.
        tileTriggerUnit = kind;
        tileTriggerRow = (short) x;
        tileTriggerCol = (short) y;
        tileTriggerJump = param;
        EventScript.ready = true;
    }

    public final void beginMove(byte unitId) {
        // First call selects the unit, stores its id in scriptUnitId and scrolls to it. A later
        // call releases the script once scriptMove has been cleared elsewhere.
        if (!scriptMoveStarted) {
            scriptUnitId = unitId;
            selectedUnit = findUnit(unitId);
            if (selectedUnit != null) {
                scrollMap(selectedUnit.x, selectedUnit.y);
                scriptMove = true;
                scriptMoveStarted = true;
            }
        } else if (!scriptMove) {
            scriptMoveStarted = false;
            EventScript.ready = true;
        }
    }

    public static void watchEnemy(byte mode, byte kind) {
        // mode is the enemy id to watch and kind the jump to take once that enemy is gone.
        watchedEnemyId = mode;
        enemyGoneJump = kind;
        watchingEnemy = true;
        EventScript.ready = true;
    }

    public final void playStrategy(int id) {
        // Ignored while a strategy is already running in phase 10.
        if (phase != 10) {
            selectedUnit = findUnit(id);
            returnPhase = phase;
            // drawScriptStrategy damages enemies on the current attackMarks, which this method
            // leaves as they are.
            if (selectedUnit != null) {
                GameAssets.magicAnim.setPosition(selectedUnit.x - GameAssets.map.cameraX, selectedUnit.y - GameAssets.map.cameraY);
                GameAssets.magicAnim.setFrame(0);
                GameAssets.magicAnim.setSequence(0);
                returnPhase = phase;
                phase = 10;
            } else {
                // With no living hero of that id the strategy is cancelled: phase is set to
                // returnPhase, which was just set to the current phase, so it is unchanged, and
                // the script is released.
                battleStep = 0;
                strategyAttack = false;
                phase = returnPhase;
                EventScript.ready = true;
            }
        }
    }

    /**
     * Same steps as the strategy branch of drawBattle, but with a fixed 2000 to 2500 roll and a
     * final return to returnPhase that releases the script.
     */
    private void drawScriptStrategy(Graphics graphics) {
        switch (battleStep) {
            case 0:
                if (animFrame < 5) {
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
                    battleStep++;
                }
                break;
            case 1:
                if (!GameAssets.magicAnim.isFinished()) {
                    GameAssets.magicAnim.draw(graphics);
                    GameAssets.magicAnim.nextFrame();
                    return;
                } else {
                    // Every enemy on a marked cell takes the same roll, dead ones included; the
                    // skill then costs 20 mp.
                    attackDamage = (short) GraphicsUtil.randomInt(2000, 2500);
                    for (int index = 0; index < attackMarks.size(); index++) {
                        TilePoint mark = (TilePoint) attackMarks.elementAt(index);
                        for (int enemyIndex = 0; enemyIndex < GameAssets.enemies.length; enemyIndex++) {
                            if (mark.row == GameAssets.enemies[enemyIndex].tileRow && mark.col == GameAssets.enemies[enemyIndex].tileCol) {
                                GameAssets.enemies[enemyIndex].hp -= attackDamage;
                                GameAssets.enemies[enemyIndex].displayDamage(attackDamage);
                            }
                        }
                    }
                    selectedUnit.mp -= 20;
                    battleStep++;
                    return;
                }
            case 2:
                for (int index = 0; index < GameAssets.enemies.length; index++) {
                    if (GameAssets.enemies[index].showDamage) {
                        return;
                    }
                }
                battleStep++;
                break;
            case 3:
                for (int index = 0; index < GameAssets.enemies.length; index++) {
                    if (GameAssets.enemies[index].hp <= 0) {
                        GameAssets.enemies[index].isDead = true;
                        GameAssets.enemies[index].startEffect();
                    }
                }
                battleStep++;
                break;
            case 4:
                // enemyUnit must be set; its death effect is what this final step waits for.
                if (!enemyUnit.showEffect) {
                    battleStep = 0;
                    strategyAttack = false;
                    phase = returnPhase;
                    EventScript.ready = true;
                    return;
                }
                break;
        }
    }

    public final void followCamera(int targetX, int targetY, int speed) {
        // The first call fixes the goal, the top-left view that centres the target, clamped to the
        // map, and keeps the old screen centre for resumeCamera.
        if (!cameraMoving) {
            cameraStartX = GameAssets.map.cameraX + GameAssets.screenWidth / 2;
            cameraStartY = GameAssets.map.cameraY + GameAssets.screenHeight / 2;
            cameraTargetX = targetX - (GameAssets.screenWidth >> 1);
            cameraTargetY = targetY - (GameAssets.screenHeight >> 1);
            if (cameraTargetX < 0) {
                cameraTargetX = 0;
            } else if (cameraTargetX > GameAssets.map.getPixelWidth() - GameAssets.screenWidth) {
                cameraTargetX = GameAssets.map.getPixelWidth() - GameAssets.screenWidth;
            }
            if (cameraTargetY < 0) {
                cameraTargetY = 0;
            } else if (cameraTargetY > GameAssets.map.getPixelHeight() - GameAssets.screenHeight) {
                cameraTargetY = GameAssets.map.getPixelHeight() - GameAssets.screenHeight;
            }
            cameraMoving = true;
        }
        // Each call moves one axis by at most speed pixels, x before y. Example: cameraX 0 towards
        // a goal of 100 with speed 24 requests 24, 24, 24, 24 and then the remaining 4; y follows,
        // and one more call with nothing left to move reports arrival.
        if (GameAssets.map.cameraX > cameraTargetX) {
            if (GameAssets.map.cameraX - cameraTargetX >= speed) {
                GameAssets.map.scrollBy(-speed, 0);
            } else {
                GameAssets.map.scrollBy(-(GameAssets.map.cameraX - cameraTargetX), 0);
            }
        } else if (GameAssets.map.cameraX < cameraTargetX) {
            if (cameraTargetX - GameAssets.map.cameraX >= speed) {
                GameAssets.map.scrollBy(speed, 0);
            } else {
                GameAssets.map.scrollBy(cameraTargetX - GameAssets.map.cameraX, 0);
            }
        } else if (GameAssets.map.cameraY > cameraTargetY) {
            if (GameAssets.map.cameraY - cameraTargetY >= speed) {
                GameAssets.map.scrollBy(0, -speed);
            } else {
                GameAssets.map.scrollBy(0, -(GameAssets.map.cameraY - cameraTargetY));
            }
        } else if (GameAssets.map.cameraY < cameraTargetY) {
            if (cameraTargetY - GameAssets.map.cameraY >= speed) {
                GameAssets.map.scrollBy(0, speed);
            } else {
                GameAssets.map.scrollBy(0, cameraTargetY - GameAssets.map.cameraY);
            }
        } else {
            // In phase 11 arrival returns to panReturnPhase instead of signalling the script.
            if (phase != 11) {
                EventScript.ready = true;
            } else {
                phase = panReturnPhase;
            }
            cameraMoving = false;
        }
    }

    public final void resumeCamera(int speed) {
        // Pans back to the screen centre saved when the last pan began.
        followCamera(cameraStartX, cameraStartY, speed);
    }

    public final void loadLevel(byte level) {
        // Resets the scripted triggers, loads the level's script and map, sizes costMap for it,
        // empties traps and puts the camera at the top left.
        chapter = level;
        System.out.println("gate2:" + chapter);
        // watchedEnemyId and enemyGoneJump are parked at 100 with watching off, so the watch
        // cannot fire until watchEnemy arms it.
        watchedEnemyId = 100;
        enemyGoneJump = 100;
        watchingEnemy = false;
        turnCount = 0;
        // -1 in triggerTurn, turnJump and victoryJump means not set for this level.
        triggerTurn = -1;
        turnJump = -1;
        turnTriggerFired = false;
        victoryJump = -1;
        // Event data is loaded before the map, and the script is left inactive but ready.
        script.loadEvent(level);
        GameAssets.map.loadMap(new StringBuffer().append("/map/").append(level).append(".map").toString());
        costMap = new byte[GameAssets.map.getRows()][GameAssets.map.getCols()];
        traps.removeAllElements();
        EventScript.active = false;
        EventScript.ready = true;
        dirty = false;
        turnCount = 0;
        GameAssets.map.cameraX = 0;
        GameAssets.map.cameraY = 0;
        music.release();
        music.play(2);
        savedState = state;
        // With chapterAdvanced, units are reloaded and setup opens; otherwise the battle map
        // starts directly.
        if (chapterAdvanced) {
            initLevelUnits();
            state = 4;
        } else {
            state = 5;
        }
        phase = 0;
    }

    private void initLevelUnits() {
        // Old unit arrays are cleared slot by slot before heroes and enemies are loaded again for
        // chapter.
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
        assets.loadHeroMap(chapter);
        assets.loadEnemyMap(chapter);
        if (!freeMode) {
            for (int i = 0; i < GameAssets.heroes.length; i++) {
                // Example for chapter 3: kind 4, maxHp plus 1500, magicMin 1800, magicMax 2800
                // and (3 + 1) / 2 = 2 random skills. Every hero gets the same kind, so the last
                // one sets the same totals.
                GameAssets.heroes[i].kind = (byte) (chapter + 1);
                GameAssets.heroes[i].maxHp += 500 * chapter;

                GameAssets.magicMin = 1000 + GameAssets.heroes[i].kind * 200;
                GameAssets.magicMax = 2000 + GameAssets.heroes[i].kind * 200;
                GameAssets.heroes[i].hp = GameAssets.heroes[i].maxHp;
                for (int j = 0; j < (chapter + 1) / 2; j++) {
                    GameAssets.heroes[i].pickRandomSkill();
                }
            }
        } else {
            // Free mode gives every hero kind 14, 15000 hp and a 4000 to 4500 strategy roll
            // whatever the map.
            for (int i = 0; i < GameAssets.heroes.length; i++) {
                GameAssets.heroes[i].kind = 14;
                GameAssets.heroes[i].maxHp = 15000;
                GameAssets.heroes[i].hp = GameAssets.heroes[i].maxHp;
                GameAssets.magicMin = 4000;
                GameAssets.magicMax = 4500;
            }
        }
        // At least one hero is required: the first becomes selected and the view is centred on it.
        selectedUnit = GameAssets.heroes[0];
        scrollMap(selectedUnit.x, selectedUnit.y);
    }

    public static void setVictoryJump(byte id) {
        victoryJump = id;
        EventScript.ready = true;
    }


    // 重置游戏状态
    public final void resetState() {
        phase = 0;
        reloadMainMenu();
        EventScript.ready = true;
        menuColumn = 0;
    }

    // 根据模式设置 GameAssets 的标志
    public static void applyMode(byte difficulty) {
        // Values other than 0 and 1 leave both flags unchanged.
        switch(difficulty) {
            case 0:
                GameAssets.allEnemiesAct = true;
                GameAssets.TEAM = 0;
                break;
            case 1:
                GameAssets.allEnemiesAct = false;
                GameAssets.TEAM = 1;
                break;
        }
    }

    // 判断单位与任一英雄在两个方向上的距离是否都小于 distance
    public static boolean isNearHero(Unit unit, int distance) {
        // Both tests are strict, so distance 3 accepts heroes up to 2 tiles away on each axis, a 5
        // by 5 square.
        for (int i = 0; i < GameAssets.heroes.length; i++) {
            if (Math.abs(unit.tileRow - GameAssets.heroes[i].tileRow) < distance
                    && Math.abs(unit.tileCol - GameAssets.heroes[i].tileCol) < distance) {
                return true;
            }
        }
        return false;
    }

    // 绘制两项菜单
    private void drawModeSelect(Graphics graphics) {
        graphics.setColor(5847464);
        graphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
        AnimSprite.drawImageRegion(graphics, this.cornerImage, 0, 0, this.cornerImage.getWidth(), this.cornerImage.getHeight(), 0, 0, 0, 0);
        AnimSprite.drawImageRegion(graphics, this.cornerImage, 0, 0, this.cornerImage.getWidth(), this.cornerImage.getHeight(), 2, GameAssets.screenWidth, 0, 24);
        AnimSprite.drawImageRegion(graphics, this.cornerImage, 0, 0, this.cornerImage.getWidth(), this.cornerImage.getHeight(), 1, 0, GameAssets.screenHeight, 36);
        AnimSprite.drawImageRegion(graphics, this.cornerImage, 0, 0, this.cornerImage.getWidth(), this.cornerImage.getHeight(), 3, GameAssets.screenWidth, GameAssets.screenHeight, 40);
        // The items are 60 px apart from y=90. modeImages needs 4 entries: 0-1 normal and 2-3 for
        // the selected item.
        for (int i2 = 0; i2 < 2; i2++) {
            if (this.menuIndex == i2) {
                graphics.drawImage(this.buttonImages[1], GameAssets.screenWidth >> 1, (i2 * 60) + 90, 17);
            } else {
                graphics.drawImage(this.buttonImages[0], GameAssets.screenWidth >> 1, (i2 * 60) + 90, 17);
            }
            if (this.menuIndex == i2) {
                graphics.drawImage(this.modeImages[i2 + 2], GameAssets.screenWidth >> 1, (i2 * 60) + 98, 17);
            } else {
                graphics.drawImage(this.modeImages[i2], GameAssets.screenWidth >> 1, (i2 * 60) + 98, 17);
            }
        }
    }

    // 绘制血条和蓝条
    private void drawHud(Graphics graphics, Unit v) {
        // The clip is reset to 240 by 320 first so earlier clipping cannot cut the HUD.
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(this.hudImages[0], 0, 0, 0);
        // Bars are cut to the unit's fraction of its maximum: hp 300 of 1200 on an 80-pixel bar
        // shows 20 pixels. A zero maximum skips the bar rather than dividing by zero.
        if (v.maxHp != 0) {
            graphics.drawRegion(this.hudImages[2], 0, 0, (this.hudImages[2].getWidth() * v.hp) / v.maxHp, this.hudImages[2].getHeight(), 0, 8, 1, 0);
        }
        if (v.maxMp != 0) {
            graphics.drawRegion(this.hudImages[3], 0, 0, (this.hudImages[3].getWidth() * v.mp) / v.maxMp, this.hudImages[3].getHeight(), 0, 6, 20, 0);
        }
        GraphicsUtil.drawText(graphics, v.name, 42, 37, 17);
        GraphicsUtil.drawNumber(graphics, v.hp, 36, 4, this.digitsB, 6, 7, 36);
        GraphicsUtil.drawNumber(graphics, v.mp, 35, 23, this.digitsA, 6, 7, 36);
    }

    // 释放图片和文本资源
    private void releaseImages() {
        // Drops menu-only images and texts before a battle starts.
        this.coverImage = null;
        this.barCorner = null;
        this.barSegment = null;
        this.cornerImage = null;
        if (this.backImages != null) {
            // backImages 0 and 1 are kept because setup still tiles them after a level loads;
            // subState 2 reloads the released ones.
            for (int i = 2; i < this.backImages.length; i++) {
                this.backImages[i] = null;
            }
        }
        if (this.mainMenuImages != null) {
            for (int i2 = 0; i2 < this.mainMenuImages.length; i2++) {
                this.mainMenuImages[i2] = null;
            }
        }
        this.mainMenuImages = null;
        if (this.modeImages != null) {
            for (int i3 = 0; i3 < this.modeImages.length; i3++) {
                this.modeImages[i3] = null;
            }
        }
        this.modeImages = null;
        if (this.levelLabels != null) {
            for (int i4 = 0; i4 < this.levelLabels.length; i4++) {
                this.levelLabels[i4] = null;
            }
        }
        this.levelLabels = null;
        if (this.buttonImages != null) {
            for (int i5 = 0; i5 < this.buttonImages.length; i5++) {
                this.buttonImages[i5] = null;
            }
        }
        this.buttonImages = null;
        if (this.levelImages != null) {
            for (int i6 = 0; i6 < this.levelImages.length; i6++) {
                this.levelImages[i6] = null;
            }
        }
        this.levelImages = null;
        if (this.mainMenuItems != null) {
            for (int i7 = 0; i7 < this.mainMenuItems.length; i7++) {
                this.mainMenuItems[i7] = null;
            }
        }
        this.mainMenuItems = null;
        if (this.mainMenuLabels != null) {
            for (int i8 = 0; i8 < this.mainMenuLabels.length; i8++) {
                this.mainMenuLabels[i8] = null;
            }
        }
        this.mainMenuLabels = null;
        if (this.chapterNames != null) {
            for (int i9 = 0; i9 < this.chapterNames.length; i9++) {
                this.chapterNames[i9] = null;
            }
        }
        this.chapterNames = null;
        if (this.mapNames != null) {
            for (int i10 = 0; i10 < this.mapNames.length; i10++) {
                this.mapNames[i10] = null;
            }
        }
        this.mapNames = null;
    }

    // 暂停游戏
    public final void pause() {
        // Setting suspended makes resume skip playback. The track is read after release.
        this.suspended = true;
        music.release();
        this.suspendedTrack = (byte) music.track;
    }

    // 恢复游戏
    public final void resume() {
        if (!suspended && music != null) {
            music.play(this.suspendedTrack);
        }
    }

    // 处理退出界面的按键
    private void handleExitKey(int command) {
        // Right soft on page 0 turns to page 1; on page 1 it exits.
        switch (command) {
            case -7:
                switch (this.exitChoice) {
                    case 0:
                        this.exitChoice = (byte) (this.exitChoice + 1);
                        return;
                    case 1:
                        try {
                            midlet.destroyApp(true);
                        } catch (MIDletStateChangeException e) {
                            e.printStackTrace();
                        }
                        midlet.notifyDestroyed();
                        return;
                    default:
                        return;
                }
            // On page 0, confirm returns to the main menu and drops the exit images; on page 1 it
            // opens GameAssets.serverUrl first and then exits.
            case -6:
            case -5:
                switch (this.exitChoice) {
                    case 0:
                        state = 2;
                        for (int i2 = 0; i2 < this.exitImages.length; i2++) {
                            this.exitImages[i2] = null;
                        }
                        this.exitImages = null;
                        return;
                    case 1:
                        try {
                            midlet.platformRequest(GameAssets.serverUrl);
                        } catch (ConnectionNotFoundException e2) {
                            e2.printStackTrace();
                        }
                        try {
                            midlet.destroyApp(true);
                        } catch (MIDletStateChangeException e3) {
                            e3.printStackTrace();
                        }
                        midlet.notifyDestroyed();
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    // 初始化密码表
    private void initCipher(byte[] keyBytes) {
        // Starts from the identity permutation and swaps each entry with one picked by the running
        // sum of entries and key bytes, repeating the key as needed; a 20-byte key repeats about
        // 13 times over the 256 steps.
        for (int idx = 0; idx < 256; idx++) {
            this.rc4State[idx] = (byte) idx;
        }
        int accum = 0;
        for (int idx = 0; idx < 256; idx++) {
            // Java bytes are signed, but the sum is masked with 255, which gives the same result
            // as an unsigned sum modulo 256.
            accum = (accum + this.rc4State[idx] + keyBytes[idx % keyBytes.length]) & 255;
            byte temp = this.rc4State[idx];
            this.rc4State[idx] = this.rc4State[accum];
            this.rc4State[accum] = temp;
        }
        this.cipherI = 0;
        this.cipherJ = 0;
    }

    // 计算字符串的校验值
    private static final int hashString(String s) {
        // Folds bytes from last to first: hash = hash * 147 XOR byte, starting at 147, with int
        // overflow wrapping. Bytes are signed, so values of 128 and up enter as negatives.
        // Example: "A" gives 147 * 147 = 21609, XOR 65 = 21544.
        byte[] bytes = s.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    // 校验通过后才返回当前时间
    public static long getTime() {
        if (licenseLevel >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    // 校验通过后才打开资源流
    public static InputStream getResourceStream(Class type, String path) {
        if (licenseLevel >= 1) {
            // A given class resolves the path itself; without one a leading slash is added so the
            // path is absolute from the archive root.
            if (type != null) {
                return type.getResourceAsStream(path);
            }
            if (!path.startsWith("/")) {
                path = new StringBuffer().append("/").append(path).toString();
            }
            return "".getClass().getResourceAsStream(path);
        }
        return null;
    }

    // 每个字符减一后与递增的序号异或
    private String decodeString(String s) {
        // Example with a made-up input: "bc" becomes "ac", since 98 - 1 = 97 XOR 0 is 'a' and 99 -
        // 1 = 98 XOR 1 is 'c'.
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        int mask = 0;
        for (int idx = 0; idx < chars.length; idx++) {
            chars[idx] = (char) ((chars[idx] - 1) ^ mask++);
        }
        return new String(chars);
    }

    // 用密码表生成的密钥流异或数据
    private void transformBytes(byte[] input, int inOffset, byte[] output, int outOffset, int len) {
        // Each output byte is the input XOR the next keystream byte. Saving x and y back makes a
        // later call continue the same stream, so two calls over halves of a buffer give the same
        // result as one call.
        int x = this.cipherI;
        int y = this.cipherJ;
        for (int idx = 0; idx < len; idx++) {
            x = (x + 1) & 255;
            y = (y + this.rc4State[x]) & 255;
            byte temp = this.rc4State[x];
            this.rc4State[x] = this.rc4State[y];
            this.rc4State[y] = temp;
            output[outOffset + idx] = (byte) (input[inOffset + idx] ^ this.rc4State[(this.rc4State[x] + this.rc4State[y]) & 255]);
        }
        this.cipherI = x;
        this.cipherJ = y;
    }

    // 重置摘要状态
    private final void resetDigest() {
        // Loads the five chaining words with fixed starting values and clears the length and fill;
        // digestE is assigned twice and the second value is the one kept.
        this.digestA = 1732584193;
        this.digestB = -271733879;
        this.digestC = -1732584194;
        this.digestD = 271733878;
        this.digestE = 0;
        this.byteCount = 0;
        this.bufferLength = 0;
        this.digestE = -1009589776;
        this.digestBuffer = new byte[64];
        this.digestSchedule = new int[80];
    }

    // 按大端顺序写入 int
    private static void writeInt(byte[] dest, int offset, int value) {
        // Big-endian: 0x01020304 becomes bytes 1, 2, 3, 4.
        dest[offset] = (byte) (value >>> 24);
        dest[offset + 1] = (byte) (value >>> 16);
        dest[offset + 2] = (byte) (value >>> 8);
        dest[offset + 3] = (byte) value;
    }

    // 处理一个 64 字节的数据块
    private void processBlock(byte[] block, int i) {
        // Reads 16 big-endian words from block at offset i, then extends them to 80, each the XOR
        // of four earlier words rotated left by one bit.
        int[] w = this.digestSchedule;
        int t = 0;
        while (t < 16) {
            w[t] = (block[i] << 24) | ((block[i + 1] & 255) << 16) | ((block[i + 2] & 255) << 8) | (block[i + 3] & 255);
            t++;
            i += 4;
        }
        for (int t2 = 16; t2 < 80; t2++) {
            int temp = w[t2 - 3] ^ w[t2 - 8] ^ w[t2 - 14] ^ w[t2 - 16];
            w[t2] = (temp << 1) | (temp >>> 31);
        }
        // Four stages of 20 rounds, each with its own mixing function and constant; the working
        // words shift along one place per round, and the results are added back into the chaining
        // words.
        int a = this.digestA;
        int b = this.digestB;
        int c = this.digestC;
        int d = this.digestD;
        int e = this.digestE;
        int j = 0;
        while (j < 20) {
            int temp2 = ((a << 5) | (a >>> 27)) + ((b & c) | ((~b) & d)) + e + w[j] + 1518500249;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp2;
            j++;
        }
        while (j < 40) {
            int temp3 = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[j] + 1859775393;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp3;
            j++;
        }
        while (j < 60) {
            int temp4 = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + w[j] - 1894007588;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp4;
            j++;
        }
        while (j < 80) {
            int temp5 = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[j] - 899497514;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp5;
            j++;
        }
        this.digestA += a;
        this.digestB += b;
        this.digestC += c;
        this.digestD += d;
        this.digestE += e;
        // byteCount is kept in bits: each 64-byte block adds 512, and finishDigest adds
        // bufferLength * 8 for the tail.
        this.byteCount += 512;
    }

    // 填充并输出摘要结果
    private final void finishDigest(byte[] block, int offset) {
        // Pads the tail once: a 0x80 byte, zeros up to byte 56, then the 64-bit length. A tail of
        // 56 bytes or more leaves no room for the length, so with 60 bytes buffered one block ends
        // in zeros and a second holds only zeros and the length.
        byte[] buffer = this.digestBuffer;
        if (buffer != null) {
            int n = this.bufferLength;
            long totalBits = (((long) this.bufferLength) << 3) + this.byteCount;
            int idx = n + 1;
            buffer[n] = Byte.MIN_VALUE;
            if (idx > 56) {
                while (idx < 64) {
                    buffer[idx] = 0;
                    idx++;
                }
                processBlock(buffer, 0);
                idx = 0;
            }
            while (idx < 56) {
                buffer[idx] = 0;
                idx++;
            }
            writeInt(buffer, 56, (int) (totalBits >> 32));
            writeInt(buffer, 60, (int) totalBits);
            processBlock(buffer, 0);
            // Buffer and schedule are released, so a later call skips padding and only copies the
            // chaining words out again.
            this.digestBuffer = null;
            this.digestSchedule = null;
        }
        writeInt(block, offset, this.digestA);
        writeInt(block, offset + 4, this.digestB);
        writeInt(block, offset + 8, this.digestC);
        writeInt(block, offset + 12, this.digestD);
        writeInt(block, offset + 16, this.digestE);
    }

    private final byte[] digest() {
        byte[] result = new byte[20];
        finishDigest(result, 0);
        return result;
    }

    private final void updateDigest(byte[] data, int offset, int len) {
        int offset2 = offset;
        int len2 = len;
        // A partly filled buffer is topped up first. Example: with 10 bytes buffered and 100
        // arriving, 54 complete the block and the remaining 46 are buffered because they are fewer
        // than 64.
        if (this.bufferLength > 0) {
            int threshold = 64 - this.bufferLength;
            if (len2 >= threshold) {
                System.arraycopy(data, offset2, this.digestBuffer, this.bufferLength, threshold);
                processBlock(this.digestBuffer, 0);
                this.bufferLength = 0;
                offset2 += threshold;
                len2 -= threshold;
            }
        }
        // Whole blocks are read straight from the caller's array without copying.
        while (len2 >= 64) {
            processBlock(data, offset2);
            offset2 += 64;
            len2 -= 64;
        }
        System.arraycopy(data, offset2, this.digestBuffer, this.bufferLength, len2);
        this.bufferLength += len2;
    }

    // 获取当前显示的 Displayable
    public static Displayable getCurrentDisplayable() {
        // Null when nothing is shown or startup has not finished.
        return (Display.getDisplay(launcher).getCurrent() == null ? null : licenseLevel < 1 ? null : Display.getDisplay(launcher).getCurrent());
    }

    // 按大端顺序读取 int
    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 255) << 24) | ((data[offset + 1] & 255) << 16) | ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255);
    }

    private byte[] decryptPayload(byte[] key, byte[] blob) {
        // Blob layout: byte 0 is the kind, bytes 1 to 7 are mixed with the key to form the cipher
        // key, and the rest is encrypted. At least 36 bytes are needed: 8 outer header, 8 inner
        // header and 20 check bytes.
        int totalLen = blob.length;
        if (totalLen < 36 || blob[0] != this.loadingKind) {
            throw new IllegalArgumentException();
        }
        resetDigest();
        updateDigest(blob, 1, 7);
        updateDigest(key, 0, key.length);
        initCipher(digest());
        byte[] data = new byte[totalLen - 8];
        // data is everything after byte 8, decrypted.
        transformBytes(blob, 8, data, 0, totalLen - 8);
        // The check digest covers the 8 outer bytes and the decrypted data minus its last 20
        // bytes, which must equal those 20 bytes.
        resetDigest();
        updateDigest(blob, 0, 8);
        updateDigest(data, 0, totalLen - 28);
        byte[] hash = digest();
        for (int i = 0; i < 20; i++) {
            if (hash[i] != data[(totalLen - 28) + i]) {
                throw new IllegalArgumentException();
            }
        }
        // The inner header holds a length and a marker that must be -1. The payload is the data
        // between inner header and check bytes, totalLen - 36 bytes, 3066 for a 3102-byte blob;
        // dataLen must be at least that or the copy throws.
        int dataLen = readInt(data, 0);
        int marker = readInt(data, 4);
        byte[] result = new byte[dataLen];
        if (marker != -1) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(data, 8, result, 0, totalLen - 36);
        return result;
    }

    // 提升校验级别
    private void markStarted() {
        // Raises the startup gate; from then on paint and later run() calls take the game
        // branches.
        licenseLevel++;
    }

    private byte[] loadKey() {
        try {
            // The 16-byte key is the first 8 bytes of each of two decodeString results; any
            // failure, including a rejected blob, returns null.
            byte[] key = new byte[16];
            System.arraycopy(decodeString("63<b4g6g").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("2habg78e").getBytes(), 0, key, 8, 8);
            return decryptPayload(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    // 解密数据，读取字符串表和载入图片
    private void loadPayload() {
        try {
            // After decryption the first 80 bytes are 20 big-endian ints, stored as decimal
            // strings in stringTable, and the rest is an image.
            data = loadKey();
            int i = 0;
            for (int idx = 0; idx < stringTable.length; idx++) {
                stringTable[idx] = new StringBuffer().append("")
                        .append(((data[i] & 255) << 24) | ((data[i + 1] & 255) << 16) | ((data[i + 2] & 255) << 8) | (data[i + 3] & 255))
                        .toString();
                i += 4;
            }
            loadingImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (loadingImage == null) {
                launcher.notifyDestroyed();
            }
        } catch (Exception e) {
            // Any failure, including a null result from loadKey, clears data and ends the MIDlet.
            data = null;
            launcher.notifyDestroyed();
        }
    }

    // 绘制黑色描边的白色文字
    private static final void drawOutlinedText(Graphics graphics, String text, int x, int y) {
        // Four black copies one pixel up, left, right and down, then white on top, all anchored
        // TOP | LEFT.
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }

    /**
     * launcher must be a GameMIDlet; run() drops any exception thrown here.
     */
    public void startGame() throws Exception {
        ((GameMIDlet) launcher).resetDisplay();
        ((GameMIDlet) launcher).resumeGame();
    }

    // 字符串表中的值与预期不符时返回 true
    public static boolean verifyTokenSix() {
        // elapsed is the static field, left at endTime by the startup countdown, 2048 with the
        // two-argument constructor's settings; the main loop's local of the same name does not
        // change it.
        return tableKey6 != (hashString(stringTable[6]) - elapsed);
    }

    public static boolean verifyTokenFifteen() {
        return tableKey15 != (hashString(stringTable[15]) - elapsed);
    }

    public static boolean verifyTokenSeven() {
        return tableKey7 != (hashString(stringTable[7]) - elapsed);
    }

    private void init() {
    }

    /**
     * Startup canvas: decrypts the bundled data and shows itself, leaving the thread to start2,
     * whose run() counts down and then calls markStarted and startGame.
     */
    public GameCanvas(MIDlet midlet, int soundLevel) {
        this.frameCap = 64;
        this.endTime = 2048;
        elapsed = 0;
        // launcher must be set before loadPayload, which calls notifyDestroyed on it when loading
        // fails.
        launcher = midlet;
        loadPayload();
        setFullScreenMode(true);
        // The loading image from loadPayload exists before the canvas is shown, so the first paint
        // can draw it.
        Display.getDisplay(launcher).setCurrent(this);
    }

    public void start2() {
        new Thread(this).start();
    }



	/**
	 * Map keys. With no detail panel open, they move the cursor, scroll the camera, select a hero
	 * on confirm or open unit details. With the panel open, up and down cycle over skillCount
	 * rows and the other keys close it.
	 */
	private void handleMapKey(int key) {
		if (!detailOpen) {
			switch (key) {
				case -5 :
					// Confirm opens the command menu for a hero on the cursor that has not acted,
					// is not under a status and is alive. The menu always starts with move and
					// ends with hold.
					if (GameAssets.heroes != null)
						for (int i = 0; i < GameAssets.heroes.length; i++) {
							if (!GameAssets.heroes[i].isBusy
									&& (GameAssets.heroes[i].buffTurns == 0)) {
								if (GameAssets.heroes[i].isDead)
									;
								else if ((GameAssets.heroes[i].tileCol == cursorCol)
										&& (GameAssets.heroes[i].tileRow == cursorRow)) {
									selectUnit(GameAssets.heroes[i].id);
									phase = 1;
									selectedUnit.setState((byte) 1);
									commandCount = 0;
									for (int j = 0; j < commandNames.length; j++)
										commandNames[j] = null;
									commandNames[commandCount] = "移动";
									commandCount++;
									if (selectedUnit.type != 3) {
										strategyRange = false;
										// Attack is offered when an enemy stands on one of the
										// unit's normal range marks; builders, type 3, get build
										// instead of attack and strategy.
										computeRange(selectedUnit);
										for (int j = 0; j < attackMarks.size(); j++) {
											TilePoint point = (TilePoint) attackMarks
													.elementAt(j);
											for (int k = 0; k < GameAssets.enemies.length; k++) {
												if ((GameAssets.enemies[k].tileRow == point.row)
														&& (GameAssets.enemies[k].tileCol == point.col)
														&& !menuItemAdded) {
													commandNames[commandCount] = "进攻";
													commandCount++;
													menuItemAdded = true;
												}
											}
										}
										menuItemAdded = false;
										// The strategy option needs mp of at least 20 and an enemy
										// on one of the marks computed with strategyRange set.
										if (selectedUnit.mp >= 20) {
											strategyRange = true;
											computeRange(selectedUnit);
											for (int j = 0; j < attackMarks
													.size(); j++) {
												TilePoint point = (TilePoint) attackMarks
														.elementAt(j);
												for (int k = 0; k < GameAssets.enemies.length; k++) {
													if ((GameAssets.enemies[k].tileRow == point.row)
															&& (GameAssets.enemies[k].tileCol == point.col)
															&& !menuItemAdded) {
														commandNames[commandCount] = "计策";
														commandCount++;
														menuItemAdded = true;
													}
												}
											}
											menuItemAdded = false;
										}
									} else {
										commandNames[commandCount] = "建造";
										commandCount++;
									}
									// Hide is offered on terrain 2 or 4 under the cursor, which is
									// the unit's own tile here. At most five entries are used:
									// move, attack, strategy, hide and hold.
									if ((GameAssets.map.terrainAt(cursorRow, cursorCol) == 2)
											|| (GameAssets.map.terrainAt(cursorRow,
													cursorCol) == 4)) {
										commandNames[commandCount] = "隐蔽";
										commandCount++;
									}
									commandNames[commandCount] = "坚守";
									commandCount++;
									// menuItemCount keeps the menu length for wrap-around in
									// handleCommandMenuKey. commandCount is zeroed so the next menu
									// build starts at slot 0.
									menuItemCount = commandCount;
									commandCount = 0;
									break;
								}
							}
						}
					break;

				case -2 :
					if (cursorRow < GameAssets.map.getRows() - 1)
						cursorRow++;
					else
						cursorRow = GameAssets.map.getRows() - 1;
					centerView();
					break;

				case -1 :
					if (cursorRow > 0)
						cursorRow--;
					else
						cursorRow = 0;
					centerView();
					break;

				case -4 :
					if (cursorCol < GameAssets.map.getCols() - 1)
						cursorCol++;
					else
						cursorCol = GameAssets.map.getCols() - 1;
					centerView();
					break;

				case -3 :
					if (cursorCol > 0)
						cursorCol--;
					else
						cursorCol = 0;
					centerView();
					break;

				case KEY_NUM5 :
					// 5 re-centres the view on the cursor without moving it.
					GameAssets.map.centerOn(cursorCol * GameAssets.TILE_SIZE, cursorRow
							* GameAssets.TILE_SIZE);
					break;

				case KEY_NUM2 :
					// Number keys scroll the view by scrollStep without moving the cursor, clamped
					// to the map: cameraY 10 with a step of 16 goes to 0.
					if (GameAssets.map.cameraY > GameAssets.scrollStep)
						GameAssets.map.cameraY -= GameAssets.scrollStep;
					else
						GameAssets.map.cameraY = 0;
					break;

				case KEY_NUM4 :
					if (GameAssets.map.cameraX > GameAssets.scrollStep)
						GameAssets.map.cameraX -= GameAssets.scrollStep;
					else
						GameAssets.map.cameraX = 0;
					break;

				case KEY_NUM8 :
					if (GameAssets.map.cameraY < GameAssets.map.getPixelHeight()
							- GameAssets.screenHeight - GameAssets.scrollStep)
						GameAssets.map.cameraY += GameAssets.scrollStep;
					else
						GameAssets.map.cameraY = GameAssets.map.getPixelHeight()
								- GameAssets.screenHeight;
					break;

				case KEY_NUM6 :
					if (GameAssets.map.cameraX < GameAssets.map.getPixelWidth() - GameAssets.screenWidth - GameAssets.scrollStep)
						GameAssets.map.cameraX += GameAssets.scrollStep;
					else
						GameAssets.map.cameraX = GameAssets.map.getPixelWidth() - GameAssets.screenWidth;
					break;

				case KEY_NUM7 :
					break;

				case -7 :
					// Right soft opens the in-game menu with its first entry, help, highlighted.
					phase = 9;
					menuIndex = 1;
					break;

				case -6 :
					// Left soft opens the detail panel for the unit under the cursor and loads its
					// portrait. Enemies are checked second, so one on the same tile wins, and dead
					// enemies are not skipped.
					int i = 0;
					do {
						if (i >= GameAssets.heroes.length)
							break;
						if (!GameAssets.heroes[i].isDead
								&& (GameAssets.heroes[i].tileCol == cursorCol)
								&& (GameAssets.heroes[i].tileRow == cursorRow)) {
							detailUnit = GameAssets.heroes[i];
							heroPortrait = GraphicsUtil
									.loadImage(new StringBuffer()
											.append("/ui/h_")
											.append(detailUnit.rank)
											.append(".png").toString());
							detailOpen = true;
						}
						i++;
					} while (true);
					i = 0;
					do {
						if (i >= GameAssets.enemies.length)
							break;
						if ((GameAssets.enemies[i].tileCol == cursorCol)
								&& (GameAssets.enemies[i].tileRow == cursorRow)) {
							detailUnit = GameAssets.enemies[i];
							enemyPortrait = GraphicsUtil.loadImage(new StringBuffer().append("/ui/e_").append(detailUnit.rank).append(".png").toString());
							detailOpen = true;
						}
						i++;
					} while (true);
					break;
			}
		} else {
			switch (key) {
				// Left and right cycle the highlighted skill; skillCount comes from the last
				// drawUnitPanel.
				case -3 :
					if (menuIndex > 0)
						menuIndex--;
					else
						menuIndex = skillCount - 1;
					break;

				case -4 :
					if (menuIndex < skillCount - 1)
						menuIndex++;
					else
						menuIndex = 0;
					break;

				case -6 :
				case -5 :
				case -7 :
				case KEY_NUM5 :
					// Closing frees both portraits.
					detailOpen = false;
					heroPortrait = null;
					enemyPortrait = null;
					menuIndex = 0;
					break;
			}
		}
	}

	/**
	 * Keys for the command menu in phase 1. In buildMode, left and right cycle over trapNames and
	 * confirm enters target selection.
	 */
	private void handleCommandMenuKey(int key) {
		if (buildMode) {
			switch (key) {
				case -7 :
					buildMode = false;
					buildIndex = 0;
					break;

				// Confirm goes to target picking with the marks computed when build was chosen;
				// handleTargetKey takes the trap kind from buildIndex.
				case -5 :
					phase = 5;
					break;

				case -1 :
					if (buildIndex > 0)
						buildIndex--;
					else
						buildIndex = (byte) (trapNames.length - 1);
					break;

				case -2 :
					if (buildIndex < (byte) (trapNames.length - 1))
						buildIndex++;
					else
						buildIndex = 0;
					break;
			}
		} else {
			switch (key) {
				case -7 :
					if (phase == 1) {
						phase = 0;
						selectedUnit.setState((byte) 0);
						menuIndex = 0;
					}
					break;

				case -1 :
					if (menuIndex > 0)
						menuIndex--;
					else
						menuIndex = menuItemCount - 1;
					break;

				case -5 :
					// returnPhase 1 makes cancel in target picking come back to this menu.
					returnPhase = 1;
					if ("移动".equalsIgnoreCase(commandNames[menuIndex])) {
						// Move floods the reachable area first so phase 2 can draw and check it.
						computeReachable(selectedUnit);
						phase = 2;
					} else if ("进攻".equalsIgnoreCase(commandNames[menuIndex])) {
						phase = 5;
						strategyRange = false;
						computeRange(selectedUnit);
						// Attack puts the cursor on the first enemy found in range, or back on the
						// unit when none is.
						for (int i = 0; i < attackMarks.size(); i++) {
							TilePoint point = (TilePoint) attackMarks
									.elementAt(i);
							for (int j = 0; j < GameAssets.enemies.length; j++) {
								if ((GameAssets.enemies[j].tileRow == point.row)
										&& (GameAssets.enemies[j].tileCol == point.col)) {
									menuIndex = 0;
									setCursor(point.row,
											point.col);
									return;
								}
							}
						}
						setCursor(selectedUnit.tileRow,
								selectedUnit.tileCol);
					} else if ("计策".equalsIgnoreCase(commandNames[menuIndex])) {
						phase = 5;
						strategyAttack = true;
						strategyRange = true;
						computeRange(selectedUnit);
						for (int i = 0; i < attackMarks.size(); i++) {
							TilePoint point = (TilePoint) attackMarks
									.elementAt(i);
							for (int j = 0; j < GameAssets.enemies.length; j++) {
								if ((point.row == GameAssets.enemies[j].tileRow)
										&& (point.col == GameAssets.enemies[j].tileCol)) {
									setCursor(point.row,
											point.col);
									menuIndex = 0;
									return;
								}
							}
						}
						setCursor(selectedUnit.tileRow,
								selectedUnit.tileCol);
					} else if ("隐蔽"
							.equalsIgnoreCase(commandNames[menuIndex])) {
						// Hide and hold end the action at once through phase 7, leaving the unit
						// in state 7 or 8, which finishUnitTurn keeps.
						menuIndex = 0;
						phase = 7;
						selectedUnit.setState((byte) 7);
					}
					else if ("坚守".equalsIgnoreCase(commandNames[menuIndex])) {
						menuIndex = 0;
						phase = 7;
						selectedUnit.setState((byte) 8);
					} else if ("取消".equalsIgnoreCase(commandNames[menuIndex])) {
					} else if ("建造".equalsIgnoreCase(commandNames[menuIndex])) {
						buildMode = true;
						strategyRange = false;
						computeRange(selectedUnit);
					}
					break;

				case -2 :
					if (menuIndex < menuItemCount - 1)
						menuIndex++;
					else
						menuIndex = 0;
					break;
			}
		}
	}

	/**
	 * Keys while picking a move destination. Confirm is accepted only on a tile in reachableTiles; it
	 * then builds the after-move menu in afterMoveCommands and starts the move.
	 */
	private void handleMoveKey(int key) {
		switch (key) {
			case -3 :
				if (cursorCol > 0)
					cursorCol--;
				else
					cursorCol = 0;
				// Each cursor move refreshes the terrain panel for the new tile.
				updateTerrainOffsets();
				break;

			case -4 :
				if (cursorCol < GameAssets.map.getCols() - 1)
					cursorCol++;
				else
					cursorCol = GameAssets.map.getCols() - 1;
				updateTerrainOffsets();
				break;

			case -2 :
				if (cursorRow < GameAssets.map.getRows() - 1)
					cursorRow++;
				else
					cursorRow = GameAssets.map.getRows() - 1;
				updateTerrainOffsets();
				break;

			case -1 :
				if (cursorRow > 0)
					cursorRow--;
				else
					cursorRow = 0;
				updateTerrainOffsets();
				break;

			case -7 :
				phase = 1;
				menuIndex = 0;
				terrainName = null;
				break;

			case -5 :
				// Confirm clears the panel; tiles outside reachableTiles are ignored.
				terrainName = null;
				for (int i = 0; i < reachableTiles.size(); i++) {
					if ((((TilePoint) reachableTiles.elementAt(i)).row == cursorRow)
							&& (((TilePoint) reachableTiles.elementAt(i)).col == cursorCol)) {
						moveStartRow = selectedUnit.tileRow;
						moveStartCol = selectedUnit.tileCol;
						movePath = buildPath(selectedUnit.tileRow,
								selectedUnit.tileCol, cursorRow, cursorCol);
						commandCount = 0;
						for (int j = 0; j < afterMoveCommands.length; j++)
							afterMoveCommands[j] = null;
						if (selectedUnit.type != 3) {
							strategyRange = false;
							computeRange(selectedUnit);
							for (int j = 0; j < attackMarks.size(); j++) {
								TilePoint point = (TilePoint) attackMarks
										.elementAt(j);
								for (int k = 0; k < GameAssets.enemies.length; k++) {
									// The unit has not moved yet, so its range marks still
									// surround the old tile. Adding the move delta tests them from
									// the destination. Example: a unit at tileRow 3, tileCol 5
									// moving to cursorRow 6, cursorCol 7 tests a mark at (4, 5)
									// against an enemy at (7, 7).
									if ((point.row + cursorRow - selectedUnit.tileRow == GameAssets.enemies[k].tileRow)
											&& (point.col + cursorCol
													- selectedUnit.tileCol == GameAssets.enemies[k].tileCol)) {
										if (!menuItemAdded) {
											afterMoveCommands[commandCount] = "进攻";
											commandCount++;
											menuItemAdded = true;
										}
										break;
									}
								}
							}
							menuItemAdded = false;
							if (selectedUnit.mp >= 20) {
								strategyRange = true;
								computeRange(selectedUnit);
								for (int j = 0; j < attackMarks.size(); j++) {
									TilePoint point = (TilePoint) attackMarks
											.elementAt(j);
									for (int k = 0; k < GameAssets.enemies.length; k++) {
										if ((GameAssets.enemies[k].tileRow == point.row
												+ cursorRow - selectedUnit.tileRow)
												&& (GameAssets.enemies[k].tileCol == point.col
														+ cursorCol
														- selectedUnit.tileCol)
												&& !menuItemAdded) {
											afterMoveCommands[commandCount] = "计策";
											commandCount++;
											menuItemAdded = true;
										}
									}
								}
								menuItemAdded = false;
							}
						} else {
							afterMoveCommands[commandCount] = "建造";
							commandCount++;
						}
						// This menu always ends with hold then cancel, so it holds three or four
						// entries.
						afterMoveCommands[commandCount] = "坚守";
						commandCount++;
						afterMoveCommands[commandCount] = "取消";
						commandCount++;
						menuItemCount = commandCount;
						commandCount = 0;
						startMove(selectedUnit.id, selectedUnit.tileRow,
								selectedUnit.tileCol, cursorRow, cursorCol);
						// In phase 3 the loop walks the unit along movePath.
						phase = 3;
						break;
					}
				}
		}
	}

	/**
	 * Keys for the menu shown after moving. It follows handleCommandMenuKey but reads
	 * afterMoveCommands and can undo the move.
	 */
	private void handleAfterMoveMenuKey(int key) {
		if (buildMode) {
			switch (key) {
				case -7 :
					buildMode = false;
					buildIndex = 0;
					break;

				case -5 :
					phase = 5;
					break;

				case -1 :
					if (buildIndex > 0)
						buildIndex--;
					else
						buildIndex = (byte) (trapNames.length - 1);
					break;

				case -2 :
					if (buildIndex < (byte) (trapNames.length - 1))
						buildIndex++;
					else
						buildIndex = 0;
					break;
			}
		} else {
			switch (key) {
				case -5 :
					// returnPhase 4 makes cancel in target picking come back to this menu.
					returnPhase = 4;
					if ("进攻".equalsIgnoreCase(afterMoveCommands[menuIndex])) {
						phase = 5;
						strategyRange = false;
						computeRange(selectedUnit);
						for (int i = 0; i < attackMarks.size(); i++) {
							TilePoint point = (TilePoint) attackMarks
									.elementAt(i);
							for (int j = 0; j < GameAssets.enemies.length; j++) {
								if ((point.row == GameAssets.enemies[j].tileRow)
										&& (point.col == GameAssets.enemies[j].tileCol)) {
									menuIndex = 0;
									setCursor(point.row,
											point.col);
									return;
								}
							}
						}
						setCursor(selectedUnit.tileRow,
								selectedUnit.tileCol);
					} else if ("计策".equalsIgnoreCase(afterMoveCommands[menuIndex])) {
						phase = 5;
						strategyAttack = true;
						strategyRange = true;
						computeRange(selectedUnit);
						for (int i = 0; i < attackMarks.size(); i++) {
							TilePoint point = (TilePoint) attackMarks
									.elementAt(i);
							for (int j = 0; j < GameAssets.enemies.length; j++) {
								if ((point.row == GameAssets.enemies[j].tileRow)
										&& (point.col == GameAssets.enemies[j].tileCol)) {
									setCursor(point.row,
											point.col);
									menuIndex = 0;
									return;
								}
							}
						}
						setCursor(selectedUnit.tileRow,
								selectedUnit.tileCol);
					} else if ("坚守".equalsIgnoreCase(afterMoveCommands[menuIndex])) {
						menuIndex = 0;
						phase = 7;
						selectedUnit.setState((byte) 8);
					}
					else if ("建造".equalsIgnoreCase(afterMoveCommands[menuIndex])) {
						buildMode = true;
						strategyRange = false;
						computeRange(selectedUnit);
					} else if ("取消".equalsIgnoreCase(afterMoveCommands[menuIndex])) {
						// Cancel puts the unit and cursor back on the tile saved before the move,
						// and the hero may act again from the map.
						selectedUnit.setTile(moveStartRow, moveStartCol);
						setCursor(moveStartRow, moveStartCol);
						phase = 0;
						menuIndex = 0;
					}
					break;

				case -1 :
					if (menuIndex > 0)
						menuIndex--;
					else
						menuIndex = menuItemCount - 1;
					break;

				case -2 :
					if (menuIndex < menuItemCount - 1)
						menuIndex++;
					else
						menuIndex = 0;
					break;
			}
		}
	}

	/**
	 * Target selection. Without strategyAttack the cursor moves freely and confirm acts only on a
	 * tile in attackMarks. With strategyAttack only confirm and cancel are handled.
	 */
	private void handleTargetKey(int key) {
		if (!strategyAttack) {
			switch (key) {
				case -2 :
					if (cursorRow < GameAssets.map.getRows() - 1)
						cursorRow++;
					else
						cursorRow = GameAssets.map.getRows() - 1;
					centerView();
					break;

				case -1 :
					if (cursorRow > 0)
						cursorRow--;
					else
						cursorRow = 0;
					centerView();
					break;

				case -4 :
					if (cursorCol < GameAssets.map.getCols() - 1)
						cursorCol++;
					else
						cursorCol = GameAssets.map.getCols() - 1;
					centerView();
					break;

				case -3 :
					if (cursorCol > 0)
						cursorCol--;
					else
						cursorCol = 0;
					centerView();
					break;

				// Cancel returns to the menu recorded in returnPhase with the cursor back on the
				// unit.
				case -7 :
					if (returnPhase == 1) {
						setCursor(selectedUnit.tileRow,
								selectedUnit.tileCol);
						phase = 1;
						menuIndex = 0;
					} else {
						setCursor(selectedUnit.tileRow,
								selectedUnit.tileCol);
						phase = 4;
					}
					break;

				case -5 :
					// Confirm needs the cursor on a mark. A fighter then needs an enemy on that
					// tile, and the preview numbers and both portraits are prepared; a builder
					// instead places the chosen trap on terrain 1, 2 or 4.
					for (int i = 0; i < attackMarks.size(); i++) {
						if ((cursorRow == ((TilePoint) attackMarks.elementAt(i)).row)
								&& (cursorCol == ((TilePoint) attackMarks
										.elementAt(i)).col)) {
							if (selectedUnit.type != 3) {
								for (int j = 0; j < GameAssets.enemies.length; j++) {
									if ((cursorRow == GameAssets.enemies[j].tileRow)
											&& (cursorCol == GameAssets.enemies[j].tileCol)) {
										selectEnemy(GameAssets.enemies[j].id);
										GameAssets.attackAnim
												.setPosition(
														GameAssets.enemies[j].x
																- GameAssets.map.cameraX,
														GameAssets.enemies[j].y
																- GameAssets.map.cameraY);
										GameAssets.attackAnim.setFrame(0);
										GameAssets.attackAnim.setSequence(0);
										menuIndex = 0;
										resolveAttack(selectedUnit,
												enemyUnit);
										heroPortrait = GraphicsUtil
												.loadImage(new StringBuffer()
														.append("/ui/h_")
														.append(selectedUnit.rank)
														.append(".png")
														.toString());
										enemyPortrait = GraphicsUtil.loadImage(new StringBuffer().append("/ui/e_").append(enemyUnit.rank).append(".png").toString());
										phase = 6;
									}
								}
							} else if ((GameAssets.map.terrainAt(cursorRow, cursorCol) == 1)
									|| (GameAssets.map.terrainAt(cursorRow,
											cursorCol) == 2)
									|| (GameAssets.map.terrainAt(cursorRow,
											cursorCol) == 4)) {
								// New traps stay inactive until the enemy round ends, and
								// trapsPending makes paint show the build animation on them
								// meanwhile.
								GameAssets.trapsPending = true;
								GameAssets.buildAnim.setSequence(0);
								traps.addElement(new ItemData(
										(short) cursorRow, (short) cursorCol,
										(byte) (buildIndex + 1)));
								buildIndex = 0;
								buildMode = false;
								phase = 7;
							}
						}
					}
			}
			return;
		}
		// Strategy confirm starts as soon as any enemy stands on any mark, wherever the cursor is,
		// and rebuilds magicAnim from the hero's rank files.
		if ((key == -5) || (key == KEY_NUM5)) {
			for (int i = 0; i < GameAssets.enemies.length; i++) {
				for (int j = 0; j < attackMarks.size(); j++) {
					TilePoint point = (TilePoint) attackMarks.elementAt(j);
					if ((point.row == GameAssets.enemies[i].tileRow)
							&& (point.col == GameAssets.enemies[i].tileCol)) {
						if (GameAssets.magicAnim != null) {
							GameAssets.magicAnim.release();
							GameAssets.magicAnim = null;
						}
						GameAssets.magicAnim = new AnimSprite(new StringBuffer("/spx/spr").append(selectedUnit.rank).append(".sprite").toString(), new StringBuffer().append("/spx/spr").append(selectedUnit.rank).append(".png").toString());
						GameAssets.magicAnim.setPosition(selectedUnit.x
								- GameAssets.map.cameraX,
								selectedUnit.y - GameAssets.map.cameraY);
						GameAssets.magicAnim.setFrame(0);
						GameAssets.magicAnim.setSequence(0);
						menuIndex = 0;
						phase = 6;
						return;
					}
				}
			}
		} else if (key == -7) {
			if (returnPhase == 1) {
				setCursor(selectedUnit.tileRow,
						selectedUnit.tileCol);
				phase = 1;
				menuIndex = 0;
			} else {
				setCursor(selectedUnit.tileRow,
						selectedUnit.tileCol);
				phase = 4;
			}
			strategyAttack = false;
		}
	}

	private void handleBattleKey(int key) {
		switch (key) {
			case -6 :
			case -5 :
			case KEY_NUM5 :
				// Confirm keys advance battleStep only from 0 to 1. Further presses change nothing.
				if (battleStep == 0) {
					battleStep++;
					break;
				}
				break;
			// Cancel returns to attack targeting, with the range recomputed with strategyRange
			// cleared.
			case -7 :
				phase = 5;
				strategyRange = false;
				computeRange(selectedUnit);
				for (int i = 0; i < attackMarks.size(); i++) {
					TilePoint point = (TilePoint) attackMarks
							.elementAt(i);
					for (int j = 0; j < GameAssets.enemies.length; j++) {
						if ((point.row == GameAssets.enemies[j].tileRow)
								&& (point.col == GameAssets.enemies[j].tileCol)) {
							menuIndex = 0;
							setCursor(point.row,
									point.col);
							return;
						}
					}
				}
				setCursor(selectedUnit.tileRow,
						selectedUnit.tileCol);

				break;
		}
		return;
	}


	/**
	 * Resets campaign progress: drops all units, zeroes chapter and turnCount, sets triggerTurn,
	 * turnJump, victoryJump, watchedEnemyId and enemyGoneJump to -1, calls play(0) and enters
	 * state 2.
	 */
	private void resetCampaign() {
		music.release();
		int i;
		if (GameAssets.heroes != null)
			for (i = 0; i < GameAssets.heroes.length; i++)
				GameAssets.heroes[i] = null;
		GameAssets.heroes = null;
		if (GameAssets.enemies != null)
			for (i = 0; i < GameAssets.enemies.length; i++)
				GameAssets.enemies[i] = null;
		GameAssets.enemies = null;
		menuIndex = 0;
		chapter = 0;
		turnTriggerFired = false;
		watchingEnemy = false;
		turnCount = 0;
		triggerTurn = -1;
		turnJump = -1;
		victoryJump = -1;
		watchedEnemyId = -1;
		enemyGoneJump = -1;
		music.play(0);
		state = 2;
	}

	private void reloadMainMenu() {
		// subState 2 reloads the menu assets, and resetCampaign runs when that loading finishes.
		music.release();
		state = 3;
		subState = 2;
	}

	private void handleSetupKey(int key) {
		// menuColumn is read again from the highlighted hero on every key, so left and right
		// always start from that hero's type. menuIndex must index a hero.
		menuColumn = GameAssets.heroes[menuIndex].type;
		switch (key) {
			case -7 :
				// Back is ignored while chapterAdvanced is set.
				if (!chapterAdvanced) {
					System.out.println(new StringBuffer().append("back")
							.append(savedState).toString());
					menuIndex = 0;
					menuColumn = 0;
					state = savedState;
				}
				break;
			case -1 :
				if (menuIndex > 0)
					menuIndex--;
				else
					menuIndex = GameAssets.heroes.length - 1;
				break;

			case -2 :
				if (menuIndex < GameAssets.heroes.length - 1)
					menuIndex++;
				else
					menuIndex = 0;
				break;

			case -3 :
				if (menuColumn > 0)
					menuColumn--;
				else
					menuColumn = 3;
				// Left and right change the hero's troop type, wrapping over 0 to 3.
				GameAssets.heroes[menuIndex].type = menuColumn;
				break;

			case -4 :
				if (menuColumn < 3)
					menuColumn++;
				else
					menuColumn = 0;
				GameAssets.heroes[menuIndex].type = menuColumn;
				break;

			case -6 :
			case -5 :
			case KEY_NUM5 :
				// Confirm refreshes both sides' troop stats for the chosen types before leaving
				// setup.
				music.release();
				music.play(1);
				menuIndex = 0;
				menuColumn = 0;
				if (GameAssets.heroes != null)
					for (int i = 0; i < GameAssets.heroes.length; i++)
						GameAssets.heroes[i].setTroopStats();
				if (GameAssets.enemies != null)
					for (int i = 0; i < GameAssets.enemies.length; i++)
						GameAssets.enemies[i].setTroopStats();
				// In free mode the game goes to state 3, sub-state 1. Otherwise EventScript is
				// active and state 5 runs.
				if (freeMode) {
					state = 3;
					subState = 1;
					return;
				}
				EventScript.active = true;
				state = 5;
				break;
		}
		return;
	}

	private void handleLevelKey(int key) {
		System.out.println(new StringBuffer().append("selectIndex:")
				.append(menuIndex).toString());
		switch (key) {
			case -7 :
				menuIndex = 0;
				menuColumn = 0;
				state = 12;
				break;

			// Up moves the highlight first and scrolls only when it is already on the top row.
			case -1 :
				if (menuIndex > 0)
					menuIndex--;
				else
					menuIndex = chapter;
				if (levelCursor > 0)
					levelCursor--;
				else if (levelScroll > 0)
					levelScroll--;
				break;

			case -2 :
				// menuIndex wraps over 0..chapter, while levelCursor (0 to 3) and levelScroll (0
				// to 12) move a separate window. The level confirmed is their sum, not menuIndex.
				if (menuIndex < chapter)
					menuIndex++;
				else
					menuIndex = 0;
				if (levelCursor < 3)
					levelCursor++;
				else if (levelScroll < 12)
					levelScroll++;
				break;

			case -5 :
			case KEY_NUM5 :
				System.out.println(new StringBuffer().append("切换到第")
						.append(menuIndex).append("张图").toString());
				// Only levels up to unlockedLevel can be entered. Example: levelScroll 2 and
				// levelCursor 3 pick level 5, accepted when unlockedLevel is 5 or more.
				if (levelCursor + levelScroll <= unlockedLevel) {
					if (GameAssets.heroes != null)
						for (int i = 0; i < GameAssets.heroes.length; i++)
							GameAssets.heroes[i].setTroopStats();
					if (GameAssets.enemies != null)
						for (int i = 0; i < GameAssets.enemies.length; i++)
							GameAssets.enemies[i].setTroopStats();
					chapter = (byte) (levelCursor + levelScroll);
					// savedState keeps the level-select state so the back key in handleSetupKey
					// can return to it.
					savedState = state;
					// menuIndex has just been set to 0, so state ends as 3 with subState 1,
					// starting the battle load instead of showing setup, and track 2 is not
					// started here.
					initLevelUnits();
					state = 4;
					menuIndex = 0;
					music.release();
					subState = 1;
					inCampaign = true;
					EventScript.active = false;
					menuIndex = 0;
					if (menuIndex == 0)
						state = 3;
					else
						music.play(2);
				}
				break;
		}
	}

}
