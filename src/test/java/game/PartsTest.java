/*
 * Tests single parts of the game by calling them directly while the canvas loop idles, since
 * Phone.still hides the canvas once before the class runs. Private state that a test checks is
 * read with Phone.get or plain reflection. Key state on GameCanvasBase is static, so the briefing
 * test clears pressedKeys before it ends.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PartsTest {
	@BeforeClass
	public static void start() {
		Phone.still();
	}

	@Test
	public void resourceBarReadsWhatTheBuildPacked() {
		// The counts are those of the packed archive: 21 strings and 6 blobs. Reading one string
		// alone must agree with reading all of them.
		ResourceBar bar = new ResourceBar("/res/game.bar");
		assertEquals(21, bar.getStringCount());
		assertEquals(6, bar.getBlobCount());
		String[] strings = bar.readAllStrings();
		assertEquals(bar.readString(PuzzleGame.STRING_UNIT_NAMES), strings[PuzzleGame.STRING_UNIT_NAMES]);
		assertEquals("步兵", DrawUtil.wrapText(strings[PuzzleGame.STRING_UNIT_NAMES], 100)[0]);
		Image keys = bar.loadImage(5);
		assertEquals(PuzzleGame.softKeyWidth, keys.getWidth());
		assertEquals(6 * PuzzleGame.softKeyHeight, keys.getHeight());
		assertEquals(bar.loadImages()[5].getHeight(), keys.getHeight());
		assertEquals(8, new ResourceBar("/res/menu.bar").readAllStrings().length);
	}

	@Test
	public void resourceBarReadsWholeItemsFromAStreamThatMovesOneByteAtATime() throws Exception {
		// Defining ResourceBar again in this loader makes resources opened through that copy's
		// class come from the override below, which hands out one byte per read or skip. Results
		// equal to the normal reader's then show that every item is read whole.
		ClassLoader oneByteAtATime = new ClassLoader(getClass().getClassLoader()) {
			protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.equals("game.ResourceBar")) {
					return super.loadClass(name, resolve);
				}
				try {
					byte[] code = Files.readAllBytes(Paths.get(getParent().getResource("game/ResourceBar.class").toURI()));
					return defineClass(name, code, 0, code.length);
				} catch (Exception e) {
					throw new ClassNotFoundException(name, e);
				}
			}

			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(super.getResourceAsStream(name)) {
					public int read(byte[] b, int off, int len) throws IOException {
						return super.read(b, off, Math.min(len, 1));
					}

					public long skip(long n) throws IOException {
						return super.skip(Math.min(n, 1));
					}
				};
			}
		};
		// The copy is a different class to the JVM, so it is built and called by reflection; a
		// cast to ResourceBar would fail.
		Class type = oneByteAtATime.loadClass("game.ResourceBar");
		Object slow = type.getConstructor(String.class).newInstance("/res/game.bar");
		ResourceBar bar = new ResourceBar("/res/game.bar");
		assertEquals(bar.readString(3), type.getMethod("readString", int.class).invoke(slow, 3));
		assertArrayEquals(bar.readAllStrings(), (String[]) type.getMethod("readAllStrings").invoke(slow));
		assertArrayEquals(bar.readBlob(2), (byte[]) type.getMethod("readBlob", int.class).invoke(slow, 2));
		byte[][] blobs = (byte[][]) type.getMethod("readAllBlobs").invoke(slow);
		assertArrayEquals(bar.readAllBlobs()[5], blobs[5]);
	}

	@Test
	public void textIsWrappedAndPagedWithinItsBounds() {
		// 'abcdef' at width 4 splits after four characters, and each '#' ends a line, so two in a
		// row leave an empty one.
		assertArrayEquals(new String[] { "abcd", "ef" }, DrawUtil.wrapText("abcdef", 4));
		assertArrayEquals(new String[] { "a", "", "b" }, DrawUtil.wrapText("a##b", 4));
		// 4 characters a line, 3 rows of 11 pixels less one for the arrows: 2 of 3 lines visible
		DrawUtil.setTextList(10, 10, 40, 33, "abcdefghij", true);
		DrawUtil.scrollUp();
		assertEquals(0, Phone.get(DrawUtil.class, "listOffset"));
		// The list has 3 lines with 2 visible, so the offset stops at 3 - 2 = 1; at the top,
		// scrollUp left it at 0.
		DrawUtil.scrollDown();
		DrawUtil.scrollDown();
		assertEquals(1, Phone.get(DrawUtil.class, "listOffset"));
		DrawUtil.drawTextList(Image.createImage(240, 320).getGraphics(), 10, 0, 0, 40, 33, true);
		DrawUtil.resetText();
		assertEquals(0, Phone.get(DrawUtil.class, "listOffset"));
	}

	@Test
	public void briefingPagesForwardAndBackUntilItsEnd() {
		TextRenderer text = new TextRenderer(null, 8, 204, 30);
		String briefing = MainCanvas.gameStrings[0];
		Image page = Image.createImage(240, 320);
		text.drawText(page.getGraphics(), briefing, 12, 50);
		// Holding DOWN for 20 moves, drawing after each, pages to the end: the last line's break
		// equals the text length.
		GameCanvasBase.pressedKeys = GameCanvasBase.KEY_DOWN;
		for (int i = 0; i < 20; ++i) {
			text.moveCursor();
			text.drawText(page.getGraphics(), briefing, 12, 50);
		}
		int last = text.lineIndex;
		assertEquals(briefing.length(), text.lineBreaks[last]);
		GameCanvasBase.pressedKeys = GameCanvasBase.KEY_UP;
		text.moveCursor();
		assertEquals(last - 1, text.lineIndex);
		GameCanvasBase.pressedKeys = 0;
	}

	@Test
	public void rankFollowsTheThresholds() {
		MainCanvas canvas = Phone.canvas();
		// 4000 is the top rank's lower bound and 3999 falls to the next; 0 still has a rank, but a
		// negative score has none.
		assertEquals("元帅", canvas.rankFor(4000));
		assertEquals("大将", canvas.rankFor(3999));
		assertEquals("列兵", canvas.rankFor(0));
		assertNull(canvas.rankFor(-1));
	}

	@Test
	public void aSoundThatCannotStartStaysStopped() {
		// With a content type no player handles, play leaves the player stopped instead of
		// throwing.
		AudioPlayer unknownType = new AudioPlayer("/res/attack.wav", "audio/none", false);
		unknownType.play();
		assertEquals(AudioPlayer.STATE_STOPPED, unknownType.getState());
	}

	@Test
	public void heldArrowRepeatsAfterADelay() throws Exception {
		MainCanvas canvas = Phone.canvas();
		// updateKeys is private, and each call here stands for one frame with the key held.
		Method update = GameCanvasBase.class.getDeclaredMethod("updateKeys");
		update.setAccessible(true);
		int code = canvas.getKeyCode(Canvas.DOWN);
		StringBuffer seen = new StringBuffer();
		canvas.keyPressed(code);
		for (int i = 0; i < 10; ++i) {
			update.invoke(canvas);
			seen.append(GameCanvasBase.pressedKeys == GameCanvasBase.KEY_DOWN ? 'x' : '.');
		}
		canvas.keyReleased(code);
		update.invoke(canvas);
		// DOWN counts as pressed on the first frame, then not for four frames, then on every
		// second frame while held.
		assertEquals("x....x.x.x", seen.toString());
		assertEquals(GameCanvasBase.KEY_DOWN, GameCanvasBase.releasedKeys);
	}
}
