/*
 * Drives the running MIDlet through its main menu as a user would and checks the screen state that
 * MainCanvas keeps in static fields. Each test picks an item with Phone.menu, then sends keys
 * through Phone.action and Phone.press. Both wait two frames after pressing and two after
 * releasing, so the canvas loop sees each change.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
	@Before
	public void mainMenu() {
		// Resets saved records, unlocked levels, scores, sound flags and the menu index, so no
		// test sees another's progress.
		Phone.fresh();
	}

	@Test
	public void startShowsTheLogosThenTheMainMenuAndReleasesThem() {
		assertEquals(MainCanvas.SCREEN_MENU_LEVEL, MainCanvas.screenState);
		assertNull(MainCanvas.logoImages[0]);
		Phone.screen();
	}

	@Test
	public void eachFrameWaitsTheFrameDelay() {
		// At 50 ms a frame, one second holds at most 20 frames; the finally block puts back the 10
		// ms that Phone uses for every other test.
		GameCanvasBase.frameDelay = 50;
		try {
			Phone.frames(2);
			int start = GameCanvasBase.frameCount;
			long end = System.currentTimeMillis() + 1000;
			Phone.until(() -> System.currentTimeMillis() >= end);
			// 20 frames at most; a loop that sleeps only every other frame makes about 40
			assertTrue(GameCanvasBase.frameCount - start <= 25);
		} finally {
			GameCanvasBase.frameDelay = 10;
		}
	}

	@Test
	public void newGameShowsTheBriefingThenTheMapWithTheCursor() {
		Phone.menu(0);
		assertEquals(MainCanvas.SCREEN_GAME, MainCanvas.screenState);
		assertEquals(PuzzleGame.STATE_BRIEFING, Phone.game().getScreenState());
		Phone.screen();
		// FIRE leaves the briefing, and the cursor then starts on one of the player's units.
		Phone.action(Canvas.FIRE);
		PuzzleGame game = Phone.game();
		assertEquals(PuzzleGame.STATE_CURSOR, game.getScreenState());
		assertTrue(game.units[game.cursor].player);
		int cursor = game.cursor;
		Phone.action(Canvas.RIGHT);
		// Key 2 moves up one row, so the index falls by mapWidth after RIGHT raised it by one.
		Phone.press(Canvas.KEY_NUM2);
		assertEquals(cursor + 1 - game.mapWidth, game.cursor);
		Phone.screen();
	}

	@Test
	public void levelChoiceOffersTheUnlockedLevelsOnly() {
		MainCanvas.maxLevel = 1;
		Phone.menu(1);
		assertEquals(MainCanvas.SCREEN_LEVEL_SELECT, MainCanvas.screenState);
		Phone.screen();
		// Level 1 is the highest unlocked, and however far the two RIGHT presses go, the game
		// started is that one.
		Phone.action(Canvas.DOWN);
		Phone.action(Canvas.RIGHT);
		Phone.action(Canvas.RIGHT);
		Phone.action(Canvas.FIRE);
		assertEquals(MainCanvas.SCREEN_GAME, MainCanvas.screenState);
		assertEquals(1, Phone.game().currentLevel);
	}

	@Test
	public void scoreBoardShowsTwoPages() {
		MainCanvas.levelScores[5] = 120;
		Phone.menu(2);
		assertEquals(MainCanvas.SCREEN_SCORE_BOARD, MainCanvas.screenState);
		Phone.screen();
		Phone.action(Canvas.DOWN);
		assertEquals(1, Phone.get(Phone.canvas(), "toggleIndex"));
		Phone.screen();
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(MainCanvas.SCREEN_MENU_LEVEL, MainCanvas.screenState);
	}

	@Test
	public void optionsToggleSoundAndEffects() {
		Phone.menu(3);
		// FIRE flips sound, DOWN moves to effects, and FIRE flips that; both start true after
		// Phone.fresh.
		Phone.action(Canvas.FIRE);
		Phone.action(Canvas.DOWN);
		Phone.action(Canvas.FIRE);
		Phone.screen();
		assertEquals(false, MainCanvas.soundOn);
		assertEquals(false, MainCanvas.effectsOn);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(MainCanvas.SCREEN_MENU_LEVEL, MainCanvas.screenState);
	}

	@Test
	public void helpFadesIntoATopicThatScrolls() {
		Phone.menu(4);
		assertEquals(MainCanvas.SCREEN_HELP_MENU, MainCanvas.screenState);
		Phone.action(Canvas.DOWN);
		Phone.action(Canvas.FIRE);
		// The topic is reached through a fade of unknown length, so the test polls the state
		// instead of counting frames.
		Phone.until(() -> MainCanvas.screenState == MainCanvas.SCREEN_FADE_OUT_ONE);
		Phone.screen();
		Phone.action(Canvas.DOWN);
		assertEquals(1, Phone.get(Phone.canvas(), "scrollOffset"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.until(() -> MainCanvas.screenState == MainCanvas.SCREEN_HELP_MENU);
		assertEquals(1, MainCanvas.menuIndex);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(MainCanvas.SCREEN_MENU_LEVEL, MainCanvas.screenState);
	}

	@Test
	public void aboutReturnsToTheMenu() {
		Phone.menu(5);
		assertEquals(MainCanvas.SCREEN_ABOUT, MainCanvas.screenState);
		Phone.screen();
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(MainCanvas.SCREEN_MENU_LEVEL, MainCanvas.screenState);
	}
}
