package com.game;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * 定义游戏主界面
 */
public final class GameCanvas
        extends Canvas
        implements Runnable {

	private GameMIDlet midlet; // MIDlet 引用

	/**
	 * 游戏当前状态
	 */
	private static int state;

	/**
	 * 触摸屏坐标到按键码的映射
	 */
	private SoftKeyMapper mainPanel;

	/**
	 * 游戏中（state 为 5 时）的子阶段
	 */
	public static byte phase;

	private Unit selectedUnit;

	public static boolean paused;

	public Vector attackRange; // 需要标记的格子列表（TilePoint）

	public static Vector activeEffects;

	/**
	 * 菜单项数量
	 */
	private byte menuItemCount;

	private Image cursorImage3;

	private static GameAssets battleManager;

	private DialogBox gameMenu;

	private Image bannerImage;

	// 音乐播放器
	public static MusicPlayer menu;

	private int exitCode;

	private int scrollX;

	private int scrollY;

	/** 当前地图编号。 */
	public static byte chapter;

	public static boolean needRedraw;

	private Image background;

	private Image[] actionButtons;

	private Image[] actionIcons;

	private Image cursorImage2;

	private Image bannerImage2;

	private Image[] glowFrames;

	/**
	 * 主菜单项
	 */
	private String[] helpTexts;

	/**
	 * 帮助信息（单个字符串）。
	 */
	private String helpText;

	/**
	 * 关于信息（单个字符串）。
	 */
	private String aboutText;

	private byte subState;

	/**
	 * 触摸按下时映射出的按键码，松开时使用。
	 */
	private int lastKey2;

	/**
	 * 最近一次按下的键。
	 */
	public static int lastKey3;

	private byte cursorTick;

	/**
	 * 地图光标所在的格子。
	 */
	private static int cursorRow, cursorCol;

	private String[] commandNames;

	private String[] battleCommands;

	private String[] helpItems;

	/**
	 * 自由模式中选中的地图类别（0..2）
	 */
	private byte resetStep;

	/**
	 * drawAnimatedBar 的动画帧（0..3）
	 */
	private byte animFrame2;

	/**
	 * 文本页的左边距
	 */
	private int helpTextX;

	private byte[] bonusTable; // 地图编号表

	private int lastWidth;

	/**
	 * 选中地图的描述。
	 */
	private String battleMessage;

	static boolean confirmDialog;

	private String[] aboutLines; // 分行后的帮助或关于文本

	/** 文本总页数。 */
	private byte pageCount;

	private boolean inCampaign;

	private boolean freeMode; // 自由模式开关。

	private int menuIndex; // 菜单索引

	private boolean buildMode;

	private byte buildIndex;

	private boolean confirmVisible; // 重新开始确认框是否显示

	private int savedState; // 进入 state 4 之前的状态

	private byte endingKind; // 文本页当前页号

	private int spriteCount; // 精灵数量
	private Unit[] allUnits; // 所有单位精灵，供排序使用
	private int sortIndex; // 插入排序的内层索引
	private int sortOuter; // 插入排序的外层索引
	private Unit attacker; // 插入排序中正在插入的单位

	public static boolean debugMode;

	private String[] difficultyNames;

	private boolean exiting;

	private byte exitChoice;

	private Image[] exitImages;

	/**
	 * Forwards the mapped key at once. The code is stored afterwards so the release can send the
	 * same key even if the pointer moves.
	 */
	protected final void pointerPressed(final int p1, final int p2) {
		System.out.println("触摸屏");
		this.keyPressed(this.mainPanel.toKeyCode(p1, p2));

		// 缓存当前按键，松开时使用
		lastKey2 = this.mainPanel.toKeyCode(p1, p2);
	}

	protected final void pointerReleased(int x, int y) {
		// Releases the key mapped at press time, not one from the release point. 9999 marks that
		// no touch key is held.
		this.keyReleased(lastKey2);
		lastKey2 = 9999;
	}

	/**
	 * 按当前状态分派按键。
	 * 按键码：-1 上，-2 下，-3 左，-4 右，-5 确定，-6 左软键，-7 右软键，53 数字键 5
	 */
	public final void keyPressed(int keyCode) {
		// 任意键继续
		if (exiting) {
			exiting = false;
			resume();
			return;
		}

		lastKey3 = keyCode;
		// While a script is paused, keys go only to the dialog box, whatever the state.
		if (EventScript.paused) {
			if (gameMenu != null) {
				gameMenu.updateInput();
			}
			return;
		}

		switch (state) {
		case 0:
			switch (keyCode) {
			case -7:
				menu = new MusicPlayer();
				menu.playNow = 0;
				state = 3;
				subState = 0;
				confirmDialog = false;
				return;
			case -6:
			case -5:
			case 53:
				menu = new MusicPlayer();
				menu.playNow = 1;
				state = 3;
				subState = 0;
				confirmDialog = false;
				return;
			}
			return;

		case 1:
			return;

		case 2: // 主菜单
			// The sound prompt comes first. The right soft key turns sound off; the other keys
			// turn it on and start track 0.
			if (confirmDialog) {
				switch (keyCode) {
				case -7: {
					SoundManager.enabled = false;
					menu = new MusicPlayer();
					menu.playNow = 0;
					confirmDialog = false;
					return;
				}
				case -6: {
					SoundManager.enabled = true;
					menu = new MusicPlayer();
					menu.playNow = 1;
					menu.release();
					menu.play(0);
					confirmDialog = false;
					return;
				}
				case -5:
				case 53: {
					SoundManager.enabled = true;
					confirmDialog = false;
					menu = new MusicPlayer();
					menu.playNow = 1;
					menu.release();
					menu.play(0);
					return;
				}
				}
				return;
			}

			switch (keyCode) {
			case -5:
			case 53:
				freeMode = false;
				switch (menuIndex) {
				case 0:
					System.out.println("新游戏");
					state = 12;
					menu.release();
					menu.play(2);
					menuIndex = 0;
					return;
				case 1:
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
					// A 240-pixel-wide screen wraps at a fixed 200 with a 20 margin. Other widths
					// wrap at width minus 20 with a 10 margin.
					if (GameAssets.screenWidth == 240) {
						aboutLines = GraphicsUtil.splitAndWrapText(helpText, "\r\n", 200);
						helpTextX = 20;
					} else {
						aboutLines = GraphicsUtil.splitAndWrapText(helpText, "\r\n", GameAssets.screenWidth - 20);
						helpTextX = 10;
					}
					// Twelve lines per page, plus one. For example, 30 lines give 30 / 12 + 1 = 3
					// pages.
					pageCount = (byte) (aboutLines.length / 12 + 1);
					state = 9;
					return;
				case 4:
					if (GameAssets.screenWidth == 240) {
						aboutLines = GraphicsUtil.splitAndWrapText(this.aboutText, "\r\n", 200);
						helpTextX = 20;
					} else {
						aboutLines = GraphicsUtil.splitAndWrapText(this.aboutText, "\r\n", GameAssets.screenWidth - 20);
						helpTextX = 10;
					}
					// The about page does not set pageCount, and state 11 only handles the back
					// key.
					state = 11;
					return;
				case 5:
					// Five exit frames are loaded on demand before entering state 6, where
					// handleCommand takes the keys.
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
				// at both ends of helpTexts.
				cursorTick = 0;
				if (menuIndex < helpTexts.length - 1) {
					menuIndex++;
				} else {
					menuIndex = 0;
				}
				return;
			case -3:
				cursorTick = 0;
				if (menuIndex > 0) {
					menuIndex--;
				} else {
					menuIndex = helpTexts.length - 1;
				}
				return;
			}
			return;

		case 3:
			return;

		case 4:
			handleSpriteKey(keyCode);
			return;

		case 5: // 游戏中，按子阶段分派
			switch (phase) {
			case 0:
				// While needRedraw is set, map keys are dropped.
				if (needRedraw && !EventScript.paused) {
					return;
				}
				handleMapKey(keyCode);
				return;
			case 1:
				handleBuildMenuKey(keyCode);
				return;
			case 2:
				handleMoveKey(keyCode);
				return;
			case 3:
				return;
			case 4:
				handleAttackMenuKey(keyCode);
				return;
			case 5:
				handleTargetKey(keyCode);
				return;
			case 6:
				handleCancelKey(keyCode);
				return;
			case 7:
				return;
			case 8:
				return;
			case 9: // 游戏内菜单
				if (!confirmVisible) {
					switch (keyCode) {
					case -7:
						// The in-game menu uses indices 1 to 3 only. Up and down wrap inside that
						// range.
						phase = 0;
						menuIndex = 0;
						return;
					case -5:
					case 53:
						switch (menuIndex) {
						case 1:
							if (GameAssets.screenWidth == 240) {
								aboutLines = GraphicsUtil.splitAndWrapText(helpText, "\r\n", 200);
								helpTextX = 20;
							} else {
								aboutLines = GraphicsUtil.splitAndWrapText(helpText, "\r\n", GameAssets.screenWidth - 20);
								helpTextX = 10;
							}
							pageCount = (byte) (aboutLines.length / 12 + 1);
							state = 9;
							return;
						case 2:
							// 切换音乐开关
							if (menu.playNow == 0) {
								menu.playNow = 1;
								menu.resume();
								return;
							}
							menu.playNow = 0;
							menu.stop();
							return;
						case 3:
							debugMode = false;
							if (confirmVisible) {
								enterStartPhase();
								break;
							}
							// This branch runs only while confirmVisible is false, so the first
							// press just raises the restart prompt.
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
					// Cancel and restart both fall through to clear the prompt. Other keys return
					// and leave it shown.
					case -7:
						break;
					case -6:
					case -5:
					case 53:
						phase = 0;
						enterStartPhase();
						break;
					default:
						return;
					}
				}
				confirmVisible = false;
				return;
			case 12:
				enterStartPhase();
				break;
			default:
				break;
			}
			return;

		case 6:
			handleCommand(keyCode);
			return;

		case 7: // 自由模式选图
			switch (keyCode) {
			case -7:
				menuIndex = 0;
				resetStep = 0;
				freeMode = false;
				state = 12;
				break;
			case -5:
			case 53:
				System.out.println("切换到第" + (50 + bonusTable[resetStep] + menuIndex) + "张图");
				// Map number is 50 plus the category offset plus the row. For example, offset 4
				// and row 2 give map 56.
				chapter = (byte) (50 + bonusTable[resetStep] + menuIndex);
				initLevelUnits();
				// Keeps state 7 so state 4 can return to free mode.
				savedState = state;
				state = 4;
				menuIndex = 0;
				resetStep = 0;
				break;
			case -4:
				menuIndex = 0;
				if (resetStep < 2) {
					resetStep++;
				} else {
					resetStep = 0;
				}
				// Records the screen width on every move.
				lastWidth = GameAssets.screenWidth;
				break;
			case -3:
				menuIndex = 0;
				if (resetStep > 0) {
					resetStep--;
				} else {
					resetStep = 2;
				}
				lastWidth = GameAssets.screenWidth;
				break;
			case -2:
				// The row count of category resetStep is read from the next bonusTable entry, and
				// the row wraps within it.
				if (menuIndex < bonusTable[resetStep + 1] - 1) {
					menuIndex++;
				} else {
					menuIndex = 0;
				}
				lastWidth = GameAssets.screenWidth;
				break;
			case -1:
				if (menuIndex > 0) {
					menuIndex--;
				} else {
					menuIndex = bonusTable[resetStep + 1] - 1;
				}
				lastWidth = GameAssets.screenWidth;
				break;
			default:
				break;
			}

			// 选中地图的描述
			switch (resetStep) {
			case 0:
				switch (menuIndex) {
				case 0:
					battleMessage = "山多林广，形成一个包围城市的盆地，不适合骑兵作战";
					return;
				case 1:
					battleMessage = "高山连绵，却环绕出广阔的荒野，展示骑兵的好地方";
					return;
				case 2:
					battleMessage = "横亘东西的高山形成了多个险要关口的地形，展示你的智慧，充分运用地形，打败强大的敌人并非难事";
					return;
				case 3:
					battleMessage = "山水相间，地形多变，是你还是敌人的坟场无疑成为一个悬念";
					return;
				default:
					return;
				}
			case 1:
				switch (menuIndex) {
				case 0:
					battleMessage = "一条狭长的江河分出了东西两个部分，敌我双方在这里展开重量级的较量";
					return;
				case 1:
					battleMessage = "自古楚汉多春秋，宽广的原野构成了直接的碰撞";
					return;
				case 2:
					battleMessage = "迷宫一般的地形，玩家可以充分利用环境与敌人周旋";
					return;
				default:
					return;
				}
			case 2:
				switch (menuIndex) {
				case 0:
					battleMessage = "交战的双方一开始就位于同一条狭窄的河道上，你必须尽快找到合适地形";
					return;
				case 1:
					battleMessage = "八个岛屿有序的分布，你可以步步为营，占据所有岛屿，取得胜利。";
					return;
				case 2:
					battleMessage = "湖泊之上横竖者窄小的通道，只要湖心有着比较宽广的地域。";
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
			case -7:
				endingKind = 0;
				// Phase 9 means the help was opened from the in-game menu, so back returns to the
				// game and not the main menu.
				if (phase != 9) {
					state = 2;
					return;
				}
				state = 5;
				return;
			case -2:
				if (endingKind < pageCount - 1) {
					endingKind++;
					return;
				}
				endingKind = 0;
				return;
			case -1:
				if (endingKind > 0) {
					endingKind--;
					return;
				}
				endingKind = (byte) (pageCount - 1);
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
			case 53:
				if (menu.playNow == 0) {
					menu.playNow = 1;
					menu.resume();
					return;
				}
				menu.playNow = 0;
				menu.stop();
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
				menu.release();
				menu.play(0);
				return;
			case -6:
			case -5:
			case 53:
				// Row 0 starts the campaign from the stored progress; row 1 opens free map
				// selection. Both clear the script pause.
				if (menuIndex == 0) {
					loadMaxGate(GameAssets.recordStoreName);
					state = 8;
					inCampaign = true;
					EventScript.paused = false;
					menu.release();
					menu.play(2);
					menuIndex = 0;
					return;
				}
				if (menuIndex == 1) {
					System.out.println("自由模式");
					state = 7;
					menu.release();
					menu.play(2);
					freeMode = true;
					EventScript.paused = false;
					menuIndex = 0;
					return;
				}
				return;
			case -2:
				if (menuIndex < difficultyNames.length - 1) {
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
				menuIndex = difficultyNames.length - 1;
				return;
			default:
				return;
			}

		default:
			return;
		}
	}

	/**
	 * 合并双方单位，按 depth 升序排序后依次绘制。
	 */
	private void drawSortedSprites(Graphics graphics) {

		GameCanvas self = this;
		final int hCount = GameAssets.heroes.length;
		final int eCount = GameAssets.enemies.length;

		// 1. 合并数组
		self.spriteCount = hCount + eCount;
		// Rebuilt on every call, so units added or removed show up without extra bookkeeping.
		self.allUnits = new Unit[self.spriteCount];

		for (int i = 0; i < hCount; i++) {
			self.allUnits[i] = GameAssets.heroes[i];
		}
		for (int i = 0; i < eCount; i++) {
			self.allUnits[hCount + i] = GameAssets.enemies[i];
		}

		// 2. 按 depth 升序插入排序
		self.sortOuter = 0;
		while (self.sortOuter < self.spriteCount) {
			self.sortIndex = self.sortOuter;
			self.attacker = self.allUnits[self.sortOuter];
			// The strict comparison keeps equal depths in their order, so a hero draws before an
			// enemy of the same depth.
			while (self.sortIndex > 0 && self.allUnits[self.sortIndex - 1].depth > self.attacker.depth) {
				self.allUnits[self.sortIndex] = self.allUnits[self.sortIndex - 1];
				self.sortIndex--;
			}
			self.allUnits[self.sortIndex] = self.attacker;
			self.attacker = null;
			self.sortOuter++;
		}

		// 3. 渲染
		for(int i=0;i<spriteCount;i++){
		 	// Deeper units are drawn last and cover the shallower ones.
		 	allUnits[i].draw(graphics, (short) GameAssets.camera.x, (short) GameAssets.camera.y);
		}
	}

	/**
	 * 绘制底栏和四角来回摆动的边框图。
	 */
	private void drawAnimatedBar(Graphics graphics, int offsetX, int offsetY, int maxLength) {

		// Only whole 10-pixel segments are drawn. For example, a length of 95 gives 9 segments.
		final int maxSegments = maxLength / 10; // 每段 10px

		for (int i = 0; i < maxSegments; i++) {
			// The bar row is fixed 38 pixels above the bottom, whatever offsetY is.
			graphics.drawImage(bannerImage2, offsetX + i * 10, GameAssets.screenHeight - 38, 0);
		}

		// 动画帧 0..3 循环
		byte shift;
		// The frame advances once per call, so shift cycles 1, 2, 3, 0 and the corners swing
		// outward by 0 to 6 pixels.
		if (animFrame2 < 3) {
			animFrame2++;
			shift = animFrame2;
		} else {
			animFrame2 = 0;
			shift = animFrame2;
		}

		// 四角各画一次，按变换方式翻转
		graphics.drawImage(cursorImage2, offsetX - (shift << 1), offsetY, 0);
		// Transforms 2, 1 and 3 are Sprite's mirror, mirror-rotate-180 and rotate-180, so one
		// image serves all four corners. Anchor 20 is TOP | LEFT.
		graphics.drawRegion(cursorImage2, 0, 0, cursorImage2.getWidth(), cursorImage2.getHeight(), 2,
				offsetX + maxLength + (shift << 1) - 7, offsetY, 20);
		graphics.drawRegion(cursorImage2, 0, 0, cursorImage2.getWidth(), cursorImage2.getHeight(), 1,
				offsetX - (shift << 1), offsetY + 22, 20);
		graphics.drawRegion(cursorImage2, 0, 0, cursorImage2.getWidth() , cursorImage2.getHeight(), 3,
				offsetX + maxLength + (shift << 1) - 7, offsetY + 22, 20);
	}

	/**
	 * 在光标所在格子上绘制光标，并在右下角绘制图标。
	 */
	private void drawPlayerMarker(Graphics graphics) {
		// cursorRow scales the x axis and cursorCol the y axis. The minus 3 centres the larger
		// cursor image on the cell.
		graphics.drawImage(cursorImage3, cursorRow * GameAssets.tileSize - GameAssets.camera.x - 3, cursorCol * GameAssets.cellHeight - GameAssets.camera.y - 3, 0);
		// Anchor 40 is BOTTOM | RIGHT, so the icon sits in the screen's lower-right corner.
		graphics.drawImage(actionIcons[3], GameAssets.screenWidth, GameAssets.screenHeight, 40);
	}

	/**
	 * 标记 attackRange 中的每个格子。
	 *
	 * @param graphics the graphics object to use.
	 */
	private void drawHotspots(Graphics graphics) {
		graphics.setColor(99, 66, 57);
		for (int idx = 0; idx < attackRange.size(); ++idx) {
			final TilePoint tile = (TilePoint) attackRange.elementAt(idx);
			drawSelector(graphics, tile.tileX, tile.tileY);
		}
	}

	/**
	 * Draw the main menu to the display
	 */
	private void drawMenu(Graphics direct) {
		// 1. 先画按钮
		for (int i = 0; i < menuItemCount; i++) {
			if (i != menuIndex) {
				// Items are stacked 20 pixels apart and centred vertically. For example, height
				// 320 with 4 items puts the first row at y 121. The 43-pixel button is centred
				// horizontally.
				drawActionButton(direct, (GameAssets.screenWidth - 43) >> 1, (GameAssets.screenHeight - menuItemCount * 20) / 2 + 1 + i * 20, commandNames[i], false);
			} else {
					drawActionButton(direct, (GameAssets.screenWidth - 43) >> 1, (GameAssets.screenHeight - menuItemCount * 20) / 2 + 1 + i * 20, commandNames[i], true);
			}
		}

		// 2. 子菜单
		if (buildMode) {

			direct.setColor(0xFF4040);
			direct.setFont(GameAssets.smallFont);
			for (int i = 0; i < helpItems.length; i++) {
				if (i != buildIndex) {
					// The submenu column starts 45 pixels to the right of the buttons, one row
					// lower than the main items.
					direct.drawImage(actionButtons[0], (GameAssets.screenWidth - 43) / 2 + 45, (GameAssets.screenHeight - menuItemCount * 20) / 2 + 21 + i * 20,
							0);
				} else {
					direct.drawImage(actionButtons[8], (GameAssets.screenWidth - 43) / 2 + 45, (GameAssets.screenHeight - menuItemCount * 20) / 2 + 21 + i * 20,
							0);
				}

				// Anchor 3 is HCENTER | VCENTER, so each icon is centred on its submenu button.
				direct.drawImage(glowFrames[i], (GameAssets.screenWidth - 43) / 2 + 45 + 21, (GameAssets.screenHeight - helpItems.length * 20) / 2 + 51 + i * 20, 3);
			}
		}
	}

	/**
	 * Draw the battle command menu and its sub menu to the display.
	 *
	 * @param direct the graphics object to use.
	 */
	private void drawInfoMenu(Graphics direct) {
		// 1. 画按钮
		if (!selectedUnit.showDamage) {

			// The command buttons are hidden while the selected unit shows its damage.
			for (int i = 0; i < menuItemCount; i++) {
				if (i != menuIndex) {
					drawActionButton(direct, (GameAssets.screenWidth - 43) >> 1, (GameAssets.screenHeight - menuItemCount * 20) / 2 + 1 + i * 20, battleCommands[i], false);
				} else {
					drawActionButton(direct, (GameAssets.screenWidth - 43) >> 1, (GameAssets.screenHeight - menuItemCount * 20) / 2 + 1 + i * 20, battleCommands[i], true);
				}
			}
		}

		// 2. 子菜单
		if (buildMode) {

			direct.setColor(0xFF4040);
			direct.setFont(GameAssets.smallFont);
			for (int i = 0; i < helpItems.length; i++) {
				if (i != buildIndex) {
					// Unlike drawMenu, the submenu here starts level with the first command row.
					direct.drawImage(actionButtons[0], (GameAssets.screenWidth - 43) / 2 + 45, (GameAssets.screenHeight - menuItemCount * 20) / 2 + 1 + i * 20,
							0);
				} else {
					direct.drawImage(actionButtons[8], (GameAssets.screenWidth - 43) / 2 + 45, (GameAssets.screenHeight - menuItemCount * 20) / 2 + 1 + i * 20,
							0);
				}
				direct.drawImage(glowFrames[i], (GameAssets.screenWidth - 43) / 2 + 45 + 21, (GameAssets.screenHeight - helpItems.length * 20) / 2 + 31 + i * 20, 3);
			}
		}
	}
}
