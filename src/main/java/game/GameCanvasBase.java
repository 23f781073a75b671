/*
 * Abstract full-screen canvas that drives a game loop on its own thread and turns raw key events
 * into per-frame input bitmasks. keyPressed and keyReleased set and clear bits in keyState. Each
 * frame, run calls updateKeys to derive pressedKeys, releasedKeys and heldKeys with auto-repeat,
 * then the subclass's onUpdate, then a synchronous repaint. The input masks, frame counters and
 * running flag are static and shared with the rest of the game; clearing running ends the loop and
 * destroys the MIDlet. Subclasses override the onShow, onHide and onUpdate hooks.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvasBase extends Canvas implements Runnable {

	protected GameCanvasBase( MIDlet midlet ) {
		this.midlet = midlet;
		setFullScreenMode( true );
	}

	/**
	 * Fixed logical screen size, also used when DrawUtil restores the clip.
	 */
	public final static int SCREEN_HEIGHT = 320;
	public final static int SCREEN_WIDTH = 240;

	public static boolean running = true;
	/**
	 * Target milliseconds per frame; run sleeps away whatever part of it a frame leaves unused.
	 */
	public static int frameDelay = 70;
	/**
	 * Counts only frames run while the canvas was shown.
	 */
	public static int frameCount = 0;

	// key codes
	public final static int KEY_NUM0 = 0x0001;
	/**
	 * Each key has its own bit, so several keys can be held at once and tested with a mask.
	 */
	public final static int KEY_NUM1 = 0x0002;
	public final static int KEY_NUM2 = 0x0004;
	public final static int KEY_NUM3 = 0x0008;
	public final static int KEY_NUM4 = 0x0010;
	public final static int KEY_NUM5 = 0x0020;
	public final static int KEY_NUM6 = 0x0040;
	public final static int KEY_NUM7 = 0x0080;
	public final static int KEY_NUM8 = 0x0100;
	public final static int KEY_NUM9 = 0x0200;
	public final static int KEY_UP = 0x0400;
	public final static int KEY_DOWN = 0x0800;
	public final static int KEY_LEFT = 0x1000;
	public final static int KEY_RIGHT = 0x2000;
	public final static int KEY_SOFT_LEFT = 0x4000;
	public final static int KEY_SOFT_RIGHT = 0x8000;
	public final static int KEY_STAR = 0x10000;
	public final static int KEY_FIRE = 0x40000;
	public final static int KEY_POUND = 0x20000;
	/**
	 * Sentinel for lastKey meaning that no key is eligible to repeat.
	 */
	public final static int NO_KEY = -1;

	// current (held) keys
	private int keyState;

	// gamekeys that have just been pressed
	public static int pressedKeys = 0;

	// gamekeys that have just been released
	public static int releasedKeys = 0;

	// gamekeys that are being held down
	public static int heldKeys = 0;

	// repeating key masks
	public static final int REPEAT_MASK
		= KEY_LEFT
		| KEY_RIGHT
		| KEY_UP
		| KEY_DOWN
		| KEY_NUM2
		| KEY_NUM4
		| KEY_NUM6
		| KEY_NUM8;

	/**
	 * Repeat timing in frames. The first repeat comes after repeatDelay frames, then one every
	 * repeatInterval frames; repeatCounter counts frames toward the next repeat, and lastKey is
	 * the key being repeated.
	 */
	private boolean initialDelayPending;
	private int repeatDelay = 6;
	private int repeatInterval = 2;
	private int repeatCounter;
	private int lastKey;

	MIDlet midlet;

	protected final void hideNotify() {
		// clear all key state so the game does not resume with a key still down
		onHide();
		// onHide runs first, so it still sees the keys held at that moment.
		keyState = heldKeys = pressedKeys = releasedKeys = 0;
	}

	/**
	 * Maps the device key code to one bit. Codes -7 and -6, as well as # and *, act as the right
	 * and left soft keys, digits map directly, and anything else goes through getGameAction. The
	 * key also becomes lastKey for repetition.
	 */
	protected final void keyPressed( int key ) {
		switch( key ) {
			case -7:
			case Canvas.KEY_POUND:
				keyState |= KEY_SOFT_RIGHT;
				lastKey = KEY_SOFT_RIGHT;
				break;
			case -6:
			case Canvas.KEY_STAR:
				keyState |= KEY_SOFT_LEFT;
				lastKey = KEY_SOFT_LEFT;
				break;
			case Canvas.KEY_NUM0:
				keyState |= KEY_NUM0;
				lastKey = KEY_NUM0;
				break;
			case Canvas.KEY_NUM1:
				keyState |= KEY_NUM1;
				lastKey = KEY_NUM1;

				break;
			case Canvas.KEY_NUM2:
				keyState |= KEY_NUM2;
				lastKey = KEY_NUM2;

				break;
			case Canvas.KEY_NUM3:
				keyState |= KEY_NUM3;
				lastKey = KEY_NUM3;

				break;
			case Canvas.KEY_NUM4:
				keyState |= KEY_NUM4;
				lastKey = KEY_NUM4;

				break;
			case Canvas.KEY_NUM5:
				keyState |= KEY_NUM5;
				lastKey = KEY_NUM5;

				break;
			case Canvas.KEY_NUM6:
				keyState |= KEY_NUM6;
				lastKey = KEY_NUM6;

				break;
			case Canvas.KEY_NUM7:
				keyState |= KEY_NUM7;
				lastKey = KEY_NUM7;

				break;
			case Canvas.KEY_NUM8:
				keyState |= KEY_NUM8;
				lastKey = KEY_NUM8;

				break;
			case Canvas.KEY_NUM9:
				keyState |= KEY_NUM9;
				lastKey = KEY_NUM9;

				break;
			default: {

				switch( getGameAction( key ) ) {

					case Canvas.UP:
						keyState |= KEY_UP;
						lastKey = KEY_UP;
						break;
					case Canvas.DOWN:
						keyState |= KEY_DOWN;
						lastKey = KEY_DOWN;
						break;
					case Canvas.LEFT:
						keyState |= KEY_LEFT;
						lastKey = KEY_LEFT;
						break;
					case Canvas.RIGHT:
						keyState |= KEY_RIGHT;
						lastKey = KEY_RIGHT;
						break;
					case Canvas.FIRE:
						keyState |= KEY_FIRE;
						lastKey = KEY_FIRE;
						break;
				}
			}
		}
		// Any press, even of an unmapped key, restarts the repeat delay.
		repeatCounter = 0;
		initialDelayPending = true;
	}

	protected final void keyReleased( int key ) {
		switch( key ) {
			case -7:
			case Canvas.KEY_POUND:
				keyState &= ~KEY_SOFT_RIGHT;
				break;
			case -6:
			case Canvas.KEY_STAR:
				keyState &= ~KEY_SOFT_LEFT;
				break;
			case Canvas.KEY_NUM0:
				keyState &= ~KEY_NUM0;

				break;
			case Canvas.KEY_NUM1:
				keyState &= ~KEY_NUM1;

				break;
			case Canvas.KEY_NUM2:
				keyState &= ~KEY_NUM2;

				break;
			case Canvas.KEY_NUM3:
				keyState &= ~KEY_NUM3;

				break;
			case Canvas.KEY_NUM4:
				keyState &= ~KEY_NUM4;

				break;
			case Canvas.KEY_NUM5:
				keyState &= ~KEY_NUM5;

				break;
			case Canvas.KEY_NUM6:
				keyState &= ~KEY_NUM6;

				break;
			case Canvas.KEY_NUM7:
				keyState &= ~KEY_NUM7;

				break;
			case Canvas.KEY_NUM8:
				keyState &= ~KEY_NUM8;

				break;
			case Canvas.KEY_NUM9:
				keyState &= ~KEY_NUM9;

				break;
			default: {

				switch( getGameAction( key ) ) {
					case Canvas.UP:
						keyState &= ~KEY_UP;
						break;
					case Canvas.DOWN:
						keyState &= ~KEY_DOWN;
						break;
					case Canvas.LEFT:
						keyState &= ~KEY_LEFT;
						break;
					case Canvas.RIGHT:
						keyState &= ~KEY_RIGHT;
						break;
					case Canvas.FIRE:
						keyState &= ~KEY_FIRE;
						break;
				}
			}
		}
		// Any release stops repetition, even if another repeatable key is still held.
		lastKey = NO_KEY;
	}

	private void updateKeys() {
		// derive the keys pressed and released since the last frame
		final int actState = keyState;
		// Example: with UP held last frame and UP plus DOWN now, pressed is DOWN and released is
		// empty; a key held across frames is reported as pressed only once.
		pressedKeys = ( actState & ~heldKeys );
		releasedKeys = ( heldKeys & ~actState );
		heldKeys = actState;

		// implementation for key repetition
		if( lastKey != NO_KEY ) {
			// Only keys whose bit lies inside REPEAT_MASK repeat. At the default 70 ms frame, a
			// held arrow repeats after 6 frames (about 420 ms) and then every 2 frames (about 140
			// ms), provided frames keep to the target time.
			if( ( lastKey & REPEAT_MASK ) == lastKey ) {
				++repeatCounter;

				if( initialDelayPending ) {
					if( repeatCounter >= repeatDelay ) {
						repeatCounter = 0;

						pressedKeys |= lastKey;

						initialDelayPending = false;
					}
				} else {
					if( repeatCounter >= repeatInterval ) {
						repeatCounter = 0;

						pressedKeys |= lastKey;
					}
				}
			}
		}
	}

	protected void onShow(){

	}

	protected final void showNotify() {
		onShow();

	}

	protected void onHide(){

	}

	protected void onUpdate(){

	}

	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static long frameTime;

	/**
	 * Each pass runs a frame only while the canvas is shown; otherwise it just waits out the frame
	 * period.
	 */
	public final void run() {

		while(running) {
			final long loop = System.currentTimeMillis();
			if(isShown()) {
				updateKeys();
				onUpdate();
				repaint();
				// serviceRepaints blocks until painting finishes, so the measured frame time
				// includes drawing.
				serviceRepaints();
				frameCount++;
			}

			// frameTime is this frame's own work, without the sleep that follows it.
			frameTime = System.currentTimeMillis() - loop;

			try{
				// A frame that used the whole period starts the next one at once; otherwise the
				// loop sleeps for the remainder, e.g. 20 ms of work sleeps 50 ms.
				if(frameTime  - frameDelay>= 0)
					continue;
				Thread.sleep(frameDelay - frameTime);

			}catch(Exception e) {
				e.printStackTrace();
			}

		}

		// Reached only after running becomes false.
		midlet.notifyDestroyed();

	}
}
