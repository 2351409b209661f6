/*
 * Holds game-wide settings, images, animations and unit tables in static fields, and loads them
 * from resources. loadResources must run first: it fills the troops and roles template tables from
 * heros.bin and enemys.bin. loadHeroMap and loadEnemyMap then search those tables by id to build
 * the heroes and enemies arrays for a level. Each map loader builds its array in the shared
 * tempArr, copies each matching template through the Unit copy constructor, renumbers the copies
 * and places them on tiles. It then publishes the array and clears tempArr.
 */
package com.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import unnamed.TileMap;

public final class GameAssets {
    
    public static boolean paused = false;//暂停标志
    public static boolean running = true;//运行主程序标
    public static String serverUrl = "http://game.example";
    public static String recordStoreName = "rms2";
    public static RecordStore recordStore = null;
    public static byte frameMillis = 80;
    public static int screenWidth = 240;//屏幕宽度
    public static int screenHeight = 320;//屏幕高度
    public static int magicMax = 2000;//计策伤害的上限
    public static int magicMin = 1000;//计策伤害的下限
    public static byte TILE_SIZE = 18;//格子高度
    public static byte cellHeight = 18;//格子高度
    public static byte turnLimit = 30;//每关的回合上限
    public static Image HERO_IMAGE_N;//勇者地图角色动画图片
    public static Image HERO_IMAGE_B;//战士地图角色动画图片
    public static Image HERO_IMAGE_F;//射手地图角色动画图片
    public static Image fontImageWhite;//白色字体图片
    public static Image fontImageRed;//红色字体图片
    public static Image rectImage;
    public static Image rectImage2;
    public static Image[] characterImages;//角色头像图片
    public static Image frameImage;//角色头像背景图片
    public static byte reviveDelay = 6;//阵亡英雄复活所需回合数
    public static AnimSprite attackAnim;
    public static AnimSprite removeFlashSprite;
    public static AnimSprite[] trapAnims;
    public static byte chargeDistance = 3;//铁骑冲锋所需的路径格数
    public static byte scrollStep = 36;
    public static boolean screenFlash;//红色闪屏
    public static int frameCounter = 0;//动画计数器
    public static boolean trapsPending;//有陷阱待下回合启用
    public static byte alertRange = 18;//敌人行动的警戒格数
    public static byte TEAM = 0;//玩家选择的英雄阵营类型
    public static boolean allEnemiesAct = false;//敌人不论远近都行动
    public final static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static TileMap map;  
    public static Unit[] heroes; //玩家部队
	public static Unit[] enemies; //敌人部队
    public static Unit[] troops;//角色配置
    public static Unit[] roles;//bot角色配置
    public static AnimSprite hpAndBuffAnim;
    public static AnimSprite magicAnim;
    public static AnimSprite buildAnim;
    public static AnimSprite deathAnim;
    public static byte damagePercent = 4;//伤害换算的百分比
    public static Image szImage;//士兵图片
    /**
     * Holds the id read from a level file while it is matched against the template tables; as an
     * instance field, it means the map loaders run on a GameAssets instance.
     */
    private int id;
    public static byte enemyCount;
    public static byte heroCount;
    /**
     * Working array shared by both map loaders; it is null between calls, so two loads running at
     * once would write into the same array.
     */
    private static Unit[] tempArr;
    /**
     * 构造函数
     */
    GameAssets(){
        this.id = 0;
    }

