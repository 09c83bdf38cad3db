/*
 * Runs a tile-map role-playing game on a 128x128 Nokia full canvas: walking in 8-pixel half-steps,
 * dialogs and shops, turn-based battles, a stats panel and a pause menu. Key events go through
 * keyPressed and openMenu, which change the mode flags, cursors and player stats. One Timer drives
 * the game tasks: moveTask for walking, skillTask for skill animations, battleTask during battles
 * and loadingTask while an area loads. paint reads this state each frame and also changes it at
 * certain steps: it applies skill damage and kill rewards, pays win rewards once, and runs the
 * area loading sequence. Player stats, camera, area index and images are static fields, and
 * resetState must run before the first paint because it builds the arrays that paint indexes.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas. A set of flags (inPanel, inBattle, inDialog, inMapMenu, inSkillMenu,
 * inPauseMenu, loading, battleWon, battleLost, message) decides how keys and paint behave. The
 * panel can be open over a battle, and keyPressed, openMenu and paint test the flags in a fixed
 * order, so the first match wins.
 */
public class GameCanvas extends FullCanvas {

	/**
	 * Player state kept in static fields. playerX and playerY are the pixel position of the
	 * sprite's top-left corner, and the 16x32 sprite's feet are in tile row (playerY + 31) / 16.
	 * moveStep packs facing and walk frame together: moveStep / 3 is the direction (0 left, 1
	 * down, 2 up, 3 right) and moveStep % 3 is the frame, where 0 is standing and 1 and 2 are the
	 * two half-steps. paint uses these two values as the column and row of the player's frame in
	 * playerSprite.
	 */
	static int vigor, qi, level, exp, skillPoints, baseAttack, silver, playerX,
			playerY, maxVigor, maxQi, moveStep;

	/**
	 * Every place that sets attackPower makes it baseAttack + weaponAttack + attackBonusPercent *
	 * baseAttack / 100. For example, baseAttack 12 with weapon 7 (25 percent) gives 12 + 0 + 3 =
	 * 15. skillLevels has one entry per skill 0 to 10. collectCounts tracks five quest items whose
	 * targets are 10, 5, 10, 5 and 20. weapons holds six inventory slots, and 9 marks an empty
	 * slot. stepSize is the pixel distance of one half-step, so two half-steps cross one 16-pixel
	 * tile. effectTurns is reset to 0 by skills 6 and 8.
	 */
	int attackPower, skillLevels[], collectCounts[], skillBonusPercent, weaponAttack,
			lifestealPercent, attackBonusPercent, dialogKind, stepSize = 8,
			effectTurns, weapons[];

	/**
	 * Spawn pixel coordinates for each area, together with initialY. They are read by resetState
	 * and by the loading sequence in paint at step 8.
	 */
	static int initialX[] = null;

	static int initialY[] = null;

	/**
	 * equippedWeapon holds a weapon id from 0 to 8, or 9 for none. battleKind records the monster
	 * type of the current battle; the win screen uses it for the drop tables and to handle type 15
	 * on its own.
	 */
	int equippedWeapon, battleKind;

	/**
	 * hasCollectQuest, hasTigerSkin, hasBoatPass and hasBoat are unlocks set by dialogs. Skill 6
	 * sets hasBuff, and skills 0, 1, 2, 8 and 11 clear it. shieldActive marks the skill-8 boost.
	 * questDone is indexed by dialogKind, which is the tile type minus 2.
	 */
	boolean hasCollectQuest, hasTigerSkin, hasBoatPass, hasBoat, hasBuff,
			shieldActive, moving, questDone[], battleWon, battleLost;

	/**
	 * Pop-up text drawn centred over the map. While it is non-null, a confirm key only dismisses
	 * it.
	 */
	String message;

	static Image playerSprite;

	/**
	 * cameraX and cameraY are the map pixel at the top-left of the view. areaIndex, from 0 to 6,
	 * selects the map, the sprite file and the image set. All menus share menuCursor, so the code
	 * that opens the map menu, pause menu, panel or a dialog resets it to 0.
	 */
	static int cameraX, cameraY, areaIndex, menuCursor, subCursor, viewWidth,
			viewHeight;

	/**
	 * Wins in the arena (area 6). Entering the arena resets it to 0, and paint counts each win on
	 * the win screen.
	 */
	int arenaWins;

	/**
	 * Map size of each area in tiles. A map is mapWidth * 16 pixels wide, and the camera clamps
	 * keep the 128-pixel view inside it.
	 */
	static int mapWidth[], mapHeight[];

	/**
	 * Tile values of the current area in row-major order. value / 100 is the tile type that
	 * tileType and walkStep act on: 1 is walkable, 2 to 9 open dialogs, 11 to 20 are encounters
	 * with monster type equal to the tile type minus 10, and 97 to 99 are special tiles. value %
	 * 100 is the image index that paint draws.
	 */
	int mapTiles[];

	/**
	 * Number of sprite entries in each area. loadProps sizes props from it and paint loops up to
	 * it, so each sp file must hold exactly that many entries.
	 */
	int propCount[];

	/**
	 * First area-specific image index of each area. paint maps an image index t of 16 or more to
	 * tileImages[t + 16 - offset], which matches the slots that loadImages fills. For example, in
	 * area 1 index 29 lands in slot 16.
	 */
	static int tileFrameOffset[] = { 16, 29, 33, 47, 68, 77, 83 };

	/**
	 * Where paint draws overlayImage during a battle.
	 */
	int effectX, effectY;

	/**
	 * Index of the dialog line being shown. During a battle it also holds the experience earned:
	 * startBattle sets it to 0, each kill adds to it, and the win screen reads it as expGain.
	 */
	int dialogLine;

	/**
	 * The battle slots are described at startBattle. props are the area's map sprites: their x and
	 * y are tile coordinates, and hp is a frame index into propImage (column hp % 9, row hp / 9).
	 */
	Creature battlers[], props[];

	/**
	 * battlePhase is set to 4 after a summon, a buff, a failed escape, a skipped turn and the end
	 * of a skill animation, and to 0 by a plain attack. Skill 12 passes it to its task as the
	 * target. goldEarned sums the gold from kills for the win screen.
	 */
	int battlePhase, goldEarned;

	/**
	 * Set once the win screen has applied its rewards, so later paints of it give nothing again.
	 * startBattle clears it.
	 */
	boolean rewardsGiven;

	/**
	 * Nokia tone player. initSound creates it once, and playTone uses it for the short tones in
	 * skill animations.
	 */
	public static Sound soundPlayer;

	/**
	 * Set by initSound and set to null on returning to the main menu. initSound must therefore run
	 * again before the sound toggle in openMenu uses it.
	 */
	public SoundManager sound;

	private static byte[] soundData;

	/**
	 * Controls whether playTone plays. resetState turns it on and the pause menu switches it.
	 */
	static boolean soundOn;

	/**
	 * enterArea sets loading. While it is true, keyPressed returns at once and paint draws only
	 * the loading screen.
	 */
	boolean inPanel, inSkillMenu, inMapMenu, inBattle, inDialog, loading,
			inPauseMenu;

	/**
	 * Lines of the current dialog, built by startDialog. openMenu moves dialogLine through them.
	 */
	String[] dialogLines;

	/**
	 * screenImage holds a source sheet only while loadImages cuts it into tiles. propImage is the
	 * sheet of map sprites.
	 */
	static Image screenImage, propImage;

	/**
	 * Resource stream reused for the map file and the sprite file. loadProps sets it to null after
	 * use.
	 */
	InputStream mapStream;

	/**
	 * tileImages holds 16x16 tiles: slots 0 to 15 are shared by all areas, and the current area's
	 * own tiles start at slot 16. effectImages are the pictures used by skill effects, and
	 * battleImage is the battle sprite sheet.
	 */
	static Image imageTable[], tileImages[], effectImages[], battleImage,
			overlayImage;

	/**
	 * Pre-drawn box for the current dialog line or message, made by renderText.
	 */
	Image textImage;

	/**
	 * Graphics of an off-screen image being drawn into. loadImages and renderText set it and clear
	 * it again.
	 */
	static Graphics drawGraphics;

	/**
	 * resetState seeds it with a fixed 1000, so a new game replays the same random sequence as
	 * long as the calls come in the same order.
	 */
	Random random;

	/**
	 * One Timer runs all game tasks, so their run methods share its single background thread.
	 */
	Timer timer;

	/**
	 * moveTask ticks the walk and is null while the player stands; keyPressed checks that before
	 * starting a step. skillTask runs one skill animation, battleTask runs during a battle, and
	 * paint reads the step of loadingTask while an area loads.
	 */
	GameTask moveTask, skillTask, battleTask, loadingTask;

	/**
	 * Sets only the view size. resetState must run before the canvas is painted or receives keys.
	 */
	public GameCanvas() {
		this.viewWidth = 128;
		this.viewHeight = 128;
	}

	/**
	 * Starts a new game in the current areaIndex. It sets level-1 stats, builds fresh arrays,
	 * places the player and camera, clears the flags, creates a new timer and random, and loads
	 * the area's map and sprites. maxVigor 71 and baseAttack 7 equal the level-up formulas L * L +
	 * 10L + 60 and 5L + 2 at L = 1.
	 */
	void resetState() {
		this.menuCursor = 0;
		this.level = 1;
		this.exp = 0;
		this.skillPoints = 1;
		this.baseAttack = 7;
		this.silver = 100;
		this.maxVigor = 71;
		this.vigor = 71;
		this.qi = 40;
		this.maxQi = 40;
		this.moveStep = 6;
		this.skillBonusPercent = 0;
		this.weaponAttack = 0;
		this.lifestealPercent = 0;
		this.attackBonusPercent = 0;
		this.equippedWeapon = 9;
		// No weapon is equipped yet, so this gives 7 + 0 + 0 = 7.
		this.attackPower = this.baseAttack + this.weaponAttack
				+ this.attackBonusPercent * this.baseAttack / 100;
		this.weapons = new int[] { 9, 9, 9, 9, 9, 9 };
		this.skillLevels = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		this.propCount = new int[] { 40, 10, 79, 76, 16, 2, 0 };
		this.initialX = new int[] { 464, 144, 32, 192, 32, 128, 16 };
		this.initialY = new int[] { 192, 160, 96, 320, 144, 176, 112 };
		this.questDone = new boolean[] { false, false, false, false, false,
				false, false };
		this.collectCounts = new int[] { 0, 0, 0, 0, 0 };
		this.mapWidth = new int[] { 32, 32, 32, 24, 24, 16, 16 };
		this.mapHeight = new int[] { 16, 16, 16, 24, 24, 16, 16 };

		// In area 0, when the opening dialog is not done, the player starts at 384,32 and dialog 2
		// runs at the end of this method, after the map has loaded.
		if (this.areaIndex == 0) {
			if (this.questDone[0]) {
				this.playerX = this.initialX[0];
				this.playerY = this.initialY[0];
				this.startDialog(2);
			} else {
				this.playerX = 384;
				this.playerY = 32;
			}
		} else {
			this.playerX = this.initialX[this.areaIndex];
			this.playerY = this.initialY[this.areaIndex];
		}

		// Centres the camera on the player and clamps it to the map. Example in area 0: playerX is
		// 384, half the view is 64 and the map is 512 wide. Since 384 <= 448, cameraX becomes 320.
		// playerY 32 is below 64, so cameraY stays 0.
		if (this.playerX >= this.viewWidth / 2) {
			if (this.playerX <= this.mapWidth[this.areaIndex] * 16
					- this.viewWidth / 2) {
				this.cameraX = this.playerX - this.viewWidth / 2;
			} else {
				this.cameraX = this.mapWidth[this.areaIndex] * 16
						- this.viewWidth;
			}
		} else {
			this.cameraX = 0;
		}

		if (this.playerY >= this.viewHeight / 2) {
			if (this.playerY <= this.mapHeight[this.areaIndex] * 16
					- this.viewHeight / 2) {
				this.cameraY = this.playerY - this.viewHeight / 2;
			} else {
				this.cameraY = this.mapHeight[this.areaIndex] * 16
						- this.viewHeight;
			}
		} else {
			this.cameraY = 0;
		}

		this.hasCollectQuest = false;
		this.hasTigerSkin = false;
		this.hasBoatPass = false;
		this.soundOn = true;
		this.hasBoat = false;
		this.battleLost = false;
		this.battleWon = false;
		this.moving = false;
		this.hasBuff = false;
		this.shieldActive = false;
		this.inPanel = false;
		this.inSkillMenu = false;
		this.inBattle = false;
		this.loading = false;
		this.inPauseMenu = false;
		this.inDialog = false;
		this.message = null;

		// Eight battle slots, laid out as described at startBattle.
		this.battlers = new Creature[8];
		this.timer = new Timer();
		this.random = new Random(1000L);
		this.loadingTask = null;

		this.mapStream = this.getClass().getResourceAsStream(
				"/Screen" + this.toText(this.areaIndex) + ".txt");
		this.loadMap(this.mapStream);

		// An area whose sprite count is 0 has no sp file to read.
		if (this.propCount[this.areaIndex] != 0) {
			this.mapStream = this.getClass().getResourceAsStream(
					"/sp" + this.toText(this.areaIndex) + ".txt");
			this.loadProps(this.mapStream);
		}

		// The opening dialog starts only after the map is loaded, because startDialog repaints and
		// paint reads mapTiles.
		if (this.areaIndex == 0 && !this.questDone[0]) {
			this.startDialog(2);
		}
	}

	// Sprite file: decimal digits build a number, '*' ends one sprite entry
	void loadProps(InputStream stream) {
		int k = 0;
		int j = 0;
		int value = 0;
		this.props = null;
		// The array is sized before reading, so the file must hold exactly propCount[areaIndex]
		// entries. More entries overflow the array, and fewer leave null slots that paint reads.
		this.props = new Creature[this.propCount[this.areaIndex]];

		try {
			while ((j = stream.read()) != -1)
				switch (j) {
				default:
					// Every byte other than '*' is added as a digit through j - 48, so the file
					// may contain only digits and '*'.
					value = value * 10 + j - 48;
					break;

				case '*':
					// Each value is split into three parts for Creature: value / 10000, the next
					// two digits, and the last two digits. For example, 30512 gives 3, 5 and 12.
					this.props[k++] = new Creature(value / 10000, value
							% 10000 / 100, value % 100);
					value = 0;
					break;
				}

			stream.close();
		} catch (IOException exception) {
		}

		this.mapStream = null;
	}

	// Map file: decimal digits build a tile value, '*' ends a tile, '\n' ends a row
	void loadMap(InputStream stream) {
		int k = 0;
		int j = 0;
		int i = 0;
		int value = 0;
		this.mapTiles = null;
		// Sized from the area's dimensions, so the file must not have more rows or columns than
		// that.
		this.mapTiles = new int[this.mapWidth[this.areaIndex]
				* this.mapHeight[this.areaIndex]];
		int l = 0;

		try {
			while ((j = stream.read()) != -1)
				switch (j) {
				default:
					// Any byte other than '*' or '\n' is added as a digit through j - 48, so the
					// file must use bare '\n' line ends.
					value = value * 10 + j - 48;
					break;

				case '\n':
					k++;
					i = 0;
					value = 0;
					break;

				case '*':
					// The index is row * width + column. For example, in a 32-wide map the third
					// tile of row 2 is at 66.
					this.mapTiles[k * this.mapWidth[this.areaIndex] + i++] = value;
					value = 0;
					break;
				}

			stream.close();
		} catch (IOException exception) {
		}

		// Area 3 (24 tiles wide) gets two random treasures. The first candidate is one of indices
		// 72 to 167, in rows 3 to 6. If that tile is walkable (type 1), it becomes type 98, and
		// each walkable neighbour becomes an encounter tile: 18 on the right, 19 on the left, 16
		// above and 17 below, which are monster types 8, 9, 6 and 7. The image part (value % 100)
		// of each tile is kept.
		if (this.areaIndex == 3) {
			l = this.randomInt(96) + 72;

			if (this.mapTiles[l] / 100 == 1) {
				this.mapTiles[l] = this.mapTiles[l] % 100 + 9800;

				if (this.mapTiles[l + 1] / 100 == 1) {
					this.mapTiles[l + 1] = this.mapTiles[l + 1] % 100 + 1800;
				}

				if (this.mapTiles[l - 1] / 100 == 1) {
					this.mapTiles[l - 1] = this.mapTiles[l - 1] % 100 + 1900;
				}

				if (this.mapTiles[l - 24] / 100 == 1) {
					this.mapTiles[l - 24] = this.mapTiles[l - 24] % 100 + 1600;
				}

				if (this.mapTiles[l + 24] / 100 == 1) {
					this.mapTiles[l + 24] = this.mapTiles[l + 24] % 100 + 1700;
				}
			}

			// The second candidate is one of indices 264 to 359, in rows 11 to 14. The same
			// neighbour rules apply.
			l = this.randomInt(96) + 264;

			if (this.mapTiles[l] / 100 == 1) {
				this.mapTiles[l] = this.mapTiles[l] % 100 + 9800;

				if (this.mapTiles[l + 1] / 100 == 1) {
					this.mapTiles[l + 1] = this.mapTiles[l + 1] % 100 + 1800;
				}

				if (this.mapTiles[l - 1] / 100 == 1) {
					this.mapTiles[l - 1] = this.mapTiles[l - 1] % 100 + 1900;
				}

				if (this.mapTiles[l - 24] / 100 == 1) {
					this.mapTiles[l - 24] = this.mapTiles[l - 24] % 100 + 1600;
				}

				if (this.mapTiles[l + 24] / 100 == 1) {
					this.mapTiles[l + 24] = this.mapTiles[l + 24] % 100 + 1700;
				}
				return;
			}
		} else if (this.areaIndex == 6) {
			// Area 6 is 16x16, so k covers every tile. Each walkable tile has a 70 percent chance
			// of becoming an encounter tile of type 16, 17 or 18 (monster types 6 to 8). For
			// example, 105 becomes 1605, 1705 or 1805, or else stays 105.
			for (k = 0; k < 256; k++) {
				if (this.mapTiles[k] / 100 == 1) {
					this.mapTiles[k] = this.mapTiles[k]
							% 100
							+ (this.randomInt(100) < 70 ? (this
									.randomInt(3) + 16) * 100 : 100);
				}
			}
			return;
		}
	}

