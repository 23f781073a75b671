/*
 * Runs one battle as a state machine: updateFrame advances it once per frame from the pressed
 * keys, and paint draws the matching screen. buildLevel turns a level's map and unit strings into
 * the cells and units arrays, which share the cell index y * mapWidth + x with reach and targets.
 * A player action goes from picking a unit in STATE_CURSOR, to a destination chosen from
 * findReach, to a target from findTargets, and then to endAction. Once no player unit can act,
 * enemyStep moves one enemy at a time until none is left and the next turn begins. checkEnd
 * decides victory or defeat, and the start of each player phase is written to the "game" record
 * that startLevel reads back.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle: a level's briefing, the player's and the enemy's phases on the map, and the results.
 * Units stand in units[cell], parallel to the map's cells.
 */
public class PuzzleGame {
	public static final int STATE_NONE = 0;
	public static final int STATE_BRIEFING = 1;
	public static final int STATE_CURSOR = 2;
	public static final int STATE_MOVE = 3;
	public static final int STATE_TARGET = 4;
	public static final int STATE_MENU = 5;
	public static final int STATE_ENEMY = 6;
	/**
	 * These three are the only states from 12 up, so paint can choose the result panel with state
	 * >= STATE_VICTORY.
	 */
	public static final int STATE_VICTORY = 12;
	public static final int STATE_DEFEAT = 13;
	public static final int STATE_ALL_WON = 14;
	/**
	 * Six levels at three strings each fill game.bar strings 0 to 17, so the shared strings start
	 * at 18. afterVictory treats index LEVEL_COUNT - 1 as the last level.
	 */
	public static final int LEVEL_COUNT = 6;
	/**
	 * checkEnd unlocks a following level only while its index is below this. Winning level 0
	 * unlocks level 1, but winning level 1 leaves level 2 locked, and afterVictory opens the SMS
	 * prompt instead.
	 */
	public static final int FREE_LEVELS = 2;
	// game.bar strings: three per level (briefing, map, units), then these
	public static final int STRING_LEGEND = 18;
	public static final int STRING_UNIT_NAMES = 19;
	public static final int STRING_CELL_NAMES = 20;
	public static final int KEY_MENU = GameCanvasBase.KEY_SOFT_LEFT;
	public static final int KEY_BACK = GameCanvasBase.KEY_SOFT_RIGHT;
	/**
	 * Holds two key bits, and each check ANDs it with the pressed keys, so either key confirms.
	 */
	public static final int KEY_CONFIRM = GameCanvasBase.KEY_FIRE | GameCanvasBase.KEY_NUM5;
	public static final int CELL_SIZE = 16;
	/**
	 * 15 columns by 14 rows of 16-pixel cells make a 240 by 224 view that starts 40 pixels down,
	 * so the lower band begins at y 264.
	 */
	public static final int VIEW_COLUMNS = 15;
	public static final int VIEW_ROWS = 14;
	public static final int VIEW_TOP = 40;
	public static final int ENEMY_STEP_FRAMES = 6;
	/**
	 * Direction d steps by (STEP_X[d], STEP_Y[d]): 0 is up, 1 right, 2 down and 3 left, with y
	 * growing down the map.
	 */
	private static final int[] STEP_X = { 0, 1, 0, -1 };
	private static final int[] STEP_Y = { -1, 0, 1, 0 };
	private static final String[] MENU_ITEMS = { "结束回合", "技能", "选项", "帮助", "主菜单" };
	public static int softKeyWidth = 40;
	public static int softKeyHeight = 14;
	public static AudioPlayer sndGameMidi;
	public static AudioPlayer sndOtherMidi;
	public static AudioPlayer sndAttack;
	/**
	 * Starts at 1 and goes up by one when the last enemy has acted. A skill field equal to
	 * levelTurn means that skill works for the current turn only, and -1 means no skill.
	 */
	public int levelTurn;
	public int attackSkillTurn = -1;
	public int defenseSkillTurn = -1;
	/**
	 * paint resets both to -1 and then sets them according to the state, so they describe the last
	 * frame drawn.
	 */
	public int leftKeyLabel = -1;
	public int rightKeyLabel = -1;
	int state;
	int currentLevel;
	int levelScore;
	int mapWidth;
	int mapHeight;
	Piece[] cells;
	GameLevel[] units;
	/**
	 * Holds the move points left on reaching each cell, as findReach fills it.
	 */
	int[] reach;
	IntStack targets;
	int cursor;
	/**
	 * Holds the cell of the unit being moved or attacking, or -1 when none is chosen.
	 */
	int selected = -1;
	int targetIndex;
	int menuIndex;
	int stepFrames;
	private TextRenderer briefing;
	private String[] unitNames;
	private String[] cellNames;

