package com.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A unit on the map: a copy of a table entry from GameAssets with its own position, state and
 * animation frame.
 */
public final class Unit extends Actor {
    
    float offsetX;
    float offsetY;
    byte camp;//角色阵营(决定使用的角色图片)
    byte mp;//军师的智力(计策所需)
    byte maxMp;
    boolean healed;//本回合已在兵营回复
    byte belongId;
    public byte side;
    public boolean isSelected = false;//角色选中标志
    byte  rank = 6;//角色部队序号
    byte kind;//角色品格
    public boolean isBusy = false;//角色状态
    public byte buffTurns = 0;
    byte moveRange = 3;//行动格数
    short attack;
    short attackFactor;//每点兵力的攻击系数
    short defense;
    /**
     * Six skill slots; 0 marks an empty slot.
     */
    byte[] skills = new byte[6];//角色的技能
    byte type;//角色类型
    private byte spriteFrame;//当前角色动作
    byte state;
    private byte lastState;
    short tileRow;//对应的格子状态(行)
    short tileCol;//对应的格子状态(列)
    private static byte frameWidth = 30;//角色对应的格子宽度
    private static byte frameHeight = 30;//角色对应的格子高度
    boolean isDead = false;//角色是否死亡标志
    public byte reviveTurns;//阵亡后距复活的回合数
    boolean isMoving = false;//角色是否移动标志
    
    private byte baseMoveRange;
    /**
     * The defense restored in state 0; only the copy constructor sets it.
     */
    private short baseDefense;
    private byte randomSkill;
    private int currentRow;
    private int currentCol;
    private int goalRow;
    private int goalCol;
    private int targetRow;
    private int targetCol;
    private byte pathIndex = 0;
    public boolean hasPath;
    private int shownNumber;
    public boolean showDamage = false;
    /**
     * numberStep counts the draws of a rising number, and numberFont is the digit font image used
     * for it.
     */
    private int numberStep;
    private Image numberFont;
    private boolean pendingDamage = false;
    public boolean showEffect = false;

    /**
     * 构造函数
     */
    public Unit(){
        this.setTroopStats();
    }
    
    /**
     * 复制构造函数
     * @param other
     */
    public Unit(Unit other){
        this.id = other.id;
        this.name = other.name;
        this.kind = other.kind;
        this.hp = other.hp;
        this.maxHp = other.maxHp;
        this.rank = other.rank;
        this.attack = other.attack;
        this.defense = other.defense;
        // defense is saved as baseDefense so setState can raise it while the unit holds and
        // restore it in state 0.
        this.baseDefense = this.defense;
        this.type = other.type;
        this.belongId = other.belongId;
        System.out.println("nameid2:"+this.belongId);
        // Skills are copied element by element, so the copy does not share the source's array.
        for(int i=0;i<this.skills.length;i++){
            this.skills[i] = other.skills[i];
        }
        this.mp = other.mp;
        this.maxMp = this.mp;
        this.origin_hp = this.hp;
        this.origin_maxHp = this.maxHp;
        // side is taken from GameAssets.TEAM at the time of copying, for heroes and enemies alike.
        this.side = GameAssets.TEAM;
        // Must come after type and skills are copied, since the animation setup depends on both.
        this.setTroopStats();
        System.out.println("hp2:"+this.hp);
    }
    
    /**
     * Sets attackFactor and moveRange from type and skills. Types 0 to 2 with their special skill
     * return early and skip the skill 11 extra move; types outside 0 to 3 keep the previous
     * moveRange, 3 by default.
     */
    public final void setTroopStats(){
        switch(this.type){
            case 0:
                this.attackFactor = (short)4;
                this.moveRange = (byte)4;
                if(hasSkill(7)){
                    this.moveRange = (byte)4;
                    this.attackFactor += 1;
                    this.isMoving = false;
                    return;
                }
            break;
            case 1:
                this.attackFactor = (short)4;
                this.moveRange = (byte)4;
                if(hasSkill(2)){
                    this.moveRange = (byte)4;
                    this.isMoving = false;
                    return;
                }
            break;
            case 2:
                this.attackFactor = (short)5;
                // Example: type 2 with skill 1 ends with attackFactor 6 and moveRange 7.
                this.moveRange = (byte)6;
                if(hasSkill(1)){
                     this.moveRange += 1;
                     this.attackFactor += 1;
                     return;
                }
            break;
            case 3:
	               this.moveRange = (byte)4;
            break;
        }
        // baseMoveRange keeps the range before the skill 11 bonus, e.g. 6 for type 2, making
        // moveRange 7.
        this.baseMoveRange = this.moveRange;
        if(hasSkill(11)){
            System.out.println("轮滑在世");
        	this.moveRange = (byte)(this.baseMoveRange+1);
        }
    }
    
