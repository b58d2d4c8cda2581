/*
 * Checks single rules behind the jobs by calling GameCanvas methods and the helper objects it
 * holds through Phone's reflection. Most tests run on the title screen or in play on level 0. Each
 * test boots its own MIDlet, so the record store and game fields start fresh. field and frames
 * reach the public members of objects taken from the canvas, such as a copy of the explosion
 * animation.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * The rules that the jobs rest on, each group through the game's own code in a running MIDlet.
 */
public class GameRulesTest
{
	private Phone phone;

	@After
	public void stop () throws Exception {
		if (phone != null) {
			phone.stop();
		}
	}

	private static Object field (final Object target, final String name) throws Exception {
		// getField finds public fields only, inherited ones included.
		return target.getClass().getField(name).get(target);
	}

	private static void frames (final Object animation, final int count) throws Exception {
		for (int i = 0; i < count; ++i) {
			Phone.invoke(animation, "nextFrame");
		}
	}

	@Test
	public void animationsStopLoopAndHoldTheLastFrame () throws Exception {
		phone = Phone.startToTitle();
		final Object blast = Phone.invoke(phone.get("explosionSprite"), "copy", false);
		assertEquals(3, ((short[][][])field(blast, "frames"))[0].length);
		// start with (0, 3, 1) finishes only on the sixth nextFrame.
		Phone.invoke(blast, "start", 0, 3, 1);
		frames(blast, 5);
		assertEquals(false, field(blast, "finished"));
		frames(blast, 1);
		assertEquals(true, field(blast, "finished"));
		// play with -1 as its last argument keeps cycling without finishing: frame 0 after six
		// calls, frame 1 after eight.
		Phone.invoke(blast, "play", 0, 2, -1);
		frames(blast, 6);
		assertEquals(0, field(blast, "frameIndex"));
		frames(blast, 2);
		assertEquals(1, field(blast, "frameIndex"));
		assertEquals(false, field(blast, "finished"));
		// A later play call keeps the current frame, while start with one frame still shows frame
		// 2 after nine calls and is not finished.
		Phone.invoke(blast, "play", 0, 3, 1);
		assertEquals(1, field(blast, "frameIndex"));
		Phone.invoke(blast, "start", 0, 1, 1);
		frames(blast, 9);
		assertEquals(2, field(blast, "frameIndex"));
		assertEquals(false, field(blast, "finished"));
		assertNull(Phone.invoke(phone.gameClass("FrameAnimation"), "load", "/none.sfb"));
	}

	@Test
	public void mapsDecodeCellCodesAndAMissingMapIsNull () throws Exception {
		phone = Phone.startToTitle();
		// Loading sets mapRows and mapCols as a side effect, so they must be read before the next
		// load. Map 18 is 15 by 7 in row-major order: byte 2*7+3 = 17 is code 14 and byte 56 is
		// code 100.
		byte[] map = (byte[])phone.call("loadMapData", "18");
		assertEquals(15, phone.geti("mapRows"));
		assertEquals(7, phone.geti("mapCols"));
		assertEquals(14, map[2 * 7 + 3]);
		assertEquals(100, map[8 * 7]);
		// Map 1 has 12 columns, with portal code 59 at row 0, column 7 and the start code 15 at
		// row 6, column 6; map 19 does not exist and gives null.
		map = (byte[])phone.call("loadMapData", "1");
		assertEquals(12, phone.geti("mapCols"));
		assertEquals(59, map[7]);
		assertEquals(15, map[6 * 12 + 6]);
		assertEquals(0, map[0]);
		assertNull(phone.call("loadMapData", "19"));
	}

	@Test
	public void textSectionsDropLineEndsAndPageAtBreaks () throws Exception {
		phone = Phone.startToTitle();
		// Section 7 of word.txt loads with line ends removed, but the two characters backslash and
		// n stay in the text and end a line: the first of three pages at 140 by 140 starts with a
		// 4-character line. Room for two lines per page gives more pages, and section 4 is empty.
		phone.call("loadText", "/word.txt", 7, null);
		final char[] text = (char[])phone.get("textBuffer");
		assertEquals("玩法指南\\n", new String(text, 0, 6));
		assertEquals(-1, new String(text).indexOf('\n'));
		phone.call("layoutText", phone.get("font"), 1, 140, 140);
		assertEquals(3, phone.geti("pageCount"));
		assertEquals(4, phone.ints("lineEnd")[0] - phone.ints("lineStart")[0]);
		phone.call("layoutText", phone.get("font"), 1, 140, 2 * phone.geti("lineHeight"));
		assertTrue(phone.geti("pageCount") > 3);
		phone.call("loadText", "/word.txt", 4, null);
		assertEquals(0, phone.geti("textLength"));
	}

