/*
 * Drives every screen of a MIDP game on a fixed 240x320 canvas as a state machine keyed by
 * screenState: the logo and loading sequence, the main menu, options, help text, score board,
 * level selection, the exit prompt, the skill and SMS purchase screens, and the game itself, which
 * is handed to a PuzzleGame. Each frame, onUpdate reads GameCanvasBase.pressedKeys and may change
 * screenState, and paint draws whatever screen is current. Paint helpers and key handlers share
 * the menu cursors, fadeAlpha and scrollOffset, so a state set in onUpdate fixes both the next
 * handler and the next paint. Settings, per-level best scores and maxLevel come from the "other"
 * record in the constructor, and the paid "next level" path writes them back in the same order.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class MainCanvas extends GameCanvasBase {
    public static final int SCREEN_SMS_PROMPT = 49;
    public static final int SCREEN_SMS_CONFIRM = 50;
    public static final int SCREEN_SMS_FAILED = 52;
    public static final int SCREEN_SMS_FAILED_BACK = 53;
    public static final int SCREEN_SMS_WAITING = 51;
	public static final int CHANNEL_ROUTE_THIRD = 3;
	public static final int CHANNEL_ROUTE_SECOND = 2;
	public static final int CHANNEL_ROUTE_FIRST = 0;
	public static final int OPTION_ON = 1;
	public static final int OPTION_OFF = 0;
	public static final int TAB_COUNT_SECOND = 2;
	public static final int TAB_INDEX_ONE = 1;
	public static final int TAB_INDEX_THREE = 3;
	public static final int TAB_INDEX_SECOND = 1;
	public static final int TAB_INDEX_ZERO = 0;
	public static final int TAB_INDEX_FOUR = 3;
	public static final int TAB_INDEX_TWO_ALT = 2;
	public static final int STATE_LEVEL_FIVE = 5;
	public static final int SCREEN_LOGO_ONE = 4;
	public static final int SCREEN_LOGO_TWO = 7;
	public static final int STATE_LEVEL_SIX = 6;
	public static final int SCREEN_LEVEL_SELECT = 41;
	public static final int SCREEN_EXIT = 37;
	public static final int SCREEN_EXIT_CONFIRM = 39;
	public static final int SCREEN_GAME = 38;
	public static final int SCREEN_CHOICE_ONE = 23;
	public static final int SCREEN_CHOICE_TWO = 26;
	public static final int SCREEN_CHOICE_THREE = 29;
	public static final int SCREEN_CHOICE_FOUR = 32;
	public static final int SCREEN_PAUSE_ONE = 24;
	public static final int SCREEN_PAUSE_TWO = 27;
	public static final int SCREEN_PAUSE_THREE = 30;
	public static final int SCREEN_PAUSE_FOUR = 33;
	public static final int SCREEN_SCORE_BOARD = 40;
	public static final int SPEED_ONE = 1;
	public static final int SPEED_FOUR = 4;
	public static final int SPEED_SEVEN = 7;
	public static final int SCREEN_LOADING = 10;
	public static final int SCREEN_ABOUT = 34;
	public static final int SCREEN_HELP_MENU = 19;
	public static final int SCREEN_FADE_OUT_TWO = 22;
	public static final int SCREEN_FADE_OUT_ONE = 25;
	public static final int SCREEN_FADE_OUT_THREE = 28;
	public static final int SCREEN_FADE_OUT_FOUR = 31;
	public static final int SCREEN_MENU_LEVEL = 13;
	public static final int SCREEN_OPTIONS = 16;
	public static final int SCREEN_SKILLS = 48;
	/**
	 * Lazily filled cache, one slot per blob in actionBar; loadStrings sizes it, ensureImage fills
	 * a slot on demand and clearImages empties every slot.
	 */
	public static Image[] loadedImages;
	public static ResourceBar actionBar;
	public static int fadeMaxAlpha;
	public static int fadeDimAlpha;
    private int tabCount;
	private int selectedTab;
	public static final Font font;
	public static int[] headerBitmaps;
	public static int fontHeight;
	public static int fontWidth;
	public static Image[] uiSprites;
	public static ResourceBar gameBar;
	public static String[] gameStrings;
	/**
	 * Number of help topics; each topic i uses menuStrings[i*2] as its label and
	 * menuStrings[i*2+1] as its wrapped body in textLines[i].
	 */
	private int menuItemCount = 4;
	public static int menuIndex;
	/**
	 * Lines of help text shown at once; scrollText keeps scrollOffset + visibleRows within the
	 * text length.
	 */
	private int visibleRows = 8;
	private int scrollOffset;
	/**
	 * Pre-wrapped help bodies, one array per help topic, indexed by menuIndex.
	 */
	private static String[][] textLines;
	/**
	 * Where the back key leads from the help and options screens: SCREEN_MENU_LEVEL goes to the
	 * main menu, any other value goes back to the game.
	 */
	public static int returnState;
	private int lineSpacing = 14;
	/**
	 * Score board page: 0 shows levels 1 to 3, 1 shows levels 4 to 6.
	 */
	private int toggleIndex;
	/**
	 * Row of the soft-key strip in uiSprites[5] drawn at the bottom left; -1 draws nothing. paint
	 * sets it and rightCursor on every frame just before paintBottomBar.
	 */
	private int leftCursor;
	/**
	 * Zero-based level picked on the level select screen, kept within 0..maxLevel by
	 * confirmSelection.
	 */
	private int levelIndex;
	/**
	 * Best score for each of the six levels, stored in the "other" record and summed on the score
	 * board.
	 */
	public static int[] levelScores;
	private int fadeFrames;
	public static Image[] logoImages;
	public static ResourceBar logoBar;
	private int frameCounter;
	private int loadFrames;
	private int animFrame;
    private PuzzleGame gameCore;
    public static int maxLevel;
	/**
	 * Source rectangles {x, y, w, h} in menuImages[1]: row 0 is the plain item strip, row 1 the
	 * highlighted strip, row 2 a marker drawn at x 6 over a highlighted row.
	 */
	private int[][] iconRects;
	public static Image[] menuImages;
	private int mainMenuItemCount;
	public static int mainMenuIndex;
	public static ResourceBar menuBar;
    private int subMenuCount;
	public static int subMenuIndex;
	public static String[] menuStrings;
	/**
	 * Source rectangles in menuImages[1]. Rows 0 to 9 hold two rectangles: values 0..3 for the
	 * plain look, 4..7 for the highlighted look. Rows 10 to 13 hold one rectangle each and are the
	 * titles for help topics 0 to 3, reached as 10 + menuIndex. Rows 6 and 7 are drawn for a true
	 * and a false option flag.
	 */
	private int[][] buttonRects;
    SmsPayment smsPayment;
	public static boolean soundOn;
	private int initFlag;
    private int unusedCounter;
	/**
	 * Scores sorted downward and paired by index with rankNames; the final 0 means every total of
	 * zero or more gets a rank.
	 */
	private int[] scoreThresholds;
	private String[] rankNames;
	private int rightCursor;
    public static boolean hasSavedData;
	/**
	 * Which purchase is pending: 0 and 1 are the two skills, toggled on SCREEN_SKILLS, and 2 is
	 * unlocking the next level. The value picks the prompt text, the send call and where
	 * resetToMenu returns.
	 */
	public static int smsIndex = 2;
	/**
	 * Current screen, one of the SCREEN_ constants; read by both paint and onUpdate, and also set
	 * by the payment thread in handlePaymentResult.
	 */
	public static int screenState;
	/**
	 * Fade level for help screens, stepped by fadeStep toward 255 in the SCREEN_CHOICE_ states and
	 * toward 0 in the SCREEN_PAUSE_ states.
	 */
	public int fadeAlpha;
	public int fadeStep;
	public static int[] titleBitmaps;
	public static boolean effectsOn;

	static {
        textLines = new String[4][];
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		soundOn = true;
		effectsOn = true;
		levelScores = new int[6];
		fadeMaxAlpha = 255;
		fadeDimAlpha = 50;
        maxLevel = 0;
    }

	/**
	 * The order of set-up matters: fontWidth must be known before loadMenuStrings divides by it,
	 * and loadBars must run before the loaders that read from the bars it opens.
	 */
	public MainCanvas(MIDlet midlet) {
        super(midlet);
        tabCount = TAB_COUNT_SECOND;
		initFlag = 1;
		fadeFrames = 30;
		loadFrames = 60;
        buttonRects = new int[][]{
                { 0, 34, 39, 11, 40, 34, 39, 11 },
				{ 0, 46, 52, 11, 53, 46, 52, 11 }, 
				{ 64, 108, 39, 11, 64, 121, 39, 11 },
				{ 0, 95, 26, 11, 55, 95, 26, 11 }, 
				{ 54, 58, 26, 11, 81, 58, 26, 11 },
				{ 0, 70, 26, 11, 27, 70, 26, 11 }, 
				{ 80, 34, 13, 11, 94, 34, 13, 11 },
				{ 105, 17, 13, 11, 106, 46, 13, 11 },
				{ 0, 58, 26, 11, 27, 58, 26, 11 },
				{ 0, 82, 52, 11, 55, 82, 52, 11 }, 
				{ 0, 108, 62, 11 },
				{ 0, 121, 51, 11 },
				{ 0, 134, 51, 11 },
				{ 0, 147, 51, 11 } 
        };

        iconRects = new int[][]{
                { 0, 17, 95, 16 },
				{ 0, 0, 119, 16 }, 
				{ 96, 17, 8, 16 } 
        };

        mainMenuItemCount = 6;
        subMenuCount = TAB_COUNT_SECOND;
		leftCursor = -1;
		rightCursor = -1;
		scoreThresholds = new int[]{ 4000, 3800, 3700, 3600, 3500,
				3300, 3200, 3100, 3000, 2850, 2700, 2500, 2300, 2100, 1900,
				1500, 1200, 950, 0 };
		rankNames = new String[]{ "元帅", "大将",
				"上将", "中将", "少将", "大校", "上校", "中校", "少校", "大尉",
				"上尉", "中尉", "少尉", "士官", "军士长", "上士", "中士", "下士",
				"列兵" };
		fadeAlpha = 255;
		fadeStep = 30;
        gameCore = new PuzzleGame();
		// The width of one wide glyph is the unit used for wrapping help text and placing the SMS
		// soft-key labels.
		fontHeight = font.getHeight();
		fontWidth = font.stringWidth("我");
		System.out.println("fontH = " + fontHeight);
		System.out.println("fontW = " + fontWidth);
        loadBars();
        loadLogoImages();
        loadMenuStrings();
        loadStrings();
		titleBitmaps = DrawUtil.createGradient(240, 40, 0, 0);
		headerBitmaps = DrawUtil.createGradient(240, 40, 0, 1);
		// The "other" record holds, in order: sound flag, effects flag, six level scores and
		// maxLevel; handlePaymentResult writes the same layout. A null record keeps the defaults
		// set in the static block.
		byte[] otherBytes = DrawUtil.readRecord("other");
		byte[] gameBytes = DrawUtil.readRecord("game");
		if (otherBytes != null) {
            DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(otherBytes));
			// If reading stops part way, fields read before the failure keep their stored values
			// and the rest keep their defaults.
			try {
				soundOn = dis.readBoolean();
				effectsOn = dis.readBoolean();
				for (int i = 0; i < levelScores.length; ++i) {
					levelScores[i] = dis.readInt();
				}
				maxLevel = dis.readInt();
				System.out.println("maxLevel = " + maxLevel);
				dis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Only the existence of the "game" record is checked here; it makes initMainMenuIndex
		// start the cursor on item 1 instead of item 0.
		if (gameBytes != null) {
			hasSavedData = true;
		}
		// The flag is cleared just before the test, so the constructor always goes on to the logo
		// sequence.
		MyMIDlet.initialized = false;
		if (MyMIDlet.initialized) {
			clearImages();
			screenState = SCREEN_MENU_LEVEL;
		} else {
			screenState = SCREEN_LOGO_ONE;
		}
        initMainMenuIndex();
    }

	private void paintWhiteBackground(Graphics g) {
		g.setColor(16777215);
		g.fillRect(0, 0, 240, 320);
	}

	/**
	 * Returns the rank of the first threshold not above totalScore. Example: 3650 fails 4000, 3800
	 * and 3700 and passes 3600 at index 3, so rankNames[3] is returned. Only a negative total
	 * returns null.
	 */
	public String rankFor(int totalScore) {
		for (int i = 0; i < scoreThresholds.length; ++i) {
			if (totalScore >= scoreThresholds[i]) {
				return rankNames[i];
			}
		}
		return null;
	}

	public void onHide() {
		PuzzleGame.sndOtherMidi.stop();
		PuzzleGame.sndGameMidi.stop();
	}

	public static void loadBars() {
        logoBar = new ResourceBar("/res/logo.bar");
        menuBar = new ResourceBar("/res/menu.bar");
        gameBar = new ResourceBar("/res/game.bar");
        actionBar = new ResourceBar("/res/action.bar");
	}

	/**
	 * Loads an action image only when its slot is empty, so repeated calls reuse the cached image
	 * until clearImages runs.
	 */
	public static void ensureImage(int index) {
		if (loadedImages[index] == null) {
			loadedImages[index] = actionBar.loadImage(index);
		}
	}

	/**
	 * Needs gameBar and actionBar to be open already; the loadedImages cache starts with every
	 * slot empty.
	 */
	public static void loadStrings() {
        gameStrings = gameBar.readAllStrings();
        uiSprites = gameBar.loadImages();
		loadedImages = new Image[actionBar.getBlobCount()];
	}

	public static void loadLogoImages() {
        logoImages = logoBar.loadImages();
	}

    /**
     * Body strings sit at the odd indexes 1, 3, 5 and 7. Each is wrapped to 220 / fontWidth
     * characters per line, so a 12-pixel glyph gives 18 characters per line across the 220 pixels
     * left by the 10-pixel margins.
     */
    public static void loadMenuStrings() {
        menuStrings = menuBar.readAllStrings();
        menuImages = menuBar.loadImages();
		System.out.println("(NCanvas.WIDTH-20)/fontW = " + (220 / fontWidth));
		textLines[0] = DrawUtil.wrapText(menuStrings[1], 220 / fontWidth);
		textLines[1] = DrawUtil.wrapText(menuStrings[3], 220 / fontWidth);
		textLines[2] = DrawUtil.wrapText(menuStrings[5], 220 / fontWidth);
		textLines[3] = DrawUtil.wrapText(menuStrings[7], 220 / fontWidth);
    }

	/**
	 * For the level purchase (smsIndex 2) the game is torn down and the main menu shown. For a
	 * skill purchase the player goes back to SCREEN_SKILLS with the game kept loaded and its music
	 * restarted if sound is on.
	 */
	public void resetToMenu() {
        if (smsIndex == 2) {
			gameCore.releaseImages();
            gameCore.unloadLevel();
            initMainMenuIndex();
            screenState = SCREEN_MENU_LEVEL;
        } else {
			if (soundOn) {
                PuzzleGame.sndGameMidi.play();
			}
            screenState = SCREEN_SKILLS;
        }
    }

	/**
	 * The bottom bar always comes after the screen body because it overwrites the last 16 rows.
	 * The cursors are set first so it draws the soft keys that match this screen.
	 */
	public void paint(Graphics g) {
		g.setFont(font);
		switch (screenState) {
            case SCREEN_LOGO_ONE :
				g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(logoImages[0], 120, 160,
                        Graphics.HCENTER | Graphics.VCENTER);
                break;
            case SCREEN_LOGO_TWO :
				g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(logoImages[1], 120, 160,
                        Graphics.HCENTER | Graphics.VCENTER);
                break;
            case SCREEN_LOADING :
				g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(logoImages[2], 120, 160,
                        Graphics.HCENTER | Graphics.VCENTER);
                // animFrame runs 0..8 and each source frame lasts three updates: 0-2 take x 0, 3-5
                // take x 125 and 6-8 take x 250 of the 125-pixel-wide strip.
                DrawUtil.drawImageClipped(g, logoImages[3], animFrame / 3 * 125, 0, 125, 130, 24, 19);
                break;
            case SCREEN_MENU_LEVEL :
				leftCursor = 0;
				rightCursor = 5;
				paintChoiceList(g);
				paintBottomBar(g);
				break;
			case SCREEN_OPTIONS:
				leftCursor = -1;
				rightCursor = 2;
				paintOptionsPanel(g);
				paintBottomBar(g);
				break;
			case SCREEN_HELP_MENU:
				leftCursor = 0;
				rightCursor = 2;
				paintSimpleMenu(g);
				paintBottomBar(g);
				break;
			case SCREEN_FADE_OUT_TWO:
				leftCursor = -1;
				rightCursor = 2;
				paintScrollTextPlain(g);
				paintBottomBar(g);
				break;
            case SCREEN_CHOICE_ONE :
				leftCursor = -1;
                rightCursor = 2;
                paintMainMenuItems(g);
                paintBottomBar(g);
                break;
            case SCREEN_PAUSE_ONE :
				leftCursor = -1;
				rightCursor = 2;
				paintScrollText(g);
				paintBottomBar(g);
				break;
			case SCREEN_FADE_OUT_ONE:
				leftCursor = -1;
				rightCursor = 2;
				paintScrollTextPlain(g);
				paintBottomBar(g);
				break;
            case SCREEN_CHOICE_TWO :
				leftCursor = -1;
                rightCursor = 2;
                paintMainMenuItems(g);
                paintBottomBar(g);
                break;
			case SCREEN_PAUSE_TWO:
				leftCursor = -1;
				rightCursor = 2;
				paintScrollText(g);
				paintBottomBar(g);
				break;
			case SCREEN_FADE_OUT_THREE:
				leftCursor = -1;
				rightCursor = 2;
				paintScrollTextPlain(g);
				paintBottomBar(g);
				break;
			case SCREEN_CHOICE_THREE:
				leftCursor = -1;
				rightCursor = 2;
				paintMainMenuItems(g);
				paintBottomBar(g);
				break;
			case SCREEN_PAUSE_THREE:
				leftCursor = -1;
				rightCursor = 2;
				paintScrollText(g);
				paintBottomBar(g);
				break;
			case SCREEN_FADE_OUT_FOUR:
				leftCursor = -1;
				rightCursor = 2;
				paintScrollTextPlain(g);
				paintBottomBar(g);
				break;
			case SCREEN_CHOICE_FOUR:
				leftCursor = -1;
				rightCursor = 2;
				paintMainMenuItems(g);
				paintBottomBar(g);
				break;
			case SCREEN_PAUSE_FOUR:
				leftCursor = -1;
				rightCursor = 2;
				paintScrollText(g);
				paintBottomBar(g);
				break;
            case SCREEN_ABOUT :
				leftCursor = -1;
                rightCursor = 2;
                paintAbout(g);
                paintBottomBar(g);
                break;
            case SCREEN_GAME :
                // In game, the soft-key labels come from the game core, which picks them for its
                // own state.
                gameCore.paint(g);
                leftCursor = gameCore.leftKeyLabel;
                rightCursor = gameCore.rightKeyLabel;
                paintBottomBar(g);
                break;
            case SCREEN_EXIT_CONFIRM:
				leftCursor = 0;
                rightCursor = 1;
                paintQuitConfirm(g);
                paintBottomBar(g);
                break;
            case SCREEN_SCORE_BOARD:
				leftCursor = -1;
                rightCursor = 2;
                paintScoreBoard(g);
                paintBottomBar(g);
                break;
			case SCREEN_LEVEL_SELECT:
				leftCursor = 0;
				rightCursor = 2;
				paintContinueMenu(g);
				paintBottomBar(g);
				break;
            case SCREEN_SKILLS:
				leftCursor = 0;
				rightCursor = 2;
				paintSkillHelp(g);
				paintBottomBar(g);
				break;
            case SCREEN_SMS_CONFIRM :
				paintWhiteBackground(g);
                g.setColor(0, 0, 255);
                // Draws the text last given to DrawUtil.setTextList, with the box and scroll
                // position kept inside DrawUtil.
                DrawUtil.drawTextList(g, fontHeight, 45, 70, 150, 180, true);
				g.drawString("确定", 0, 320 - (fontHeight + 3), 0);
				g.drawString("取消", 240 - fontWidth * 2,
						320 - (fontHeight + 3), 0);
				break;
            case SCREEN_SMS_WAITING :
				paintWhiteBackground(g);
				g.setColor(0, 0, 255);
				// Centres the label on an assumed width of eight wide glyphs.
				g.drawString("请稍候...", (240 - fontWidth * 8) / 2, 160, 0);
				break;
            case SCREEN_SMS_FAILED :
				paintWhiteBackground(g);
				g.setColor(0, 0, 255);
				DrawUtil.drawTextList(g, fontHeight, 45, 70, 150, 180, true);
				g.drawString("更多", 0, 320 - (fontHeight + 3), 0);
				g.drawString("返回", 240 - fontWidth * 2,
						320 - (fontHeight + 3), 0);
				break;
			case SCREEN_SMS_FAILED_BACK :
				paintWhiteBackground(g);
				g.setColor(0, 0, 255);
				DrawUtil.drawTextList(g, fontHeight, 45, 70, 150, 180, true);
				g.drawString("返回", 240 - fontWidth * 2,
						320 - (fontHeight + 3), 0);
				break;
			default:
				break;
        }
        // Drawn after every screen, so the one-pixel frame around the 240x320 canvas is always on
        // top.
        g.setColor(0xFF0000);
        g.drawRect(0, 0, 239, 319);
    }

	/**
	 * Header image at the top, then the rest of the screen filled with colour 12592, which the
	 * fades below also blend toward.
	 */
	private void paintBackground(Graphics g) {
        g.drawImage(menuImages[0], 0, 0, 0);
		g.setColor(12592);
        g.fillRect(0, menuImages[0].getHeight(), 240, 320
                - menuImages[0].getHeight());
    }

    private void paintContinueMenu(Graphics g) {
        paintBackground(g);
        DrawUtil.drawImageClipped(g, menuImages[1], buttonRects[1][0],
					buttonRects[1][1], buttonRects[1][2], buttonRects[1][3],
					(240 - buttonRects[1][2]) / 2, 10);
		// levelIndex is zero-based and shown one-based.
		String text = "选择关卡:第 " + (levelIndex + 1) + " 关";
		// selectedTab 0 highlights "continue" and 1 highlights the level line; the two draws only
		// swap the highlight and plain colours.
		if (selectedTab == 0) {
            DrawUtil.drawOutlinedString(g, "继续游戏",
					(240 - font.stringWidth("继续游戏")) / 2,
					160, 0x630000, 0xFF3C00);
            DrawUtil.drawOutlinedString(g, text, (240 - font.stringWidth(text)) / 2,
					195, 0, 0xFFFFFF);
        } else {
            DrawUtil.drawOutlinedString(g, "继续游戏",
					(240 - font.stringWidth("继续游戏")) / 2,
					160, 0, 0xFFFFFF);
            DrawUtil.drawOutlinedString(g, text, (240 - font.stringWidth(text)) / 2,
					195, 0x630000, 0xFF3C00);
        }
    }

	private void paintQuitConfirm(Graphics g) {
        paintBackground(g);
		String str = "是否退出游戏？";
		g.setColor(255, 255, 255);
		g.drawString(str, (240 - font.stringWidth(str)) / 2, 200, 0);
	}

	/**
	 * Text is blended toward the background colour by fadeAlpha, so the SCREEN_CHOICE_ states fade
	 * this menu in as fadeAlpha climbs to 255. Unselected items are drawn first and the selected
	 * one last.
	 */
	private void paintMainMenuItems(Graphics g) {
        paintBackground(g);
        DrawUtil.drawImageClipped(g, menuImages[1], buttonRects[4][0], buttonRects[4][1],
					buttonRects[4][2], buttonRects[4][3], (240 - buttonRects[4][2]) / 2, 10);
		int labelX = (240 - font.stringWidth(menuStrings[0])) / 2;
		// Centres four rows in a 121-pixel band starting at y 120. Example: with a 16-pixel font,
		// 121 - 64 - 30 = 27, halved to 13, gives y 133, and rows are 26 pixels apart.
		int labelY = 120 + (121 - font.getHeight() * 4 - 30) / 2;
		for (int i = 0; i < menuItemCount; ++i) {
			if (menuIndex != i) {
                DrawUtil.drawOutlinedString(g, menuStrings[i * 2], labelX, labelY + i
							* (10 + font.getHeight()), DrawUtil.blendColors(0, 12592, fadeAlpha),
						DrawUtil.blendColors(0xFFFFFF, 12592, fadeAlpha));
			}
		}
        DrawUtil.drawOutlinedString(g, menuStrings[menuIndex * 2], labelX, labelY + menuIndex
						* (10 + font.getHeight()), DrawUtil.blendColors(0x630000, 12592, fadeAlpha),
					DrawUtil.blendColors(0xFF3C00, 12592, fadeAlpha));
	}

	/**
	 * Drawn during the SCREEN_PAUSE_ states. Its blend factor is 255 - fadeAlpha, the mirror of
	 * paintMainMenuItems, so text and menu move opposite ways through the same fade.
	 */
	private void paintScrollText(Graphics g) {
        paintBackground(g);
        DrawUtil.drawImageClipped(g, menuImages[1], buttonRects[10 + menuIndex][0],
					buttonRects[10 + menuIndex][1], buttonRects[10 + menuIndex][2],
					buttonRects[10 + menuIndex][3], (240 - buttonRects[10 + menuIndex][2]) / 2, 10);
		// Stops at visibleRows or at the last wrapped line, whichever comes first.
		for (int i = 0; i < visibleRows && scrollOffset + i < textLines[menuIndex].length; ++i) {
            DrawUtil.drawOutlinedString(g, textLines[menuIndex][scrollOffset + i], 10,
						120 + i * font.getHeight(), DrawUtil.blendColors(0, 12592, 255 - fadeAlpha),
					DrawUtil.blendColors(0xFFFFFF, 12592, 255 - fadeAlpha));
		}
	}

	private void paintScoreBoard(Graphics g) {
        paintBackground(g);
        DrawUtil.drawImageClipped(g, menuImages[1], buttonRects[2][0], buttonRects[2][1],
					buttonRects[2][2], buttonRects[2][3], (240 - buttonRects[2][2]) / 2, 10);
		// Slot 0 is the total and rank line and slots 1..6 are the six level lines, which fits the
		// six entries of levelScores.
		String[] lines = new String[7];
		int totalScore = 0;
		for (int i = 0; i < levelScores.length; ++i) {
			totalScore += levelScores[i];
			lines[i + 1] = "第" + (i + 1) + "关最高分:" + levelScores[i];
		}
		lines[0] = "总得分:" + totalScore + "  军衔:" + rankFor(totalScore);
		int x = 35;
		int y = 110;
		g.setColor(0xFFFFFF);
		g.drawString(lines[0], x, y, 0);
		// three score lines per page, toggleIndex selects the page
		for (int i = 0; i < 3; ++i) {
			y += fontHeight + 3;
			g.drawString(lines[1 + i + toggleIndex * 3], x, y, 0);
		}
	}

	/**
	 * A black 16-pixel strip at y 304 with a centred image, then the left and right soft-key
	 * labels cut from uiSprites[5] as rows of height softKeyHeight.
	 */
	private void paintBottomBar(Graphics g) {
        g.setColor(0);
		g.fillRect(0, 304, 240, 16);
        g.drawImage(menuImages[2], (240 - menuImages[2].getWidth()) / 2, 304
                + (16 - menuImages[2].getHeight()) / 2, 0);
		if (leftCursor != -1) {
            DrawUtil.drawImageClipped(g, uiSprites[5], 0, PuzzleGame.softKeyHeight * leftCursor,
					PuzzleGame.softKeyWidth, PuzzleGame.softKeyHeight,
					0, 306);
        }
		if (rightCursor != -1) {
            DrawUtil.drawImageClipped(g, uiSprites[5], 0, PuzzleGame.softKeyHeight * rightCursor,
					PuzzleGame.softKeyWidth, PuzzleGame.softKeyHeight,
					240 - PuzzleGame.softKeyWidth, 306);
		}
	}

	private void paintAbout(Graphics g) {
        paintBackground(g);
        DrawUtil.drawImageClipped(g, menuImages[1], buttonRects[5][0], buttonRects[5][1],
					buttonRects[5][2], buttonRects[5][3], (240 - buttonRects[5][2]) / 2, 10);
        // Centred in the 212-pixel band between y 92 and the bottom bar.
        g.drawImage(menuImages[3], (240 - menuImages[3].getWidth()) / 2, 92
                + (212 - menuImages[3].getHeight()) / 2, 0);
    }

	/**
	 * Same layout as paintMainMenuItems but in fixed colours, so the help menu shows at full
	 * weight once the fade is over.
	 */
	private void paintSimpleMenu(Graphics g) {
        paintBackground(g);
        DrawUtil.drawImageClipped(g, menuImages[1], buttonRects[4][0], buttonRects[4][1],
					buttonRects[4][2], buttonRects[4][3], (240 - buttonRects[4][2]) / 2, 10);
		int labelX = (240 - font.stringWidth(menuStrings[0])) / 2;
		int labelY = 120 + (121 - font.getHeight() * 4 - 30) / 2;
		for (int i = 0; i < menuItemCount; ++i) {
			if (menuIndex != i) {
                DrawUtil.drawOutlinedString(g, menuStrings[i * 2], labelX, labelY + i
							* (10 + font.getHeight()), 0, 0xFFFFFF);
			}
		}
        DrawUtil.drawOutlinedString(g, menuStrings[menuIndex * 2], labelX, labelY + menuIndex
						* (10 + font.getHeight()), 0x630000, 0xFF3C00);
	}

	/**
	 * Same text as paintScrollText in fixed colours; shown while the player reads and scrolls.
	 */
	private void paintScrollTextPlain(Graphics g) {
        paintBackground(g);
        DrawUtil.drawImageClipped(g, menuImages[1], buttonRects[10 + menuIndex][0],
					buttonRects[10 + menuIndex][1], buttonRects[10 + menuIndex][2],
					buttonRects[10 + menuIndex][3], (240 - buttonRects[10 + menuIndex][2]) / 2, 10);
		for (int i = 0; i < visibleRows && scrollOffset + i < textLines[menuIndex].length; ++i) {
            DrawUtil.drawOutlinedString(g, textLines[menuIndex][scrollOffset + i], 10,
						120 + i * font.getHeight(), 0, 0xFFFFFF);
		}
		// Restores a full-screen clip so later drawing, such as the bottom bar, is not held to a
		// clip left by the calls above.
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Six rows 30 pixels apart from y 111. Plain rows use iconRects[0] and the plain half of
	 * buttonRects; the selected row is drawn last with the highlight strip, the marker and the
	 * highlighted label shifted right to x 20.
	 */
	private void paintChoiceList(Graphics g) {
        paintBackground(g);
		for (int i = 0; i < mainMenuItemCount; ++i) {
			if (i != mainMenuIndex) {
                DrawUtil.drawImageClipped(g, menuImages[1], iconRects[0][0], iconRects[0][1],
							iconRects[0][2], iconRects[0][3], 0, 111 + i * 30);
                DrawUtil.drawImageClipped(g, menuImages[1], buttonRects[i][0], buttonRects[i][1],
							buttonRects[i][2], buttonRects[i][3], 2, 114 + i * 30);
			}
		}
        DrawUtil.drawImageClipped(g, menuImages[1], iconRects[1][0], iconRects[1][1],
					iconRects[1][2], iconRects[1][3], 0, 111 + mainMenuIndex * 30);
        DrawUtil.drawImageClipped(g, menuImages[1], iconRects[2][0], iconRects[2][1],
					iconRects[2][2], iconRects[2][3], 6, 111 + mainMenuIndex * 30);
        DrawUtil.drawImageClipped(g, menuImages[1], buttonRects[mainMenuIndex][4],
				buttonRects[mainMenuIndex][5], buttonRects[mainMenuIndex][6],
				buttonRects[mainMenuIndex][7], 20, 114 + mainMenuIndex * 30);
	}

	/**
	 * Two rows at y 128 and 173 for sound and effects. The highlighted row gets the highlight
	 * strip and marker and moves its label and on/off image right by 18 pixels (20 and 84 against
	 * 2 and 66).
	 */
	private void paintOptionsPanel(Graphics g) {
        paintBackground(g);
        DrawUtil.drawImageClipped(g, menuImages[1], buttonRects[3][0], buttonRects[3][1],
					buttonRects[3][2], buttonRects[3][3], (240 - buttonRects[3][2]) / 2, 10);
		if (subMenuIndex == 0) {
            DrawUtil.drawImageClipped(g, menuImages[1], iconRects[1][0], iconRects[1][1],
						iconRects[1][2], iconRects[1][3], 0, 128);
            DrawUtil.drawImageClipped(g, menuImages[1], iconRects[2][0], iconRects[2][1],
						iconRects[2][2], iconRects[2][3], 6, 128);
            DrawUtil.drawImageClipped(g, menuImages[1], buttonRects[8][0], buttonRects[8][1],
						buttonRects[8][2], buttonRects[8][3], 20, 130);
			int index = soundOn ? 6 : 7;
            DrawUtil.drawImageClipped(g, menuImages[1], buttonRects[index][0], buttonRects[index][1],
						buttonRects[index][2], buttonRects[index][3], 84, 130);
            DrawUtil.drawImageClipped(g, menuImages[1], iconRects[0][0], iconRects[0][1],
						iconRects[0][2], iconRects[0][3], 0, 173);
            DrawUtil.drawImageClipped(g, menuImages[1], buttonRects[9][0], buttonRects[9][1],
						buttonRects[9][2], buttonRects[9][3], 2, 175);
			index = effectsOn ? 6 : 7;
            DrawUtil.drawImageClipped(g, menuImages[1], buttonRects[index][0], buttonRects[index][1],
						buttonRects[index][2], buttonRects[index][3], 66, 175);
        } else {
            DrawUtil.drawImageClipped(g, menuImages[1], iconRects[0][0], iconRects[0][1],
						iconRects[0][2], iconRects[0][3], 0, 128);
            DrawUtil.drawImageClipped(g, menuImages[1], buttonRects[8][0], buttonRects[8][1],
						buttonRects[8][2], buttonRects[8][3], 2, 130);
			int index = soundOn ? 6 : 7;
            DrawUtil.drawImageClipped(g, menuImages[1], buttonRects[index][0], buttonRects[index][1],
						buttonRects[index][2], buttonRects[index][3], 66, 130);
            DrawUtil.drawImageClipped(g, menuImages[1], iconRects[1][0], iconRects[1][1],
						iconRects[1][2], iconRects[1][3], 0, 173);
            DrawUtil.drawImageClipped(g, menuImages[1], iconRects[2][0], iconRects[2][1],
						iconRects[2][2], iconRects[2][3], 6, 173);
            DrawUtil.drawImageClipped(g, menuImages[1], buttonRects[9][0], buttonRects[9][1],
						buttonRects[9][2], buttonRects[9][3], 20, 175);
			index = effectsOn ? 6 : 7;
            DrawUtil.drawImageClipped(g, menuImages[1], buttonRects[index][0], buttonRects[index][1],
						buttonRects[index][2], buttonRects[index][3], 84, 175);
        }
    }

    /**
     * The marker sits at 150 + smsIndex * 50, lining up with the first text at y 150 for smsIndex
     * 0 and the second at y 200 for smsIndex 1.
     */
    private void paintSkillHelp(Graphics g) {
        paintBackground(g);
        String defense = "防御无敌";
        String attack = "攻击无敌";
        g.setColor(255, 255, 255);
        g.drawString(defense, 100, 150, 0);
        g.drawString(attack, 100, 200, 0);
        DrawUtil.drawImageClipped(g, menuImages[1], iconRects[2][0], iconRects[2][1],
                iconRects[2][2], iconRects[2][3], 50, 150 + smsIndex * 50);
    }

    /**
     * Runs on the thread started from SCREEN_SMS_CONFIRM, so it may block on sending while the UI
     * thread keeps showing SCREEN_SMS_WAITING. The screenState it sets is picked up by the next
     * update and paint.
     */
    public void handlePaymentResult() {
        System.out.println("start send sms");
        byte result;
        // 调用计费接口发送相应计费指令
        if (smsIndex == 1) {
            // 攻击无敌 
            result = smsPayment.sendToLongCode((byte) 11);
        } else if (smsIndex == 0) {
            //防御无敌 
            result = smsPayment.sendToShortCode((byte) 11);
        } else {// 游戏继续
            result = smsPayment.sendToLongCode((byte) 10);
        }
        // 根据不同结果返回值类型判断，做下一步动作
        if (0 == result) {
            System.out.println("SMS pay SUCCESS!");
            if (smsIndex == 1) { // 攻击无敌 
                // On success, smsIndex 1 copies levelTurn into attackSkillTurn and smsIndex 0 copies
                // it into defenseSkillTurn. resetToMenu then returns to SCREEN_SKILLS, because
                // smsIndex is not 2 in either case.
                gameCore.attackSkillTurn = gameCore.levelTurn;
                resetToMenu();
            } else if (smsIndex == 0) { //防御无敌 
                gameCore.defenseSkillTurn = gameCore.levelTurn;
                resetToMenu();
            } else {// 游戏继续
                try {
                    // Unlocks one more level and saves at once in the layout the constructor
                    // reads. If writing throws, the error is ignored and the level still reloads
                    // with the raised maxLevel held in memory.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    maxLevel++;
                    dos.writeBoolean(soundOn);//声音播放控制
                    dos.writeBoolean(effectsOn);//音效播放控制
                    for (int i = 0; i < levelScores.length; i++)//每关最高成绩
                        dos.writeInt(levelScores[i]);
                    dos.writeInt(maxLevel);//关卡控制
                    DrawUtil.writeRecord(baos.toByteArray(), "other");
                    dos.close();
                } catch (Exception e) {
                }
                gameCore.reloadLevel();
                screenState = SCREEN_GAME;//转游戏
            }
            smsPayment = null;
            System.out.println("SMS pay SUCCESS go back to game");
            // 发送成功动作完成

        } else if (1 == result) {// 用户取消
            // 按普通取消处理
            System.out.println("send but user cancal");

            smsPayment = null;

            resetToMenu();
        } else {
            // 发送失败
            smsPayment = null;

    		// The text is given to DrawUtil before screenState changes, so SCREEN_SMS_FAILED has
    		// something to draw on its first paint.
    		DrawUtil.setTextList(fontWidth, fontHeight, 150, 180,

"发送失败，原因可能如下:"

+ "用户取消操作、"

+ "并非中国移动用户、"

+ "电话卡已经过期、"

+ "余额不足等",true);
    		screenState = SCREEN_SMS_FAILED;
            System.out.println("go to send fail");
        }
    }

	/**
	 * Drops every cached action image so ensureImage has to reload it, then asks the VM to collect
	 * the freed memory.
	 */
	public static void clearImages() {
		for (int i = 0; i < loadedImages.length; ++i) {
			loadedImages[i] = null;
		}
		System.gc();
	}

	/**
	 * Called once the loading screen ends, as the logo images are not drawn after that.
	 */
	public static void clearLogoImages() {
        for (int i = 0; i < logoImages.length; ++i) {
            logoImages[i] = null;
        }
        System.gc();
    }

    /**
     * With saved data the cursor starts on item 1, which opens level selection, otherwise on item
     * 0, which starts level 0.
     */
    public static void initMainMenuIndex() {
        if (hasSavedData) {
            mainMenuIndex = TAB_INDEX_ONE;
        } else {
            mainMenuIndex = TAB_INDEX_ZERO;
        }
    }

    /**
     * Game music restarts on show only while in a game whose core state is outside the listed
     * states and only when sound is on.
     */
    public void onShow() {
        int gameState = gameCore.getScreenState();
        if ((screenState == SCREEN_GAME) && (gameState != 0) && (gameState != 1) && (gameState != 12) && (gameState != 13) && (gameState != 14) && (gameState != 24) && (gameState != 25) && (gameState != 26) && soundOn) {
            PuzzleGame.sndGameMidi.play();
        }
    }

	/**
	 * Called once per frame. Key handling runs inside the state's handler, so a key acts only on
	 * the screen current in this frame.
	 */
	public void onUpdate() {
		switch (screenState) {
            case SCREEN_LOGO_ONE :
				++frameCounter;
				// Each logo stays for fadeFrames updates (30), and frameCounter is reset so the
				// next timed screen starts from zero.
				if (frameCounter >= fadeFrames) {
					frameCounter = 0;
                    screenState = SCREEN_LOGO_TWO;
				}
				break;
            case SCREEN_LOGO_TWO :
				++frameCounter;
				if (frameCounter >= fadeFrames) {
					frameCounter = 0;
                    screenState = SCREEN_LOADING;
				}
				break;
            case SCREEN_LOADING :
				animFrame = (animFrame + 1) % 9;
				++frameCounter;
				// After loadFrames updates (60) the logo images are released and the main menu
				// shown.
				if (frameCounter >= loadFrames) {
					frameCounter = 0;
					clearLogoImages();
                    screenState = SCREEN_MENU_LEVEL;
                }
                break;
            case SCREEN_MENU_LEVEL :
				handleMainMenuKey();
				break;
			case SCREEN_OPTIONS:
				handleOptionsKey();
				break;
			case SCREEN_HELP_MENU:
				moveMenuSelection();
				break;
			case SCREEN_FADE_OUT_TWO:
				scrollText();
				break;
            case SCREEN_CHOICE_ONE :
				// Fade-in after reading help text: with fadeStep 30 this takes nine updates from 0
				// to 255 (the last step clamped from 270), then the help menu takes over.
				if (fadeAlpha < 255) {
					fadeAlpha += fadeStep;
					if (fadeAlpha > 255) {
						fadeAlpha = 255;
					}
				} else {
                    screenState = SCREEN_HELP_MENU;
				}
				break;
			case SCREEN_PAUSE_ONE:
				// Fade-out before the text: from 255 it goes 225, 195 ... 15 and is clamped from
				// -15 to 0 on the ninth update; on the tenth the text screen takes over.
				if (fadeAlpha > 0) {
					fadeAlpha -= fadeStep;
					if (fadeAlpha < 0) {
						fadeAlpha = 0;
					}
				} else {
					// Topic 0 passes through SCREEN_PAUSE_ONE to SCREEN_FADE_OUT_TWO;
					// moveMenuSelection and scrollText hold the matching pairs for every topic.
					screenState = SCREEN_FADE_OUT_TWO;
				}
				break;
			case SCREEN_FADE_OUT_ONE:
				scrollText();
				break;
            case SCREEN_CHOICE_TWO :
				if (fadeAlpha < 255) {
					fadeAlpha += fadeStep;
					if (fadeAlpha > 255) {
						fadeAlpha = 255;
					}
				} else {
                    screenState = SCREEN_HELP_MENU;
				}
				break;
			case SCREEN_PAUSE_TWO:
				if (fadeAlpha > 0) {
					fadeAlpha -= fadeStep;
					if (fadeAlpha < 0) {
						fadeAlpha = 0;
					}
				} else {
					screenState = SCREEN_FADE_OUT_ONE;
				}
				break;
			case SCREEN_FADE_OUT_THREE:
				scrollText();
				break;
			case SCREEN_CHOICE_THREE:
				if (fadeAlpha < 255) {
					fadeAlpha += fadeStep;
					if (fadeAlpha > 255) {
						fadeAlpha = 255;
					}
				} else {
                    screenState = SCREEN_HELP_MENU;
				}
				break;
			case SCREEN_PAUSE_THREE:
				if (fadeAlpha > 0) {
					fadeAlpha -= fadeStep;
					if (fadeAlpha < 0) {
						fadeAlpha = 0;
					}
				} else {
					screenState = SCREEN_FADE_OUT_THREE;
				}
				break;
			case SCREEN_FADE_OUT_FOUR:
				scrollText();
				break;
			case SCREEN_CHOICE_FOUR:
				if (fadeAlpha < 255) {
					fadeAlpha += fadeStep;
					if (fadeAlpha > 255) {
						fadeAlpha = 255;
					}
				} else {
                    screenState = SCREEN_HELP_MENU;
				}
				break;
			case SCREEN_PAUSE_FOUR:
				if (fadeAlpha > 0) {
					fadeAlpha -= fadeStep;
					if (fadeAlpha < 0) {
						fadeAlpha = 0;
					}
				} else {
					screenState = SCREEN_FADE_OUT_FOUR;
				}
				break;
            case SCREEN_ABOUT :
				handleBackKey();
                break;
            case SCREEN_EXIT:
				GameCanvasBase.running = false;
                break;
            case SCREEN_GAME :
                gameCore.updateFrame();
                break;
            case SCREEN_EXIT_CONFIRM:
				handleExitConfirm();
				break;
            case SCREEN_SCORE_BOARD:
				handleSoundToggle();
				break;
			case SCREEN_LEVEL_SELECT:
				confirmSelection();
				break;
            case SCREEN_SKILLS:
				// The same three bits confirm on every menu here; confirming moves to the
				// one-frame prompt state with the current smsIndex.
				if ((GameCanvasBase.pressedKeys & 16384) == 16384 || (GameCanvasBase.pressedKeys & 262144) == 262144 || (GameCanvasBase.pressedKeys & 32) == 32 ) {
					System.out.println("go to sms and smsIndex = " + smsIndex);
					screenState = SCREEN_SMS_PROMPT;
					if (soundOn) {
                        PuzzleGame.sndGameMidi.stop();
					}
				} else if ((GameCanvasBase.pressedKeys & 32768) == 32768) {
                    screenState = SCREEN_GAME;
				}
				else if((GameCanvasBase.pressedKeys&4)==4||(GameCanvasBase.pressedKeys&256)==256||(GameCanvasBase.pressedKeys&1024)==1024||(GameCanvasBase.pressedKeys&2048)==2048){
					// Flips between the two skills; coming in from 2 it lands on 0.
					smsIndex=(smsIndex==0?1:0);
				}
				break;
			case SCREEN_SMS_PROMPT:
                // A one-frame state: it builds the prompt for the pending purchase, hands it to
                // DrawUtil and moves straight on to SCREEN_SMS_CONFIRM.
                String text = null;
                if (smsIndex == 2) {
                    text = "想杀更多的鬼子吗？想指挥更精彩刺激的下一次战役吗？=云杉=将带您进入下一关！一起来吧！按[确定]继续！";
                } else if (smsIndex == 0) {
                    text = "防御无敌：在当前的战斗回合中，当敌人在行动中攻击你时，此技能可以让你的所有兵团免受伤害.按[确定]=云杉=免费送你此技能！";
                } else if (smsIndex == 1) {
                    text = "攻击无敌：在当前战斗回合中，当你在行动中使用所有未操作兵团攻击敌人时，将可以全歼敌兵团.按[确定]=云杉=免费送你此技能！";
                }
				DrawUtil.setTextList(fontWidth, fontHeight, 150, 180,
                        text, true);
				if (soundOn&&smsIndex!=2) {
                    PuzzleGame.sndGameMidi.stop();
                }

				screenState = SCREEN_SMS_CONFIRM;
                System.out.println("goto pre_send");

                break;
            case SCREEN_SMS_CONFIRM : {
				// The two scroll checks are separate ifs, so they are tested before, and
				// independently of, the confirm and back keys.
				if ((GameCanvasBase.pressedKeys & 1024) == 1024) {
					DrawUtil.scrollUp();
                }
				if ((GameCanvasBase.pressedKeys & 2048) == 2048) {
					DrawUtil.scrollDown();
                }
				if ((GameCanvasBase.pressedKeys & 16384) == 16384) {
					DrawUtil.resetText();
					// A fresh SmsPayment is made for each attempt; handlePaymentResult sets the
					// field back to null on every outcome.
					smsPayment = null;
					smsPayment = new SmsPayment();
					screenState = SCREEN_SMS_WAITING;
                    // payment runs off the UI thread
                    Thread s = new Thread() {
						public void run() {
                            handlePaymentResult();
						}
					};
					s.start();
				} else if ((GameCanvasBase.pressedKeys & 32768) == 32768) {
					DrawUtil.resetText();
                    resetToMenu();
                }
				break;
            }
            case SCREEN_SMS_FAILED :
				if ((GameCanvasBase.pressedKeys & 1024) == 1024) {
					DrawUtil.scrollUp();
                }
				if ((GameCanvasBase.pressedKeys & 2048) == 2048) {
					DrawUtil.scrollDown();
                }
				if ((GameCanvasBase.pressedKeys & 16384) == 16384) {
					System.out.println("when in sendfail I key soft1");
					// The "more" key swaps in the guide text and a screen whose only exit is back.
					DrawUtil.setTextList(fontWidth, fontHeight, 150, 180, SmsPayment.guideText, true);
					screenState = SCREEN_SMS_FAILED_BACK;
				} else if ((GameCanvasBase.pressedKeys & 32768) == 32768) {
					DrawUtil.resetText();
                    resetToMenu();
                }
				break;
			case SCREEN_SMS_FAILED_BACK :
				if ((GameCanvasBase.pressedKeys & 1024) == 1024) {
					DrawUtil.scrollUp();
                }
				if ((GameCanvasBase.pressedKeys & 2048) == 2048) {
					DrawUtil.scrollDown();
				}
				if ((GameCanvasBase.pressedKeys & 32768) == 32768) {
					DrawUtil.resetText();
                    resetToMenu();
				}
				break;
			default:
				break;
        }
	}

	/**
	 * Tab 0 resumes through startLevel and tab 1 loads the chosen levelIndex. Up and down move
	 * between tabs with wraparound, e.g. (0 - 1 + 2) % 2 = 1, and the level keys work only on tab
	 * 1.
	 */
	private void confirmSelection() {
		if ((GameCanvasBase.pressedKeys & 16384) == 16384
				|| (GameCanvasBase.pressedKeys & 262144) == 262144
				|| (GameCanvasBase.pressedKeys & 32) == 32) {
			if (selectedTab == 0) {
                gameCore.startLevel();
                screenState = SCREEN_GAME;
			} else {
				gameCore.loadLevel(levelIndex);
                screenState = SCREEN_GAME;
			}
		} else if ((GameCanvasBase.pressedKeys & 32768) == 32768) {
			screenState = SCREEN_MENU_LEVEL;
		} else if ((GameCanvasBase.pressedKeys & 1024) == 1024
				|| (GameCanvasBase.pressedKeys & 4) == 4) {
            selectedTab = (selectedTab - 1 + tabCount) % tabCount;
		} else if ((GameCanvasBase.pressedKeys & 2048) == 2048
				|| (GameCanvasBase.pressedKeys & 256) == 256) {
            selectedTab = (selectedTab + 1) % tabCount;
		} else if (((GameCanvasBase.pressedKeys & 4096) == 4096
				|| (GameCanvasBase.pressedKeys & 16) == 16) && selectedTab == 1) {
			if (levelIndex > 0) {
				--levelIndex;
			}
		} else if (((GameCanvasBase.pressedKeys & 8192) == 8192
				|| (GameCanvasBase.pressedKeys & 64) == 64) && selectedTab == 1 && levelIndex < maxLevel) {
			++levelIndex;
		}
	}

	/**
	 * Confirming stops the main loop through GameCanvasBase.running; back returns to the main
	 * menu.
	 */
	private void handleExitConfirm() {
		if ((GameCanvasBase.pressedKeys & 16384) == 16384
				|| (GameCanvasBase.pressedKeys & 262144) == 262144
				|| (GameCanvasBase.pressedKeys & 32) == 32) {
			GameCanvasBase.running = false;
		} else if ((GameCanvasBase.pressedKeys & 32768) == 32768) {
            screenState = SCREEN_MENU_LEVEL;
		}
	}

	/**
	 * Either direction flips the score board page, as there are only two.
	 */
	private void handleSoundToggle() {
		if ((GameCanvasBase.pressedKeys & 32768) == 32768) {
            screenState = SCREEN_MENU_LEVEL;
		} else if ((GameCanvasBase.pressedKeys & 1024) == 1024
				|| (GameCanvasBase.pressedKeys & 4) == 4) {
			toggleIndex = (toggleIndex == 0) ? 1 : 0;
		} else if ((GameCanvasBase.pressedKeys & 2048) == 2048
				|| (GameCanvasBase.pressedKeys & 256) == 256) {
			toggleIndex = (toggleIndex == 0) ? 1 : 0;
		}
	}

	private void handleBackKey() {
		if ((GameCanvasBase.pressedKeys & 32768) == 32768) {
            screenState = SCREEN_MENU_LEVEL;
		}
	}

	/**
	 * Confirming opens the fade-out for the chosen topic and sets scrollOffset to 0, so each topic
	 * opens at its first line.
	 */
	private void moveMenuSelection() {
		if ((GameCanvasBase.pressedKeys & 16384) == 16384
				|| (GameCanvasBase.pressedKeys & 262144) == 262144
				|| (GameCanvasBase.pressedKeys & 32) == 32) {
			switch (menuIndex) {
			case 0:
                screenState = SCREEN_PAUSE_ONE;
				break;
			case 1:
                screenState = SCREEN_PAUSE_TWO;
				break;
			case 2:
                screenState = SCREEN_PAUSE_THREE;
				break;
			case 3:
                screenState = SCREEN_PAUSE_FOUR;
				break;
			default:
				break;
			}
			scrollOffset = 0;
		} else if ((GameCanvasBase.pressedKeys & 32768) == 32768) {
			if (returnState == SCREEN_MENU_LEVEL) {
				screenState = SCREEN_MENU_LEVEL;
			} else {
				screenState = SCREEN_GAME;
			}
		} else if ((GameCanvasBase.pressedKeys & 1024) == 1024
				|| (GameCanvasBase.pressedKeys & 4) == 4) {
            menuIndex = (menuIndex - 1 + menuItemCount) % menuItemCount;
		} else if ((GameCanvasBase.pressedKeys & 2048) == 2048
				|| (GameCanvasBase.pressedKeys & 256) == 256) {
            // Adding menuItemCount keeps the sum positive; from 3 it gives (3 + 4 + 1) % 4 = 0,
            // wrapping to the top.
            menuIndex = (menuIndex + menuItemCount + 1) % menuItemCount;
		}
	}

	/**
	 * The back key leaves the text through the fade-in state that matches the topic; up and down
	 * move one line at a time.
	 */
	private void scrollText() {
		if ((GameCanvasBase.pressedKeys & 32768) == 32768) {
			switch (menuIndex) {
			case 0:
                screenState = SCREEN_CHOICE_ONE;
				break;
			case 1:
                screenState = SCREEN_CHOICE_TWO;
				break;
			case 2:
                screenState = SCREEN_CHOICE_THREE;
				break;
			case 3:
                screenState = SCREEN_CHOICE_FOUR;
				break;
			default:
				break;
			}
		} else if ((GameCanvasBase.pressedKeys & 1024) == 1024
				|| (GameCanvasBase.pressedKeys & 4) == 4) {
			if (scrollOffset > 0) {
				--scrollOffset;
			}
		} else if ((GameCanvasBase.pressedKeys & 2048) == 2048
				|| (GameCanvasBase.pressedKeys & 256) == 256) {
			// Stops once the last line is on screen: with 12 lines and 8 rows, scrollOffset goes
			// no higher than 4.
			if (scrollOffset + visibleRows < textLines[menuIndex].length) {
				++scrollOffset;
			}
		}
	}

    /**
     * Up and down wrap over six items, back opens the exit prompt, and confirming opens the screen
     * for the item, first setting the state that screen needs.
     */
    private void handleMainMenuKey() {
        if ((GameCanvasBase.pressedKeys & 1024) == 1024 ||
                (GameCanvasBase.pressedKeys & 4) == 4) {
            mainMenuIndex = (mainMenuIndex - 1 + mainMenuItemCount) % mainMenuItemCount;
        } else if ((GameCanvasBase.pressedKeys & 2048) == 2048 ||
                (GameCanvasBase.pressedKeys & 256) == 256) {
            mainMenuIndex = (mainMenuIndex + 1) % mainMenuItemCount;
        } else if ((GameCanvasBase.pressedKeys & 32768) == 32768) {
            screenState = SCREEN_EXIT_CONFIRM;
        } else if ((GameCanvasBase.pressedKeys & 262144) == 262144 || (GameCanvasBase.pressedKeys & 16384) == 16384 || (GameCanvasBase.pressedKeys & 32) == 32) {
            switch (mainMenuIndex) {
                case 0:
                    gameCore.loadLevel(0);
                    screenState = SCREEN_GAME;
                    break;
                case 1:
                    screenState = SCREEN_LEVEL_SELECT;
                    levelIndex = 0;
                    // A fresh visit always starts on "continue" at level 1.
                    selectedTab = 0;//tab=0和继续游戏/tab=1和选择游戏
                    break;
                case 2:
                    screenState = SCREEN_SCORE_BOARD;
                    break;
                case 3:
                    screenState = SCREEN_OPTIONS;
                    // Options and help opened from here come back here; any other returnState
                    // sends their back key to the game.
                    returnState = SCREEN_MENU_LEVEL;
                    subMenuIndex = 0;
                    break;
                case 4:
                    screenState = SCREEN_HELP_MENU;
                    menuIndex = 0;
                    returnState = SCREEN_MENU_LEVEL;
                    break;
                case 5:
                    screenState = SCREEN_ABOUT;
                    break;
                default:
                    break;
            }
        }
    }

	/**
	 * Back, up/down over the two rows with wraparound, and a toggle for the highlighted row. Only
	 * two of the three confirm bits used elsewhere are checked here.
	 */
	private void handleOptionsKey() {

		if ((GameCanvasBase.pressedKeys & 32768) == 32768) {

			if (returnState == SCREEN_MENU_LEVEL) {

				screenState = SCREEN_MENU_LEVEL;

			} else {

				screenState = SCREEN_GAME;

			}

		} else if ((GameCanvasBase.pressedKeys & 1024) == 1024 || (GameCanvasBase.pressedKeys & 4) == 4) {

            subMenuIndex = (subMenuIndex - 1 + subMenuCount) % subMenuCount;

		} else if ((GameCanvasBase.pressedKeys & 2048) == 2048 || (GameCanvasBase.pressedKeys & 256) == 256) {

            subMenuIndex = (subMenuIndex + 1 + subMenuCount) % subMenuCount;

		} else if ((GameCanvasBase.pressedKeys & 262144) == 262144 || (GameCanvasBase.pressedKeys & 32) == 32) {

			if (subMenuIndex == 0) {

				soundOn = !soundOn;

				// Inside a game the music follows the new sound setting at once; from the main
				// menu only the flag changes.
				if (returnState == SCREEN_GAME) {

					if (soundOn) {

                        PuzzleGame.sndGameMidi.play();

					} else {

						PuzzleGame.sndGameMidi.stop();

					}

				}

			} else if (subMenuIndex == 1) {

				// Only the flag changes here.
				effectsOn = !effectsOn;

			}

		}
    }
}