    /**
     * 初始化资源
     */
   public final void loadResources(){
        // Images are loaded again on every call, while each AnimSprite below is built only when
        // its field is still null, so a second call keeps the existing animation objects.
        map = new TileMap();
		HERO_IMAGE_N = GraphicsUtil.loadImage("/role/role_0.png");//勇者地图角色动画图片
		HERO_IMAGE_B = GraphicsUtil.loadImage("/role/role_1.png");//战士地图角色动画图片
		HERO_IMAGE_F = GraphicsUtil.loadImage("/role/role_2.png");//射手地图角色动画图片
        fontImageWhite =  GraphicsUtil.loadImage("/num01.png");//白色字体图片
        fontImageRed = GraphicsUtil.loadImage("/num02.png");//红色字体图片
        rectImage = GraphicsUtil.loadImage("/rect.png");
        rectImage2 = GraphicsUtil.loadImage("/rect2.png");
        GraphicsUtil.loadImage("/ui/hl_0.png");//高亮光图片
        GraphicsUtil.loadImage("/ui/hl_1.png");//高亮光图片
        // Six portraits are loaded from cha_1.png to cha_6.png; index i holds file i+1.
        characterImages = new Image[6];//加载角色图片(用于显示界面)
        for(int i=0;i<characterImages.length;i++)
            characterImages[i] = GraphicsUtil.loadImage("/cha_"+(i+1)+".png");//角色主图片
        frameImage = GraphicsUtil.loadImage("/chakuang.png");  //角色框背景图

        if(magicAnim == null)magicAnim = new AnimSprite("/spx/spr.sprite","/spx/spr.png");
        if(deathAnim == null)deathAnim = new AnimSprite("/spx/xs.sprite","/spx/xs.png");
        if(hpAndBuffAnim == null)hpAndBuffAnim = new AnimSprite("/spx/hlSpx.sprite","/spx/hlSpx.png");
        if(buildAnim == null)buildAnim = new AnimSprite("/spx/build.sprite","/spx/build.png");
        if(attackAnim == null)attackAnim = new AnimSprite("/spx/hit.sprite","/spx/hit.png");
        szImage = GraphicsUtil.loadImage("/sz.png");
        // Starts empty so heroes is not null before loadHeroMap runs.
        heroes = new Unit[0];
        // Both tables must be filled before either map loader runs, since those loaders scan
        // troops and roles by id.
        loadTroops();
        loadRoles();
        
        if(removeFlashSprite == null)removeFlashSprite = new AnimSprite("/spx/removeFlash.sprite","/spx/removeFlash.png");
        if(trapAnims == null){
            // Five trap animations, xj1 to xj5, are stored at indexes 0 to 4.
            trapAnims = new AnimSprite[5];
            for(int i=0;i<5;i++){
                trapAnims[i] = new AnimSprite("/spx/xj"+(i+1)+".sprite","/spx/xj"+(i+1)+".png");
            }
        }
        
        GameCanvas.isPaint = true;
        GameCanvas.ani_num = 0;
    }
    