    /**
     * 渲染角色
     * @param g
     * @param sx
     * @param sy 
     */
    public final void drawUnit(Graphics g,short sx,short sy){
        //根据不同状态渲染角色
        if(!this.isDead){
            // The box tested against the camera's screen-sized rectangle is a frameWidth square
            // centered on x with its bottom edge at y. Dead units skip this and are drawn below.
            if(GraphicsUtil.intersects(this.x-(frameWidth>>1), this.y-frameWidth,
                frameWidth, frameWidth,
                GameAssets.map.cameraX, GameAssets.map.cameraY,
                GameAssets.screenWidth, GameAssets.screenHeight)){
                    // Each state animates over an inclusive frame range passed to drawFrames;
                    // these ranges must match the start frames set in setState.
                    switch(this.state){
                    case 0://待命站立状态
                        this.drawFrames(g, 0, 1,sx,sy);
                                 break;
       					case 1://近身攻击状态
                                         this.drawFrames(g, 2, 2,sx,sy);
                                 break;
                                case 2://向上走状态
                                         this.drawFrames(g, 10, 11,sx,sy);
                                 break;
                                case 3://向下走状态
                                         this.drawFrames(g, 12, 13,sx,sy);
                                 break;
                                case 4://向左走状态
                                         this.drawFrames(g, 8, 9,sx,sy);
                                 break;
                                case 5://向右走状态
                                         this.drawFrames(g, 6, 7,sx,sy);
                                 break;
                                case 6://攻击成功方状态
                                         this.drawFrames(g, 14, 14,sx,sy);
                                 break;
                                case 7://攻击失败方状态
                                         this.drawFrames(g, 15, 15,sx,sy);
                                 break;
                                case 8://远程攻击状态
                                         this.drawFrames(g, 16, 16,sx,sy);
                                 break;
                                case 9://特殊状态
                                         this.drawFrames(g, 3, 5,sx,sy);
                                 break;
                }
            }
        }
        
        if(this.isDead){
            // Dead units show szImage 9 px above their position instead of the sprite.
            g.drawImage(GameAssets.szImage, this.x-sx, this.y-sy-9, Graphics.HCENTER|Graphics.VCENTER);
        }
        if(this.buffTurns > 0 && !this.isDead){
            // hpAndBuffAnim is shared, so every buffed unit drawn in a frame advances the same
            // animation.
            GameAssets.hpAndBuffAnim.draw(g, this.x-sx, this.y-sy-15);
            // When the shared animation sits at frame 0 and reports finished, it is reset to
            // sequence 0, frame 1 before advancing.
            if(GameAssets.hpAndBuffAnim.getFrame() == 0){
                if(GameAssets.hpAndBuffAnim.isFinished()){
                    GameAssets.hpAndBuffAnim.setSequence(0);
                    GameAssets.hpAndBuffAnim.setFrame(1);
                }
                GameAssets.hpAndBuffAnim.nextFrame();
            }else{
                GameAssets.hpAndBuffAnim.nextFrame();
            }
        }
        g.setColor(0x000000);
        g.setFont(GameAssets.smallFont);
        // deathAnim is also shared; when it ends, this unit clears its flag and asks the
        // canvas to remove dead enemies.
        if(this.showEffect){
            if(!GameAssets.deathAnim.isFinished()){
                GameAssets.deathAnim.draw(g, this.x-GameAssets.map.cameraX, this.y-GameAssets.map.cameraY);
                GameAssets.deathAnim.nextFrame();
            }else{
                GameCanvas.removeDeadEnemies();
                this.showEffect = false;
            }
        }
        if(this.showDamage){
            // The number rises 1 px per draw from 35 px above the unit for 8 draws, numberStep 0 to
            // 7, then hides.
            if(this.numberStep < 8){
               // Digit width is the font image width divided by 10, so the image must hold ten
               // equal digit cells; a 100 px image gives 10 px digits.
               GraphicsUtil.drawNumber(g, this.shownNumber, this.x-GameAssets.map.cameraX,
                   this.y-35-this.numberStep-GameAssets.map.cameraY,this.numberFont,this.numberFont.getWidth()/10,
                   this.numberFont.getHeight(),Graphics.HCENTER|Graphics.VCENTER);
                this.numberStep++;
            }else{
                this.numberStep = 0;
                this.showDamage = false;
            }
        }

        // The damage number and this one share shownNumber and numberStep; if both are showing,
        // each draw advances numberStep twice.
        if(this.pendingDamage){
            if(this.numberStep < 8){
               GraphicsUtil.drawNumber(g, this.shownNumber, this.x-GameAssets.map.cameraX,
                   this.y-35-this.numberStep-GameAssets.map.cameraY,GameAssets.fontImageWhite,
                   GameAssets.fontImageWhite.getWidth()/10, GameAssets.fontImageWhite.getHeight(),
                   Graphics.HCENTER|Graphics.VCENTER);
                this.numberStep++;
            }else{
                this.numberStep = 0;
                this.pendingDamage = false;
                // hp changes only after the number finishes; shownNumber is never negative here, so
                // hp goes down by it.
                this.hp -= this.shownNumber;
            }
        }
    }
    
