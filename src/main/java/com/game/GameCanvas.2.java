package com.game;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that runs its own loop in run(). The loop handles event scripts, battle
 * triggers, staged asset loading and the battle phases, and it repaints once per tick.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private GameMIDlet midlet;
    /**
     * Values used in run(): 1 is a short counted state that returns to 0, 3 is loading (chosen by
     * subState), and 5 is battle. State 2 is set after the subState 0 load, and 4 after a
     * non-campaign load of a chapter other than 0.
     */
    private static int state;
    private SoftKeyMapper mainPanel;
    /**
     * Selects the battle step in state 5. Every load path resets it to 0.
     */
    public static byte phase;
    private boolean running;
    private short cursorX;
    private short cursorY;
    private Unit selectedUnit;
    public static boolean paused;
    public Vector attackMarks;
    public Vector attackRange;
    public static Vector movePath;
    public static Vector activeEffects;
    private Image cursorImage3;
    private MonsterAi controller;
    private static GameAssets battleManager;
    private boolean dirty;
    private DialogBox gameMenu;
    private Image baiIcon;
    private Image bannerImage;
    private Image hudMarker;
    private Image cursorImage;
    public static MusicPlayer menu;
    private EventScript battle;
    private boolean exitRequested;
    /**
     * Shake ticks remaining while exitRequested is set; -1 means no countdown.
     */
    private int exitCode;
    private int scrollX;
    private int scrollY;
    /**
     * Chapter 0 is the only chapter for which this class loads /map/0.map and the enemy and hero
     * maps.
     */
    public static byte chapter;
    private Image background;
    private Image[] fontIcons;
    private Image[] actionButtons;
    private Image[] buttonFrames;
    private Image[] actionIcons;
    private Image[] effectFrames;
    private Image[] iconFrames;
    private Image[] miscFrames;
    private Image barImage;
    private Image digitsB;
    private Image badgeImage;
    private Image[] arrowImages;
    private Image[] bannerFrames;
    private Image[] menuImages;
    private Image[] backImages;
    private Image aaImage;
    private Image coverImage;
    private Image[] aaImages;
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
    /**
     * Script jumped to once no enemies remain; -1 once that trigger has fired.
     */
    private static byte gameIndex;
    private byte subState;
    private boolean actionDone;
    private int counterA;
    public static int lastKey3;
    /**
     * Loading progress from 0 to 100 in steps of 5.
     */
    private byte loadStep;
    private String[] commandNames;
    private String[] battleCommands;

    private String[] helpItems;
    private byte barracksStep;
    private byte resetStep;
    private String[] labels;
    private Image armyImage;
    private Image cornerLeftImage;
    private Image backImage;
    private Image numImage;
    private String[] pendingTexts;
    private String[] battleNames;
    private int lastWidth;
    private String battleMessage; // 关卡场景信息
    private boolean inCampaign;

    private boolean freeMode;
    private int menuIndex;
    private int savedState;

    public static byte[][] costMap;

    /**
     * When turnCount equals goldB, the script jumps to goldKind once.
     */
    private static short turnCount;
    private static short goldB;
    private static byte goldKind;
    /**
     * The unitId that the unit-gone trigger watches; it becomes -1 after the trigger fires.
     */
    private static byte cursorMode;
    private static byte cursorKind;
    /**
     * Enables the unit-gone trigger, and is cleared when it fires or when a free-mode or campaign
     * level loads.
     */
    private static boolean cursorActive;
    private int actionX2;
    private int actionY2;
    private int actionParam2;
    private byte loadingKind = 2;

    private Image[] addImages;
    private Image[] cccImages;

    /**
     * frameCap, endTime and elapsed drive only the timed intro loop at the top of run().
     */
    private int frameCap;
    private long endTime;
    private static long elapsed;

    private int cipherI;
    private int cipherJ;

    private static int licenseLevel;


    public final void run() {
        // While licenseLevel is below 1, this call runs only the timed intro loop, then
        // markStarted and startGame, and then returns. In that case it never enters the main loop
        // below.
        if (licenseLevel < 1) {
            // elapsed grows by frameCap for each shown frame, not by the measured time. The loop
            // therefore lasts endTime/frameCap shown frames: with endTime 3000, frameCap 100 and
            // elapsed starting at 0, that is 30 frames. While the canvas is not shown, elapsed
            // does not advance.
            while (elapsed < endTime) {
                if (isShown()) {
                    long t = System.currentTimeMillis();
                    init();
                    repaint();
                    serviceRepaints();

                    int et = (int) (System.currentTimeMillis() - t);

                    // Sleeps off whatever remains of frameCap. Both branches add the same
                    // frameCap, so a frame that overran still counts as exactly one frame.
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

            markStarted();

            try {
                // Any exception from startGame is dropped, and run() still returns right after.
                startGame();
            } catch (Exception e) {
            }

            return;
        }
        // While EventScript.active is set, a tick only advances the script. Otherwise it checks
        // the battle triggers and steps the current state.
        while (this.running) {
            try {
                // This local shadows the static elapsed used by the intro loop. Until the sleep it
                // holds this tick's start time, and after the subtraction it holds how long the
                // tick took.
                long elapsed = System.currentTimeMillis();
                if (EventScript.active) {
                    if (EventScript.ready) {
                        // Every trigger below sets both active and ready, so the first script tick
                        // after a jump goes through readOperands rather than execute.
                        this.battle.readOperands();
                    } else {
                        this.battle.execute();
                    }
                    // gameMenu is only created at battle loading step 10, so it is null until the
                    // first battle load.
                    if (this.gameMenu != null) {
                        this.gameMenu.updateAutoAdvance();
                    }
                } else {
                    if (state == 5) {
                        // 回合数达到设定值时执行对应脚本（只执行一次）
                        if (turnCount == goldB && !actionDone) {
                            this.battle.readJump(goldKind);
                            EventScript.active = true;
                            EventScript.ready = true;
                            actionDone = true;
                        }

                        // 敌军全部消灭时执行对应脚本
                        if (GameAssets.enemies.length == 0 && gameIndex != -1) {
                            this.battle.readJump(gameIndex);

                            // The current track is released before track 3 starts.
                            menu.release();
                            menu.play(3);

                            gameIndex = -1;
                            // Because active is set, the next tick runs the script and skips all
                            // of these checks.
                            EventScript.active = true;
                            EventScript.ready = true;
                        }


                        // 指定单位不在敌军中时执行对应脚本
                        if (cursorActive) {
                            // The trigger fires once no enemy has a unitId equal to cursorMode.
                            // Clearing cursorActive stops this scan from running again.
                            boolean unitGone = true;
                            for (int k = 0; k < GameAssets.enemies.length; ++k) {
                                if (GameAssets.enemies[k].unitId == cursorMode) {
                                    unitGone = false;
                                    break;
                                }
                            }

                            if (unitGone) {
                                this.battle.readJump(cursorKind);
                                cursorMode = -1;
                                EventScript.active = true;
                                EventScript.ready = true;
                                cursorActive = false;
                            }
                        }

                    }

                    switch (state) {

                        case 1: {
                            // State 1 lasts 26 ticks: 25 increments, then one tick that resets the
                            // counter and moves to state 0.
                            if (this.barracksStep < 25) {
                                ++this.barracksStep;
                            } else {
                                this.barracksStep = 0;
                                state = 0;
                            }

                            break;
                        }

                        case 3: {
                            switch (this.subState) {
                                case 0: {
                                    // Loading is spread over ticks, one 5-point step per tick, and
                                    // only the listed steps do work. The tick that reaches 100
                                    // matches no case, and the following tick runs the finish
                                    // branch, so a full pass takes 21 ticks. The < 100 guard keeps
                                    // the byte loadStep at 100 or less.
                                    if (this.loadStep < 100) {
                                        this.loadStep += 5;
                                        switch (this.loadStep) {
                                            case 5: {
                                                this.fontIcons = new Image[4];

                                                for (int i = 0; i < this.fontIcons.length; ++i) {
                                                    this.fontIcons[i] = GraphicsUtil.loadImage(new StringBuffer().append("/ui/y_").append(i).append(".png").toString());
                                                }

                                                MatrixFont.getInstance().load("font");
                                                break;
                                            }
                                            case 15: {
                                                this.mainPanel = new SoftKeyMapper();
                                                // battleManager is static. It is created here and
                                                // used again by the battle loading steps.
                                                battleManager = new GameAssets();
                                                battleManager.loadResources();
                                                this.armyImage = GraphicsUtil.loadImage("/aa/binzhong.png");
                                                this.cornerLeftImage = GraphicsUtil.loadImage("/aa/chuzhen.png");
                                                this.backImage = GraphicsUtil.loadImage("/aa/fanhui.png");
                                                this.numImage = GraphicsUtil.loadImage("/aa/num.png");
                                                this.backImages = new Image[13];

                                                for (int i = 0; i < this.backImages.length; ++i) {
                                                    this.backImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/ui/f_")
                                                            .append(i).append(".png").toString());
                                                }

                                                this.aaImage = GraphicsUtil.loadImage("/aa/aa_0.png");
                                                break;
                                            }
                                            case 25: {

                                                this.addImages = new Image[4];
                                                for (int i = 0; i < this.addImages.length; ++i) {
                                                    this.addImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/aa/add_")
                                                            .append(i).append(".png").toString());
                                                }


                                                this.cccImages = new Image[6];
                                                for (int i = 0; i < this.cccImages.length; ++i) {
                                                    this.cccImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/aa/ccc_")
                                                            .append(i).append(".png").toString());
                                                }


                                                this.aaImages = new Image[5];
                                                for (int i = 0; i < this.aaImages.length; ++i) {
                                                    this.aaImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/aa/aa_")
                                                            .append(i).append(".png").toString());
                                                }

                                                this.coverImage = GraphicsUtil.loadImage("/ui/cover.png");
                                                this.cursorImage2 = GraphicsUtil.loadImage("/ui/zou1.png");
                                                this.bannerImage2 = GraphicsUtil.loadImage("/ui/zou2.png");
                                                break;
                                            }
                                            case 35: {
                                                this.menuImages2 = new Image[6];
                                                for (int i = 0; i < this.menuImages2.length; ++i) {
                                                    this.menuImages2[i] = GraphicsUtil.loadImage(new StringBuffer().append("/ui/menu_")
                                                            .append(i).append(".png").toString());
                                                }
                                                break;
                                            }
                                            case 45: {
                                                // movePath here and activeEffects at step 55 are
                                                // static, so they are shared across every
                                                // GameCanvas.
                                                this.attackRange = new Vector();
                                                movePath = new Vector();
                                                this.attackMarks = new Vector(5, 2);
                                                this.iconFrames = new Image[2];
                                                this.iconFrames[0] = GraphicsUtil.loadImage("/aa/button_0.png");
                                                this.iconFrames[1] = GraphicsUtil.loadImage("/aa/button_1.png");
                                                break;
                                            }
                                            case 55: {
                                                activeEffects = new Vector(2, 1);
                                                break;
                                            }
                                            case 65: {
                                                this.mainMenuItems = new String[]{"披甲上阵", "再起征尘", "行军布阵", "沙场信息", "山林归隐"};
                                                this.helpTexts = new String[]{"披甲上阵", "行军布阵", "行军布阵", "沙场信息", "关于", "山林归隐"};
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
                                                this.battleCommands = new String[]{"进攻", "计策", "坚守", "取消", "建造"};
                                                this.helpItems = new String[]{"机弩", "迷障", "毒潭", "地刺", "拒马"};
                                                this.battleNames = new String[]{"四面楚歌", "骑兵乐园", "双蛇锁口", "三国坟场", "黄河对局", "楚河汉界", "古城迷踪", "幽冥鬼涧", "八岛烟雨", "湖心小战"};
                                                this.hudMarker = GraphicsUtil.loadImage("/ui/index.png");
                                                this.cursorImage = GraphicsUtil.loadImage("/ui/dian.png");
                                                this.battle = new EventScript(this);
                                                this.actionIcons = new Image[5];
                                                for (int i = 0; i < this.actionIcons.length; ++i) {
                                                    this.actionIcons[i] = GraphicsUtil.loadImage(new StringBuffer().append("/ui/a_").append(i).append(".png").toString());
                                                }

                                                this.miscFrames = new Image[32];
                                                for (int i = 0; i < this.miscFrames.length; ++i) {
                                                    // Indices 0 to 15 load /aa/a_1 to a_16, and 16 to 31
                                                    // load /aa/b_1 to b_16; for example i = 16 gives
                                                    // b_1.png.
                                                    if (i < 16) {
                                                        this.miscFrames[i] = GraphicsUtil.loadImage(new StringBuffer().append("/aa/a_").append(i + 1).append(".png").toString());
                                                    } else {
                                                        this.miscFrames[i] = GraphicsUtil.loadImage(new StringBuffer().append("/aa/b_").append(i - 15).append(".png").toString());
                                                    }
                                                }
                                                break;
                                            }
                                            case 95: {
                                                this.bannerFrames = new Image[48];
                                                for (int i = 0; i < this.bannerFrames.length; ++i) {
                                                    this.bannerFrames[i] = GraphicsUtil.loadImage(new StringBuffer().append("/ui/x_").append(i).append(".png").toString());
                                                }

                                                this.labels = new String[]{"甲士", "弩手", "骑兵", "工兵"};
                                                this.pendingTexts = new String[]{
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
                                        // Finishing moves to state 2 and resets loadStep so the
                                        // next pass starts again at 5. The previous track is
                                        // always released, but track 0 only starts if
                                        // GameAssets.running is set.
                                        state = 2;
                                        this.loadStep = 0;
                                        menu.release();
                                        if (GameAssets.running) {
                                            menu.play(0);
                                        }
                                    }
                                    break;
                                }
                                case 1: {
                                    if (this.loadStep < 100) {
                                        this.loadStep += 5;
                                        switch (this.loadStep) {
                                            case 5: {
                                                this.controller = new MonsterAi();
                                                break;
                                            }
                                            case 10: {
                                                this.gameMenu = new DialogBox(this);
                                                break;
                                            }
                                            case 15: {
                                                if (chapter == 0) {
                                                    // The map has to be loaded before costMap is
                                                    // created, because costMap takes its rows and cols
                                                    // from the loaded map. Only chapter 0 loads
                                                    // /map/0.map here.
                                                    GameAssets.camera.load("/map/0.map");
                                                    costMap = new byte[GameAssets.camera.getRows()][GameAssets.camera.getCols()];
                                                }

                                                this.cursorImage3 = GraphicsUtil.loadImage("/select.png");
                                                if (!this.inCampaign && !this.freeMode && chapter == 0) {
                                                    System.out.println("这里添加敌人");
                                                    battleManager.loadEnemyMap(chapter);
                                                }
                                                break;
                                            }
                                            case 20: {
                                                if (!this.inCampaign && !this.freeMode && chapter == 0) {
                                                    System.out.println("这里添加主将");
                                                    battleManager.loadHeroMap(chapter);
                                                    // This relies on loadHeroMap, called at this same
                                                    // step, having put at least one unit into
                                                    // GameAssets.heroes. The cursor starts on the first
                                                    // hero.
                                                    this.selectedUnit = GameAssets.heroes[0];
                                                    setCursor(this.selectedUnit.tileRow, this.selectedUnit.tileCol);
                                                }
                                                break;
                                            }
                                            case 25: {
                                                this.actionButtons = new Image[20];
                                                for (int i = 0; i < this.actionButtons.length; ++i) {
                                                    this.actionButtons[i] = GraphicsUtil.loadImage(new StringBuffer().append("/ui/m_").append(i).append(".png").toString());
                                                }
                                                break;
                                            }
                                            case 30: {
                                                this.baiIcon = GraphicsUtil.loadImage("/ui/bai.png");
                                                this.bannerImage = GraphicsUtil.loadImage("/ui/wan.png");
                                                this.hpImage = GraphicsUtil.loadImage("/ui/hp.png");
                                                break;
                                            }
                                            case 35: {
                                                this.buttonFrames = new Image[18];
                                                for (int i = 0; i < this.buttonFrames.length; ++i) {
                                                    this.buttonFrames[i] = GraphicsUtil.loadImage(new StringBuffer().append("/ui/p_").append(i).append(".png").toString());
                                                }
                                                break;
                                            }
                                            case 45: {
                                                this.menuImages = new Image[13];
                                                for (int i = 0; i < this.menuImages.length; ++i) {
                                                    this.menuImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/ui/m2_").append(i).append(".png").toString());
                                                }
                                                break;
                                            }
                                            case 55: {
                                                this.barImage = GraphicsUtil.loadImage("/ui/num1.png");
                                                this.digitsB = GraphicsUtil.loadImage("/ui/num2.png");
                                                this.badgeImage = GraphicsUtil.loadImage("/ui/num3.png");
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
                                                this.glowFrames = new Image[5];
                                                for (int i = 0; i < this.glowFrames.length; ++i) {
                                                    this.glowFrames[i] = GraphicsUtil.loadImage(new StringBuffer().append("/ui/xjj_").append(i).append(".png").toString());
                                                }
                                                break;
                                            }
                                            case 85: {
                                                this.effectFrames = new Image[46];
                                                for (int i = 0; i < this.effectFrames.length; ++i) {
                                                    this.effectFrames[i] = GraphicsUtil.loadImage(new StringBuffer().append("/name/v5_").append(i).append(".png").toString());
                                                }
                                                break;
                                            }
                                        }
                                    } else {
                                        // Free mode breaks out of this case early and skips the
                                        // release and play(1) at the end, so track 2 keeps
                                        // playing.
                                        if (this.freeMode) {
                                            // Each path releases images before loadLevel runs.
                                            this.releaseImages();
                                            this.loadLevel(chapter);
                                            phase = 0;
                                            this.battleMessage = "山多林广，形成一个包围城市的盆地，不适合骑兵作战";
                                            this.lastWidth = GameAssets.screenWidth;
                                            this.loadStep = 0;
                                            menu.release();
                                            menu.play(2);
                                            this.actionDone = false;
                                            cursorActive = false;
                                            EventScript.active = true;
                                            break;
                                        } else if (!this.inCampaign) {
                                            // For chapter 0 outside a campaign, this resets
                                            // menuIndex and resetStep and rebuilds the frames for
                                            // both sides. Either unit list may be null here.
                                            if (chapter == 0) {
                                                this.releaseImages();
                                                this.loadLevel(chapter);
                                                phase = 0;
                                                this.menuIndex = 0;
                                                this.resetStep = 0;
                                                int i;
                                                if (GameAssets.heroes != null) {
                                                    for (i = 0; i < GameAssets.heroes.length; ++i) {
                                                        GameAssets.heroes[i].setupFrames();
                                                    }
                                                }

                                                if (GameAssets.enemies != null) {
                                                    for (i = 0; i < GameAssets.enemies.length; ++i) {
                                                        GameAssets.enemies[i].setupFrames();
                                                    }
                                                }

                                                EventScript.active = true;
                                            } else {
                                                // Other chapters move to state 4 and keep the
                                                // previous state in savedState. This path also
                                                // reaches the release and play(1) below, so track 1
                                                // replaces the track 2 started here.
                                                this.savedState = state;
                                                state = 4;
                                                phase = 0;
                                                menu.release();
                                                menu.play(2);
                                            }
                                        } else {
                                            this.releaseImages();
                                            // In a campaign, initLevelUnits runs before loadLevel.
                                            this.initLevelUnits();
                                            this.loadLevel(chapter);
                                            phase = 0;
                                            this.loadStep = 0;
                                            this.actionDone = false;
                                            cursorActive = false;
                                            EventScript.active = true;
                                        }

                                        // Reached by every path except free mode.
                                        menu.release();
                                        System.out.println("播放音乐1");
                                        menu.play(1);
                                    }
                                    break;
                                }
                                case 2: {
                                    // Reloads a subset of the subState 0 assets on the same
                                    // 5-point schedule, then hands over to resetState2 once
                                    // loadStep reaches 100.
                                    if (this.loadStep < 100) {
                                        this.loadStep += 5;

                                        switch (this.loadStep) {
                                            case 15: {
                                                this.backImages = new Image[13];
                                                for (int i = 0; i < this.backImages.length; ++i) {
                                                    this.backImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/ui/f_").append(i).append(".png").toString());
                                                }
                                                this.aaImage = GraphicsUtil.loadImage("/aa/aa_0.png");
                                                break;
                                            }
                                            case 25: {
                                                this.addImages = new Image[4];
                                                for (int i = 0; i < this.addImages.length; ++i) {
                                                    this.addImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/aa/add_").append(i).append(".png").toString());
                                                }
                                                break;
                                            }
                                            case 35: {
                                                this.menuImages2 = new Image[6];
                                                for (int i = 0; i < this.menuImages2.length; ++i) {
                                                    this.menuImages2[i] = GraphicsUtil.loadImage(new StringBuffer().append("/ui/menu_").append(i).append(".png").toString());
                                                }
                                                break;
                                            }
                                            case 45: {
                                                this.iconFrames = new Image[2];
                                                this.iconFrames[0] = GraphicsUtil.loadImage("/aa/button_0.png");
                                                this.iconFrames[1] = GraphicsUtil.loadImage("/aa/button_1.png");
                                                break;
                                            }
                                            case 55: {
                                                this.aaImages = new Image[5];
                                                for (int i = 0; i < this.aaImages.length; ++i) {
                                                    this.aaImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/aa/aa_").append(i).append(".png").toString());
                                                }

                                                this.coverImage = GraphicsUtil.loadImage("/ui/cover.png");
                                                this.cursorImage2 = GraphicsUtil.loadImage("/ui/zou1.png");
                                                this.bannerImage2 = GraphicsUtil.loadImage("/ui/zou2.png");
                                                break;
                                            }
                                            case 65: {
                                                this.mainMenuItems = new String[]{"披甲上阵", "再起征尘", "行军布阵", "沙场信息", "山林归隐"};
                                                this.helpTexts = new String[]{"披甲上阵", "行军布阵", "行军布阵", "沙场信息", "关于", "山林归隐"};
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
                                                this.battleNames = new String[]{"四面楚歌", "骑兵乐园", "双蛇锁口", "三国坟场", "黄河对局", "楚河汉界", "古城迷踪", "幽冥鬼涧", "八岛烟雨", "湖心小战"};
                                                this.hudMarker = GraphicsUtil.loadImage("/ui/index.png");
                                                this.cursorImage = GraphicsUtil.loadImage("/ui/dian.png");
                                                this.miscFrames = new Image[32];
                                                for (int i = 0; i < this.miscFrames.length; ++i) {
                                                    if (i < 16) {
                                                        this.miscFrames[i] = GraphicsUtil.loadImage(new StringBuffer().append("/aa/a_").append(i + 1).append(".png").toString());
                                                    } else {
                                                        this.miscFrames[i] = GraphicsUtil.loadImage(new StringBuffer().append("/aa/b_").append(i - 15).append(".png").toString());
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                    } else {
                                        this.loadStep = 0;
                                        this.resetState2();
                                    }
                                }
                            }

                            break;
                        }

                        case 5: {
                            // Phase 3 moves the selected unit along its path, 7 starts the player
                            // turn, 8 runs updateFlow, and 11 moves the camera toward actionX2,
                            // actionY2 using actionParam2. Other phases do nothing here.
                            switch (phase) {
                                case 3: {
                                    // selectedUnit must be set whenever phase is 3.
                                    this.selectedUnit.moveAlongPath();
                                    break;
                                }
                                case 7: {
                                    this.beginPlayerTurn();
                                    break;
                                }
                                case 8: {
                                    this.updateFlow();
                                    break;
                                }
                                case 11:
                                    this.followCamera(this.actionX2, this.actionY2, this.actionParam2);
                            }
                        }
                    }
                }

                // counterA also advances while a script is running, so the shake keeps
                // alternating.
                ++this.counterA;
                // exitCode counts down the shake ticks, and -1 means no countdown, so the shake
                // lasts until exitRequested is cleared elsewhere. When the count reaches 0,
                // exitRequested is cleared and both offsets go back to 0 in the same tick.
                if (this.exitRequested) {
                    if (this.exitCode != -1) {
                        if (this.exitCode > 0) {
                            --this.exitCode;
                        } else {
                            this.exitRequested = false;
                        }
                    }

                    if (this.exitRequested) {
                        // The offsets alternate with counterA parity: counter 10 gives +3 and 11
                        // gives -3.
                        if (this.counterA % 2 == 0) {
                            this.scrollX = 3;
                            this.scrollY = 3;
                        } else {
                            this.scrollX = -3;
                            this.scrollY = -3;
                        }
                    } else {
                        this.scrollX = 0;
                        this.scrollY = 0;
                    }
                }

                this.repaint();
                // Pads each tick out to GameAssets.panelWidth milliseconds. A 30 ms tick with
                // panelWidth 80 sleeps 50 ms, and a tick that already took longer does not sleep.
                elapsed = System.currentTimeMillis() - elapsed;
                if (elapsed < GameAssets.panelWidth) {
                    Thread.sleep(GameAssets.panelWidth - elapsed);
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

    }


}
