/*
 * Checks the battle rules by calling PuzzleGame's rule methods directly and reading its public
 * fields while the canvas loop idles. Each test starts from Phone.battle with no units and past
 * the briefing. Units are placed with put at coordinates that Phone.cell turns into indexes. The
 * next test's Phone.still resets the static unlock and score fields changed here.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The battle's rules on level 1's map: its row 5 is plain, row 6 a river with a bridge at x 5, and
 * (1, 12) the player's city.
 */
public class RulesTest {
	PuzzleGame game;

	@Before
	public void levelOne() {
		Phone.still();
		game = Phone.battle(0, new int[0][]);
	}

	GameLevel put(int type, boolean player, int x, int y) {
		return game.units[Phone.cell(x, y)] = GameLevel.create(type, player);
	}

	@Test
	public void reachSumsEntryCostsWithinTheMovePoints() {
		put(0, true, 0, 5);
		// reach holds the move points left on arrival, and -1 where the unit cannot go. From 3
		// points, the river leaves 1 and the next cell 0, so (0, 8) is out of reach.
		game.findReach(Phone.cell(0, 5));
		// infantry wades the river at cost 2
		assertEquals(1, game.reach[Phone.cell(0, 6)]);
		assertEquals(0, game.reach[Phone.cell(0, 7)]);
		assertEquals(-1, game.reach[Phone.cell(0, 8)]);
		// Type 7 cannot enter the river at all, and it reaches the bridge at (5, 6) with nothing
		// left, so it cannot cross.
		put(7, true, 0, 5);
		game.findReach(Phone.cell(0, 5));
		assertEquals(-1, game.reach[Phone.cell(0, 6)]);
		assertEquals(0, game.reach[Phone.cell(5, 6)]);
		assertEquals(-1, game.reach[Phone.cell(5, 7)]);
	}

	@Test
	public void enemiesBlockTheWayAndFriendsOnlyTheStop() {
		put(0, true, 0, 5);
		put(0, true, 1, 5);
		game.findReach(Phone.cell(0, 5));
		// A friend can be passed, since (2, 5) is two steps away with 1 point left. canStop still
		// refuses the friend's cell, though the mover may stay on its own. An enemy in the same
		// place blocks the way.
		assertEquals(1, game.reach[Phone.cell(2, 5)]);
		assertFalse(game.canStop(Phone.cell(1, 5), Phone.cell(0, 5)));
		assertTrue(game.canStop(Phone.cell(0, 5), Phone.cell(0, 5)));
		put(0, false, 1, 5);
		game.findReach(Phone.cell(0, 5));
		assertEquals(-1, game.reach[Phone.cell(2, 5)]);
	}

	@Test
	public void targetsNeedTheRangeTheMaskAndASpecialUnitStandingStill() {
		GameLevel artillery = put(3, true, 0, 0);
		put(0, false, 1, 0);
		put(0, false, 2, 0);
		put(0, false, 4, 0);
		put(0, false, 5, 0);
		// Only (2, 0) and (4, 0) are hit, in scan order: (1, 0) is too near and (5, 0) too far.
		// With the last argument true, no target is found.
		assertEquals(2, game.findTargets(Phone.cell(0, 0), artillery, false));
		assertEquals(Phone.cell(2, 0), game.targets.items[0]);
		assertEquals(Phone.cell(4, 0), game.targets.items[1]);
		assertEquals(0, game.findTargets(Phone.cell(0, 0), artillery, true));
		GameLevel infantry = put(0, true, 9, 9);
		put(9, false, 10, 9);
		assertEquals(0, game.findTargets(Phone.cell(9, 9), infantry, true));
	}

