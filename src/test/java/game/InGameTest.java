/*
 * Covers the in-game menu, skills and levels bought by SMS, continuing a saved battle, and music.
 * Whether a purchase succeeds depends on the emulator's SMS connection; unpaid() turns acceptance
 * back off after each test. item and buy repeat the key presses for the menu and the skills
 * screen.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class InGameTest {
	static final int FIRE = GameCanvasBase.KEY_FIRE;
	static final int DOWN = GameCanvasBase.KEY_DOWN;
	static final int MENU = PuzzleGame.KEY_MENU;
	static final int BACK = PuzzleGame.KEY_BACK;
	static final int PLAYING = AudioPlayer.STATE_PLAYING;
	static final int STOPPED = AudioPlayer.STATE_STOPPED;

	@Before
	public void mainMenu() {
		Phone.still();
	}

	@After
	public void unpaid() {
		org.microemu.cldc.sms.Connection.setAccepting(false);
	}

	// opens the in-game menu and confirms item n
	static void item(int n) {
		// The menu opens with menuIndex at 0, so n presses of DOWN land on item n.
		Phone.step(MENU);
		for (int i = 0; i < n; ++i) {
			Phone.step(DOWN);
		}
		Phone.step(FIRE);
	}

	// from the skills screen: confirm skill n (0 defense, 1 attack) and send it
	static void buy(int skill) {
		// The skills screen opens at smsIndex 0, so one DOWN reaches skill 1. An empty frame
		// passes before MENU sends the message.
		if (MainCanvas.smsIndex != skill) {
			Phone.step(DOWN);
		}
		Phone.step(FIRE);
		Phone.step(0);
		Phone.step(MENU);
	}

	@Test
	public void menuOpensTheSkillsOptionsAndHelpThatComeBackToTheBattle() {
		PuzzleGame game = Phone.battle(0, new int[][] { { 0, 0, 0, 0 }, { 1, 0, 14, 13 } });
		Phone.step(MENU);
		assertEquals(PuzzleGame.STATE_MENU, game.getScreenState());
		Phone.screen();
		Phone.step(BACK);
		assertEquals(PuzzleGame.STATE_CURSOR, game.getScreenState());
		item(1);
		assertEquals(MainCanvas.SCREEN_SKILLS, MainCanvas.screenState);
		assertEquals(0, MainCanvas.smsIndex);
		Phone.step(BACK);
		assertEquals(MainCanvas.SCREEN_GAME, MainCanvas.screenState);
		item(2);
		assertEquals(MainCanvas.SCREEN_OPTIONS, MainCanvas.screenState);
		assertEquals(PLAYING, PuzzleGame.sndGameMidi.getState());
		// Confirming the first options entry stops the battle music.
		Phone.step(FIRE);
		assertEquals(STOPPED, PuzzleGame.sndGameMidi.getState());
		Phone.step(BACK);
		assertEquals(MainCanvas.SCREEN_GAME, MainCanvas.screenState);
		item(3);
		assertEquals(MainCanvas.SCREEN_HELP_MENU, MainCanvas.screenState);
		Phone.step(BACK);
		assertEquals(MainCanvas.SCREEN_GAME, MainCanvas.screenState);
		item(0);
		assertEquals(PuzzleGame.STATE_ENEMY, game.getScreenState());
	}

	@Test
	public void mainMenuItemLeavesTheBattle() {
		MainCanvas.soundOn = true;
		PuzzleGame game = Phone.battle(0, new int[][] { { 0, 0, 0, 0 }, { 1, 0, 14, 13 } });
		item(4);
		assertEquals(MainCanvas.SCREEN_MENU_LEVEL, MainCanvas.screenState);
		assertEquals(PuzzleGame.STATE_NONE, game.getScreenState());
		assertEquals(STOPPED, PuzzleGame.sndGameMidi.getState());
		assertEquals(1, MainCanvas.mainMenuIndex);
	}

	@Test
	public void skillUnpaidFailsAndLeavesNoSkill() {
		PuzzleGame game = Phone.battle(0, new int[][] { { 0, 0, 0, 0 }, { 1, 0, 14, 13 } });
		item(1);
		buy(0);
		Phone.until(() -> MainCanvas.screenState == MainCanvas.SCREEN_SMS_FAILED);
		Phone.step(MENU);
		assertEquals(MainCanvas.SCREEN_SMS_FAILED_BACK, MainCanvas.screenState);
		Phone.step(BACK);
		assertEquals(MainCanvas.SCREEN_SKILLS, MainCanvas.screenState);
		assertEquals(-1, game.defenseSkillTurn);
	}

	@Test
	public void defenceSkillBoughtSparesThePlayerForOneRound() {
		org.microemu.cldc.sms.Connection.setAccepting(true);
		PuzzleGame game = Phone.battle(0, new int[][] { { 0, 0, 0, 0 }, { 1, 8, 1, 0 } });
		item(1);
		buy(0);
		Phone.until(() -> MainCanvas.screenState == MainCanvas.SCREEN_SKILLS);
		assertEquals("sms://66550", org.microemu.cldc.sms.Connection.sentAddress);
		// The skill is bound to the current turn only.
		assertEquals(game.levelTurn, game.defenseSkillTurn);
		Phone.step(BACK);
		item(0);
		// Two enemy step periods go by: the enemy's hit does nothing under the skill, and then the
		// round ends. In turn 2 the same hit costs 50.
		Phone.steps(2 * PuzzleGame.ENEMY_STEP_FRAMES);
		assertEquals(2, game.levelTurn);
		assertEquals(100, game.units[0].hitPoints);
		item(0);
		Phone.steps(2 * PuzzleGame.ENEMY_STEP_FRAMES);
		assertEquals(50, game.units[0].hitPoints);
	}

	@Test
	public void attackSkillBoughtDestroysTargetsForOneRound() {
		org.microemu.cldc.sms.Connection.setAccepting(true);
		PuzzleGame game = Phone.battle(0, new int[][] { { 0, 0, 0, 0 }, { 1, 8, 1, 0 }, { 1, 8, 0, 1 } });
		item(1);
		buy(1);
		Phone.until(() -> MainCanvas.screenState == MainCanvas.SCREEN_SKILLS);
		assertEquals("sms://6655328", org.microemu.cldc.sms.Connection.sentAddress);
		assertEquals(game.levelTurn, game.attackSkillTurn);
		Phone.step(BACK);
		// Selects the unit, keeps it in place and attacks the first target in map order, cell 1,
		// which the skill removes outright.
		Phone.step(FIRE);
		Phone.step(FIRE);
		Phone.step(FIRE);
		assertNull(game.units[1]);
		Phone.steps(2 * PuzzleGame.ENEMY_STEP_FRAMES);
		assertEquals(2, game.levelTurn);
		Phone.step(FIRE);
		Phone.step(FIRE);
		Phone.step(FIRE);
		// the tank had moved beside the infantry and hit it for 50; its reply at half strength on
		// the tank's armour: 20 * 50 / 100
		assertEquals(90, game.units[1].hitPoints);
	}

	@Test
	public void nextLevelBoughtIsUnlockedSavedAndStarted() throws Exception {
		org.microemu.cldc.sms.Connection.setAccepting(true);
		MainCanvas.maxLevel = 1;
		PuzzleGame game = Phone.win(1);
		Phone.step(FIRE);
		Phone.step(0);
		Phone.step(MENU);
		Phone.until(() -> MainCanvas.screenState == MainCanvas.SCREEN_GAME);
		assertEquals(2, MainCanvas.maxLevel);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(DrawUtil.readRecord("other")));
		// Two one-byte flags and six level scores come before maxLevel, which puts it 26 bytes in.
		saved.skip(2 + 6 * 4);
		assertEquals(2, saved.readInt());
		assertEquals(2, game.currentLevel);
		assertEquals(PuzzleGame.STATE_BRIEFING, game.getScreenState());
	}

	@Test
	public void continueRestoresTheSavedBattleAfterARestart() {
		// These presses reach level 0's briefing before this test has saved any battle.
		Phone.step(DOWN);
		Phone.step(FIRE);
		Phone.step(FIRE);
		assertEquals(PuzzleGame.STATE_BRIEFING, Phone.game().getScreenState());
		assertEquals(0, Phone.game().currentLevel);
		PuzzleGame game = Phone.battle(0, new int[][] { { 0, 0, 2, 9 }, { 1, 0, 14, 13 } });
		// Moves the unit from (2,9) down to (2,10). The enemy phase then runs out, and turn 2's
		// player phase saves the battle.
		Phone.step(FIRE);
		Phone.step(DOWN);
		Phone.step(FIRE);
		Phone.steps(2 * PuzzleGame.ENEMY_STEP_FRAMES);
		assertEquals(2, game.levelTurn);
		GameLevel[] units = (GameLevel[]) game.units.clone();
		Phone.restart();
		Phone.hide();
		assertEquals(1, MainCanvas.mainMenuIndex);
		Phone.step(FIRE);
		Phone.step(FIRE);
		PuzzleGame again = Phone.game();
		assertEquals(PuzzleGame.STATE_CURSOR, again.getScreenState());
		assertEquals(2, again.levelTurn);
		// The tile under the moved unit keeps the variant that moveUnit gave it.
		assertEquals(101, again.cells[Phone.cell(2, 10)].variant);
		for (int i = 0; i < units.length; ++i) {
			assertEquals(units[i] == null, again.units[i] == null);
			if (units[i] != null) {
				assertEquals(units[i].type, again.units[i].type);
				assertEquals(units[i].player, again.units[i].player);
				assertEquals(units[i].hitPoints, again.units[i].hitPoints);
			}
		}
	}

	@Test
	public void musicFollowsTheBattleStatesAndHideAndShow() {
		PuzzleGame game = Phone.game();
		MainCanvas canvas = Phone.canvas();
		game.loadLevel(0);
		MainCanvas.screenState = MainCanvas.SCREEN_GAME;
		assertEquals(PLAYING, PuzzleGame.sndOtherMidi.getState());
		assertEquals(STOPPED, PuzzleGame.sndGameMidi.getState());
		canvas.hideNotify();
		canvas.showNotify();
		assertEquals(STOPPED, PuzzleGame.sndGameMidi.getState());
		Phone.step(FIRE);
		assertEquals(STOPPED, PuzzleGame.sndOtherMidi.getState());
		assertEquals(PLAYING, PuzzleGame.sndGameMidi.getState());
		canvas.hideNotify();
		assertEquals(STOPPED, PuzzleGame.sndGameMidi.getState());
		canvas.showNotify();
		assertEquals(PLAYING, PuzzleGame.sndGameMidi.getState());
		// With no units left, checkEnd finds a victory and switches to the other track.
		game.units = new GameLevel[game.cells.length];
		game.checkEnd();
		assertEquals(PLAYING, PuzzleGame.sndOtherMidi.getState());
		assertEquals(STOPPED, PuzzleGame.sndGameMidi.getState());
	}

	@Test
	public void effectsOffSilenceTheAttack() {
		// a MIDI player is made even where the machine has no sound line, so it can start here
		PuzzleGame.sndAttack = new AudioPlayer("/res/other.mid", AudioPlayer.MIME_MIDI, false);
		PuzzleGame game = Phone.battle(0, new int[][] { { 0, 8, 0, 0 }, { 1, 8, 1, 0 } });
		MainCanvas.effectsOn = false;
		// Cell 1 holds the enemy at (1,0), which survives both hits.
		game.attack(game.units[0], 1);
		assertEquals(STOPPED, PuzzleGame.sndAttack.getState());
		MainCanvas.effectsOn = true;
		game.attack(game.units[0], 1);
		assertEquals(PLAYING, PuzzleGame.sndAttack.getState());
		assertFalse(game.units[1] == null);
		assertTrue(game.units[1].hitPoints < 100);
	}
}