    /**
     * 根据技能数组中的技能值添加一个新的技能
     */
    public final void pickRandomSkill(){
        // The chosen skill goes into the first empty slot; if all six slots are filled, nothing is
        // added. A roll that matches a held skill is rolled again and checked from the first slot.
        this.randomSkill = (byte)GraphicsUtil.randomInt(1, 12);
        for(int i=0;i<skills.length;i++){
        	if(randomSkill == skills[i]){
        		randomSkill = (byte)GraphicsUtil.randomInt(1, 12);
        		i = -1;
        	}
        }
        for(int i=0;i<skills.length;i++){
        	if(skills[i] == 0){
        		skills[i] = randomSkill;
        		break;
        	}
        }
    }
    
    /**
     * 设置角色状态
     * @param state
     */
    public final void setState(byte state){
        // Repeating the current state is ignored, so calling this every tick keeps the animation
        // running instead of restarting at the first frame.
        if(state != this.lastState){
            this.state = state;
            this.lastState = this.state;
            switch(this.state){
                case 0://待命站立状态
					this.spriteFrame = (byte)0;
                    // Restores the defense raised by state 8.
                    this.defense = this.baseDefense;
                    break;
                case 1://近身攻击状态
					this.spriteFrame = (byte)2;
                break;
                case 2://上走状态
					this.spriteFrame = (byte)10;
                break;
                case 3://下走状态
					this.spriteFrame = (byte)12;
                break;
                case 4://左走状态
					this.spriteFrame = (byte)8;
                break;
                case 5://右走状态
					this.spriteFrame = (byte)6;
                break;
                case 6://攻击成功方状态
					this.spriteFrame = (byte)14;
                break;
                case 7://攻击失败方状态
					this.spriteFrame = (byte)15;
                break;
                case 8://远程攻击状态
                    // Holding raises the defense from baseDefense, by 70 for type 0 and by 40
                    // otherwise; a base of 36 becomes 106 for type 0.
                    if(this.type == 0){
                        this.defense = (short)(this.baseDefense+70);
                    }else{
                        this.defense = (short)(this.baseDefense+40);
                    }
					this.spriteFrame = (byte)16;
                break;
                case 9://休息特殊状态
					this.spriteFrame = (byte)3;
                break;
            }
        }
    }
    
