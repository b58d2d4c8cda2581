/*
 * Drives whole player jobs through Phone. Each test boots a fresh MIDlet, keys its way to a screen
 * and sometimes writes map cells or canvas fields to set up a case. It then waits for the
 * screenState that the game's own thread reaches. The phone field is shared with the @After
 * method, which stops the MIDlet so the next test starts clean. The asserted numbers are the
 * game's rules as seen here, such as 15 health per hit and 400 points for an enemy and a wall.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * One test a job of shared/jobs.md, each through the MIDlet as the phone runs it, and once a
 * harmless mistake that the code checks for where the job has one.
 */
public class GameJobsTest
{
	private Phone phone;

	@After
	public void stop () throws Exception {
		// phone stays null if start failed before returning, and then there is nothing to stop.
		if (phone != null) {
			phone.stop();
		}
	}

	@Test
	public void startShowsSplashThenTitleThenMenu () throws Exception {
		phone = Phone.start();
		// By state 1 the player sprite and the second sound player must already be loaded, before
		// the title at state 2.
		phone.waitState(1);
		assertNotNull(phone.get("playerSprite"));
		assertNotNull(((Object[])phone.get("soundPlayers"))[1]);
		phone.waitState(2);
		// Key 1 here, where toMenu uses key 8, so the title leaves for state 4 on either key.
		phone.key(Phone.KEY_1);
		phone.waitState(4);
		assertEquals(0, phone.geti("menuIndex"));
	}

	@Test
	public void mainMenuWrapsAndPicks () throws Exception {
		phone = Phone.startToTitle().toMenu();
		// Left from index 0 wraps to 7 and right from 7 wraps to 0, so the main menu has eight
		// entries.
		phone.key(Phone.KEY_4);
		assertEquals(7, phone.geti("menuIndex"));
		phone.key(Phone.KEY_6);
		assertEquals(0, phone.geti("menuIndex"));
		// Five steps right from 0 reach index 5, whose label is checked before picking it leads to
		// state 12.
		phone.keys(Phone.KEY_6, 5);
		assertEquals("关  于", ((String[])phone.get("mainItems"))[phone.geti("menuIndex")]);
		phone.key(Phone.KEY_5);
		phone.waitState(12);
	}

	@Test
	public void newGameShowsOverviewIntroThenPlay () throws Exception {
		phone = Phone.startToTitle().toMenu();
		// Index 0 starts a new game: state 18 comes first, then the intro pages at 17.
		phone.key(Phone.KEY_5);
		phone.waitState(18);
		phone.waitState(17);
		assertEquals(0, phone.geti("currentLevel"));
		// Level 0 starts the player on a cell of code 15.
		assertEquals(15, phone.here());
		assertTrue(((boolean[])phone.get("unlocked"))[0]);
		assertTrue(phone.geti("pageCount") > 1);
		assertEquals('指', ((char[])phone.get("textBuffer"))[0]);
		phone.key(Phone.KEY_5);
		assertEquals(1, phone.geti("pageIndex"));
		phone.throughIntro();
		// Turning through all the intro pages clears firstVisit.
		assertFalse((Boolean)phone.get("firstVisit"));
	}

	@Test
	public void moveTurnsStepsIsBlockedAndScrolls () throws Exception {
		phone = Phone.startToTitle().toPlay();
		final int row = phone.geti("playerRow");
		final int col = phone.geti("playerCol");
		// Code 3 on the next row blocks the step, so holding KEY_6 only turns the player
		// (playerAnim mod 4 becomes 1) and the row is unchanged.
		phone.put(row + 1, col, 3);
		phone.hold(Phone.KEY_6, 6);
		assertEquals(1, phone.geti("playerAnim") % 4);
		assertEquals(row, phone.geti("playerRow"));
		phone.put(row + 1, col, 0);
		final int offsetX = phone.geti("offsetX");
		// Once the cell is floor again, holding until offsetX drops shows the player walked
		// several rows in the same column while playerX stays at or below 126.
		phone.holdUntil(Phone.KEY_6, () -> phone.geti("offsetX") < offsetX);
		assertTrue(phone.geti("playerRow") > row + 1);
		assertEquals(col, phone.geti("playerCol"));
		assertTrue(phone.geti("playerX") <= 126);
	}