	/**
	 * Only direction keys repeat, so a held arrow keeps walking or moving a cursor, while FIRE and
	 * the soft keys act once per press.
	 */
	public void keyRepeated(int key) {
		int action = this.getGameAction(key);

		if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
			this.keyPressed(key);
		}

	}

	/**
	 * All input is ignored while an area is loading.
	 */
	public void keyPressed(int key) {
		if (this.loading) {
			return;
		}

		// Each direction first checks the pause menu or panel, then the other modal flags. It
		// turns or walks the player only when no mode is active.
		switch (this.getGameAction(key)) {
		case UP:
			if (this.inPauseMenu) {
				// The pause menu cursor stops at 0 instead of wrapping.
				this.menuCursor = this.menuCursor - 1 >= 0 ? this.menuCursor - 1
						: 0;
				this.repaint();
			} else if (this.inPanel || this.inMapMenu || this.battleWon
					|| this.battleLost || this.inDialog || this.message != null
					|| this.inBattle) {
				if (this.inPanel) {
					this.subCursor = 0;
					// The panel's four tabs wrap, so up from tab 0 goes to tab 3. subCursor is
					// reset because each tab uses it differently. Only the top 96 pixels, where
					// the panel is drawn, are repainted.
					this.menuCursor = this.menuCursor - 1 >= 0 ? this.menuCursor - 1
							: 3;
					this.repaint(0, 0, 128, 96);
				} else if (this.inMapMenu) {
					// The last entry of the map menu depends on unlocks: six areas after
					// questDone[2], five with the collect quest, and four otherwise. Up from entry
					// 0 wraps to the last entry.
					if (this.questDone[2]) {
						this.menuCursor = this.menuCursor - 1 >= 0 ? this.menuCursor - 1
								: 5;
					} else if (this.hasCollectQuest) {
						this.menuCursor = this.menuCursor - 1 >= 0 ? this.menuCursor - 1
								: 4;
					} else {
						this.menuCursor = this.menuCursor - 1 >= 0 ? this.menuCursor - 1
								: 3;
					}

					this.repaint(0, 0, 128, 128);
				} else if (this.inSkillMenu) {
					// The skill grid has 4 columns and 3 rows (12 cells), so up moves back 4 and
					// wraps to the same column in the bottom row; for example, 1 becomes 9.
					this.menuCursor = this.menuCursor - 4 >= 0 ? this.menuCursor - 4
							: this.menuCursor + 8;
					this.repaint(0, 0, 128, 96);
				} else if (this.inDialog && this.message == null) {
					// Only dialog kinds 4, 5 and 6 offer choices. Their cursor stops at 0 going up
					// or left.
					if (this.dialogKind == 6 || this.dialogKind == 4
							|| this.dialogKind == 5) {
						this.menuCursor = this.menuCursor - 1 >= 0 ? this.menuCursor - 1
								: 0;
					}

					this.repaint();
				}
			} else if (this.moveTask == null) {
				if (this.moveStep / 3 != 2) {
					this.moveStep = 6;
					this.repaint();
				} else {
					this.walkStep();
				}
			}
			break;

		case LEFT:
			if (this.inPanel) {
				// Skills tab: subCursor wraps over the 11 skills 0 to 10.
				if (this.menuCursor == 1) {
					this.subCursor = this.subCursor - 1 >= 0 ? this.subCursor - 1
							: 10;
				} else if (this.menuCursor == 3 && this.subCursor > 0) {
					// Weapons tab: the cursor jumps to the nearest filled slot on the left, and
					// stays where it is if there is none.
					for (int i = this.subCursor - 1; i >= 0; i--) {
						if (this.weapons[i] != 9) {
							this.subCursor = i;
							break;
						}
					}
				}

				this.repaint(0, 0, 128, 96);
			} else if (this.inPanel || this.inBattle || this.inMapMenu
					|| this.battleWon || this.battleLost || this.inDialog
					|| this.message != null || this.inPauseMenu) {
				if (this.inSkillMenu) {
					this.menuCursor = this.menuCursor - 1 >= 0 ? this.menuCursor - 1
							: 11;
					this.repaint();
				} else if (this.inDialog && this.message == null) {
					if (this.dialogKind == 6 || this.dialogKind == 4
							|| this.dialogKind == 5) {
						this.menuCursor = this.menuCursor - 1 >= 0 ? this.menuCursor - 1
								: 0;
					}

					this.repaint();
				}
			} else if (this.moveTask == null) {
				// Same turn-then-walk rule as up, with left's standing frame 0.
				if (this.moveStep / 3 != 0) {
					this.moveStep = 0;
					this.repaint();
				} else {
					this.walkStep();
				}
			}
			break;

		case RIGHT:
			if (this.inPanel) {
				// Skills tab: subCursor goes from 10 back to 0.
				if (this.menuCursor == 1) {
					this.subCursor = this.subCursor + 1 < 11 ? this.subCursor + 1
							: 0;
					this.repaint(0, 0, 128, 96);
				} else if (this.menuCursor == 3) {
					// Weapons tab: the cursor jumps to the next filled slot on the right, up to
					// slot 5.
					for (int j = this.subCursor + 1; j < 6; j++) {
						if (this.weapons[j] != 9) {
							this.subCursor = j;
							break;
						}
					}

					this.repaint(0, 0, 128, 96);
				}
			} else if (this.inPanel || this.inMapMenu || this.inBattle
					|| this.battleWon || this.battleLost || this.inDialog
					|| this.message != null || this.inPauseMenu) {
				if (this.inSkillMenu) {
					this.menuCursor = this.menuCursor + 1 <= 11 ? this.menuCursor + 1
							: 0;
					this.repaint();
				} else if (this.inDialog && this.message == null) {
					if (this.dialogKind == 6 || this.dialogKind == 4) {
						this.menuCursor = this.menuCursor + 1 <= 1 ? this.menuCursor + 1
								: 0;
					} else if (this.dialogKind == 5) {
						switch (this.dialogLine) {
						default:
							break;

						case 1:
							this.menuCursor = this.menuCursor + 1 <= 2 ? this.menuCursor + 1
									: 0;
							break;

						case 2:
							this.menuCursor = this.menuCursor + 1 <= 1 ? this.menuCursor + 1
									: 0;
							break;
						}
					}

					this.repaint();
				}
			} else if (this.moveTask == null) {
				// Turn-then-walk for right, whose standing frame is 9.
				if (this.moveStep / 3 != 3) {
					this.moveStep = 9;
					this.repaint();
				} else {
					this.walkStep();
				}
			}
			break;

		case DOWN:
			if (this.inPauseMenu) {
				// The pause menu has five entries, so the cursor stops at 4.
				this.menuCursor = this.menuCursor + 1 <= 4 ? this.menuCursor + 1
						: 4;
				this.repaint();
			} else if (this.inPanel || this.inBattle || this.inMapMenu
					|| this.battleWon || this.battleLost || this.inDialog
					|| this.message != null) {
				if (this.inPanel) {
					// Down wraps from the last panel tab back to tab 0.
					this.menuCursor = this.menuCursor + 1 < 4 ? this.menuCursor + 1
							: 0;
					this.subCursor = 0;
					this.repaint(0, 0, 128, 96);
				} else if (this.inMapMenu) {
					if (this.questDone[2]) {
						this.menuCursor = this.menuCursor + 1 < 6 ? this.menuCursor + 1
								: 0;
					} else if (this.hasCollectQuest) {
						this.menuCursor = this.menuCursor + 1 < 5 ? this.menuCursor + 1
								: 0;
					} else {
						this.menuCursor = this.menuCursor + 1 < 4 ? this.menuCursor + 1
								: 0;
					}

					this.repaint();
				} else if (this.inSkillMenu) {
					// Down moves 4 forward in the skill grid and wraps to the top row; for
					// example, 9 becomes 1.
					this.menuCursor = this.menuCursor + 4 < 12 ? this.menuCursor + 4
							: this.menuCursor - 8;
					this.repaint();
				} else {
					if (this.inDialog && this.message == null) {
						if (this.dialogKind == 6 || this.dialogKind == 4) {
							this.menuCursor = this.menuCursor + 1 <= 1 ? this.menuCursor + 1
									: 0;
						} else if (this.dialogKind == 5) {
							switch (this.dialogLine) {
							default:
								break;

							case 1:
								this.menuCursor = this.menuCursor + 1 <= 2 ? this.menuCursor + 1
										: 0;
								break;

							case 2:
								this.menuCursor = this.menuCursor + 1 <= 1 ? this.menuCursor + 1
										: 0;
								break;
							}
						}

						this.repaint();
					}
				}
			} else if (this.moveTask == null) {
				if (this.moveStep / 3 != 1) {
					// Turn-then-walk for down, whose standing frame is 3.
					this.moveStep = 3;
					this.repaint();
				} else {
					this.walkStep();
				}
			}
			break;

		case FIRE:
			this.openMenu();
			break;

		case GAME_B:
			// Opens or closes the stats panel, except on result screens, while loading, in dialogs
			// and in the pause menu. During a battle the panel is drawn over the battle, so the
			// whole screen is repainted; on the map only the panel's region is repainted.
			if (this.battleWon || this.battleLost || this.loading || this.inDialog
					|| this.inPauseMenu) {
				break;
			}

			this.inPanel = !this.inPanel;
			this.menuCursor = 0;
			this.subCursor = 0;

			if (!this.inBattle) {
				this.repaint(0, 0, 128, 96);
			} else {
				this.repaint();
			}
			break;

		default:
			switch (key) {
			case KEY_SOFT1:
				// The left soft key opens the pause menu only when no other mode is active.
				// Otherwise it confirms, like FIRE.
				if (!this.inBattle && !this.inPanel && !this.inMapMenu
						&& !this.loading && !this.inDialog && !this.battleWon
						&& !this.battleLost && !this.inPauseMenu
						&& this.message == null) {
					this.inPauseMenu = !this.inPauseMenu;
					this.menuCursor = 0;
					this.repaint();
				} else {
					this.openMenu();
				}
				break;

			case KEY_NUM1:
				// In the battle skill menu, key 1 gives up the turn: the menu closes and
				// battlePhase becomes 4, as after a summon.
				if (this.inSkillMenu && !this.inPanel) {
					this.inSkillMenu = false;
					this.battlePhase = 4;
					this.repaint();
				} else if (this.inPanel && this.menuCursor == 3
						&& this.weapons[this.subCursor] != 9) {
					// Selling pays (id % 3 + 1)^2 * 100 silver, based on the weapon's place in its
					// tier: 100, 400 or 900. For example, weapon 5 sells for 900. Selling the
					// equipped weapon also unequips it.
					this.silver = this.silver
							+ (this.weapons[this.subCursor] % 3 + 1)
							* (this.weapons[this.subCursor] % 3 + 1) * 100;

					if (this.equippedWeapon == this.weapons[this.subCursor]) {
						this.equippedWeapon = 9;
					}

					this.weapons[this.subCursor] = 9;
					this.weaponAttack = 0;
					this.skillBonusPercent = 0;
					this.attackBonusPercent = 0;
					this.attackPower = this.baseAttack;
					this.repaint(0, 0, 128, 96);
				}
				break;

			default:
				break;
			}
			break;
		}
	}

	/**
	 * Confirms the choice in whichever mode is active. It checks the flags in this order: pause
	 * menu, panel, map menu, skill menu, message, dialog, win screen, loss screen.
	 */
	public void openMenu() {
		if (this.inPauseMenu) {
			// Entry 4 returns to the main menu. It drops the tile images and the sound manager, so
			// initSound has to set the sound up again before it is used.
			if (this.menuCursor == 4) {
				this.inPauseMenu = false;
				this.tileImages = null;
				MenuCanvas.loadMenuImage();
				this.sound.stopAll();
				this.sound = null;
				MG.showScreen(MG.menu);
			} else if (this.menuCursor == 2) {
				// Entry 2 switches soundOn. Turning sound on plays sound 0 again.
				this.soundOn = !this.soundOn;

				if (!this.soundOn) {
					this.sound.stopAll();
				} else {
					this.sound.playSound(0, 0);
				}

				this.inPauseMenu = false;
				this.repaint();
			} else if (this.menuCursor == 3) {
				// Entry 3 saves through RecordStorage and goes back to the game.
				new RecordStorage().save();

				this.inPauseMenu = false;
				this.repaint();
			} else if (this.menuCursor == 0) {
				this.inPauseMenu = false;
				this.repaint();
			} else if (MenuCanvas.midlet.form == null) {
				MenuCanvas.midlet.backToGameCommand = new Command("\u8fd4\u56de", Command.BACK, 0);
				MenuCanvas.midlet.form = new Form("\u5e2e\u52a9");
				MenuCanvas.midlet.form.append("\u5173\u952e\u63d0\u793a\uff1a");
				MenuCanvas.midlet.form
						.append("\u73a9\u5bb6\u6bcf\u6b21\u5347\u7ea7\u5c06\u5f97\u5230\u4e00\u70b9\u6280\u80fd\u5c5e\u6027\u7528\u6765\u5b66\u4e60\u6280\u80fd\uff0c\u6bcf\u9879\u6280\u80fd\u6240\u80fd\u4fee\u70bc\u7684\u6700\u9ad8\u7b49\u7ea7\u53d7\u4e3b\u89d2\u7b49\u7ea7\u9650\u5236\uff0c\u6280\u80fd\u7b49\u7ea7\u8d8a\u9ad8\uff0c\u6548\u679c\u8d8a\u663e\u8457\u3002\u4f7f\u7528\u201c\u53ec\u72fc\u201d\u7b49\u6280\u80fd\u65f6\uff0c\u53ec\u5524\u51fa\u7684\u5ba0\u7269\u5c06\u88ab\u4f18\u5148\u653b\u51fb\u3002\u4f7f\u7528\u6280\u80fd\u4f1a\u6d88\u8017\u4e3b\u89d2\u7684\u201c\u6c14\u529b\u201d\uff0c\u201c\u56de\u6c14\u201d\u6280\u80fd\u5c06\u8017\u8d39\u4e00\u5b9a\u6570\u91cf\u7684\u91d1\u94b1\u3002\u4e3b\u89d2\u6218\u6b7b\u4f1a\u635f\u5931\u4e00\u5b9a\u6bd4\u4f8b\u7684\u7ecf\u9a8c\u53ca\u91d1\u94b1\u3002");
				MenuCanvas.midlet.form.append(" ");
				MenuCanvas.midlet.form.append("\u62db\u5f0f\u8be6\u89e3\uff1a");
				MenuCanvas.midlet.form.append("\u706b\u7403\uff1a\u7528\u5185\u529b\u805a\u6210\u4e00\u4e2a\u706b\u7403\uff0c\u5bf9\u5355\u4e2a\u654c\u4eba\u9020\u6210\u6781\u5927\u4f24\u5bb3");
				MenuCanvas.midlet.form.append("\u843d\u661f\uff1a\u5728\u5929\u7a7a\u4e2d\u5f62\u6210\u6d41\u661f\u822c\u7684\u5de8\u77f3\uff0c\u7838\u5411\u5168\u90e8\u654c\u4eba");
				MenuCanvas.midlet.form.append("\u98ce\u6b8b\uff1a\u8017\u8d39\u81ea\u8eab\u7684\u8840\u548c\u6c14\u6765\u5f62\u6210\u4e00\u80a1\u98d3\u98ce\uff0c\u5bf9\u5168\u90e8\u654c\u4eba\u9020\u6210\u8f83\u5927\u4f24\u5bb3");
				MenuCanvas.midlet.form.append("\u53ec\u72fc\uff1a\u53ec\u5524\u7cbe\u7075\u72fc\u6765\u8f85\u52a9\u6218\u6597\uff0c\u751f\u547d\u529b\u8f83\u5f31\u4f46\u653b\u51fb\u529b\u5f88\u5f3a");
				MenuCanvas.midlet.form.append("\u53ec\u718a\uff1a\u53ec\u5524\u7cbe\u7075\u718a\u6765\u8f85\u52a9\u6218\u6597\uff0c\u653b\u51fb\u529b\u5f88\u5f31\u4f46\u751f\u547d\u529b\u8f83\u5f3a\uff0c\u53ef\u4ee5\u7528\u4f5c\u6218\u6597\u4e2d\u7684\u62a4\u76fe");
				MenuCanvas.midlet.form.append("\u53ec\u9f99\uff1a\u53ec\u5524\u795e\u9f99\u6765\u8f85\u52a9\u6218\u6597\uff0c\u53ef\u4ee5\u53cd\u5f39\u654c\u4eba\u90e8\u5206\u653b\u51fb\u5e76\u53cd\u4f24\u654c\u4eba");
				MenuCanvas.midlet.form.append("\u9690\u8eab\uff1a\u5728\u6570\u56de\u5408\u5185\u4e3b\u89d2\u5c06\u4e0d\u53d7\u653b\u51fb\uff0c\u4f46\u4f7f\u7528\u9644\u8eab\u6216\u653b\u51fb\u654c\u4eba\u5219\u4f1a\u5931\u6548");
				MenuCanvas.midlet.form.append("\u9041\u8d70\uff1a\u4ece\u6218\u6597\u4e2d\u76f4\u63a5\u9003\u8d70\uff0c\u6280\u80fd\u7b49\u7ea7\u9ad8\u5219\u9003\u8d70\u6210\u529f\u7387\u5927");
				MenuCanvas.midlet.form.append("\u9644\u8eab\uff1a\u53ec\u5524\u5f71\u5b50\u4e0e\u4e3b\u89d2\u5e76\u80a9\u4f5c\u6218\uff0c\u4f7f\u4e3b\u89d2\u751f\u547d\u529b\u548c\u653b\u51fb\u529b\u6309\u6bd4\u4f8b\u4e0a\u5347");
				MenuCanvas.midlet.form.append("\u56de\u8840\uff1a\u6062\u590d\u4e3b\u89d2\u4e00\u5b9a\u6bd4\u4f8b\u7684\u751f\u547d\u529b");
				MenuCanvas.midlet.form.append("\u56de\u6c14\uff1a\u6062\u590d\u4e3b\u89d2\u4e00\u5b9a\u6bd4\u4f8b\u7684\u6c14\u529b\uff0c\u4f46\u8981\u8017\u8d39\u4e00\u5b9a\u91cf\u7684\u91d1\u94b1");
				MenuCanvas.midlet.form.append("\u653b\u51fb\uff1a\u4f7f\u7528\u666e\u901a\u653b\u51fb\u5bf9\u654c\u5355\u4f53\u9020\u6210\u4f24\u5bb3");

				MenuCanvas.midlet.form.addCommand(MenuCanvas.midlet.backToGameCommand);
				MenuCanvas.midlet.form.setCommandListener(MenuCanvas.midlet);
				MG.showScreen(MenuCanvas.midlet.form);
			}
		} else if (this.inPanel) {
			// Skills tab: learning a level needs a free point, a current level below 10, and
			// either an unlearned skill or a player level at least three times the current skill
			// level. For example, raising a skill from 2 to 3 needs player level 6. Skills 7, 9
			// and 10 stop at level 5.
			if (this.menuCursor == 1 && this.skillPoints > 0
					&& this.skillLevels[this.subCursor] < 10) {
				if (this.skillLevels[this.subCursor] == 0
						|| this.level >= 3 * this.skillLevels[this.subCursor]) {
					if (this.subCursor != 9 && this.subCursor != 10
							&& this.subCursor != 7) {
						skillLevels[this.subCursor]++;
						this.skillPoints--;
					} else if (this.skillLevels[this.subCursor] < 5) {
						this.skillLevels[this.subCursor]++;
						this.skillPoints--;
					}
				}

				this.repaint(0, 0, 128, 96);
			} else if (this.menuCursor == 3 && this.weapons[this.subCursor] != 9) {
				this.equippedWeapon = this.weapons[this.subCursor];
				this.skillBonusPercent = 0;
				this.weaponAttack = 0;
				this.attackBonusPercent = 0;

				// Weapons come in tiers 0-2, 3-5 and 6-8. The first tier adds flat attack and sets
				// lifestealPercent, the second sets skillBonusPercent (a percent added to skill
				// damage), and the third a percent of baseAttack. Bonuses are reset first so only
				// the equipped weapon counts.
				switch (this.equippedWeapon) {
				default:
					break;

				case 0:
					this.weaponAttack = 5;
					this.lifestealPercent = 10;
					break;

				case 1:
					this.weaponAttack = 10;
					this.lifestealPercent = 25;
					break;

				case 2:
					this.weaponAttack = 15;
					this.lifestealPercent = 45;
					break;

				case 3:
					this.skillBonusPercent = 10;
					break;

				case 4:
					this.skillBonusPercent = 20;
					break;

				case 5:
					this.skillBonusPercent = 30;
					break;

				case 6:
					this.attackBonusPercent = 15;
					break;

				case 7:
					this.attackBonusPercent = 25;
					break;

				case 8:
					this.attackBonusPercent = 35;
					break;
				}

				this.menuCursor = 0;
				// attackPower is rebuilt from the new bonuses; for example, baseAttack 12 with
				// weapon 2 gives 12 + 15 + 0 = 27. During a battle the player's battler gets the
				// new value at once.
				this.attackPower = this.baseAttack + this.weaponAttack
						+ this.attackBonusPercent * this.baseAttack / 100;

				if (this.inBattle) {
					this.battlers[0].attack = this.attackPower;
				}

				this.repaint(0, 0, 128, 96);
			}
		} else if (this.inMapMenu) {
			// Map menu: menuCursor is the target area. Travelling costs 100 silver except from
			// area 0. Choosing the current area just closes the menu.
			if (this.areaIndex != this.menuCursor) {
				if (this.areaIndex != 0) {
					if (this.silver >= 100) {
						this.silver -= 100;
						this.enterArea(this.menuCursor);
					} else {
						this.message = "\u94f6\u4e24\u4e0d\u591f";
						this.inMapMenu = false;
						this.repaint();
					}
				} else
					this.enterArea(this.menuCursor);
			} else {
				this.inMapMenu = false;
				this.repaint();
			}
		} else if (this.inSkillMenu) {
			// Cell 11 is the plain attack and can always be chosen; cells 0 to 10 need the skill
			// to be learned. useSkill then checks the qi or silver cost, and if the check fails
			// the menu stays open.
			if (this.menuCursor < 11 && this.skillLevels[this.menuCursor] > 0
					|| this.menuCursor == 11) {
				this.useSkill(this.menuCursor);
			}
		} else if (this.message != null) {
			// Dismissing a message also frees its drawn box.
			this.message = null;

			this.textImage = null;

			this.repaint();
		} else if (this.inDialog) {
			// Dialog kinds 0 and 1 are plain text. Each confirm shows the next line, and the last
			// line closes the dialog and marks its quest done.
			if (this.dialogKind < 2) {
				if (this.dialogLine == this.dialogLines.length - 1) {
					this.inDialog = false;
					this.questDone[this.dialogKind] = true;
					this.textImage = null;
				} else {
					this.dialogLine++;
					this.renderText(this.dialogLines[this.dialogLine], 9);
				}

				this.repaint();
			} else {
				switch (this.dialogKind) {
				default:
					break;

				case 3:
					if (this.dialogLine == 5) {
						this.silver += 10000;
						this.hasTigerSkin = true;
						this.dialogLine++;
						this.renderText(this.dialogLines[this.dialogLine], 9);
					} else if (this.dialogLine == 6 || this.dialogLine == 7) {
						this.inDialog = false;
						this.questDone[this.dialogKind] = true;
						this.textImage = null;

						if (this.dialogLine == 7) {
							this.hasBoatPass = true;
						}
					} else {
						this.dialogLine++;
						this.renderText(this.dialogLines[this.dialogLine], 9);
					}

					this.repaint();
					break;

				case 2:
					if (this.dialogLine == 2) {
						this.questDone[this.dialogKind] = true;
						this.textImage = null;
						this.inDialog = false;
						this.enterArea(5);
					} else {
						this.dialogLine++;
						this.renderText(this.dialogLines[this.dialogLine], 9);
						this.repaint();
					}
					break;

				case 4:
					// Kind 4: choice 0 pays 350 silver to enter the arena (area 6) and resets
					// arenaWins. With too little silver, the dialog is replaced by a message.
					if (this.menuCursor == 0) {
						if (this.silver >= 350) {
							this.silver -= 350;
							this.inDialog = false;
							this.textImage = null;
							this.enterArea(6);
							this.arenaWins = 0;
						} else {
							this.message = "\u94f6\u4e24\u4e0d\u591f";
							this.inDialog = false;
						}
					} else {
						this.inDialog = false;
						this.textImage = null;
					}

					this.repaint();
					break;

				case 5:
					// Kind 5 has four lines: 0 is the greeting, 1 is a menu (0 respec, 1 take the
					// collect quest, 2 leave), 2 is the respec offer and 3 is the quest text.
					switch (this.dialogLine) {
					case 3:
						this.inDialog = false;
						this.textImage = null;
						this.repaint();
						break;

					case 0:
						this.dialogLine += 1;
						this.renderText(this.dialogLines[this.dialogLine], 9);
						this.repaint();
						break;

					case 1:
						if (this.menuCursor == 0) {
							this.dialogLine += 1;
							this.renderText(this.dialogLines[this.dialogLine],
									9);
							this.menuCursor = 0;
						} else if (this.menuCursor == 1) {
							this.hasCollectQuest = true;
							this.dialogLine = 3;
							this.renderText(this.dialogLines[this.dialogLine],
									9);
						} else {
							this.inDialog = false;
							this.textImage = null;
						}

						this.repaint();
						break;

					case 2:
						if (this.menuCursor == 0) {
							if (this.silver >= 10000) {
								this.silver -= 10000;

								// A respec for 10000 silver gives back one point for every learned
								// level; for example, levels 2 and 1 in two skills return 3
								// points.
								for (int k = 0; k < 11; k++) {
									while (this.skillLevels[k] > 0) {
										this.skillLevels[k]--;
										this.skillPoints += 1;
									}
								}

								this.inDialog = false;
								this.textImage = null;
							} else {
								this.message = "\u94f6\u4e24\u4e0d\u591f";
								this.inDialog = false;
							}
						} else {
							this.inDialog = false;
							this.textImage = null;
						}

						this.repaint();
						break;
					}
					break;

				case 6:
					// Kind 6 sells the boat for 600 silver, once. If the player already owns one,
					// only a message is shown.
					if (this.menuCursor == 0) {
						if (this.hasBoat) {
							this.message = "\u4f60\u5df2\u7ecf\u6709\u8239\u4e86";
							this.inDialog = false;
						} else if (this.silver >= 600) {
							this.silver -= 600;
							this.hasBoat = true;
							this.inDialog = false;
							this.message = "\u4e70\u5356\u6210\u529f";
						} else {
							this.message = "\u94f6\u4e24\u4e0d\u591f";
							this.inDialog = false;
						}
					} else {
						this.inDialog = false;
						this.textImage = null;
					}

					this.repaint();
					break;
				}
			}
		} else if (this.battleWon) {
			// Confirms the win screen. In the arena, the 10th win pays 10000 silver and returns to
			// area 3; otherwise the screen returns to the map.
			if (this.areaIndex != 6) {
				this.battleWon = false;
				this.repaint();
			} else {
				this.battleWon = false;

				if (this.arenaWins == 10) {
					this.silver += 10000;
					this.enterArea(3);
				} else {
					this.repaint();
				}
			}
		} else if (this.battleLost) {
			// A defeat refills vigor and qi, takes 20 percent of the experience gained since the
			// current level began and 30 percent of the silver, then returns to area 0. Example at
			// level 2, where the level starts at 125: 225 exp loses 20, and 1000 silver becomes
			// 700.
			this.battleLost = false;
			this.inBattle = false;
			this.vigor = this.maxVigor;
			this.qi = this.maxQi;
			this.exp -= (this.exp - this.expForLevel(this.level)) * 20 / 100;
			this.silver = this.silver * 70 / 100;
			this.enterArea(0);
		}
	}

	/**
	 * Releasing a direction key clears moving, so onStepTick stops once the current tile is
	 * finished.
	 */
	public void keyReleased(int keyCode) {
		int action = this.getGameAction(keyCode);

		if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
			this.moving = false;
		}

	}

	/**
	 * Returns a value from 0 to num - 1, using the absolute value of nextInt and the remainder.
	 * num must be positive.
	 */
	public int randomInt(int num) {
		int i = this.random.nextInt();

		if (i < 0) {
			i = -i;
		}

		return i % num;
	}

	/**
	 * Acts on the tile the player faces (see tileType). Encounter tiles may start a battle, dialog
	 * tiles open a dialog, type 99 is a boat dock, 98 is a treasure and 97 is the final gate. Any
	 * other type starts moveTask, and onStepTick then decides whether the step can be taken.
	 */
	void walkStep() {
		// Encounter: rollEncounter picks 0 to 4 monsters of type tileType - 10. With 0, no battle
		// starts and the player takes the first half-step at once.
		if (this.tileType() > 10 && this.tileType() <= 20) {
			this.startBattle(this.rollEncounter(), this.tileType() - 10);
			if (!this.inBattle) {
				// If moveStep were at frame 2, the increment would reach the next direction's
				// standing value, so it drops back by 2 to frame 1.
				this.moveStep++;

				if (this.moveStep % 3 == 0) {
					this.moveStep -= 2;
				}

				switch (this.moveStep) {
				case 1:
					this.playerX -= this.stepSize;

					// The camera follows only while it is not at the map edge and the player is at
					// most 64 pixels from the view's left side.
					if (this.cameraX > 0) {
						if (this.playerX - this.cameraX <= 64) {
							this.cameraX -= this.stepSize;
						}
					}

					this.repaint();
					break;

				case 4:
					this.playerY += this.stepSize;

					// (mapHeight - 8) * 16 is the lowest camera position that keeps the 8-tile
					// view inside the map. The camera scrolls once the sprite's top is at least 48
					// pixels down the view.
					if (this.cameraY < (this.mapHeight[this.areaIndex] - 8) * 16) {
						if (this.playerY - this.cameraY >= 48) {
							this.cameraY += this.stepSize;
						}
					}

					this.repaint();
					break;

				case 7:
					this.playerY -= this.stepSize;

					if (this.cameraY > 0) {
						if (this.playerY - this.cameraY <= 64) {
							this.cameraY -= this.stepSize;
						}
					}

					this.repaint();
					break;

				default:
					this.repaint();
					break;

				case 10:
					this.playerX += this.stepSize;

					if (this.cameraX < (this.mapWidth[this.areaIndex] - 8) * 16) {
						if (this.playerX - this.cameraX >= 64) {
							this.cameraX += this.stepSize;
						}
					}

					this.repaint();
					break;
				}

				// moving is set so that onStepTick keeps stepping while the key is held. The task
				// ticks every 300 ms.
				this.moving = true;
				this.moveTask = new GameTask(this, 7);
				this.timer.schedule(this.moveTask, 0L, 300L);
			} else {
				// A battle has started: the player moves a full tile onto the encounter tile, and
				// the camera is centred again with the same clamp as resetState.
				switch (this.moveStep / 3) {
				case 0:
					this.playerX -= 16;
					break;

				case 1:
					this.playerY += 16;
					break;

				case 2:
					this.playerY -= 16;
					break;

				case 3:
					this.playerX += 16;
					break;
				}

				if (this.playerX >= 64) {
					if (this.playerX <= this.mapWidth[this.areaIndex] * 16 - 64) {
						this.cameraX = this.playerX - 64;
					} else {
						this.cameraX = this.mapWidth[this.areaIndex] * 16 - 128;
					}
				} else {
					this.cameraX = 0;
				}

				if (this.playerY >= 64) {
					if (this.playerY <= this.mapHeight[this.areaIndex] * 16 - 64) {
						this.cameraY = this.playerY - 64;
					} else {
						this.cameraY = this.mapHeight[this.areaIndex] * 16 - 128;
					}
				} else {
					this.cameraY = 0;
				}
			}
		} else if (this.tileType() > 1 && this.tileType() < 10) {
			// Dialog tile 4 opens only after the first four collect counts reach their targets.
			if (this.tileType() == 4) {
				if (this.collectCounts[0] == 10 && this.collectCounts[1] == 5
						&& this.collectCounts[2] == 10
						&& this.collectCounts[3] == 5) {
					this.startDialog(this.tileType());
				}
			} else {
				this.startDialog(this.tileType());
			}
		} else if (this.tileType() == 99) {
			// The dock opens the map menu only with a boat; otherwise it shows a message.
			if (this.hasBoat) {
				this.inMapMenu = true;
				this.menuCursor = 0;
			} else {
				this.message = "\u8bf7\u53bb\u627e\u8239\u5de5\u4e70\u8239";
			}

			this.repaint();
		} else if (this.tileType() == 98) {
			// Treasure in area a: i is a random multiple of 100 from 0 to (2a + 3) * 100, and the
			// gain is i * (2a + 4). In area 3, a roll of 4 gives i = 400 and 4000 silver. A roll
			// of 0 shows a nothing-found message instead.
			int i = this.randomInt(2 * this.areaIndex + 4) * 100;
			this.silver = this.silver + i * (2 * this.areaIndex + 4);
			this.message = i > 0 ? "\u83b7\u5f97" + this.toText(i * (2 * this.areaIndex + 4))
					+ "\u4e24\u94f6\u5b50" : "\u4e00\u65e0\u6240\u83b7";

			// The treasure tile is overwritten with the value of the tile under the player's feet,
			// so it can be taken only once.
			switch (this.moveStep / 3) {
			case 0:
				if (this.playerX != 0) {
					this.mapTiles[(this.playerY + 31) / 16
							* this.mapWidth[this.areaIndex] + this.playerX / 16
							- 1] = this.mapTiles[(this.playerY + 31) / 16
							* this.mapWidth[this.areaIndex] + this.playerX / 16];
				}
				break;

			case 1:
				if (this.playerY < this.mapHeight[this.areaIndex] * 16 - 32) {
					this.mapTiles[((this.playerY + 31) / 16 + 1)
							* this.mapWidth[this.areaIndex] + this.playerX / 16] = this.mapTiles[(this.playerY + 31)
							/ 16 * this.mapWidth[this.areaIndex] + this.playerX / 16];
				}
				break;

			case 2:
				if (this.playerY != 0) {
					this.mapTiles[((this.playerY + 31) / 16 - 1)
							* this.mapWidth[this.areaIndex] + this.playerX / 16] = this.mapTiles[(this.playerY + 31)
							/ 16 * this.mapWidth[this.areaIndex] + this.playerX / 16];
				}
				break;

			case 3:
				if (this.playerX != this.mapWidth[this.areaIndex] * 16 - 16) {
					this.mapTiles[(this.playerY + 31) / 16
							* this.mapWidth[this.areaIndex] + this.playerX / 16
							+ 1] = this.mapTiles[(this.playerY + 31) / 16
							* this.mapWidth[this.areaIndex] + this.playerX / 16];
				}
				break;
			}

			this.repaint();
		} else if (this.tileType() == 97) {
			// Tile 97 starts the single type-15 battle when every collect target is met and the
			// boat pass is held; otherwise it opens the map menu.
			if (this.collectCounts[0] == 10 && this.collectCounts[1] == 5
					&& this.collectCounts[2] == 10
					&& this.collectCounts[3] == 5
					&& this.collectCounts[4] == 20 && this.hasBoatPass) {
				this.startBattle(1, 15);
			} else {
				this.inMapMenu = true;
				this.menuCursor = 0;
				this.repaint();
			}
		} else {
			// Other types, including blocked ones and 0, start the ticker, and onStepTick stops it
			// at once if the step is not allowed.
			this.moving = true;
			this.moveTask = new GameTask(this, 7);
			this.timer.schedule(this.moveTask, 0L, 300L);
		}
	}

	/**
	 * Opens the dialog for tile types 2 to 8. dialogKind is tileType - 2, which also indexes
	 * questDone, and menuCursor starts on the first choice.
	 */
	public void startDialog(int tileType) {
		this.menuCursor = 0;
		this.dialogLines = null;
		this.inDialog = true;
		this.dialogKind = tileType - 2;

		switch (tileType) {
		default:
			break;

		case 2:
			this.dialogLines = new String[5];
			this.dialogLines[0] = "\u666f\u9e3f\uff1a\u5b69\u513f\u6b64\u53bb\u4e0d\u77e5\u4f55\u65f6\u624d\u80fd\u56de\uff0c\u6bcd\u4eb2\u8981\u597d\u597d\u4fdd\u91cd\u8eab\u4f53\uff0e";
			this.dialogLines[1] = "\u6bcd\u4eb2\uff1a\u6211\u513f\u4e00\u8def\u4e0a\u8981\u591a\u52a0\u5c0f\u5fc3";
			this.dialogLines[2] = "\u666f\u9e3f\uff1a\u5b69\u513f\u8bb0\u4f4f\u4e86\uff0e";
			this.dialogLines[3] = "\u6bcd\u4eb2\uff1a\uff0e\uff0e\uff0e\uff0e\uff0e\uff0e\uff08\u545c\u54bd\uff09";
			this.dialogLines[4] = "\u6bcd\u4eb2\uff1a\u5927\u4e8b\u4e3a\u91cd\uff0c\u4e0d\u7528\u6302\u5ff5\u6211\uff0e";
			break;

		case 3:
			this.dialogLines = new String[1];
			this.dialogLines[0] = "\u7531\u4e8e\u6700\u8fd1\u5c71\u8d3c\u6a2a\u884c\uff0c\u671d\u5ef7\u60ac\u8d4f\u7f09\u62ff\uff0c\u6293\u4f4f\u5c71\u8d3c\u5934\u9886\u5c06\u6709\u91cd\u91d1\u5956\u8d4f\u3002";
			break;

		case 4:
			this.dialogLines = new String[3];
			this.dialogLines[0] = "\u957f\u987b\u4ed9\u4eba\uff1a\u4f60\u4ece\u5f88\u8fdc\u7684\u5730\u65b9\u6765\u7684\uff0c\u662f\u4e3a\u4e86\u627e\u5f90\u627f\u5fd7\u4e0e\u9a86\u627f\u5fd7\u4e8c\u4eba\u5427\uff01";
			this.dialogLines[1] = "\u666f\u9e3f\uff1a\u662f\uff0c\u6c42\u4ed9\u4eba\u6307\u70b9\u3002";
			this.dialogLines[2] = "\u957f\u987b\u4ed9\u4eba\uff1a\u597d\uff0c\u968f\u6211\u6765";
			break;

		case 5:
			this.dialogLines = new String[8];
			this.dialogLines[0] = "\u5f90\u627f\u5fd7\uff1a\u73b0\u5728\u6709\u4e00\u4ef6\u5f88\u91cd\u8981\u7684\u4e8b\u9700\u8981\u4f60\u7684\u5e2e\u5fd9\u3002";
			this.dialogLines[1] = "\u666f\u9e3f\uff1a\u5c06\u519b\u8bf7\u8bf4\uff01";
			this.dialogLines[2] = "\u5f90\u627f\u5fd7\uff1a\u9a6c\u4e0a\u5c31\u5230\u51ac\u5b63\uff0c\u5c06\u58eb\u4eec\u9700\u8981100\u4ef6\u53bb\u5bd2\u4e4b\u7269\u3002";
			this.dialogLines[3] = "\u666f\u9e3f\uff1a\u8fd9\u4e2a\u597d\u529e\uff0c\u6211\u6765\u7684\u8def\u4e0a\u7ecf\u8fc7\u4e00\u4e2a\u8352\u5c9b\uff0c\u4e0a\u9762\u91ce\u517d\u4f17\u591a\uff0c\u627e\u70b9\u76ae\u6bdb\u8fd8\u4e0d\u5bb9\u6613\u3002";
			this.dialogLines[4] = "\u5f90\u627f\u5fd7\uff1a\u8fd9\u6837\u4fbf\u597d\uff0c\u90a3\u5c31\u6258\u4ed8\u4e0e\u4f60\u4e86\uff0c\u8fd9\u4e9b\u94f6\u4e24\u4f60\u5e26\u4e0a\u3002";
			this.dialogLines[5] = "\u83b7\u5f97\u94f6\u4e2410000";
			this.dialogLines[6] = "\u5f90\u627f\u5fd7\uff1a\u65e9\u53bb\u65e9\u56de\u3002";
			this.dialogLines[7] = "\u5f90\u627f\u5fd7\uff1a\u592a\u597d\u4e86\uff0c\u6709\u4e86\u8fd9\u4e9b\u864e\u76ae\uff0c\u6574\u4e2a\u51ac\u5929\u90fd\u4e0d\u6015\u4e86\uff0c\u8fc7\u4e86\u8fd9\u4e2a\u51ac\u5929\u5c31\u662f\u6211\u4eec\u8ba8\u4f10\u6b66\u540e\uff0c\u590d\u6211\u6cb3\u5c71\u4e4b\u65f6\uff01";
			break;

		case 6:
			this.dialogLines = new String[1];
			this.dialogLines[0] = "\u4f60\u5e0c\u671b\u53c2\u52a0\u8fd9\u4e2a\u52c7\u58eb\u7684\u7ade\u6280\u5417?\u9700\u8981\u6536\u53d6350\u4e24\u7ade\u6280\u8d39\u7528,\u7ade\u6280\u5fc5\u987b\u662f\u6740\u6b7b\u6240\u6709\u91ce\u517d\u624d\u4f1a\u505c\u6b62\u3002    \u53c2\u52a0  \u53d6\u6d88";
			break;

		case 7:
			this.dialogLines = new String[4];
			this.dialogLines[0] = "\u6700\u8fd1\u8001\u89c9\u5f97\u8eab\u4f53\u4e0d\u597d\uff0c\u672c\u60f3\u81ea\u5df1\u53bb\u6536\u96c6\u4e9b\u836f\u5f15\uff0c\u53ef\u662f\u529b\u4e0d\u4ece\u5fc3\u4e86\uff0c\u5e0c\u671b\u4f60\u53ef\u4ee5\u5e2e\u52a9\u6211\uff0c\u6211\u5c06\u4f1a\u7ed9\u4f60\u4e00\u4f1a\u62a5\u916c";
			this.dialogLines[1] = "\u3000\u3000\u5206\u914d\u6280\u80fd\u3000\u3000\u3000\u3000\u3000\u4efb\u52a1\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u9000\u51fa";
			this.dialogLines[2] = "\u91cd\u65b0\u5206\u914d\u6280\u80fd\u70b9\u9700\u8981\uff11\uff10\uff10\uff10\uff10\u4e24\uff0c\u4ea4\u7eb3\u8d39\u7528\u540e\u4f60\u53ef\u4ee5\u5c06\u6240\u6709\u6280\u80fd\u70b9\u91cd\u65b0\u5206\u914d\u3000\u3000\u73b0\u5728\u5c31\u5206\u3000\u4ee5\u540e\u518d\u8bf4";
			this.dialogLines[3] = "\u5728\u8352\u5c9b\u6536\u96c6\uff11\uff10\u68f5\u9e64\u7075\u8349\uff0c\uff15\u9897\u72fc\u7259\uff0c\u5728\u5973\u513f\u56fd\u6536\u96c6\uff11\uff10\u68f5\u7c73\u4e91\u9999\uff0c\u5728\u84ec\u83b1\u6536\u96c6\uff15\u4e2a\u96ea\u5ca9";
			break;

		case 8:
			this.dialogLines = new String[1];
			this.dialogLines[0] = "\u5728\u4eac\u57ce\u4f60\u627e\u4e0d\u5230\u6bd4\u6211\u8fd9\u513f\u66f4\u597d\u7684\u8239\u4e86\uff01\u8239\u53ea\u4ef7\u683c\u662f600\u4e24\uff0c\u4f60\u8d76\u7d27\u4e70\u5427\uff01       \u8d2d\u4e70 \u79bb\u5f00   ";
			break;
		}

		if (!this.questDone[tileType - 2]) {
			this.dialogLine = 0;
		} else {
			if (tileType < 5) {
				this.dialogLine = this.dialogLines.length - 1;
			} else if (tileType == 5) {
				if (this.collectCounts[4] == 20) {
					this.dialogLine = 7;
				} else {
					this.dialogLine = 6;
				}
			} else {
				this.dialogLine = 0;
			}
		}

		this.renderText(this.dialogLines[this.dialogLine], 9);

		this.repaint();
	}

	/**
	 * Draws text into a new textImage box with col characters per line, 12 pixels per character
	 * and 15 pixels per line. For example, 20 characters with col 9 give a 111x48 box with lines
	 * of 9, 9 and 2 characters.
	 */
	public void renderText(String text, int col) {
		this.textImage = null;
		this.textImage = Image.createImage(col * 12 + 3, (text.length() - 1)
				/ col * 15 + 3 + 15);
		this.drawGraphics = this.textImage.getGraphics();
		this.drawGraphics.setFont(SplashCanvas.font);
		this.drawGraphics.setColor(153, 117, 26);
		this.drawGraphics.fillRect(0, 0, col * 12 + 3, (text.length() - 1)
				/ col * 15 + 3 + 15);
		this.drawGraphics.setColor(255, 255, 255);
		this.drawGraphics.drawRect(0, 0, col * 12 + 2, (text.length() - 1)
				/ col * 15 + 2 + 15);

		// The last pass draws the remainder. When the length is a multiple of col, that remainder
		// is an empty string.
		for (int i = 0; i < text.length() / col + 1; i++) {
			if (i == text.length() / col) {
				this.drawGraphics.drawString(text.substring(i * col), 2, 2 + i * 15, 0);
			} else {
				this.drawGraphics.drawString(
						text.substring(i * col, i * col + col), 2,
						2 + i * 15, 0);
			}
		}

		this.drawGraphics = null;
	}

	/**
	 * Monster count for an encounter: 0 with 40 percent, 1 with 20, 2 with 20, 3 with 15 and 4
	 * with 5 percent.
	 */
	int rollEncounter() {
		int i = this.randomInt(1000);

		if (i < 400) {
			return 0;
		}

		if (i < 600) {
			return 1;
		}

		if (i < 800) {
			return 2;
		}

		if (i < 950) {
			return 3;
		}

		return 4;
	}

	/**
	 * Type (value / 100) of the tile the player faces, one tile beside the row of the sprite's
	 * feet, (playerY + 31) / 16. It returns 0 when that tile would be past the map edge, and
	 * walking then stops. For example, playerX 64 and playerY 32 facing left reads row 3, column
	 * 3.
	 */
	int tileType() {
		int tileId = 0;

		switch (this.moveStep / 3) {
		case 0:
			if (this.playerX != 0)
				tileId = this.mapTiles[(this.playerY + 31) / 16
						* this.mapWidth[this.areaIndex] + this.playerX / 16 - 1] / 100;
			break;

		case 1:
			if (this.playerY < this.mapHeight[this.areaIndex] * 16 - 32)
				tileId = this.mapTiles[((this.playerY + 31) / 16 + 1)
						* this.mapWidth[this.areaIndex] + this.playerX / 16] / 100;
			break;

		case 2:
			if (this.playerY != 0)
				tileId = this.mapTiles[((this.playerY + 31) / 16 - 1)
						* this.mapWidth[this.areaIndex] + this.playerX / 16] / 100;
			break;

		case 3:
			if (this.playerX != this.mapWidth[this.areaIndex] * 16 - 16)
				tileId = this.mapTiles[(this.playerY + 31) / 16
						* this.mapWidth[this.areaIndex] + this.playerX / 16 + 1] / 100;
			break;
		}

		return tileId;
	}

	/**
	 * Builds tileImages for areaIndex by cutting 16x16 cells from the top row of a sheet. Every
	 * area gets cells 0 to 15 of screen1.png, and then its own cells go into slots 16 and up: from
	 * screen1.png for areas 0 to 2 and from screen2.png for areas 3 to 6. The sprite, effect and
	 * battle sheets load once and are kept. An IOException skips the rest without notice.
	 */
	public static void loadImages() {
		try {
			tileImages = null;

			// Areas 0 to 2 take cells 16 to 28, 29 to 32 and 33 to 46 of screen1.png, matching
			// tileFrameOffset values 16, 29 and 33.
			if (areaIndex < 3) {
				screenImage = Image.createImage("/screen1.png");

				switch (areaIndex) {
				case 0:
					tileImages = new Image[29];

					for (int i = 0; i < 13; i++) {
						// Each cell is copied by drawing the whole sheet into a 16x16 image,
						// shifted left by the cell's column times 16, so only that cell falls
						// inside.
						tileImages[i + 16] = Image.createImage(16, 16);
						drawGraphics = tileImages[i + 16].getGraphics();
						drawGraphics.drawImage(screenImage,
								-(i + 16) * 16, 0, 0);
						drawGraphics = null;
					}

					break;

				case 1:
					tileImages = new Image[20];

					for (int i = 0; i < 4; i++) {
						tileImages[i + 16] = Image.createImage(16, 16);
						drawGraphics = tileImages[i + 16].getGraphics();
						drawGraphics.drawImage(screenImage,
								-(i + 29) * 16, 0, 0);
						drawGraphics = null;
					}
					break;

				case 2:
					tileImages = new Image[30];

					for (int i = 0; i < 14; i++) {
						tileImages[i + 16] = Image.createImage(16, 16);
						drawGraphics = tileImages[i + 16].getGraphics();
						drawGraphics.drawImage(screenImage,
								-(i + 33) * 16, 0, 0);
						drawGraphics = null;
					}

					break;
				}

				for (int i = 0; i < 16; i++) {
					tileImages[i] = Image.createImage(16, 16);
					drawGraphics = tileImages[i].getGraphics();
					drawGraphics.drawImage(screenImage, -i * 16, 0, 0);
					drawGraphics = null;
				}

				screenImage = null;
			} else {
				switch (areaIndex) {
				case 3:
					tileImages = new Image[37];
					break;
				case 4:
					tileImages = new Image[25];
					break;
				case 5:
					tileImages = new Image[22];
					break;
				case 6:
					tileImages = new Image[19];
					break;
				}

				screenImage = Image.createImage("/screen1.png");

				for (int i = 0; i < 16; i++) {
					tileImages[i] = Image.createImage(16, 16);
					drawGraphics = tileImages[i].getGraphics();
					drawGraphics.drawImage(screenImage, -i * 16, 0, 0);
					drawGraphics = null;
				}

				screenImage = null;
				screenImage = Image.createImage("/screen2.png");

				// (i + offset) % 47 turns the offsets 47, 68, 77 and 83 into screen2.png columns
				// 0, 21, 30 and 36, so image index 47 is screen2's first cell.
				switch (areaIndex) {
				case 3:
					for (int i = 0; i < 21; i++) {
						tileImages[i + 16] = Image.createImage(16, 16);
						drawGraphics = tileImages[i + 16].getGraphics();
						drawGraphics.drawImage(screenImage,
								-((i + 47) % 47) * 16, 0, 0);
						drawGraphics = null;
					}
					break;
				case 4:
					for (int i = 0; i < 9; i++) {
						tileImages[i + 16] = Image.createImage(16, 16);
						drawGraphics = tileImages[i + 16].getGraphics();
						drawGraphics.drawImage(screenImage,
								-((i + 68) % 47) * 16, 0, 0);
						drawGraphics = null;
					}
					break;
				case 5:
					for (int i = 0; i < 6; i++) {
						tileImages[i + 16] = Image.createImage(16, 16);
						drawGraphics = tileImages[i + 16].getGraphics();
						drawGraphics.drawImage(screenImage,
								-((i + 77) % 47) * 16, 0, 0);
						drawGraphics = null;
					}
					break;
				case 6:
					for (int i = 0; i < 3; i++) {
						tileImages[i + 16] = Image.createImage(16, 16);
						drawGraphics = tileImages[i + 16].getGraphics();
						drawGraphics.drawImage(screenImage,
								-((i + 83) % 47) * 16, 0, 0);
						drawGraphics = null;
					}
					break;
				}

				screenImage = null;
			}

			if (propImage == null) {
				propImage = Image.createImage("/sp.png");
			}

			if (effectImages == null) {
				effectImages = new Image[6];

				for (int i = 0; i < 6; i++) {
					effectImages[i] = Image.createImage("/spic/"
							+ String.valueOf(i) + ".png");
				}
			}

			if (playerSprite == null) {
				playerSprite = Image.createImage("/poc.png");
			}

			if (battleImage == null) {
				battleImage = Image.createImage("/an.png");
			}
		} catch (IOException exception) {
		}
	}

	/**
	 * Total experience needed to reach a level: 25 times the sum of the squares from 1 to that
	 * level. Levels 1, 2 and 3 need 25, 125 and 350.
	 */
	int expForLevel(int level) {
		return level * (level + 1) * (2 * level + 1) * 25 / 6;
	}

	/**
	 * Creates the tone player and the SoundManager if they are missing, then loads sound 0 to play
	 * once at volume 5. This must run before playTone or the pause menu's sound toggle is used.
	 */
	public void initSound() {
		if (soundPlayer == null) {
			soundPlayer = new Sound(0, 1L);
		}

		soundPlayer.setGain(255);

		if (this.sound == null) {
			this.sound = new SoundManager("/res/", 1);
		}

		this.sound.loadSound(0, SoundManager.TYPE_ONCE);
		this.sound.setVolume(5);
	}

	/**
	 * Plays one tone when sound is on. note and time go to Nokia's Sound.init as frequency and
	 * duration.
	 */
	public static void playTone(int note, long time) {
		if (soundOn) {
			soundPlayer.init(note, time);
			soundPlayer.play(1);
		}
	}

	/**
	 * Loads the new area's map and sprites at once, then starts loadingTask at 200 ms and sets
	 * loading. paint then shows the loading screen and places the player at the area's spawn on
	 * step 8.
	 */
	public void enterArea(int areaId) {
		this.inMapMenu = false;
		this.areaIndex = areaId;
		this.mapStream = this.getClass().getResourceAsStream(
				"/Screen" + this.toText(this.areaIndex) + ".txt");
		this.loadMap(this.mapStream);

		// Area 6 has no sprite file, and propCount[6] being 0 keeps paint from drawing any.
		if (this.areaIndex != 6) {
			this.mapStream = this.getClass().getResourceAsStream(
					"/sp" + this.toText(this.areaIndex) + ".txt");
			this.loadProps(this.mapStream);
		}

		this.loadingTask = null;
		this.loadingTask = new GameTask(this, 13);
		this.timer.schedule(this.loadingTask, 0L, 200L);
		this.loading = true;
	}

	/**
	 * moveTask must be running when this is called.
	 */
	void stopMoveTask() {
		this.moveTask.cancel();
		this.moveTask = null;
	}

	void stopSkillTask() {
		this.skillTask.cancel();

		// TimerTask.cancel returns false once the task is already cancelled, so the loop ends
		// after one more call.
		do
			;
		while (this.skillTask.cancel());

		this.skillTask = null;
	}

	/**
	 * Advances the walk by one half-step per call and cancels moveTask when the walk ends. In the
	 * middle of a step (frame 1) it finishes the tile and stops if the key was released. At a tile
	 * boundary (frame 0 or 2) it checks the faced tile as walkStep does.
	 */
	void onStepTick() {
		if (this.moveStep % 3 != 2 && this.moveStep % 3 != 0) {
			this.moveStep++;

			switch (this.moveStep) {
			case 1:
				this.playerX -= this.stepSize;

				if (this.cameraX > 0) {
					if (this.playerX - this.cameraX <= 64) {
						this.cameraX -= this.stepSize;
					}
				}

				this.repaint();
				break;

			case 2:
				this.playerX -= this.stepSize;

				if (this.cameraX > 0) {
					if (this.playerX - this.cameraX <= 64) {
						this.cameraX -= this.stepSize;
					}
				}

				this.repaint();

				if (!this.moving)
					this.stopMoveTask();
				break;

			case 4:
				this.playerY += this.stepSize;

				if (this.cameraY < (this.mapHeight[this.areaIndex] - 8) * 16) {
					if (this.playerY - this.cameraY >= 48) {
						this.cameraY += this.stepSize;
					}
				}

				this.repaint();
				break;

			case 5:
				this.playerY += this.stepSize;

				if (this.cameraY < (this.mapHeight[this.areaIndex] - 8) * 16) {
					if (this.playerY - this.cameraY >= 48) {
						this.cameraY += this.stepSize;
					}
				}

				this.repaint();

				if (!this.moving)
					this.stopMoveTask();
				break;

			case 7:
				this.playerY -= this.stepSize;

				if (this.cameraY > 0) {
					if (this.playerY - this.cameraY <= 64) {
						this.cameraY -= this.stepSize;
					}
				}

				this.repaint();
				break;

			case 8:
				this.playerY -= this.stepSize;

				if (this.cameraY > 0) {
					if (this.playerY - this.cameraY <= 64) {
						this.cameraY -= this.stepSize;
					}
				}

				this.repaint();

				if (!this.moving)
					this.stopMoveTask();
				break;

			default:
				this.repaint();
				break;

			case 10:
				this.playerX += this.stepSize;

				if (this.cameraX < (this.mapWidth[this.areaIndex] - 8) * 16) {
					if (this.playerX - this.cameraX >= 64) {
						this.cameraX += this.stepSize;
					}
				}

				this.repaint();
				break;

			case 11:
				this.playerX += this.stepSize;

				if (this.cameraX < (this.mapWidth[this.areaIndex] - 8) * 16) {
					if (this.playerX - this.cameraX >= 64) {
						this.cameraX += this.stepSize;
					}
				}

				this.repaint();

				if (!this.moving) {
					this.stopMoveTask();
				}
				break;
			}
		} else if (this.tileType() > 1 && this.tileType() < 10) {
			if (this.tileType() == 4) {
				if (this.collectCounts[0] == 10 && this.collectCounts[1] == 5
						&& this.collectCounts[2] == 10
						&& this.collectCounts[3] == 5) {
					this.startDialog(this.tileType());
				}
			} else {
				this.startDialog(this.tileType());
			}

			this.stopMoveTask();
			// moveStep / 3 * 3 puts the sprite on the standing frame of the same direction; for
			// example, 11 becomes 9.
			this.moveStep = this.moveStep / 3 * 3;
			this.repaint();
		} else if (this.tileType() == 99) {
			if (this.hasBoat) {
				this.menuCursor = 0;
				this.inMapMenu = true;
			} else {
				this.message = "\u8bf7\u53bb\u627e\u8239\u5de5\u4e70\u8239";
			}

			this.stopMoveTask();
			this.moveStep = this.moveStep / 3 * 3;
			this.repaint();
		} else if (this.tileType() == 97) {
			// The gate ends the walk before starting the final battle or opening the map menu.
			this.stopMoveTask();

			if (this.collectCounts[0] == 10 && this.collectCounts[1] == 5
					&& this.collectCounts[2] == 10
					&& this.collectCounts[3] == 5
					&& this.collectCounts[4] == 20 && this.hasBoatPass) {
				this.startBattle(1, 15);
			} else {
				this.inMapMenu = true;
				this.menuCursor = 0;
				this.moveStep = this.moveStep / 3 * 3;
				this.repaint();
			}
		} else if (this.tileType() == 98) {
			// The treasure is handled as in walkStep, and the walk ends on it.
			this.stopMoveTask();
			int i = this.randomInt(2 * this.areaIndex + 4) * 100;
			this.silver = this.silver + i * (2 * this.areaIndex + 4);
			this.message = i > 0 ? "\u83b7\u5f97" + this.toText(i * (2 * this.areaIndex + 4))
					+ "\u4e24\u94f6\u5b50" : "\u4e00\u65e0\u6240\u83b7";

			switch (this.moveStep / 3) {
			case 0:
				if (this.playerX != 0) {
					this.mapTiles[(this.playerY + 31) / 16
							* this.mapWidth[this.areaIndex] + this.playerX / 16
							- 1] = this.mapTiles[(this.playerY + 31) / 16
							* this.mapWidth[this.areaIndex] + this.playerX / 16];
				}
				break;
			case 1:
				if (this.playerY < this.mapHeight[this.areaIndex] * 16 - 32) {
					this.mapTiles[((this.playerY + 31) / 16 + 1)
							* this.mapWidth[this.areaIndex] + this.playerX / 16] = this.mapTiles[(this.playerY + 31)
							/ 16 * this.mapWidth[this.areaIndex] + this.playerX / 16];
				}
				break;
			case 2:
				if (this.playerY != 0) {
					this.mapTiles[((this.playerY + 31) / 16 - 1)
							* this.mapWidth[this.areaIndex] + this.playerX / 16] = this.mapTiles[(this.playerY + 31)
							/ 16 * this.mapWidth[this.areaIndex] + this.playerX / 16];
				}
				break;
			case 3:
				if (this.playerX != this.mapWidth[this.areaIndex] * 16 - 16) {
					this.mapTiles[(this.playerY + 31) / 16
							* this.mapWidth[this.areaIndex] + this.playerX / 16
							+ 1] = this.mapTiles[(this.playerY + 31) / 16
							* this.mapWidth[this.areaIndex] + this.playerX / 16];
				}
				break;
			}

			this.repaint();
		} else if (this.tileType() > 10 && this.tileType() < 21) {
			// Encounter tiles: with no battle the walk continues to the next half-step. A battle
			// stops moveTask where the player stands.
			this.startBattle(this.rollEncounter(), this.tileType() - 10);
			if (!this.inBattle) {
				this.moveStep++;

				if (this.moveStep % 3 == 0) {
					this.moveStep -= 2;
				}

				switch (this.moveStep) {
				case 1:
					this.playerX -= this.stepSize;

					if (this.cameraX > 0) {
						if (this.playerX - this.cameraX <= 64) {
							this.cameraX -= this.stepSize;
						}
					}

					this.repaint();
					break;
				case 4:
					this.playerY += this.stepSize;

					if (this.cameraY < (this.mapHeight[this.areaIndex] - 8) * 16) {
						if (this.playerY - this.cameraY >= 48) {
							this.cameraY += this.stepSize;
						}
					}

					this.repaint();
					break;
				case 7:
					this.playerY -= this.stepSize;

					if (this.cameraY > 0) {
						if (this.playerY - this.cameraY <= 64) {
							this.cameraY -= this.stepSize;
						}
					}

					this.repaint();
					break;
				case 10:
					this.playerX += this.stepSize;

					if (this.cameraX < (this.mapWidth[this.areaIndex] - 8) * 16) {
						if (this.playerX - this.cameraX >= 64) {
							this.cameraX += this.stepSize;
						}
					}

					this.repaint();
					break;
				default:
					this.repaint();
					break;
				}
			} else {
				this.stopMoveTask();
			}
		} else if (this.tileType() == 1) {
			// A walkable tile: frame 2 moves to frame 1 of the same direction and takes the first
			// half of the next tile; for example, 5 + 1 = 6, minus 2 gives 4.
			this.moveStep++;

			if (this.moveStep % 3 == 0) {
				this.moveStep -= 2;
			}

			switch (this.moveStep) {
			case 1:
				this.playerX -= this.stepSize;

				if (this.cameraX > 0) {
					if (this.playerX - this.cameraX <= 64) {
						this.cameraX -= this.stepSize;
					}
				}

				this.repaint();
				break;
			case 4:
				this.playerY += this.stepSize;

				if (this.cameraY < (this.mapHeight[this.areaIndex] - 8) * 16) {
					if (this.playerY - this.cameraY >= 48) {
						this.cameraY += this.stepSize;
					}
				}

				this.repaint();
				break;
			case 7:
				this.playerY -= this.stepSize;

				if (this.cameraY > 0) {
					if (this.playerY - this.cameraY <= 64) {
						this.cameraY -= this.stepSize;
					}
				}

				this.repaint();
				break;
			case 10:
				this.playerX += this.stepSize;

				if (this.cameraX < (this.mapWidth[this.areaIndex] - 8) * 16) {
					if (this.playerX - this.cameraX >= 64) {
						this.cameraX += this.stepSize;
					}
				}

				this.repaint();
				break;
			default:
				this.repaint();
				break;
			}
		} else {
			// Any other type, including 0 at the map edge, ends the walk on the standing frame.
			this.moveTask.cancel();
			this.moveTask = null;
			this.moveStep = this.moveStep / 3 * 3;
			this.repaint();
		}
	}

	/**
	 * Carries out skill skillId for the player in battle. Ids 0 to 10 are learned skills and 11 is
	 * the plain attack from the skill menu; the skill menu never passes 12, 21 or 22. Each learned
	 * skill checks and pays a qi cost (silver for skill 10) that grows with its level L, and if
	 * the cost is not met nothing happens. Animated skills create skillTask, which is scheduled at
	 * the end; summons and buffs take effect at once and set battlePhase to 4.
	 */
	public void useSkill(int skillId) {
		this.skillTask = null;

		switch (skillId) {
		case 0:
			// Costs 10L qi; for example, level 3 costs 30. Using it ends the skill-6 buff and puts
			// the player back on the normal frame 130.
			if (this.qi >= 10 * this.skillLevels[0]) {
				this.skillTask = new GameTask(this, 4);
				this.qi -= 10 * this.skillLevels[0];
				this.inSkillMenu = false;

				if (this.hasBuff) {
					this.hasBuff = !this.hasBuff;
					this.battlers[0].frame = 130;
				}
			}
			break;

		case 1:
			// Costs 10L qi. Its damage formula and rewards are applied in paint at steps 5 and 6
			// of the task.
			if (this.qi >= 10 * this.skillLevels[1]) {
				this.skillTask = new GameTask(this, 5);
				this.qi -= 10 * this.skillLevels[1];
				this.inSkillMenu = false;

				if (this.hasBuff) {
					this.hasBuff = !this.hasBuff;
					this.battlers[0].frame = 130;
				}
			}
			break;

		case 2:
			// Costs 20L qi and 4L percent of maxVigor from vigor; for example, L 3 with maxVigor
			// 100 costs 60 qi and 12 vigor. The player's battler hp is updated to the new vigor.
			if (this.qi >= 20 * this.skillLevels[2]
					&& this.vigor >= 4 * this.skillLevels[2] * this.maxVigor
							/ 100) {
				this.skillTask = new GameTask(this, 6);
				this.qi -= 20 * this.skillLevels[2];
				this.vigor -= 4 * this.skillLevels[2] * this.maxVigor / 100;
				this.battlers[0].hp = this.vigor;
				this.inSkillMenu = false;

				if (this.hasBuff) {
					this.hasBuff = !this.hasBuff;
					this.battlers[0].frame = 130;
				}
			}
			break;

		case 4:
			if (this.qi >= 30 * this.skillLevels[4]) {
				// Summons into slot 2 at (16,32) a battler with values 20L² + 60 and L² + 7, for
				// example 140 and 11 at L 2. The first value is the maximum that paint's slot-2
				// health bar divides by. Casting again replaces the summon in that slot.
				this.battlers[2] = new Creature(20 * this.skillLevels[4]
						* this.skillLevels[4] + 60, this.skillLevels[4]
						* this.skillLevels[4] + 7);
				this.battlers[2].frame = 100;
				this.battlers[2].x = 16;
				this.battlers[2].y = 32;
				this.qi -= 30 * this.skillLevels[4];
				this.inSkillMenu = false;
				this.battlePhase = 4;
				this.repaint();
			}
			break;

		case 3:
			if (this.qi >= 20 * this.skillLevels[3]) {
				// Slot 1 at (16,80) gets 8L² + 40 and 4L² + 10, for example 72 and 26 at L 2.
				// paint draws this slot with 32x16 frames.
				this.battlers[1] = new Creature(8 * this.skillLevels[3]
						* this.skillLevels[3] + 40, 4 * this.skillLevels[3]
						* this.skillLevels[3] + 10);
				this.battlers[1].frame = 120;
				this.battlers[1].x = 16;
				this.battlers[1].y = 80;
				this.qi -= 20 * this.skillLevels[3];
				this.inSkillMenu = false;
				this.battlePhase = 4;
				this.repaint();
			}
			break;

		case 5:
			if (this.qi >= 30 * this.skillLevels[5]) {
				// Slot 3 at (16,0) gets 10L² + 40 and 0, and costs 30L qi.
				this.battlers[3] = new Creature(10 * this.skillLevels[5]
						* this.skillLevels[5] + 40, 0);
				this.battlers[3].frame = 110;
				this.battlers[3].x = 16;
				this.battlers[3].y = 0;
				this.qi -= 30 * this.skillLevels[5];
				this.inSkillMenu = false;
				this.battlePhase = 4;
				this.repaint();
			}
			break;

		case 6:
			// Costs 5L qi, sets hasBuff and frame 140, and first cancels an active skill-8 boost.
			if (this.qi >= 5 * this.skillLevels[6]) {
				this.battlers[0].frame = 140;

				if (this.shieldActive) {
					this.shieldActive = !this.shieldActive;
					this.maxVigor = this.level * this.level + 10 * this.level
							+ 60;
					// Undoes skill 8's vigor boost: v - v * 10L / (100 + 10L) reverses v * (100 +
					// 10L) / 100. For example, at L 2, 120 becomes 120 - 2400 / 120 = 100. The
					// result is capped at maxVigor, which is rebuilt from the level, as is
					// baseAttack (5 * level + 2).
					this.vigor = (this.vigor - this.vigor * 10
							* this.skillLevels[8]
							/ (100 + 10 * this.skillLevels[8])) > this.maxVigor ? this.maxVigor
							: this.vigor
									- this.vigor
									* 10
									* this.skillLevels[8]
									/ (100 + 10 * this.skillLevels[8]);
					this.battlers[0].hp = this.vigor;
					this.baseAttack = 5 * this.level + 2;
					this.attackPower = this.baseAttack + this.weaponAttack
							+ this.attackBonusPercent * this.baseAttack / 100;
					this.battlers[0].attack = this.attackPower;
				}

				this.hasBuff = true;
				this.qi -= 5 * this.skillLevels[6];
				this.effectTurns = 0;
				this.inSkillMenu = false;
				this.battlePhase = 4;
				this.repaint();
			}
			break;

		case 7:
			// Escape costs 10L² qi and succeeds when randomInt(100) < 20L, for example 60 percent
			// at L 3. A failure passes the turn with battlePhase 4.
			if (this.qi >= 10 * this.skillLevels[7] * this.skillLevels[7]) {
				this.qi -= 10 * this.skillLevels[7] * this.skillLevels[7];

				if (this.randomInt(100) >= 20 * this.skillLevels[7]) {
					this.inSkillMenu = false;
					this.battlePhase = 4;
					this.repaint();
				} else {
					// A successful escape ends the battle without setting battleWon, so no rewards
					// are given: battleTask is cancelled, all eight slots are cleared, and an
					// active skill-8 boost is undone as in skill 6.
					this.inBattle = false;
					this.inSkillMenu = false;
					this.repaint();
					this.battleTask.cancel();
					this.battleTask = null;

					for (int j = 0; j < 8; j++) {
						this.battlers[j] = null;
					}

					if (this.shieldActive) {
						this.shieldActive = !this.shieldActive;
						this.maxVigor = this.level * this.level + 10
								* this.level + 60;
						this.vigor = (this.vigor - this.vigor * 10
								* this.skillLevels[8]
								/ (100 + 10 * this.skillLevels[8])) > this.maxVigor ? this.maxVigor
								: this.vigor
										- this.vigor
										* 10
										* this.skillLevels[8]
										/ (100 + 10 * this.skillLevels[8]);
						this.baseAttack = 5 * this.level + 2;
						this.attackPower = this.baseAttack
								+ this.attackBonusPercent * this.baseAttack
								/ 100 + this.weaponAttack;
					}

					this.repaint();
				}
			}

			break;

		case 8:
			// Costs 20 + 4L² qi and cannot stack. It raises maxVigor and vigor by 10L percent and
			// baseAttack by 20L percent; for example, at L 2 vigor 100 becomes 120 and baseAttack
			// 17 becomes 23. Skills 6 and 7 undo it.
			if (this.qi >= 20 + 4 * this.skillLevels[8] * this.skillLevels[8]
					&& !this.shieldActive) {
				this.qi -= 20 + 4 * this.skillLevels[8] * this.skillLevels[8];
				this.shieldActive = true;

				if (this.hasBuff) {
					this.hasBuff = !this.hasBuff;
				}

				this.battlers[0].frame = 150;
				this.maxVigor += this.maxVigor * 10 * this.skillLevels[8] / 100;
				this.vigor += this.vigor * 10 * this.skillLevels[8] / 100;
				this.battlers[0].hp = this.vigor;
				this.baseAttack += this.baseAttack * 20 * this.skillLevels[8]
						/ 100;
				this.attackPower = this.baseAttack + this.attackBonusPercent
						* this.baseAttack / 100 + this.weaponAttack;
				this.battlers[0].attack = this.attackPower;
				this.effectTurns = 0;
				this.inSkillMenu = false;
				this.battlePhase = 4;
				this.repaint();
			}
			break;

		case 9:
			// Costs 3L² qi, for example 12 at L 2.
			if (this.qi >= 3 * this.skillLevels[9] * this.skillLevels[9]) {
				this.qi -= 3 * this.skillLevels[9] * this.skillLevels[9];
				this.skillTask = new GameTask(this, 10);
				this.inSkillMenu = false;
			}
			break;

		case 10:
			// Paid in silver: 20L percent of maxQi, for example 40 silver at L 2 with maxQi 100.
			if (this.silver >= 20 * this.skillLevels[10] * this.maxQi / 100) {
				this.silver -= 20 * this.skillLevels[10] * this.maxQi / 100;
				this.skillTask = new GameTask(this, 11);
				this.inSkillMenu = false;
			}
			break;

		case 11:
			// Plain attack: it can always be used, it ends the skill-6 buff, and it sets
			// battlePhase to 0.
			this.skillTask = new GameTask(this, 0);

			if (this.hasBuff) {
				this.hasBuff = !this.hasBuff;
			}

			this.inSkillMenu = false;
			this.battlePhase = 0;
			break;

		case 12:
			this.skillTask = new GameTask(this, 9);
			// The current battlePhase is given to the task as its target.
			this.skillTask.target = this.battlePhase;
			break;

		case 21:
			this.skillTask = new GameTask(this, 1);
			break;

		case 22:
			this.skillTask = new GameTask(this, 2);
			break;
		}

		// Skill tasks tick every 200 ms when their phase is 4 and every 300 ms otherwise. Skills
		// that only build a summon or a buff leave skillTask null and schedule nothing.
		if (this.skillTask != null) {
			if (this.skillTask.phase == 4) {
				this.timer.schedule(this.skillTask, 0L, 200L);
			} else {
				this.timer.schedule(this.skillTask, 0L, 300L);
			}
		}
	}

	/**
	 * Checks whether any of the six slots holds weaponId. The drop table uses it so that a drop
	 * never duplicates a weapon already held.
	 */
	boolean hasWeapon(int weaponId) {
		boolean found = false;

		for (int i = 0; i < 6; i++) {
			if (this.weapons[i] == weaponId) {
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * Battler slots: 0 is the player, 1 to 3 are the summons from skills 3, 4 and 5, and 4 to 7
	 * are the monsters. A count of 0 returns before anything changes, and callers detect "no
	 * encounter" by testing inBattle afterwards. The frame field is an index into
	 * battleImage, so (type - 1) * 10 gives each monster type its own row, and type 15 uses 160.
	 */
	void startBattle(int monsterCount, int monsterType) {
		if (monsterCount == 0) {
			return;
		}
		for (int i = 0; i < monsterCount; i++) {
			this.battlers[i + 4] = new Creature(monsterType);
			this.battlers[i + 4].x = 96;
			// paint draws types 4 to 6 only 16 pixels tall, so they sit 15 pixels lower in their
			// 32-pixel row.
			this.battlers[i + 4].y = i * 32
					+ (((monsterType - 1) / 3 == 1) ? 15 : 0);

			if (monsterType != 15) {
				this.battlers[i + 4].frame = (monsterType - 1) * 10;
			} else {
				this.battlers[i + 4].frame = 160;
			}
		}

		// The player's battler takes the current vigor and attackPower, so stat changes made
		// before the battle carry into it.
		this.battlers[0] = new Creature(this.vigor, this.attackPower);
		this.battlers[0].x = 16;
		this.battlers[0].y = 96;
		this.battlers[0].frame = 130;
		this.battleKind = monsterType;
		this.inBattle = true;
		// The battle opens on the skill menu. dialogLine and goldEarned start the experience and
		// gold totals at 0.
		this.inSkillMenu = true;
		this.dialogLine = 0;
		this.goldEarned = 0;
		this.rewardsGiven = false;
		// battleTask ticks every 300 ms until paint cancels it, once inBattle is off and the panel
		// is closed.
		this.battleTask = new GameTask(this, 8);
		this.timer.schedule(this.battleTask, 0L, 300L);
		this.repaint();
	}

	String toText(int number) {
		return String.valueOf(number);
	}

	/**
	 * Draws one frame from the mode flags and also moves the game on: it cancels tasks that are
	 * done, applies skill damage and kill rewards at animation steps, pays win rewards once, and
	 * runs the area loading sequence. Outside loading, it draws in this order: battle, skill menu,
	 * panel, map with dialogs and messages, result boxes, map menu and pause menu.
	 */
	public void paint(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
		graphics.setFont(SplashCanvas.font);

		if (!this.loading) {
			// The first paint after loading has ended cancels loadingTask.
			if (this.loadingTask != null) {
				this.loadingTask.cancel();
				this.loadingTask = null;
			}

			if (this.inBattle) {
				int i;
				// Battle background: the image part of the tile under the player's feet, repeated
				// over the 8x8 screen.
				int groundTile = this.mapTiles[(this.playerY + 31) / 16
						* this.mapWidth[this.areaIndex] + (this.playerX + 15)
						/ 16] % 100;

				for (int column = 0; column < 8; column++) {
					for (int row = 0; row < 8; row++) {
						graphics.drawImage(
								this.tileImages[groundTile <= 16 ? groundTile : groundTile
										- tileFrameOffset[this.areaIndex] + 16],
								column * 16, row * 16, 0);
					}
				}

				for (int slot = 0; slot < 8; slot++) {
					if (this.battlers[slot] != null) {
						if (slot > 3) {
							if (this.battlers[slot].level >= 4
									&& this.battlers[slot].level <= 6) {
								// Battler frames: frame / 10 selects the 32-pixel row and frame %
								// 10 the column in battleImage. Types 4 to 6 and slot 1 use 32x16
								// frames, the type-15 battler uses 32x32, and all others use
								// 16x32.
								graphics.setClip(this.battlers[slot].x,
										this.battlers[slot].y, 32, 16);
								graphics.drawImage(
										this.battleImage,
										this.battlers[slot].x,
										this.battlers[slot].y
												- this.battlers[slot].frame / 10
												* 32
												- this.battlers[slot].frame % 10
												* 16, 0);
							} else if (this.battlers[slot].level != 15) {
								graphics.setClip(this.battlers[slot].x,
										this.battlers[slot].y, 16, 32);
								graphics.drawImage(this.battleImage,
										this.battlers[slot].x - this.battlers[slot].frame
												% 10 * 16,
										this.battlers[slot].y - this.battlers[slot].frame
												/ 10 * 32, 0);
							} else {
								graphics.setClip(this.battlers[slot].x,
										this.battlers[slot].y, 32, 32);
								graphics.drawImage(
										this.battleImage,
										this.battlers[slot].x,
										this.battlers[slot].y
												- this.battlers[slot].frame / 10
												* 32
												- this.battlers[slot].frame % 10
												* 32, 0);
							}
						} else if (slot == 1) {
							graphics.setClip(this.battlers[1].x,
									this.battlers[1].y, 32, 16);
							graphics.drawImage(this.battleImage,
									this.battlers[1].x, this.battlers[1].y
											- this.battlers[1].frame / 10 * 32
											- this.battlers[1].frame % 10 * 16,
									0);
						} else {
							graphics.setClip(this.battlers[slot].x,
									this.battlers[slot].y, 16, 32);
							graphics.drawImage(this.battleImage,
									this.battlers[slot].x - this.battlers[slot].frame
											% 10 * 16, this.battlers[slot].y
											- this.battlers[slot].frame / 10 * 32,
									0);
						}

						graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
						graphics.setColor(0, 0, 0);

						// Health frames: the player side is on the left, from slot 0 at y 111 up
						// to slot 3 at y 15; the monsters are on the right, from the top down.
						if (slot < 4) {
							graphics.drawRect(6, (3 - slot) * 32 + 15, 5, 16);
						} else {
							graphics.drawRect(120, (slot - 4) * 32 + 15, 5, 16);
						}

						graphics.drawRect(0, 111, 5, 16);
						graphics.setColor(255, 0, 0);

						if (slot >= 4) {
							// A monster's bar height is 16 * hp / (level² * 15 + 10) - 1, drawn
							// upward from the bottom of its row. For example, level 2 with 35 hp
							// gives 16 * 35 / 70 - 1 = 7 pixels.
							graphics.fillRect(
									121,
									(slot - 3)
											* 32
											- 16
											* this.battlers[slot].hp
											/ (this.battlers[slot].level
													* this.battlers[slot].level
													* 15 + 10),
									4,
									16
											* this.battlers[slot].hp
											/ (this.battlers[slot].level
													* this.battlers[slot].level
													* 15 + 10) - 1);
						} else {
							switch (slot) {
							case 0:
								// The player's bar is scaled by maxVigor. Each summon's bar
								// divides by the first value that useSkill gave it.
								graphics.fillRect(7, 128 - 16 * this.vigor
										/ this.maxVigor, 4, 16 * this.vigor
										/ this.maxVigor - 1);
								break;

							case 1:
								graphics.fillRect(
										7,
										96 - 16 * this.battlers[1].hp
												/ (8 * this.skillLevels[3]
														* this.skillLevels[3] + 40),
										4, 16 * this.battlers[1].hp
												/ (8 * this.skillLevels[3]
														* this.skillLevels[3] + 40)
												- 1);
								break;

							case 2:
								graphics.fillRect(
										7,
										64 - 16 * this.battlers[2].hp
												/ (20 * this.skillLevels[4]
														* this.skillLevels[4] + 60),
										4, 16 * this.battlers[2].hp
												/ (20 * this.skillLevels[4]
														* this.skillLevels[4] + 60)
												- 1);
								break;

							case 3:
								graphics.fillRect(
										7,
										32 - 16 * this.battlers[3].hp
												/ (10 * this.skillLevels[5]
														* this.skillLevels[5] + 40),
										4, 16 * this.battlers[3].hp
												/ (10 * this.skillLevels[5]
														* this.skillLevels[5] + 40)
												- 1);
								break;
							}
						}

						graphics.setColor(0, 0, 255);
						// The qi bar runs up the left edge and is full at maxQi.
						graphics.fillRect(1, 128 - 16 * this.qi / this.maxQi, 4,
								16 * this.qi / this.maxQi - 1);
					}
				}

				if (this.overlayImage != null) {
					graphics.drawImage(this.overlayImage, this.effectX,
							this.effectY, 0);
				}

				// The skill task's step drives these animations. Their game effects also run
				// inside paint at that step: damage once at step 5, removal and rewards at step
				// 6, and the end of the skill at step 7.
				if (this.skillTask != null) {
					if (this.skillTask.phase == 5) {
						switch (this.skillTask.step) {
						case 7:
							this.battlePhase = 4;
							this.stopSkillTask();
							this.repaint();
							break;

						case 2:
							for (i = 0; i < 5; i++) {
								graphics.drawImage(this.effectImages[1],
										this.randomInt(60) + 80, 0, 0);
							}

							break;

						case 3:
							playTone(1047, 200L);

							for (i = 0; i < 5; i++) {
								graphics.drawImage(this.effectImages[1],
										this.randomInt(60) + 80, 0, 0);
								graphics.drawImage(this.effectImages[1],
										this.randomInt(60) + 80, 32, 0);
							}

							break;

						case 4:
							playTone(1175, 200L);

							for (i = 0; i < 5; i++) {
								graphics.drawImage(this.effectImages[1],
										this.randomInt(60) + 80, 0, 0);
								graphics.drawImage(this.effectImages[1],
										this.randomInt(60) + 80, 32, 0);
								graphics.drawImage(this.effectImages[1],
										this.randomInt(60) + 80, 64, 0);
							}

							break;

						case 5:
							playTone(1047, 200L);

							for (i = 0; i < 5; i++) {
								graphics.drawImage(this.effectImages[1],
										this.randomInt(60) + 80, 0, 0);
								graphics.drawImage(this.effectImages[1],
										this.randomInt(60) + 80, 32, 0);
								graphics.drawImage(this.effectImages[1],
										this.randomInt(60) + 80, 64, 0);
								graphics.drawImage(this.effectImages[1],
										this.randomInt(60) + 80, 96, 0);
							}

							for (i = 0; i < 4 && !this.skillTask.damageDealt; i++) {
								if (this.battlers[i + 4] != null
										&& this.battlers[i + 4].level != 15) {
									// Damage to each monster is (2L² + 10) raised by
									// skillBonusPercent; L 2 with skillBonusPercent 20 gives
									// 18 * 120 / 100 = 21.
									// Level 15 is skipped and takes no damage from this skill.
									this.battlers[i + 4].hp -= (2
											* this.skillLevels[1]
											* this.skillLevels[1] + 10)
											* (100 + this.skillBonusPercent) / 100;
								}
							}

							// damageDealt makes the damage land only once, even if paint runs
							// several times during step 5.
							this.skillTask.damageDealt = true;

							break;

						case 6:
							playTone(1175, 200L);

							for (i = 0; i < 4; i++) {
								if (this.battlers[i + 4] != null
										&& this.battlers[i + 4].hp <= 0) {
									// Each kill adds 100 * level² / player level experience to the
									// total in dialogLine and 4 * level² gold, then clears the
									// slot. For example, a level-3 monster killed at player level
									// 2 gives 450 experience and 36 gold.
									this.dialogLine += 100
											* this.battlers[i + 4].level
											* this.battlers[i + 4].level
											/ this.level;
									this.goldEarned += 4
											* this.battlers[i + 4].level
											* this.battlers[i + 4].level;
									this.battlers[i + 4] = null;
								}
							}

							break;
						}
					} else if (this.skillTask.phase == 6) {
						switch (this.skillTask.step) {
						case 2:
							playTone(880, 200L);

							for (i = 0; i < 6; i++) {
								graphics.drawImage(this.effectImages[2], 0,
										this.randomInt(128), 0);
							}

							break;

						case 3:
							playTone(988, 200L);

							for (i = 0; i < 6; i++) {
								graphics.drawImage(this.effectImages[2], 0,
										this.randomInt(128), 0);
								graphics.drawImage(this.effectImages[2], 32,
										this.randomInt(128), 0);
							}

							break;

						case 4:
							playTone(1047, 200L);

							for (i = 0; i < 6; i++) {
								graphics.drawImage(this.effectImages[2], 0,
										this.randomInt(128), 0);
								graphics.drawImage(this.effectImages[2], 32,
										this.randomInt(128), 0);
								graphics.drawImage(this.effectImages[2], 64,
										this.randomInt(128), 0);
							}

							break;

						case 5:
							playTone(880, 200L);

							for (i = 0; i < 6; i++) {
								graphics.drawImage(this.effectImages[2], 0,
										this.randomInt(128), 0);
								graphics.drawImage(this.effectImages[2], 32,
										this.randomInt(128), 0);
								graphics.drawImage(this.effectImages[2], 64,
										this.randomInt(128), 0);
								graphics.drawImage(this.effectImages[2], 96,
										this.randomInt(128), 0);
							}

							for (i = 0; i < 4 && !this.skillTask.damageDealt; i++) {
								if (this.battlers[i + 4] != null
										&& this.battlers[i + 4].level != 15) {
									// Damage is 3L percent of maxVigor, then raised by
									// skillBonusPercent. With L 2, maxVigor 100 and
									// skillBonusPercent 0 it is 6. Each
									// division truncates in turn, so a small maxVigor rounds down
									// early.
									this.battlers[i + 4].hp -= 3
											* this.skillLevels[2]
											* this.maxVigor / 100
											* (100 + this.skillBonusPercent) / 100;
								}
							}

							// As in the meteor branch, the damage is applied only once during step
							// 5.
							this.skillTask.damageDealt = true;

							break;

						case 6:
							playTone(988, 200L);

							for (i = 0; i < 4; i++) {
								if (this.battlers[i + 4] != null
										&& this.battlers[i + 4].hp <= 0) {
									// Same kill rewards as the meteor branch.
									this.dialogLine += 100
											* this.battlers[i + 4].level
											* this.battlers[i + 4].level
											/ this.level;
									this.goldEarned += 4
											* this.battlers[i + 4].level
											* this.battlers[i + 4].level;
									this.battlers[i + 4] = null;
								}
							}

							break;

						case 7:
							playTone(1047, 200L);
							this.battlePhase = 4;
							this.stopSkillTask();
							this.repaint();
							break;
						}
					}
				}
			}

			// A 4x3 grid with 25 pixels per column and 20 per row. The cursor frame is red over an
			// unlearned skill and blue over a learned one or the attack cell.
			if (this.inSkillMenu) {
				graphics.setFont(SplashCanvas.font);
				graphics.setColor(0, 255, 0);
				graphics.fillRect(10, 10, 100, 60);
				graphics.setColor(0, 0, 255);
				graphics.drawRect(10, 10, 100, 60);
				graphics.drawString("\u706b\u7403", 12, 12, 0);
				graphics.drawString("\u843d\u661f", 37, 12, 0);
				graphics.drawString("\u98ce\u6b8b", 62, 12, 0);
				graphics.drawString("\u53ec\u72fc", 87, 12, 0);
				graphics.drawString("\u53ec\u718a", 12, 32, 0);
				graphics.drawString("\u53ec\u9f99", 37, 32, 0);
				graphics.drawString("\u9690\u8eab", 62, 32, 0);
				graphics.drawString("\u9041\u8d70", 87, 32, 0);
				graphics.drawString("\u9644\u8eab", 12, 52, 0);
				graphics.drawString("\u56de\u8840", 37, 52, 0);
				graphics.drawString("\u56de\u6c14", 62, 52, 0);
				graphics.drawString("\u653b\u51fb", 87, 52, 0);

				if (this.menuCursor < 11) {
					if (this.skillLevels[this.menuCursor] == 0) {
						graphics.setColor(255, 0, 0);
					} else {
						graphics.setColor(0, 0, 255);
					}
				} else {
					graphics.setColor(0, 0, 255);
				}

				graphics.drawRect(this.menuCursor % 4 * 25 + 12,
						this.menuCursor / 4 * 20 + 12, 22, 12);
				graphics.setColor(0, 0, 255);
				graphics.drawString("\u6309\uff02\uff11\uff02\u952e\u653e\u5f03\u672c\u56de\u5408", 5, 80, 0);
			}

			if (this.inPanel) {
				graphics.setFont(SplashCanvas.font);
				graphics.setColor(104, 135, 196);
				graphics.fillRect(0, 0, 128, 96);
				graphics.setColor(0, 0, 0);
				graphics.drawRect(0, 0, 32, 96);
				graphics.drawRect(32, 0, 96, 96);
				graphics.drawString("\u5c5e\u6027", 5, 10, 0);
				graphics.drawString("\u6280\u80fd", 5, 30, 0);
				graphics.drawString("\u4efb\u52a1", 5, 50, 0);
				graphics.drawString("\u88c5\u5907", 5, 70, 0);

				switch (this.menuCursor) {
				default:
					break;

				case 0:
					graphics.drawString("\u7cbe\u529b\uff1a" + this.toText(this.vigor) + "/"
							+ this.toText(this.maxVigor), 35, 5, 0);
					graphics.drawString("\u6c14\uff1a" + this.toText(this.qi) + "/"
							+ this.toText(this.maxQi), 35, 20, 0);
					graphics.drawString("\u7ecf\u9a8c\u503c: ", 35, 35, 0);
					// Experience is shown against the total needed for the next level.
					graphics.drawString(this.toText(this.exp)
							+ "/"
							+ this.toText(this.expForLevel(this.level + 1)),
							35, 50, 0);
					// Attack is shown as baseAttack plus the weapon part, weaponAttack +
					// baseAttack * attackBonusPercent / 100.
					graphics.drawString("\u653b\u51fb\u529b\uff1a" + this.toText(this.baseAttack)
							+ "+"
							+ this.toText(this.weaponAttack + this.baseAttack
									* this.attackBonusPercent / 100), 35, 65, 0);
					graphics.drawString("\u5f53\u524d\u7b49\u7ea7\uff1a" + this.toText(this.level), 35,
							80, 0);
					break;

				case 1:
					// The skills tab shows four skills at a time, chosen by subCursor: 0 to 3, 4
					// to 7, then 8 to 10. The frame sits on row subCursor % 4.
					if (this.subCursor < 4) {
						graphics.drawString(
								"\u706b\u7403\uff1a"
										+ (this.skillLevels[0] > 0 ? "\u7b49\u7ea7"
												+ this.toText(this.skillLevels[0])
												: "\u672a\u4fee\u70bc"), 35, 5, 0);
						graphics.drawString(
								"\u843d\u661f\uff1a"
										+ (this.skillLevels[1] > 0 ? "\u7b49\u7ea7"
												+ this.toText(this.skillLevels[1])
												: "\u672a\u4fee\u70bc"), 35, 20, 0);
						graphics.drawString(
								"\u98ce\u6b8b\uff1a"
										+ (this.skillLevels[2] > 0 ? "\u7b49\u7ea7"
												+ this.toText(this.skillLevels[2])
												: "\u672a\u4fee\u70bc"), 35, 35, 0);
						graphics.drawString(
								"\u53ec\u72fc\uff1a"
										+ (this.skillLevels[3] > 0 ? "\u7b49\u7ea7"
												+ this.toText(this.skillLevels[3])
												: "\u672a\u4fee\u70bc"), 35, 50, 0);
					} else if (this.subCursor < 8) {
						graphics.drawString(
								"\u53ec\u718a\uff1a"
										+ (this.skillLevels[4] > 0 ? "\u7b49\u7ea7"
												+ this.toText(this.skillLevels[4])
												: "\u672a\u4fee\u70bc"), 35, 5, 0);
						graphics.drawString(
								"\u53ec\u9f99\uff1a"
										+ (this.skillLevels[5] > 0 ? "\u7b49\u7ea7"
												+ this.toText(this.skillLevels[5])
												: "\u672a\u4fee\u70bc"), 35, 20, 0);
						graphics.drawString(
								"\u9690\u8eab\uff1a"
										+ (this.skillLevels[6] > 0 ? "\u7b49\u7ea7"
												+ this.toText(this.skillLevels[6])
												: "\u672a\u4fee\u70bc"), 35, 35, 0);
						graphics.drawString(
								"\u9041\u8d70\uff1a"
										+ (this.skillLevels[7] > 0 ? "\u7b49\u7ea7"
												+ this.toText(this.skillLevels[7])
												: "\u672a\u4fee\u70bc"), 35, 50, 0);
					} else {
						graphics.drawString(
								"\u9644\u8eab\uff1a"
										+ (this.skillLevels[8] > 0 ? "\u7b49\u7ea7"
												+ this.toText(this.skillLevels[8])
												: "\u672a\u4fee\u70bc"), 35, 5, 0);
						graphics.drawString(
								"\u6cbb\u7597\uff1a"
										+ (this.skillLevels[9] > 0 ? "\u7b49\u7ea7"
												+ this.toText(this.skillLevels[9])
												: "\u672a\u4fee\u70bc"), 35, 20, 0);
						graphics.drawString(
								"\u56de\u6c14\uff1a"
										+ (this.skillLevels[10] > 0 ? "\u7b49\u7ea7"
												+ this.toText(this.skillLevels[10])
												: "\u672a\u4fee\u70bc"), 35, 35, 0);
					}

					graphics.drawString(
							"\u5269\u4f59\u6280\u80fd\u70b9\uff1a" + this.toText(this.skillPoints), 35, 70, 0);
					graphics.setColor(255, 0, 255);
					graphics.drawRect(34, 4 + this.subCursor % 4 * 15, 80, 15);
					break;

				case 2:
					// Quest progress is shown only after the collect quest is taken; a completed
					// item shows a done label instead of its count.
					if (this.hasCollectQuest) {
						graphics.drawString("\u6536\u96c6\u7269\u54c1", 50, 5, 0);
						graphics.drawString("\u9e64\u7075\u8349\uff1a"
								+ (this.collectCounts[0] == 10 ? "\u5df2\u5b8c\u6210"
										: this.toText(this.collectCounts[0])), 35,
								20, 0);
						graphics.drawString(
								"\u72fc\u7259\uff1a"
										+ (this.collectCounts[1] == 5 ? "\u5df2\u5b8c\u6210"
												: this.toText(this.collectCounts[1])),
								35, 35, 0);
						graphics.drawString("\u7c73\u4e91\u9999\uff1a"
								+ (this.collectCounts[2] == 10 ? "\u5df2\u5b8c\u6210"
										: this.toText(this.collectCounts[2])), 35,
								50, 0);
						graphics.drawString(
								"\u96ea\u5ca9\uff1a"
										+ (this.collectCounts[3] == 5 ? "\u5df2\u5b8c\u6210"
												: this.toText(this.collectCounts[3])),
								35, 65, 0);

						if (this.hasTigerSkin) {
							graphics.drawString(
									"\u864e\u76ae: "
											+ (this.collectCounts[4] == 20 ? "\u5df2\u5b8c\u6210"
													: this.toText(this.collectCounts[4])),
									35, 80, 0);
						}
					}
					break;

				case 3:
					String hint = "";

					// Weapon names are laid out two per row over three rows, slot k at column k %
					// 2 and row k / 2. Empty slots (9) draw nothing.
					for (int k = 0; k < 6; k++) {
						switch (this.weapons[k]) {
						case 0:
							hint = "\u77ed\u5251";
							break;
						case 1:
							hint = "\u94c1\u5251";
							break;
						case 2:
							hint = "\u5b88\u62a4\u5251";
							break;
						case 3:
							hint = "\u9752\u5251";
							break;
						case 4:
							hint = "\u70c8\u7130\u67aa";
							break;
						case 5:
							hint = "\u7d2b\u7802\u5251";
							break;
						case 6:
							hint = "\u6994\u5934";
							break;
						case 7:
							hint = "\u6218\u65a7";
							break;
						case 8:
							hint = "\u6218\u795e\u5251";
						}

						if (this.weapons[k] != 9) {
							graphics.drawString(hint, 35 + k % 2 * 45, 5 + k / 2
									* 15, 0);
						}
					}

					graphics.drawString("\u6309\uff02\uff11\u952e\uff02\u5356\u6389", 35, 81, 0);
					graphics.setColor(255, 0, 255);
					graphics.drawRect(34 + this.subCursor % 2 * 43,
							4 + this.subCursor / 2 * 15, 38, 15);

					// The equipped weapon's slot gets a blue frame as well as the cursor frame.
					if (this.equippedWeapon != 9) {
						for (int i1 = 0; i1 < 6; i1++) {
							if (this.weapons[i1] == this.equippedWeapon) {
								graphics.setColor(0, 0, 255);
								graphics.drawRect(34 + i1 % 2 * 43, 4 + i1 / 2
										* 15, 38, 15);
								break;
							}
						}
					}

					if (this.weapons[this.subCursor] != 9) {
						graphics.setColor(0, 0, 255);

						switch (this.weapons[this.subCursor]) {
						case 0:
							hint = "\u7269\u7406\u653b\u51fb\u529b\u52a05\uff0c\u5438\u884010%";
							break;
						case 1:
							hint = "\u7269\u7406\u653b\u51fb\u529b\u52a010\uff0c\u5438\u884025%";
							break;
						case 2:
							hint = "\u7269\u7406\u653b\u51fb\u529b\u52a015\uff0c\u5438\u884045%";
							break;
						case 3:
							hint = "\u6280\u80fd\u653b\u51fb\u529b\u52a010%";
							break;
						case 4:
							hint = "\u6280\u80fd\u653b\u51fb\u529b\u52a020%";
							break;
						case 5:
							hint = "\u6280\u80fd\u653b\u51fb\u529b\u52a030%";
							break;
						case 6:
							hint = "\u57fa\u7840\u653b\u51fb\u529b\u52a015%";
							break;
						case 7:
							hint = "\u57fa\u7840\u653b\u51fb\u529b\u52a025%";
							break;
						case 8:
							hint = "\u57fa\u7840\u653b\u51fb\u529b\u52a035%";
						}

						// Lifesteal weapons: the description wraps before its second part
						if (this.weapons[this.subCursor] < 3) {
							graphics.drawString(hint.substring(0,
									hint.indexOf('\u5438')), 35, 51, 0);
							graphics.drawString(hint.substring(hint.indexOf('\u5438'),
									hint.length()), 35, 64, 0);
						} else {
							graphics.drawString(hint, 35, 51, 0);
						}
					}

					hint = null;
				}

				graphics.setColor(255, 0, 0);
				graphics.drawRect(4, 8 + this.menuCursor * 20, 24, 14);
				graphics.drawString(String.valueOf(this.menuCursor) + "."
						+ String.valueOf(this.subCursor), 100, 100, 0);
			}

			// The map is drawn only when neither the battle nor the panel covers it. Reaching this
			// point also ends any remaining battleTask.
			if (!this.inBattle && !this.inPanel) {
				if (this.battleTask != null) {
					this.battleTask.cancel();

					do
						;
					while (this.battleTask.cancel());

					this.battleTask = null;
				}

				int i = 0;

				// Visits each tile row and column that touches the 128-pixel view, which is nine
				// when the camera is not tile-aligned; for example, cameraX 8 covers columns 0 to
				// 8.
				for (i = this.cameraY / 16; i <= (this.cameraY + this.viewHeight - 1) / 16; i++) {
					for (int column = this.cameraX / 16; column <= (this.cameraX
							+ this.viewWidth - 1)
							/ 16; column++) {
						int tileIndex = i * this.mapWidth[this.areaIndex] + column;

						if (tileIndex >= 0
								&& tileIndex < this.mapWidth[this.areaIndex]
										* this.mapHeight[this.areaIndex]) {
							// An image index below 16 is a shared tile; any other is shifted by
							// tileFrameOffset into the area's own slots.
							int t = this.mapTiles[tileIndex] % 100;
							graphics.drawImage(this.tileImages[t < 16 ? t : t
									+ 16
									- tileFrameOffset[this.areaIndex]],
									column * 16 - this.cameraX, i * 16
											- this.cameraY, 0);
						}
					}
				}

				// Sprites within 8 tiles to the right of and below the camera's top-left tile are
				// drawn, each clipped to its 16x16 cell of propImage.
				for (i = 0; i < this.propCount[this.areaIndex]; i++) {
					if (this.props[i].x >= this.cameraX / 16
							&& this.props[i].x <= this.cameraX / 16 + 8
							&& this.props[i].y >= this.cameraY / 16
							&& this.props[i].y <= this.cameraY / 16 + 8) {
						graphics.setClip(this.props[i].x * 16 - this.cameraX,
								this.props[i].y * 16 - this.cameraY, 16, 16);
						graphics.drawImage(this.propImage, this.props[i].x
								* 16 - this.cameraX - this.props[i].hp % 9
								* 16,
								this.props[i].y * 16 - this.cameraY
										- this.props[i].hp / 9 * 16, 0);
					}
				}

				graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
				// The player's 16x32 frame is column moveStep % 3 and row moveStep / 3 of
				// playerSprite.
				graphics.setClip(this.playerX - this.cameraX, this.playerY
						- this.cameraY, 16, 32);
				graphics.drawImage(this.playerSprite, this.playerX
						- this.cameraX - this.moveStep % 3 * 16, this.playerY
						- this.cameraY - 32 * (this.moveStep / 3), 0);
				graphics.setClip(0, 0, this.viewWidth, this.viewHeight);

				// Sprites standing in front of the player are drawn again on top
				for (i = 0; i < this.propCount[this.areaIndex]; i++) {
					// A sprite counts as in front when it overlaps the player horizontally and its
					// top is between 15 and 31 pixels below the player's top, which is the lower
					// half of the player sprite.
					if (this.props[i].x * 16 + 16 >= this.playerX
							&& this.props[i].x * 16 <= this.playerX + 16
							&& this.props[i].y * 16 <= this.playerY + 31
							&& this.props[i].y * 16 >= this.playerY + 15) {
						graphics.setClip(this.props[i].x * 16 - this.cameraX,
								this.props[i].y * 16 - this.cameraY, 16, 16);
						graphics.drawImage(this.propImage, this.props[i].x
								* 16 - this.cameraX - this.props[i].hp % 9
								* 16,
								this.props[i].y * 16 - this.cameraY
										- this.props[i].hp / 9 * 16, 0);
					}
				}

				graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
				graphics.setColor(0, 0, 0);
				graphics.drawRect(0, 110, 50, 5);
				graphics.drawRect(0, 116, 50, 5);
				graphics.drawRect(0, 122, 100, 5);
				graphics.setColor(0, 0, 255);
				// The qi and vigor bars are 50 pixels wide when full. The experience bar is 100
				// pixels across the current level's span; for example, level 2 spans 125 to 350,
				// so 237 exp fills 100 * 112 / 225 = 49 pixels.
				graphics.fillRect(0, 111, 50 * this.qi / this.maxQi, 4);
				graphics.setColor(255, 0, 0);
				graphics.fillRect(0, 117, 50 * this.vigor / this.maxVigor, 4);
				graphics.setColor(255, 255, 0);
				graphics.fillRect(0, 123, 100
						* (this.exp - this.expForLevel(this.level))
						/ (this.expForLevel(this.level + 1) - this
								.expForLevel(this.level)), 4);
				graphics.setColor(0, 0, 255);
				// The silver box grows by 8 pixels per digit.
				graphics.fillRect(60, 108, this.toText(this.silver).length() * 8,
						12);
				graphics.setColor(255, 255, 255);
				graphics.drawRect(60, 107, this.toText(this.silver).length() * 8,
						13);
				graphics.setColor(255, 255, 0);
				graphics.drawString(String.valueOf(this.silver), 62, 109, 0);

				if (this.inDialog) {
					graphics.drawImage(this.textImage, 10, 10, 0);

					// Choice frames: kind 6 options sit 29 pixels apart at y 70, and kind 4
					// options 30 apart at y 84. Kind 5's menu line stacks its options vertically,
					// and its offer line places them side by side.
					if (this.dialogKind == 6) {
						graphics.setColor(0, 255, 0);
						graphics.drawRect(18 + this.menuCursor * 29, 70, 30, 15);
					} else if (this.dialogKind == 4) {
						graphics.setColor(0, 255, 0);
						graphics.drawRect(14 + this.menuCursor * 30, 84, 30, 15);
					} else if (this.dialogKind == 5) {
						graphics.setColor(0, 255, 0);

						if (this.dialogLine == 1) {
							graphics.drawRect(32, 10 + this.menuCursor * 15,
									52, 15);
						} else if (this.dialogLine == 2) {
							graphics.drawRect(10 + this.menuCursor * 50, 70, 50,
									15);
						}
					}
				}

				if (this.message != null) {
					// The message box is drawn again on each paint, with up to 8 characters per
					// line, and centred horizontally.
					this.renderText(this.message,
							this.message.length() > 8 ? 8 : this.message.length());
					graphics.drawImage(this.textImage,
							(128 - this.textImage.getWidth()) / 2, 20, 0);
				}

				// The arena shows how many of its 10 fights remain.
				if (this.areaIndex == 6 && !this.battleWon) {
					graphics.setColor(255, 255, 255);
					graphics.drawString(
							"\u79bb\u6218\u6597\u7ed3\u675f\u8fd8\u6709" + this.toText(10 - this.arenaWins)
									+ "\u56de\u5408", 0, 0, 0);
				}
			}

			// Win rewards, level-ups, drops and the arena win count are applied here in paint, on
			// the first paint while battleWon is set. openMenu clears the flag on confirm.
			if (this.battleWon) {
				if (this.areaIndex == 6 && !this.rewardsGiven) {
					// Each arena win is counted here when the win screen is first painted.
					// Confirming the 10th win pays 10000 silver and returns to area 3.
					this.arenaWins++;
				}

				if (this.battleKind != 15) {
					// expGain is the total that the kills collected in dialogLine.
					int expGain = this.dialogLine;
					String dropName = null;
					boolean levelUp = false;
					graphics.setFont(SplashCanvas.font);
					graphics.setColor(0, 100, 200);
					graphics.fillRect(5, 18, 100, 65);
					graphics.setColor(255, 255, 255);
					graphics.drawRect(5, 17, 100, 66);
					graphics.drawString("\u6218\u6597\u80dc\u5229!", 30, 20, 0);
					graphics.drawString(
							"\u83b7\u5f97\u7ecf\u9a8c\u503c:" + String.valueOf(expGain), 10, 34, 0);
					graphics.drawString("\u83b7\u5f97\u91d1\u94b1:"
							+ String.valueOf(this.goldEarned), 10, 48, 0);
					// Gold, level-ups, experience, drops and quest items all check rewardsGiven,
					// so repainting the win screen only draws it again.
					this.silver += this.rewardsGiven ? 0 : this.goldEarned;

					// Levels are gained while the total would reach the next threshold. Each one
					// sets qi and vigor to the new maxima and rebuilds baseAttack and attackPower.
					// For example, level 1 with 0 exp and a gain of 130 passes 125 but not 350, so
					// it ends at level 2 with maxQi 60, maxVigor 84 and baseAttack 12.
					while (!this.rewardsGiven
							&& this.exp + expGain >= this.expForLevel(this.level + 1)) {
						this.level++;
						this.skillPoints++;
						levelUp = true;
						this.qi = 20 * this.level + 20;
						this.maxQi = this.qi;
						this.maxVigor = this.level * this.level + 10
								* this.level + 60;
						this.vigor = this.maxVigor;
						this.baseAttack = 5 * this.level + 2;
						this.attackPower = this.baseAttack
								+ this.attackBonusPercent * this.baseAttack
								/ 100 + this.weaponAttack;
					}

					this.exp += this.rewardsGiven ? 0 : expGain;

					if (levelUp) {
						graphics.drawString("\u7b49\u7ea7\u63d0\u5347\u4e3a\u7b2c" + String.valueOf(this.level)
								+ "\u7ea7", 10, 62, 0);
					}

					// One drop roll into the first free weapon slot
					for (int j = 0; j < 6 && !this.rewardsGiven; j++) {
						if (this.weapons[j] == 9) {
							int prob = this.randomInt(100);

							// Each monster type has its own ranges of the 0 to 99 roll for each
							// weapon, and a weapon already held is skipped; for example, type 3
							// with a roll of 8 gives weapon 3 unless it is already owned. Types
							// outside 2 to 10 have no drops.
							switch (this.battleKind) {
							case 2:
								if (prob <= 2 && prob >= 0
										&& !this.hasWeapon(0)) {
									this.weapons[j] = 0;
									dropName = "\u77ed\u5251";
								} else if (prob <= 6 && prob >= 3
										&& !this.hasWeapon(3)) {
									this.weapons[j] = 3;
									dropName = "\u9752\u5251";
								}
								break;

							case 3:
								if (prob <= 5 && prob >= 0
										&& !this.hasWeapon(0)) {
									this.weapons[j] = 0;
									dropName = "\u77ed\u5251";
								} else if (prob <= 10 && prob >= 6
										&& !this.hasWeapon(3)) {
									this.weapons[j] = 3;
									dropName = "\u9752\u5251";
								} else if (prob <= 14 && prob >= 11
										&& !this.hasWeapon(6)) {
									this.weapons[j] = 6;
									dropName = "\u6994\u5934";
								}
								break;

							case 4:
								if (prob <= 7 && prob >= 0
										&& !this.hasWeapon(0)) {
									this.weapons[j] = 0;
									dropName = "\u77ed\u5251";
								} else if (prob <= 11 && prob >= 8
										&& !this.hasWeapon(1)) {
									this.weapons[j] = 1;
									dropName = "\u94c1\u5251";
								} else if (prob <= 18 && prob >= 12
										&& !this.hasWeapon(3)) {
									this.weapons[j] = 3;
									dropName = "\u9752\u5251";
								} else if (prob <= 25 && prob >= 19
										&& !this.hasWeapon(6)) {
									this.weapons[j] = 6;
									dropName = "\u6994\u5934";
								}
								break;

							case 5:
								if (prob <= 5 && prob >= 0
										&& !this.hasWeapon(1)) {
									this.weapons[j] = 1;
									dropName = "\u94c1\u5251";
								} else if (prob <= 15 && prob >= 6
										&& !this.hasWeapon(3)) {
									this.weapons[j] = 3;
									dropName = "\u9752\u5251";
								} else if (prob <= 18 && prob >= 16
										&& !this.hasWeapon(4)) {
									this.weapons[j] = 4;
									dropName = "\u70c8\u7130\u67aa";
								} else if (prob <= 27 && prob >= 19
										&& !this.hasWeapon(6)) {
									this.weapons[j] = 6;
									dropName = "\u6994\u5934";
								}
								break;

							case 6:
								if (prob <= 8 && prob >= 0
										&& !this.hasWeapon(1)) {
									this.weapons[j] = 1;
									dropName = "\u94c1\u5251";
								} else if (prob <= 14 && prob >= 9
										&& !this.hasWeapon(4)) {
									this.weapons[j] = 4;
									dropName = "\u70c8\u7130\u67aa";
								} else if (prob <= 17 && prob >= 15
										&& !this.hasWeapon(7)) {
									this.weapons[j] = 7;
									dropName = "\u6218\u65a7";
								}
								break;

							case 7:
								if (prob <= 10 && prob >= 0
										&& !this.hasWeapon(1)) {
									this.weapons[j] = 1;
									dropName = "\u94c1\u5251";
								} else if (prob <= 18 && prob >= 11
										&& !this.hasWeapon(4)) {
									this.weapons[j] = 4;
									dropName = "\u70c8\u7130\u67aa";
								} else if (prob <= 23 && prob >= 19
										&& !this.hasWeapon(7)) {
									this.weapons[j] = 7;
									dropName = "\u6218\u65a7";
								}
								break;

							case 8:
								if (prob <= 3 && prob >= 0
										&& !this.hasWeapon(2)) {
									this.weapons[j] = 2;
									dropName = "\u5b88\u62a4\u5251";
								} else if (prob <= 13 && prob >= 4
										&& !this.hasWeapon(4)) {
									this.weapons[j] = 4;
									dropName = "\u70c8\u7130\u67aa";
								} else if (prob <= 19 && prob >= 14
										&& !this.hasWeapon(7)) {
									this.weapons[j] = 7;
									dropName = "\u6218\u65a7";
								}
								break;

							case 9:
								if (prob <= 5 && prob >= 0
										&& !this.hasWeapon(2)) {
									this.weapons[j] = 2;
									dropName = "\u5b88\u62a4\u5251";
								} else if (prob <= 8 && prob >= 6
										&& !this.hasWeapon(5)) {
									this.weapons[j] = 5;
									dropName = "\u7d2b\u7802\u5251";
								} else if (prob <= 15 && prob >= 12
										&& !this.hasWeapon(8)) {
									this.weapons[j] = 8;
									dropName = "\u6218\u795e\u5251";
								}
								break;

							case 10:
								if (prob <= 7 && prob >= 0
										&& !this.hasWeapon(2)) {
									this.weapons[j] = 2;
									dropName = "\u5b88\u62a4\u5251";
								} else if (prob <= 13 && prob >= 8
										&& !this.hasWeapon(5)) {
									this.weapons[j] = 5;
									dropName = "\u7d2b\u7802\u5251";
								} else if (prob <= 19 && prob >= 14
										&& !this.hasWeapon(8)) {
									this.weapons[j] = 8;
									dropName = "\u6218\u795e\u5251";
								}
								break;
							}

							break;
						}
					}

					if (dropName != null) {
						graphics.setColor(0, 255, 255);
						graphics.drawString("\u83b7\u5f97   " + dropName, 10, 70, 0);
					}

					// Outside the arena and with the collect quest taken, a 20 percent roll may
					// add one quest item for monster types 4, 5, 9, 10 and 6, each capped at its
					// target. Tiger skins also need hasTigerSkin.
					if (this.hasCollectQuest && this.areaIndex != 6
							&& !this.rewardsGiven) {
						dropName = null;

						if (this.randomInt(100) < 20) {
							switch (this.battleKind) {
							case 4:
								if (this.collectCounts[0] < 10) {
									this.collectCounts[0]++;
									dropName = "\u9e64\u7075\u8349";
								}

								break;

							case 5:
								if (this.collectCounts[1] < 5) {
									this.collectCounts[1]++;
									dropName = "\u72fc\u7259";
								}

								break;

							case 9:
								if (this.collectCounts[2] < 10) {
									this.collectCounts[2]++;
									dropName = "\u7c73\u4e91\u9999";
								}

								break;

							case 10:
								if (this.collectCounts[3] < 5) {
									this.collectCounts[3]++;
									dropName = "\u96ea\u5ca9";
								}

								break;

							case 6:
								if (this.collectCounts[4] < 20
										&& this.hasTigerSkin) {
									this.collectCounts[4]++;
									dropName = "\u864e\u76ae";
								}
								break;
							}
						}

						if (dropName != null) {
							graphics.setColor(0, 255, 255);
							graphics.drawString("\u83b7\u5f97   " + dropName, 10, 85,
									0);
						}
					}

					// The arena's prize line appears on the 10th win, before the confirm key pays
					// it.
					if (this.areaIndex == 6 && this.arenaWins == 10) {
						graphics.setColor(0, 255, 255);
						graphics.drawString("\u83b7\u5f97\u94f6\u5b5010000\u4e24", 0, 0, 0);
					}
				} else if (!this.rewardsGiven) {
					MenuCanvas.worker = new SplashCanvas(3);
					MG.menu.workerThread = new Thread(MenuCanvas.worker);
					MG.menu.workerThread.start();
					MG.showScreen(MenuCanvas.worker);
				}

				this.rewardsGiven = true;
			}

			// The defeat box stays until openMenu applies the penalties on confirm.
			if (this.battleLost) {
				graphics.setColor(153, 117, 26);
				graphics.fillRect(8, 18, 115, 43);
				graphics.setColor(255, 255, 255);
				graphics.drawRect(8, 17, 115, 44);
				graphics.drawString("\u4f60\u7684\u672c\u9886\u8fd8\u4e0d\u591f\u5f3a\u54df\uff0c", 10, 20, 0);
				graphics.drawString("\u56de\u5bb6\u518d\u4fee\u70bc\u4e00\u4e0b\u5427!", 10, 40, 0);
			}

			// Six cells in 2 columns, each 58x32. Cells 4 and 5 are labelled only when unlocked,
			// which matches the cursor limits in keyPressed.
			if (this.inMapMenu) {
				String areaLabel = "";

				graphics.setColor(0, 0, 100);
				graphics.fillRect(2, 16, 116, 96);
				graphics.setColor(255, 255, 255);

				for (int cell = 0; cell < 6; cell++) {
					graphics.drawRect(2 + cell % 2 * 58, 16 + cell / 2 * 32, 58,
							32);

					switch (cell) {
					case 0:
						areaLabel = "\u57ce\u90ca";
						break;

					case 1:
						areaLabel = "\u8352\u5c9b";
						break;

					case 2:
						areaLabel = "\u5973\u513f\u56fd";
						break;

					case 3:
						areaLabel = "\u52c7\u58eb\u56fd";
						break;

					case 4:
						if (this.hasCollectQuest) {
							areaLabel = "\u771f\u5047\u84ec\u83b1";
						} else {
							areaLabel = null;
						}

						break;

					case 5:
						if (this.questDone[2]) {
							areaLabel = "\u519b\u8425";
						} else {
							areaLabel = null;
						}
					}

					if (areaLabel != null) {
						graphics.drawString(areaLabel, 2 + cell % 2 * 58 + 5,
								16 + cell / 2 * 32 + 8, 0);
					}
				}

				areaLabel = null;
				graphics.setColor(0, 255, 0);
				graphics.drawRect(2 + this.menuCursor % 2 * 58,
						16 + this.menuCursor / 2 * 32, 58, 32);
			}

			// Five entries, with the highlighted one drawn in yellow. The label of entry 2 depends
			// on soundOn.
			if (this.inPauseMenu) {
				graphics.setColor(0, 0, 255);
				graphics.fillRect(20, 20, 70, 75);
				graphics.setColor(255, 255, 255);
				graphics.drawRect(20, 19, 70, 76);

				// Entry 0 needs only the yellow case, because the frame just left the colour
				// white.
				if (this.menuCursor == 0) {
					graphics.setColor(255, 255, 0);
				}

				graphics.drawString("\u7ee7\u7eed\u6e38\u620f", 22, 22, 0);

				if (this.menuCursor == 1) {
					graphics.setColor(255, 255, 0);
				} else {
					graphics.setColor(255, 255, 255);
				}

				graphics.drawString("\u6e38\u620f\u5e2e\u52a9", 22, 37, 0);

				if (this.menuCursor == 2) {
					graphics.setColor(255, 255, 0);
				} else {
					graphics.setColor(255, 255, 255);
				}

				if (this.soundOn) {
					graphics.drawString("\u5173\u95ed\u97f3\u6548", 22, 52, 0);
				} else {
					graphics.drawString("\u6253\u5f00\u97f3\u6548", 22, 52, 0);
				}

				if (this.menuCursor == 3) {
					graphics.setColor(255, 255, 0);
				} else {
					graphics.setColor(255, 255, 255);
				}

				graphics.drawString("\u4fdd\u5b58\u6e38\u620f", 22, 67, 0);

				if (this.menuCursor == 4) {
					graphics.setColor(255, 255, 0);
				} else {
					graphics.setColor(255, 255, 255);
				}

				graphics.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355", 22, 82, 0);
			}

			System.gc();
		} else if (this.loadingTask.step < 12) {
			graphics.setColor(255, 255, 255);

			switch (this.areaIndex) {
			case 0:
				graphics.drawString("\u8fdb\u5165\u57ce\u90ca", 30, 50, 0);
				break;

			case 1:
				graphics.drawString("\u8fdb\u5165\u8352\u5c9b", 30, 50, 0);
				break;

			case 2:
				graphics.drawString("\u8fdb\u5165\u5973\u513f\u56fd", 25, 50, 0);
				break;

			case 3:
				graphics.drawString("\u8fdb\u5165\u52c7\u58eb\u56fd", 25, 50, 0);
				break;

			case 4:
				graphics.drawString("\u8fdb\u5165\u771f\u5047\u84ec\u83b1", 20, 50, 0);
				break;

			case 5:
				graphics.drawString("\u8fdb\u5165\u519b\u8425", 30, 50, 0);
				break;

			case 6:
				graphics.drawString("\u8fdb\u5165\u7ade\u6280\u573a", 25, 50, 0);
				break;
			}

			if (this.loadingTask.step == 4) {
				loadImages();
			} else if (this.loadingTask.step == 8) {
				// Places the player at the spawn and clamps the camera the same way resetState
				// does.
				this.playerX = this.initialX[this.areaIndex];
				this.playerY = this.initialY[this.areaIndex];

				if (this.playerX >= 64) {
					if (this.playerX <= this.mapWidth[this.areaIndex] * 16 - 64) {
						this.cameraX = this.playerX - 64;
					} else {
						this.cameraX = this.mapWidth[this.areaIndex] * 16 - 128;
					}
				} else {
					this.cameraX = 0;
				}

				if (this.playerY >= 64) {
					if (this.playerY <= this.mapHeight[this.areaIndex] * 16 - 64) {
						this.cameraY = this.playerY - 64;
					} else {
						this.cameraY = this.mapHeight[this.areaIndex] * 16 - 128;
					}
				} else {
					this.cameraY = 0;
				}
			}

			// Entering area 3 sets its hint message, which is shown over the map once loading
			// ends.
			if (this.areaIndex == 3) {
				this.message = "\u52c7\u58eb\u56fd\u6709\u5f88\u591a\u5b9d\u85cf\u54df\uff0c\u5230\u5904\u627e\u627e\u5427\uff0c\u4f46\u5b9d\u85cf\u90fd\u6709\u5f88\u591a\u5f3a\u5927\u7684\u5996\u602a\u5b88\u62a4\u7740\uff0c\u5343\u4e07\u5c0f\u5fc3\uff01";
			}
		}
	}

}
