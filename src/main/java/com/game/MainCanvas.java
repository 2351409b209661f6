package com.game;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Battle map canvas. The key handlers move play between battle phases by writing phase. The menu
 * screens around the battle are chosen by state and subState.
 */
public final class MainCanvas extends Canvas implements Runnable {
	private GameMIDlet midlet;
	private static int state;

	public static byte phase;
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
	private boolean attackPreview;
	private boolean dirty;
	private Image cursorImage;
	public static MusicPlayer menu;
	private int scrollX;
	public static byte chapter;
	private Image background;
	private static byte gameIndex;
	private byte subState;
	private boolean actionDone;
	public static int lastKey3;
	private static int cursorRow;
	private static int cursorCol;
	private String[] commandNames;
	private String[] battleCommands;
	private String[] helpItems;
	private byte animStep;
	private byte resetStep;

	private static byte lastKey;
	private boolean detailOpen;
	private byte detailCount;
	private Unit detailUnit;
	static boolean confirmDialog;
	private boolean inCampaign;
	private boolean freeMode;
	private byte commandCount;
	private int menuIndex;

	/** 菜单选项添加标记 */
	private boolean menuItemAdded;
	private boolean buildMode;

	private byte buildIndex;
	private Image leftPortrait;
	private Image menuImageB;
	private int firstVisible;
	private int pageOffset;
	private int savedState;
	private boolean attackMode;

	private static short turnCount;
	private static short goldB;

	private static byte goldKind;
	private static byte cursorMode;
	private static byte cursorKind;
	private static boolean cursorActive;
	/** Menu that opened target selection: 1 command menu, 4 menu after moving */
	private byte cursorStep;
	public static boolean debugMode;
	private String modeName;

