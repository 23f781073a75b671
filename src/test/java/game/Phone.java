package game;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs MyMIDlet in headless MicroEmulator, once for all tests of a class, and presses its keys as
 * a user does.
 */
class Phone {
	/**
	 * Raw key codes for the soft keys; the tests use RIGHT_SOFT as back.
	 */
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	/**
	 * Started on the first call of canvas and kept for the rest of the run.
	 */
	static MyMIDlet midlet;

	static MainCanvas canvas() {
		if (midlet == null) {
			// Set before the start so the loop runs fast from its first frame.
			GameCanvasBase.frameDelay = 10;
			// With the system class loader the MIDlet uses the very classes the tests load, so
			// both see the same static fields.
			Headless.main(new String[] { "--usesystemclassloader", "game.MyMIDlet" });
			midlet = (MyMIDlet) MIDletBridge.getCurrentMIDlet();
			until(() -> MainCanvas.screenState == MainCanvas.SCREEN_MENU_LEVEL);
		}
		return midlet.gameCanvas;
	}

	static PuzzleGame game() {
		return (PuzzleGame) get(canvas(), "gameCore");
	}

	// a private field of owner, or a private static one where owner is a class
	static Object get(Object owner, String name) {
		try {
			// getDeclaredField finds only fields declared in that class itself, not inherited
			// ones.
			Class type = owner instanceof Class ? (Class) owner : owner.getClass();
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void until(BooleanSupplier condition) {
		// Fails after 20 seconds, polling every 2 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void frames(int count) {
		int end = GameCanvasBase.frameCount + count;
		until(() -> GameCanvasBase.frameCount >= end);
	}

	static void press(int key) {
		canvas().keyPressed(key);
		// The key is held two frames so the loop sees the press, then two more so the release is
		// handled.
		frames(2);
		canvas().keyReleased(key);
		frames(2);
	}

	// a game action such as Canvas.UP or Canvas.FIRE
	static void action(int gameAction) {
		press(canvas().getKeyCode(gameAction));
	}

	// picks a main-menu item with the arrows and confirms it with FIRE
	static void menu(int item) {
		while (MainCanvas.mainMenuIndex != item) {
			action(Canvas.DOWN);
		}
		action(Canvas.FIRE);
	}

	/**
	 * Hides the canvas, so its loop idles and the test runs each frame itself with step.
	 */
	static MainCanvas still() {
		fresh();
		return hide();
	}

	static MainCanvas hide() {
		if (canvas().isShown()) {
			Display.getDisplay(midlet).setCurrent(new Form(""));
			until(() -> !canvas().isShown());
			frames(0);
		}
		return canvas();
	}

	// one frame of the game loop with these keys just pressed
	static void step(int keys) {
		// Keys are static; they are cleared after the frame so the next one sees none.
		GameCanvasBase.pressedKeys = keys;
		canvas().onUpdate();
		GameCanvasBase.pressedKeys = 0;
	}

	static void steps(int count) {
		for (int i = 0; i < count; ++i) {
			step(0);
		}
	}

	/**
	 * Level n's battle, from its briefing into the first player phase, with its units replaced by
	 * these {side, type, x, y} ones (side 0 the player's).
	 */
	static PuzzleGame battle(int n, int[][] units) {
		PuzzleGame game = game();
		game.loadLevel(n);
		MainCanvas.screenState = MainCanvas.SCREEN_GAME;
		// The array is indexed y * mapWidth + x, one slot per cell.
		game.units = new GameLevel[game.cells.length];
		for (int i = 0; i < units.length; ++i) {
			game.units[units[i][3] * game.mapWidth + units[i][2]] = GameLevel.create(units[i][1], units[i][0] == 0);
		}
		// FIRE leaves the briefing for the first player phase.
		step(GameCanvasBase.KEY_FIRE);
		return game;
	}

	/**
	 * Wins level n with the keys: a heavy tank destroys the one weak enemy beside it.
	 */
	static PuzzleGame win(int n) {
		PuzzleGame game = battle(n, new int[][] { { 0, 8, 0, 0 }, { 1, 0, 1, 0 } });
		// Index 1 is cell (1, 0); with 10 hit points one attack destroys it.
		game.units[1].hitPoints = 10;
		step(GameCanvasBase.KEY_FIRE);
		step(GameCanvasBase.KEY_FIRE);
		step(GameCanvasBase.KEY_FIRE);
		return game;
	}

	static int cell(int x, int y) {
		return y * game().mapWidth + x;
	}

	/**
	 * Starts the MIDlet anew on the same phone: a new canvas reads the records back.
	 */
	static void restart() {
		MainCanvas.maxLevel = 0;
		MainCanvas.levelScores = new int[6];
		MainCanvas.hasSavedData = false;
		// With no canvas, startApp builds a new one, which reads the records cleared of the
		// statics above.
		midlet.gameCanvas = null;
		midlet.startApp();
		until(() -> MainCanvas.screenState == MainCanvas.SCREEN_MENU_LEVEL);
	}

	static Image screen() {
		Image image = Image.createImage(240, 320);
		canvas().paint(image.getGraphics());
		return image;
	}

	/**
	 * Back to the main menu with nothing saved or bought, as on a phone that never ran the game.
	 */
	static void fresh() {
		canvas();
		game().unloadLevel();
		for (int i = 0; i < 2; ++i) {
			try {
				// Deleting a store that does not exist throws; that is ignored.
				RecordStore.deleteRecordStore(i == 0 ? "game" : "other");
			} catch (Exception e) {
			}
		}
		MainCanvas.maxLevel = 0;
		MainCanvas.levelScores = new int[6];
		MainCanvas.hasSavedData = false;
		MainCanvas.soundOn = true;
		MainCanvas.effectsOn = true;
		MainCanvas.initMainMenuIndex();
		MainCanvas.screenState = MainCanvas.SCREEN_MENU_LEVEL;
		// Two frames let the running loop take in the reset; a hidden canvas is left for step to
		// drive.
		if (canvas().isShown()) {
			frames(2);
		}
	}
}