	@Test
	public void keysMapToBitsAndTheLockDropsPresses () throws Exception {
		phone = Phone.startToTitle();
		// Both '5' and -5 map to bit 32, -1 to 4, the soft keys -6 and -7 to 4096 and 8192, '#' to
		// 2048, '0' to 1, and an unmapped key to 0.
		assertEquals(32, phone.call("mapKey", (int)'5'));
		assertEquals(32, phone.call("mapKey", -5));
		assertEquals(4, phone.call("mapKey", -1));
		assertEquals(4096, phone.call("mapKey", -6));
		assertEquals(8192, phone.call("mapKey", -7));
		assertEquals(2048, phone.call("mapKey", (int)'#'));
		assertEquals(1, phone.call("mapKey", (int)'0'));
		assertEquals(0, phone.call("mapKey", (int)'a'));
		phone.toMenu();
		// While inputLockTime is set, keyPressed leaves heldKeys empty. Once it is cleared,
		// presses and a release made between frames are still read by the next frame, which leaves
		// the menu at index 1.
		phone.set("inputLockTime", 1000L);
		phone.call("keyPressed", Phone.KEY_6);
		assertEquals(0, phone.geti("heldKeys"));
		phone.set("inputLockTime", 0L);
		Phone.waitFor("a frame", () -> phone.idle());
		phone.call("keyPressed", Phone.KEY_4);
		phone.call("keyPressed", Phone.KEY_6);
		phone.call("keyReleased", Phone.KEY_6);
		Phone.waitFor("the frame", () -> phone.geti("heldKeys") == 0 && phone.idle());
		assertEquals(1, phone.geti("menuIndex"));
	}

	@Test
	public void moveStopsAtEnemiesAndAtTheGridEdge () throws Exception {
		phone = Phone.startToTitle().toPlay();
		final int row = phone.geti("playerRow");
		final int col = phone.geti("playerCol");
		// An enemy on the next row blocks the step. At row 0, further holding keeps row and
		// column, and the player's screen y moves by at most 9.
		phone.place(0, row + 1, col);
		phone.hold(Phone.KEY_6, 6);
		assertEquals(row, phone.geti("playerRow"));
		phone.ints("entityCounts")[0] = 0;
		phone.holdUntil(Phone.KEY_4, () -> phone.geti("playerRow") == 0);
		final int y = phone.geti("playerY") - phone.geti("offsetY");
		phone.hold(Phone.KEY_4, 8);
		assertEquals(0, phone.geti("playerRow"));
		assertEquals(col, phone.geti("playerCol"));
		assertTrue(phone.geti("playerY") - phone.geti("offsetY") >= y - 9);
	}

	@Test
	public void shotPowerWidensTheHitAndACoinWallBurns () throws Exception {
		phone = Phone.startToTitle().toPlay();
		final int row = phone.geti("playerRow");
		final int col = phone.geti("playerCol");
		// A plain shot breaks only its own cell, and the neighbouring wall stays 2. With shots at
		// 1 the hit also reaches the next column, and code 1 burns through codes 30 to 42 before
		// clearing.
		phone.put(row - 2, col, 2);
		phone.put(row - 2, col + 1, 2);
		phone.key(Phone.KEY_5);
		Phone.waitFor("the wall to go", () -> phone.at(row - 2, col) == 0);
		assertEquals(2, phone.at(row - 2, col + 1));
		phone.put(row - 2, col, 1);
		phone.set("shots", 1);
		phone.key(Phone.KEY_5);
		Phone.waitFor("the wall to burn", () -> phone.at(row - 2, col) >= 30 && phone.at(row - 2, col) <= 42);
		Phone.waitFor("the neighbour to crumble", () -> phone.at(row - 2, col + 1) >= 43);
		Phone.waitFor("the burnt wall to go", () -> phone.at(row - 2, col) == 0);
	}

	@Test
	public void hitsTakeShieldThenHealthAndPickupsClamp () throws Exception {
		phone = Phone.startToTitle().toPlay();
		final int row = phone.geti("playerRow");
		final int col = phone.geti("playerCol");
		phone.set("health", 90);
		// Item 0 heals, so 90 ends at 100; item 2 raises shield from 2 to 3. Lives at 6 and shots
		// at 2 stay unchanged, so those are the ceilings.
		phone.call("useItem", 0);
		assertEquals(100, phone.geti("health"));
		phone.set("shield", 2);
		phone.call("useItem", 2);
		assertEquals(3, phone.geti("shield"));
		phone.set("lives", 6);
		phone.call("useItem", 1);
		assertEquals(6, phone.geti("lives"));
		phone.set("shots", 2);
		phone.call("useItem", 3);
		assertEquals(2, phone.geti("shots"));
		phone.set("shield", 1);
		// A hit takes the shield point before health. Stepping onto code 9 costs 15 and leaves
		// floor. A hit at 10 health ends at 0 and the round moves to state 28.
		phone.call("damageTile", row, col, 1);
		assertEquals(0, phone.geti("shield"));
		assertEquals(100, phone.geti("health"));
		phone.put(row + 1, col, 9);
		phone.holdUntil(Phone.KEY_6, () -> phone.geti("playerRow") == row + 1);
		assertEquals(85, phone.geti("health"));
		assertEquals(0, phone.at(row + 1, col));
		phone.set("health", 10);
		phone.call("damageTile", row + 1, col, 1);
		assertEquals(0, phone.geti("health"));
		phone.waitState(28);
	}