    /**
     * 按动作帧区间渲染角色
     * @param g
     * @param firstFrame 起始帧
     * @param lastFrame 结束帧
     */
    private void drawFrames(Graphics g,int firstFrame,int lastFrame,int sx,int sy){
        // Draws the current spriteFrame, then advances it within the inclusive range firstFrame to
        // lastFrame, wrapping back to firstFrame. Units with buffTurns above 0 hold their frame.
        if(this.camp == 0){
            GraphicsUtil.drawSpriteFrame(g, GameAssets.HERO_IMAGE_N, this.x-sx-frameWidth/2, this.y-sy-frameHeight/2-6, frameWidth, frameHeight, this.type, this.spriteFrame, 0);
        }else if(this.camp == 1){
            if(this.state == 0 || this.state == 9){
                GraphicsUtil.drawSpriteFrame(g, GameAssets.HERO_IMAGE_B, this.x-sx-frameWidth/2, this.y-sy-frameHeight/2-6, frameWidth, frameHeight, this.type,this.spriteFrame, 2);
            }else{
                GraphicsUtil.drawSpriteFrame(g, GameAssets.HERO_IMAGE_B, this.x-sx-frameWidth/2, this.y-sy-frameHeight/2-6, frameWidth, frameHeight, this.type,this.spriteFrame, 0);
            }
        }else if(this.camp == 2){
            if(this.state == 0 || this.state == 9){
                GraphicsUtil.drawSpriteFrame(g, GameAssets.HERO_IMAGE_F, this.x-sx-frameWidth/2, this.y-sy-frameHeight/2-6, frameWidth, frameHeight, this.type,this.spriteFrame, 2);
            }else{
                GraphicsUtil.drawSpriteFrame(g, GameAssets.HERO_IMAGE_F, this.x-sx-frameWidth/2, this.y-sy-frameHeight/2-6, frameWidth, frameHeight, this.type,this.spriteFrame, 0);
            }
        }
        if(this.buffTurns <= 0)this.spriteFrame++;
        if(this.spriteFrame > lastFrame){
            this.spriteFrame = (byte)firstFrame;
        }
	}
    
    /**
     * 渲染该角色
     * @param g
     * @param stopLoop
     */
    public final void drawAt(Graphics g,int stopLoop,int isLoop,int x,int y){
        // Draws at screen position x, y without advancing the frame; frames above 7 are pulled
        // back to 6.
        if(this.camp == 0){
            GraphicsUtil.drawSpriteFrame(g, GameAssets.HERO_IMAGE_N, x-frameWidth/2, y-frameHeight/2-6, frameWidth, frameHeight, this.type, this.spriteFrame, 0);
        }else if(this.camp == 1){
            if(this.state == 0 || this.state == 9){
                GraphicsUtil.drawSpriteFrame(g, GameAssets.HERO_IMAGE_B, x-frameWidth/2, y-frameHeight/2-6, frameWidth, frameHeight, this.type,this.spriteFrame, 2);
            }else{
                GraphicsUtil.drawSpriteFrame(g, GameAssets.HERO_IMAGE_B, x-frameWidth/2, y-frameHeight/2-6, frameWidth, frameHeight, this.type,this.spriteFrame, 0);
            }
        }else if(this.camp == 2){
            if(this.state == 0 || this.state == 9){
                GraphicsUtil.drawSpriteFrame(g, GameAssets.HERO_IMAGE_F, x-frameWidth/2, y-frameHeight/2-6, frameWidth, frameHeight, this.type,this.spriteFrame, 2);
            }else{
                GraphicsUtil.drawSpriteFrame(g, GameAssets.HERO_IMAGE_F, x-frameWidth/2, y-frameHeight/2-6, frameWidth, frameHeight, this.type,this.spriteFrame, 0);
            }
        }
        if(this.spriteFrame > 7)this.spriteFrame = (byte)6;
	}
    
    /**
     * 设置角色位置，不至于每次单独设置
     * @param row
     * @param col 
     */
    public final void setTile(short row,short col){
        // Keeps tile and pixel position in step by placing x and y at the tile center.
        this.tileRow = row;
        this.tileCol = col;
        this.x = this.tileCol*GameAssets.TILE_SIZE+GameAssets.TILE_SIZE/2;
        this.y = this.tileRow*GameAssets.TILE_SIZE+GameAssets.TILE_SIZE/2;
    }

