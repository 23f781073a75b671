/*
 * Plays battles through Phone: battle places units given as side, type, x and y, step runs one
 * frame with the given keys, and win ends a level in victory. The tests cover a player's move and
 * attack, backing out of an action, the enemy phase, and what each ending leads to.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class BattleTest {
	static final int FIRE = GameCanvasBase.KEY_FIRE;
	static final int RIGHT = GameCanvasBase.KEY_RIGHT;

	@Before
	public void mainMenu() {
		Phone.still();
	}

	@Test
	public void playerSelectsMovesAndAttacks() {
		PuzzleGame game = Phone.battle(0, new int[][] { { 0, 7, 0, 0 }, { 0, 0, 0, 13 }, { 1, 0, 2, 0 }, { 1, 0, 14, 13 } });
		assertEquals(Phone.cell(0, 0), game.cursor);
		Phone.step(FIRE);
		assertEquals(PuzzleGame.STATE_MOVE, game.getScreenState());
		Phone.screen();
		Phone.step(RIGHT);
		Phone.step(FIRE);
		assertEquals(PuzzleGame.STATE_TARGET, game.getScreenState());
		// The only enemy in range after the move is put under the cursor.
		assertEquals(Phone.cell(2, 0), game.cursor);
		Phone.screen();
		Phone.step(FIRE);
		// medium tank on infantry: weight 45 at full strength, on a plain with no defence
		assertEquals(55, game.units[Phone.cell(2, 0)].hitPoints);
		assertFalse(game.units[Phone.cell(1, 0)].active);
		// The player unit at (0,13) has not acted yet, so the player's phase goes on.
		assertEquals(PuzzleGame.STATE_CURSOR, game.getScreenState());
	}

	@Test
	public void backStepsOutOfTheMoveAndTheAttack() {
		PuzzleGame game = Phone.battle(0, new int[][] { { 0, 7, 0, 0 }, { 0, 0, 0, 13 }, { 1, 0, 2, 0 } });
		Phone.step(FIRE);
		Phone.step(PuzzleGame.KEY_BACK);
		assertEquals(PuzzleGame.STATE_CURSOR, game.getScreenState());
		assertTrue(game.units[Phone.cell(0, 0)].active);
		Phone.step(FIRE);
		Phone.step(RIGHT);
		Phone.step(FIRE);
		// Declining the target still uses up the unit's action, and the enemy keeps full health.
		Phone.step(PuzzleGame.KEY_BACK);
		assertEquals(100, game.units[Phone.cell(2, 0)].hitPoints);
		assertFalse(game.units[Phone.cell(1, 0)].active);
	}

	@Test
	public void enemiesActOneAfterAnotherThenTheRoundEnds() {
		PuzzleGame game = Phone.battle(0, new int[][] { { 0, 0, 1, 12 }, { 1, 0, 3, 12 }, { 1, 0, 14, 0 } });
		// The only player unit stays in place with nothing in range, so the enemy phase starts by
		// itself. (14,0) comes before (3,12) in map order.
		Phone.step(FIRE);
		Phone.step(FIRE);
		assertEquals(PuzzleGame.STATE_ENEMY, game.getScreenState());
		Phone.steps(PuzzleGame.ENEMY_STEP_FRAMES - 1);
		assertTrue(game.units[Phone.cell(14, 0)].active);
		Phone.step(0);
		// the first in map order moves towards the player's unit, the other waits its turn
		assertNull(game.units[Phone.cell(14, 0)]);
		assertTrue(game.units[Phone.cell(3, 12)].active);
		Phone.screen();
		Phone.steps(PuzzleGame.ENEMY_STEP_FRAMES);
		// then attacks from beside it: 10, less the city's 25% defence
		assertEquals(92, game.units[Phone.cell(1, 12)].hitPoints);
		Phone.steps(PuzzleGame.ENEMY_STEP_FRAMES);
		assertEquals(2, game.levelTurn);
		assertEquals(PuzzleGame.STATE_CURSOR, game.getScreenState());
		// The turn-2 repair restores the unit standing on the city.
		assertTrue(game.units[Phone.cell(1, 12)].active);
		assertEquals(100, game.units[Phone.cell(1, 12)].hitPoints);
	}

	@Test
	public void victoryKeepsTheBestScoreAndUnlocksTheNextLevelAcrossARestart() {
		PuzzleGame game = Phone.win(0);
		assertEquals(PuzzleGame.STATE_VICTORY, game.getScreenState());
		Phone.screen();
		assertEquals(50, MainCanvas.levelScores[0]);
		assertEquals(1, MainCanvas.maxLevel);
		Phone.step(FIRE);
		assertEquals(PuzzleGame.STATE_BRIEFING, game.getScreenState());
		assertEquals(1, game.currentLevel);
		// The score and the unlock come back from the "other" record.
		Phone.restart();
		assertEquals(1, MainCanvas.maxLevel);
		assertEquals(50, MainCanvas.levelScores[0]);
	}

	@Test
	public void defeatLeadsBackToTheMainMenu() {
		PuzzleGame game = Phone.battle(0, new int[][] { { 0, 0, 0, 0 }, { 1, 8, 1, 0 } });
		game.units[Phone.cell(0, 0)].hitPoints = 10;
		Phone.step(FIRE);
		// After the unit is selected and kept in place, BACK declines the attack, and the adjacent
		// enemy then strikes at its 10 hit points.
		Phone.step(FIRE);
		Phone.step(PuzzleGame.KEY_BACK);
		Phone.steps(PuzzleGame.ENEMY_STEP_FRAMES);
		assertEquals(PuzzleGame.STATE_DEFEAT, game.getScreenState());
		Phone.screen();
		Phone.step(FIRE);
		assertEquals(MainCanvas.SCREEN_MENU_LEVEL, MainCanvas.screenState);
		assertEquals(PuzzleGame.STATE_NONE, game.getScreenState());
	}

	@Test
	public void winningLevelTwoAsksToBuyLevelThreeWhichStaysLockedUnpaid() {
		// Level 2 is not below FREE_LEVELS, so winning level 1 opens the SMS prompt. The send
		// fails, and the level stays locked.
		MainCanvas.maxLevel = 1;
		PuzzleGame game = Phone.win(1);
		Phone.step(FIRE);
		assertEquals(2, MainCanvas.smsIndex);
		assertEquals(MainCanvas.SCREEN_SMS_PROMPT, MainCanvas.screenState);
		Phone.step(0);
		Phone.step(PuzzleGame.KEY_MENU);
		Phone.until(() -> MainCanvas.screenState == MainCanvas.SCREEN_SMS_FAILED);
		Phone.screen();
		Phone.step(PuzzleGame.KEY_MENU);
		assertEquals(MainCanvas.SCREEN_SMS_FAILED_BACK, MainCanvas.screenState);
		Phone.step(PuzzleGame.KEY_BACK);
		assertEquals(MainCanvas.SCREEN_MENU_LEVEL, MainCanvas.screenState);
		assertEquals(1, MainCanvas.maxLevel);
	}

	@Test
	public void winningTheLastLevelEndsWithAClosingScreen() {
		MainCanvas.maxLevel = 5;
		PuzzleGame game = Phone.win(5);
		Phone.step(FIRE);
		assertEquals(PuzzleGame.STATE_ALL_WON, game.getScreenState());
		Phone.screen();
		Phone.step(FIRE);
		assertEquals(MainCanvas.SCREEN_MENU_LEVEL, MainCanvas.screenState);
	}
}