	@Test
	public void fireCrumblesWallsAndKillsEnemies () throws Exception {
		phone = Phone.startToTitle().toPlay();
		final int row = phone.geti("playerRow");
		final int col = phone.geti("playerCol");
		// A wall (code 2) two rows up takes one shot, passes through codes 43 and up, and ends as
		// floor 0.
		phone.put(row - 2, col, 2);
		phone.key(Phone.KEY_5);
		assertEquals(1, phone.geti("shotCount"));
		Phone.waitFor("the wall to crumble", () -> phone.at(row - 2, col) >= 43);
		Phone.waitFor("the floor", () -> phone.at(row - 2, col) == 0);
		// An enemy on the cleared cell dies to a second shot; the score after the wall and the
		// kill is 400.
		phone.place(0, row - 2, col);
		phone.key(Phone.KEY_5);
		Phone.waitFor("the enemy to die", () -> phone.ints("entityCounts")[0] == 0);
		assertEquals(400, phone.geti("score"));
	}

	@Test
	public void enemiesFireAndAppearOnTargetCells () throws Exception {
		phone = Phone.startToTitle().toPlay();
		final int row = phone.geti("playerRow");
		final int col = phone.geti("playerCol");
		// One shield point takes the first enemy hit and leaves health at 100; the next hit takes
		// 15.
		phone.set("shield", 1);
		phone.place(0, row - 2, col);
		Phone.waitFor("a hit on the shield", () -> phone.geti("shield") == 0);
		assertEquals(100, phone.geti("health"));
		Phone.waitFor("a hit", () -> phone.geti("health") < 100);
		assertEquals(85, phone.geti("health"));
		phone.ints("entityCounts")[0] = 0;
		// With no enemies left, code 12 marks a cell where one can appear, and spawnTimer at 401
		// brings one there within the wait.
		phone.put(row - 3, col - 3, 12);
		phone.set("spawnTimer", 401);
		Phone.waitFor("a new enemy", () -> phone.ints("entityCounts")[0] == 1);
	}

	@Test
	public void pickupHealsAndComesBack () throws Exception {
		phone = Phone.startToTitle().toPlay();
		final int row = phone.geti("playerRow");
		final int col = phone.geti("playerCol");
		phone.set("health", 50);
		// Stepping onto code 16 raises health from 50 to 90 and leaves code 21. The spawnList
		// entry (row, column, 0) with spawnCount 1 lets tileTimer 561 put code 16 back.
		phone.put(row + 1, col, 16);
		System.arraycopy(new int[] { row + 1, col, 0 }, 0, phone.ints("spawnList"), 0, 3);
		phone.set("spawnCount", 1);
		phone.holdUntil(Phone.KEY_6, () -> phone.geti("playerRow") == row + 1);
		assertEquals(90, phone.geti("health"));
		assertEquals(21, phone.at(row + 1, col));
		phone.set("tileTimer", 561);
		Phone.waitFor("the pickup to come back", () -> phone.at(row + 1, col) == 16);
	}

	@Test
	public void bombSpendsALifeAndHitsAllOnScreen () throws Exception {
		phone = Phone.startToTitle().toPlay();
		final int row = phone.geti("playerRow");
		final int col = phone.geti("playerCol");
		phone.place(0, row - 2, col);
		// Code 9 below and a wall to the right check that the bomb reaches cells as well as the
		// enemy.
		phone.put(row + 2, col, 9);
		phone.put(row, col + 2, 2);
		// KEY_1 spends a life, leaving 2, and passes through state 27 before play resumes at 16.
		phone.key(Phone.KEY_1);
		assertEquals(2, phone.geti("lives"));
		phone.waitState(27);
		phone.waitState(16);
		Phone.waitFor("the enemy to die", () -> phone.ints("entityCounts")[0] == 0);
		assertEquals(0, phone.at(row + 2, col));
		// The wall may still be crumbling (43 and up) or already floor when this is read.
		assertTrue(phone.at(row, col + 2) >= 43 || phone.at(row, col + 2) == 0);
		// With no lives left KEY_1 does nothing: play stays at 16 and lives stay 0.
		phone.set("lives", 0);
		phone.key(Phone.KEY_1);
		assertEquals(16, phone.geti("screenState"));
		assertEquals(0, phone.geti("lives"));
	}