	/**
	 * Map keys. With no detail panel open, they move the cursor, scroll the camera, select a hero
	 * on confirm or open unit details. With the panel open, up and down cycle over detailCount
	 * rows and the other keys close it.
	 */
	private void handleMapKey(int key) {
		if (!detailOpen) {
			switch (key) {
				case -5 :
					if (GameAssets.heroes != null)
						for (int i = 0; i < GameAssets.heroes.length; i++) {
							if (!GameAssets.heroes[i].isBusy
									&& (GameAssets.heroes[i].buffTurns == 0)) {
								if (GameAssets.heroes[i].isDead)
									;
								else if ((GameAssets.heroes[i].tileCol == cursorRow)
										&& (GameAssets.heroes[i].tileRow == cursorCol)) {
									// Only a hero that is not busy, has buffTurns of 0 and is not
									// dead can open the command menu. The break ends the scan
									// after the first match.
									selectUnit(GameAssets.heroes[i].moveSpeed);
									phase = 1;
									selectedUnit.setState((byte) 1);
									commandCount = 0;
									// Every slot is cleared first, so a longer earlier menu leaves
									// no stale names past commandCount. The confirm handler
									// compares names by index.
									for (int j = 0; j < commandNames.length; j++)
										commandNames[j] = null;
									commandNames[commandCount] = "移动";
									commandCount++;
									if (selectedUnit.type != 3) {
										attackMode = false;
										computeRange(selectedUnit);
										for (int j = 0; j < attackMarks.size(); j++) {
											TilePoint point = (TilePoint) attackMarks
													.elementAt(j);
											for (int k = 0; k < GameAssets.enemies.length; k++) {
												if ((GameAssets.enemies[k].tileRow == point.tileX)
														&& (GameAssets.enemies[k].tileCol == point.tileY)
														&& !menuItemAdded) {
													commandNames[commandCount] = "进攻";
													commandCount++;
													menuItemAdded = true;
												}
											}
										}
										menuItemAdded = false;
										// The strategy option needs energy of at least 20 and an
										// enemy on one of the marks computed with attackMode set.
										if (selectedUnit.energy >= 20) {
											attackMode = true;
											computeRange(selectedUnit);
											for (int j = 0; j < attackMarks
													.size(); j++) {
												TilePoint point = (TilePoint) attackMarks
														.elementAt(j);
												for (int k = 0; k < GameAssets.enemies.length; k++) {
													if ((GameAssets.enemies[k].tileRow == point.tileX)
															&& (GameAssets.enemies[k].tileCol == point.tileY)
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
									// Only terrain codes 2 and 4 under the unit add the hide
									// option.
									if ((GameAssets.camera.tileAt(cursorCol, cursorRow) == 2)
											|| (GameAssets.camera.tileAt(cursorCol,
													cursorRow) == 4)) {
										commandNames[commandCount] = "隐蔽";
										commandCount++;
									}
									commandNames[commandCount] = "坚守";
									commandCount++;
									// menuItemCount keeps the menu length for wrap-around in
									// handleBuildMenuKey. commandCount is zeroed so the next menu
									// build starts at slot 0.
									menuItemCount = commandCount;
									commandCount = 0;
									break;
								}
							}
						}
					break;

				case -2 :
					// Cursor movement stops at the map edges rather than wrapping.
					if (cursorCol < GameAssets.camera.getCols() - 1)
						cursorCol++;
					else
						cursorCol = GameAssets.camera.getCols() - 1;
					centerView();
					break;

				case -1 :
					if (cursorCol > 0)
						cursorCol--;
					else
						cursorCol = 0;
					centerView();
					break;

				case -4 :
					if (cursorRow < GameAssets.camera.getRows() - 1)
						cursorRow++;
					else
						cursorRow = GameAssets.camera.getRows() - 1;
					centerView();
					break;

				case -3 :
					if (cursorRow > 0)
						cursorRow--;
					else
						cursorRow = 0;
					centerView();
					break;

				case 53 :
					GameAssets.camera.centerOn(cursorRow * GameAssets.tileSize, cursorCol
							* GameAssets.tileSize);
					break;

				case 50 :
					if (GameAssets.camera.scrollY > 0)
						GameAssets.camera.scrollY -= GameAssets.scrollStep;
					else
						GameAssets.camera.scrollY = 0;
					break;

				case 52 :
					if (GameAssets.camera.scrollX > 0)
						GameAssets.camera.scrollX -= GameAssets.scrollStep;
					else
						GameAssets.camera.scrollX = 0;
					break;

				case 56 :
					if (GameAssets.camera.scrollY < GameAssets.camera.getPixelHeight()
							- GameAssets.screenHeight)
						GameAssets.camera.scrollY += GameAssets.scrollStep;
					else
						GameAssets.camera.scrollY = GameAssets.camera.getPixelHeight()
								- GameAssets.screenHeight;
					break;

				case 54 :
					if (GameAssets.camera.scrollX < GameAssets.camera.getPixelWidth() - GameAssets.screenWidth)
						GameAssets.camera.scrollX += GameAssets.scrollStep;
					else
						GameAssets.camera.scrollX = GameAssets.camera.getPixelWidth() - GameAssets.screenWidth;
					break;

				case 55 :
					break;

				case -7 :
					// The soft key opens phase 9 with the second item highlighted.
					phase = 9;
					menuIndex = 1;
					break;

				case -6 :
					// Both scans run to the end without stopping, so the last matching unit wins
					// and an enemy on the tile replaces a hero. Dead heroes are skipped, but
					// enemies are not checked for isDead.
					int i = 0;
					do {
						if (i >= GameAssets.heroes.length)
							break;
						if (!GameAssets.heroes[i].isDead
								&& (GameAssets.heroes[i].tileCol == cursorRow)
								&& (GameAssets.heroes[i].tileRow == cursorCol)) {
							detailUnit = GameAssets.heroes[i];
							leftPortrait = GraphicsUtil
									.loadImage(new StringBuffer()
											.append("/ui/h_")
											.append(detailUnit.level)
											.append(".png").toString());
							detailOpen = true;
						}
						i++;
					} while (true);
					i = 0;
					do {
						if (i >= GameAssets.enemies.length)
							break;
						if ((GameAssets.enemies[i].tileCol == cursorRow)
								&& (GameAssets.enemies[i].tileRow == cursorCol)) {
							detailUnit = GameAssets.enemies[i];
							menuImageB = GraphicsUtil.loadImage(new StringBuffer().append("/ui/e_").append(detailUnit.level).append(".png").toString());
							detailOpen = true;
						}
						i++;
					} while (true);
					break;
			}
		} else {
			switch (key) {
				case -3 :
					if (menuIndex > 0)
						menuIndex--;
					else
						menuIndex = detailCount - 1;
					break;

				case -4 :
					if (menuIndex < detailCount - 1)
						menuIndex++;
					else
						menuIndex = 0;
					break;

				case -6 :
				case -5 :
				case -7 :
				case 53 :
					// The portraits loaded for the panel are dropped on close, and the highlight
					// returns to the first row.
					detailOpen = false;
					leftPortrait = null;
					menuImageB = null;
					menuIndex = 0;
					break;
			}
		}
	}

	/**
	 * Keys for the command menu in phase 1. In buildMode, left and right cycle over helpItems and
	 * confirm enters target selection.
	 */
	private void handleBuildMenuKey(int key) {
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
						buildIndex = (byte) (helpItems.length - 1);
					break;

				case -2 :
					if (buildIndex < (byte) (helpItems.length - 1))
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
					cursorStep = 1;
					if ("移动".equalsIgnoreCase(commandNames[menuIndex])) {
						computeReachable(selectedUnit);
						phase = 2;
					} else if ("进攻".equalsIgnoreCase(commandNames[menuIndex])) {
						phase = 5;
						attackMode = false;
						computeRange(selectedUnit);
						// The cursor jumps to the first mark holding an enemy. With none, it stays
						// on the unit and phase 5 is still entered.
						for (int i = 0; i < attackMarks.size(); i++) {
							TilePoint point = (TilePoint) attackMarks
									.elementAt(i);
							for (int j = 0; j < GameAssets.enemies.length; j++) {
								if ((GameAssets.enemies[j].tileRow == point.tileX)
										&& (GameAssets.enemies[j].tileCol == point.tileY)) {
									menuIndex = 0;
									setCursor(point.tileX,
											point.tileY);
									return;
								}
							}
						}
						setCursor(selectedUnit.tileRow,
								selectedUnit.tileCol);
					} else if ("计策".equalsIgnoreCase(commandNames[menuIndex])) {
						phase = 5;
						attackPreview = true;
						attackMode = true;
						computeRange(selectedUnit);
						for (int i = 0; i < attackMarks.size(); i++) {
							TilePoint point = (TilePoint) attackMarks
									.elementAt(i);
							for (int j = 0; j < GameAssets.enemies.length; j++) {
								if ((point.tileX == GameAssets.enemies[j].tileRow)
										&& (point.tileY == GameAssets.enemies[j].tileCol)) {
									setCursor(point.tileX,
											point.tileY);
									menuIndex = 0;
									return;
								}
							}
						}
						setCursor(selectedUnit.tileRow,
								selectedUnit.tileCol);
					} else if ("隐蔽"
							.equalsIgnoreCase(commandNames[menuIndex])) {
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
						attackMode = false;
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
	 * Keys while picking a move destination. Confirm is accepted only on a tile in attackRange; it
	 * then builds the after-move menu in battleCommands and starts the move.
	 */
	private void handleMoveKey(int key) {
		switch (key) {
			case -3 :
				if (cursorRow > 0)
					cursorRow--;
				else
					cursorRow = 0;
				updateTerrainOffsets();
				break;

			case -4 :
				if (cursorRow < GameAssets.camera.getRows() - 1)
					cursorRow++;
				else
					cursorRow = GameAssets.camera.getRows() - 1;
				updateTerrainOffsets();
				break;

			case -2 :
				if (cursorCol < GameAssets.camera.getCols() - 1)
					cursorCol++;
				else
					cursorCol = GameAssets.camera.getCols() - 1;
				updateTerrainOffsets();
				break;

			case -1 :
				if (cursorCol > 0)
					cursorCol--;
				else
					cursorCol = 0;
				updateTerrainOffsets();
				break;

			case -7 :
				phase = 1;
				menuIndex = 0;
				modeName = null;
				break;

			case -5 :
				modeName = null;
				for (int i = 0; i < attackRange.size(); i++) {
					if ((((TilePoint) attackRange.elementAt(i)).tileX == cursorCol)
							&& (((TilePoint) attackRange.elementAt(i)).tileY == cursorRow)) {
						// The starting tile is saved before the move, so "取消" in the after-move
						// menu can put the unit back with setTile.
						cursorX = selectedUnit.tileRow;
						cursorY = selectedUnit.tileCol;
						movePath = buildPath(selectedUnit.tileRow,
								selectedUnit.tileCol, cursorCol, cursorRow);
						commandCount = 0;
						for (int j = 0; j < battleCommands.length; j++)
							battleCommands[j] = null;
						if (selectedUnit.type != 3) {
							attackMode = false;
							computeRange(selectedUnit);
							for (int j = 0; j < attackMarks.size(); j++) {
								TilePoint point = (TilePoint) attackMarks
										.elementAt(j);
								for (int k = 0; k < GameAssets.enemies.length; k++) {
									// The unit has not moved yet, so its range marks still
									// surround the old tile. Adding the move delta tests them from
									// the destination. Example: a unit at tileRow 3, tileCol 5
									// moving to cursorCol 6, cursorRow 7 tests a mark at (4, 5)
									// against an enemy at (7, 7).
									if ((point.tileX + cursorCol - selectedUnit.tileRow == GameAssets.enemies[k].tileRow)
											&& (point.tileY + cursorRow
													- selectedUnit.tileCol == GameAssets.enemies[k].tileCol)) {
										if (!menuItemAdded) {
											battleCommands[commandCount] = "进攻";
											commandCount++;
											menuItemAdded = true;
										}
										break;
									}
								}
							}
							menuItemAdded = false;
							if (selectedUnit.energy >= 20) {
								attackMode = true;
								computeRange(selectedUnit);
								for (int j = 0; j < attackMarks.size(); j++) {
									TilePoint point = (TilePoint) attackMarks
											.elementAt(j);
									for (int k = 0; k < GameAssets.enemies.length; k++) {
										if ((GameAssets.enemies[k].tileRow == point.tileX
												+ cursorCol - selectedUnit.tileRow)
												&& (GameAssets.enemies[k].tileCol == point.tileY
														+ cursorRow
														- selectedUnit.tileCol)
												&& !menuItemAdded) {
											battleCommands[commandCount] = "计策";
											commandCount++;
											menuItemAdded = true;
										}
									}
								}
								menuItemAdded = false;
							}
						} else {
							battleCommands[commandCount] = "建造";
							commandCount++;
						}
						// The after-move menu always ends with "坚守" and "取消" and never offers
						// "隐蔽".
						battleCommands[commandCount] = "坚守";
						commandCount++;
						battleCommands[commandCount] = "取消";
						commandCount++;
						menuItemCount = commandCount;
						commandCount = 0;
						startMove(selectedUnit.moveSpeed, selectedUnit.tileRow,
								selectedUnit.tileCol, cursorCol, cursorRow);
						phase = 3;
						break;
					}
				}
		}
	}

	/**
	 * Keys for the menu shown after moving. It follows handleBuildMenuKey but reads battleCommands
	 * and can undo the move.
	 */
	private void handleAttackMenuKey(int key) {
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
						buildIndex = (byte) (helpItems.length - 1);
					break;

				case -2 :
					if (buildIndex < (byte) (helpItems.length - 1))
						buildIndex++;
					else
						buildIndex = 0;
					break;
			}
		} else {
			switch (key) {
				case -5 :
					cursorStep = 4;
					if ("进攻".equalsIgnoreCase(battleCommands[menuIndex])) {
						phase = 5;
						attackMode = false;
						computeRange(selectedUnit);
						for (int i = 0; i < attackMarks.size(); i++) {
							TilePoint point = (TilePoint) attackMarks
									.elementAt(i);
							for (int j = 0; j < GameAssets.enemies.length; j++) {
								if ((point.tileX == GameAssets.enemies[j].tileRow)
										&& (point.tileY == GameAssets.enemies[j].tileCol)) {
									menuIndex = 0;
									setCursor(point.tileX,
											point.tileY);
									return;
								}
							}
						}
						setCursor(selectedUnit.tileRow,
								selectedUnit.tileCol);
					} else if ("计策".equalsIgnoreCase(battleCommands[menuIndex])) {
						phase = 5;
						attackPreview = true;
						attackMode = true;
						computeRange(selectedUnit);
						for (int i = 0; i < attackMarks.size(); i++) {
							TilePoint point = (TilePoint) attackMarks
									.elementAt(i);
							for (int j = 0; j < GameAssets.enemies.length; j++) {
								if ((point.tileX == GameAssets.enemies[j].tileRow)
										&& (point.tileY == GameAssets.enemies[j].tileCol)) {
									setCursor(point.tileX,
											point.tileY);
									menuIndex = 0;
									return;
								}
							}
						}
						setCursor(selectedUnit.tileRow,
								selectedUnit.tileCol);
					} else if ("坚守".equalsIgnoreCase(battleCommands[menuIndex])) {
						menuIndex = 0;
						phase = 7;
						selectedUnit.setState((byte) 8);
					}
					else if ("建造".equalsIgnoreCase(battleCommands[menuIndex])) {
						buildMode = true;
						attackMode = false;
						computeRange(selectedUnit);
					} else if ("取消".equalsIgnoreCase(battleCommands[menuIndex])) {
						// The unit returns to the tile saved when the move was confirmed, and play
						// goes back to the map with no action taken.
						selectedUnit.setTile(cursorX, cursorY);
						setCursor(cursorX, cursorY);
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
	 * Target selection. Without attackPreview the cursor moves freely and confirm acts only on a
	 * tile in attackMarks. With attackPreview only confirm and cancel are handled.
	 */
	private void handleTargetKey(int key) {
		if (!attackPreview) {
			switch (key) {
				case -2 :
					if (cursorCol < GameAssets.camera.getCols() - 1)
						cursorCol++;
					else
						cursorCol = GameAssets.camera.getCols() - 1;
					centerView();
					break;

				case -1 :
					if (cursorCol > 0)
						cursorCol--;
					else
						cursorCol = 0;
					centerView();
					break;

				case -4 :
					if (cursorRow < GameAssets.camera.getRows() - 1)
						cursorRow++;
					else
						cursorRow = GameAssets.camera.getRows() - 1;
					centerView();
					break;

				case -3 :
					if (cursorRow > 0)
						cursorRow--;
					else
						cursorRow = 0;
					centerView();
					break;

				case -7 :
					if (cursorStep == 1) {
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
					for (int i = 0; i < attackMarks.size(); i++) {
						if ((cursorCol == ((TilePoint) attackMarks.elementAt(i)).tileX)
								&& (cursorRow == ((TilePoint) attackMarks
										.elementAt(i)).tileY)) {
							if (selectedUnit.type != 3) {
								for (int j = 0; j < GameAssets.enemies.length; j++) {
									if ((cursorCol == GameAssets.enemies[j].tileRow)
											&& (cursorRow == GameAssets.enemies[j].tileCol)) {
										selectEnemy(GameAssets.enemies[j].moveSpeed);
										GameAssets.heroSprite
												.setPosition(
														GameAssets.enemies[j].pixelX
																- GameAssets.camera.scrollX,
														GameAssets.enemies[j].pixelY
																- GameAssets.camera.scrollY);
										GameAssets.heroSprite.setFrame(0);
										GameAssets.heroSprite.setLoop(0);
										menuIndex = 0;
										resolveAttack(selectedUnit,
												enemyUnit);
										leftPortrait = GraphicsUtil
												.loadImage(new StringBuffer()
														.append("/ui/h_")
														.append(selectedUnit.level)
														.append(".png")
														.toString());
										menuImageB = GraphicsUtil.loadImage(new StringBuffer().append("/ui/e_").append(selectedUnit.level).append(".png").toString());
										phase = 6;
									}
								}
							} else if ((GameAssets.camera.tileAt(cursorCol, cursorRow) == 1)
									|| (GameAssets.camera.tileAt(cursorCol,
											cursorRow) == 2)
									|| (GameAssets.camera.tileAt(cursorCol,
											cursorRow) == 4)) {
								GameAssets.isNewGame = true;
								GameAssets.buildSprite.setLoop(0);
								activeEffects.addElement(new ItemData(
										(short) cursorCol, (short) cursorRow,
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
		// In strategy targeting the cursor position is not checked. Confirming succeeds as soon as
		// any enemy stands on any mark.
		if ((key == -5) || (key == 53)) {
			for (int i = 0; i < GameAssets.enemies.length; i++) {
				for (int j = 0; j < attackMarks.size(); j++) {
					TilePoint point = (TilePoint) attackMarks.elementAt(j);
					if ((point.tileX == GameAssets.enemies[i].tileRow)
							&& (point.tileY == GameAssets.enemies[i].tileCol)) {
						// The previous sprite is released before a new one is loaded for the
						// unit's rank, so repeated confirms do not keep old sprites alive.
						if (GameAssets.dustSprite != null) {
							GameAssets.dustSprite.release();
							GameAssets.dustSprite = null;
						}
						GameAssets.dustSprite = new AnimSprite(new StringBuffer("/spx/spr").append(selectedUnit.rank).append(".sprite").toString(), new StringBuffer().append("/spx/spr").append(selectedUnit.rank).append(".png").toString());
						GameAssets.dustSprite.setPosition(selectedUnit.pixelX
								- GameAssets.camera.scrollX,
								selectedUnit.pixelY - GameAssets.camera.scrollY);
						GameAssets.dustSprite.setFrame(0);
						GameAssets.dustSprite.setLoop(0);
						menuIndex = 0;
						phase = 6;
						return;
					}
				}
			}
		} else if (key == -7) {
			if (cursorStep == 1) {
				setCursor(selectedUnit.tileRow,
						selectedUnit.tileCol);
				phase = 1;
				menuIndex = 0;
			} else {
				setCursor(selectedUnit.tileRow,
						selectedUnit.tileCol);
				phase = 4;
			}
			attackPreview = false;
		}
	}

	private void handleCancelKey(int key) {
		switch (key) {
			case -6 :
			case -5 :
			case 53 :
				// Confirm keys advance animStep only from 0 to 1. Further presses change nothing.
				if (animStep == 0) {
					animStep++;
					break;
				}
				break;
			// Cancel returns to attack targeting, with the range recomputed with attackMode
			// cleared.
			case -7 :
				phase = 5;
				attackMode = false;
				computeRange(selectedUnit);
				for (int i = 0; i < attackMarks.size(); i++) {
					TilePoint point = (TilePoint) attackMarks
							.elementAt(i);
					for (int j = 0; j < GameAssets.enemies.length; j++) {
						if ((point.tileX == GameAssets.enemies[j].tileRow)
								&& (point.tileY == GameAssets.enemies[j].tileCol)) {
							menuIndex = 0;
							setCursor(point.tileX,
									point.tileY);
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
	 * Resets campaign progress: drops all units, zeroes chapter and turnCount, sets goldB,
	 * goldKind, gameIndex, cursorMode and cursorKind to -1, calls play(0) and enters state 2.
	 */
	private void resetState2() {
		menu.release();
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
		actionDone = false;
		cursorActive = false;
		turnCount = 0;
		goldB = -1;
		goldKind = -1;
		gameIndex = -1;
		cursorMode = -1;
		cursorKind = -1;
		menu.play(0);
		state = 2;
	}

	private void enterStartPhase() {
		menu.release();
		state = 3;
		subState = 2;
	}

	private void handleSpriteKey(int key) {
		// The hovered hero's type is read before the switch, so heroes must be non-null and
		// menuIndex inside it whenever this handler runs.
		resetStep = GameAssets.heroes[menuIndex].type;
		switch (key) {
			case -7 :
				// Back is ignored while debugMode is set.
				if (!debugMode) {
					System.out.println(new StringBuffer().append("back")
							.append(savedState).toString());
					menuIndex = 0;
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

			// type cycles through 0 to 3 in both directions and is written straight back to the
			// hero.
			case -3 :
				if (resetStep > 0)
					resetStep--;
				else
					resetStep = 3;
				GameAssets.heroes[menuIndex].type = resetStep;
				break;

			case -4 :
				if (resetStep < 3)
					resetStep++;
				else
					resetStep = 0;
				GameAssets.heroes[menuIndex].type = resetStep;
				break;

			case -6 :
			case -5 :
			case 53 :
				menu.release();
				menu.play(1);
				menuIndex = 0;
				resetStep = 0;
				// Frames are rebuilt for every unit after the types above may have changed.
				if (GameAssets.heroes != null)
					for (int i = 0; i < GameAssets.heroes.length; i++)
						GameAssets.heroes[i].setupFrames();
				if (GameAssets.enemies != null)
					for (int i = 0; i < GameAssets.enemies.length; i++)
						GameAssets.enemies[i].setupFrames();
				// In free mode the game goes to state 3, sub-state 1. Otherwise EventScript is
				// paused and state 5 runs.
				if (freeMode) {
					state = 3;
					subState = 1;
					return;
				}
				EventScript.paused = true;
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
				resetStep = 0;
				state = 12;
				break;

			case -1 :
				if (menuIndex > 0)
					menuIndex--;
				else
					menuIndex = chapter;
				if (pageOffset > 0)
					pageOffset--;
				else if (firstVisible > 0)
					firstVisible--;
				break;

			case -2 :
				// menuIndex wraps over 0..chapter, while pageOffset (0 to 3) and firstVisible (0
				// to 12) move a separate window. The level confirmed is their sum, not menuIndex.
				if (menuIndex < chapter)
					menuIndex++;
				else
					menuIndex = 0;
				if (pageOffset < 3)
					pageOffset++;
				else if (firstVisible < 12)
					firstVisible++;
				break;

			case -5 :
			case 53 :
				System.out.println(new StringBuffer().append("切换到第")
						.append(menuIndex).append("张图").toString());
				// Only levels up to lastKey can be entered. Example: firstVisible 2 and pageOffset
				// 3 pick level 5, accepted when lastKey is 5 or more.
				if (pageOffset + firstVisible <= lastKey) {
					if (GameAssets.heroes != null)
						for (int i = 0; i < GameAssets.heroes.length; i++)
							GameAssets.heroes[i].setupFrames();
					if (GameAssets.enemies != null)
						for (int i = 0; i < GameAssets.enemies.length; i++)
							GameAssets.enemies[i].setupFrames();
					chapter = (byte) (pageOffset + firstVisible);
					// savedState keeps the level-select state so the back key in handleSpriteKey
					// can return to it.
					savedState = state;
					initLevelUnits();
					state = 4;
					menuIndex = 0;
					menu.release();
					subState = 1;
					inCampaign = true;
					EventScript.paused = false;
					menuIndex = 0;
					if (menuIndex == 0)
						state = 3;
					else
						menu.play(2);
				}
				break;
		}
	}

}