    /**
     * 加载heros.bin数据
     */
    private void loadTroops(){
		// The table is allocated only once; later calls overwrite its seven slots with new Unit
		// objects read from the start of the file.
		if(troops ==  null){
			troops = new Unit[7];
		}
        InputStream is = GameCanvas.getResourceStream(this.getClass(), "/heros.bin");
        DataInputStream dis = new DataInputStream(is);
        // Fields are read in the file's record order: byte id, UTF name, byte kind, int hp, int
        // maxHp, byte rank, int attack and int defense (each cut to a short), byte type, byte
        // first skill, byte mp. Reordering these reads shifts every later field.
        for(int i=0;i<troops.length;i++){
            try {
                // This constructor runs setTroopStats with the default type, before type is read;
                // copies made with Unit(Unit) compute it again.
                troops[i] = new Unit();
                troops[i].id = dis.readByte();
                troops[i].name = dis.readUTF();
                troops[i].kind = dis.readByte();
                troops[i].hp = dis.readInt();
                troops[i].maxHp = dis.readInt();
                troops[i].rank = dis.readByte();
                troops[i].attack = (short)dis.readInt();
                troops[i].defense = (short)dis.readInt();
                troops[i].type = dis.readByte();
                troops[i].skills[0] = dis.readByte();
                troops[i].mp = dis.readByte();
                // origin_hp and origin_maxHp keep the values read from the file alongside hp and
                // maxHp.
                troops[i].origin_hp = troops[i].hp;
                troops[i].origin_maxHp = troops[i].maxHp;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        try {  
            is.close();	 
        } catch (Exception e) {   
            e.printStackTrace(); 
        }
    }
    
    /**
     * 加载enemys.bin数据
     */
    private void loadRoles(){
        if(roles ==  null){
			roles = new Unit[135];
		}
        InputStream is = GameCanvas.getResourceStream(this.getClass(), "/enemys.bin");
        DataInputStream dis = new DataInputStream(is);
        // Enemy records use their own layout: an int id, no maxHp field, and a belongId byte after
        // mp. maxHp is not read here.
        for(int i=0;i<roles.length;i++){
            try {
                roles[i] = new Unit();
                roles[i].id = dis.readInt();
                roles[i].name = dis.readUTF();
                roles[i].kind = dis.readByte();
                roles[i].hp = dis.readInt();
                roles[i].attack = (short)dis.readInt();
                roles[i].defense = (short)dis.readInt();
                roles[i].type = dis.readByte();
                roles[i].mp = dis.readByte();
                roles[i].belongId = dis.readByte();
                roles[i].origin_hp = roles[i].hp;
                // These seven role ids get a fixed name in place of the one read from the file.
                if(roles[i].id == 13 || roles[i].id == 20 
                        || roles[i].id == 77 || roles[i].id == 84 
                        || roles[i].id == 93|| roles[i].id == 102 
                        || roles[i].id == 123)roles[i].name="夏侯";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        try {  
            is.close();	 
        } catch (Exception e) {   
            e.printStackTrace(); 
        }
    }
    
    /**
     * Builds enemies for a level from /map/adde<level>.bin. The file holds an int count, then, per
     * entry, an int role id followed by an int row, an int column and a byte camp.
     */
    public final void loadEnemyMap(int level){
        // enemyCount numbers the copied enemies 0, 1, 2... in file order, replacing the role id.
        // It is a byte, so it wraps after 127.
        enemyCount = 0;
        InputStream is = GameCanvas.getResourceStream(this.getClass(), "/map/adde"+level+".bin");
        DataInputStream dis = new DataInputStream(is);
        try {
            tempArr = new Unit[dis.readInt()];
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        for(int i=0;i<tempArr.length;i++){
            try {
                this.id = dis.readInt();
                // The whole table is scanned; if several roles share the id, the last copy wins
                // and enemyCount advances once per match.
                for(int j=0;j<roles.length;j++){
                    if(this.id == roles[j].id){
                        tempArr[i] = new Unit(roles[j]);
                        tempArr[i].id=enemyCount;
                        enemyCount++;
                    }
                }
                // When no role has the id, the slot stays null and that entry's row, column and
                // camp are not read.
                if(tempArr[i] != null){
                    tempArr[i].tileRow = (short)dis.readInt();
                    tempArr[i].tileCol = (short)dis.readInt();
                    tempArr[i].camp = dis.readByte();
                    // Units sit at tile centres: with the default TILE_SIZE of 18, row 3 and
                    // column 5 give y = 3*18+9 = 63 and x = 5*18+9 = 99.
                    tempArr[i].y = tempArr[i].tileRow*TILE_SIZE+TILE_SIZE/2;
                    tempArr[i].x = tempArr[i].tileCol*TILE_SIZE+TILE_SIZE/2;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        try {  
            is.close();	 
        } catch (Exception e) {   
            e.printStackTrace(); 
        }
        // enemies is replaced only after the whole file is read, so it keeps the previous level's
        // units until then.
        enemies = tempArr;
        tempArr = null;
    }
    
    /**
     * Builds heroes for a level from /map/addh<level>.bin, laid out like the enemy file except
     * that each troop id is a single byte. Copies in both map loaders take side from
     * GameAssets.TEAM when they are made, so TEAM must be set before loading for them to get the
     * chosen side.
     */
    public final void loadHeroMap(int level){
        // heroCount renumbers heroes 0, 1, 2... the same way enemyCount does for enemies.
        heroCount = 0;
        InputStream is = GameCanvas.getResourceStream(this.getClass(), "/map/addh"+level+".bin");
        DataInputStream dis = new DataInputStream(is);
        try {
            tempArr = new Unit[dis.readInt()];
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        for(int k=0;k<tempArr.length;k++){
            try {
                this.id = dis.readByte();
                for(int j=0;j<troops.length;j++){
                    if(this.id == troops[j].id){
                        tempArr[k] = new Unit(troops[j]);
                        tempArr[k].id=heroCount;
                        heroCount++;
                    }
                }
                // Every id in the file must match a troop, since the slot is used here without a
                // null check.
                tempArr[k].tileRow = (short)dis.readInt();
                tempArr[k].tileCol = (short)dis.readInt();
                tempArr[k].camp = dis.readByte();
                tempArr[k].y = tempArr[k].tileRow*TILE_SIZE+TILE_SIZE/2;
                tempArr[k].x = tempArr[k].tileCol*TILE_SIZE+TILE_SIZE/2;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        try {  
            is.close();	 
        } catch (Exception e) {   
            e.printStackTrace(); 
        }
        heroes = tempArr;
        tempArr = null;
    }
 }