    /**
     * 沿寻路路径移动角色
     */
    public final void moveAlongPath(){
        // Moves 6 px per call toward the current path point: sideways while on its row, up or down
        // once on its column. A point sharing neither row nor column with the current tile gives
        // no move. Tile indexes update only when the position lands on a tile center.
        if (this.hasPath){
            if(this.currentRow == this.targetRow){
                if(this.currentCol < this.targetCol){
                    this.setState((byte)5);
                    this.x += 6;
                }else if(this.currentCol > this.targetCol){
                    this.setState((byte)4);
                    this.x -= 6;
                }
            }
            if(this.currentCol == this.targetCol){
                // Snaps x to the column center before a vertical move; a centered x is unchanged,
                // 45/18*18 + 9 = 45.
                this.x = (this.x/GameAssets.TILE_SIZE) * GameAssets.TILE_SIZE + GameAssets.TILE_SIZE / 2;
                if(this.currentRow < this.targetRow){
                    this.setState((byte)3);
                    this.y += 6;
                }else if(this.currentRow > this.targetRow){
                    this.setState((byte)2);
                    this.y -= 6;
                }
            }
            if ((this.y - GameAssets.TILE_SIZE / 2) % GameAssets.TILE_SIZE == 0)
                    this.currentRow = (short)(this.y / GameAssets.TILE_SIZE);
            if ((this.x - GameAssets.TILE_SIZE / 2) % GameAssets.TILE_SIZE == 0)
                    this.currentCol = (short)(this.x / GameAssets.TILE_SIZE);
            if (this.currentRow == this.targetRow && this.currentCol == this.targetCol) {
                    this.pathIndex++;
                    if (this.pathIndex < GameCanvas.movePath.size()) {
                            this.targetRow = ((TilePoint) GameCanvas.movePath.elementAt(this.pathIndex)).row;
                        this.targetCol = ((TilePoint) GameCanvas.movePath.elementAt(this.pathIndex)).col;
                    }
            }
            // On the goal the unit snaps to its tile, every costMap cell is reset to -1, and
            // pathIndex returns to 0 for the next path.
            if (this.currentRow == this.goalRow && this.currentCol == this.goalCol) {
                this.tileRow = (short)this.currentRow;
                this.tileCol = (short)this.currentCol;
                this.x = this.tileCol * GameAssets.TILE_SIZE + GameAssets.TILE_SIZE / 2;
                this.y = this.tileRow * GameAssets.TILE_SIZE + GameAssets.TILE_SIZE / 2;
                for (int i = 0; i < GameCanvas.costMap.length; i++) {
                    for (int c = 0; c < GameCanvas.costMap[i].length; c++) {
                        GameCanvas.costMap[i][c] = -1;
                    }
                }
                this.pathIndex = 0;
                this.setState((byte)0);
                this.hasPath = false;
                // phase changes only on the player's turn: 0 while EventScript is active, 4
                // otherwise.
                if(!GameCanvas.enemyTurn){
                    if(EventScript.active){
                        GameCanvas.phase = 0;
                    }else{
                        GameCanvas.phase = 4;
                    }
                }
            }
            GameAssets.map.centerOn(this.x, this.y);
        }
    }
    
    /**
     * 设置角色目标位置参数
     * @param curr_row
     * @param curr_col
     * @param goal_row
     * @param goal_col
     */
    public final void setGoal(int curr_row,int curr_col,int goal_row,int goal_col){
        // movePath must hold at least one point; element 0 is the first target. pathIndex is not
        // reset here and relies on the previous move having ended at its goal.
        this.goalRow = goal_row;
        this.goalCol = goal_col;
        this.currentRow = curr_row;
        this.currentCol = curr_col;
        this.targetRow = ((TilePoint)GameCanvas.movePath.elementAt(0)).row;
        this.targetCol = ((TilePoint)GameCanvas.movePath.elementAt(0)).col;
        this.hasPath = true;
    }
    
	/**
	 * 显示攻击伤害数
	 * @param damage
	 * @param bnType
	 */
	public final void displayCritDamage(int damage,byte bnType){
        // Ignored while a number is still showing. The sign is dropped, and zero starts nothing
        // but still switches the font to red.
        if(!this.showDamage){
            if(damage < 0){
                damage = -damage;
            }
            if(damage != 0){
                this.shownNumber = damage;
                this.showDamage = true;
                this.numberStep = 0;  
            }
            this.numberFont = GameAssets.fontImageRed;
        }
	}