	@Test
	public void mapViewOpensAndCloses () throws Exception {
		phone = Phone.startToTitle().toPlay();
		// KEY_0 opens the map view at state 25 and closes it again.
		phone.key(Phone.KEY_0);
		phone.waitState(25);
		phone.key(Phone.KEY_0);
		phone.waitState(16);
	}

	@Test
	public void portalLoadsLinkedLevelAtItsPartner () throws Exception {
		phone = Phone.startToTitle().toPlay();
		// Portal code 59 leads to level 1, lands the player on code 63 and unlocks that level.
		phone.enterPortal(59);
		assertEquals(1, phone.geti("currentLevel"));
		assertEquals(63, phone.here());
		assertTrue(((boolean[])phone.get("unlocked"))[1]);
	}

	@Test
	public void bossIntroFightAndWin () throws Exception {
		phone = Phone.startToTitle().toPlay();
		// Code 99 leads to level 17, landing on code 100.
		phone.enterPortal(99);
		assertEquals(17, phone.geti("currentLevel"));
		assertEquals(100, phone.here());
		// A step right scrolls the map once, so the map point under the player follows the step.
		final int startX = phone.geti("startX");
		phone.holdUntil(Phone.KEY_6, () -> phone.geti("startX") != startX);
		assertEquals(phone.geti("startX"), phone.geti("playerX") - phone.geti("offsetX"));
		// Walking back left reaches state 20, after which inCombat turns true with the boss at
		// 1000 hit points.
		phone.holdUntil(Phone.KEY_4, () -> phone.geti("screenState") == 20);
		Phone.waitFor("the fight", () -> (Boolean)phone.get("inCombat"));
		assertEquals(1000, phone.geti("bossHp"));
		// Rests are drawn again until one takes the blast (mode 5) and fires it at bossTimer 1.
		Phone.waitFor("a rest with a blast", () -> {
			if (phone.geti("bossMode") != 5) { phone.set("bossMode", 3); phone.set("bossTimer", 0); }
			return phone.geti("bossMode") == 5 && phone.geti("bossAction") == 0 && phone.geti("bossCooldown") == 3;
		});
		// With bossHp 20 and full health, one shot ends the fight at state 28 with outcome 1, and
		// the next KEY_5 submits a score of 20000.
		phone.set("bossHp", 20);
		phone.set("health", 100);
		phone.key(Phone.KEY_5);
		phone.waitState(28);
		assertEquals(1, phone.geti("outcome"));
		phone.key(Phone.KEY_5);
		assertTrue(phone.alertText().startsWith("得分  20000"));
		phone.closeDialog();
		phone.waitState(4);
	}

	@Test
	public void lossSubmitsScoreAndRestartsLevel () throws Exception {
		phone = Phone.startToTitle().toPlay();
		phone.set("score", 1200);
		// Zero health ends the round at state 28 with outcome 2. As the first score in an empty
		// store it ranks 1, and closing the Alert restarts level 0 in play with full health on the
		// start cell.
		phone.set("health", 0);
		phone.waitState(28);
		assertEquals(2, phone.geti("outcome"));
		phone.key(Phone.KEY_5);
		assertEquals("得分  1200\n排名  第 1 名", phone.alertText());
		phone.closeDialog();
		assertEquals(16, phone.geti("screenState"));
		assertEquals(100, phone.geti("health"));
		assertEquals(0, phone.geti("currentLevel"));
		assertEquals(15, phone.here());
	}

	/**
	 * Waits for the Alert before closing it, so closeDialog acts on the Alert and not on the
	 * canvas still shown.
	 */
	private void lose (final int score) throws Exception {
		phone.set("score", score);
		phone.set("health", 0);
		phone.waitState(28);
		phone.key(Phone.KEY_5);
		phone.alertText();
		phone.closeDialog();
	}

