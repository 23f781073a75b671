/*
 * Checks that the right soft key asks before exiting, a second press cancels, and confirming with
 * the left soft key stops the game loop.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitAsksFirstAndEndsTheMidletOnConfirm() {
		Phone.fresh();
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(MainCanvas.SCREEN_EXIT_CONFIRM, MainCanvas.screenState);
		Phone.screen();
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(MainCanvas.SCREEN_MENU_LEVEL, MainCanvas.screenState);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.canvas().keyPressed(Phone.LEFT_SOFT);
		Phone.until(() -> !GameCanvasBase.running);
		assertTrue(MainCanvas.screenState == MainCanvas.SCREEN_EXIT_CONFIRM);
	}
}