	public PuzzleGame() {
		sndGameMidi = new AudioPlayer("/res/game.mid", AudioPlayer.MIME_MIDI, true);
		sndOtherMidi = new AudioPlayer("/res/other.mid", AudioPlayer.MIME_MIDI, true);
		sndAttack = new AudioPlayer("/res/attack.wav", AudioPlayer.MIME_WAV, false);
	}

	public int getScreenState() {
		return state;
	}

	/**
	 * Units become active, and the battle is saved, only after the briefing is confirmed and
	 * updateFrame calls beginPlayerPhase.
	 */
	public void loadLevel(int n) {
		buildLevel(n);
		levelTurn = 1;
		levelScore = 0;
		attackSkillTurn = -1;
		defenseSkillTurn = -1;
		briefing = new TextRenderer(null, 32, 204, 230);
		state = STATE_BRIEFING;
		playMusic(sndOtherMidi);
	}

	/**
	 * Continues the battle saved in the "game" record at the start of its last player phase.
	 */
	public void startLevel() {
		// Reads fields in the order saveBattle writes them: level, turn, score, one tile variant
		// per cell, a unit count, and then each unit's cell, side, type and hit points. If there
		// is no record, play starts at level 0's briefing.
		byte[] data = DrawUtil.readRecord("game");
		if (data == null) {
			loadLevel(0);
			return;
		}
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			buildLevel(dis.readInt());
			levelTurn = dis.readInt();
			levelScore = dis.readInt();
			for (int i = 0; i < cells.length; ++i) {
				cells[i].variant = dis.readInt();
			}
			// Discards the units buildLevel placed, so only the saved ones remain. Every stat
			// other than type and hit points comes fresh from GameLevel.create.
			units = new GameLevel[cells.length];
			for (int i = dis.readInt(); i > 0; --i) {
				int cell = dis.readInt();
				boolean player = dis.readBoolean();
				units[cell] = GameLevel.create(dis.readInt(), player);
				units[cell].hitPoints = dis.readInt();
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Skills are not saved, so a continued battle has none. No repair or save follows, because
		// the record was written after the repair at the start of this same phase.
		attackSkillTurn = -1;
		defenseSkillTurn = -1;
		activate(true);
		// Runs again because buildLevel placed the cursor among units that the loop above
		// replaced.
		moveCursorToPlayer();
		playMusic(sndGameMidi);
	}

	/**
	 * Loads the level after currentLevel and starts at its briefing.
	 */
	public void reloadLevel() {
		loadLevel(currentLevel + 1);
	}

	public void releaseImages() {
		MainCanvas.clearImages();
	}

	public void unloadLevel() {
		sndGameMidi.stop();
		sndOtherMidi.stop();
		cells = null;
		units = null;
		reach = null;
		briefing = null;
		state = STATE_NONE;
	}

	private void buildLevel(int n) {
		currentLevel = n;
		String map = MainCanvas.gameStrings[n * 3 + 1];
		String legend = "\n" + MainCanvas.gameStrings[STRING_LEGEND];
		mapWidth = map.indexOf('\n');
		// Rows are mapWidth characters joined by single line breaks, with none at the end.
		// "abc\ndef" has length 7, and (7 + 1) / (3 + 1) gives 2 rows.
		mapHeight = (map.length() + 1) / (mapWidth + 1);
		cells = new Piece[mapWidth * mapHeight];
		units = new GameLevel[cells.length];
		reach = new int[cells.length];
		targets = new IntStack(cells.length);
		for (int i = 0; i < cells.length; ++i) {
			// a legend line is "character kind variant"
			int at = legend.indexOf("\n" + map.charAt(i / mapWidth * (mapWidth + 1) + i % mapWidth) + " ") + 2;
			int end = legend.indexOf('\n', at);
			IntStack entry = readNumbers(legend, at, end < 0 ? legend.length() : end);
			cells[i] = Piece.create(entry.items[0], entry.items[1]);
		}
		// a unit is "side type x y", side 0 being the player's
		String list = MainCanvas.gameStrings[n * 3 + 2];
		IntStack numbers = readNumbers(list, 0, list.length());
		// The bound drops a trailing group of fewer than four numbers, and a later unit on the
		// same cell replaces an earlier one.
		for (int i = 0; i + 3 < numbers.size; i += 4) {
			units[numbers.items[i + 3] * mapWidth + numbers.items[i + 2]] = GameLevel.create(numbers.items[i + 1], numbers.items[i] == 0);
		}
		unitNames = DrawUtil.wrapText(MainCanvas.gameStrings[STRING_UNIT_NAMES], 100);
		cellNames = DrawUtil.wrapText(MainCanvas.gameStrings[STRING_CELL_NAMES], 100);
		selected = -1;
		moveCursorToPlayer();
	}

	/**
	 * Collects every run of decimal digits as a non-negative number; any other character, a minus
	 * sign included, only separates numbers. value stays -1 while no digit is pending. The loop
	 * reads one place past to as a space, so a number that ends at to is still pushed: "0 7 12 3"
	 * gives 0, 7, 12 and 3.
	 */
	static IntStack readNumbers(String text, int from, int to) {
		IntStack numbers = new IntStack(to - from);
		int value = -1;
		for (int i = from; i <= to; ++i) {
			char ch = i < to ? text.charAt(i) : ' ';
			if (ch >= '0' && ch <= '9') {
				value = (value < 0 ? 0 : value * 10) + ch - '0';
			} else if (value >= 0) {
				numbers.push(value);
				value = -1;
			}
		}
		return numbers;
	}

	public void updateFrame() {
		int keys = GameCanvasBase.pressedKeys;
		switch (state) {
		case STATE_BRIEFING:
			briefing.moveCursor();
			if ((keys & (KEY_CONFIRM | KEY_MENU)) != 0) {
				beginPlayerPhase();
				playMusic(sndGameMidi);
			}
			break;
		case STATE_CURSOR:
			moveCursor(keys);
			if ((keys & KEY_MENU) != 0) {
				menuIndex = 0;
				state = STATE_MENU;
			} else if ((keys & KEY_CONFIRM) != 0 && units[cursor] != null && units[cursor].player && units[cursor].active) {
				selected = cursor;
				findReach(selected);
				state = STATE_MOVE;
			}
			break;
		case STATE_MOVE:
			moveCursor(keys);
			if ((keys & KEY_BACK) != 0) {
				cursor = selected;
				selected = -1;
				state = STATE_CURSOR;
			} else if ((keys & KEY_CONFIRM) != 0 && canStop(cursor, selected)) {
				moveUnit(selected, cursor);
				selected = cursor;
				if (findTargets(cursor, units[cursor], units[cursor].moved) > 0) {
					targetIndex = 0;
					cursor = targets.items[0];
					state = STATE_TARGET;
				} else {
					endAction();
				}
			}
			break;
		case STATE_TARGET:
			if ((keys & (GameCanvasBase.KEY_UP | GameCanvasBase.KEY_LEFT | GameCanvasBase.KEY_NUM2 | GameCanvasBase.KEY_NUM4)) != 0) {
				// Wraps in both directions: with 3 targets, going back from index 0 gives (0 - 1 +
				// 3) % 3 = 2.
				targetIndex = (targetIndex - 1 + targets.size) % targets.size;
			} else if ((keys & (GameCanvasBase.KEY_DOWN | GameCanvasBase.KEY_RIGHT | GameCanvasBase.KEY_NUM8 | GameCanvasBase.KEY_NUM6)) != 0) {
				targetIndex = (targetIndex + 1) % targets.size;
			}
			cursor = targets.items[targetIndex];
			if ((keys & KEY_CONFIRM) != 0) {
				attack(units[selected], cursor);
				cursor = selected;
				endAction();
			} else if ((keys & KEY_BACK) != 0) {
				cursor = selected;
				endAction();
			}
			break;
		case STATE_MENU:
			updateMenu(keys);
			break;
		case STATE_ENEMY:
			// With ENEMY_STEP_FRAMES at 6, an enemy acts on every sixth frame.
			if (++stepFrames >= ENEMY_STEP_FRAMES) {
				stepFrames = 0;
				enemyStep();
			}
			break;
		case STATE_VICTORY:
			if (keys != 0) {
				afterVictory();
			}
			break;
		case STATE_DEFEAT:
		case STATE_ALL_WON:
			if (keys != 0) {
				leaveBattle();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The state returns to STATE_CURSOR before the chosen item runs, so the battle resumes at the
	 * cursor when another screen returns to SCREEN_GAME. Ending the turn then replaces that state
	 * with the enemy phase.
	 */
	private void updateMenu(int keys) {
		if ((keys & (GameCanvasBase.KEY_UP | GameCanvasBase.KEY_NUM2)) != 0) {
			menuIndex = (menuIndex - 1 + MENU_ITEMS.length) % MENU_ITEMS.length;
		} else if ((keys & (GameCanvasBase.KEY_DOWN | GameCanvasBase.KEY_NUM8)) != 0) {
			menuIndex = (menuIndex + 1) % MENU_ITEMS.length;
		} else if ((keys & KEY_BACK) != 0) {
			state = STATE_CURSOR;
		} else if ((keys & (KEY_CONFIRM | KEY_MENU)) != 0) {
			state = STATE_CURSOR;
			switch (menuIndex) {
			case 0:
				beginEnemyPhase();
				break;
			case 1:
				MainCanvas.smsIndex = 0;
				MainCanvas.screenState = MainCanvas.SCREEN_SKILLS;
				break;
			case 2:
				MainCanvas.returnState = MainCanvas.SCREEN_GAME;
				MainCanvas.subMenuIndex = 0;
				MainCanvas.screenState = MainCanvas.SCREEN_OPTIONS;
				break;
			case 3:
				MainCanvas.returnState = MainCanvas.SCREEN_GAME;
				MainCanvas.menuIndex = 0;
				MainCanvas.screenState = MainCanvas.SCREEN_HELP_MENU;
				break;
			default:
				leaveBattle();
				break;
			}
		}
	}

	/**
	 * Moves one cell per frame, taking the first pressed direction in the order up, down, left,
	 * right, and stays put at the map's edge.
	 */
	private void moveCursor(int keys) {
		int x = cursor % mapWidth;
		int y = cursor / mapWidth;
		if ((keys & (GameCanvasBase.KEY_UP | GameCanvasBase.KEY_NUM2)) != 0 && y > 0) {
			--y;
		} else if ((keys & (GameCanvasBase.KEY_DOWN | GameCanvasBase.KEY_NUM8)) != 0 && y < mapHeight - 1) {
			++y;
		} else if ((keys & (GameCanvasBase.KEY_LEFT | GameCanvasBase.KEY_NUM4)) != 0 && x > 0) {
			--x;
		} else if ((keys & (GameCanvasBase.KEY_RIGHT | GameCanvasBase.KEY_NUM6)) != 0 && x < mapWidth - 1) {
			++x;
		}
		cursor = y * mapWidth + x;
	}

	/**
	 * Scans backwards, so the last assignment is the first player unit in map order. If there is
	 * no player unit, the cursor does not move.
	 */
	private void moveCursorToPlayer() {
		for (int i = units.length - 1; i >= 0; --i) {
			if (units[i] != null && units[i].player) {
				cursor = i;
			}
		}
	}

	private int neighbour(int cell, int direction) {
		int x = cell % mapWidth + STEP_X[direction];
		int y = cell / mapWidth + STEP_Y[direction];
		return x < 0 || y < 0 || x >= mapWidth || y >= mapHeight ? -1 : y * mapWidth + x;
	}

	/**
	 * Gives the Manhattan distance: on a 15-wide map, cells 0 and 16 are one column and one row
	 * apart, which gives 2.
	 */
	static int distance(int a, int b, int width) {
		return Math.abs(a % width - b % width) + Math.abs(a / width - b / width);
	}

	/**
	 * Fills reach with the move points left on arriving at each cell (-1 where the unit cannot go):
	 * entering a cell costs its value for the unit's move class, 0 being impassable, and cells
	 * held by the other side block.
	 */
	void findReach(int from) {
		// Works through a stack, pushing a cell again whenever a path leaves more points on it, so
		// each entry ends as the best over all paths. With 3 points and cost 1 per cell, a
		// neighbour gets 2 and a cell three steps out gets 0, which still counts as reachable.
		// Friendly units can be passed through, and canStop keeps the unit from stopping on them.
		GameLevel unit = units[from];
		for (int i = 0; i < reach.length; ++i) {
			reach[i] = -1;
		}
		reach[from] = unit.movePoints;
		IntStack stack = new IntStack(cells.length);
		stack.push(from);
		while (!stack.isEmpty()) {
			int cell = stack.peek();
			stack.pop();
			for (int d = 0; d < 4; ++d) {
				int next = neighbour(cell, d);
				if (next < 0) {
					continue;
				}
				int cost = cells[next].values[unit.moveClass];
				int left = reach[cell] - cost;
				if (cost > 0 && left > reach[next] && (units[next] == null || units[next].player == unit.player)) {
					reach[next] = left;
					if (!stack.contains(next)) {
						stack.push(next);
					}
				}
			}
		}
	}

	/**
	 * A unit can stop on a reachable cell that is empty or is the cell it started on.
	 */
	boolean canStop(int cell, int from) {
		return reach[cell] >= 0 && (units[cell] == null || cell == from);
	}

	/**
	 * Collects into targets the other side's units that the unit could attack from cell at; a
	 * special unit that has moved can attack none.
	 */
	int findTargets(int at, GameLevel unit, boolean moved) {
		targets.clear();
		if (unit.special && moved) {
			return 0;
		}
		for (int i = 0; i < units.length; ++i) {
			int d = distance(i, at, mapWidth);
			// The distance must lie from unit.repeat to unit.count inclusive, and the defender's
			// type bit must be set in unit.mask. The scan runs in map order, so items[0] is the
			// lowest-index target.
			if (units[i] != null && units[i].player != unit.player && d >= unit.repeat && d <= unit.count && (unit.mask & 1 << units[i].type) != 0) {
				targets.push(i);
			}
		}
		return targets.size;
	}

	int damage(GameLevel attacker, int cell) {
		GameLevel defender = units[cell];
		// Scales the attacker's weight for the defender's armor, plus findTransition, by the
		// attacker's hit points as a percentage, then takes off the cell's defense percentage, all
		// in integer division. A hit of 10 on a 25% cell gives 10 - 10 * 25 / 100 = 8.
		int hit = (attacker.weights[defender.armor] + GameLevel.findTransition(attacker.type, defender.type)) * attacker.hitPoints / 100;
		return hit - hit * cells[cell].defense / 100;
	}

	void attack(GameLevel attacker, int cell) {
		GameLevel defender = units[cell];
		// In a bought attack turn, the player's hits destroy the defender outright. In a defense
		// turn, enemy hits do nothing.
		if (attacker.player && attackSkillTurn == levelTurn) {
			defender.hitPoints = 0;
		} else if (attacker.player || defenseSkillTurn != levelTurn) {
			defender.hitPoints -= damage(attacker, cell);
		}
		if (MainCanvas.effectsOn) {
			sndAttack.play();
		}
		if (defender.hitPoints <= 0) {
			units[cell] = null;
			if (attacker.player) {
				levelScore += defender.limit;
			}
		}
	}

	void moveUnit(int from, int to) {
		GameLevel unit = units[from];
		units[from] = null;
		units[to] = unit;
		// Stays false when the unit keeps its cell, so a special unit that does not move can still
		// attack.
		unit.moved = from != to;
		if (Piece.canCapture(cells[to], unit)) {
			cells[to].variant = Piece.getSpriteFrame(cells[to], unit) - 1;
		}
	}

	int countUnits(boolean player, boolean activeOnly) {
		int count = 0;
		for (int i = 0; i < units.length; ++i) {
			if (units[i] != null && units[i].player == player && (units[i].active || !activeOnly)) {
				++count;
			}
		}
		return count;
	}

	private void activate(boolean player) {
		for (int i = 0; i < units.length; ++i) {
			if (units[i] != null && units[i].player == player) {
				units[i].active = true;
				units[i].moved = false;
			}
		}
		state = player ? STATE_CURSOR : STATE_ENEMY;
	}

	void repair(boolean player) {
		for (int i = 0; i < units.length; ++i) {
			if (units[i] != null && units[i].player == player && Piece.canRepair(cells[i], units[i])) {
				// Each point of the cell's repair value restores 10 hit points, capped at 100.
				units[i].hitPoints = Math.min(100, units[i].hitPoints + cells[i].repair * 10);
			}
		}
	}

	private void endAction() {
		units[selected].active = false;
		selected = -1;
		state = STATE_CURSOR;
		// Checking for the end first keeps a finished battle from also starting the enemy phase.
		if (!checkEnd() && countUnits(true, true) == 0) {
			beginEnemyPhase();
		}
	}

	/**
	 * Repairs before saving, so startLevel resumes from exactly this point, with the repairs done.
	 */
	void beginPlayerPhase() {
		repair(true);
		activate(true);
		moveCursorToPlayer();
		saveBattle();
	}

	void beginEnemyPhase() {
		repair(false);
		activate(false);
		stepFrames = 0;
	}

	/**
	 * The next enemy unit that may act attacks from the first cell it can reach that has a target,
	 * or else moves as near as it can to the nearest player unit. With none left, the round ends.
	 */
	void enemyStep() {
		// Enemies act in map order. Marking this one spent at once makes the next step pick the
		// following one.
		int from = 0;
		while (from < units.length && (units[from] == null || units[from].player || !units[from].active)) {
			++from;
		}
		if (from == units.length) {
			++levelTurn;
			beginPlayerPhase();
			return;
		}
		GameLevel unit = units[from];
		unit.active = false;
		findReach(from);
		int best = from;
		// Starts at the unit's own cell, so it stays put unless some cell is strictly nearer to a
		// player unit.
		int bestDistance = nearestPlayer(from);
		int target = -1;
		// Stops at the first cell in map order from which a target is in range, even if a nearer
		// cell without one was found before. A tie in distance keeps the earlier cell.
		for (int i = 0; i < cells.length && target < 0; ++i) {
			if (!canStop(i, from)) {
				continue;
			}
			int distance = nearestPlayer(i);
			if (findTargets(i, unit, i != from) > 0) {
				best = i;
				target = targets.items[0];
			} else if (distance < bestDistance) {
				best = i;
				bestDistance = distance;
			}
		}
		moveUnit(from, best);
		cursor = best;
		if (target >= 0) {
			attack(unit, target);
			checkEnd();
		}
	}

	private int nearestPlayer(int cell) {
		int nearest = Integer.MAX_VALUE;
		for (int i = 0; i < units.length; ++i) {
			if (units[i] != null && units[i].player) {
				nearest = Math.min(nearest, distance(i, cell, mapWidth));
			}
		}
		return nearest;
	}

	/**
	 * Ends the level when one side has no unit left: a victory keeps the best score and unlocks
	 * the next level when it is free.
	 */
	boolean checkEnd() {
		// Enemies are counted first, so a map empty of both sides counts as a victory. Returns
		// true only when the level has ended.
		if (countUnits(false, false) == 0) {
			if (levelScore > MainCanvas.levelScores[currentLevel]) {
				MainCanvas.levelScores[currentLevel] = levelScore;
			}
			if (currentLevel + 1 < FREE_LEVELS && MainCanvas.maxLevel < currentLevel + 1) {
				MainCanvas.maxLevel = currentLevel + 1;
			}
			saveOther();
			state = STATE_VICTORY;
		} else if (countUnits(true, false) == 0) {
			state = STATE_DEFEAT;
		} else {
			return false;
		}
		playMusic(sndOtherMidi);
		return true;
	}

	void afterVictory() {
		if (currentLevel == LEVEL_COUNT - 1) {
			state = STATE_ALL_WON;
		} else if (MainCanvas.maxLevel > currentLevel) {
			loadLevel(currentLevel + 1);
		} else {
			MainCanvas.smsIndex = 2;
			MainCanvas.screenState = MainCanvas.SCREEN_SMS_PROMPT;
		}
	}

	private void leaveBattle() {
		releaseImages();
		unloadLevel();
		MainCanvas.initMainMenuIndex();
		MainCanvas.screenState = MainCanvas.SCREEN_MENU_LEVEL;
	}

	/**
	 * Stopping both tracks first means at most one plays.
	 */
	private static void playMusic(AudioPlayer music) {
		sndGameMidi.stop();
		sndOtherMidi.stop();
		if (MainCanvas.soundOn) {
			music.play();
		}
	}

	// the "other" record, in the layout MainCanvas reads
	private static void saveOther() {
		// Writes the sound and effects flags as one byte each, one int per level score and then
		// maxLevel. A write error is only printed.
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeBoolean(MainCanvas.soundOn);
			dos.writeBoolean(MainCanvas.effectsOn);
			for (int i = 0; i < MainCanvas.levelScores.length; i++) {
				dos.writeInt(MainCanvas.levelScores[i]);
			}
			dos.writeInt(MainCanvas.maxLevel);
			DrawUtil.writeRecord(baos.toByteArray(), "other");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void saveBattle() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(currentLevel);
			dos.writeInt(levelTurn);
			dos.writeInt(levelScore);
			for (int i = 0; i < cells.length; ++i) {
				dos.writeInt(cells[i].variant);
			}
			// startLevel reads this count to know how many unit entries follow. It matches the
			// loop below, because every unit belongs to one side or the other.
			dos.writeInt(countUnits(true, false) + countUnits(false, false));
			for (int i = 0; i < units.length; ++i) {
				if (units[i] != null) {
					dos.writeInt(i);
					dos.writeBoolean(units[i].player);
					dos.writeInt(units[i].type);
					dos.writeInt(units[i].hitPoints);
				}
			}
			DrawUtil.writeRecord(baos.toByteArray(), "game");
			MainCanvas.hasSavedData = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void paint(Graphics g) {
		g.setColor(12592);
		g.fillRect(0, 0, GameCanvasBase.SCREEN_WIDTH, GameCanvasBase.SCREEN_HEIGHT);
		leftKeyLabel = -1;
		rightKeyLabel = -1;
		if (state == STATE_BRIEFING) {
			g.drawImage(MainCanvas.uiSprites[0], 0, 0, 0);
			DrawUtil.drawOutlinedString(g, "第" + (currentLevel + 1) + "关", 12, 20, 0, 0xFFFF00);
			g.setColor(0xFFFFFF);
			briefing.drawText(g, MainCanvas.gameStrings[currentLevel * 3], 12, 50);
			leftKeyLabel = 0;
		} else if (state != STATE_NONE) {
			paintMap(g);
			paintBands(g);
			if (state == STATE_MENU) {
				paintMenu(g);
				leftKeyLabel = 0;
				rightKeyLabel = 2;
			} else if (state >= STATE_VICTORY) {
				paintResult(g);
				leftKeyLabel = 0;
			} else if (state == STATE_CURSOR) {
				leftKeyLabel = 3;
			} else if (state != STATE_ENEMY) {
				rightKeyLabel = 2;
			}
		}
	}

	private void paintMap(Graphics g) {
		MainCanvas.ensureImage(0);
		MainCanvas.ensureImage(1);
		Image tiles = MainCanvas.loadedImages[0];
		Image sheet = MainCanvas.loadedImages[1];
		// Centres the view on the cursor, clamped to the map: with mapWidth 20 and cursor column
		// 18, the start 18 - 7 = 11 is clamped to 20 - 15 = 5. On a map narrower than the view,
		// max brings it to 0.
		int left = Math.max(0, Math.min(cursor % mapWidth - VIEW_COLUMNS / 2, mapWidth - VIEW_COLUMNS));
		int top = Math.max(0, Math.min(cursor / mapWidth - VIEW_ROWS / 2, mapHeight - VIEW_ROWS));
		for (int row = 0; row < VIEW_ROWS && top + row < mapHeight; ++row) {
			for (int column = 0; column < VIEW_COLUMNS && left + column < mapWidth; ++column) {
				int cell = (top + row) * mapWidth + left + column;
				int x = column * CELL_SIZE;
				int y = VIEW_TOP + row * CELL_SIZE;
				int frame = cells[cell].variant;
				// The tile sheet is 16 tiles wide, so variant 37 is taken from pixel (80, 32).
				DrawUtil.drawImageClipped(g, tiles, frame % 16 * CELL_SIZE, frame / 16 * CELL_SIZE, CELL_SIZE, CELL_SIZE, x, y);
				GameLevel unit = units[cell];
				if (unit != null) {
					// Takes the column from the unit's type, using the top row for player units
					// and the second row for enemies.
					DrawUtil.drawImageClipped(g, sheet, unit.type * CELL_SIZE, unit.player ? 0 : CELL_SIZE, CELL_SIZE, CELL_SIZE, x, y);
					if (unit.player && !unit.active) {
						g.drawImage(MainCanvas.uiSprites[4], x, y, 0);
					}
					g.setColor(unit.player ? 0x0030FF : 0xFF0000);
					g.drawString(String.valueOf(unit.hitPoints), x + CELL_SIZE / 2, y + CELL_SIZE, Graphics.HCENTER | Graphics.BOTTOM);
				}
				if (state == STATE_MOVE && canStop(cell, selected)) {
					g.setColor(0xFFFFFF);
					g.drawRect(x + 2, y + 2, CELL_SIZE - 5, CELL_SIZE - 5);
				} else if (state == STATE_TARGET && targets.contains(cell)) {
					g.setColor(0xFF0000);
					g.drawRect(x + 1, y + 1, CELL_SIZE - 3, CELL_SIZE - 3);
				}
				// Drawn last, so the cursor frame sits over the move and target marks.
				if (cell == cursor) {
					g.setColor(0xFFFF00);
					g.drawRect(x, y, CELL_SIZE - 1, CELL_SIZE - 1);
				}
			}
		}
	}

	private void paintBands(Graphics g) {
		DrawUtil.drawPixels(g, MainCanvas.titleBitmaps, 0, 0, true);
		DrawUtil.drawPixels(g, MainCanvas.headerBitmaps, 0, VIEW_TOP + VIEW_ROWS * CELL_SIZE, true);
		DrawUtil.drawOutlinedString(g, "第" + (currentLevel + 1) + "关  第" + levelTurn + "回合  "
				+ (state == STATE_ENEMY ? "敌方行动" : "我方行动"), 8, 12, 0, 0xFFFFFF);
		GameLevel unit = units[cursor];
		String text = unit == null ? cellNames[cells[cursor].kind] + "  防御 " + cells[cursor].defense + "%"
				: (unit.player ? "我方 " : "敌方 ") + unitNames[unit.type] + "  生命 " + unit.hitPoints;
		DrawUtil.drawOutlinedString(g, text, 8, VIEW_TOP + VIEW_ROWS * CELL_SIZE + 14, 0, 0xFFFFFF);
	}

	private void paintMenu(Graphics g) {
		Image panel = MainCanvas.uiSprites[2];
		int x = (GameCanvasBase.SCREEN_WIDTH - panel.getWidth()) / 2;
		int y = (304 - panel.getHeight()) / 2;
		g.drawImage(panel, x, y, 0);
		for (int i = 0; i < MENU_ITEMS.length; ++i) {
			if (i == menuIndex) {
				g.drawImage(MainCanvas.uiSprites[3], x + 4, y + 8 + i * 22, 0);
			}
			DrawUtil.drawOutlinedString(g, MENU_ITEMS[i], x + 20, y + 10 + i * 22, 0, i == menuIndex ? 0xFF3C00 : 0xFFFFFF);
		}
	}

	private void paintResult(Graphics g) {
		Image panel = MainCanvas.uiSprites[1];
		g.drawImage(panel, 120, 152, Graphics.HCENTER | Graphics.VCENTER);
		String text = state == STATE_VICTORY ? "胜利！得分 " + levelScore
				: state == STATE_DEFEAT ? "战斗失败" : "全部战役胜利！";
		DrawUtil.drawOutlinedString(g, text, (GameCanvasBase.SCREEN_WIDTH - MainCanvas.font.stringWidth(text)) / 2, 145, 0, 0xFFFF00);
	}
}