	@Test
	public void rankingIsEmptyThenListsBestFirst () throws Exception {
		phone = Phone.startToTitle().toMenu();
		// Index 2 shows the ranking; with no records the Alert holds the empty message, and
		// closing it leaves the menu on index 2, one left of which is 1.
		phone.keys(Phone.KEY_6, 2);
		phone.key(Phone.KEY_5);
		assertEquals("暂无成绩", phone.alertText());
		phone.closeDialog();
		phone.key(Phone.KEY_4);
		assertEquals(4, phone.geti("screenState"));
		assertEquals(1, phone.geti("menuIndex"));
		// Back to index 0 for a new game, whose intro must be turned again in this MIDlet.
		phone.key(Phone.KEY_4);
		phone.key(Phone.KEY_5);
		phone.throughIntro();
		lose(500);
		lose(900);
		// The pause menu's fourth entry, three steps down, returns to the main menu, where index 2
		// now lists 900 above 500.
		phone.key(Phone.SOFT_LEFT);
		phone.waitState(21);
		phone.keys(Phone.KEY_8, 3);
		phone.key(Phone.KEY_5);
		phone.waitState(4);
		phone.keys(Phone.KEY_6, 2);
		phone.key(Phone.KEY_5);
		assertEquals("1.  900\n2.  500\n", phone.alertText());
		phone.closeDialog();
	}

	@Test
	public void continueMakesTheRecordThenRestoresProgress () throws Exception {
		phone = Phone.startToTitle().toMenu();
		// Index 1 continues. With no record yet it starts level 0 through the intro, and entering
		// the portal writes record 1 of store TK as level, arrival code and the unlocked flags of
		// levels 0 and 1.
		phone.key(Phone.KEY_6);
		phone.key(Phone.KEY_5);
		phone.waitState(17);
		assertEquals(0, phone.geti("currentLevel"));
		phone.throughIntro();
		phone.enterPortal(59);
		final RecordStore store = RecordStore.openRecordStore("TK", false);
		final byte[] record = store.getRecord(1);
		assertArrayEquals(new byte[] { 1, 63, 1, 1 }, new byte[] { record[0], record[1], record[2], record[3] });
		phone.key(Phone.SOFT_LEFT);
		phone.waitState(21);
		phone.key(Phone.KEY_4);
		phone.key(Phone.KEY_5);
		phone.waitState(4);
		// Clearing unlocked in memory before continuing shows that the flags come back from the
		// record.
		phone.set("unlocked", new boolean[18]);
		phone.key(Phone.KEY_6);
		phone.key(Phone.KEY_5);
		phone.waitState(16);
		assertEquals(1, phone.geti("currentLevel"));
		assertEquals(63, phone.here());
		assertTrue(((boolean[])phone.get("unlocked"))[0]);
	}

	@Test
	public void musicTogglesAndShotSoundPlays () throws Exception {
		phone = Phone.startToTitle().toMenu();
		final Player[] players = (Player[])phone.get("soundPlayers");
		Phone.waitFor("the music", () -> players[0].getState() == Player.STARTED);
		// Player 0 is the music and player 1 the shot sound. Five steps left from 0 reach index 3,
		// the music toggle, whose label and player follow each press.
		phone.keys(Phone.KEY_4, 5);
		phone.key(Phone.KEY_5);
		assertEquals("音乐  关", ((String[])phone.get("mainItems"))[3]);
		assertTrue(players[0].getState() != Player.STARTED);
		phone.key(Phone.KEY_5);
		assertEquals("音乐  开", ((String[])phone.get("mainItems"))[3]);
		Phone.waitFor("the music", () -> players[0].getState() == Player.STARTED);
		phone.keys(Phone.KEY_6, 5);
		phone.key(Phone.KEY_5);
		phone.throughIntro();
		// The music is stopped during play, and a shot starts player 1.
		assertTrue(players[0].getState() != Player.STARTED);
		phone.key(Phone.KEY_5);
		Phone.waitFor("the shot sound", () -> players[1].getState() == Player.STARTED);
	}

	@Test
	public void helpListPagesAndReturns () throws Exception {
		phone = Phone.startToTitle().toMenu();
		// Index 4 opens the list at state 7; its third entry opens three pages at state 10, which
		// KEY_8 and KEY_2 turn and SOFT_RIGHT leaves for the list.
		phone.keys(Phone.KEY_6, 4);
		phone.key(Phone.KEY_5);
		phone.waitState(7);
		phone.keys(Phone.KEY_8, 2);
		phone.key(Phone.KEY_5);
		phone.waitState(10);
		assertEquals('玩', ((char[])phone.get("textBuffer"))[0]);
		assertEquals(3, phone.geti("pageCount"));
		phone.key(Phone.KEY_8);
		assertEquals(1, phone.geti("pageIndex"));
		phone.key(Phone.KEY_2);
		assertEquals(0, phone.geti("pageIndex"));
		phone.key(Phone.SOFT_RIGHT);
		phone.waitState(7);
		phone.keys(Phone.KEY_8, 2);
		phone.key(Phone.KEY_5);
		phone.waitState(4);
	}