	@Test
	public void killsScoreAndMayDropAPickup () throws Exception {
		phone = Phone.startToTitle().toPlay();
		final int row = phone.geti("playerRow");
		final int col = phone.geti("playerCol");
		// A Random whose nextInt always returns 99 makes the kill drop code 28. Walking onto it
		// sets shots to 1 and clears the cell.
		phone.set("random", new Random() {
			public int nextInt () {
				return 99;
			}
		});
		phone.place(1, row - 2, col);
		phone.key(Phone.KEY_5);
		// A cannon has 40 hit points and a shot takes 20, so the second shot kills it for 800
		// points.
		Phone.waitFor("the first hit", () -> phone.ints("cannonHp")[0] == 20);
		assertEquals(1, phone.ints("entityCounts")[1]);
		phone.key(Phone.KEY_5);
		Phone.waitFor("the cannon to die", () -> phone.ints("entityCounts")[1] == 0);
		assertEquals(800, phone.geti("score"));
		assertEquals(28, phone.at(row - 2, col));
		phone.holdUntil(Phone.KEY_4, () -> phone.geti("shots") == 1);
		assertEquals(0, phone.at(row - 2, col));
	}

	@Test
	public void cannonsFireOnlyAlongThePlayersRowOrColumn () throws Exception {
		phone = Phone.startToTitle().toPlay();
		final int row = phone.geti("playerRow");
		final int col = phone.geti("playerCol");
		// A cannon diagonal to the player fires nothing over 25 frames; one in the player's column
		// hits.
		phone.place(1, row - 1, col - 1);
		phone.set("frameCounter", 0);
		Phone.waitFor("a cannon cycle", () -> phone.geti("frameCounter") > 25);
		assertEquals(0, phone.geti("shotCount"));
		phone.place(1, row - 2, col);
		Phone.waitFor("a hit", () -> phone.geti("health") < 100);
	}

	@Test
	public void theRecordIsSavedOnlyOnceContinueMadeIt () throws Exception {
		phone = Phone.startToTitle().toPlay();
		// The game closes the store after each use, so it is opened again for each look.
		assertEquals(0, RecordStore.openRecordStore("TK", true).getNumRecords());
		// With an empty store, loadRecords writes the default record: level 0, code 15, level 0
		// unlocked and level 1 locked. arrivalCode stays -1.
		phone.call("loadRecords");
		assertArrayEquals(new byte[] { 0, 15, 1, 0 }, java.util.Arrays.copyOf(RecordStore.openRecordStore("TK", true).getRecord(1), 4));
		assertEquals(-1, phone.geti("arrivalCode"));
		phone.set("currentLevel", 5);
		phone.set("arrivalCode", 80);
		((boolean[])phone.get("unlocked"))[5] = true;
		// saveRecords rewrites record 1 rather than adding one: the count stays 1, and loading
		// restores level 5, code 80 and flag 5.
		phone.call("saveRecords");
		phone.set("currentLevel", 0);
		phone.set("unlocked", new boolean[18]);
		phone.call("loadRecords");
		assertEquals(1, RecordStore.openRecordStore("TK", true).getNumRecords());
		assertEquals(5, phone.geti("currentLevel"));
		assertEquals(80, phone.geti("arrivalCode"));
		assertTrue(((boolean[])phone.get("unlocked"))[5]);
		assertFalse(((boolean[])phone.get("unlocked"))[1]);
	}

	@Test
	public void rankingPlacesTiesTogether () throws Exception {
		phone = Phone.startToTitle();
		// The constructor's second parameter is GameCanvas from the MIDlet's loader, so the panel
		// class is loaded through that loader too.
		final Object panel = phone.gameClass("AlertPanel").getConstructor(Display.class, phone.game).newInstance(phone.display().getDisplay(), phone.canvas);
		Phone.invoke(panel, "show", 7, 500);
		Phone.invoke(panel, "show", 7, 500);
		assertEquals("得分  500\n排名  第 1 名", ((Alert)phone.display().getCurrent()).getString());
		// Two stored 500s are both higher than 400, giving place 3; three records remain
		// afterwards.
		Phone.invoke(panel, "show", 7, 400);
		assertEquals("得分  400\n排名  第 3 名", ((Alert)phone.display().getCurrent()).getString());
		phone.closeDialog();
		assertEquals(3, RecordStore.openRecordStore("7", false).getNumRecords());
	}
}
