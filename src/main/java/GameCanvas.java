/*
 * Runs a whole isometric tank game on a MIDP Canvas. A thread started by the constructor calls
 * repaint and serviceRepaints about every 80 ms, and each paint call is one frame that both
 * updates and draws, depending on screenState. Key callbacks turn key codes into one-bit masks,
 * which paint turns into pressedKeys and newlyPressed at the start of a frame; lockInput blanks
 * input for a few frames after menu choices. Levels are grids of byte cell codes read by loadMap,
 * and setupSceneAt must run after it to place the player, pickups and entities. cellX, cellY,
 * toRow and toCol convert between cells and map pixels, and offsetX and offsetY scroll map pixels
 * onto the 176×220 screen. Gameplay state lives in static fields shared by the frame step, the
 * movement, shot, entity and tile-timer routines, and the static initializer, which defines the
 * cell code ranges that everything else tests.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Game state lives in static fields shared by paint, the frame thread and the key callbacks. The
 * instance holds only the text labels and the enemy, cannon and boss animations.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Set just before an AlertPanel is shown. hideNotify is called when the dialog takes the
	 * display, and this flag stops it from switching to the interrupted screen 30. showNotify
	 * clears the flag when the canvas is visible again.
	 */
	public static boolean dialogOpen = false;
	/**
	 * Condition of the frame loop in run. The menu's exit entry sets it false, after which run
	 * stops the music and destroys the application.
	 */
	private static boolean running = true;
	/**
	 * Set by markDisplayLost. repaintIfNeeded then makes this canvas current again, once, before
	 * repainting.
	 */
	private static boolean displayReleased;
	/**
	 * Starts true, so paint draws nothing until initDisplay clears it on the frame thread. paint
	 * sets it true on entry and false on exit, so a paint call that arrives while a frame is still
	 * running returns at once.
	 */
	private static boolean skipPaint = true;
	/**
	 * Mask of the key currently down, written by keyPressed and cleared by keyReleased, hideNotify
	 * and lockInput. The mapKey bits are 1 '0', 2 '1', 4 '2', 8 '3', 16 '4', 32 '5', 64 '6', 128
	 * '7', 256 '8', 512 '9', 1024 '*', 2048 '#', and 4096 and 8192 for codes ±6 and ±7.
	 */
	private static int heldKeys;
	/**
	 * Keys released before any frame saw them as pressed. When this is non-zero the end of paint
	 * clears heldKeys, so a tap shorter than one frame still counts for exactly one frame.
	 */
	private static int releasedKeys;
	/**
	 * Copy of heldKeys taken at the start of each frame. Menus compare it for equality with a
	 * single mask, so a held key acts on every frame unless lockInput clears it.
	 */
	private static int pressedKeys;
	/**
	 * Bits in heldKeys that were not in the previous frame's pressedKeys, so it is non-zero only
	 * on the first frame of a press.
	 */
	private static int newlyPressed;
	/**
	 * Frames left during which keyPressed is ignored. run decrements it once per loop, before each
	 * frame.
	 */
	private static long inputLockTime;
	public static Random random;
	/**
	 * Selects what paint does each frame: -5 draws a blast animation and -4 the first two map
	 * codes. 0 loads resources, 1..4 run the splash, title and main menu, and 6..13 and 22..23 the
	 * help menus and text pages. 15 chooses a level, 16 is play, 17 the first-visit story and 18
	 * the room map while a level loads. 19..20 are the boss intro, 21 pause, 24..25 the map view,
	 * 26..27 the bomb, 28 the result and 30 the interrupted screen.
	 */
	private static int screenState = 0;
	/**
	 * State to return to from screen 30, stored by hideNotify. Play (16) is stored as the pause
	 * menu (21).
	 */
	private static int savedState = 0;
	/**
	 * Which help menu, 7 or 23, opened a help page, so the page can return there.
	 */
	private static int previousState = 7;
	/**
	 * 0 while playing, 1 after the boss dies on level 17, 2 after health reaches 0. A non-zero
	 * outcome stops input handling and makes play count countdown down.
	 */
	public static int outcome;
	/**
	 * Frames left before the result screen. It is set to 7 when outcome changes.
	 */
	public static int countdown;
	public static FrameAnimation playerSprite;
	public static FrameAnimation bulletSprite;
	public static FrameAnimation playerBulletSprite;
	public static FrameAnimation trailSprite;
	public static FrameAnimation explosionSprite;
	/**
	 * 32 copies of explosionSprite laid out on a 4×8 grid during the bomb (states 26 and 27). It
	 * is set to null when the bomb ends.
	 */
	public static FrameAnimation[] effectSprites;
	public static FrameAnimation shieldSprite;
	public static FrameAnimation portalSprite;
	public static FrameAnimation doorSpriteA;
	public static FrameAnimation doorSpriteB;
	public static FrameAnimation fireSprite;
	/**
	 * Set once the boss intro on level 17 has played. It shows the boss bar, keeps the player at
	 * row 6 or above and stops dead entities from dropping pickups.
	 */
	public static boolean inCombat = false;
	/**
	 * True from start-up until the story pages of state 17 have been read once. State 18 shows
	 * those pages only while it is set.
	 */
	public static boolean firstVisit = false;
	/**
	 * Graphics of the frame in progress, used by drawClipped. It is null outside paint.
	 */
	public static Graphics graphics;
	private static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static int fontHeight = font.getHeight();
	public static Image background;
	public static Image pickupImage;
	public static Image logo01;
	public static Image logo02;
	public static Image logo03;
	public static Image logo04;
	public static Image gts60Image;
	public static Image iconImage;
	public static Image flyingImage;
	public static Image arrowImage;
	public static Image resultImage;
	public static Image hudLeft;
	public static Image hudRight;
	public static Image lifeIcon;
	public static Image digitImage;
	/**
	 * One flag per room of the 18-room map. A room is drawn on the map screens only when its flag
	 * is set, and the flags are saved with the progress record.
	 */
	public static boolean[] unlocked;
	/**
	 * Four ints per room: the x and y step from the previous room's corner in map cells, then the
	 * room's height and width in cells. The map screens draw each cell as 3 px, starting from (70,
	 * 154).
	 */
	public static int[] roomLayout;
	/**
	 * x and y offsets, in 3 px map cells, of the red mark drawn in room 17.
	 */
	public static int[] bossCell;
	/**
	 * (row, col) pairs per room, marking portals in yellow. Columns are mirrored, so a mark's x is
	 * the room width minus the column.
	 */
	public static int[][] roomPortals;
	public static int[][] roomPickups;
	public static Image[] mapTiles;
	/**
	 * Maps a cell code below 22 to the mapTiles image drawn for it. Image 0 is the floor, which
	 * renderMap draws, so drawTile skips it.
	 */
	public static int[] tileIndex;
	/**
	 * Labels drawn by the menus. Entry 3 of mainItems and entry 1 of pauseItems are replaced by
	 * soundOnText or soundOffText to show the music setting.
	 */
	public String soundOnText = "音乐  开";
	public String soundOffText = "音乐  关";
	public String startHint = "请 按 任 意 键 开 始";
	public String[] helpItems = { "游 戏 简 介", "操 作 说 明", "玩 法 指 南", "客 服 信 息", "返  回" };
	public String loadingText = "载 入 中";
	public String backText = "返  回";
	public String okText = "确  认";
	public String[] pauseItems = { "继  续", "音乐 开", "帮  助", "主 菜 单" };
	public String[] mainItems = { "开  始", "继  续", "排 行 榜", "音乐 开", "帮  助", "关  于", "制 作 组", "退  出" };
	public String labelPlayer = "玩家";
	public String labelTarget = "目标";
	public String labelItem = "道具";
	public String labelPortal = "传送";
	/**
	 * Two MIDI players, for soundFiles 0 and 1, created by loadSounds. Sound 0 loops in the menus;
	 * sound 1 plays once per player shot and loops during the bomb.
	 */
	public static Player[] soundPlayers;
	/**
	 * -1 when nothing plays, otherwise the index of the player last started.
	 */
	public static int currentSound;
	public static boolean soundEnabled;
	public static final String[] soundFiles;
	public static int menuIndex;
	public static int pageIndex;
	public static int currentLevel;
	public static int frameTick;
	public static int blinkTimer;
	/**
	 * Cell code the player arrives on when a level loads, or -1 for the level's default start. It
	 * is saved with the progress record.
	 */
	public static int arrivalCode;
	/**
	 * Closing-tag key of each text section of word.txt, indexed by section number.
	 */
	public static final char[][] keyLetters;
	/**
	 * After a backslash in text, 'n' ends the line, and 'p' also ends the page and starts a
	 * paragraph.
	 */
	public static final char[] escapeChars;
	/**
	 * Characters of the loaded section, and their count in textLength, written by loadText.
	 */
	private static char[] textBuffer;
	private static int textLength;
	private static int pageCount;
	private static int lineCount;
	private static int textTotalHeight;
	private static int textWidth;
	private static int textHeight;
	/**
	 * Per line (1-based in drawText), the first character and one past the last character to draw.
	 */
	private static int[] lineStart;
	private static int[] lineEnd;
	/**
	 * Per page, the 1-based number of its first line.
	 */
	private static int[] lineFirst;
	private static int[] paragraphStarts;
	/**
	 * Pixel step between lines: the font height plus 3.
	 */
	private static int lineHeight;
	/**
	 * Drawing mode given to layoutText: 3 centres each line, 4 scrolls all lines upwards, and any
	 * other value left-aligns.
	 */
	private static int wrapMode;
	/**
	 * Pixels scrolled in mode 4. A value of -1, or any value past textTotalHeight + textHeight,
	 * restarts scrolling at one line height.
	 */
	private static int scrollPos;
	/**
	 * 0 breaks lines at any character; any other value breaks only at spaces.
	 */
	private static int wordWrap;
	/**
	 * True when the player's cell is a portal (code at least portalFirst). interacted blocks a
	 * portal until the player has stepped onto a lower code.
	 */
	public static boolean canInteract;
	public static boolean interacted;
	/**
	 * Animation sequence of the player sprite, row×4 + direction; see setFacing.
	 */
	public static int playerAnim;
	/**
	 * Kept in 0..100 by addHealth. score only grows, shots (shot power) stays in 0..2, lives stays
	 * in 0..6 and is spent by the bomb key, and shield (hits absorbed) stays in 0..3.
	 */
	public static int health;
	public static int score;
	public static int shots;
	public static int lives;
	public static int shield;
	/**
	 * Player position on screen. Subtracting offsetX and offsetY gives map pixels.
	 */
	public static int playerX;
	public static int playerY;
	/**
	 * The player's map position: cellX and cellY of the arrival cell, plus 12 on y, moved with
	 * each accepted step.
	 */
	public static int startX;
	public static int startY;
	/**
	 * Map cell under the player, changed only by accepted moves and by level setup.
	 */
	public static int playerRow;
	public static int playerCol;
	/**
	 * Screen position of the track sprite behind the moving player, set at the end of movePlayer.
	 */
	public static int trailX;
	public static int trailY;
	public static int trailSequence;
	/**
	 * Number of live shots in the parallel shot arrays, at most 20. removeShot keeps the slots
	 * packed.
	 */
	public static int shotCount;
	/**
	 * Number of live explosions, at most 20. effectPos holds their map pixels and effectTimer the
	 * frames each has left.
	 */
	public static int effectCount;
	public static int[][] effectPos;
	public static int[] effectTimer;
	public static int[] shotDirection;
	public static int[][] shotPos;
	public static int[] shotState;
	public static int[] shotOwner;
	/**
	 * Counts down from 28, once per frame, in updateEffects. drawBlast draws stage 28 minus this
	 * value, and updateShot deals blast damage when it is 2.
	 */
	public static int blastTimer;
	/**
	 * Starting hit points by entity type: enemy, cannon, boss.
	 */
	public static final int[] startValues;
	/**
	 * Capacity per entity type (15 enemies, 20 cannons, 1 boss), equal to the array sizes from
	 * initEntities. spawnEntity ignores calls beyond it.
	 */
	public static final int[] maxCounts;
	public FrameAnimation[] enemySprites;
	public FrameAnimation[] cannonSprites;
	public FrameAnimation bossSprite;
	/**
	 * Frames of play counted by updateEntities and wrapped to 0 after 65535. Enemies fire when it
	 * is a multiple of 15, and cannons when it is 0 or 2 modulo 20.
	 */
	public static int frameCounter;
	/**
	 * Live enemies, cannons and bosses, indexed by type 0, 1 and 2. entityTotal is their sum.
	 */
	public static int[] entityCounts;
	public static int entityTotal;
	/**
	 * Enemy map pixels as x, y pairs: enemy k uses entries 2k and 2k+1.
	 */
	public static int[] enemyPos;
	public static int[][] cannonPos;
	public static int[] bossPos;
	/**
	 * Hit points. A value of 0 marks the entity for removal on the next updateEntities.
	 */
	public static int[] enemyHp;
	public static int[] cannonHp;
	public static int bossHp;
	/**
	 * Frame within the boss's current mode; see updateBoss.
	 */
	public static int bossTimer;
	/**
	 * 1..3 are attack patterns and 4..6 are pauses between them.
	 */
	public static int bossMode;
	/**
	 * What the boss does this frame: 0 fires a blast, 1 a pair of shots, 2 nothing.
	 */
	public static int bossAction;
	/**
	 * Animation sequence per enemy or cannon, row×4 + direction like playerAnim. The boss keeps
	 * only the row.
	 */
	public static int[] enemyFacing;
	/**
	 * Frames until the entity returns to its idle row after moving or firing.
	 */
	public static int[] enemyCooldown;
	public static int[] cannonFacing;
	public static int[] cannonCooldown;
	public static int bossFacing;
	public static int bossCooldown;
	/**
	 * Squared screen distances, 80 px for cannons and 60 px for enemies, within which they react
	 * to the player.
	 */
	public static int cannonRangeSq;
	public static int enemyRangeSq;
	/**
	 * Player screen position, copied at the start of updateAI.
	 */
	public static int viewX;
	public static int viewY;
	/**
	 * Grid size from the map file header.
	 */
	public static int mapRows;
	public static int mapCols;
	/**
	 * cols×50 and rows×25. cellX uses (mapWidthPx − 50) / 2 as the x of cell (0, 0).
	 */
	public static int mapWidthPx;
	public static int mapHeightPx;
	/**
	 * Cell codes and code ranges of mapCells, assigned in the static initializer. The ranges are
	 * ordered so that tests such as code >= portalFirst, or burnFirst <= code < burnLast, select
	 * whole groups.
	 */
	public static byte cellEmpty;
	public static byte cellBurnable;
	public static byte cellDoorA;
	public static byte cellDoorB;
	public static byte cellBomb;
	public static byte cellEnemy;
	public static byte cellCannon;
	public static byte cellBoss;
	public static byte cellStart;
	public static byte spawnFirst;
	public static byte spawnLast;
	public static byte cellBlocked;
	public static byte itemFirst;
	public static byte itemLast;
	public static byte spawnedFirst;
	public static byte spawnedLast;
	public static byte burnFirst;
	public static byte burnLast;
	public static byte crumbleFirst;
	public static byte crumbleLast;
	/**
	 * Capacity of spawnList, in entries.
	 */
	public static byte maxSpawns;
	/**
	 * Threshold used by loadMapData while decoding stored cell bytes.
	 */
	public static byte encodedLimit;
	public static byte portalFirst;
	public static int spawnCount;
	/**
	 * Frames since pickups last respawned (tileTimer) and since enemies were last added
	 * (spawnTimer), both counted in tickMap.
	 */
	public static int tileTimer;
	public static int spawnTimer;
	/**
	 * Known pickups as (row, col, kind) triples, with kind 0..3 as in useItem.
	 */
	public static int[] spawnList;
	/**
	 * Passability classes returned by tileKind. Only tileWalkable cells can be entered, and only
	 * tileBlocked cells stop shots.
	 */
	public static byte tileWalkable;
	public static byte tileSolid;
	public static byte tileBlocked;
	public static byte[] tileKinds;
	/**
	 * Flags from tileFlagOf. flagSpecial cells are destroyed by the bomb and crumble when an
	 * explosion on them ends.
	 */
	public static byte flagNone;
	public static byte flagSpecial;
	public static byte[] tileFlags;
	public static final int[] portalLinks;
	public static final int[] portalLevels;
	/**
	 * Row-major cell codes of the loaded level, at index row×mapCols + col. It is null between
	 * clearLevel and loadMap.
	 */
	public static byte[] mapCells;
	/**
	 * Added to map pixels to get screen pixels. movePlayer changes these to scroll the view.
	 */
	public static int offsetX;
	public static int offsetY;
	
	/**
	 * One frame: take a snapshot of input, run the step for screenState, then release the frame.
	 * Most states update and draw in the same call; several only set screenState and let the next
	 * frame draw. Cases 3, 19, 24 and 26 have no break, so their setup runs straight into the next
	 * state's frame.
	 */
	public final void paint(final Graphics graphics) {
		if (skipPaint) {
			return;
		}
		skipPaint = true;
		// Example: a previous pressedKeys of 0 and heldKeys of 32 give newlyPressed 32. On the
		// next frame, with the key still held, pressedKeys is 32 and newlyPressed is 0.
		newlyPressed = ((~pressedKeys)&heldKeys);
		pressedKeys = heldKeys;
		// Kept in a static field for drawClipped and cleared at the end of the frame.
		GameCanvas.graphics = graphics;
		GameCanvas.graphics.setFont(GameCanvas.font);

		switch (screenState) {
			// Draws a blast at (60, 60) with frameTick as its stage, in the same phases as
			// drawBlast. A disc grows from 9 px (0..3), then gains sparkles up to 23 px away
			// (4..14), then holds at 37 px (15..17). A beam then widens 3 px a stage towards the
			// lower right (18..23), and the full beam is shown for 24..27.
			case -5: {
				final int edgeColor = 0x9999FF;
				graphics.setClip(0, 0, 176, 220);
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 176, 220);
				if (frameTick <= 3) {
					graphics.setColor(16777215);
					graphics.fillArc(60 - (4 + frameTick), 60 - (4 + frameTick), 9 + 2 * frameTick, 9 + 2 * frameTick, 0, 360);
					graphics.setColor(edgeColor);
					graphics.drawArc(60 - (4 + frameTick) + 1, 60 - (4 + frameTick) + 1, 9 + 2 * frameTick - 2, 9 + 2 * frameTick - 2, 0, 360);
					graphics.setColor(255);
					graphics.drawArc(60 - (4 + frameTick), 60 - (4 + frameTick), 9 + 2 * frameTick, 9 + 2 * frameTick, 0, 360);
				} else if (frameTick <= 14) {
					graphics.setColor(16777215);
					graphics.fillArc(60 - (4 + frameTick), 60 - (4 + frameTick), 9 + 2 * frameTick, 9 + 2 * frameTick, 0, 360);
					graphics.setColor(edgeColor);
					graphics.drawArc(60 - (4 + frameTick) + 1, 60 - (4 + frameTick) + 1, 9 + 2 * frameTick - 2, 9 + 2 * frameTick - 2, 0, 360);
					graphics.setColor(255);
					graphics.drawArc(60 - (4 + frameTick), 60 - (4 + frameTick), 9 + 2 * frameTick, 9 + 2 * frameTick, 0, 360);
					for (int i = 0; i < 10; ++i) {
						final int size = Math.abs(random.nextInt())%6+1;
						final int dx = Math.abs(random.nextInt())%47-23;
						final int dy = Math.abs(random.nextInt())%47-23;
						graphics.setColor(16777215);
						graphics.fillArc(60 - dx, 60 - dy, size, size, 0, 360);
					}
				} else if (frameTick <= 17) {
					graphics.setColor(16777215);
					graphics.fillArc(42, 42, 37, 37, 0, 360);
					graphics.setColor(edgeColor);
					graphics.drawArc(43, 43, 35, 35, 0, 360);
					graphics.setColor(255);
					graphics.drawArc(42, 42, 37, 37, 0, 360);
				} else if (frameTick <= 23) {
					graphics.setColor(edgeColor);
					graphics.drawLine(60, 60 + (frameTick - 17) * 3 - 1, 260, 180 + (frameTick - 17) * 3 - 1);
					graphics.drawLine(60, 60 - (frameTick - 17) * 3 + 1, 260, 180 - (frameTick - 17) * 3 + 1);
					graphics.drawLine(60, 60 + (frameTick - 17) * 3 - 2, 260, 180 + (frameTick - 17) * 3 - 2);
					graphics.drawLine(60, 60 - (frameTick - 17) * 3 + 2, 260, 180 - (frameTick - 17) * 3 + 2);
					graphics.drawLine(60, 60 + (frameTick - 17) * 3 - 3, 260, 180 + (frameTick - 17) * 3 - 3);
					graphics.drawLine(60, 60 - (frameTick - 17) * 3 + 3, 260, 180 - (frameTick - 17) * 3 + 3);
					graphics.setColor(255);
					graphics.drawLine(60, 60 + (frameTick - 17) * 3, 260, 180 + (frameTick - 17) * 3);
					graphics.drawLine(60, 60 - (frameTick - 17) * 3 + 1, 260, 180 - (frameTick - 17) * 3 + 1);
					graphics.setColor(16777215);
					graphics.fillArc(42, 42, 37, 37, 0, 360);
					graphics.setColor(255);
					graphics.drawArc(42, 42, 37, 37, 0, 360);
					graphics.setColor(edgeColor);
					graphics.drawArc(43, 43, 35, 35, 0, 360);
					graphics.setColor(16777215);
					graphics.drawLine(60, 60, 260, 180);
					for (int i = 0; i < (frameTick - 17) * 3 - 3; ++i) {
						graphics.drawLine(60, 60 + i, 260, 180 + i);
						graphics.drawLine(60, 60 - i, 260, 180 - i);
					}
				} else if (frameTick <= 27) {
					graphics.setColor(edgeColor);
					graphics.drawLine(60, 77, 260, 197);
					graphics.drawLine(60, 43, 260, 163);
					graphics.drawLine(60, 76, 260, 196);
					graphics.drawLine(60, 44, 260, 164);
					graphics.drawLine(60, 75, 260, 195);
					graphics.drawLine(60, 45, 260, 165);
					graphics.setColor(255);
					graphics.drawLine(60, 78, 260, 198);
					graphics.drawLine(60, 43, 260, 163);
					graphics.setColor(16777215);
					graphics.fillArc(42, 42, 37, 37, 0, 360);
					graphics.setColor(255);
					graphics.drawArc(42, 42, 37, 37, 0, 360);
					graphics.setColor(edgeColor);
					graphics.drawArc(43, 43, 35, 35, 0, 360);
					graphics.setColor(16777215);
					graphics.drawLine(60, 60, 260, 180);
					for (int i = 0; i < 15; ++i) {
						graphics.drawLine(60, 60 + i, 260, 180 + i);
						graphics.drawLine(60, 60 - i, 260, 180 - i);
					}
				}
				++frameTick;
				// frameTick stops at 27, so the last phase stays on screen.
				if (frameTick >= 27) {
					frameTick = 27;
				}
				break;
			}
			// Shows the first two cell codes of the loaded map, or a notice when no map is loaded.
			case -4: {
				graphics.setClip(0, 0, 176, 220);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
				graphics.setColor(16777215);
				if (mapCells == null) {
					graphics.drawString("no data", 20, 20, 0);
					break;
				}
				graphics.drawString("data 0 " + mapCells[0], 20, 20, 0);
				graphics.drawString("data 1 " + mapCells[1], 20, 40, 0);
				break;
			}
			// One-time start-up. Image registration comes before the .sfb loads, and reloadImages
			// comes after them. initEntities must run before loadEntitySprites, which fills the
			// arrays it creates. All images load in a single try, so one missing file leaves that
			// image and every later one null. The state then moves to the splash.
			case 0: {
				setTextStyle(GameCanvas.font.getHeight(), 0);
				arrivalCode = -1;
				FrameAnimation.registerImage("/tk1.png");
				FrameAnimation.registerImage("/tk2.png");
				FrameAnimation.registerImage("/pao.png");
				FrameAnimation.registerImage("/boss-1.png");
				FrameAnimation.registerImage("/zidan-2.png");
				FrameAnimation.registerImage("/zidan-3.png");
				FrameAnimation.registerImage("/guiji.png");
				FrameAnimation.registerImage("/baozha.png");
				FrameAnimation.registerImage("/baohuzhao.png");
				FrameAnimation.registerImage("/12.png");
				FrameAnimation.registerImage("/8.png");
				FrameAnimation.registerImage("/9.png");
				FrameAnimation.registerImage("/huoranshao.png");
				GameCanvas.unlocked = new boolean[18];
				for (int i = 0; i < 18; ++i) {
					GameCanvas.unlocked[i] = false;
				}
				initArrays();
				initEntities();
				resetProgress();
				GameCanvas.playerSprite = FrameAnimation.load("/tk1.sfb");
				GameCanvas.bulletSprite = FrameAnimation.load("/zidan-2.sfb");
				GameCanvas.playerBulletSprite = FrameAnimation.load("/zidan-3.sfb");
				GameCanvas.trailSprite = FrameAnimation.load("/guiji.sfb");
				GameCanvas.explosionSprite = FrameAnimation.load("/baozha.sfb");
				GameCanvas.shieldSprite = FrameAnimation.load("/baohuzhao.sfb");
				GameCanvas.portalSprite = FrameAnimation.load("/12.sfb");
				GameCanvas.doorSpriteA = FrameAnimation.load("/8.sfb");
				GameCanvas.doorSpriteB = FrameAnimation.load("/8.sfb");
				GameCanvas.fireSprite = FrameAnimation.load("/huoranshao.sfb");
				loadEntitySprites();
				FrameAnimation.reloadImages();
				GameCanvas.mapTiles = new Image[10];
				int i = 0;
				try {
					while (i < 10) {
						GameCanvas.mapTiles[i] = Image.createImage("/m" + i + ".png");
						++i;
					}
					GameCanvas.background = Image.createImage("/logo1.png");
					GameCanvas.logo01 = Image.createImage("/LOGO-01.png");
					GameCanvas.logo02 = Image.createImage("/LOGO-02.png");
					GameCanvas.logo03 = Image.createImage("/LOGO-03.png");
					GameCanvas.logo04 = Image.createImage("/LOGO-04.png");
					GameCanvas.gts60Image = Image.createImage("/gts-60.png");
					GameCanvas.arrowImage = Image.createImage("/anniu.png");
					GameCanvas.resultImage = Image.createImage("/shenglishibai.png");
					GameCanvas.hudLeft = Image.createImage("/jiemian-03.png");
					GameCanvas.hudRight = Image.createImage("/jiemian-04.png");
					GameCanvas.lifeIcon = Image.createImage("/daodan.png");
					GameCanvas.pickupImage = Image.createImage("/daoju.png");
					GameCanvas.flyingImage = Image.createImage("/baoxian.png");
					GameCanvas.digitImage = Image.createImage("/shuzi.png");
					GameCanvas.iconImage = Image.createImage("/icon.png");
				}
				catch (Exception ex) {}
				loadSounds();
				screenState = 1;
				GameCanvas.firstVisit = true;
				frameTick = 0;
				break;
			}
			// Splash: each image stays for 30 frames, about 2.4 s at 80 ms a frame. Frame 90 loads
			// the menu background and moves to the title.
			case 1: {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 176, 220);
				graphics.drawImage(GameCanvas.background, 88, 110, 3);
				if (frameTick == 30) {
					try {
						GameCanvas.background = Image.createImage("/logo2.png");
					}
					catch (Exception ex2) {}
				}
				else if (frameTick == 60) {
					try {
						GameCanvas.background = Image.createImage("/logo3.png");
					}
					catch (Exception ex3) {}
				}
				else if (frameTick == 90) {
					try {
						GameCanvas.background = Image.createImage("/jiemian-01.png");
					}
					catch (Exception ex4) {}
					frameTick = 0;
					screenState = 2;
					break;
				}
				++frameTick;
				break;
			}
			// Title: frameTick cycles 0..3 and the hint is hidden on 2, so it blinks. Any key
			// moves to the menu, with input locked so the same press does not also select an
			// entry.
			case 2: {
				drawTitle(graphics);
				graphics.setColor(16777215);
				if (frameTick != 2) {
					graphics.drawString(startHint, 88, 180, 17);
				}
				if (pressedKeys != 0) {
					screenState = 3;
					frameTick = 0;
					menuIndex = 0;
					if (pressedKeys != 0) {
						lockInput(2L);
					}
				}
				++frameTick;
				if (frameTick > 3) {
					frameTick = 0;
				}
				break;
			}
			// Setup for the main menu. There is no break, so the menu frame below also runs now.
			case 3: {
				screenState = 4;
				frameTick = 0;
				menuIndex = 0;
				try {
					GameCanvas.background = Image.createImage("/jiemian-01.png");
				}
				catch (Exception ex5) {}
			}
			// Main menu: one entry at a time, between two arrows that slide 3 px in and out with
			// frameTick. Keys 16 or 4 step back, 64 or 256 step forward, 32 or 4096 select, and
			// menuIndex wraps within 0..7.
			case 4: {
				playSound(0, -1);
				drawTitle(graphics);
				final int leftX = 30 + frameTick;
				final int rightX = 131 - frameTick;
				graphics.setClip(0, 0, 176, 220);
				graphics.setColor(65453);
				if (menuIndex == 3) {
					mainItems[menuIndex] = (soundEnabled ? soundOnText : soundOffText);
				}
				graphics.drawString(mainItems[menuIndex], 88, 180, 17);
				final int halfHeight = fontHeight / 2;
				// The arrows are two 15×11 windows on arrowImage moving 30..33 and 131..128.
				// The right one is drawn 15 px left, so its window shows the image's second 15 px
				// column.
				graphics.setClip(leftX, 180 + halfHeight - 5, 15, 11);
				graphics.drawImage(GameCanvas.arrowImage, leftX, 180 + halfHeight - 5, 0);
				graphics.setClip(rightX, 180 + halfHeight - 5, 15, 11);
				graphics.drawImage(GameCanvas.arrowImage, rightX - 15, 180 + halfHeight - 5, 0);
				if (pressedKeys == 16 || pressedKeys == 4) {
					--menuIndex;
				}
				if (pressedKeys == 64 || pressedKeys == 256) {
					++menuIndex;
				}
				if (pressedKeys == 32 || pressedKeys == 4096) {
					switch (menuIndex) {
						// New game: every room is locked again and level 0 loads through state 18.
						case 0: {
							for (int i = 0; i < 18; ++i) {
								unlocked[i] = false;
							}
							background = null;
							screenState = 18;
							currentLevel = 0;
							blinkTimer = 0;
							stopSound();
							if (pressedKeys != 0) {
								lockInput(2L);
							}
							break;
						}
						// Continue: loadRecords restores the level, the arrival code and the
						// unlocked rooms before state 18 loads that level.
						case 1: {
							background = null;
							loadRecords();
							screenState = 18;
							blinkTimer = 0;
							stopSound();
							if (pressedKeys != 0) {
								lockInput(2L);
							}
							break;
						}
						case 2: {
							// Keeps hideNotify from switching to screen 30 while the ranking
							// dialog covers the canvas.
							dialogOpen = true;
							new AlertPanel(Display.getDisplay(GTSMIDlet.app), this).showRanking(119);
							break;
						}
						case 3: {
							soundEnabled = !soundEnabled;
							mainItems[menuIndex] = (soundEnabled ? soundOnText : soundOffText);
							if (!soundEnabled) {
								stopSound();
							}
							break;
						}
						case 4: {
							screenState = 6;
							menuIndex = 0;
							break;
						}
						case 5: {
							screenState = 12;
							loadTextPage();
							break;
						}
						case 6: {
							screenState = 13;
							loadTextPage();
							break;
						}
						case 7: {
							// skipPaint keeps later paint calls from drawing while run leaves its
							// loop.
							running = false;
							skipPaint = true;
							break;
						}
					}
				}
				// Wraps the entry: -1 becomes 7 and 8 becomes 0.
				if (menuIndex < 0) {
					menuIndex = 7;
				}
				if (menuIndex == 8) {
					menuIndex = 0;
				}
				// Clears the masks and ignores presses for two frames. A held key therefore acts
				// once, because heldKeys stays empty until the next keyPressed.
				if (pressedKeys != 0) {
					lockInput(2L);
				}
				++frameTick;
				if (frameTick > 3) {
					frameTick = 0;
				}
				break;
			}
			// Help menu setup. State 6 comes from the main menu and 22 from pause; each leads to
			// its own menu state, 7 or 23, so Back returns to the right place.
			case 6:
			case 22: {
				try {
					GameCanvas.background = Image.createImage("/jiemian-02.png");
				}
				catch (Exception ex6) {}
				if (GameCanvas.screenState == 6) {
					GameCanvas.screenState = 7;
				}
				else {
					GameCanvas.screenState = 23;
				}
				GameCanvas.menuIndex = 0;
				break;
			}
			// Help menu with five entries, menuIndex 0..4. Entries 0..3 open text pages 8..11
			// after noting this menu in previousState. Music plays only when the menu was opened
			// from the main menu.
			case 7:
			case 23: {
				if (GameCanvas.screenState == 7) {
					playSound(0, -1);
				}
				if (pressedKeys == 16 || pressedKeys == 4) {
					--GameCanvas.menuIndex;
				}
				if (pressedKeys == 64 || pressedKeys == 256) {
					++GameCanvas.menuIndex;
				}
				if (pressedKeys == 32 || pressedKeys == 4096) {
					switch (GameCanvas.menuIndex) {
						case 0: {
							GameCanvas.previousState = GameCanvas.screenState;
							GameCanvas.screenState = 8;
							loadTextPage();
							break;
						}
						case 1: {
							GameCanvas.previousState = GameCanvas.screenState;
							GameCanvas.screenState = 9;
							loadTextPage();
							break;
						}
						case 2: {
							GameCanvas.previousState = GameCanvas.screenState;
							GameCanvas.screenState = 10;
							loadTextPage();
							break;
						}
						case 3: {
							GameCanvas.previousState = GameCanvas.screenState;
							GameCanvas.screenState = 11;
							loadTextPage();
							break;
						}
						case 4: {
							if (GameCanvas.screenState == 7) {
								GameCanvas.screenState = 3;
							}
							else {
								// Back from the pause help: the help image replaced background, so
								// the floor image is rendered again before play resumes.
								GameCanvas.screenState = 16;
								renderMap(true);
							}
							break;
						}
					}
				}
				if (GameCanvas.menuIndex < 0) {
					GameCanvas.menuIndex = 4;
				}
				if (GameCanvas.menuIndex == 5) {
					GameCanvas.menuIndex = 0;
				}
				if (pressedKeys != 0) {
					lockInput(2L);
				}
				graphics.setClip(0, 0, 176, 220);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
				graphics.drawImage(GameCanvas.background, 0, 6, 0);
				graphics.setColor(16777215);
				for (int i = 0; i < 5; ++i) {
					graphics.drawString(helpItems[i], 88, 40 + i * 25 + 6, 17);
				}
				final int leftX = 30 + frameTick;
				final int halfHeight = GameCanvas.fontHeight / 2;
				final int rightX = 131 - frameTick;
				graphics.setClip(leftX, 40 + GameCanvas.menuIndex * 25 + 6 + halfHeight - 5, 15, 11);
				graphics.drawImage(GameCanvas.arrowImage, leftX, 40 + GameCanvas.menuIndex * 25 + 6 + halfHeight - 5, 0);
				graphics.setClip(rightX, 40 + GameCanvas.menuIndex * 25 + halfHeight - 5 + 6, 15, 11);
				graphics.drawImage(GameCanvas.arrowImage, rightX - 15, 40 + GameCanvas.menuIndex * 25 + 6 + halfHeight - 5, 0);
				++frameTick;
				if (frameTick > 3) {
					frameTick = 0;
				}
				break;
			}
			// Text pages. States 8..11 are help topics and return to previousState; 12 and 13 come
			// from the main menu and return there. Keys 4 and 256 turn pages with wraparound, and
			// a new press of 4096, 2048 or 8192 leaves.
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13: {
				if (GameCanvas.previousState == 7 || GameCanvas.screenState == 12 || GameCanvas.screenState == 13) {
					playSound(0, -1);
				}
				graphics.setClip(0, 0, 176, 220);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
				graphics.drawImage(GameCanvas.background, 0, 6, 0);
				graphics.setColor(16777215);
				drawText(graphics, GameCanvas.pageIndex + 1, 19, 36);
				// The arrows appear only when there are earlier or later pages.
				if (GameCanvas.pageCount > 1 && GameCanvas.pageIndex > 0) {
					for (int i = 0; i < 5; ++i) {
						graphics.drawLine(88 - i, 23 + i + 6, 88 + i, 23 + i + 6);
					}
				}
				if (GameCanvas.pageCount > 1 && GameCanvas.pageIndex < GameCanvas.pageCount - 1) {
					for (int i = 0; i < 5; ++i) {
						graphics.drawLine(88 - (4 - i), 161 + i + 6, 88 + (4 - i), 161 + i + 6);
					}
				}
				graphics.drawString(okText, 4, 216, 36);
				graphics.drawString(backText, 172, 216, 40);
				if (pressedKeys == 4) {
					--GameCanvas.pageIndex;
				}
				if (pressedKeys == 256) {
					++GameCanvas.pageIndex;
				}
				if (GameCanvas.pageIndex > GameCanvas.pageCount - 1) {
					GameCanvas.pageIndex = 0;
				}
				if (GameCanvas.pageIndex < 0) {
					GameCanvas.pageIndex = GameCanvas.pageCount - 1;
				}
				if (newlyPressed == 4096 || newlyPressed == 2048 || newlyPressed == 8192) {
					if (GameCanvas.screenState != 8 && GameCanvas.screenState != 9 && GameCanvas.screenState != 10 && GameCanvas.screenState != 11) {
						GameCanvas.screenState = 3;
					}
					else {
						GameCanvas.screenState = GameCanvas.previousState;
					}
				}
				if (pressedKeys != 0) {
					lockInput(2L);
				}
				break;
			}
			// Level choice: keys 4 and 256 cycle menuIndex over 0..17, shown as Map 1..18. Select
			// loads that level through state 18.
			case 15: {
				if (pressedKeys == 4) {
					--GameCanvas.menuIndex;
				}
				if (pressedKeys == 256) {
					++GameCanvas.menuIndex;
				}
				if (pressedKeys != 32 && pressedKeys != 4096) {
					if (GameCanvas.menuIndex < 0) {
						GameCanvas.menuIndex = 17;
					}
					if (GameCanvas.menuIndex > 17) {
						GameCanvas.menuIndex = 0;
					}
					graphics.setClip(0, 0, 176, 220);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 176, 220);
					graphics.setColor(16777215);
					graphics.drawString("Map" + (GameCanvas.menuIndex + 1), 68, 80, 0);
					graphics.drawString(">", 48, 80, 0);
					break;
				}
				GameCanvas.background = null;
				GameCanvas.screenState = 18;
				GameCanvas.currentLevel = GameCanvas.menuIndex;
				GameCanvas.blinkTimer = 0;
				stopSound();
				if (pressedKeys != 0) {
					lockInput(2L);
				}
				break;
			}
			// Play. Input and the portal check come first, then entity and shot updates. Drawing
			// then runs from back to front: floor image, map tiles, track, entities behind the
			// player, player and shield, cells in front of the player, entities in front,
			// explosions, shots and HUD. tickMap runs last, so its tile changes show on the next
			// frame.
			case 16: {
				if (outcome == 0) {
					byte cell;
					// Standing on a cell code of portalFirst (59) or above moves the player to
					// another map. interacted stays true after an arrival until the player steps
					// onto a lower code, so landing on the arrival portal does not send the player
					// straight back.
					if (canInteract && !interacted && (cell = mapCells[playerRow * mapCols + playerCol]) >= portalFirst) {
						// portalLinks turns the portal's code into the code of the cell to arrive
						// on. portalLevels turns that arrival code into a 1-based level number.
						// Example: cell 59 gives portalLinks[0] 64, so arrivalCode is 63; then
						// portalLevels[4] is 2, so currentLevel is 1.
						arrivalCode = GameCanvas.portalLinks[cell - portalFirst] - 1;
						currentLevel = GameCanvas.portalLevels[arrivalCode - portalFirst] - 1;
						// The old map, pickups and entities are discarded before state 18 loads
						// the destination. setupSceneAt then enters the new map at the cell whose
						// code is arrivalCode.
						clearLevel();
						GameCanvas.screenState = 18;
						canInteract = false;
						interacted = true;
						frameTick = 0;
						GameCanvas.blinkTimer = 0;
						break;
					}
					// Firing reacts to newlyPressed, so holding the key fires once. The shot
					// starts from the player's map position, with the current power as its state.
					if (newlyPressed == 32) {
						setFacing(-1, 0);
						addShot(GameCanvas.playerAnim % 4, GameCanvas.shots, GameCanvas.playerX - GameCanvas.offsetX, GameCanvas.playerY - GameCanvas.offsetY, 0);
						playSound(1, 1);
					}
					// Key to direction: 4 gives 3, 256 gives 0, 16 gives 2 and 64 gives 1, each
					// with row 1, the moving animation.
					if (pressedKeys == 4) {
						setFacing(3, 1);
					}
					if (pressedKeys == 256) {
						setFacing(0, 1);
					}
					if (pressedKeys == 16) {
						setFacing(2, 1);
					}
					if (pressedKeys == 64) {
						setFacing(1, 1);
					}
					// After a move, a pickup recorded for the new cell is used and its cell is
					// cleared.
					if (pressedKeys == 64 || pressedKeys == 16 || pressedKeys == 4 || pressedKeys == 256) {
						movePlayer();
						int spawn;
						if ((spawn = findSpawn(playerRow, playerCol)) >= 0) {
							useItem(spawn);
							clearTile(playerRow, playerCol);
						}
						// Reaching row 6 or above on level 17 before the fight has started plays
						// the boss intro.
						if (GameCanvas.currentLevel == 17 && !GameCanvas.inCombat && GameCanvas.playerRow <= 6) {
							GameCanvas.screenState = 19;
							break;
						}
					}
					else if (newlyPressed != 32) {
						setFacing(-1, 2);
					}
					if (newlyPressed == 4096 || newlyPressed == 2048) {
						GameCanvas.screenState = 21;
						GameCanvas.menuIndex = 0;
						lockInput(5L);
					}
					// Key '1' (mask 2) spends one of lives on a bomb; with none left it does
					// nothing. Either way, the rest of this frame is skipped.
					if (pressedKeys == 2) {
						if (GameCanvas.lives > 0) {
							GameCanvas.screenState = 26;
							GameCanvas.frameTick = 0;
							addLives(-1);
						}
						break;
					}
					// Key '0' (mask 1) opens the map view.
					if (pressedKeys == 1) {
						GameCanvas.screenState = 24;
						break;
					}
					// A win does not break, so this frame still updates and draws; a loss skips
					// the rest of the frame.
					if (bossHp == 0 && currentLevel == 17) {
						outcome = 1;
						countdown = 7;
					}
					if (health == 0) {
						outcome = 2;
						countdown = 7;
						break;
					}
				}
				else {
					// After a win or a loss, play keeps running without input until countdown
					// reaches 0.
					--countdown;
					if (countdown == 0) {
						GameCanvas.screenState = 28;
						break;
					}
				}
				updateEntities();
				updateEffects();
				graphics.setClip(0, 0, 176, 220);
				graphics.drawImage(GameCanvas.background, 0, 0, 0);
				drawMap(graphics);
				// playerAnim / 4 == 1 is the moving row, the only row that shows the track.
				if (GameCanvas.playerAnim / 4 == 1) {
					graphics.setClip(0, 0, 176, 220);
					GameCanvas.trailSprite.play(GameCanvas.trailSequence, FrameAnimation.loopMode, -1);
					GameCanvas.trailSprite.draw(GameCanvas.trailX, GameCanvas.trailY, graphics);
				}
				graphics.setClip(0, 0, 176, 220);
				drawSprites(graphics, true);
				graphics.setClip(0, 0, 176, 220);
				if (GameCanvas.outcome != 2) {
					graphics.setClip(0, 0, 176, 220);
					GameCanvas.playerSprite.play(GameCanvas.playerAnim, FrameAnimation.loopMode, -1);
					// The sprite is drawn 5 px right of and 14 px below the player point, and the
					// shield 25 px left of and 40 px above that.
					GameCanvas.playerSprite.draw(GameCanvas.playerX + 5, GameCanvas.playerY + 14, graphics);
					if (GameCanvas.shield > 0) {
						graphics.setClip(0, 0, 176, 220);
						GameCanvas.shieldSprite.play(0, FrameAnimation.loopMode, -1);
						GameCanvas.shieldSprite.draw(GameCanvas.playerX + 5 - 25, GameCanvas.playerY + 14 - 40, graphics);
					}
					// Cells below and beside the player are drawn again, clipped to the 42×32 box
					// around it, so walls standing in front cover it. The clip is set again before
					// each call because drawCell can change it.
					final int row = GameCanvas.playerRow;
					final int col = GameCanvas.playerCol;
					graphics.setClip(GameCanvas.playerX - 18, GameCanvas.playerY - 16, 42, 32);
					drawCell(graphics, row + 1, col);
					graphics.setClip(GameCanvas.playerX - 18, GameCanvas.playerY - 16, 42, 32);
					drawCell(graphics, row, col + 1);
					graphics.setClip(GameCanvas.playerX - 18, GameCanvas.playerY - 16, 42, 32);
					drawCell(graphics, row + 1, col + 1);
					graphics.setClip(GameCanvas.playerX - 18, GameCanvas.playerY - 16, 42, 32);
					drawCell(graphics, row + 2, col + 1);
					graphics.setClip(GameCanvas.playerX - 18, GameCanvas.playerY - 16, 42, 32);
					drawCell(graphics, row + 1, col + 2);
				}
				graphics.setClip(0, 0, 176, 220);
				drawSprites(graphics, false);
				// All explosions share explosionSprite, so they show the same frame. Each is
				// placed at its map pixels plus the offsets, 10 px lower.
				for (int i = 0; i < GameCanvas.effectCount; ++i) {
					GameCanvas.explosionSprite.play(0, FrameAnimation.stopMode, -1);
					graphics.setClip(0, 0, 176, 220);
					GameCanvas.explosionSprite.draw(GameCanvas.effectPos[i][0] + GameCanvas.offsetX, GameCanvas.effectPos[i][1] + 10 + GameCanvas.offsetY, graphics);
				}
				// Shot state 3 is a blast, drawn by drawBlast. Other shots use the enemy bullet
				// sprite when shotOwner is 1 and the player's otherwise, with the direction as the
				// sequence.
				for (int i = 0; i < GameCanvas.shotCount; ++i) {
					if (GameCanvas.shotState[i] != 3) {
						if (GameCanvas.shotOwner[i] == 1) {
							GameCanvas.bulletSprite.play(GameCanvas.shotDirection[i], FrameAnimation.loopMode, -1);
							graphics.setClip(0, 0, 176, 220);
							GameCanvas.bulletSprite.draw(GameCanvas.shotPos[i][0] + GameCanvas.offsetX, GameCanvas.shotPos[i][1] + GameCanvas.offsetY, graphics);
						}
						else {
							GameCanvas.playerBulletSprite.play(GameCanvas.shotDirection[i], FrameAnimation.loopMode, -1);
							graphics.setClip(0, 0, 176, 220);
							GameCanvas.playerBulletSprite.draw(GameCanvas.shotPos[i][0] + GameCanvas.offsetX, GameCanvas.shotPos[i][1] + GameCanvas.offsetY, graphics);
						}
					}
					else {
						graphics.setClip(0, 0, 176, 220);
						drawBlast(GameCanvas.shotPos[i][0] + GameCanvas.offsetX, GameCanvas.shotPos[i][1] + GameCanvas.offsetY, graphics);
					}
				}
				drawHud(graphics);
				// Advances burning and crumbling cells, respawns pickups and adds enemies.
				tickMap();
				FrameAnimation.updateAll();
				break;
			}
			// First-visit story: the play view drawn without updates, covered by a box of text
			// pages. Any new key turns a page; after the last page play starts and firstVisit is
			// cleared, so the story shows only once.
			case 17: {
				graphics.setClip(0, 0, 176, 220);
				graphics.drawImage(GameCanvas.background, 0, 0, 0);
				drawMap(graphics);
				if (GameCanvas.playerAnim / 4 == 1) {
					graphics.setClip(0, 0, 176, 220);
					GameCanvas.trailSprite.play(GameCanvas.trailSequence, FrameAnimation.loopMode, -1);
					GameCanvas.trailSprite.draw(GameCanvas.trailX, GameCanvas.trailY, graphics);
				}
				graphics.setClip(0, 0, 176, 220);
				drawSprites(graphics, true);
				graphics.setClip(0, 0, 176, 220);
				if (GameCanvas.outcome != 2) {
					graphics.setClip(0, 0, 176, 220);
					GameCanvas.playerSprite.play(GameCanvas.playerAnim, FrameAnimation.loopMode, -1);
					GameCanvas.playerSprite.draw(GameCanvas.playerX + 5, GameCanvas.playerY + 14, graphics);
					if (GameCanvas.shield > 0) {
						graphics.setClip(0, 0, 176, 220);
						GameCanvas.shieldSprite.play(0, FrameAnimation.loopMode, -1);
						GameCanvas.shieldSprite.draw(GameCanvas.playerX + 5 - 25, GameCanvas.playerY + 14 - 40, graphics);
					}
					final int row = GameCanvas.playerRow;
					final int col = GameCanvas.playerCol;
					graphics.setClip(GameCanvas.playerX - 18, GameCanvas.playerY - 16, 42, 32);
					drawCell(graphics, row + 1, col);
					graphics.setClip(GameCanvas.playerX - 18, GameCanvas.playerY - 16, 42, 32);
					drawCell(graphics, row, col + 1);
					graphics.setClip(GameCanvas.playerX - 18, GameCanvas.playerY - 16, 42, 32);
					drawCell(graphics, row + 1, col + 1);
					graphics.setClip(GameCanvas.playerX - 18, GameCanvas.playerY - 16, 42, 32);
					drawCell(graphics, row + 2, col + 1);
					graphics.setClip(GameCanvas.playerX - 18, GameCanvas.playerY - 16, 42, 32);
					drawCell(graphics, row + 1, col + 2);
				}
				graphics.setClip(0, 0, 176, 220);
				drawSprites(graphics, false);
				for (int i = 0; i < GameCanvas.effectCount; ++i) {
					GameCanvas.explosionSprite.play(0, FrameAnimation.stopMode, -1);
					graphics.setClip(0, 0, 176, 220);
					GameCanvas.explosionSprite.draw(GameCanvas.effectPos[i][0] + GameCanvas.offsetX, GameCanvas.effectPos[i][1] + 10 + GameCanvas.offsetY, graphics);
				}
				for (int i = 0; i < GameCanvas.shotCount; ++i) {
					if (GameCanvas.shotState[i] != 3) {
						if (GameCanvas.shotOwner[i] == 1) {
							GameCanvas.bulletSprite.play(shotDirection[i], FrameAnimation.loopMode, -1);
							graphics.setClip(0, 0, 176, 220);
							GameCanvas.bulletSprite.draw(shotPos[i][0] + GameCanvas.offsetX, shotPos[i][1] + GameCanvas.offsetY, graphics);
						}
						else {
							GameCanvas.playerBulletSprite.play(shotDirection[i], FrameAnimation.loopMode, -1);
							graphics.setClip(0, 0, 176, 220);
							GameCanvas.playerBulletSprite.draw(shotPos[i][0] + GameCanvas.offsetX, shotPos[i][1] + GameCanvas.offsetY, graphics);
						}
					}
					else {
						graphics.setClip(0, 0, 176, 220);
						drawBlast(GameCanvas.shotPos[i][0] + GameCanvas.offsetX, GameCanvas.shotPos[i][1] + GameCanvas.offsetY, graphics);
					}
				}
				drawHud(graphics);
				graphics.setColor(0);
				graphics.fillRect(25, 51, 126, 118);
				graphics.setColor(16777215);
				graphics.drawRect(25, 51, 126, 118);
				drawText(graphics, GameCanvas.pageIndex + 1, 29, 55);
				if (GameCanvas.pageCount > 1 && GameCanvas.pageIndex < GameCanvas.pageCount - 1) {
					for (int i = 0; i < 5; ++i) {
						graphics.drawLine(88 - (4 - i), 167 + i, 88 + (4 - i), 167 + i);
					}
				}
				if (GameCanvas.newlyPressed != 0) {
					if (GameCanvas.pageIndex < GameCanvas.pageCount - 1) {
						++GameCanvas.pageIndex;
					}
					else {
						GameCanvas.screenState = 16;
						GameCanvas.firstVisit = false;
					}
					lockInput(2L);
				}
				break;
			}
			// Room map shown while a level loads. Room corners add up the roomLayout steps from
			// (70, 154) at 3 px a cell; room 1, for example, starts at (70 − 33, 154 + 18) = (37,
			// 172). Unlocked rooms are outlined, with portals in yellow and pickups in green.
			case 18: {
				graphics.setClip(0, 0, 176, 220);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
				graphics.setColor(16777215);
				int roomX = 70;
				int roomY = 154;
				int currentX = 0;
				int currentY = 0;
				for (int i = 0; i < 18; ++i) {
					roomX += GameCanvas.roomLayout[i * 4] * 3;
					roomY += GameCanvas.roomLayout[i * 4 + 1] * 3;
					if (i == GameCanvas.currentLevel) {
						currentX = roomX;
						currentY = roomY;
					}
					if (GameCanvas.unlocked[i]) {
						graphics.setColor(16777215);
						graphics.setClip(0, 0, 176, 220);
						graphics.drawRect(roomX, roomY, GameCanvas.roomLayout[i * 4 + 3] * 3, GameCanvas.roomLayout[i * 4 + 2] * 3);
						int count = GameCanvas.roomPortals[i].length / 2;
						graphics.setClip(roomX, roomY, GameCanvas.roomLayout[i * 4 + 3] * 3, GameCanvas.roomLayout[i * 4 + 2] * 3);
						graphics.setColor(16776960);
						for (int j = 0; j < count; ++j) {
							graphics.fillRect(roomX + (GameCanvas.roomLayout[i * 4 + 3] - GameCanvas.roomPortals[i][j * 2 + 1]) * 3 - 2, roomY + GameCanvas.roomPortals[i][j * 2] * 3 - 2, 5, 5);
						}
						graphics.setClip(0, 0, 176, 220);
						count = GameCanvas.roomPickups[i].length / 2;
						graphics.setColor(65280);
						for (int j = 0; j < count; ++j) {
							graphics.fillRect(roomX + (GameCanvas.roomLayout[i * 4 + 3] - GameCanvas.roomPickups[i][j * 2 + 1]) * 3 - 2, roomY + GameCanvas.roomPickups[i][j * 2] * 3 - 2, 5, 5);
						}
						if (i == 17) {
							final int exitX = roomX + GameCanvas.bossCell[0] * 3;
							final int exitY = roomY + GameCanvas.bossCell[1] * 3;
							graphics.setColor(16711680);
							graphics.fillArc(exitX - 3, exitY - 3, 7, 7, 0, 360);
						}
					}
				}
				// The player mark: columns are mirrored like the portal marks, and rows go down.
				final int markerX = currentX + (GameCanvas.mapCols - 1 - GameCanvas.playerCol) * 3;
				final int markerY = currentY + GameCanvas.playerRow * 3;
				graphics.setClip(0, 0, 176, 220);
				// The current room and the player mark are drawn only from the second frame after
				// the map load. The outline is white in four of every five frames, because
				// blinkTimer grows by 10 each frame.
				if (GameCanvas.frameTick > 4) {
					if (GameCanvas.blinkTimer / 10 % 5 != 0) {
						graphics.setColor(16777215);
					}
					else {
						graphics.setColor(0);
					}
					graphics.drawRect(currentX, currentY, GameCanvas.roomLayout[GameCanvas.currentLevel * 4 + 3] * 3, GameCanvas.roomLayout[GameCanvas.currentLevel * 4 + 2] * 3);
					graphics.setColor(255);
					graphics.fillArc(markerX - 3, markerY - 3, 7, 7, 0, 360);
				}
				final int halfHeight = GameCanvas.fontHeight / 2;
				graphics.setColor(255);
				// Legend: each mark sits left of its label, the labels are right-aligned at x 174,
				// and rows are fontHeight + 2 apart.
				graphics.fillArc(164 - 2 * GameCanvas.fontHeight - 4, 11 + halfHeight - 3, 7, 7, 0, 360);
				graphics.setColor(16777215);
				graphics.drawString(labelPlayer, 174, 11, 24);
				graphics.setColor(16711680);
				graphics.fillArc(164 - 2 * GameCanvas.fontHeight - 4, 11 + GameCanvas.fontHeight + 2 + halfHeight - 3, 7, 7, 0, 360);
				graphics.setColor(16777215);
				graphics.drawString(labelTarget, 174, 11 + GameCanvas.fontHeight + 2, 24);
				graphics.setColor(16776960);
				graphics.fillRect(164 - 2 * GameCanvas.fontHeight - 4, 11 + (GameCanvas.fontHeight + 2) * 2 + halfHeight - 3, 5, 5);
				graphics.setColor(16777215);
				graphics.drawString(labelPortal, 174, 11 + (GameCanvas.fontHeight + 2) * 2, 24);
				graphics.setColor(65280);
				graphics.fillRect(164 - 2 * GameCanvas.fontHeight - 4, 11 + (GameCanvas.fontHeight + 2) * 3 + halfHeight - 3, 5, 5);
				graphics.setColor(16777215);
				graphics.drawString(labelItem, 174, 11 + (GameCanvas.fontHeight + 2) * 3, 24);
				blinkTimer += 10;
				String s = loadingText;
				graphics.setColor(16777215);
				// One dot per four frames, reaching five before the state ends at frame 24.
				for (int i = 0; i < frameTick / 4; ++i) {
					s = s + ".";
				}
				graphics.drawString(s, 173, 217, 40);
				++frameTick;
				// Frame 4 loads map resource /1 to /18 for levels 0..17 and places the player on
				// arrivalCode.
				if (frameTick == 4) {
					loadMap(new StringBuffer().append(currentLevel + 1).toString());
					setupSceneAt(arrivalCode);
					GameCanvas.unlocked[GameCanvas.currentLevel] = true;
				}
				// Frame 24 leaves the map. The player faces direction 2 in the idle row, shots and
				// explosions are cleared, progress is saved and the floor image is rendered for
				// the new map. Then either the story pages (section 9 of word.txt in a 118×110
				// box) or play follow.
				if (frameTick >= 24) {
					setFacing(2, 2);
					setupScene();
					if (GameCanvas.firstVisit) {
						screenState = 17;
						loadText("/word.txt", 9, null);
						layoutText(GameCanvas.font, 1, 118, 110);
						pageIndex = 0;
					}
					else {
						GameCanvas.screenState = 16;
					}
					saveRecords();
					renderMap(true);
					frameTick = 0;
					skipPaint = false;
				}
				break;
			}
			// Boss intro setup: the player is put on cell (6, 3) at screen (132, 165), with
			// offsets chosen so that this cell lies under it. There is no break, so the first
			// intro frame runs now.
			case 19: {
				GameCanvas.playerRow = 6;
				GameCanvas.playerCol = 3;
				GameCanvas.startX = cellX(GameCanvas.playerRow, GameCanvas.playerCol);
				GameCanvas.startY = cellY(GameCanvas.playerRow, GameCanvas.playerCol) + 12;
				GameCanvas.playerX = 132;
				GameCanvas.playerY = 165;
				GameCanvas.offsetX = GameCanvas.playerX - GameCanvas.startX;
				GameCanvas.offsetY = GameCanvas.playerY - GameCanvas.startY;
				renderMap(false);
				GameCanvas.screenState = 20;
				GameCanvas.frameTick = 0;
			}
			// Boss intro: 16 frames. After frame 4 the player keeps moving in its facing
			// direction, and the screen flashes red on frames 0, 5, 10 and 15. Play then resumes
			// with inCombat set.
			case 20: {
				if (frameTick > 4) {
					movePlayer();
				}
				graphics.drawImage(GameCanvas.background, 0, 0, 0);
				drawMap(graphics);
				if (GameCanvas.playerAnim / 4 == 1) {
					GameCanvas.trailSprite.play(GameCanvas.trailSequence, FrameAnimation.loopMode, -1);
					GameCanvas.trailSprite.draw(GameCanvas.trailX, GameCanvas.trailY, graphics);
				}
				graphics.setClip(0, 0, 176, 220);
				drawSprites(graphics, true);
				graphics.setClip(0, 0, 176, 220);
				if (GameCanvas.outcome != 2) {
					graphics.setClip(0, 0, 176, 220);
					GameCanvas.playerSprite.play(GameCanvas.playerAnim, FrameAnimation.loopMode, -1);
					GameCanvas.playerSprite.draw(GameCanvas.playerX + 5, GameCanvas.playerY + 14, graphics);
					if (GameCanvas.shield > 0) {
						graphics.setClip(0, 0, 176, 220);
						GameCanvas.shieldSprite.play(0, FrameAnimation.loopMode, -1);
						GameCanvas.shieldSprite.draw(GameCanvas.playerX + 5 - 25, GameCanvas.playerY + 14 - 40, graphics);
					}
					final int row = GameCanvas.playerRow;
					final int col = GameCanvas.playerCol;
					graphics.setClip(GameCanvas.playerX - 18, GameCanvas.playerY - 16, 42, 32);
					drawCell(graphics, row + 1, col);
					graphics.setClip(GameCanvas.playerX - 18, GameCanvas.playerY - 16, 42, 32);
					drawCell(graphics, row, col + 1);
					graphics.setClip(GameCanvas.playerX - 18, GameCanvas.playerY - 16, 42, 32);
					drawCell(graphics, row + 1, col + 1);
				}
				graphics.setClip(0, 0, 176, 220);
				drawSprites(graphics, false);
				for (int i = 0; i < GameCanvas.effectCount; ++i) {
					GameCanvas.explosionSprite.play(0, FrameAnimation.stopMode, -1);
					GameCanvas.explosionSprite.draw(GameCanvas.effectPos[i][0] + GameCanvas.offsetX, GameCanvas.effectPos[i][1] + 10 + GameCanvas.offsetY, graphics);
				}
				for (int i = 0; i < GameCanvas.shotCount; ++i) {
					if (GameCanvas.shotState[i] != 3) {
						if (GameCanvas.shotOwner[i] == 1) {
							GameCanvas.bulletSprite.play(shotDirection[i], FrameAnimation.loopMode, -1);
							GameCanvas.bulletSprite.draw(shotPos[i][0] + GameCanvas.offsetX, shotPos[i][1] + GameCanvas.offsetY, graphics);
						}
						else {
							GameCanvas.playerBulletSprite.play(shotDirection[i], FrameAnimation.loopMode, -1);
							GameCanvas.playerBulletSprite.draw(shotPos[i][0] + GameCanvas.offsetX, shotPos[i][1] + GameCanvas.offsetY, graphics);
						}
					}
					else {
						drawBlast(GameCanvas.shotPos[i][0] + GameCanvas.offsetX, GameCanvas.shotPos[i][1] + GameCanvas.offsetY, graphics);
					}
				}
				if (frameTick % 5 == 0) {
					graphics.setColor(16711680);
					graphics.setClip(0, 0, 176, 220);
					graphics.fillRect(0, 0, 176, 220);
				}
				++frameTick;
				if (frameTick > 15) {
					GameCanvas.screenState = 16;
					GameCanvas.inCombat = true;
				}
				break;
			}
			// Pause menu: four entries, menuIndex 0..3, and key 8192 resumes at once. The
			// main-menu entry resets progress and discards the level, so a later Continue reads
			// the saved record.
			case 21: {
				if (pressedKeys == 16 || pressedKeys == 4) {
					--GameCanvas.menuIndex;
				}
				if (pressedKeys == 64 || pressedKeys == 256) {
					++GameCanvas.menuIndex;
				}
				if (pressedKeys == 32 || pressedKeys == 4096) {
					switch (GameCanvas.menuIndex) {
						case 0: {
							GameCanvas.screenState = 16;
							break;
						}
						case 1: {
							GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
							pauseItems[GameCanvas.menuIndex] = (GameCanvas.soundEnabled ? soundOnText : soundOffText);
							if (!GameCanvas.soundEnabled) {
								stopSound();
							}
							break;
						}
						case 2: {
							GameCanvas.screenState = 22;
							break;
						}
						case 3: {
							resetProgress();
							setupScene();
							arrivalCode = -1;
							clearLevel();
							GameCanvas.screenState = 3;
							break;
						}
					}
				}
				if (pressedKeys == 8192) {
					GameCanvas.screenState = 16;
					break;
				}
				if (GameCanvas.menuIndex < 0) {
					GameCanvas.menuIndex = 3;
				}
				if (GameCanvas.menuIndex == 4) {
					GameCanvas.menuIndex = 0;
				}
				if (pressedKeys != 0) {
					lockInput(2L);
				}
				// Six lines high: the four entries plus one spare line above and one below.
				final int boxHeight = 6 * (GameCanvas.fontHeight + 4);
				graphics.setClip(0, 0, 176, 220);
				graphics.setColor(65535);
				graphics.drawRect(30, 60, 116, boxHeight);
				graphics.setColor(0);
				graphics.fillRect(32, 62, 112, boxHeight - 4);
				graphics.setColor(16777215);
				for (int i = 0; i < 4; ++i) {
					if (i == 1) {
						pauseItems[i] = (GameCanvas.soundEnabled ? soundOnText : soundOffText);
					}
					graphics.drawString(pauseItems[i], 88, 62 + (i + 1) * (GameCanvas.fontHeight + 4), 17);
				}
				graphics.drawString("<", 42, 62 + (GameCanvas.menuIndex + 1) * (GameCanvas.fontHeight + 4), 0);
				graphics.drawString(">", 134, 62 + (GameCanvas.menuIndex + 1) * (GameCanvas.fontHeight + 4), 24);
				break;
			}
			// Map view entry: restarts the reveal and falls into state 25.
			case 24: {
				GameCanvas.frameTick = 0;
				GameCanvas.screenState = 25;
			}
			// Map view: the same room map as state 18, revealed from the bottom by a black cover
			// that shrinks 10 px a frame with a green edge, fully open after 22 frames. frameTick
			// drops from above 500 to 400, so the mark keeps blinking, hidden one frame in five. A
			// new press of '0' returns to play.
			case 25: {
				graphics.setClip(0, 0, 176, 220);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
				graphics.setColor(16777215);
				int roomX = 70;
				int roomY = 154;
				int currentX = 0;
				int currentY = 0;
				for (int i = 0; i < 18; ++i) {
					roomX += GameCanvas.roomLayout[i * 4] * 3;
					roomY += GameCanvas.roomLayout[i * 4 + 1] * 3;
					if (i == GameCanvas.currentLevel) {
						currentX = roomX;
						currentY = roomY;
					}
					if (GameCanvas.unlocked[i]) {
						graphics.setColor(16777215);
						graphics.setClip(0, 0, 176, 220);
						graphics.drawRect(roomX, roomY, GameCanvas.roomLayout[i * 4 + 3] * 3, GameCanvas.roomLayout[i * 4 + 2] * 3);
						int count = GameCanvas.roomPortals[i].length / 2;
						graphics.setClip(roomX, roomY, GameCanvas.roomLayout[i * 4 + 3] * 3, GameCanvas.roomLayout[i * 4 + 2] * 3);
						graphics.setColor(16776960);
						for (int j = 0; j < count; ++j) {
							graphics.fillRect(roomX + (GameCanvas.roomLayout[i * 4 + 3] - GameCanvas.roomPortals[i][j * 2 + 1]) * 3 - 2, roomY + GameCanvas.roomPortals[i][j * 2] * 3 - 2, 5, 5);
						}
						graphics.setClip(0, 0, 176, 220);
						count = GameCanvas.roomPickups[i].length / 2;
						graphics.setColor(65280);
						for (int j = 0; j < count; ++j) {
							graphics.fillRect(roomX + (GameCanvas.roomLayout[i * 4 + 3] - GameCanvas.roomPickups[i][j * 2 + 1]) * 3 - 2, roomY + GameCanvas.roomPickups[i][j * 2] * 3 - 2, 5, 5);
						}
						if (i == 17) {
							final int exitX = roomX + GameCanvas.bossCell[0] * 3;
							final int exitY = roomY + GameCanvas.bossCell[1] * 3;
							graphics.setColor(16711680);
							graphics.fillArc(exitX - 3, exitY - 3, 7, 7, 0, 360);
						}
					}
				}
				final int markerX = currentX + (GameCanvas.mapCols - 1 - GameCanvas.playerCol) * 3;
				final int markerY = currentY + GameCanvas.playerRow * 3;
				graphics.setClip(0, 0, 176, 220);
				if (GameCanvas.frameTick / 10 % 5 != 0) {
					graphics.setColor(255);
					graphics.fillArc(markerX - 3, markerY - 3, 7, 7, 0, 360);
				}
				final int halfHeight = GameCanvas.fontHeight / 2;
				graphics.setColor(255);
				graphics.fillArc(164 - 2 * GameCanvas.fontHeight - 4, 11 + halfHeight - 3, 7, 7, 0, 360);
				graphics.setColor(16777215);
				graphics.drawString(labelPlayer, 174, 11, 24);
				graphics.setColor(16711680);
				graphics.fillArc(164 - 2 * GameCanvas.fontHeight - 4, 11 + GameCanvas.fontHeight + 2 + halfHeight - 3, 7, 7, 0, 360);
				graphics.setColor(16777215);
				graphics.drawString(labelTarget, 174, 11 + GameCanvas.fontHeight + 2, 24);
				graphics.setColor(16776960);
				graphics.fillRect(164 - 2 * GameCanvas.fontHeight - 4, 11 + (GameCanvas.fontHeight + 2) * 2 + halfHeight - 3, 5, 5);
				graphics.setColor(16777215);
				graphics.drawString(labelPortal, 174, 11 + (GameCanvas.fontHeight + 2) * 2, 24);
				graphics.setColor(65280);
				graphics.fillRect(164 - 2 * GameCanvas.fontHeight - 4, 11 + (GameCanvas.fontHeight + 2) * 3 + halfHeight - 3, 5, 5);
				graphics.setColor(16777215);
				graphics.drawString(labelItem, 174, 11 + (GameCanvas.fontHeight + 2) * 3, 24);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220 - frameTick);
				graphics.setColor(65280);
				graphics.fillRect(0, 220 - frameTick, 176, 2);
				frameTick += 10;
				if (frameTick > 500) {
					frameTick = 400;
				}
				if (newlyPressed == 1) {
					if (pressedKeys != 0) {
						lockInput(2L);
					}
					GameCanvas.screenState = 16;
				}
				break;
			}
			// Bomb setup: 32 explosion copies, marked finished, for the 4×8 grid of bursts. There
			// is no break.
			case 26: {
				GameCanvas.effectSprites = new FrameAnimation[32];
				for (int i = 0; i < 32; ++i) {
					GameCanvas.effectSprites[i] = GameCanvas.explosionSprite.copy(false);
					GameCanvas.effectSprites[i].finished = true;
				}
				GameCanvas.screenState = 27;
			}
			// Bomb. Frames 0..10 show three images crossing the screen, 35 px left and 21 px down
			// a frame. From frame 11 the view shakes by -5..4 px and sound 1 loops, and frames
			// 11..30 each start one random burst. Frame 31 adds explosions on visible entities and
			// on visible flagged or burnable cells. Frame 38 deals the damage and returns to play.
			case 27: {
				int shakeX = 0;
				int shakeY = 0;
				if (frameTick >= 11) {
					shakeX = Math.abs(random.nextInt())%10-5;
					shakeY = Math.abs(random.nextInt())%10-5;
					graphics.translate(shakeX, shakeY);
				}
				graphics.drawImage(GameCanvas.background, 0, 0, 0);
				drawMap(graphics);
				if (frameTick < 11) {
					graphics.setClip(0, 0, 176, 220);
					graphics.drawImage(GameCanvas.flyingImage, 176 - frameTick * 5 * 7, 20 + frameTick * 3 * 7, 0);
					graphics.drawImage(GameCanvas.flyingImage, 276 - frameTick * 5 * 7, -4 + frameTick * 3 * 7, 0);
					graphics.drawImage(GameCanvas.flyingImage, 216 - frameTick * 5 * 7, -40 + frameTick * 3 * 7, 0);
				}
				graphics.setClip(0, 0, 176, 220);
				drawSprites(graphics, true);
				graphics.setClip(0, 0, 176, 220);
				if (GameCanvas.outcome != 2) {
					graphics.setClip(0, 0, 176, 220);
					GameCanvas.playerSprite.play(GameCanvas.playerAnim, FrameAnimation.loopMode, -1);
					GameCanvas.playerSprite.draw(GameCanvas.playerX + 5, GameCanvas.playerY + 14, graphics);
					if (GameCanvas.shield > 0) {
						graphics.setClip(0, 0, 176, 220);
						GameCanvas.shieldSprite.play(0, FrameAnimation.loopMode, -1);
						GameCanvas.shieldSprite.draw(GameCanvas.playerX + 5 - 25, GameCanvas.playerY + 14 - 40, graphics);
					}
					final int row = playerRow;
					final int col = playerCol;
					graphics.setClip(GameCanvas.playerX - 18, GameCanvas.playerY - 16, 42, 32);
					drawCell(graphics, row + 1, col);
					graphics.setClip(GameCanvas.playerX - 18, GameCanvas.playerY - 16, 42, 32);
					drawCell(graphics, row, col + 1);
					graphics.setClip(GameCanvas.playerX - 18, GameCanvas.playerY - 16, 42, 32);
					drawCell(graphics, row + 1, col + 1);
				}
				graphics.setClip(0, 0, 176, 220);
				drawSprites(graphics, false);
				graphics.setClip(0, 0, 176, 220);
				for (int i = 0; i < GameCanvas.effectCount; ++i) {
					GameCanvas.explosionSprite.play(0, FrameAnimation.stopMode, -1);
					GameCanvas.explosionSprite.draw(GameCanvas.effectPos[i][0] + GameCanvas.offsetX, GameCanvas.effectPos[i][1] + 10 + GameCanvas.offsetY, graphics);
				}
				if (frameTick >= 11) {
					if (frameTick < 31) {
						final int k = Math.abs(random.nextInt())%32;
						GameCanvas.effectSprites[k].start(0, FrameAnimation.stopMode, 1);
					}
					else if (frameTick == 31) {
						for (int i = 0; i < GameCanvas.entityCounts[0]; ++i) {
							final int x = GameCanvas.enemyPos[i * 2] + GameCanvas.offsetX + 5;
							final int y = GameCanvas.enemyPos[i * 2 + 1] + GameCanvas.offsetY + 14 + 12;
							if (x - 23 < 176 && y - 32 < 220 && x - 23 + 42 > 0 && y > 0) {
								addEffect(toRow(GameCanvas.enemyPos[i * 2], GameCanvas.enemyPos[i * 2 + 1]), toCol(GameCanvas.enemyPos[i * 2], GameCanvas.enemyPos[i * 2 + 1]));
							}
						}
						for (int i = 0; i < GameCanvas.entityCounts[1]; ++i) {
							final int x = GameCanvas.cannonPos[i][0] + GameCanvas.offsetX + 5;
							final int y = GameCanvas.cannonPos[i][1] + GameCanvas.offsetY + 14 + 12;
							if (x - 22 < 176 && y - 35 < 220 && x - 22 + 43 > 0 && y > 0) {
								addEffect(toRow(GameCanvas.cannonPos[i][0], GameCanvas.cannonPos[i][1]), toCol(GameCanvas.cannonPos[i][0], GameCanvas.cannonPos[i][1]));
							}
						}
						for (int i = 0; i < GameCanvas.entityCounts[2]; ++i) {
							final int x = GameCanvas.bossPos[0] + GameCanvas.offsetX + 5;
							final int y = GameCanvas.bossPos[1] + GameCanvas.offsetY + 14 + 12;
							if (x < 176 && y < 220) {
								addEffect(toRow(GameCanvas.bossPos[0], GameCanvas.bossPos[1]), toCol(GameCanvas.bossPos[0], GameCanvas.bossPos[1]));
							}
						}
						for (int i = 0, length = GameCanvas.mapCells.length; i < length; ++i) {
							if (tileFlagOf(i) == GameCanvas.flagSpecial || GameCanvas.mapCells[i] == GameCanvas.cellBurnable) {
								final int row = i / GameCanvas.mapCols;
								final int col = i % GameCanvas.mapCols;
								final int x = cellX(row, col) + GameCanvas.offsetX;
								final int y = cellY(row, col) + GameCanvas.offsetY;
								if (x + 25 > 0 && x < 176 && y + 12 > 0 && y < 220) {
									addEffect(row, col);
								}
							}
						}
					}
					else if (frameTick == 38) {
						for (int i = 0; i < GameCanvas.entityCounts[0]; ++i) {
							final int x = GameCanvas.enemyPos[i * 2] + GameCanvas.offsetX + 5;
							final int y = GameCanvas.enemyPos[i * 2 + 1] + GameCanvas.offsetY + 14 + 12;
							if (x - 23 < 176 && y - 32 < 220 && x - 23 + 42 > 0 && y > 0) {
								// Each visible enemy, cannon or boss loses 50. Enemies (20) and
								// cannons (40) die, and the boss loses a twentieth of its 1000.
								adjustHp(0, i, -50);
							}
						}
						for (int i = 0; i < GameCanvas.entityCounts[1]; ++i) {
							final int x = GameCanvas.cannonPos[i][0] + GameCanvas.offsetX + 5;
							final int y = GameCanvas.cannonPos[i][1] + GameCanvas.offsetY + 14 + 12;
							if (x - 22 < 176 && y - 35 < 220 && x - 22 + 43 > 0 && y > 0) {
								adjustHp(1, i, -50);
							}
						}
						for (int i = 0; i < GameCanvas.entityCounts[2]; ++i) {
							final int x = GameCanvas.bossPos[0] + GameCanvas.offsetX + 5;
							final int y = GameCanvas.bossPos[1] + GameCanvas.offsetY + 14 + 12;
							if (x < 176 && y < 220) {
								adjustHp(2, i, -50);
							}
						}
						// Visible bomb cells are removed, and visible flagged or burnable cells
						// start crumbling.
						fadeBombs();
						crumbleVisible();
						GameCanvas.effectSprites = null;
						GameCanvas.screenState = 16;
						stopSound();
						frameTick = 0;
						break;
					}
					graphics.setClip(0, 0, 176, 220);
					for (int i = 0; i < 32; ++i) {
						GameCanvas.effectSprites[i].nextFrame();
						GameCanvas.effectSprites[i].draw(i % 4 * 50 + 25, i / 4 * 30 + 15, graphics);
					}
				}
				if (frameTick >= 11) {
					playSound(1, -1);
					graphics.translate(-shakeX, -shakeY);
				}
				++frameTick;
				break;
			}
			// Result: the 28 px clip at y 70 shows the top band of resultImage for a win and the
			// band 28 px lower for a loss. On select the score dialog opens. A win returns to the
			// main menu with progress reset; a loss restarts the current level from arrivalCode
			// with full health and lives.
			case 28: {
				graphics.setClip(0, 70, 176, 28);
				if (GameCanvas.outcome == 1) {
					graphics.drawImage(GameCanvas.resultImage, 88, 70, 17);
				}
				else {
					graphics.drawImage(GameCanvas.resultImage, 88, 42, 17);
				}
				if (pressedKeys != 32 && pressedKeys != 4096) {
					break;
				}
				if (GameCanvas.outcome == 1) {
					dialogOpen = true;
					new AlertPanel(Display.getDisplay(GTSMIDlet.app), this).show(119, score);
					resetProgress();
					setupScene();
					clearLevel();
					arrivalCode = -1;
					GameCanvas.screenState = 3;
					GameCanvas.outcome = 0;
					GameCanvas.inCombat = false;
					break;
				}
				dialogOpen = true;
				new AlertPanel(Display.getDisplay(GTSMIDlet.app), this).show(119, score);
				resetProgress();
				clearLevel();
				setupScene();
				loadMap(new StringBuffer().append(currentLevel + 1).toString());
				setupSceneAt(arrivalCode);
				GameCanvas.screenState = 16;
				renderMap(false);
				GameCanvas.outcome = 0;
				GameCanvas.inCombat = false;
				GameCanvas.frameTick = 0;
				break;
			}
			// Shown after the canvas was hidden. Select returns to savedState, with input locked
			// for five frames.
			case 30: {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
				graphics.setColor(16777215);
				graphics.drawString("\u6309 5 \u8fd4\u56de", 88, 100, 17);
				if (pressedKeys != 32 && pressedKeys != 4096) {
					break;
				}
				GameCanvas.screenState = GameCanvas.savedState;
				lockInput(5L);
				break;
			}
			default: {
				break;
			}
		}
		
		// A key released before any frame saw it is dropped here, after this frame has used it
		// once.
		if (releasedKeys != 0) {
			heldKeys = 0;
		}
		releasedKeys = 0;
		GameCanvas.graphics = null;
		// Lets the next paint call run a frame.
		skipPaint = false;
	}
	
	/**
	 * Frame loop on its own thread. Each pass counts down inputLockTime, paints one frame
	 * synchronously through refresh, then yields until 80 ms have passed since the pass began,
	 * about 12 frames a second. A pass that takes longer than 80 ms is followed at once by the
	 * next.
	 */
	public final void run() {
		Thread.yield();
		// Painting stays disabled until this call enables it.
		initDisplay();
		
		while(running){
			long l = System.currentTimeMillis();
			
			if (inputLockTime > 0L)
				inputLockTime--;
			
			refresh();
			
			while (System.currentTimeMillis() - l < 80L) {
				Thread.yield();
			}
		}
		
		stopSound();
		GTSMIDlet.app.destroyApp(true);
	}
	
	/**
	 * Draws the status bar over the play view. Health fills up to 90 px (health × 9 / 10). During
	 * the boss fight, bossHp fills up to 156 px of a frame (bossHp × 156 / 1000).
	 */
	private static void drawHud(final Graphics g)
	{
		g.setClip(0, 0, 176, 220);
		g.drawImage(GameCanvas.hudLeft, 0, 0, 0);
		g.drawImage(GameCanvas.hudRight, 75, 0, 0);
		g.setColor(16711680);
		g.fillRect(75, 8, GameCanvas.health * 9 / 10, 5);
		g.drawImage(GameCanvas.iconImage, 10, 12, 0);
		if (GameCanvas.inCombat) {
			g.setColor(16777215);
			g.drawRect(10, 190, 156, 8);
			g.setColor(16711680);
			g.fillRect(11, 191, GameCanvas.bossHp * 156 / 1000, 7);
		}
		// Six score digits, right to left, each a 12 px clip onto digitImage. Digit 0 maps to slot
		// 9 and digits 1..9 to slots 0..8, and the image shifts 12 px per slot. Example: score
		// 1230 draws 0, 3, 2, 1, 0, 0 from the right. Scores above 999999 show only their low six
		// digits.
		int remaining = GameCanvas.score;
		for (int n = 0; n < 6; ++n) {
			int digit = remaining % 10;
			remaining /= 10;
			if (digit == 0) digit = 10;
			--digit;
			g.setClip(156 - 12 * n, 204, 12, 12);
			g.drawImage(GameCanvas.digitImage, 168 + (10 - digit - 1) * 12 - 12 * n, 216, 40);
		}
		g.setClip(0, 0, 176, 220);
		// One icon per life, 12 px apart.
		for (int i = 0; i < GameCanvas.lives; ++i) {
			g.drawImage(GameCanvas.lifeIcon, 6 + i * 12, 200, 0);
		}
	}
	
	private void initDisplay () {
		setFullScreenMode(true);
		skipPaint = false;
	}
	
	/**
	 * Makes this canvas current and starts the frame thread. The thread paints nothing until
	 * initDisplay has run.
	 */
	public GameCanvas () {
		Display.getDisplay(GTSMIDlet.app).setCurrent(this);
		new Thread(this).start();
		random = new Random();
	}

	/**
	 * Works with releaseDisplay and markDisplayLost: after the display has been taken away and
	 * marked lost, the next call makes this canvas current again, once, then repaints.
	 */
	public final void repaintIfNeeded () {
		if (displayReleased) {
			displayReleased = false;
			Display.getDisplay(GTSMIDlet.app).setCurrent(this);
		}
		repaint();
	}

	public static void releaseDisplay () {
		Display.getDisplay(GTSMIDlet.app).setCurrent(null);
	}

	public static void markDisplayLost () {
		displayReleased = true;
	}

	/**
	 * Runs when the canvas leaves the screen. Input is cleared and the current state is remembered
	 * unless it is already 30, with play remembered as pause (21). The interrupted screen is shown
	 * unless an open dialog caused the hide, and music stops.
	 */
	public final void hideNotify () {
		pressedKeys = 0;
		heldKeys = 0;
		newlyPressed = 0;
		if (screenState != 30) {
			if(GameCanvas.screenState == 16)
				savedState = 21;
			else
				savedState = screenState;
		}
		if (!dialogOpen) {
			screenState = 30;
		}
		stopSound();
	}
	
	public final void showNotify () {
		dialogOpen = false;
	}

	private void refresh () {
		repaint();
		serviceRepaints();
	}

	/**
	 * Maps a key code to one input bit. Codes -1..-5 and 1..5 share bits with '2', '8', '4', '6'
	 * and '5'. -6/6 give 4096, -7/7 give 8192, 35 ('#') 2048 and 42 ('*') 1024, and the other
	 * digits have bits of their own. Any other code gives 0.
	 */
	private static final int mapKey(final int n) {
		int n2;
		switch (n) {
			default:
				n2 = 0;
				break;
			
			case -1:
			case 1:
			case '2':
				n2 = 4;
				break;
			
			case -2:
			case 2:
			case '8':
				n2 = 256;
				break;
			
			case -3:
			case 3:
			case '4':
				n2 = 16;
				break;
			
			case -4:
			case 4:
			case '6':
				n2 = 64;
				break;
			
			case -5:
			case 5:
			case '5':
				n2 = 32;
				break;
			
			case -6:
			case 6:
				n2 = 4096;
				break;
			
			case -7:
			case 7:
				n2 = 8192;
				break;
			
			case 35:
				n2 = 2048;
				break;
			
			case 42:
				n2 = 1024;
				break;
			
			case '0':
				n2 = 1;
				break;
			
			case '1':
				n2 = 2;
				break;
			
			case '3':
				n2 = 8;
				break;
			
			case '7':
				n2 = 128;
				break;
			
			case '9':
				n2 = 512;
				break;
		}
		return n2;
	}
	
	/**
	 * Ignored while input is locked. The mask replaces heldKeys, so a second key pressed while one
	 * is held takes over, and an unmapped key clears it.
	 */
	public final void keyPressed(final int keyCode) {
		if (inputLockTime > 0L) {
			return;
		}
		
		heldKeys = mapKey(keyCode);
	}
	
	/**
	 * If a frame has already seen the key, it is dropped from heldKeys now. Otherwise it is kept
	 * for one frame and dropped at the end of paint through releasedKeys.
	 */
	public final void keyReleased(final int keyCode) {
		final int mapKey = mapKey(keyCode);
		if ((pressedKeys & mapKey) != 0x0) {
			heldKeys &= ~mapKey;
			return;
		}
		
		releasedKeys |= mapKey;
	}
	
	/**
	 * Sets how many frames to ignore presses and clears all three masks, so the current press has
	 * no further effect.
	 */
	private static void lockInput(final long inputLockTime) {
		GameCanvas.inputLockTime = inputLockTime;
		GameCanvas.pressedKeys = 0;
		GameCanvas.newlyPressed = 0;
		GameCanvas.heldKeys = 0;
	}
	
	/**
	 * Draws the width×height part of image at (srcX, srcY) with its top-left at (x, y), clipped
	 * within the clip already set, which is restored afterwards. Transform 0 uses drawImage offset
	 * by the source corner; other transforms use drawRegion. It uses the static graphics, so it
	 * works only inside paint.
	 */
	private static void drawClipped(final Image image, final int srcX, final int srcY, final int width, final int height, final int x, final int y, final int transform) {
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		graphics.clipRect(x, y, width, height);
		if (transform == 0) {
			graphics.drawImage(image, x - srcX, y - srcY, 20);
		}
		else {
			graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, 20);
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/**
	 * Reads one UTF-16 character stored low byte first. If either byte is missing it raises
	 * EOFException, which ends loadText's reading loop.
	 */
	private static char readChar(final DataInputStream dataInputStream) throws IOException {
		final int low = dataInputStream.read();
		final int high = dataInputStream.read();
		if ((low | high) < 0) {
			throw new EOFException();
		}
		return (char)((high << 8) + low);
	}
	
	/**
	 * lineHeight adds 3 px between lines. A wrap of 0 selects character wrapping in layoutText.
	 */
	private static void setTextStyle(final int height, final int wrap) {
		lineHeight = height + 3;
		wordWrap = wrap;
	}
	
	/**
	 * Drops the loaded text and line tables and restarts scrolling before a new section is loaded.
	 */
	private static void resetTextState() {
		textLength = 0;
		textBuffer = null;
		lineStart = null;
		lineFirst = null;
		scrollPos = -1;
	}
	
	/**
	 * Draws page page (1-based) of the laid-out text with its top-left at (x, y). The page covers
	 * lines lineFirst[page−1] through one before lineFirst[page], or through lineCount on the last
	 * page. The do-while draws at least one line, and empty lines only advance y.
	 */
	private static void drawText(final Graphics graphics, final int page, final int x, final int y) {
		int lineY = y;
		final char[] text = textBuffer;
		int line = lineFirst[page - 1];
		final int lastLine = page < pageCount ? lineFirst[page] - 1 : lineCount;
		final Font font = graphics.getFont();
		switch (wrapMode) {
			case 3: {
				do {
					final int start = lineStart[line - 1];
					final int length = lineEnd[line - 1] - start;
					if (length != 0) {
						graphics.drawChars(text, start, length, x + (textWidth - font.charsWidth(text, start, length)) / 2, lineY, 20);
					}
					lineY += lineHeight;
				} while (line++ < lastLine);
				return;
			}
			case 4: {
				int scrollLine = lineFirst[0];
				final int last = lineCount;
				final int bottom = y + textHeight;
				// Scroll mode moves the text up one pixel per call, starting with one line showing
				// at the bottom. After textTotalHeight + textHeight pixels it starts again.
				scrollPos = ((scrollPos >= 0 && scrollPos <= textTotalHeight + textHeight) ? (++scrollPos) : lineHeight);
				int scrollY = bottom - scrollPos;
				graphics.setClip(x, y, textWidth, textHeight);
				do {
					final int start = lineStart[scrollLine - 1];
					final int length = lineEnd[scrollLine - 1] - start;
					if (length != 0 && scrollY > y - lineHeight && scrollY < bottom) {
						graphics.drawChars(text, start, length, x + (textWidth - font.charsWidth(text, start, length)) / 2, scrollY, 20);
					}
					scrollY += lineHeight;
				} while (scrollLine++ < last);
				return;
			}
			default: {
				do {
					final int start = lineStart[line - 1];
					final int length = lineEnd[line - 1] - start;
					if (length != 0) {
						graphics.drawChars(text, start, length, x, lineY, 20);
					}
					lineY += lineHeight;
				} while (line++ < lastLine);
				return;
			}
		}
	}
	
	/**
	 * Splits textBuffer into lines no wider than textWidth and pages no taller than textHeight. A
	 * line opens a new page when usedHeight has reached textHeight; usedHeight then restarts at
	 * the font height and grows by lineHeight per line. With font height 12 and textHeight 140
	 * that gives nine lines a page. More than 100 lines or 30 pages overflow the work arrays and
	 * throw.
	 */
	private static void layoutText(final Font font, final int mode, final int textWidth, final int textHeight) {
		if (textBuffer == null) {
			throw new NullPointerException();
		}
		GameCanvas.textWidth = textWidth;
		GameCanvas.textHeight = textHeight;
		final char[] text = GameCanvas.textBuffer;
		wrapMode = mode;
		final int[] starts = new int[100];
		final int[] ends = new int[100];
		final int[] pages = new int[30];
		final int[] paragraphs = new int[100];
		int lines = 0;
		int pageCount = 0;
		int pos = 0;
		int paragraphCount = 0;
		int lineWidth = 0;
		int usedHeight = GameCanvas.textHeight;
		final int length = GameCanvas.textLength;
		boolean escaped = false;
		boolean newParagraph = true;
		if (wordWrap == 0) {
			while (pos < length) {
				starts[lines++] = pos;
				// usedHeight starts at textHeight, so the first line always opens page 1.
				if (usedHeight >= GameCanvas.textHeight) {
					pages[pageCount++] = lines;
					usedHeight = lineHeight - 3;
					if (newParagraph) {
						paragraphs[paragraphCount++] = pageCount;
						newParagraph = false;
					}
				}
				// Character wrap: characters are taken while the width so far, counting the next
				// character, stays below textWidth. An escape ends the line early, and 'p' also
				// forces a page break.
				for (int width = font.charWidth(text[pos]); width < GameCanvas.textWidth && pos < length; width += font.charWidth(text[(pos < length) ? pos : (length - 1)])) {
					final char c;
					if ((c = text[pos++]) == '\\') {
						final char next;
						if ((next = text[pos]) == GameCanvas.escapeChars[0]) {
							++pos;
							escaped = true;
							break;
						}
						if (next == GameCanvas.escapeChars[1]) {
							++pos;
							escaped = true;
							usedHeight = GameCanvas.textHeight;
							newParagraph = true;
							break;
						}
					}
				}
				// The two escape characters are left out of the line.
				ends[lines - 1] = (escaped ? (pos - 2) : pos);
				escaped = false;
				usedHeight += lineHeight;
			}
		} else {
			// Word wrap: widths are summed per word, and the line ends at the last space before
			// the word that would pass textWidth. nextStart is where the next line begins, and
			// lineEndPos is where this one ends.
			int nextStart = 0;
			int lineEndPos = 0;
			int wordWidth = 0;
			while (pos < length) {
				starts[lines++] = nextStart;
				if (usedHeight >= GameCanvas.textHeight) {
					pages[pageCount++] = lines;
					usedHeight = lineHeight - 3;
					if (newParagraph) {
						paragraphs[paragraphCount++] = pageCount;
						newParagraph = false;
					}
				}
				while (pos < length) {
					final char c;
					if ((c = text[pos++]) == '\\') {
						final char next;
						if ((next = text[pos]) == GameCanvas.escapeChars[0]) {
							++pos;
							escaped = true;
							nextStart = pos;
							lineEndPos = pos - 2;
							lineWidth = wordWidth;
							wordWidth = 0;
							break;
						}
						if (next == GameCanvas.escapeChars[1]) {
							++pos;
							usedHeight = GameCanvas.textHeight;
							escaped = true;
							newParagraph = true;
							nextStart = pos;
							lineEndPos = pos - 2;
							lineWidth = wordWidth;
							wordWidth = 0;
							break;
						}
					} else if (c == ' ' || pos >= length) {
						if (lineWidth + wordWidth > GameCanvas.textWidth) {
							lineWidth = wordWidth;
							wordWidth = 0;
							// Steps back, so the character just read is read again when the next
							// line is built.
							--pos;
							break;
						}
						lineWidth += wordWidth;
						wordWidth = 0;
						nextStart = pos;
						lineEndPos = pos - 1;
					}
					wordWidth += font.charWidth(text[(pos < length) ? pos : (length - 1)]);
				}
				// Text that ends without an escape closes its last line at the end of the buffer.
				if (pos >= length && !escaped) {
					lineEndPos = length;
				}
				escaped = false;
				ends[lines - 1] = lineEndPos;
				usedHeight += lineHeight;
			}
		}
		// Trims the work buffers.
		lineStart = new int[lines];
		System.arraycopy(starts, 0, lineStart, 0, lines);
		lineEnd = new int[lines];
		System.arraycopy(ends, 0, lineEnd, 0, lines);
		lineFirst = new int[pageCount];
		System.arraycopy(pages, 0, lineFirst, 0, pageCount);
		paragraphStarts = new int[paragraphCount];
		System.arraycopy(paragraphs, 0, paragraphStarts, 0, paragraphCount);
		lineCount = lines;
		GameCanvas.pageCount = pageCount;
		// Used by scroll mode to tell when every line has passed.
		textTotalHeight = lineHeight * lines + 10;
	}
	
	/**
	 * Loads the section for the current text state: 8 → 6, 9 → 8, 10 → 7, 11 → 3, 12 → 1, 13 → 2.
	 * The section is laid out left-aligned, with the wrapping set in state 0, in a 140×140 box,
	 * starting at page 1.
	 */
	private static void loadTextPage() {
		try {
			background = Image.createImage("/jiemian-02.png");
		}
		catch (Exception localException) {
			System.out.println("loading error");
		}
		resetTextState();
		int section = -1;
		if (screenState == 12) {
			section = 1;
		}
		if (screenState == 8) {
			section = 6;
		}
		if (screenState == 9) {
			section = 8;
		}
		if (screenState == 10) {
			section = 7;
		}
		if (screenState == 13) {
			section = 2;
		}
		if (screenState == 11) {
			section = 3;
		}
		loadText("/word.txt", section, null);
		layoutText(font, 1, 140, 140);
		pageIndex = 0;
	}
	
	/**
	 * A section of the file lies between two closing tags "</key>" whose key is keyLetters[section].
	 * For section 5 the key is that letter plus suffix, so suffix must not be null there. CR and LF
	 * are dropped, so line breaks in the text have to be written as escapes. Up to 1024 characters
	 * are kept.
	 */
	private static void loadText(final String path, final int section, final String suffix) {
		// The key to match is built in key; only section 5 appends the suffix.
		try {
			final DataInputStream dataInputStream = new DataInputStream("a".getClass().getResourceAsStream(path));
			int length = keyLetters[section].length;
			char[] key;
			if (section == 5) {
				final int prefixLength = length;
				key = new char[length += suffix.length()];
				System.arraycopy(keyLetters[section], 0, key, 0, prefixLength);
				final char[] charArray;
				System.arraycopy(charArray = suffix.toCharArray(), 0, key, prefixLength, charArray.length);
			} else {
				key = new char[length];
				System.arraycopy(keyLetters[section], 0, key, 0, length);
			}
			// Closing tags are read into tag, which holds at most ten characters including '>'.
			final char[] tag = new char[10];
			final char[] buffer = new char[1024];
			int tagLength = 0;
			int bufferLength = 0;
			boolean inSection = false;
			boolean sectionEnded = false;
			boolean hasContent = false;
			// the leading character of the file is discarded
			readChar(dataInputStream);
			try {
				while (true) {
					char c;
					if ((c = readChar(dataInputStream)) == '\n' || c == '\r') {
						continue;
					}
					// A '<' not followed by '/' is dropped, and once the section has content the
					// character after it is kept. A closing tag with another name is dropped,
					// except for its '/'.
					if (c == '<') {
						if ((c = readChar(dataInputStream)) == '/') {
							do {
								tag[tagLength++] = readChar(dataInputStream);
							} while (tag[tagLength - 1] != '>');
							// Matches only a tag whose name has exactly the key's length and
							// letters. The first match opens the section and the second ends it.
							if (--tagLength == length) {
								for (int k = 0; k < tagLength; ++k) {
									if (tag[k] != key[k]) {
										tagLength = 0;
										break;
									}
								}
								if (tagLength != 0) {
									if (inSection) {
										sectionEnded = true;
									} else {
										inSection = true;
									}
								}
							}
							tagLength = 0;
						}
					} else if (inSection) {
						hasContent = true;
					}
					// Text starts at the first non-tag character after the opening tag, and
					// reading stops at the closing tag.
					if (inSection && hasContent) {
						if (sectionEnded) {
							break;
						}
						buffer[bufferLength++] = c;
					}
				}
			} catch (EOFException ex) {}
			
			dataInputStream.close();
			// Copies the collected characters into a buffer of exactly their size.
			textBuffer = null;
			textLength = bufferLength;
			textBuffer = new char[textLength];
			System.arraycopy(buffer, 0, textBuffer, 0, textLength);
			System.gc();
		}
		catch (IOException ex2) {
			// Read errors other than end of file surface as IllegalArgumentException.
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * behind true draws entities whose foot is at or above the player's y (behind the player); false
	 * draws the rest after the player. This keeps depth order on the isometric grid.
	 */
	private void drawSprites(final Graphics graphics, final boolean behind) {
		// The boss has no test for its left or top edge, and no cells are drawn again in front of
		// it.
		for (int i = 0; i < GameCanvas.entityCounts[2]; ++i) {
			final int n = GameCanvas.bossPos[0] + GameCanvas.offsetX + 5;
			final int n2 = GameCanvas.bossPos[1] + GameCanvas.offsetY + 14 + 12;
			// Same split as for cannons and enemies below: in the behind pass only feet at or
			// above playerY, in the other pass only feet below it.
			if ((n2 <= GameCanvas.playerY || !behind) && (n2 > GameCanvas.playerY || behind)) {
				if (n < 176 && n2 < 220) {
					graphics.setClip(0, 0, 176, 220);
					bossSprite.play(GameCanvas.bossFacing, FrameAnimation.loopMode, -1);
					bossSprite.draw(GameCanvas.bossPos[0] + GameCanvas.offsetX + 5, GameCanvas.bossPos[1] + GameCanvas.offsetY + 14 + 12, graphics);
				}
			}
		}
		for (int j = 0; j < GameCanvas.entityCounts[1]; ++j) {
			final int n3 = GameCanvas.cannonPos[j][0] + GameCanvas.offsetX + 5;
			final int n4 = GameCanvas.cannonPos[j][1] + GameCanvas.offsetY + 14 + 12;
			if ((n4 > GameCanvas.playerY && behind) || (n4 <= GameCanvas.playerY && !behind)) {
				continue;
			}
			if (n3 - 22 >= 176 || n4 - 35 >= 220 || n3 - 22 + 43 <= 0 || n4 <= 0) {
				continue;
			}
			graphics.setClip(0, 0, 176, 220);
			cannonSprites[j].play(GameCanvas.cannonFacing[j], FrameAnimation.loopMode, -1);
			cannonSprites[j].draw(GameCanvas.cannonPos[j][0] + GameCanvas.offsetX + 5, GameCanvas.cannonPos[j][1] + GameCanvas.offsetY + 14 + 12, graphics);
			// Cells in front of the cannon are drawn again within its 43×35 box, so walls cover
			// it, as is done for the player.
			final int row = toRow(GameCanvas.cannonPos[j][0], GameCanvas.cannonPos[j][1] + 12);
			final int col = toCol(GameCanvas.cannonPos[j][0], GameCanvas.cannonPos[j][1] + 12);
			graphics.setClip(n3 - 22, n4 - 35, 43, 35);
			drawCell(graphics, row + 1, col);
			graphics.setClip(n3 - 22, n4 - 35, 43, 35);
			drawCell(graphics, row, col + 1);
			graphics.setClip(n3 - 22, n4 - 35, 43, 35);
			drawCell(graphics, row + 1, col + 1);
		}
		for (int k = 0; k < GameCanvas.entityCounts[0]; ++k) {
			final int n5 = GameCanvas.enemyPos[k * 2] + GameCanvas.offsetX + 5;
			final int n6 = GameCanvas.enemyPos[k * 2 + 1] + GameCanvas.offsetY + 14 + 12;
			if ((n6 > GameCanvas.playerY && behind) || (n6 <= GameCanvas.playerY && !behind)) {
				continue;
			}
			if (n5 - 23 >= 176 || n6 - 32 >= 220 || n5 - 23 + 42 <= 0 || n6 <= 0) {
				continue;
			}
			graphics.setClip(0, 0, 176, 220);
			enemySprites[k].play(enemyFacing[k], FrameAnimation.loopMode, -1);
			enemySprites[k].draw(enemyPos[k * 2] + offsetX + 5, enemyPos[k * 2 + 1] + offsetY + 14 + 12, graphics);
			final int row2 = toRow(GameCanvas.enemyPos[k * 2], GameCanvas.enemyPos[k * 2 + 1] + 12);
			final int col2 = toCol(GameCanvas.enemyPos[k * 2], GameCanvas.enemyPos[k * 2 + 1] + 12);
			// The same for enemies, within a 42×32 box.
			graphics.setClip(n5 - 5 - 18, n6 - 14 - 16, 42, 32);
			drawCell(graphics, row2 + 1, col2);
			graphics.setClip(n5 - 5 - 18, n6 - 14 - 16, 42, 32);
			drawCell(graphics, row2, col2 + 1);
			graphics.setClip(n5 - 5 - 18, n6 - 14 - 16, 42, 32);
			drawCell(graphics, row2 + 1, col2 + 1);
		}
	}
	
	/**
	 * Pre-renders the floor: every cell's floor tile, mapTiles[0], placed with the current
	 * offsets, into a 176×220 image kept in background. The image is valid only for those offsets,
	 * so shiftOffset renders it again after each scroll. newImage forces a fresh image, needed
	 * when background held a menu picture.
	 */
	private static void renderMap(final boolean newImage) {
		if (newImage || GameCanvas.background == null) {
			GameCanvas.background = Image.createImage(176, 220);
		}
		final Graphics graphics;
		(graphics = GameCanvas.background.getGraphics()).setColor(0);
		graphics.fillRect(0, 0, 176, 220);
		graphics.setClip(0, 0, 176, 220);
		// Walks cells as cellX and cellY do: 25 px left and 12 down per column, 25 right and 12
		// down per row, here 3 px lower. Tiles off screen are skipped.
		int rowX = (GameCanvas.mapWidthPx - 50) / 2 + GameCanvas.offsetX;
		int rowY = GameCanvas.offsetY + 3;
		final int rows = GameCanvas.mapRows;
		int x = rowX;
		int y = rowY;
		for (int i = 0; i < rows; ++i) {
			final int cols = GameCanvas.mapCols;
			for (int j = 0; j < cols; ++j) {
				if (x - 25 < 176 && y - 15 < 220 && x + 25 > 0 && y + 15 > 0) {
					graphics.drawImage(GameCanvas.mapTiles[0], x - 25, y, 0);
				}
				x -= 25;
				y += 12;
			}
			rowX += 25;
			x = rowX;
			rowY += 12;
			y = rowY;
		}
	}
	
	/**
	 * Title screen layers: the background anchored bottom-left, then the four logo parts, then a
	 * badge centred near the bottom.
	 */
	private static void drawTitle(final Graphics graphics) {
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);
		graphics.drawImage(GameCanvas.background, 0, 220, 36);
		graphics.drawImage(GameCanvas.logo03, 0, 36, 0);
		graphics.drawImage(GameCanvas.logo04, 122, 24, 0);
		graphics.drawImage(GameCanvas.logo01, 12, 22, 0);
		graphics.drawImage(GameCanvas.logo02, 86, 54, 0);
		graphics.drawImage(GameCanvas.gts60Image, 88, 212, 33);
	}
	
	/**
	 * Creates both players from resources and realizes and prefetches them, so playSound can start
	 * them at once. An error ends the loop and leaves later players null.
	 */
	private static void loadSounds() {
		GameCanvas.soundPlayers = new Player[2];
		int i = 0;
		try {
			while (i < 2) {
				final InputStream resourceAsStream = "a".getClass().getResourceAsStream("/" + GameCanvas.soundFiles[i]);
				GameCanvas.soundPlayers[i] = Manager.createPlayer(resourceAsStream, "audio/midi");
				if (GameCanvas.soundPlayers[i].getState() == Player.UNREALIZED) {
					GameCanvas.soundPlayers[i].realize();
				}
				if (GameCanvas.soundPlayers[i].getState() == Player.REALIZED) {
					GameCanvas.soundPlayers[i].prefetch();
				}
				resourceAsStream.close();
				++i;
			}
		}
		catch (Exception ex) {
			System.out.println("sound error");
			ex.printStackTrace();
		}
	}
		
	// 停止播放
	private static void stopSound() {
		// Nothing to do when no sound is current. currentSound is cleared even if stop fails.
		if (GameCanvas.currentSound == -1) {
			return;
		}
		if (GameCanvas.currentSound >= 0) {
			try {
				GameCanvas.soundPlayers[GameCanvas.currentSound].stop();
			}
			catch (Exception ex) {
				System.out.println("stopping PlayingSound");
				ex.printStackTrace();
			}
			
			GameCanvas.currentSound = -1;
		}
	}

	/**
	 * A loop count of -1 with the same sound already current does nothing, so music can be
	 * requested every frame without restarting. 0 is turned into -1, an endless loop.
	 */
	private static void playSound(final int sound, int loops) {
		// Every request is ignored while soundEnabled is false.
		if (!GameCanvas.soundEnabled) {
			return;
		}
		
		if (loops == -1 && GameCanvas.currentSound == sound)
			return;
		
		// Only one player plays at a time.
		if(GameCanvas.currentSound >= 0)
			stopSound();
		
		try {
			if (GameCanvas.soundPlayers[sound].getState() == Player.UNREALIZED) {
				GameCanvas.soundPlayers[sound].realize();
			}
			
			if (GameCanvas.soundPlayers[sound].getState() == Player.REALIZED) {
				GameCanvas.soundPlayers[sound].prefetch();
			}
			
			if (loops == 0) {
				loops = -1;
			}
			GameCanvas.soundPlayers[sound].setLoopCount(loops);
			
			if (GameCanvas.soundPlayers[sound].getState() == Player.PREFETCHED) {
				GameCanvas.soundPlayers[sound].start();
			}
		}
		catch (Exception ex) {}
		
		// Set even when starting failed, so a later request with -1 for the same sound does not
		// retry.
		GameCanvas.currentSound = sound;
	}
	
	/**
	 * Record 1 of store "TK" holds 20 bytes: [0] the level, [1] the arrival code (cellStart when
	 * arrivalCode is -1), [2..19] the unlock flags of the 18 rooms. A new store gets one record
	 * with room 0 unlocked.
	 */
	private static void loadRecords() {
		// Needs unlocked to exist, so it can run only after state 0.
		try {
			final RecordStore open;
			if ((open = RecordStore.openRecordStore("TK", true)).getNumRecords() > 0) {
				final byte[] record = new byte[20];
				open.getRecord(1, record, 0);
				// An arrival code saved as -1 comes back as cellStart. On level 0, setupSceneAt
				// then finds the same start cell.
				GameCanvas.currentLevel = record[0];
				arrivalCode = record[1];
				for (int i = 0; i < 18; ++i) {
					GameCanvas.unlocked[i] = (record[i + 2] == 1);
				}
				System.out.println("load rec ok");
			}
			else {
				final byte[] array;
				(array = new byte[20])[0] = 0;
				array[1] = GameCanvas.cellStart;
				for (int j = 0; j < 18; ++j) {
					array[j + 2] = 0;
				}
				// A new store unlocks only room 0.
				array[2] = 1;
				open.addRecord(array, 0, array.length);
				GameCanvas.currentLevel = 0;
				arrivalCode = -1;
				System.out.println("add rec ok");
			}
			open.closeRecordStore();
		}
		catch (Exception ex) {
			System.out.println("loadrms error");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Only overwrites record 1. When the store has no record yet, nothing is written.
	 */
	private static void saveRecords() {
		try {
			final RecordStore open;
			if ((open = RecordStore.openRecordStore("TK", true)).getNumRecords() > 0) {
				final byte[] array;
				(array = new byte[20])[0] = (byte)GameCanvas.currentLevel;
				if (arrivalCode != -1) {
					array[1] = (byte)arrivalCode;
				}
				else {
					array[1] = GameCanvas.cellStart;
				}
				for (int i = 0; i < 18; ++i) {
					array[i + 2] = (byte)(GameCanvas.unlocked[i] ? 1 : 0);
				}
				open.setRecord(1, array, 0, array.length);
				System.out.println("save rec ok");
			}
			open.closeRecordStore();
		}
		catch (Exception ex) {
			System.out.println("saverms error");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Restores full health, three lives, zero score and shot power, and no shield. interacted
	 * starts true, so a portal under the start position does nothing until the player steps off
	 * it.
	 */
	private static void resetProgress() {
		GameCanvas.inCombat = false;
		GameCanvas.health = 100;
		GameCanvas.lives = 3;
		GameCanvas.score = 0;
		GameCanvas.shots = 0;
		GameCanvas.shield = 0;
		GameCanvas.canInteract = false;
		GameCanvas.interacted = true;
	}
	
	/**
	 * Applies a pickup kind: 0 adds 40 health, 1 adds a life, 2 fills the shield to 3 and 3 raises
	 * shot power by one. Each value stays within its limit.
	 */
	private static void useItem(final int kind) {
		switch (kind) {
			case 0: {
				addHealth(40);
				break;
			}
			case 1: {
				addLives(1);
				break;
			}
			case 2: {
				addShield(3);
				break;
			}
			case 3: {
				addShots(1);
				break;
			}
		}
	}
	
	/**
	 * Moves the player one step of 6 px across and 3 px down or up in its facing direction, and
	 * undoes the step when the way is closed. The cell tested lies a little further ahead (dx,
	 * dy), and the cell 12 px above it must also be inside the map. The step is refused onto a
	 * non-walkable cell, into the box of a visible enemy or cannon, or below row 6 during the boss
	 * fight.
	 */
	private static void movePlayer() {
		int dx = 0;
		int dy = 0;
		final int direction = GameCanvas.playerAnim % 4;
		final int oldX = GameCanvas.playerX;
		final int oldY = GameCanvas.playerY;
		final int oldRow = GameCanvas.playerRow;
		final int oldCol = GameCanvas.playerCol;
		switch (direction) {
			case 0: {
				GameCanvas.playerX -= 6;
				GameCanvas.playerY += 3;
				dx = -8;
				dy = 4;
				break;
			}
			case 1: {
				GameCanvas.playerX += 6;
				GameCanvas.playerY += 3;
				dx = 12;
				dy = 6;
				break;
			}
			case 2: {
				GameCanvas.playerX -= 6;
				GameCanvas.playerY -= 3;
				dx = -12;
				dy = -6;
				break;
			}
			case 3: {
				GameCanvas.playerX += 6;
				GameCanvas.playerY -= 3;
				dx = 18;
				dy = -9;
				break;
			}
		}
		// row and col are the cell under the new position, in map pixels.
		final int row = toRow(GameCanvas.playerX - GameCanvas.offsetX, GameCanvas.playerY - GameCanvas.offsetY);
		final int col = toCol(GameCanvas.playerX - GameCanvas.offsetX, GameCanvas.playerY - GameCanvas.offsetY);
		final int aheadRow = toRow(GameCanvas.playerX + dx - GameCanvas.offsetX, GameCanvas.playerY + dy - GameCanvas.offsetY);
		final int aheadCol = toCol(GameCanvas.playerX + dx - GameCanvas.offsetX, GameCanvas.playerY + dy - GameCanvas.offsetY);
		final int topRow = toRow(GameCanvas.playerX + dx - GameCanvas.offsetX, GameCanvas.playerY + dy - GameCanvas.offsetY - 12);
		final int topCol = toCol(GameCanvas.playerX + dx - GameCanvas.offsetX, GameCanvas.playerY + dy - GameCanvas.offsetY - 12);
		if (topRow >= 0 && aheadRow <= GameCanvas.mapRows - 1 && topCol >= 0 && aheadCol <= GameCanvas.mapCols - 1) {
			if (tileKind(aheadRow * GameCanvas.mapCols + aheadCol) == GameCanvas.tileWalkable) {
				final int[] hitBox = hitBox(0, GameCanvas.playerX, GameCanvas.playerY);
				boolean b = false;
				for (int k = 0; k < GameCanvas.entityCounts[0]; ++k) {
					final int n16 = GameCanvas.enemyPos[k * 2] + GameCanvas.offsetX;
					final int n17 = GameCanvas.enemyPos[k * 2 + 1] + GameCanvas.offsetY + 12;
					if (n16 < 176 && n16 > 0 && n17 < 220 && n17 > 0) {
						final int[] hitBox2 = hitBox(0, n16, n17);
						if (rectOverlap(hitBox[0], hitBox[1], hitBox[2], hitBox[3], hitBox2[0], hitBox2[1], hitBox2[2], hitBox2[3])) {
							b = true;
							break;
						}
					}
				}
				for (int k = 0; k < GameCanvas.entityCounts[1]; ++k) {
					final int n18 = GameCanvas.cannonPos[k][0] + GameCanvas.offsetX;
					final int n19 = GameCanvas.cannonPos[k][1] + GameCanvas.offsetY + 12;
					if (n18 < 176 && n18 > 0 && n19 < 220 && n19 > 0) {
						final int[] hitBox3 = hitBox(1, n18, n19);
						if (rectOverlap(hitBox[0], hitBox[1], hitBox[2], hitBox[3], hitBox3[0], hitBox3[1], hitBox3[2], hitBox3[3])) {
							b = true;
							break;
						}
					}
				}
				if (GameCanvas.currentLevel == 17 && GameCanvas.inCombat && row > 6) {
					b = true;
				}
				if (b) {
					GameCanvas.playerX = oldX;
					GameCanvas.playerY = oldY;
					GameCanvas.playerRow = oldRow;
					GameCanvas.playerCol = oldCol;
				}
				else {
					GameCanvas.playerRow = row;
					GameCanvas.playerCol = col;
					// startX and startY follow the same step, so they stay the player's map
					// position.
					GameCanvas.startX += GameCanvas.playerX - oldX;
					GameCanvas.startY += GameCanvas.playerY - oldY;
					final byte cell = GameCanvas.mapCells[row * GameCanvas.mapCols + col];
					// Stepping off onto a lower code clears interacted, and any portal cell sets
					// canInteract. paint fires a portal only when both allow it.
					if (GameCanvas.interacted && cell < GameCanvas.portalFirst) {
						GameCanvas.interacted = false;
					}
					else if (cell >= GameCanvas.portalFirst) {
						GameCanvas.canInteract = true;
					}
					else {
						GameCanvas.canInteract = false;
					}
					// A bomb cell explodes under the player. The cell and its four neighbours take
					// enemy damage, so the player is hit unless shielded, and the bomb is removed.
					if (cell == GameCanvas.cellBomb) {
						damageTile(row, col, 1);
						damageTile(row - 1, col, 1);
						damageTile(row, col - 1, 1);
						damageTile(row, col + 1, 1);
						damageTile(row + 1, col, 1);
						setTile(GameCanvas.cellEmpty, row * GameCanvas.mapCols + col);
					}
					// Leaving the inner box (x 50..126, y 74..170) scrolls the map instead: the
					// offsets move by the step in the opposite direction and the screen position
					// is put back. Example: direction 0 moved the player by (-6, +3), and
					// shiftOffset(0, -6, -3) adds (+6, -3) to the offsets, so the map position
					// found above stays true. On level 17 the view always scrolls.
					if (GameCanvas.playerX > 126 || GameCanvas.playerX < 50 || GameCanvas.playerY > 170 || GameCanvas.playerY < 74) {
						shiftOffset(direction, -6, -3);
						GameCanvas.playerX = oldX;
						GameCanvas.playerY = oldY;
					}
					else if (GameCanvas.currentLevel == 17) {
						shiftOffset(direction, -6, -3);
						GameCanvas.playerX = oldX;
						GameCanvas.playerY = oldY;
					}
				}
			}
			else {
				GameCanvas.playerX = oldX;
				GameCanvas.playerY = oldY;
				GameCanvas.playerRow = oldRow;
				GameCanvas.playerCol = oldCol;
			}
		}
		else {
			GameCanvas.playerX = oldX;
			GameCanvas.playerY = oldY;
			GameCanvas.playerRow = oldRow;
			GameCanvas.playerCol = oldCol;
		}
		// The track sprite sits behind the player, on the side opposite the facing direction.
		switch (direction) {
			case 0: {
				GameCanvas.trailX = GameCanvas.playerX + 5 + 17;
				GameCanvas.trailY = GameCanvas.playerY + 14 - 10;
				break;
			}
			case 1: {
				GameCanvas.trailX = GameCanvas.playerX + 5 - 18;
				GameCanvas.trailY = GameCanvas.playerY + 14 - 10;
				break;
			}
			case 2: {
				GameCanvas.trailX = GameCanvas.playerX + 5 + 17;
				GameCanvas.trailY = GameCanvas.playerY + 14 + 10;
				break;
			}
			case 3: {
				GameCanvas.trailX = GameCanvas.playerX + 5 - 18;
				GameCanvas.trailY = GameCanvas.playerY + 14 + 10;
				break;
			}
		}
	}
	
	private static void addShield(final int amount) {
		GameCanvas.shield += amount;
		if (GameCanvas.shield < 0) {
			GameCanvas.shield = 0;
		}
		if (GameCanvas.shield > 3) {
			GameCanvas.shield = 3;
		}
	}
	
	private static void addShots(final int amount) {
		GameCanvas.shots += amount;
		if (GameCanvas.shots > 2) {
			GameCanvas.shots = 2;
		}
	}
	
	private static void addLives(final int amount) {
		GameCanvas.lives += amount;
		if (GameCanvas.lives < 0) {
			GameCanvas.lives = 0;
		}
		if (GameCanvas.lives > 6) {
			GameCanvas.lives = 6;
		}
	}
	
	private static void addHealth(final int amount) {
		GameCanvas.health += amount;
		if (GameCanvas.health < 0) {
			GameCanvas.health = 0;
		}
		if (GameCanvas.health > 100) {
			GameCanvas.health = 100;
		}
	}
	
	/**
	 * Returns a box {x, y, width, height} around a screen point, by kind: 0 a tank, 26×18; 1 a
	 * cannon, 28×28; 2..5 a player shot, 16×8, at 2 + direction; 6..9 an enemy shot, 8×8, at 6 +
	 * direction; 10 the boss, 80×50, reaching mostly left and up.
	 */
	private static int[] hitBox(final int n, final int n2, final int n3) {
		final int[] array = new int[4];
		switch (n) {
			case 0: {
				array[0] = n2 - 11;
				array[1] = n3 - 9;
				array[2] = 26;
				array[3] = 18;
				break;
			}
			case 1: {
				array[0] = n2 - 13;
				array[1] = n3 - 18;
				array[2] = 28;
				array[3] = 28;
				break;
			}
			case 2: {
				array[0] = n2 - 10 - 2 - 4;
				array[1] = n3 + 4 - 2;
				array[2] = 16;
				array[3] = 8;
				break;
			}
			case 3: {
				array[0] = n2 + 5 - 2 - 4;
				array[1] = n3 + 4 - 2;
				array[2] = 16;
				array[3] = 8;
				break;
			}
			case 4: {
				array[0] = n2 - 10 - 2 - 4;
				array[1] = n3 - 8 - 2;
				array[2] = 16;
				array[3] = 8;
				break;
			}
			case 5: {
				array[0] = n2 + 5 - 2 - 4;
				array[1] = n3 - 8 - 2;
				array[2] = 16;
				array[3] = 8;
				break;
			}
			case 6: {
				array[0] = n2 - 10 - 2;
				array[1] = n3 + 4 - 2;
				array[2] = 8;
				array[3] = 8;
				break;
			}
			case 7: {
				array[0] = n2 + 5 - 2;
				array[1] = n3 + 4 - 2;
				array[2] = 8;
				array[3] = 8;
				break;
			}
			case 8: {
				array[0] = n2 - 10 - 2;
				array[1] = n3 - 8 - 2;
				array[2] = 8;
				array[3] = 8;
				break;
			}
			case 9: {
				array[0] = n2 + 5 - 2;
				array[1] = n3 - 8 - 2;
				array[2] = 8;
				array[3] = 8;
				break;
			}
			case 10: {
				array[0] = n2 - 78;
				array[1] = n3 - 40;
				array[2] = 80;
				array[3] = 50;
				break;
			}
		}
		return array;
	}
	
	/**
	 * Uses strict tests, so boxes that only touch do not overlap: (0, 0, 10, 10) and (10, 0, 10,
	 * 10) give false.
	 */
	private static boolean rectOverlap(final int x1, final int y1, final int width1, final int height1, final int x2, final int y2, final int width2, final int height2) {
		return x1 < x2 + width2 && y1 < y2 + height2 && x2 < x1 + width1 && y2 < y1 + height1;
	}
	
	/**
	 * playerAnim is row×4 + direction, with row 0 firing, 1 moving and 2 idle. newDirection -1
	 * keeps the current direction. trailSequence is taken from the direction before this call.
	 */
	private static void setFacing(final int newDirection, final int row) {
		final int direction = GameCanvas.playerAnim % 4;
		if (newDirection == -1) {
			GameCanvas.playerAnim = row * 4 + direction;
		}
		else {
			GameCanvas.playerAnim = row * 4 + newDirection;
		}
		if (direction != 0 && direction != 3) {
			GameCanvas.trailSequence = 1;
		}
		else {
			GameCanvas.trailSequence = 0;
		}
	}
	
	/**
	 * Adds an explosion lasting 6 frames at the cell's map pixels, unless one is already there or
	 * 20 are live, and calls start on the shared explosionSprite.
	 */
	private static void addEffect(final int row, final int col) {
		if (GameCanvas.effectCount < 20) {
			boolean b = false;
			for (int i = 0; i < GameCanvas.effectCount; ++i) {
				final int[] cellPosition = cellPosition(row, col);
				if (GameCanvas.effectPos[i][0] == cellPosition[0] && GameCanvas.effectPos[i][1] == cellPosition[1]) {
					b = true;
					break;
				}
			}
			if (!b) {
				GameCanvas.effectPos[GameCanvas.effectCount] = cellPosition(row, col);
				GameCanvas.effectTimer[GameCanvas.effectCount] = 6;
				++GameCanvas.effectCount;
				explosionSprite.start(0, FrameAnimation.stopMode, 1);
			}
		}
	}
	
	/**
	 * Shifts later entries down and keeps their order. Slots may then share one position array;
	 * positions are always replaced by new arrays and never written in place, and that must stay
	 * so.
	 */
	private static void removeEffect(final int index) {
		for (int i = index; i < GameCanvas.effectCount - 1; ++i) {
			GameCanvas.effectPos[i] = GameCanvas.effectPos[i + 1];
			GameCanvas.effectTimer[i] = GameCanvas.effectTimer[i + 1];
		}
		--GameCanvas.effectCount;
	}
	
	/**
	 * Clears shots and explosions only; the map and entities are left alone.
	 */
	private static void setupScene() {
		GameCanvas.effectCount = 0;
		GameCanvas.shotCount = 0;
	}
	
	private static void initArrays() {
		GameCanvas.shotDirection = new int[20];
		GameCanvas.shotState = new int[20];
		GameCanvas.shotOwner = new int[20];
		GameCanvas.shotPos = new int[20][2];
		GameCanvas.effectPos = new int[20][2];
		GameCanvas.effectTimer = new int[20];
		GameCanvas.shotCount = 0;
	}
	
	/**
	 * direction is 0..3. state is the power (0..2), or 3 for a blast. owner is 0 for the player, 1
	 * for enemies. Shots beyond 20 are dropped without notice. The position is
	 * in map coordinates.
	 */
	private static void addShot(final int direction, final int state, final int x, final int y, final int owner) {
		if (GameCanvas.shotCount < 20) {
			GameCanvas.shotDirection[GameCanvas.shotCount] = direction;
			GameCanvas.shotState[GameCanvas.shotCount] = state;
			GameCanvas.shotOwner[GameCanvas.shotCount] = owner;
			// shotStart turns the shooter's point into the muzzle position.
			GameCanvas.shotPos[GameCanvas.shotCount] = shotStart(direction, x, y, owner);
			++GameCanvas.shotCount;
			// blastTimer is shared by all shots, so a new blast restarts the timing of any blast
			// already on screen.
			if (state == 3) {
				blastTimer = 28;
			}
		}
	}
	
	/**
	 * Shifts later shots down and keeps their order, sharing position arrays the same way
	 * removeEffect does.
	 */
	private static void removeShot(final int index) {
		for (int i = index; i < GameCanvas.shotCount - 1; ++i) {
			GameCanvas.shotDirection[i] = GameCanvas.shotDirection[i + 1];
			GameCanvas.shotState[i] = GameCanvas.shotState[i + 1];
			GameCanvas.shotOwner[i] = GameCanvas.shotOwner[i + 1];
			GameCanvas.shotPos[i] = GameCanvas.shotPos[i + 1];
		}
		--GameCanvas.shotCount;
	}
	
	/**
	 * Shots are walked backwards because updateShot and removeShot can remove shot i and shift
	 * later ones down. A blast is removed one frame after it deals damage (blastTimer 1).
	 */
	private void updateEffects() {
		if (GameCanvas.shotCount > 0) {
			for (int i = GameCanvas.shotCount - 1; i >= 0; --i) {
				updateShot(i);
				// Blasts are not removed by updateShot, so they are removed here once their timer
				// reaches 1.
				if (blastTimer == 1 && GameCanvas.shotState[i] == 3) {
					removeShot(i);
				}
			}
		}
		if (GameCanvas.effectCount > 0) {
			for (int i = 0; i < GameCanvas.effectCount; ++i) {
				// Timers run down first. Expired explosions are then removed from the end, so
				// removal does not skip entries.
				--GameCanvas.effectTimer[i];
			}
			for (int i = GameCanvas.effectCount - 1; i >= 0; --i) {
				if (GameCanvas.effectTimer[i] <= 0) {
					final int row = toRow(GameCanvas.effectPos[i][0], GameCanvas.effectPos[i][1]);
					final int col = toCol(GameCanvas.effectPos[i][0], GameCanvas.effectPos[i][1]);
					// A flagged cell under an expiring explosion starts crumbling.
					if (tileFlagOf(row * GameCanvas.mapCols + col) == GameCanvas.flagSpecial) {
						setTile(GameCanvas.crumbleFirst, row * GameCanvas.mapCols + col);
					}
					removeEffect(i);
				}
			}
		}
		// Blast timing: a blast added at 28 is seen at 2 by updateShot 26 frames later, and is
		// removed on the frame after that.
		if (blastTimer > 0) {
			--blastTimer;
		}
	}
	
	/**
	 * A blast shot (state 3) does not move. It deals its damage once, on the frame blastTimer is
	 * 2, to twelve cells centred two rows below its own cell.
	 */
	private void updateShot(final int index) {
		if (GameCanvas.shotState[index] == 3) {
			if (blastTimer == 2) {
				final int row = toRow(GameCanvas.shotPos[index][0], GameCanvas.shotPos[index][1]);
				final int col = toCol(GameCanvas.shotPos[index][0], GameCanvas.shotPos[index][1]);
				damageTile(row + 2, col, GameCanvas.shotOwner[index]);
				damageTile(row + 2 - 1, col, GameCanvas.shotOwner[index]);
				damageTile(row + 2 + 1, col, GameCanvas.shotOwner[index]);
				damageTile(row + 2, col - 1, GameCanvas.shotOwner[index]);
				damageTile(row + 2, col + 1, GameCanvas.shotOwner[index]);
				damageTile(row + 2 + 1, col + 1, GameCanvas.shotOwner[index]);
				damageTile(row + 2 - 1, col - 1, GameCanvas.shotOwner[index]);
				damageTile(row + 2 + 1, col - 1, GameCanvas.shotOwner[index]);
				damageTile(row + 2 - 1, col + 1, GameCanvas.shotOwner[index]);
				damageTile(row + 2 + 2, col + 1, GameCanvas.shotOwner[index]);
				damageTile(row + 2 + 2, col - 1, GameCanvas.shotOwner[index]);
				damageTile(row + 2 + 2, col, GameCanvas.shotOwner[index]);
			}
			return;
		}
		// Other shots move two steps of (6, 3) along their direction each frame, with the tests
		// below after each step.
		for (int step = 0; step < 2; ++step) {
			GameCanvas.shotPos[index] = aimOffset(GameCanvas.shotDirection[index], GameCanvas.shotPos[index][0], GameCanvas.shotPos[index][1], 6, 3);
			int row = toRow(GameCanvas.shotPos[index][0], GameCanvas.shotPos[index][1]);
			int col = toCol(GameCanvas.shotPos[index][0], GameCanvas.shotPos[index][1]);
			if (row >= 0 && col >= 0 && row < GameCanvas.mapRows && col < GameCanvas.mapCols) {
				// A shot stops at a tileBlocked cell and damages it with splash by power: state 0
				// hits only the cell, 1 also its four neighbours, and 2 also the diagonals.
				if (tileKind(row * GameCanvas.mapCols + col) == GameCanvas.tileBlocked) {
					damageTile(row, col, GameCanvas.shotOwner[index]);
					if (GameCanvas.shotState[index] > 0) {
						damageTile(row - 1, col, GameCanvas.shotOwner[index]);
						damageTile(row + 1, col, GameCanvas.shotOwner[index]);
						damageTile(row, col - 1, GameCanvas.shotOwner[index]);
						damageTile(row, col + 1, GameCanvas.shotOwner[index]);
						if (GameCanvas.shotState[index] > 1) {
							damageTile(row - 1, col - 1, GameCanvas.shotOwner[index]);
							damageTile(row + 1, col - 1, GameCanvas.shotOwner[index]);
							damageTile(row - 1, col + 1, GameCanvas.shotOwner[index]);
							damageTile(row + 1, col + 1, GameCanvas.shotOwner[index]);
						}
					}
					removeShot(index);
					return;
				}
				// Player shots test their direction box against the boxes of visible enemies,
				// cannons and the boss. A hit damages the cell of the entity hit, with the same
				// splash.
				if (GameCanvas.shotOwner[index] == 0) {
					final int[] shotBox = hitBox(2 + GameCanvas.shotDirection[index], GameCanvas.shotPos[index][0] + GameCanvas.offsetX, GameCanvas.shotPos[index][1] + GameCanvas.offsetY);
					boolean b = false;
					for (int k = 0; k < GameCanvas.entityCounts[0]; ++k) {
						final int ex = GameCanvas.enemyPos[k * 2] + GameCanvas.offsetX;
						final int ey = GameCanvas.enemyPos[k * 2 + 1] + GameCanvas.offsetY + 12;
						if (ex < 176 && ex + 22 > 0 && ey < 220 && ey + 18 > 0) {
							final int[] hitBox = hitBox(0, ex, ey);
							if (rectOverlap(shotBox[0], shotBox[1], shotBox[2], shotBox[3], hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
								b = true;
								row = toRow(GameCanvas.enemyPos[k * 2], GameCanvas.enemyPos[k * 2 + 1]);
								col = toCol(GameCanvas.enemyPos[k * 2], GameCanvas.enemyPos[k * 2 + 1]);
								break;
							}
						}
					}
					for (int k = 0; k < GameCanvas.entityCounts[1]; ++k) {
						final int cx = GameCanvas.cannonPos[k][0] + GameCanvas.offsetX;
						final int cy = GameCanvas.cannonPos[k][1] + GameCanvas.offsetY + 12;
						if (cx < 176 && cx + 22 > 0 && cy < 220 && cy + 18 > 0) {
							final int[] hitBox2 = hitBox(1, cx, cy);
							if (rectOverlap(shotBox[0], shotBox[1], shotBox[2], shotBox[3], hitBox2[0], hitBox2[1], hitBox2[2], hitBox2[3])) {
								b = true;
								row = toRow(GameCanvas.cannonPos[k][0], GameCanvas.cannonPos[k][1]);
								col = toCol(GameCanvas.cannonPos[k][0], GameCanvas.cannonPos[k][1]);
								break;
							}
						}
					}
					for (int k = 0; k < GameCanvas.entityCounts[2]; ++k) {
						final int bx = GameCanvas.bossPos[0] + GameCanvas.offsetX;
						final int by = GameCanvas.bossPos[1] + GameCanvas.offsetY + 12;
						if (bx < 176 && bx + 22 > 0 && by < 220 && by + 18 > 0) {
							final int[] hitBox3 = hitBox(10, bx, by);
							if (rectOverlap(shotBox[0], shotBox[1], shotBox[2], shotBox[3], hitBox3[0], hitBox3[1], hitBox3[2], hitBox3[3])) {
								b = true;
								row = toRow(GameCanvas.bossPos[0], GameCanvas.bossPos[1]);
								col = toCol(GameCanvas.bossPos[0], GameCanvas.bossPos[1]);
								break;
							}
						}
					}
					if (b) {
						damageTile(row, col, GameCanvas.shotOwner[index]);
						if (GameCanvas.shotState[index] > 0) {
							damageTile(row - 1, col, GameCanvas.shotOwner[index]);
							damageTile(row + 1, col, GameCanvas.shotOwner[index]);
							damageTile(row, col - 1, GameCanvas.shotOwner[index]);
							damageTile(row, col + 1, GameCanvas.shotOwner[index]);
							if (GameCanvas.shotState[index] > 1) {
								damageTile(row - 1, col - 1, GameCanvas.shotOwner[index]);
								damageTile(row + 1, col - 1, GameCanvas.shotOwner[index]);
								damageTile(row - 1, col + 1, GameCanvas.shotOwner[index]);
								damageTile(row + 1, col + 1, GameCanvas.shotOwner[index]);
							}
						}
						removeShot(index);
						return;
					}
				} else {
					// Enemy shots test their box against the player and damage the player's cell.
					final int[] shotBox2 = hitBox(6 + GameCanvas.shotDirection[index], GameCanvas.shotPos[index][0] + GameCanvas.offsetX, GameCanvas.shotPos[index][1] + GameCanvas.offsetY);
					final int playerX = GameCanvas.playerX;
					final int playerY = GameCanvas.playerY;
					if (playerX < 176 && playerX + 22 > 0 && playerY < 220 && playerY + 18 > 0) {
						final int[] hitBox4 = hitBox(0, playerX, playerY);
						if (rectOverlap(shotBox2[0], shotBox2[1], shotBox2[2], shotBox2[3], hitBox4[0], hitBox4[1], hitBox4[2], hitBox4[3])) {
							damageTile(toRow(playerX - GameCanvas.offsetX, playerY - GameCanvas.offsetY), toCol(playerX - GameCanvas.offsetX, playerY - GameCanvas.offsetY), GameCanvas.shotOwner[index]);
							removeShot(index);
							return;
						}
					}
				}
			}
			// A shot whose screen position leaves 0..176 × 0..220 is removed.
			if (GameCanvas.shotPos[index][0] + GameCanvas.offsetX < 0 || GameCanvas.shotPos[index][0] + GameCanvas.offsetX > 176 || GameCanvas.shotPos[index][1] + GameCanvas.offsetY < 0 || GameCanvas.shotPos[index][1] + GameCanvas.offsetY > 220) {
				removeShot(index);
				return;
			}
		}
	}
	
	/**
	 * Applies one hit to a cell; cells outside the map are ignored. Player hits (owner 0) take 20
	 * from each enemy, cannon or boss standing on the cell, so an enemy (20) dies in one hit, a
	 * cannon (40) in two and the boss (1000) in fifty. Enemy hits (owner 1) take one shield point,
	 * or 15 health without a shield, when the player stands there.
	 */
	private static void damageTile(final int row, final int col, final int owner) {
		if (row < 0 || col < 0 || row >= GameCanvas.mapRows || col >= GameCanvas.mapCols) {
			return;
		}
		if (owner == 0) {
			for (int i = 0; i < GameCanvas.entityCounts[0]; ++i) {
				if (toRow(GameCanvas.enemyPos[i * 2], GameCanvas.enemyPos[i * 2 + 1]) == row && toCol(GameCanvas.enemyPos[i * 2], GameCanvas.enemyPos[i * 2 + 1]) == col) {
					adjustHp(0, i, -20);
				}
			}
			for (int i = 0; i < GameCanvas.entityCounts[1]; ++i) {
				if (toRow(GameCanvas.cannonPos[i][0], GameCanvas.cannonPos[i][1]) == row && toCol(GameCanvas.cannonPos[i][0], GameCanvas.cannonPos[i][1]) == col) {
					adjustHp(1, i, -20);
				}
			}
			for (int i = 0; i < GameCanvas.entityCounts[2]; ++i) {
				if (toRow(GameCanvas.bossPos[0], GameCanvas.bossPos[1]) == row && toCol(GameCanvas.bossPos[0], GameCanvas.bossPos[1]) == col) {
					adjustHp(2, i, -20);
				}
			}
		} else {
			final int row2 = toRow(GameCanvas.playerX - GameCanvas.offsetX, GameCanvas.playerY - GameCanvas.offsetY);
			final int col2 = toCol(GameCanvas.playerX - GameCanvas.offsetX, GameCanvas.playerY - GameCanvas.offsetY);
			if (row2 == row && col2 == col) {
				if (GameCanvas.shield > 0) {
					addShield(-1);
				} else {
					addHealth(-15);
				}
			}
		}
		// A cellBurnable cell starts burning at 30; any other cell gets an explosion effect.
		if (GameCanvas.mapCells[row * GameCanvas.mapCols + col] != GameCanvas.cellBurnable) {
			addEffect(row, col);
			return;
		}
		setTile(GameCanvas.burnFirst + 1, row * GameCanvas.mapCols + col);
		// Calls start on the shared fireSprite for the newly burning cell.
		GameCanvas.fireSprite.start(0, FrameAnimation.stopMode, 1);
	}
	
	/**
	 * Steps (x, y) by (dx, dy) along a direction: 0 left and down, 1 right and down, 2 left and
	 * up, 3 right and up, the same directions movePlayer uses.
	 */
	private static int[] aimOffset(final int n, final int n2, final int n3, final int n4, final int n5) {
		final int[] array = new int[2];
		switch (n) {
			case 0: {
				array[0] = n2 - n4;
				array[1] = n3 + n5;
				break;
			}
			case 1: {
				array[0] = n2 + n4;
				array[1] = n3 + n5;
				break;
			}
			case 2: {
				array[0] = n2 - n4;
				array[1] = n3 - n5;
				break;
			}
			case 3: {
				array[0] = n2 + n4;
				array[1] = n3 - n5;
				break;
			}
		}
		return array;
	}
	
	/**
	 * Muzzle position for a shot fired from map point (x, y) in a direction. Enemy shots start 12
	 * px lower, the same 12 px added to entity positions in the hit tests.
	 */
	private static int[] shotStart(final int n, final int n2, final int n3, final int n4) {
		final int[] array = new int[2];
		switch (n) {
			case 0: {
				array[0] = n2 - 12 + 16;
				array[1] = n3 + 2 - 8;
				break;
			}
			case 1: {
				array[0] = n2 + 22 - 16;
				array[1] = n3 + 2 - 8;
				break;
			}
			case 2: {
				array[0] = n2 - 12 + 16;
				array[1] = n3 - 13 + 8;
				break;
			}
			case 3: {
				array[0] = n2 + 22 - 16;
				array[1] = n3 - 13 + 8;
				break;
			}
		}
		if (n4 == 1) {
			array[1] += 12;
		}
		return array;
	}
	
	private static int[] cellPosition(final int row, final int col) {
		final int[] array;
		(array = new int[2])[0] = cellX(row, col);
		array[1] = cellY(row, col);
		return array;
	}
	
	/**
	 * Draws a blast at (x, y) at stage 28 − blastTimer, 1..27 over the blast's life. The disc
	 * grows 1 px in radius a stage, sparkles appear up to 23 px away from stage 4, and the disc
	 * holds at 37 px from stage 15. From 18 a beam runs 200 px right and 120 down, widening 3 px a
	 * stage until 24.
	 */
	private static void drawBlast(final int x, final int y, final Graphics graphics) {
		final int stage = 27 - blastTimer + 1;
		graphics.setClip(0, 0, 176, 220);
		final int edgeColor = 0x9999FF;
		if (stage <= 3) {
			graphics.setColor(16777215);
			graphics.fillArc(x - (4 + stage), y - (4 + stage), 9 + 2 * stage, 9 + 2 * stage, 0, 360);
			graphics.setColor(edgeColor);
			graphics.drawArc(x - (4 + stage) + 1, y - (4 + stage) + 1, 9 + 2 * stage - 2, 9 + 2 * stage - 2, 0, 360);
			graphics.setColor(255);
			graphics.drawArc(x - (4 + stage), y - (4 + stage), 9 + 2 * stage, 9 + 2 * stage, 0, 360);
		} else if (stage <= 14) {
			graphics.setColor(16777215);
			graphics.fillArc(x - (4 + stage), y - (4 + stage), 9 + 2 * stage, 9 + 2 * stage, 0, 360);
			graphics.setColor(edgeColor);
			graphics.drawArc(x - (4 + stage) + 1, y - (4 + stage) + 1, 9 + 2 * stage - 2, 9 + 2 * stage - 2, 0, 360);
			graphics.setColor(255);
			graphics.drawArc(x - (4 + stage), y - (4 + stage), 9 + 2 * stage, 9 + 2 * stage, 0, 360);
			for (int i = 0; i < 10; ++i) {
				final int size = Math.abs(random.nextInt())%6+1;
				final int dx = Math.abs(random.nextInt())%47-23;
				final int dy = Math.abs(random.nextInt())%47-23;
				graphics.setColor(16777215);
				graphics.fillArc(x - dx, y - dy, size, size, 0, 360);
			}
		}
		else if (stage <= 17) {
			graphics.setColor(16777215);
			graphics.fillArc(x - 18, y - 18, 37, 37, 0, 360);
			graphics.setColor(edgeColor);
			graphics.drawArc(x - 18 + 1, y - 18 + 1, 35, 35, 0, 360);
			graphics.setColor(255);
			graphics.drawArc(x - 18, y - 18, 37, 37, 0, 360);
		}
		else if (stage <= 23) {
			graphics.setColor(edgeColor);
			graphics.drawLine(x, y + (stage - 17) * 3 - 1, x + 200, y + 120 + (stage - 17) * 3 - 1);
			graphics.drawLine(x, y - (stage - 17) * 3 + 1, x + 200, y + 120 - (stage - 17) * 3 + 1);
			graphics.drawLine(x, y + (stage - 17) * 3 - 2, x + 200, y + 120 + (stage - 17) * 3 - 2);
			graphics.drawLine(x, y - (stage - 17) * 3 + 2, x + 200, y + 120 - (stage - 17) * 3 + 2);
			graphics.drawLine(x, y + (stage - 17) * 3 - 3, x + 200, y + 120 + (stage - 17) * 3 - 3);
			graphics.drawLine(x, y - (stage - 17) * 3 + 3, x + 200, y + 120 - (stage - 17) * 3 + 3);
			graphics.setColor(255);
			graphics.drawLine(x, y + (stage - 17) * 3, x + 200, y + 120 + (stage - 17) * 3);
			graphics.drawLine(x, y - (stage - 17) * 3 + 1, x + 200, y + 120 - (stage - 17) * 3 + 1);
			graphics.setColor(16777215);
			graphics.fillArc(x - 18, y - 18, 37, 37, 0, 360);
			graphics.setColor(255);
			graphics.drawArc(x - 18, y - 18, 37, 37, 0, 360);
			graphics.setColor(edgeColor);
			graphics.drawArc(x - 18 + 1, y - 18 + 1, 35, 35, 0, 360);
			graphics.setColor(16777215);
			graphics.drawLine(x, y, x + 200, y + 120);
			for (int i = 0; i < (stage - 17) * 3 - 3; ++i) {
				graphics.drawLine(x, y + i, x + 200, y + 120 + i);
				graphics.drawLine(x, y - i, x + 200, y + 120 - i);
			}
		}
		else if (stage <= 27) {
			graphics.setColor(edgeColor);
			graphics.drawLine(x, y + 18 - 1, x + 200, y + 120 + 18 - 1);
			graphics.drawLine(x, y - 18 + 1, x + 200, y + 120 - 18 + 1);
			graphics.drawLine(x, y + 18 - 2, x + 200, y + 120 + 18 - 2);
			graphics.drawLine(x, y - 18 + 2, x + 200, y + 120 - 18 + 2);
			graphics.drawLine(x, y + 18 - 3, x + 200, y + 120 + 18 - 3);
			graphics.drawLine(x, y - 18 + 3, x + 200, y + 120 - 18 + 3);
			graphics.setColor(255);
			graphics.drawLine(x, y + 18, x + 200, y + 120 + 18);
			graphics.drawLine(x, y - 18 + 1, x + 200, y + 120 - 18 + 1);
			graphics.setColor(16777215);
			graphics.fillArc(x - 18, y - 18, 37, 37, 0, 360);
			graphics.setColor(255);
			graphics.drawArc(x - 18, y - 18, 37, 37, 0, 360);
			graphics.setColor(edgeColor);
			graphics.drawArc(x - 18 + 1, y - 18 + 1, 35, 35, 0, 360);
			graphics.setColor(16777215);
			graphics.drawLine(x, y, x + 200, y + 120);
			for (int i = 0; i < 15; ++i) {
				graphics.drawLine(x, y + i, x + 200, y + 120 + i);
				graphics.drawLine(x, y - i, x + 200, y + 120 - i);
			}
		}
	}
	
	/**
	 * Allocates entity stores sized to maxCounts, plus empty animation slots that
	 * loadEntitySprites fills.
	 */
	private void initEntities () {
		GameCanvas.entityCounts = new int[3];
		GameCanvas.enemyPos = new int[30];
		GameCanvas.cannonPos = new int[20][2];
		GameCanvas.bossPos = new int[2];
		GameCanvas.enemyHp = new int[15];
		GameCanvas.cannonHp = new int[20];
		GameCanvas.enemyFacing = new int[15];
		GameCanvas.enemyCooldown = new int[15];
		GameCanvas.cannonFacing = new int[20];
		GameCanvas.cannonCooldown = new int[20];
		enemySprites = new FrameAnimation[15];
		cannonSprites = new FrameAnimation[20];
		bossSprite = new FrameAnimation();
		GameCanvas.frameCounter = 0;
	}
	
	/**
	 * Loads one animation per slot, so each entity animates on its own.
	 */
	private void loadEntitySprites() {
		for (int i = 0; i < 15; ++i) {
			enemySprites[i] = FrameAnimation.load("/tk2.sfb");
		}
		for (int i = 0; i < 20; ++i) {
			cannonSprites[i] = FrameAnimation.load("/pao.sfb");
		}
		bossSprite = FrameAnimation.load("/boss-1.sfb");
	}

	/**
	 * Changes one entity's hit points, floored at 0. A value of 0 is acted on by the next
	 * updateEntities.
	 */
	private static void adjustHp(final int type, final int index, final int delta) {
		switch (type) {
			case 0: {
				GameCanvas.enemyHp[index] += delta;
				if (GameCanvas.enemyHp[index] < 0) {
					GameCanvas.enemyHp[index] = 0;
				}
				break;
			}
			case 1: {
				GameCanvas.cannonHp[index] += delta;
				if (GameCanvas.cannonHp[index] < 0) {
					GameCanvas.cannonHp[index] = 0;
				}
				break;
			}
			case 2: {
				GameCanvas.bossHp += delta;
				if (GameCanvas.bossHp < 0) {
					GameCanvas.bossHp = 0;
				}
				break;
			}
		}
	}
	
	/**
	 * Shifts later enemies or cannons down over the removed one; the boss has one slot, so only
	 * the count drops. Animation slots are not shifted, so an entity takes over the animation of
	 * its new slot.
	 */
	private static void removeEntity(final int type, final int index) {
		final int count = GameCanvas.entityCounts[type];
		switch (type) {
			case 0: {
				for (int i = index; i < count - 1; ++i) {
					GameCanvas.enemyPos[i * 2] = GameCanvas.enemyPos[(i + 1) * 2];
					GameCanvas.enemyPos[i * 2 + 1] = GameCanvas.enemyPos[(i + 1) * 2 + 1];
					GameCanvas.enemyHp[i] = GameCanvas.enemyHp[i + 1];
					GameCanvas.enemyFacing[i] = GameCanvas.enemyFacing[i + 1];
					GameCanvas.enemyCooldown[i] = GameCanvas.enemyCooldown[i + 1];
				}
				break;
			}
			case 1: {
				for (int i = index; i < count - 1; ++i) {
					GameCanvas.cannonPos[i][0] = GameCanvas.cannonPos[i + 1][0];
					GameCanvas.cannonPos[i][1] = GameCanvas.cannonPos[i + 1][1];
					GameCanvas.cannonHp[i] = GameCanvas.cannonHp[i + 1];
					GameCanvas.cannonFacing[i] = GameCanvas.cannonFacing[i + 1];
					GameCanvas.cannonCooldown[i] = GameCanvas.cannonCooldown[i + 1];
				}
				break;
			}
		}
		--GameCanvas.entityCounts[type];
		--GameCanvas.entityTotal;
	}
	
	private static void clearEntities() {
		for (int i = 0; i < 3; ++i) {
			GameCanvas.entityCounts[i] = 0;
		}
		GameCanvas.entityTotal = 0;
	}
	
	/**
	 * Same encoding as setFacing for enemies and cannons, with -1 keeping the direction. The boss
	 * keeps only the row.
	 */
	private static void setEntityFacing(final int newDirection, final int row, final int type, final int index) {
		switch (type) {
			case 0: {
				final int direction = GameCanvas.enemyFacing[index] % 4;
				GameCanvas.enemyFacing[index] = ((newDirection == -1) ? (row * 4 + direction) : (row * 4 + newDirection));
				break;
			}
			case 1: {
				final int direction = GameCanvas.cannonFacing[index] % 4;
				GameCanvas.cannonFacing[index] = ((newDirection == -1) ? (row * 4 + direction) : (row * 4 + newDirection));
				break;
			}
			case 2: {
				GameCanvas.bossFacing = row;
				break;
			}
		}
	}
	
	/**
	 * Adds an entity at map pixels with its starting hit points, facing the idle row, unless its
	 * type is full. An enemy's 10 is row 2, direction 2, and a cannon's 8 is row 2, direction 0.
	 * The boss starts in pause mode 4.
	 */
	private static void spawnEntity(final int i, final int x, final int y) {
		final int count;
		if ((count = GameCanvas.entityCounts[i]) == GameCanvas.maxCounts[i]) {
			return;
		}
		
		switch (i) {
			case 0: {
				GameCanvas.enemyPos[count * 2] = x;
				GameCanvas.enemyPos[count * 2 + 1] = y;
				GameCanvas.enemyHp[count] = GameCanvas.startValues[i];
				GameCanvas.enemyFacing[count] = 10;
				GameCanvas.enemyCooldown[count] = 0;
				break;
			}
			case 1: {
				GameCanvas.cannonPos[count][0] = x;
				GameCanvas.cannonPos[count][1] = y;
				GameCanvas.cannonHp[count] = GameCanvas.startValues[i];
				GameCanvas.cannonFacing[count] = 8;
				GameCanvas.cannonCooldown[count] = 0;
				break;
			}
			case 2: {
				GameCanvas.bossPos[0] = x;
				GameCanvas.bossPos[1] = y;
				GameCanvas.bossHp = GameCanvas.startValues[i];
				GameCanvas.bossMode = 4;
				GameCanvas.bossTimer = 0;
				GameCanvas.bossAction = 2;
				GameCanvas.bossFacing = 2;
				GameCanvas.bossCooldown = 0;
				break;
			}
		}
		
		GameCanvas.entityCounts[i]++;
		GameCanvas.entityTotal++;
	}
	
	/**
	 * Removes dead entities and runs down cooldowns, walking each list backwards because
	 * removeEntity shifts later entries. Outside the boss fight, a dead enemy or cannon leaves a
	 * pickup with a chance of 15 in 100. The second roll decides the kind: 8..9 give kind 3, 6..7
	 * kind 0, 3..5 kind 1 and 0..2 kind 2.
	 */
	private void updateEntities() {
		for (int i = GameCanvas.entityCounts[0] - 1; i >= 0; --i) {
			if (GameCanvas.enemyHp[i] == 0) {
				int roll = Math.abs(random.nextInt() % 100);
				if (GameCanvas.inCombat) {
					roll = 0;
				}
				if (roll >= 85) {
					final int dropRoll = Math.abs(random.nextInt() % 10);
					int drop;
					if (dropRoll > 7) {
						drop = 3;
					} else if (dropRoll > 5) {
						drop = 0;
					} else if (dropRoll > 2) {
						drop = 1;
					} else {
						drop = 2;
					}
					spawnTile(toRow(GameCanvas.enemyPos[i * 2], GameCanvas.enemyPos[i * 2 + 1]), toCol(GameCanvas.enemyPos[i * 2], GameCanvas.enemyPos[i * 2 + 1]), drop);
				}
				removeEntity(0, i);
				// Score: 400 per enemy, 800 per cannon and 20000 for the boss.
				GameCanvas.score += 400;
			} else if (GameCanvas.enemyCooldown[i] > 0) {
				--GameCanvas.enemyCooldown[i];
				if (GameCanvas.enemyCooldown[i] == 0) {
					setEntityFacing(-1, 2, 0, i);
				}
			}
		}
		for (int i = GameCanvas.entityCounts[1] - 1; i >= 0; --i) {
			if (GameCanvas.cannonHp[i] == 0) {
				int roll = Math.abs(random.nextInt() % 100);
				if (GameCanvas.inCombat) {
					roll = 0;
				}
				if (roll >= 85) {
					final int dropRoll = Math.abs(random.nextInt() % 10);
					int drop;
					if (dropRoll > 7) {
						drop = 3;
					} else if (dropRoll > 5) {
						drop = 0;
					} else if (dropRoll > 2) {
						drop = 1;
					} else {
						drop = 2;
					}
					spawnTile(toRow(GameCanvas.cannonPos[i][0], GameCanvas.cannonPos[i][1]), toCol(GameCanvas.cannonPos[i][0], GameCanvas.cannonPos[i][1]), drop);
				}
				removeEntity(1, i);
				GameCanvas.score += 800;
			} else if (GameCanvas.cannonCooldown[i] > 0) {
				--GameCanvas.cannonCooldown[i];
				if (GameCanvas.cannonCooldown[i] == 0) {
					setEntityFacing(-1, 2, 1, i);
				}
			}
		}
		for (int i = GameCanvas.entityCounts[2] - 1; i >= 0; --i) {
			if (GameCanvas.bossHp == 0) {
				removeEntity(2, i);
				GameCanvas.score += 20000;
			} else if (GameCanvas.bossCooldown > 0) {
				--GameCanvas.bossCooldown;
				if (GameCanvas.bossCooldown == 0) {
					setEntityFacing(-1, 2, 2, 0);
				}
			}
		}
		updateAI();
		++GameCanvas.frameCounter;
		if (GameCanvas.frameCounter > 65535) {
			GameCanvas.frameCounter = 0;
		}
	}
	
	private void updateAI() {
		GameCanvas.viewX = GameCanvas.playerX;
		GameCanvas.viewY = GameCanvas.playerY;
		for (int i = 0; i < GameCanvas.entityCounts[0]; ++i) {
			this.updateEnemy(i);
		}
		for (int i = 0; i < GameCanvas.entityCounts[1]; ++i) {
			this.updateCannon(i);
		}
		for (int i = 0; i < GameCanvas.entityCounts[2]; ++i) {
			this.updateBoss(i);
		}
	}
	
	/**
	 * Beyond 60 px (3600 squared) from the player, the enemy wanders. The roll gives -1..8 and
	 * values above 3 become -1, so it turns to a random direction 4 times in 10 and otherwise
	 * keeps its way, then tries a step. Within range it faces the player; every 15th frame, while
	 * on screen, it fires and shows its firing row for 3 frames. Example: dx 30 and dy 50 give
	 * 3400, within range.
	 */
	private void updateEnemy(final int n) {
		final int n2 = GameCanvas.enemyPos[n * 2] + GameCanvas.offsetX;
		final int n3 = GameCanvas.enemyPos[n * 2 + 1] + GameCanvas.offsetY + 12;
		
		final int max = Math.abs(n2 - GameCanvas.viewX);
		final int max2 = Math.abs(n3 - GameCanvas.viewY);
		if ((max * max) + (max2 * max2) > GameCanvas.enemyRangeSq) {
			int n4 = Math.abs(random.nextInt() % 10) - 1;
			if (n4 > 3) {
				n4 = -1;
			}
			setEntityFacing(n4, 1, 0, n);
			moveEnemy(n);
			GameCanvas.enemyCooldown[n] = 2;
		}
		else {
			final int direction;
			setEntityFacing(direction = dirIndex(n2 - GameCanvas.viewX, n3 - GameCanvas.viewY), GameCanvas.enemyFacing[n] / 4, 0, n);
			if (GameCanvas.frameCounter % 15 != 0 || n2 <= 0 || n2 >= 176 || n3 <= 0 || n3 >= 220) {
				return;
			}
			fireShot(n, 0);
			setEntityFacing(direction, 0, 0, n);
			GameCanvas.enemyCooldown[n] = 3;
		}
	}
	
	/**
	 * Within 80 px (6400 squared), a cannon fires when frameCounter mod 20 is 0 or 2, two shots
	 * per 20 frames. It must be fully on screen and share the player's row or column.
	 */
	private void updateCannon(final int n) {
		final int n2 = GameCanvas.cannonPos[n][0] + GameCanvas.offsetX;
		final int n3 = GameCanvas.cannonPos[n][1] + GameCanvas.offsetY + 12;
		final int max = Math.abs(n2 - GameCanvas.viewX);
		final int max2 = Math.abs(n3 - GameCanvas.viewY);
		if ((max * max) + (max2 * max2) <= GameCanvas.cannonRangeSq) {
			final int direction = dirIndex(n2 - GameCanvas.viewX, n3 - GameCanvas.viewY);
			if ((GameCanvas.frameCounter % 20 == 0 || GameCanvas.frameCounter % 20 == 2) && n2 + 5 - 22 > 0 && n2 + 5 - 22 + 43 < 176 && n3 - 14 > 0 && n3 - 14 - 35 < 220) {
				final int row = toRow(GameCanvas.cannonPos[n][0], GameCanvas.cannonPos[n][1]);
				final int col = toCol(GameCanvas.cannonPos[n][0], GameCanvas.cannonPos[n][1]);
				if (row == GameCanvas.playerRow || col == GameCanvas.playerCol) {
					fireShot(n, 1);
					setEntityFacing(direction, 0, 1, n);
					GameCanvas.cannonCooldown[n] = 4;
				}
			}
		}
	}
	
	/**
	 * Direction that leads from the entity towards the player, with dx and dy taken as entity
	 * minus player. Example: a player right of and above the entity gives dx < 0 and dy > 0, so 3,
	 * which is right and up in aimOffset.
	 */
	private static int dirIndex(final int dx, final int dy) {
		if (dx <= 0) {
			if (dy >= 0) {
				return 3;
			}
			return 1;
		}
		if (dy >= 0) {
			return 2;
		}
		return 0;
	}
	
	/**
	 * Alternates attack modes with pauses. When bossTimer is 0 a new mode starts: after an attack
	 * always a pause, and after a pause a random attack 1..3. The pause is 4 (quiet) with a chance
	 * of 30 in 100, and 5 (a blast at frame 1) or 6 (shot pairs at frames 1 and 3) with 35 each.
	 * Pauses last 21 frames and attacks 61.
	 */
	private void updateBoss(final int index) {
		final int bossX = GameCanvas.bossPos[0] + GameCanvas.offsetX;
		final int bossY = GameCanvas.bossPos[1] + GameCanvas.offsetY + 12;
		if (GameCanvas.bossTimer == 0) {
			if (GameCanvas.bossMode < 4) {
				GameCanvas.bossMode = 4;
			}
			else {
				GameCanvas.bossMode = Math.abs(random.nextInt() % 3) + 1;
			}
			if (GameCanvas.bossMode == 4) {
				final int roll;
				if ((roll = Math.abs(random.nextInt() % 100) + 1) > 65) {
					GameCanvas.bossMode = 5;
				}
				else if (roll > 30) {
					GameCanvas.bossMode = 6;
				}
			}
		}
		if (GameCanvas.bossMode >= 4) {
			if (GameCanvas.bossMode == 5 && GameCanvas.bossTimer == 1) {
				GameCanvas.bossAction = 0;
			}
			else if (GameCanvas.bossMode == 6 && (GameCanvas.bossTimer == 1 || GameCanvas.bossTimer == 3)) {
				GameCanvas.bossAction = 1;
			}
			else {
				GameCanvas.bossAction = 2;
			}
		}
		// Attack 1 fires pairs at frames 1, 3, 21 and 23 and a blast at 41. Attack 2 fires blasts
		// at 1 and 31. Attack 3 fires pairs at 1, 3, 21, 23, 41 and 43.
		if (GameCanvas.bossMode == 1) {
			if (GameCanvas.bossTimer != 1 && GameCanvas.bossTimer != 3 && GameCanvas.bossTimer != 21 && GameCanvas.bossTimer != 23) {
				if (GameCanvas.bossTimer == 41) {
					GameCanvas.bossAction = 0;
				}
				else {
					GameCanvas.bossAction = 2;
				}
			}
			else {
				GameCanvas.bossAction = 1;
			}
		}
		if (GameCanvas.bossMode == 2) {
			if (GameCanvas.bossTimer != 1 && GameCanvas.bossTimer != 31) {
				GameCanvas.bossAction = 2;
			}
			else {
				GameCanvas.bossAction = 0;
			}
		}
		if (GameCanvas.bossMode == 3) {
			if (GameCanvas.bossTimer != 1 && GameCanvas.bossTimer != 3 && GameCanvas.bossTimer != 21 && GameCanvas.bossTimer != 23 && GameCanvas.bossTimer != 41 && GameCanvas.bossTimer != 43) {
				GameCanvas.bossAction = 2;
			}
			else {
				GameCanvas.bossAction = 1;
			}
		}
		// The boss fires only while its screen point is on screen, and shows its firing row for 3
		// frames.
		if (GameCanvas.bossAction == 0 && bossX > 0 && bossX < 176 && bossY > 0 && bossY < 220) {
			fireShot(index, 4);
			setEntityFacing(0, 0, 2, index);
			GameCanvas.bossCooldown = 3;
		}
		if (GameCanvas.bossAction == 1 && bossX > 0 && bossX < 176 && bossY > 0 && bossY < 220) {
			fireShot(index, 2);
			setEntityFacing(0, 0, 2, index);
			GameCanvas.bossCooldown = 3;
		}
		++GameCanvas.bossTimer;
		if ((GameCanvas.bossMode >= 4 && GameCanvas.bossTimer > 20) || (GameCanvas.bossMode < 4 && GameCanvas.bossTimer > 60)) {
			GameCanvas.bossTimer = 0;
		}
	}
	
	/**
	 * Creates enemy shots by shooter type. Type 0 (enemy) and type 1 (cannon) fire a power-0 shot
	 * in their facing direction. Type 2 is the boss's pair of shots and type 4 its blast, all with
	 * direction 1, right and down.
	 */
	private static void fireShot(final int index, final int type) {
		if (type == 0) {
			addShot(GameCanvas.enemyFacing[index] % 4, 0, GameCanvas.enemyPos[index * 2], GameCanvas.enemyPos[index * 2 + 1], 1);
			return;
		}
		if (type == 1) {
			addShot(GameCanvas.cannonFacing[index] % 4, 0, GameCanvas.cannonPos[index][0], GameCanvas.cannonPos[index][1], 1);
			return;
		}
		if (type == 2 || type == 4) {
			final int x = GameCanvas.bossPos[0] - 25;
			final int y = GameCanvas.bossPos[1] - 12;
			if (type == 4) {
				addShot(1, 3, x + 5, y + 3, 1);
				return;
			}
			addShot(1, 0, x + 25 - 12 + 12, y - 12 + 4, 1);
			addShot(1, 0, x - 25 - 12, y + 12, 1);
		}
	}
	
	/**
	 * Tries one enemy step of (6, 3) in its facing direction. The bounds test uses the cell a step
	 * ahead at the enemy's foot (12 px lower) and the cell at its own height. The step is dropped
	 * onto a non-walkable or cannon cell, or into a visible cannon's box; other enemies and the
	 * player are not tested.
	 */
	private static void moveEnemy(final int n) {
		int n2 = 0;
		int n3 = 0;
		final int n4 = GameCanvas.enemyFacing[n] % 4;
		final int n5 = GameCanvas.enemyPos[n * 2];
		final int n6 = GameCanvas.enemyPos[n * 2 + 1];
		int n7 = n5 + GameCanvas.offsetX;
		int n8 = n6 + GameCanvas.offsetY;
		switch (n4) {
			case 0: {
				n7 -= 6;
				n8 += 3;
				n2 = -12;
				n3 = 6;
				break;
			}
			case 1: {
				n7 += 6;
				n8 += 3;
				n2 = 12;
				n3 = 6;
				break;
			}
			case 2: {
				n7 -= 6;
				n8 -= 3;
				n2 = -12;
				n3 = -6;
				break;
			}
			case 3: {
				n7 += 6;
				n8 -= 3;
				n2 = 18;
				n3 = -9;
				break;
			}
		}
		final int row = toRow(n7 + n2 - GameCanvas.offsetX, n8 + n3 - GameCanvas.offsetY + 12);
		final int col = toCol(n7 + n2 - GameCanvas.offsetX, n8 + n3 - GameCanvas.offsetY + 12);
		final int row2 = toRow(n7 + n2 - GameCanvas.offsetX, n8 + n3 - GameCanvas.offsetY);
		final int col2 = toCol(n7 + n2 - GameCanvas.offsetX, n8 + n3 - GameCanvas.offsetY);
		if (row2 < 0 || row > GameCanvas.mapRows - 1 || col2 < 0 || col > GameCanvas.mapCols - 1) {
			return;
		}
		if (tileKind(row * GameCanvas.mapCols + col) != GameCanvas.tileWalkable || GameCanvas.mapCells[row * GameCanvas.mapCols + col] == GameCanvas.cellCannon) {
			return;
		}
		final int[] hitBox = hitBox(0, n7, n8);
		boolean b = false;
		for (int k = 0; k < GameCanvas.entityCounts[1]; ++k) {
			final int n9 = GameCanvas.cannonPos[k][0] + GameCanvas.offsetX;
			final int n10 = GameCanvas.cannonPos[k][1] + GameCanvas.offsetY + 12;
			if (n9 < 176 && n9 > 0 && n10 < 220 && n10 > 0) {
				final int[] hitBox2 = hitBox(1, n9, n10);
				if (rectOverlap(hitBox[0], hitBox[1], hitBox[2], hitBox[3], hitBox2[0], hitBox2[1], hitBox2[2], hitBox2[3])) {
					b = true;
					break;
				}
			}
		}
		if (b) {
			return;
		}
		GameCanvas.enemyPos[n * 2] = n7 - GameCanvas.offsetX;
		GameCanvas.enemyPos[n * 2 + 1] = n8 - GameCanvas.offsetY;
	}
	
	/**
	 * Reads level data into mapCells and derives the map's pixel size. On a read failure mapCells
	 * is null.
	 */
	private static void loadMap(final String name) {
		GameCanvas.mapCells = null;
		GameCanvas.mapCells = loadMapData(name);
		GameCanvas.mapWidthPx = GameCanvas.mapCols * 50;
		GameCanvas.mapHeightPx = GameCanvas.mapRows * 25;
	}
	
	/**
	 * Records a pickup of the given kind (0..3) at a cell once; a cell already in the list is left
	 * unchanged. A cell already in the map-placed range 16..24 becomes 16+kind and respawns later;
	 * any other cell becomes 25+kind. The tile is changed even when the list of maxSpawns (20) is
	 * full.
	 */
	private static void spawnTile(final int row, final int col, final int kind) {
		if (findSpawn(row, col) == -1) {
			if (GameCanvas.spawnCount < GameCanvas.maxSpawns) {
				GameCanvas.spawnList[GameCanvas.spawnCount * 3] = row;
				GameCanvas.spawnList[GameCanvas.spawnCount * 3 + 1] = col;
				GameCanvas.spawnList[GameCanvas.spawnCount * 3 + 2] = kind;
				++GameCanvas.spawnCount;
			}
			final int index = row * GameCanvas.mapCols + col;
			if (GameCanvas.mapCells[index] >= GameCanvas.spawnFirst && GameCanvas.mapCells[index] <= GameCanvas.itemLast) {
				setTile(GameCanvas.spawnFirst + kind, index);
				return;
			}
			setTile(GameCanvas.spawnedFirst + kind, index);
		}
	}
	
	private static void setTile(final int code, final int index) {
		GameCanvas.mapCells[index] = (byte)code;
	}
	
	/**
	 * Returns the pickup kind recorded for the cell, or -1; not the list index.
	 */
	private static int findSpawn(final int row, final int col) {
		for (int i = 0; i < GameCanvas.spawnCount; ++i) {
			if (GameCanvas.spawnList[i * 3] == row && GameCanvas.spawnList[i * 3 + 1] == col) {
				return GameCanvas.spawnList[i * 3 + 2];
			}
		}
		return -1;
	}
	
	/**
	 * Takes a pickup off a cell. A map-placed pickup (16..19) turns into an empty pedestal
	 * (21..24), which tickMap refills later; any other cell becomes empty. Its list entry, if any,
	 * is removed and later entries shift down.
	 */
	private static void clearTile(final int row, final int col) {
		int found = -1;
		for (int i = 0; i < GameCanvas.spawnCount; ++i) {
			if (GameCanvas.spawnList[i * 3] == row && GameCanvas.spawnList[i * 3 + 1] == col) {
				found = i;
				break;
			}
		}
		final int index = row * GameCanvas.mapCols + col;
		final byte cell;
		if ((cell = GameCanvas.mapCells[index]) >= GameCanvas.spawnFirst && cell <= GameCanvas.spawnLast) {
			setTile(GameCanvas.itemFirst + cell - GameCanvas.spawnFirst, index);
		}
		else {
			setTile(GameCanvas.cellEmpty, index);
		}
		if (found >= 0) {
			for (int i = found; i < GameCanvas.spawnCount - 1; ++i) {
				GameCanvas.spawnList[i * 3] = GameCanvas.spawnList[(i + 1) * 3];
				GameCanvas.spawnList[i * 3 + 1] = GameCanvas.spawnList[(i + 1) * 3 + 1];
				GameCanvas.spawnList[i * 3 + 2] = GameCanvas.spawnList[(i + 1) * 3 + 2];
			}
			--GameCanvas.spawnCount;
		}
	}
	
	/**
	 * Reads a map resource: rows and columns as 16-bit little-endian values, then one byte per
	 * cell in row order. Each byte has 1 subtracted, then 30 more when the result reaches
	 * encodedLimit (89), then 226 added when it is negative. Example: a stored 60 becomes 59, the
	 * first portal code, and a stored 100 becomes 99, then 69. Any error returns null, so the loop
	 * runs only once.
	 */
	private static final byte[] loadMapData(final String name) {
		byte[] array = new byte[1];
		boolean b = false;
		while (!b) {
			try {
				final DataInputStream dataInputStream = new DataInputStream("a".getClass().getResourceAsStream("/" + name));
				final int mapRows = (dataInputStream.read() & 0xFF) + ((dataInputStream.read() & 0xFF) << 8);
				final int mapCols = (dataInputStream.read() & 0xFF) + ((dataInputStream.read() & 0xFF) << 8);
				GameCanvas.mapRows = mapRows;
				GameCanvas.mapCols = mapCols;
				array = new byte[mapRows * mapCols];
				// decode the stored cell values
				for (int k = 0; k < array.length; ++k) {
					array[k] = dataInputStream.readByte();
					array[k]--;
					if (array[k] >= GameCanvas.encodedLimit) {
						array[k] -= 30;
					}
					if (array[k] < 0) {
						array[k] += 226;
					}
				}
				System.out.println("ln(row: " + mapRows);
				System.out.println("ln(column: " + mapCols);
				for (int r = 0; r < mapRows; ++r) {
					for (int c = 0; c < mapCols; ++c) {
						System.out.print((array[r * mapCols + c] + 1) + ", ");
					}
					System.out.println();
				}
				dataInputStream.close();
				b = true;
			}
			catch (Exception localException) {
				return null;
			}
		}
		return array;
	}
	
	/**
	 * Each cell code advances one step per frame. A burning cell goes from 30 through 42, then to
	 * 43; a crumbling cell goes from 43 through 48, then to 0. For a cell set to 30 that is 19
	 * frames, at least 1.5 s. The tests use code as read before the update, so a cell moves one
	 * step per frame.
	 */
	private static void tickMap() {
		for (int i = 0; i < GameCanvas.mapRows; ++i) {
			for (int j = 0; j < GameCanvas.mapCols; ++j) {
				final int code;
				if ((code = GameCanvas.mapCells[i * GameCanvas.mapCols + j]) >= GameCanvas.burnFirst && code < GameCanvas.burnLast) {
					setTile(code + 1, i * GameCanvas.mapCols + j);
				}
				if (code == GameCanvas.burnLast) {
					setTile(GameCanvas.crumbleFirst, i * GameCanvas.mapCols + j);
				}
				if (code >= GameCanvas.crumbleFirst && code < GameCanvas.crumbleLast) {
					setTile(code + 1, i * GameCanvas.mapCols + j);
				}
				if (code == GameCanvas.crumbleLast) {
					setTile(GameCanvas.cellEmpty, i * GameCanvas.mapCols + j);
				}
			}
		}
		// Every 561 frames, each empty pedestal (21..24) gets its pickup back through spawnTile.
		if (GameCanvas.tileTimer > 560) {
			for (int i = 0, length = GameCanvas.mapCells.length; i < length; ++i) {
				if (GameCanvas.mapCells[i] >= GameCanvas.itemFirst && GameCanvas.mapCells[i] <= GameCanvas.itemLast) {
					spawnTile(i / GameCanvas.mapCols, i % GameCanvas.mapCols, GameCanvas.mapCells[i] - GameCanvas.itemFirst);
				}
			}
			GameCanvas.tileTimer = 0;
		}
		// About every 401 frames, a new enemy is added on each enemy cell. Cells sharing the
		// player's row or column are skipped. spawnEntity stops adding at maxCounts[0] enemies.
		if (GameCanvas.spawnTimer > 400) {
			for (int i = 0, length = GameCanvas.mapCells.length; i < length; ++i) {
				if (GameCanvas.mapCells[i] == GameCanvas.cellEnemy) {
					final int n2 = i / GameCanvas.mapCols;
					final int n3 = i % GameCanvas.mapCols;
					if (n2 != GameCanvas.playerRow && n3 != GameCanvas.playerCol) {
						spawnEntity(0, cellX(n2, n3), cellY(n2, n3));
					}
				}
			}
			GameCanvas.spawnTimer = 0;
		}
		++GameCanvas.tileTimer;
		++GameCanvas.spawnTimer;
	}
	
	/**
	 * Removes bomb cells whose point lies strictly inside the screen; called when the bomb ends.
	 */
	private static void fadeBombs() {
		for (int i = 0, length = GameCanvas.mapCells.length; i < length; ++i) {
			if (GameCanvas.mapCells[i] == GameCanvas.cellBomb) {
				final int x = cellX(i / GameCanvas.mapCols, i % GameCanvas.mapCols) + GameCanvas.offsetX;
				final int y = cellY(i / GameCanvas.mapCols, i % GameCanvas.mapCols) + GameCanvas.offsetY;
				if (x > 0 && x < 176 && y > 0 && y < 220) {
					setTile(GameCanvas.cellEmpty, i);
				}
			}
		}
	}
	
	/**
	 * Visible flagged and cellBurnable cells start crumbling at 43.
	 */
	private static void crumbleVisible() {
		for (int i = 0, length = GameCanvas.mapCells.length; i < length; ++i) {
			if (tileFlagOf(i) == GameCanvas.flagSpecial || GameCanvas.mapCells[i] == GameCanvas.cellBurnable) {
				final int row = i / GameCanvas.mapCols;
				final int col = i % GameCanvas.mapCols;
				final int x = cellX(row, col) + GameCanvas.offsetX;
				final int y = cellY(row, col) + GameCanvas.offsetY;
				if (x + 25 > 0 && x < 176 && y + 12 > 0 && y < 220) {
					setTile(GameCanvas.crumbleFirst, row * GameCanvas.mapCols + col);
				}
			}
		}
	}
	
	/**
	 * Puts the player on the arrival cell of the loaded map and fills the map. The cell is the
	 * first with code n. With n = -1 it is the first cellStart cell on level 0 and the first
	 * portal on other levels; with no match it is (0, 0). The player goes to screen (88, 110), or
	 * (132, 165) on level 17, with offsets chosen so the cell lies under it. Map-placed pickups
	 * are then listed, and an entity is added for every enemy, cannon and boss cell.
	 */
	private static void setupSceneAt(final int n) {
		int row = 0;
		int col = 0;
		for (int i = 0, length = GameCanvas.mapCells.length; i < length; ++i) {
			if (GameCanvas.currentLevel == 0) {
				if ((GameCanvas.mapCells[i] == GameCanvas.cellStart && n == -1) || GameCanvas.mapCells[i] == n) {
					row = i / GameCanvas.mapCols;
					col = i % GameCanvas.mapCols;
					break;
				}
			}
			else if ((GameCanvas.mapCells[i] >= GameCanvas.portalFirst && n == -1) || GameCanvas.mapCells[i] == n) {
				System.out.println("i=" + i);
				row = i / GameCanvas.mapCols;
				col = i % GameCanvas.mapCols;
				break;
			}
		}
		GameCanvas.offsetX = 0;
		GameCanvas.offsetY = 0;
		final int n2 = cellX(row, col);
		final int n3 = cellY(row, col) + 12;
		GameCanvas.playerRow = row;
		GameCanvas.playerCol = col;
		GameCanvas.startX = n2;
		GameCanvas.startY = n3;
		GameCanvas.playerX = n2 + GameCanvas.offsetX;
		GameCanvas.playerY = n3 + GameCanvas.offsetY;
		GameCanvas.playerX =  88;
		GameCanvas.playerY = 110;
		if(GameCanvas.currentLevel == 17){
			GameCanvas.playerX =  132;
			GameCanvas.playerY = 165;
		}
		GameCanvas.offsetX = GameCanvas.playerX - n2;
		GameCanvas.offsetY = GameCanvas.playerY - n3;
		final int length2 = GameCanvas.mapCells.length;
		for (int j = 0; j < length2; ++j) {
			if (GameCanvas.mapCells[j] >= GameCanvas.spawnFirst && GameCanvas.mapCells[j] <= GameCanvas.spawnLast) {
				spawnTile(j / GameCanvas.mapCols, j % GameCanvas.mapCols, GameCanvas.mapCells[j] - GameCanvas.spawnFirst);
			}
		}
		for (int j = 0; j < length2; ++j) {
			if (GameCanvas.mapCells[j] == GameCanvas.cellEnemy) {
				final int row1 = j / GameCanvas.mapCols;
				final int col1 = j % GameCanvas.mapCols;
				spawnEntity(0, cellX(row1, col1), cellY(row1, col1));
			}
			if (GameCanvas.mapCells[j] == GameCanvas.cellCannon) {
				final int row2 = j / GameCanvas.mapCols;
				final int col2 = j % GameCanvas.mapCols;
				spawnEntity(1, cellX(row2, col2), cellY(row2, col2));
			}
			if (GameCanvas.mapCells[j] == GameCanvas.cellBoss) {
				final int row3 = j / GameCanvas.mapCols;
				final int col3 = j % GameCanvas.mapCols;
				spawnEntity(2, cellX(row3, col3), cellY(row3, col3));
			}
		}
		System.out.println("scene init over");
	}
	
	/**
	 * Isometric position of a cell in map pixels: x moves 25 right per row and 25 left per column,
	 * and y moves 12 down for either. Example with 10 columns (mapWidthPx 500): cell (2, 1) is at
	 * x (2 − 1)×25 + 225 = 250, y 36.
	 */
	private static int cellX(final int row, final int col) {
		return (row - col) * 25 + (GameCanvas.mapWidthPx - 50) / 2;
	}
	
	private static int cellY(final int row, final int col) {
		return (row + col) * 12;
	}
	
	/**
	 * Inverse of cellX and cellY: (250, 36) with 10 columns gives row (25×12 + 36×25) / 600 = 2
	 * and column (900 − 300) / 600 = 1. Division truncates towards 0, so points less than one cell
	 * outside the low edges give 0 rather than -1.
	 */
	private static int toRow(final int x, final int y) {
		return ((x - (GameCanvas.mapWidthPx - 50) / 2) * 12 + y * 25) / 600;
	}
	
	private static int toCol(final int x, final int y) {
		return (y * 25 - (x - (GameCanvas.mapWidthPx - 50) / 2) * 12) / 600;
	}
	
	private void drawMap(final Graphics graphics) {
		drawGrid(graphics, 0, 0);
	}
	
	/**
	 * Discards pickups, the map and all entities before another level is loaded. Shots and
	 * explosions are cleared by setupScene.
	 */
	private static void clearLevel() {
		GameCanvas.spawnCount = 0;
		GameCanvas.mapCells = null;
		clearEntities();
	}
	
	/**
	 * Moves the offsets along a direction with the signs of aimOffset, then renders the floor
	 * image again. movePlayer passes negative steps, so the map moves against the player.
	 */
	private static void shiftOffset(final int n, final int n2, final int n3) {
		switch (n) {
			case 0: {
				GameCanvas.offsetX -= n2;
				GameCanvas.offsetY += n3;
				break;
			}
			case 1: {
				GameCanvas.offsetX += n2;
				GameCanvas.offsetY += n3;
				break;
			}
			case 2: {
				GameCanvas.offsetX -= n2;
				GameCanvas.offsetY -= n3;
				break;
			}
			case 3: {
				GameCanvas.offsetX += n2;
				GameCanvas.offsetY -= n3;
				break;
			}
		}
		renderMap(false);
	}
	
	/**
	 * The 50×25 clip picks one quadrant of pickupImage by kind: 0 top right, 1 bottom right, 2
	 * bottom left, 3 top left.
	 */
	private static void drawPickup(final int x, final int y, final int kind, final Graphics graphics) {
		graphics.setClip(x - 25, y + 2, 50, 25);
		switch (kind) {
			case 0: {
				graphics.drawImage(GameCanvas.pickupImage, x - 25 - 50, y + 3, 0);
				break;
			}
			case 1: {
				graphics.drawImage(GameCanvas.pickupImage, x - 25 - 50, y + 3 - 25, 0);
				break;
			}
			case 2: {
				graphics.drawImage(GameCanvas.pickupImage, x - 25, y + 3 - 25, 0);
				break;
			}
			case 3: {
				graphics.drawImage(GameCanvas.pickupImage, x - 25, y + 3, 0);
				break;
			}
		}
	}
	
	/**
	 * Draws one cell again over sprites: a raised tile (codes 1..58 that are neither walkable nor
	 * doors) and, on a cannon cell, the cannon standing there. Cells at floor level need nothing,
	 * because they lie under the sprites.
	 */
	private void drawCell(final Graphics graphics, final int n, final int n2) {
		if (n < 0 || n >= GameCanvas.mapRows || n2 < 0 || n2 >= GameCanvas.mapCols) {
			return;
		}
		final int n3;
		if ((n3 = GameCanvas.mapCells[n * GameCanvas.mapCols + n2]) >= 1 && n3 < GameCanvas.portalFirst && tileKind(n * GameCanvas.mapCols + n2) != GameCanvas.tileWalkable && n3 != GameCanvas.cellDoorA && n3 != GameCanvas.cellDoorB) {
			drawTile(graphics, n3, cellX(n, n2) + GameCanvas.offsetX, cellY(n, n2) + GameCanvas.offsetY);
		}
		if (n3 != GameCanvas.cellCannon) {
			return;
		}
		for (int i = 0; i < GameCanvas.entityCounts[1]; ++i) {
			if (toRow(GameCanvas.cannonPos[i][0], GameCanvas.cannonPos[i][1]) == n && toCol(GameCanvas.cannonPos[i][0], GameCanvas.cannonPos[i][1]) == n2) {
				final int n4 = GameCanvas.cannonPos[i][0] + GameCanvas.offsetX + 5;
				final int n5 = GameCanvas.cannonPos[i][1] + GameCanvas.offsetY + 14 + 12;
				if (n4 - 22 < 176 && n5 - 35 < 220 && n4 - 22 + 43 > 0 && n5 > 0) {
					graphics.setClip(0, 0, 176, 220);
					cannonSprites[i].play(GameCanvas.cannonFacing[i], FrameAnimation.loopMode, -1);
					cannonSprites[i].draw(GameCanvas.cannonPos[i][0] + GameCanvas.offsetX + 5, GameCanvas.cannonPos[i][1] + GameCanvas.offsetY + 14 + 12, graphics);
				}
				return;
			}
		}
	}
	
	/**
	 * Draws a cell code at screen point (x, y), mostly with images bottom-aligned 25 px below y.
	 * Burning codes 29..42 show tile 1 with the shared fire animation on top, and door codes use
	 * their own sprites. Codes 16..28 except 20 draw a pedestal below 25 and a pickup for 16..19
	 * and 25..28. Other codes below portalFirst use tileIndex, with crumbling 43..48 using tile 9,
	 * and portals use the portal animation.
	 */
	private void drawTile(final Graphics graphics, final int n, final int n2, final int n3) {
		if (n >= GameCanvas.burnFirst && n <= GameCanvas.burnLast) {
			final int width = GameCanvas.mapTiles[1].getWidth();
			final int height = GameCanvas.mapTiles[1].getHeight();
			final int top = n3 - height + 25;
			if (n2 - width / 2 < 176 && top < 220 && n2 + width / 2 > 0 && top + height > 0) {
				drawClipped(GameCanvas.mapTiles[1], 0, 0, width, height, n2 - width / 2, top, 0);
			}
			GameCanvas.fireSprite.play(0, FrameAnimation.loopMode, -1);
			GameCanvas.fireSprite.draw(n2, n3 + 26, graphics);
			return;
		}
		if (n == GameCanvas.cellDoorA || n == GameCanvas.cellDoorB) {
			final int top = n3 - 25 + 25;
			if (n2 - 25 < 176 && top < 220 && n2 + 25 > 0 && top + 25 > 0) {
				if (n == GameCanvas.cellDoorA) {
					// Door B plays sequence 1 of its own copy, drawn 4 px lower.
					GameCanvas.doorSpriteA.play(n - GameCanvas.cellDoorA, FrameAnimation.loopMode, -1);
					GameCanvas.doorSpriteA.draw(n2 - 25, n3, graphics);
				}
				else {
					GameCanvas.doorSpriteB.play(n - GameCanvas.cellDoorA, FrameAnimation.loopMode, -1);
					GameCanvas.doorSpriteB.draw(n2 - 25, n3 + 4, graphics);
				}
			}
		}
		else {
			if (n >= GameCanvas.spawnFirst && n <= GameCanvas.spawnedLast && n != GameCanvas.cellBlocked) {
				final int width = GameCanvas.mapTiles[8].getWidth();
				final int height = GameCanvas.mapTiles[8].getHeight();
				final int top = n3 - height + 25;
				if (n2 >= 176 || top >= 220 || n2 + width <= 0 || top + height <= 0) {
					return;
				}
				if (n < GameCanvas.spawnedFirst) {
					drawClipped(GameCanvas.mapTiles[8], 0, 0, width, height, n2 - width / 2, top + 2, 0);
				}
				if (n < GameCanvas.itemFirst) {
					drawPickup(n2, top, n - GameCanvas.spawnFirst, graphics);
					return;
				}
				if (n >= GameCanvas.spawnedFirst) {
					drawPickup(n2, top, n - GameCanvas.spawnedFirst, graphics);
					return;
				}
			}
			else if (n < GameCanvas.portalFirst) {
				final int tile;
				if (n >= GameCanvas.crumbleFirst && n <= GameCanvas.crumbleLast) {
					tile = 9;
				}
				else {
					tile = GameCanvas.tileIndex[n];
				}
				final int width = GameCanvas.mapTiles[tile].getWidth();
				final int height = GameCanvas.mapTiles[tile].getHeight();
				final int top = n3 - height + 25;
				if (n2 < 176 && top < 220 && n2 + width > 0 && top + height > 0 && tile != 0) {
					drawClipped(GameCanvas.mapTiles[tile], 0, 0, width, height, n2 - width / 2, top, 0);
				}
			}
			else if (n >= GameCanvas.portalFirst) {
				final int top = n3 - 34 + 25;
				if (n2 < 176 && top < 220 && n2 + 41 > 0 && top + 34 > 0) {
					GameCanvas.portalSprite.play(0, FrameAnimation.loopMode, -1);
					GameCanvas.portalSprite.draw(n2, n3 + 10, graphics);
				}
			}
		}
	}
	
	/**
	 * Draws every cell, row by row, from the same origin as renderMap but without its 3 px shift.
	 * drawTile skips most images that fall off screen.
	 */
	private void drawGrid(final Graphics graphics, final int x, final int y) {
		final int mapRows = GameCanvas.mapRows;
		int rowX = x + (GameCanvas.mapWidthPx - 50) / 2 + GameCanvas.offsetX;
		int rowY = y + GameCanvas.offsetY;
		int cellXPos = rowX;
		int cellYPos = rowY;
		for (int row = 0; row < mapRows; ++row) {
			final int mapCols = GameCanvas.mapCols;
			for (int col = 0; col < mapCols; ++col) {
				final byte cellType = GameCanvas.mapCells[GameCanvas.mapCols * row + col];
				graphics.setClip(0, 0, 176, 220);
				drawTile(graphics, cellType, cellXPos, cellYPos);
				cellXPos -= 25;
				cellYPos += 12;
			}
			rowX += 25;
			cellXPos = rowX;
			rowY += 12;
			cellYPos = rowY;
		}
	}
	
	/**
	 * Passability of a cell. cellBlocked and the burning codes 30..42 are blocked, codes up to 29
	 * come from tileKinds, and everything above 42, portals included, is walkable.
	 */
	private static int tileKind(final int index) {
		if (GameCanvas.mapCells[index] == GameCanvas.cellBlocked) {
			return GameCanvas.tileBlocked;
		}
		if (GameCanvas.mapCells[index] <= GameCanvas.burnFirst) {
			return GameCanvas.tileKinds[GameCanvas.mapCells[index]];
		}
		if (GameCanvas.mapCells[index] <= GameCanvas.burnLast) {
			return GameCanvas.tileBlocked;
		}
		return GameCanvas.tileWalkable;
	}
	
	/**
	 * Flag of a cell: tileFlags for codes up to 29 and flagNone above. The table marks codes 1, 2
	 * and 4.
	 */
	private static int tileFlagOf(final int index) {
		if (GameCanvas.mapCells[index] <= GameCanvas.burnFirst) {
			return GameCanvas.tileFlags[GameCanvas.mapCells[index]];
		}
		return GameCanvas.flagNone;
	}
	
	static {
		// Room steps are relative to the previous room, so changing one room's step moves every
		// later room on the map screens.
		GameCanvas.roomLayout = new int[] {
			0, 0, 11, 11,
			-11, 6, 6, 11,
			-6, -2, 11, 6,
			28, -2, 6, 11,
			-11, -16, 14, 6,
			-8, 10, 10, 8,
			23, 0, 6, 11,
			-1, -9, 9, 9,
			-28, 3, 6, 14,
			-6, -11, 16, 6,
			11, 0, 11, 9,
			-8, -10, 10, 13,
			13, 2, 6, 11,
			4, -13, 13, 6,
			6, 5, 7, 13,
			6, 7, 15, 7,
			-24, -12, 7, 12,
			-6, -4, 14, 6
		};
		GameCanvas.bossCell = new int[] { 3, 2 };
		// Each of the 18 rooms needs an entry here, empty if it has no portals, because the map
		// screens index it for every unlocked room.
		GameCanvas.roomPortals = new int[][] {
			{ 0, 7, 2, 11, 5, 0, 8, 11 },
			{ 0, 4, 2, 0, 3, 11 },
			{ 5, 0 },
			{ 0, 2, 3, 11 },
			{ 1, 6, 8, 6, 14, 2 },
			{ 0, 4, 6, 0, 10, 4 },
			{ 0, 8, 6, 6 },
			{ 9, 5 },
			{ 0, 4, 3, 14, 4, 0, 6, 4 },
			{ 0, 1, 14, 0 },
			{ 0, 6, 8, 0, 11, 4 },
			{ 5, 0, 10, 2, 10, 11 },
			{ 0, 5, 3, 11 },
			{ 3, 6, 10, 0, 13, 4 },
			{ 5, 13, 7, 2 },
			{ 0, 2 },
			{ 3, 0, 4, 12 },
			{ 8, 0 }
		};
		// (row, col) pairs per room, drawn green, the colour shown beside labelItem. bossCell is
		// drawn red in room 17 only.
		GameCanvas.roomPickups = new int[][] {
			{}, {}, { 11, 6 }, { 6, 0 }, {}, {}, {}, { 2, 3 }, {}, {},
			{ 5, 4 }, {}, {}, {}, {}, { 12, 2 }, { 1, 5 }, {}
		};
		GameCanvas.mapTiles = null;
		// 22 entries, for codes 0..21.
		GameCanvas.tileIndex = new int[] { 0, 1, 2, 3, 4, 5, 6, 0, 0, 7, 0, 0, 0, 0, 0, 0, 8, 8, 8, 8, 0, 9 };
		GameCanvas.currentSound = -1;
		GameCanvas.soundEnabled = true;
		soundFiles = new String[] { "2.mid", "pao.mid" };
		GameCanvas.menuIndex = 0;
		GameCanvas.pageIndex = 0;
		GameCanvas.currentLevel = -1;
		GameCanvas.frameTick = 0;
		GameCanvas.blinkTimer = 0;
		GameCanvas.arrivalCode = -1;
		keyLetters = new char[][] { { 'H' }, { 'A' }, { 'S' }, { 'P' }, { 'E' }, { 'D' }, { 'I' }, { 'G' }, { 'C' }, { 'O' } };
		escapeChars = new char[] { 'n', 'p' };
		GameCanvas.trailSequence = 0;
		GameCanvas.shotCount = 0;
		GameCanvas.effectCount = 0;
		GameCanvas.blastTimer = 0;
		// The HUD's boss bar divides bossHp by 1000, so it fills fully only with this starting
		// value.
		startValues = new int[] { 20, 40, 1000 };
		// Must not exceed the array sizes chosen in initEntities.
		maxCounts = new int[] { 15, 20, 1 };
		// Radii of 80 px for cannons and 60 px for enemies.
		GameCanvas.cannonRangeSq = 6400;
		GameCanvas.enemyRangeSq = 3600;
		// Cell codes: 0 empty floor, 1 burnable, 7 and 8 doors, 9 bomb, 12..14 enemy, cannon and
		// boss spawns, and 15 the level start. 16..19 are map-placed pickups, 20 is blocked,
		// 21..24 empty pedestals and 25..28 dropped pickups. 29..42 are burning, 43..48 crumbling,
		// and 59 and above are portals.
		GameCanvas.cellEmpty = 0;
		GameCanvas.cellBurnable = 1;
		GameCanvas.cellDoorA = 7;
		GameCanvas.cellDoorB = 8;
		GameCanvas.cellBomb = 9;
		GameCanvas.cellEnemy = 12;
		GameCanvas.cellCannon = 13;
		GameCanvas.cellBoss = 14;
		GameCanvas.cellStart = 15;
		GameCanvas.spawnFirst = 16;
		GameCanvas.spawnLast = 19;
		GameCanvas.cellBlocked = 20;
		GameCanvas.itemFirst = 21;
		GameCanvas.itemLast = 24;
		GameCanvas.spawnedFirst = 25;
		GameCanvas.spawnedLast = 28;
		GameCanvas.burnFirst = 29;
		GameCanvas.burnLast = 42;
		GameCanvas.crumbleFirst = 43;
		GameCanvas.crumbleLast = 48;
		GameCanvas.maxSpawns = 20;
		GameCanvas.encodedLimit = 89;
		GameCanvas.portalFirst = 59;
		GameCanvas.spawnCount = 0;
		// Three ints per entry.
		GameCanvas.spawnList = new int[GameCanvas.maxSpawns * 3];
		GameCanvas.tileWalkable = 0;
		GameCanvas.tileSolid = 1;
		GameCanvas.tileBlocked = 2;
		// Indexed by cell code 0..29; see tileKind.
		GameCanvas.tileKinds = new byte[] { GameCanvas.tileWalkable, GameCanvas.tileBlocked, GameCanvas.tileBlocked, GameCanvas.tileBlocked, GameCanvas.tileBlocked, GameCanvas.tileBlocked, GameCanvas.tileBlocked, GameCanvas.tileSolid, GameCanvas.tileSolid, GameCanvas.tileWalkable, GameCanvas.tileBlocked, GameCanvas.tileWalkable, GameCanvas.tileWalkable, GameCanvas.tileWalkable, GameCanvas.tileWalkable, GameCanvas.tileWalkable, GameCanvas.tileWalkable, GameCanvas.tileWalkable, GameCanvas.tileWalkable, GameCanvas.tileWalkable, GameCanvas.tileBlocked, GameCanvas.tileWalkable, GameCanvas.tileWalkable, GameCanvas.tileWalkable, GameCanvas.tileWalkable, GameCanvas.tileWalkable, GameCanvas.tileWalkable, GameCanvas.tileWalkable, GameCanvas.tileWalkable, GameCanvas.tileBlocked };
		GameCanvas.flagNone = 0;
		GameCanvas.flagSpecial = 1;
		GameCanvas.tileFlags = new byte[] { GameCanvas.flagNone, GameCanvas.flagSpecial, GameCanvas.flagSpecial, GameCanvas.flagNone, GameCanvas.flagSpecial, GameCanvas.flagNone, GameCanvas.flagNone, GameCanvas.flagNone, GameCanvas.flagNone, GameCanvas.flagNone, GameCanvas.flagNone, GameCanvas.flagNone, GameCanvas.flagNone, GameCanvas.flagNone, GameCanvas.flagNone, GameCanvas.flagNone, GameCanvas.flagNone, GameCanvas.flagNone, GameCanvas.flagNone, GameCanvas.flagNone, GameCanvas.flagNone, GameCanvas.flagNone, GameCanvas.flagNone, GameCanvas.flagNone, GameCanvas.flagNone, GameCanvas.flagNone, GameCanvas.flagNone, GameCanvas.flagNone, GameCanvas.flagNone, GameCanvas.flagNone };
		// 42 entries each, for portal codes 59..100. portalLinks holds each destination code plus
		// one, and portalLevels is indexed by the destination code minus portalFirst.
		portalLinks = new int[] { 64, 74, 76, 68, 60, 67, 73, 65, 63, 70, 69, 72, 71, 66, 61, 79, 62, 80, 86, 75, 77, 85, 83, 82, 89, 81, 78, 88, 87, 84, 91, 90, 93, 92, 96, 99, 94, 98, 97, 95, 101, 100 };
		portalLevels = new int[] { 1, 1, 1, 1, 2, 2, 2, 3, 4, 4, 7, 7, 8, 6, 6, 6, 5, 5, 5, 9, 9, 9, 9, 10, 10, 11, 11, 11, 12, 12, 12, 13, 13, 14, 14, 14, 15, 15, 16, 17, 17, 18 };
		GameCanvas.offsetX = 0;
		GameCanvas.offsetY = 0;
	}
}