	@Test
	public void helpFromPauseReturnsToPlay () throws Exception {
		phone = Phone.startToTitle().toPlay();
		// In the pause menu, the third entry leads to state 23, and its first entry opens pages at
		// state 8. SOFT_LEFT goes back, and KEY_2 with KEY_5 there returns to play.
		phone.key(Phone.SOFT_LEFT);
		phone.waitState(21);
		phone.keys(Phone.KEY_8, 2);
		phone.key(Phone.KEY_5);
		phone.waitState(23);
		phone.key(Phone.KEY_5);
		phone.waitState(8);
		assertEquals('游', ((char[])phone.get("textBuffer"))[0]);
		phone.key(Phone.SOFT_LEFT);
		phone.waitState(23);
		phone.key(Phone.KEY_2);
		phone.key(Phone.KEY_5);
		phone.waitState(16);
	}

	@Test
	public void aboutAndCreditsShowTheirPages () throws Exception {
		phone = Phone.startToTitle().toMenu();
		// Two left from 0 (index 6) open state 13 and three left (index 5) open state 12; a soft
		// key returns each to the menu.
		phone.keys(Phone.KEY_4, 2);
		phone.key(Phone.KEY_5);
		phone.waitState(13);
		assertEquals('制', ((char[])phone.get("textBuffer"))[0]);
		phone.key(Phone.SOFT_LEFT);
		phone.waitState(4);
		phone.keys(Phone.KEY_4, 3);
		phone.key(Phone.KEY_5);
		phone.waitState(12);
		assertEquals('关', ((char[])phone.get("textBuffer"))[0]);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitState(4);
	}

	@Test
	public void pauseMenuResumesAndLeavesToMainMenu () throws Exception {
		phone = Phone.startToTitle().toPlay();
		phone.key(Phone.SOFT_LEFT);
		phone.waitState(21);
		// SOFT_RIGHT resumes, '#' opens the pause menu as SOFT_LEFT does, and KEY_5 on its first
		// entry resumes.
		phone.key(Phone.SOFT_RIGHT);
		phone.waitState(16);
		phone.key('#');
		phone.waitState(21);
		phone.key(Phone.KEY_5);
		phone.waitState(16);
		phone.set("health", 40);
		phone.key(Phone.SOFT_LEFT);
		phone.waitState(21);
		// KEY_4 wraps to the last of four entries, which leaves for the main menu and resets
		// health to 100.
		phone.key(Phone.KEY_4);
		assertEquals(3, phone.geti("menuIndex"));
		phone.key(Phone.KEY_5);
		phone.waitState(4);
		assertEquals(100, phone.geti("health"));
	}

	@Test
	public void interruptionStopsPlayUntilFivePressed () throws Exception {
		phone = Phone.startToTitle().toPlay();
		// A pause and resume from the phone hold play at state 30 until KEY_5, which opens the
		// pause menu. Another Displayable shown over the canvas does the same.
		phone.access().pauseApp();
		phone.access().startApp();
		phone.waitState(30);
		phone.key(Phone.KEY_5);
		phone.waitState(21);
		phone.key(Phone.KEY_5);
		phone.waitState(16);
		phone.display().setCurrent(new Form("call"));
		phone.waitState(30);
		phone.display().setCurrent((javax.microedition.lcdui.Displayable)phone.canvas);
		phone.key(Phone.KEY_5);
		phone.waitState(21);
	}

	@Test
	public void exitEndsTheMidlet () throws Exception {
		phone = Phone.startToTitle().toMenu();
		// One left from 0 picks index 7, which ends the MIDlet; afterwards running is false and
		// currentSound is -1.
		phone.key(Phone.KEY_4);
		phone.key(Phone.KEY_5);
		Phone.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet);
		assertFalse((Boolean)phone.get("running"));
		assertEquals(-1, phone.geti("currentSound"));
	}
}