    /**
     * 显示攻击伤害数
     * @param damage 
     */
    public final void displayDamage(int damage){
        // Same as displayCritDamage but with the white font.
        if(!this.showDamage){
            if(damage < 0){
                damage = -damage;
            }
            if(damage != 0){
                this.shownNumber = damage;
                this.showDamage = true;
                this.numberStep = 0;  
            }
            this.numberFont = GameAssets.fontImageWhite;
        }
    }
    
    /**
     * 显示数值，播放完毕后从血量中扣除
     * @param hp 
     */
    public final void displayPendingDamage(int hp){
        // Not blocked by a running display: a new call replaces shownNumber and restarts the
        // count, so only the latest amount is subtracted.
        if(hp < 0)hp = -hp;
        if(hp != 0){
           this.shownNumber = hp;
           this.pendingDamage = true;
           this.numberStep = 0;  
        }
        this.numberFont = GameAssets.fontImageWhite;
    }

   /**
    * 开始播放效果动画
    */
   public final void startEffect(){
        // The effect animation is shared, so this restarts it for every unit showing it.
        this.showEffect = true;
        GameAssets.deathAnim.setFrame(0);
        GameAssets.deathAnim.setSequence(0);
   }

   /**
    * 逐格移动
    * @param to_row
    * @param to_col
    * @param flag 
    */
    public final void stepTowards(int to_row, int to_col,byte flag) {
        // to_row and to_col are the tile to move to. One 6 px step per call; flag 0 finishes
        // the column before the row, flag 1 the row before the column. Any other flag only
        // recenters the camera.
        if (flag == 0) {//横向移动
            if (to_col > this.tileCol) {
                this.setState((byte)5);
                this.x += 6;
                // The tile index changes when x reaches the next center: from x 45 in column 2,
                // steps to 51, 57 and 63 give (63-9)%18 = 0 and column 3.
                if ((this.x - GameAssets.TILE_SIZE / 2) % GameAssets.TILE_SIZE == 0){
                    this.tileCol++;
                }
            } else if (to_col < this.tileCol) {
                this.x -= 6;
                this.setState((byte)4);
                if ((this.x - GameAssets.TILE_SIZE / 2) % GameAssets.TILE_SIZE == 0){
                    this.tileCol--;
                }
            } else if (to_row > this.tileRow) {
                this.y += 6;
                this.setState((byte)3);
                if ((this.y - GameAssets.TILE_SIZE / 2) % GameAssets.TILE_SIZE == 0){
                    this.tileRow++;
                }
            } else if (to_row < this.tileRow) {
                this.y -= 6;
                this.setState((byte)2);
                if ((this.y - GameAssets.TILE_SIZE / 2) % GameAssets.TILE_SIZE == 0){
                    this.tileRow--;
                }
            } else {
                this.setState((byte)0);
                // Arrival is signalled to EventScript through ready.
                EventScript.ready = true;
            }
        } else if (flag == 1) {//垂直移动
            if (to_row > this.tileRow) {
                this.y += 6;
                this.setState((byte)3);
                if ((this.y - GameAssets.TILE_SIZE / 2) % GameAssets.TILE_SIZE == 0){
                    this.tileRow++;
                }
            } else if (to_row < this.tileRow) {
                this.y -= 6;
                this.setState((byte)2);
                if ((this.y - GameAssets.TILE_SIZE / 2) % GameAssets.TILE_SIZE == 0){
                    this.tileRow--;
                }
            } else if (to_col > this.tileCol) {
                this.setState((byte)5);
                this.x += 6;
                if ((this.x - GameAssets.TILE_SIZE / 2) % GameAssets.TILE_SIZE == 0){
                    this.tileCol++;
                }
            } else if (to_col < this.tileCol) {
                this.x -= 6;
                this.setState((byte)4);
                if ((this.x - GameAssets.TILE_SIZE / 2) % GameAssets.TILE_SIZE == 0){
                    this.tileCol--;
                }
            } else {
                this.setState((byte)0);
                EventScript.ready = true;
            }
        }
        GameAssets.map.centerOn(this.x, this.y);
    }

    /**
     * hasSkill(0) is true whenever an empty slot remains, since 0 marks empty slots.
     */
    public final boolean hasSkill(int type){
    	for(int i=0;i<skills.length;i++){
    		if(skills[i] == type){
    			return true;
    		}
    	}
    	return false;
    }
    
     
}