	@Test
	public void damageAddsTheTransitionAndScalesWithHitPointsLessDefence() {
		GameLevel vehicle = put(4, true, 8, 3);
		put(5, false, 9, 3);
		// forest, 10%: (30 + 50) less 8
		assertEquals(72, game.damage(vehicle, Phone.cell(9, 3)));
		vehicle.hitPoints = 50;
		// Damage scales with the attacker's hit points: 72 * 50 / 100 = 36, and the target keeps
		// 100 - 36 = 64.
		assertEquals(36, game.damage(vehicle, Phone.cell(9, 3)));
		game.attack(vehicle, Phone.cell(9, 3));
		assertEquals(64, game.units[Phone.cell(9, 3)].hitPoints);
		game.units[Phone.cell(9, 3)].hitPoints = 30;
		game.attack(vehicle, Phone.cell(9, 3));
		assertNull(game.units[Phone.cell(9, 3)]);
		assertEquals(50, game.levelScore);
	}

	@Test
	public void buildingsAreTakenOverAndRepairTheirOwnersUnits() {
		put(0, true, 2, 9);
		game.moveUnit(Phone.cell(2, 9), Phone.cell(2, 10));
		assertEquals(101, game.cells[Phone.cell(2, 10)].variant);
		GameLevel infantry = put(0, true, 1, 12);
		infantry.hitPoints = 40;
		GameLevel tank = put(7, true, 12, 1);
		tank.hitPoints = 40;
		// Each repair adds 50 to a unit on its side's building, up to 100: 40 goes to 90, then to
		// 100. The tank at (12, 1) gets nothing.
		game.repair(true);
		assertEquals(90, infantry.hitPoints);
		assertEquals(40, tank.hitPoints);
		game.repair(true);
		assertEquals(100, infantry.hitPoints);
		game.units[Phone.cell(1, 12)] = null;
		put(0, false, 1, 11);
		game.moveUnit(Phone.cell(1, 11), Phone.cell(1, 12));
		assertEquals(99, game.cells[Phone.cell(1, 12)].variant);
	}

	@Test
	public void airfieldsRepairAircraftAndPortsShipsHoweverTheyAreBuilt() {
		GameLevel fighter = GameLevel.create(9, true);
		GameLevel ship = GameLevel.create(10, true);
		fighter.hitPoints = 40;
		ship.hitPoints = 40;
		assertTrue(Piece.canRepair(Piece.create(3, new int[] { 28 }, 0), fighter));
		assertFalse(Piece.canRepair(Piece.create(3, new int[] { 28 }, 0), ship));
		assertTrue(Piece.canRepair(Piece.create(4, new int[] { 31 }, 0), ship));
		assertFalse(Piece.canRepair(Piece.create(4, new int[] { 31 }, 0), fighter));
	}

	@Test
	public void theLevelEndsWhenASideHasNoUnitAndTheNextIsFreeUnlockedOrBought() {
		put(0, true, 0, 0);
		GameLevel enemy = put(0, false, 5, 5);
		assertFalse(game.checkEnd());
		game.units[Phone.cell(5, 5)] = null;
		MainCanvas.levelScores[0] = 70;
		game.levelScore = 50;
		// With the enemy gone the player wins. The stored 70 stays because 50 is lower, and level
		// index 1 is unlocked.
		assertTrue(game.checkEnd());
		assertEquals(PuzzleGame.STATE_VICTORY, game.getScreenState());
		assertEquals(70, MainCanvas.levelScores[0]);
		assertEquals(1, MainCanvas.maxLevel);
		game.currentLevel = 1;
		// Winning level index 1 does not unlock the next, so afterVictory turns to the SMS prompt.
		// Once maxLevel is 2, it moves straight on to level 2.
		game.checkEnd();
		assertEquals(1, MainCanvas.maxLevel);
		game.afterVictory();
		assertEquals(MainCanvas.SCREEN_SMS_PROMPT, MainCanvas.screenState);
		MainCanvas.maxLevel = 2;
		game.afterVictory();
		assertEquals(2, game.currentLevel);
		game.units = new GameLevel[game.cells.length];
		game.units[0] = enemy;
		assertTrue(game.checkEnd());
		assertEquals(PuzzleGame.STATE_DEFEAT, game.getScreenState());
	}
}
