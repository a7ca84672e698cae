/*
 * Runs one level of a side-scrolling shooter as a screen driven by the integer state field. init
 * loads images, sprites, tile maps and layout rectangles. update and paint then branch on state,
 * which moves between briefing, play, pause menu, countdown, revive offer, quit confirmation,
 * settings, help and results. Gameplay comes from two sources: EventQueue events handled in
 * onEvent (enemy spawns, item spawns, the level-end check) and GameTimer callbacks handled in
 * onTimer, both keyed by small integer ids. Key and pointer handlers turn input into state changes
 * or hero actions. dispose unloads resources and clears references.
 */
package sk.minotra;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import sk.minotra.anim.AnimatedSprite;
import sk.minotra.anim.SpriteData;
import sk.minotra.anim.SpriteLoader;
import sk.minotra.items.Item;
import sk.minotra.items.SlotFiveDrop;
import sk.minotra.items.SlotFourDrop;
import sk.minotra.items.SlotOneDrop;
import sk.minotra.items.SlotTwoDrop;
import sk.minotra.screen.Screen;
import sk.minotra.text.TextBox;
import sk.minotra.ui.Panels;
import sk.minotra.util.FixedPoint;
import sk.minotra.util.Keys;
import sk.minotra.util.ListUtil;
import sk.minotra.util.Rect;
import sk.minotra.util.ResultEffect;
import sk.minotra.util.Utils;

/**
 * Implements Screen for the canvas, GameEventListener for EventQueue callbacks through onEvent,
 * and TimerListener for GameTimer callbacks through onTimer; getInstance expects the instance in
 * slot 4 of GameCanvas.screens.
 */
public final class GameScreen implements Screen, GameEventListener, TimerListener {

	/**
	 * Panel centred on screen, sized like a pause button, in which the countdown digit is drawn
	 * while state is 3.
	 */
	private Rect countdownBox = null;
	/**
	 * Three pause-menu buttons in one row; the index matches menuIndex. 0 resumes through the
	 * countdown, 1 opens settings, 2 opens help.
	 */
	private Rect[] pauseButtons = new Rect[3];
	/**
	 * Index 0 is the bottom-right softkey, used for pause and back; index 1 is the bottom-left
	 * one, which shows and toggles sound in the pause menu. Both are sized from frame 0 of the
	 * softkey sprites.
	 */
	private Rect[] softkeys = new Rect[2];
	/**
	 * Single button placed under the result panel; activating it leaves the results by the level's
	 * outcome.
	 */
	private Rect[] resultButtons = new Rect[1];
	private Rect resultPanel = null;
	private Rect resultContent = null;
	/**
	 * Left part of the briefing panel that holds the page picture; its width is what remains after
	 * briefTextArea.
	 */
	private Rect briefImageArea;
	private Rect briefPanel = null;
	private Rect briefSoftkey = null;
	/**
	 * Revive offer dialog, rebuilt by layoutReviveDialog each time the offer opens; reviveText,
	 * acceptButton and declineButton lie inside it.
	 */
	private Rect reviveDialog = null;
	private Rect reviveText = null;
	private Rect acceptButton;
	private Rect declineButton;
	private char[] acceptLabel;
	private char[] declineLabel;
	private Rect helpImageBox;
	private Rect helpBox = null;
	private Rect helpTextBox = null;
	/**
	 * Rectangles of the on-screen touch controls; pointer y is shifted by touchOffsetY before it
	 * is tested against them.
	 */
	private Rect leftArea = null;
	private Rect rightArea = null;
	private Rect turnLeftArea = null;
	private Rect turnRightArea = null;
	private Rect fireArea = null;

	/**
	 * Vertical shift applied to pointer y before the touch zones are hit-tested; computed in init
	 * and left at 0 if that computation throws.
	 */
	private int touchOffsetY = 0;
	private char[] mainMenuLabel;
	private Rect mainMenuBox = null;
	private Rect quitPanel = null;
	private Rect[] quitButtons = new Rect[2];
	/**
	 * -1 for none, 0 for the right quit button, 1 for the left one; reset on every key or pointer
	 * release.
	 */
	private int quitHighlight = -1;

	// 0 playing, 1 pause menu, 2 results, 3 countdown, 4 quit confirmation,
	// 5 start briefing, 6 end briefing, 7 and 9 pause submenus, 8 revive offer
	private int state = 5;
	/**
	 * Start-briefing pages as Strings; element 0 is the page on screen and is removed as the
	 * player advances.
	 */
	private Vector briefStart = new Vector(0, 1);
	/**
	 * End-briefing pages, shown after a win and before the result table.
	 */
	private Vector briefEnd = new Vector(0, 1);

	public GameCanvas canvas = null;
	public Hero hero = null;
	private Companion companion = null;

	/**
	 * Capacity of the enemies array; a spawn reuses a slot whose enemy is null or no longer alive.
	 */
	int maxEnemies = 20;
	Enemy[] enemies = new Enemy[maxEnemies];
	/**
	 * Focused button in the pause or result menu, kept in step with the cursor position.
	 */
	private int menuIndex = 0;
	/**
	 * Button drawn in its pressed look; -1 for none, cleared on every release.
	 */
	private int pressedButton = -1;
	/**
	 * -1 for none, 0 when the right softkey is pressed, 1 for the left one.
	 */
	private int softkeyHighlight = -1;
	private int reviveHighlight = -1;

	/**
	 * Tile repeated over the whole screen by paintBackgroundTiles, drawn over the scene behind
	 * menus and dialogs.
	 */
	private Image backgroundTile = null;
	private int tileCols = 0;
	private int tileRows = 0;
	private int tileWidth = 0;
	private int tileHeight = 0;
	private int padding = 0;
	/**
	 * Chooses which table the result state paints: the win rows or the failure rows.
	 */
	private boolean levelWon = false;

	private Image hudImage = null;
	/**
	 * Height of the HUD strip at the top; scene drawing is clipped to the area below it.
	 */
	public int hudHeight = 0;
	/**
	 * Current weapon pickup; spawnItem replaces it on every item-spawn event.
	 */
	public Item pickup = null;
	private SlotOneDrop slotOneDrop = null;
	private SlotFourDrop slotFourDrop = null;
	private SlotTwoDrop slotTwoDrop = null;
	private SlotFiveDrop slotFiveDrop = null;
	public HeroEffects heroEffects = null;
	public ParticleLayer particles = null;
	private SettingsPanel settingsPanel = null;
	private HelpPanel helpPanel = null;

	public SpriteData heroSprite;
	private SpriteData companionSprite;
	private SpriteData brainSprite;
	private SpriteData womanSprite;
	private SpriteData indianSprite;
	private SpriteData lumberjackSprite;
	private SpriteData preacherSprite;
	public SpriteData bloodSprite;
	public SpriteData explosionSprite;

	private SpriteData starsSprite;
	private SpriteData wagonSprite;

	/**
	 * World x of the left screen edge, clamped to the level by updateCamera.
	 */
	public int cameraX = 0;
	private TextBox textBox = null;
	/**
	 * Seven label rows of the win table; rows 4 and 5 are blank spacers. The array length also
	 * sets how long the row-reveal animation runs.
	 */
	private char[][] resultLabels = null;
	private char[][] resultValues = null;
	/**
	 * Pixel width of the last table value, used to place the icon and sign just left of that
	 * value.
	 */
	private int rewardWidth = 0;

	private TextBox failedTitle = null;
	private Rect failedTitleArea = null;
	private char[][] failedLabels = null;
	private char[][] failedValues = null;

	private char[][] pauseLabels = null;
	private char[][] pauseValues = null;

	private int collectedWidth = 0;
	private int collectedCoins = 0;
	private Rect briefTextArea;
	private int briefTextWidth = 0;
	private int briefMargin = 4;

	private Rect pauseInfoPanel = null;
	private Rect pauseInfoContent = null;
	/**
	 * Kill counts indexed by weapon type 0..8; getKillCount sums them.
	 */
	private int[] killsByWeapon = new int[9];
	/**
	 * Fixed-point divisor that makes the mountain layer scroll slower than the camera.
	 */
	private int mountainParallax = 0;
	/**
	 * Frames of sprite 11 used as HUD icons for ammo, time and kills; the health icon uses frame
	 * 0.
	 */
	private int ammoFrame = 1;
	private int timeFrame = 2;
	private int killsFrame = 3;
	/**
	 * Width of four digit characters per HUD slot, matching the four-character text that
	 * formatNumber produces.
	 */
	private int[] digitWidths = new int[4];
	private int colonWidth = 0;
	/**
	 * Content width of each HUD slot: icon frame, colon and four digits. It is used to centre the
	 * slot on its line.
	 */
	private int[] hudSlotWidths = new int[4];

	/**
	 * The HUD bar starts at hudLeft and is split into eight slots of hudSlotWidth; the four
	 * readouts centre on slot boundaries 1, 3, 5 and 7.
	 */
	private int hudLeft = 0;
	private int hudSlotWidth = 0;
	private int hudMiddleY = 0;

	private char[] healthText;
	private char[] ammoText;
	private char[] timeText;
	private char[] killsText;

	/**
	 * Level clock. In mode 4 it counts down the level's time limit and reports id 12; otherwise it
	 * has no limit and id -1.
	 */
	private GameTimer levelTimer = null;
	/**
	 * One-second tick (id 3) that refreshes the time readout and re-arms itself.
	 */
	private GameTimer clockTimer = null;
	/**
	 * 300 ms tick (id 4) that drives HUD blinking.
	 */
	private GameTimer blinkTimer = null;
	/**
	 * Three-second countdown (id 2) before play resumes after the pause menu or a bought revive.
	 */
	private GameTimer countdownTimer = null;

	/**
	 * Per-resolution adjustments set in init. groundOffset moves GameCanvas.groundY,
	 * mountainOffset lowers the mountain layer, and a negative bottomOffset raises the road and
	 * objects, leaving a filled strip at the bottom.
	 */
	private int groundOffset = 0;
	private int mountainOffset = 0;
	private int bottomOffset = 0;

	/**
	 * Hill offsets scaled from a 480-pixel screen height by loadHills.
	 */
	private int hillOffset1 = 0;
	private int hillOffset2 = 0;
	private int hillOffset3 = 0;

	/**
	 * While true, the key and pointer handlers return early; a release can still skip the result
	 * animation first. Set when results open and cleared when the reveal ends.
	 */
	private boolean inputLocked = false;
	private int resultRowsShown = 0;
	/**
	 * Frame counter of the result reveal; -1 when no reveal is running.
	 */
	private int resultTick = -1;
	/**
	 * Frames per revealed row; with seven rows the reveal takes 70 update calls.
	 */
	private int ticksPerRow = 10;

	/**
	 * While non-null, the reward box is painted; onTimer id 6 clears it.
	 */
	public GameTimer rewardTimer = null;
	/**
	 * Keeps the level title box on screen for three seconds; onTimer id 7 clears it.
	 */
	private GameTimer titleTimer = null;
	/**
	 * When non-null at the level-end check, that check is pushed back so it runs 2000 ms after
	 * this timer's start.
	 */
	public GameTimer endDelayTimer = null;
	/**
	 * Runs for four seconds after a bought revive (id 9). While non-null the target takes no
	 * damage and the revive icon is drawn.
	 */
	public GameTimer reviveTimer = null;
	public char[] rewardText;

	/**
	 * 0 with no companion; 1, 2 or 3 depending on which companion item is equipped in slot 0.
	 */
	int companionType = -1;
	private Rect titleBox;
	private TextBox titleText = null;
	/**
	 * Framed icon box under the health slot, shown while reviveTimer runs.
	 */
	private Rect reviveIconBox = null;
	private Rect rewardBox = null;
	/**
	 * Spacing unit of 1/50 of the screen width, e.g. 6 pixels at width 320.
	 */
	private int gap = 0;
	/**
	 * Single-space placeholder for empty table cells.
	 */
	private char[] blank = " ".toCharArray();

	public Image[][][] heroImages = new Image[4][4][2];

	private char[] zeroTime = "00:00".toCharArray();
	/**
	 * Shared scratch buffer for formatNumber and updateTimeText; each call clears it first and
	 * copies the result out into a new char array.
	 */
	private StringBuffer textBuffer = new StringBuffer();

	/**
	 * Hill layers, painted back to front in paintGame and all scrolled at one eighth of the camera
	 * speed.
	 */
	private TileLayer farHills;
	private TileLayer midHills;
	private TileLayer nearHills;

	private TileLayer mountains;

	/**
	 * Road layer of 40 by 4 cells, scrolled at full camera speed; its tile width also sets the
	 * level lengths.
	 */
	private TileLayer road;

	private int mountainTileWidth, mountainTileHeight, roadTileWidth, roadTileHeight;

	/**
	 * Scenery read from the road map. Back objects are painted before the target and enemies,
	 * front objects after particles.
	 */
	private ObjectLayer backObjects = null;
	private ObjectLayer frontObjects = null;

	/**
	 * Image 68 and two transformed copies, used to point the player to the pickup.
	 */
	private Image arrowLeft = null;
	private Image arrowRight = null;
	private Image arrowDown = null;

	/**
	 * Image id of the level's target, -1 when the level has none; also selects the objective text.
	 */
	int targetImage = -1;
	/**
	 * Second image drawn after the hero for the destroy objective, -1 otherwise.
	 */
	private int targetOverlay = -1;
	/**
	 * World x of the target centre, -1 when unset.
	 */
	public int targetX = -1;
	public int targetRadius = -1;
	// 0 find, 1 defend, 2 destroy
	public int objective = 0;
	/**
	 * Health the target starts with; 300 by default, 200 for some story targets and 500 for the
	 * mode 5 target.
	 */
	private int targetMaxHealth = 300;
	public int targetHealth = 300;
	private AnimatedSprite starsAnim = null;
	private AnimatedSprite wagonAnim = null;

	/**
	 * Short pause after each wagon shot; a new target is only chosen once it has run out.
	 */
	private GameTimer wagonShotTimer = null;

	/**
	 * Attack reach of the two wagon gunner kinds: half the wagon width plus the range of weapon
	 * type 2 or type 5.
	 */
	private int gunnerRange = 0, cannonRange = 0;
	private int wagonGunner = 0;
	private int wagonRange = 0;
	/**
	 * 0 when the hero died, 1 when the target fell; tells declineRevive which loss to apply.
	 */
	private int reviveReason = -1;

	private ItemDef reviveItem = null;
	// rows: gunner kind, columns: idle and firing animation
	private static int[][] wagonAnimations = new int[][] { new int[] { 3, 2 },
			new int[] { 1, 0 } };
	/**
	 * Weapon passed to hit() for wagon shots, type 2 or 5 depending on the gunner.
	 */
	private Item wagonWeapon;
	/**
	 * Enemy the wagon is currently aiming at; null when no living enemy was found.
	 */
	private Enemy wagonTarget = null;
	/**
	 * True from the start of a firing animation until its shot has been applied.
	 */
	private boolean wagonFiring = false;
	private int wagonAnimation = 0;
	private Enemy nearestRight = null;
	private Enemy nearestLeft = null;
	private int nearestRightX, nearestLeftX;
	/**
	 * Screen y of the road layer's top: the screen height less four road rows. Scenery is placed
	 * relative to it.
	 */
	private int roadY = 0;

	private int targetBarWidth = 0;
	private int barHeight = 5;
	private int barColor = 6847014;

	/**
	 * Chosen each paint by heroEffects: true draws hero effects before the target and enemies,
	 * false draws them after the hero.
	 */
	private boolean effectsBehind = false;
	private int reloadBarWidth = 0;
	private int rewardBoxWidth = 0;
	/**
	 * Bobbing of the down arrow over a visible pickup; arrowOffset moves one pixel per paint
	 * between 0 and arrowRange.
	 */
	private boolean arrowDescending = true;
	private int arrowOffset = 0, arrowRange = 20;

	/**
	 * Blink states: 0 off, 1 visible phase, 2 hidden phase; the 300 ms tick swaps 1 and 2.
	 */
	private int healthBlink = 0;
	private int killsBlink = 0;

	public int reviveBlink = 0;
	/**
	 * The HUD strip is repainted only when this is set; every text update and blink tick sets it.
	 */
	public boolean hudDirty = true;

	/**
	 * Focused revive button: 0 accept, 1 decline.
	 */
	private int reviveChoice = 0;

	/**
	 * Equipment slots that can drop from killed enemies; onEnemyKilled picks among them at random.
	 */
	private int[] dropSlots = new int[] { 4, 2, 1, 5 };

	/**
	 * Enemies spawned so far per type 0..4, compared with the level's count for that type.
	 */
	private static int[] spawnedByType;
	/**
	 * Slot where the search for the next enemy spawn starts; it moves round-robin.
	 */
	private int spawnIndex = 0;
	private int eventType = -1;
	private int outcome = -1;
	private int killScore = 0;

	/**
	 * Write position in a ring of 20 floating popups; addPopup wraps it and overwrites the oldest
	 * slot.
	 */
	private int popupIndex = 0;
	private int[][] popupPositions = new int[20][2];
	private int[] popupAge = new int[20];
	private boolean[] popupActive = new boolean[20];
	private int[] popupOffsetY = new int[20];
	private int[] popupOffsetX = new int[20];

	/**
	 * Held-input flags: update moves or fires from them each frame, and the touch handlers set and
	 * clear them.
	 */
	boolean firePressed = false;
	private boolean leftPressed = false;
	private boolean rightPressed = false;
	private boolean turnLeftPressed = false;
	private boolean turnRightPressed = false;

	public GameScreen(GameCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Returns the screen stored in slot 4 of GameCanvas.screens; the cast throws if another screen
	 * type is stored there.
	 */
	public static final GameScreen getInstance() {
		return (GameScreen) GameCanvas.screens[4];
	}

	/**
	 * Builds the whole level: layout for the current screen size, sprites, tile layers, objective,
	 * timers, HUD text and touch zones. It ends in state 5 when the level has start-briefing
	 * pages, otherwise in state 0 with the title box showing.
	 */
	public final void init(int menuItem) {
		Levels.pendingX = -1;
		Levels.pendingY = -1;
		acceptLabel = Resources.texts[0].getById(5).toCharArray();
		declineLabel = Resources.texts[0].getById(6).toCharArray();

		bottomOffset = 0;
		// Image 86 is loaded first because several resolution branches below use its height as
		// bottomOffset. A failed load is ignored and leaves bottomOffset at 0.
		try {
			if (Resources.images[86] == null) {
				Resources.load(86);
			}
		} catch (Exception e) {
		}

		// Default touch-control geometry: positions and widths in eighths of the width, height one
		// fifth of the screen; narrow screens override it further down.
		int controlsLeft = GameCanvas.width / 8;
		int controlsRight = 7 * GameCanvas.width / 8;
		int controlWidth = GameCanvas.width / 8;
		int controlHeight = GameCanvas.height / 5;

		// resolution specific ground placement
		if (GameCanvas.width == 640 && GameCanvas.height > 400 && GameCanvas.width > GameCanvas.height) {
			// For a landscape screen 640 wide and taller than 400, the ground sits 50 pixels above
			// the 4/5 line; e.g. at 640x480, groundY = 384 - 50 = 334.
			groundOffset = 50;
			GameCanvas.groundY = 4 * GameCanvas.height / 5 - groundOffset;
			if (Resources.images[86] != null)
				bottomOffset = -Resources.heights[86];
		} else if (GameCanvas.width == 640 && GameCanvas.height == 360) {
			// For 640x360 the road is raised 30 pixels and groundY = 288 - 30 = 258.
			bottomOffset = -30;
			groundOffset = 30;
			GameCanvas.groundY = 4 * GameCanvas.height / 5 - groundOffset;
		} else if (GameCanvas.width == 800 && GameCanvas.height == 480) {
			groundOffset = 20;
			GameCanvas.groundY = 4 * GameCanvas.height / 5 - groundOffset;
		} else if (GameCanvas.width == 320 && GameCanvas.height > 190 && GameCanvas.height < 380) {
			// A negative offset lowers the ground; for 320x240, groundY = 192 + 13 = 205.
			groundOffset = -13;
			GameCanvas.groundY = 4 * GameCanvas.height / 5 - groundOffset;
		} else if (GameCanvas.width == 480 && GameCanvas.height < 370) {
			// Short 480-wide screens use 30 at height 320 and 5 otherwise; e.g. 480x320 gives 256
			// - 30 = 226.
			if (GameCanvas.height == 320)
				groundOffset = 30;
			else
				groundOffset = 5;
			GameCanvas.groundY = 4 * GameCanvas.height / 5 - groundOffset;
		} else if (GameCanvas.width == 320 && GameCanvas.height > 390) {
			groundOffset = 50;
			if (Resources.images[86] != null)
				bottomOffset = -Resources.heights[86];
			GameCanvas.groundY = 4 * GameCanvas.height / 5 - groundOffset;
		} else if (GameCanvas.width == 240 && GameCanvas.height > 360) {
			// Tall 240-wide screens: height 432 measures from the bottom edge (432 - 50 = 382),
			// height 400 adds to the 4/5 line (320 - 15 = 305), and other heights leave
			// GameCanvas.groundY unchanged.
			if (GameCanvas.height == 432) {
				groundOffset = 50;
				GameCanvas.groundY = GameCanvas.height - groundOffset;
			} else if (GameCanvas.height == 400) {
				groundOffset = -15;
				GameCanvas.groundY = 4 * GameCanvas.height / 5 + groundOffset;
			} else {
				groundOffset = 20;
			}
			if (Resources.images[86] != null)
				bottomOffset = -Resources.heights[86];
		} else if (GameCanvas.width == 240 && GameCanvas.height <= 360) {
			// 240-wide screens up to 360 tall start at the 4/5 line, plus 15 from height 270 up;
			// e.g. 240x320 gives 256 + 15 = 271.
			if (GameCanvas.height < 270) {
				groundOffset = 0;
				GameCanvas.groundY = 4 * GameCanvas.height / 5 + groundOffset;
			} else {
				groundOffset = 15;
				GameCanvas.groundY = 4 * GameCanvas.height / 5 + groundOffset;
			}
			// When image 86 is loaded, the offset is rebuilt from its negative height, so the
			// ground rises by that height less 15, or less 5 below height 270.
			if (Resources.images[86] != null) {
				bottomOffset = -Resources.heights[86];

				groundOffset = bottomOffset + 15;
				if (GameCanvas.height < 270)
					groundOffset = bottomOffset + 5;
				GameCanvas.groundY = 4 * GameCanvas.height / 5 + groundOffset;
			}
		} else if (GameCanvas.width == 176 && GameCanvas.width < GameCanvas.height) {
			// Portrait 176-wide screens sit 10 below the 4/5 line; e.g. 176x208 gives 166 + 10 =
			// 176.
			groundOffset = 10;
			GameCanvas.groundY = 4 * GameCanvas.height / 5 + groundOffset;
		} else if (GameCanvas.width == 400 && GameCanvas.height < 290) {
			// 400-wide screens under 290 tall sit 30 above the 4/5 line; e.g. 400x240 gives 192 -
			// 30 = 162.
			if (Resources.images[86] != null)
				bottomOffset = -Resources.heights[86];
			groundOffset = -30;
			GameCanvas.groundY = 4 * GameCanvas.height / 5 + groundOffset;
		}
		// Fresh enemy array, so no enemy carries over from an earlier level.
		enemies = new Enemy[maxEnemies];
		state = 5;
		// Images 20 and 19 become the HUD bar and the background tile below; 174 is the icon drawn
		// beside reward and coin amounts.
		Resources.loadAll(new int[] { 20, 19, 174 });
		// Sprite sets for panels, softkeys and HUD icons; dispose unloads the same nine ids.
		Resources.loadSprites(new int[] { 13, 18, 4, 5, 0, 1, 2, 12, 11 });
		// Each HUD slot reserves room for four digits because formatNumber pads to four
		// characters.
		digitWidths[0] = canvas.digitFont.stringWidth("0000".toCharArray());
		digitWidths[1] = canvas.digitFont.stringWidth("0000".toCharArray());
		digitWidths[2] = canvas.digitFont.stringWidth("0000".toCharArray());
		digitWidths[3] = canvas.digitFont.stringWidth("0000".toCharArray());

		colonWidth = canvas.digitFont.stringWidth(":".toCharArray());
		hudSlotWidths[0] = digitWidths[0] + colonWidth + Resources.frameWidths[11];
		hudSlotWidths[1] = digitWidths[1] + colonWidth + Resources.frameWidths[11];
		hudSlotWidths[2] = digitWidths[2] + colonWidth + Resources.frameWidths[11];
		hudSlotWidths[3] = digitWidths[3] + colonWidth + Resources.frameWidths[11];

		// The HUD readout span defaults to the full image width starting at x 0; the listed screen
		// sizes narrow it to a fixed span and offset.
		hudImage = Resources.images[20];
		hudLeft = 0;
		int hudWidth = hudImage.getWidth();
		hudHeight = hudImage.getHeight();
		if (GameCanvas.width == 640 && GameCanvas.height > 400 && GameCanvas.width > GameCanvas.height) {
			hudLeft = 145;
			hudWidth = 350;
		} else if (GameCanvas.width == 640 && GameCanvas.height == 360) {
			hudLeft = 145;
			hudWidth = 350;
		} else if (GameCanvas.width == 800 && GameCanvas.height == 480) {
			hudLeft = 182;
			hudWidth = 435;
		} else if ((GameCanvas.width == 320 && GameCanvas.height > 190 && GameCanvas.height < 380)
				|| (GameCanvas.width == 320 && GameCanvas.height > 390)) {
			hudLeft = 43;
			hudWidth = 234;
		} else if (GameCanvas.width == 220 && GameCanvas.height < 190) {
			hudLeft = 47;
			hudWidth = 125;
		} else if (GameCanvas.width == 400 && GameCanvas.height == 240) {
			hudLeft = 84;
			hudWidth = 232;
		} else if (GameCanvas.width == 480 && GameCanvas.height < 370) {
			hudLeft = 67;
			hudWidth = 346;
		} else if (GameCanvas.width == 176) {
			hudLeft = 2;
			hudWidth = 170;
		}

		// Eight equal slots; e.g. a span of 234 gives 29-pixel slots, so the health readout
		// centres on hudLeft + 29.
		hudSlotWidth = hudWidth / 8;
		hudMiddleY = hudImage.getHeight() / 2;

		backgroundTile = Resources.images[19];
		tileWidth = backgroundTile.getWidth();
		tileHeight = backgroundTile.getHeight();
		// One extra column and row, so the tiled background also covers partial tiles at the right
		// and bottom edges.
		tileCols = GameCanvas.width / tileWidth + 1;
		tileRows = GameCanvas.height / tileHeight + 1;
		// ImageCache is prepared before any sprite loads; dispose releases it.
		ImageCache.getInstance().prepare();
		int step = 0;
		// Sprites load in sequence, each followed by a loading-screen step. step records how far
		// loading got, and the catch prints it instead of stopping init.
		try {
			ImageCache.offset = 0;
			companionType = 0;
			heroSprite = SpriteLoader.load("/hero.anu", false, ImageCache.getInstance());
			step++;
			loadingStep();
			brainSprite = SpriteLoader.load("/mozog.anu", false, ImageCache.getInstance());
			step++;
			loadingStep();
			womanSprite = SpriteLoader.load("/zena.anu", false, ImageCache.getInstance());
			step++;
			loadingStep();
			indianSprite = SpriteLoader.load("/indian.anu", false, ImageCache.getInstance());
			step++;
			loadingStep();
			lumberjackSprite = SpriteLoader.load("/drevorubac.anu", false, ImageCache.getInstance());
			step++;
			loadingStep();
			preacherSprite = SpriteLoader.load("/kazatel.anu", false, ImageCache.getInstance());
			step++;
			loadingStep();
			bloodSprite = SpriteLoader.load("/particle_krv.anu", false, ImageCache.getInstance());
			step++;
			loadingStep();
			explosionSprite = SpriteLoader.load("/vybuch.anu", false, ImageCache.getInstance());
			step++;
			loadingStep();
			// The profile is told the current level before its equipped items are read.
			canvas.profile.setLevel(Levels.current);
			// companionType follows the slot-0 item; the companion gets its own SpriteData loaded
			// from the hero animation file.
			if (canvas.profile.equipped[0] != null) {
				if (canvas.profile.equipped[0].kind == ItemTypes.COMPANION_WEAPON0) {
					companionType = 2;
				} else if (canvas.profile.equipped[0].kind == ItemTypes.COMPANION_WEAPON3) {
					companionType = 1;
				} else if (canvas.profile.equipped[0].kind == ItemTypes.COMPANION_WEAPON5) {
					companionType = 3;
				}
				companionSprite = SpriteLoader.load("/hero.anu", false, ImageCache.getInstance());
			}
		} catch (Exception e) {
			System.out.println("SpriteLoader.load exception: " + e);
			System.out.println("\tstep: " + step);
		}
		// Enemy resources and the hero are created only after the sprites they use are loaded.
		Enemy.loadResources();
		hero = new Hero(heroSprite);
		// Queues this level's first game events.
		scheduleEvents(Levels.current);

		// Softkey 0 sits margin pixels in from the bottom-right corner and softkey 1 from the
		// bottom-left; each keeps its own position as origin.
		softkeys[0] = new Rect(GameCanvas.width - GameCanvas.margin - Resources.frameWidths[0], GameCanvas.height
				- GameCanvas.margin - Resources.frameHeights[0], Resources.frameWidths[0], Resources.frameHeights[0]);
		softkeys[0].setOrigin(softkeys[0].x, softkeys[0].y);
		softkeys[1] = new Rect(GameCanvas.margin, GameCanvas.height - GameCanvas.margin - Resources.frameHeights[0],
				Resources.frameWidths[0], Resources.frameHeights[0]);
		softkeys[1].setOrigin(softkeys[1].x, softkeys[1].y);

		// Win-table labels; rows 4 and 5 stay blank as spacing.
		resultLabels = new char[][] { Resources.texts[0].get("RESULT_TABLE_S_0").toCharArray(),
				Resources.texts[0].get("RESULT_TABLE_S_1").toCharArray(),
				Resources.texts[0].get("RESULT_TABLE_S_2").toCharArray(),
				Resources.texts[0].get("RESULT_TABLE_S_3").toCharArray(), blank, blank,
				Resources.texts[0].get("RESULT_TABLE_S_4").toCharArray() };

		resultValues = new char[][] { blank, blank, blank, blank, blank, blank, blank };

		failedLabels = new char[][] { Resources.texts[0].get("LEVEL_FAILED").toCharArray(), blank,
				Resources.texts[0].get("PENALTY").toCharArray() };

		failedValues = new char[][] { blank, blank, blank };

		pauseLabels = new char[][] { Resources.texts[0].get("LEVEL_NAME").toCharArray(),
				Resources.texts[0].get("COLLECTED").toCharArray(),
				Resources.texts[0].get("RESULT_TABLE_S_3").toCharArray(), blank };

		pauseValues = new char[][] { blank, blank, blank, blank };

		// The result panel is six sprite-1 frames wide, centred horizontally, and tall enough for
		// seven rows plus padding; panel and button are centred together vertically.
		padding = GameCanvas.padding;
		int sw = 6 * Resources.frameWidths[1];
		int sx = (GameCanvas.width - sw) / 2;
		int sh = canvas.font.getHeight() * resultLabels.length + 2 * padding;
		int totalHeight = sh + GameCanvas.padding + GameCanvas.buttonHeight;
		int sy = GameCanvas.centerY - (totalHeight >> 1);
		resultPanel = new Rect(sx, sy, sw, sh);
		resultContent = new Rect(resultPanel.x + padding, resultPanel.y + padding, resultPanel.width - 2 * padding,
				resultPanel.height - 2 * padding);
		failedTitleArea = new Rect(resultContent.x, resultContent.y, resultContent.width, 2 * canvas.font.getHeight());

		failedTitle = new TextBox(canvas.font);
		failedTitle.setText(Resources.texts[0].get("LEVEL_FAILED"), resultContent.width);

		// The result button is half the panel width less padding and is right-aligned under the
		// panel.
		int buttonWidth = (sw - GameCanvas.padding) / 2;
		resultButtons[0] = new Rect(resultPanel.getRight() - buttonWidth, resultPanel.getBottom() + padding,
				buttonWidth, GameCanvas.buttonHeight);

		resultTick = 0;
		gap = GameCanvas.width / 50;

		int boxWidth = GameCanvas.width - 2 * gap;
		// The briefing panel's minimum height is 500/1173 of the screen height, e.g. 204 pixels on
		// a 480-high screen.
		int boxHeight = GameCanvas.height * 500 / 1173;
		briefPanel = new Rect(gap, GameCanvas.centerY - boxHeight / 2, boxWidth, boxHeight);
		briefSoftkey = new Rect(softkeys[1]);

		// Subscribes this screen to EventQueue callbacks, handled in onEvent.
		EventQueue.register(this);

		// Brief text takes two thirds of the panel width on the right; the picture gets the rest
		// on the left.
		briefTextWidth = 2 * briefPanel.width / 3;
		briefTextArea = new Rect(briefPanel.width - briefTextWidth - briefMargin, briefPanel.y, briefTextWidth,
				briefPanel.height);
		briefTextArea.setOrigin(briefTextArea.x, briefTextArea.y);
		briefImageArea = new Rect(briefPanel.x, briefPanel.y, briefPanel.width - briefTextArea.width,
				briefPanel.height);
		briefImageArea.setOrigin(briefImageArea.x, briefImageArea.y);

		// The pause info panel holds four text rows; it and the row of pause buttons are centred
		// together vertically.
		int infoHeight = (canvas.font.getHeight() << 2) + 2 * padding;
		int infoTotalHeight = GameCanvas.buttonHeight + gap + infoHeight;
		pauseInfoPanel = new Rect(gap, GameCanvas.centerY - (infoTotalHeight >> 1), boxWidth, infoHeight);
		pauseInfoContent = new Rect(pauseInfoPanel.x + padding, pauseInfoPanel.y + padding, pauseInfoPanel.width - 2
				* padding, pauseInfoPanel.height - 2 * padding);

		// The help box fills the screen above the bottom softkey row and is split like the
		// briefing into image and text areas.
		int helpHeight = GameCanvas.height - GameCanvas.margin * 3 - Resources.frameHeights[0];
		helpBox = new Rect(GameCanvas.margin, GameCanvas.margin, GameCanvas.width - 2 * GameCanvas.margin, helpHeight);

		helpTextBox = new Rect(helpBox.width - briefTextWidth - briefMargin, helpBox.y, briefTextWidth, helpBox.height);
		helpTextBox.setOrigin(helpTextBox.x, helpTextBox.y);
		helpImageBox = new Rect(helpBox.x, helpBox.y, helpBox.width - helpTextBox.width, helpBox.height);
		helpImageBox.setOrigin(helpImageBox.x, helpImageBox.y);

		// Three buttons with gap-wide margins: each is (width - 4 gaps) / 3 wide, e.g. (320 - 24)
		// / 3 = 98, and each is shifted from the previous by its width plus a gap.
		int buttonW = (GameCanvas.width - 4 * gap) / 3;
		pauseButtons[0] = new Rect(gap, pauseInfoPanel.getBottom() + gap, buttonW, GameCanvas.buttonHeight);
		pauseButtons[1] = new Rect(pauseButtons[0], buttonW + gap, 0);
		pauseButtons[2] = new Rect(pauseButtons[1], buttonW + gap, 0);

		countdownBox = new Rect(GameCanvas.centerX - (pauseButtons[0].width >> 1), GameCanvas.centerY
				- (pauseButtons[0].height >> 1), pauseButtons[0].width, pauseButtons[0].height);

		GameCanvas.cursor.placeAt(pauseButtons[0]);

		textBox = new TextBox(canvas.font);

		loadingStep();
		// Scenery images for the tile layers and objects; dispose unloads this same list.
		Resources.loadAll(new int[] { 219, 220, 221, 222, 223, 227, 40, 41, 207, 208, 209, 210, 211, 212, 213, 214,
				215, 216, 217, 218, 224, 225, 226, 78, 228 });
		loadingStep();
		Resources.load(68);
		// The left arrow is image 68 passed through Utils.transformImage with mode 1; the down
		// arrow is the same image with mode 4.
		arrowLeft = Utils.createImage(Utils.transformImage(Resources.images[68], 1), 0);
		arrowRight = Resources.images[68];
		arrowDown = Utils.createImage(Utils.transformImage(arrowRight, 4), 0);

		// The mountain image holds four tiles side by side and the road image two rows, so the
		// tile sizes are divided accordingly.
		mountainTileWidth = Resources.widths[219] / 4;
		mountainTileHeight = Resources.heights[219];
		roadTileWidth = Resources.widths[227];
		roadTileHeight = Resources.heights[227] / 2;
		// Top of the road layer: four road rows up from the bottom edge.
		roadY = GameCanvas.height - 4 * (Resources.heights[227] >> 1);

		// Mountains scroll at cameraX divided by (40 road widths / 17 mountain widths) in fixed
		// point; e.g. 64-pixel road and 80-pixel mountain tiles give 2560/1360, about 1.88, so the
		// mountains move about 0.53 pixels per camera pixel.
		mountainParallax = FixedPoint.div(FixedPoint.toFixed(40 * roadTileWidth), FixedPoint
				.toFixed(17 * mountainTileWidth));

		// Each loader picks one of several map files at random, so the scenery differs between
		// runs.
		loadHills();
		loadMountains();
		loadRoad();

		resetKills();
		// Level lengths depend on the road tile width, so they are set once that width is known
		// and before setupObjective places the target from Levels.getLength.
		setupLevelLengths();

		// Places the target from the level length; it is called again below, which resets
		// targetHealth and rebuilds the stars and wagon animations.
		setupObjective(Levels.current);

		hero.reset();
		// In mode 1 the hero starts in the middle of the level.
		if (Levels.getMode() == 1)
			hero.setX(Levels.getLength() >> 1);
		firePressed = false;

		loadBrief(Levels.current);
		createTimers(Levels.current);

		// With no briefing pages, play starts at once with the title box shown for three seconds;
		// otherwise state stays 5 until the pages are read.
		if (briefStart.size() == 0) {
			state = 0;
			if (titleTimer == null) {
				titleTimer = new GameTimer(3000, this, 7);
			} else {
				titleTimer.restart(3000, this, 7);
			}
			titleTimer.start();
		}

		// Per-type spawn counters and the four drop holders start empty for each level.
		spawnedByType = new int[5];
		slotFourDrop = new SlotFourDrop();
		slotTwoDrop = new SlotTwoDrop();
		slotOneDrop = new SlotOneDrop();
		slotFiveDrop = new SlotFiveDrop();
		if (canvas.profile.equipped[4] != null && Resources.images[canvas.profile.equipped[4].imageId] == null) {
			Resources.load(canvas.profile.equipped[4].imageId);
		}
		// The companion follows the hero, starts half a screen to its left, and is armed with
		// weapon type 0, 3 or 5 to match the equipped item.
		if (canvas.profile.equipped[0] != null) {
			companion = new Companion(companionSprite);
			companion.follow(hero);
			companion.setX(hero.x - GameCanvas.centerX);
			companion.reset();

			if (canvas.profile.equipped[0].kind == ItemTypes.COMPANION_WEAPON0) {
				companion.weapon = new Item(0, 0);
			} else if (canvas.profile.equipped[0].kind == ItemTypes.COMPANION_WEAPON3) {
				companion.weapon = new Item(3, 0);
			} else if (canvas.profile.equipped[0].kind == ItemTypes.COMPANION_WEAPON5) {
				companion.weapon = new Item(5, 0);
			}
			companion.weapon.activate();
		}

		updateCamera(hero);
		killScore = 0;
		collectedCoins = 0;
		heroEffects = new HeroEffects();
		particles = new ParticleLayer();
		setupObjective(Levels.current);
		refreshHud();
		hero.startLevel(Levels.current);

		updateAmmoText();
		// Blink tick every 300 ms; onTimer id 4 restarts it.
		blinkTimer = new GameTimer(300, this, 4);
		blinkTimer.start();
		healthBlink = 0;
		killsBlink = 0;
		reviveBlink = 0;

		// The quit confirmation panel is built from the briefing panel rect at this point.
		quitPanel = new Rect(briefPanel);
		mainMenuLabel = Resources.texts[0].get("MAIN_MENU").toCharArray();

		// The quit buttons take the softkey positions: index 0 at bottom right, index 1 at bottom
		// left.
		quitButtons[0] = new Rect(GameCanvas.width - GameCanvas.margin - Resources.frameWidths[0], GameCanvas.height
				- GameCanvas.margin - Resources.frameHeights[0], Resources.frameWidths[0], Resources.frameHeights[0]);
		quitButtons[0].setOrigin(quitButtons[0].x, quitButtons[0].y);
		quitButtons[1] = new Rect(GameCanvas.margin, GameCanvas.height - GameCanvas.margin
				- Resources.frameHeights[0], Resources.frameWidths[0], Resources.frameHeights[0]);
		quitButtons[1].setOrigin(quitButtons[1].x, quitButtons[1].y);

		mainMenuBox = new Rect(GameCanvas.centerX - (canvas.font.stringWidth(mainMenuLabel) >> 1), GameCanvas.centerY
				- canvas.font.getHeight(), canvas.font.stringWidth(mainMenuLabel), canvas.font.getHeight() << 2);
		mainMenuBox.setOrigin(mainMenuBox.x, mainMenuBox.y);

		// On screens narrower than 320, the right-hand controls shift to 4/5 of the width and
		// every control is one sixth of the width wide.
		int spacing = GameCanvas.padding;
		if (GameCanvas.width < 320) {
			controlsRight = 4 * GameCanvas.width / 5;
			controlWidth = GameCanvas.width / 6;
			controlHeight = GameCanvas.height / 5;
		}

		// This works out to half of controlHeight minus half of image 89's height; e.g. 48/2 -
		// 40/2 = 4 on a 240-high screen with a 40-pixel image. If this throws, the offset stays 0.
		try {
			touchOffsetY = GameCanvas.height
					- (GameCanvas.height - controlHeight + controlHeight / 2 + Resources.heights[89] / 2);
		} catch (Exception e) {
			touchOffsetY = 0;
		}

		// Move zones sit on the left and the turn and fire zones on the right, all in one row near
		// the bottom.
		leftArea = new Rect(spacing + controlsLeft - controlWidth - spacing, GameCanvas.height - controlHeight
				- touchOffsetY, controlWidth, controlHeight);
		rightArea = new Rect(spacing + controlsLeft + spacing, GameCanvas.height - controlHeight - touchOffsetY,
				controlWidth, controlHeight);
		turnRightArea = new Rect(controlsRight - controlWidth - spacing - spacing, GameCanvas.height - controlHeight
				- touchOffsetY, controlWidth, controlHeight);
		turnLeftArea = new Rect(controlsRight - (controlWidth << 1) - (spacing << 1) - (spacing << 1),
				GameCanvas.height - controlHeight - touchOffsetY, controlWidth, controlHeight);
		fireArea = new Rect(controlsRight + spacing - spacing, GameCanvas.height - controlHeight - touchOffsetY,
				controlWidth, controlHeight);
		// Restarts music track 0 in a loop when sound is on.
		if (GameCanvas.sound.isEnabled()) {
			GameCanvas.sound.stop();
			GameCanvas.sound.play(0, -1);
		}

		// Parks the cursor beyond the right edge, at the height of the result button.
		GameCanvas.cursor.placeAtPoint(GameCanvas.width + GameCanvas.centerX, resultButtons[0].y);
		// The title box is half the screen wide and centred under the HUD; it shows the level
		// number and objective text, and its height is refit to the wrapped text.
		int titleWidth = GameCanvas.centerX;
		titleBox = new Rect(GameCanvas.centerX - (titleWidth >> 1), hudHeight + gap, titleWidth, canvas.font
				.getHeight()
				+ 2 * gap);
		titleBox.setOrigin(titleBox.x, titleBox.y);
		titleText = new TextBox(canvas.font);
		titleText.setText(Resources.texts[0].get("LEVEL_NAME") + ": " + (Levels.current + 1) + "\n"
				+ Resources.texts[0].get(objectiveKey()), titleWidth);

		titleBox.height = titleText.getHeight() + 2 * gap;

		// When a slot-5 item is equipped and its image is not loaded yet, its icon box is prepared
		// under the health slot.
		if (canvas.profile.equipped[5] != null && Resources.images[canvas.profile.equipped[5].imageId] == null) {
			Resources.load(canvas.profile.equipped[5].imageId);
			int iconWidth = Resources.widths[canvas.profile.equipped[5].imageId] + (gap << 1);
			int iconHeight = Resources.heights[canvas.profile.equipped[5].imageId] + (gap << 1);
			reviveIconBox = new Rect(hudLeft + hudSlotWidth - (iconWidth >> 1), hudHeight, iconWidth, iconHeight);
			reviveIconBox.setOrigin(reviveIconBox.x, reviveIconBox.y);
		}

		// Clears the static used flags, so consumeItems only consumes drops flagged during this
		// level.
		SlotFourDrop.used = false;
		SlotFiveDrop.used = false;
		SlotOneDrop.used = false;
		SlotTwoDrop.used = false;
		killScore = 0;
		collectedCoins = 0;
	}

	/**
	 * Maps objective and target image to a text key for the title box: find and defend keys depend
	 * on the target, destroy has one key, and a level without a target gets OBJ_SURVIVE. A pair
	 * that matches no case returns an empty key.
	 */
	private String objectiveKey() {
		String key = "";
		switch (objective) {
		case 0:
			switch (targetImage) {
			case 82:
				key = "OBJ_FIND_SURVIVORS";
				break;
			case 199:
				key = "OBJ_FIND_WAGON";
				break;
			case 201:
				key = "OBJ_FIND_SURVIVORS";
				break;
			case 202:
				key = "OBJ_FIND_SURVIVORS";
				break;
			default:
				break;
			}
			break;
		case 1:
			switch (targetImage) {
			case 82:
				key = "OBJ_DEF_LADY";
				break;
			case 199:
				key = "OBJ_DEF_VOZ";
				break;
			case 201:
				key = "OBJ_DEF_ZBRANIAR";
				break;
			case 202:
				key = "OBJ_DEF_FARMAR";
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (targetImage) {
			case 83:
				key = "OBJ_DESTROY_NEST";
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		// Checked after the switch, so it overrides whatever the switch chose.
		if (targetImage == -1) {
			key = "OBJ_SURVIVE";
		}
		return key;
	}

	/**
	 * Loads the image that Levels ties to the current brief page, if there is one;
	 * unloadBriefImage frees the same id. Because the id is looked up from the page lists, the old
	 * image has to be unloaded before a page is removed.
	 */
	private void loadBriefImage() {
		int image = Levels.getBriefImage(briefStart, briefEnd);
		if (image != -1) {
			Resources.load(image);
		}
	}

	private void unloadBriefImage() {
		int image = Levels.getBriefImage(briefStart, briefEnd);
		if (image != -1) {
			Resources.unload(image);
		}
	}

	/**
	 * Replaces hero part images for a visual variant and a level. files and parts run in parallel:
	 * parts[n] names the one-based frames entry whose first image becomes files[n]. With a slot-3
	 * item equipped, the parts its gunner needs are added if the variant lacks them.
	 */
	public final void loadHeroImages(int variant, int level) {
		// Clears the previous part images before the new ones load.
		releaseHeroImages();
		String[] files = null;
		// E.g. variant 1 at level 2 loads hero_1_level2, hero_3_level2 and hero_4_level1 into
		// parts 1, 3 and 4.
		switch (variant) {
		case 0:
		case 2:
			files = new String[] { "hero_1_level" + level + ".png", "hero_2_level" + level + ".png",
					"hero_4_level1.png" };
			break;
		case 1:
			files = new String[] { "hero_1_level" + level + ".png", "hero_3_level" + level + ".png",
					"hero_4_level1.png" };
			break;
		case 3:
		case 7:
			files = new String[] { "hero_3_level" + level + ".png", "hero_4_level1.png" };
			break;
		case 4:
		case 5:
		case 6:
			files = new String[] { "hero_2_level" + level + ".png", "hero_4_level1.png" };
			break;
		case 8:
			files = new String[] { "hero_4_level" + level + ".png", "hero_3_level" + level + ".png" };
			break;
		default:
			break;
		}
		int[] parts = null;
		switch (variant) {
		case 0:
		case 2:
			parts = new int[] { 1, 2, 4 };
			break;
		case 1:
			parts = new int[] { 1, 3, 4 };
			break;
		case 3:
		case 7:
			parts = new int[] { 3, 4 };
			break;
		case 4:
		case 5:
		case 6:
			parts = new int[] { 2, 4 };
			break;
		case 8:
			parts = new int[] { 4, 3 };
			break;
		default:
			break;
		}

		// Merges the gunner's parts into the list without duplicates; e.g. variant 4 (parts 2 and
		// 4) with WAGON_WEAPON2 (parts 1 and 2) ends with parts 2, 4 and 1.
		if (canvas.profile.equipped[3] != null) {
			int[] gunnerParts = null;
			String[] gunnerFiles = null;
			if (canvas.profile.equipped[3].kind == ItemTypes.WAGON_WEAPON2) {
				gunnerParts = new int[] { 1, 2 };
				gunnerFiles = new String[] { "hero_1_level" + level + ".png", "hero_2_level" + level + ".png" };
			} else if (canvas.profile.equipped[3].kind == ItemTypes.WAGON_WEAPON5) {
				gunnerParts = new int[] { 2 };
				gunnerFiles = new String[] { "hero_2_level" + level + ".png" };
			}

			// add the parts needed by the wagon gunner that are not loaded yet
			Vector partList = new Vector();
			Vector fileList = new Vector();
			for (int t = 0; t < parts.length; t++) {
				partList.addElement(new Integer(parts[t]));
				fileList.addElement(files[t]);
			}
			for (int t = 0; t < gunnerParts.length; t++) {
				boolean found = false;
				for (int t2 = 0; t2 < parts.length; t2++) {
					if (((Integer) partList.elementAt(t2)).intValue() == gunnerParts[t]) {
						found = true;
						break;
					}
				}
				if (!found) {
					partList.addElement(new Integer(gunnerParts[t]));
					fileList.addElement(gunnerFiles[t]);
				}
			}
			// The Vectors are copied back into arrays, so the load loop below handles both cases
			// alike.
			parts = new int[partList.size()];
			files = new String[fileList.size()];
			for (int t = 0; t < partList.size(); t++) {
				parts[t] = ((Integer) partList.elementAt(t)).intValue();
				files[t] = (String) fileList.elementAt(t);
			}
		}
		// Frame entries are Image arrays; slot 0 gets the loaded image, while releaseHeroImages
		// clears slots 0 and 1.
		for (int n = 0; n < parts.length; n++) {
			((Image[]) heroSprite.frames.elementAt(parts[n] - 1))[0] = ImageCache.load("/" + files[n]);
		}
	}

	/**
	 * Nulls both images of the first four frame entries and requests garbage collection before new
	 * part images load.
	 */
	private void releaseHeroImages() {
		for (int i = 0; i < 4; i++) {
			((Image[]) heroSprite.frames.elementAt(i))[0] = null;
			((Image[]) heroSprite.frames.elementAt(i))[1] = null;
		}
		System.gc();
	}

	/**
	 * Advances the loading screen only while it is visible.
	 */
	private static void loadingStep() {
		if (GameCanvas.loadingVisible) {
			LoadingScreen.instance.step();
		}
	}

	/**
	 * Posts the same event that scheduleEvents posts first, with the delay chosen by the caller.
	 */
	public static void scheduleItemSpawn(int delay) {
		EventQueue.post(new GameEvent(0, 2, delay));
	}

	/**
	 * Queues three events: the first after 1000 ms (skipped for level 0); a second whose delay
	 * shrinks by 180 ms for every nine levels, floored at 2000 ms (e.g. current index 17 gives
	 * 3100 - 2*180 = 2740); and a third after 2000 ms.
	 */
	private static void scheduleEvents(int level) {
		if (level != 0) {
			EventQueue.post(new GameEvent(0, 2, 1000));
		}
		int interval = 3100 - (Levels.current + 1) / 9 * 180;
		if (interval < 2000) {
			interval = 2000;
		}
		EventQueue.post(new GameEvent(1, 0, interval));
		EventQueue.post(new GameEvent(2, 3, 2000));
	}

	/**
	 * Shrinks by 180 ms for every ten levels with a 1000 ms floor; e.g. index 29 gives 1700 -
	 * 3*180 = 1160, and index 39 gives 980, which is raised to 1000.
	 */
	public static final int getAttackDelay() {
		int delay = 1700 - (Levels.current + 1) / 10 * 180;
		if (delay < 1000) {
			delay = 1000;
		}
		return delay;
	}

	/**
	 * Mode 4 gets a countdown of the level's time limit that reports id 12, which onTimer treats
	 * as a win; other modes get a timer with no limit. Both timers start here only when there is
	 * no briefing; otherwise they start after the last start page.
	 */
	private void createTimers(int level) {
		levelTimer = null;
		if (Levels.getMode() == 4) {
			levelTimer = new GameTimer(Levels.getTimeLimit(level), this, 12, true);
		} else {
			levelTimer = new GameTimer(-1, this, -1, false);
		}
		clockTimer = new GameTimer(1000, this, 3);
		if (briefStart.size() == 0 && levelTimer != null) {
			levelTimer.start();
			clockTimer.start();
		}
	}

	/**
	 * Rebuilds all four HUD texts; any exception is swallowed so the caller can go on.
	 */
	private void refreshHud() {
		try {
			updateKillsText();
			updateHealthText();
			updateAmmoText();
			updateTimeText();
		} catch (Exception e) {
		}
	}

	/**
	 * Levels whose type-0 enemy count is -1 show kills so far; other levels show kills still
	 * needed, e.g. a target of 30 with 12 kills shows 0018.
	 */
	private void updateKillsText() {
		hudDirty = true;
		if (Levels.getEnemyCount(Levels.current, 0) == -1) {
			killsText = formatNumber(getKillCount());
		} else {
			killsText = formatNumber(Levels.getKillTarget(Levels.current) - getKillCount());
		}
	}

	public final void updateHealthText() {
		hudDirty = true;
		healthText = formatNumber(hero.health);
	}

	public final void updateAmmoText() {
		hudDirty = true;

		// Negative ammo is shown as 0000.
		if (hero.getAmmo() <= -1) {
			ammoText = formatNumber(0);
		} else {
			ammoText = formatNumber(hero.getAmmo());
		}
	}

	/**
	 * Formats levelTimer seconds as mm:ss; e.g. 125 seconds gives min 2 and secs |120 - 125| = 5,
	 * so 02:05.
	 */
	private void updateTimeText() {
		hudDirty = true;
		if (levelTimer == null) {
			timeText = zeroTime;
			return;
		}
		textBuffer.setLength(0);
		int min = levelTimer.getSeconds() / 60;
		int secs = Math.abs((min * 60) - levelTimer.getSeconds());
		if (min < 10) {
			textBuffer.append("0");
		}
		textBuffer.append(min);
		textBuffer.append(":");
		if (secs < 10) {
			textBuffer.append("0");
		}
		textBuffer.append(secs);
		timeText = textBuffer.toString().toCharArray();
	}

	/**
	 * Left-pads with zeros to four characters: 7 gives 0007, 42 gives 0042, 300 gives 0300; 1000
	 * and above are printed as they are.
	 */
	private char[] formatNumber(int number) {
		textBuffer.setLength(0);
		if (number >= 1000) {
			textBuffer.append(number);
		} else if (number >= 100) {
			textBuffer.append("0");
			textBuffer.append(number);
		} else if (number >= 10) {
			textBuffer.append("00");
			textBuffer.append(number);
		} else {
			textBuffer.append("000");
			textBuffer.append(number);
		}
		return textBuffer.toString().toCharArray();
	}

	private void resetKills() {
		killsByWeapon = new int[9];
	}

	/**
	 * Counts the kill under the weapon's type (0..8 fits the array), reports the kill and
	 * weapon-kill achievements, and refreshes the kills readout.
	 */
	public final void registerKill(Item weapon) {
		killsByWeapon[weapon.getType()]++;

		canvas.achievements.report(AchievementIds.KILLS, 1, null);
		canvas.achievements.report(AchievementIds.WEAPON_KILLS, 1, weapon);
		updateKillsText();
	}

	public final int getKillCount() {
		int c = 0;
		for (int i = 0; i < 9; i++) {
			c += killsByWeapon[i];
		}

		return c;
	}

	/**
	 * Every level is 22 road tiles long, except level index 2 and any mode 3 level, which use 16;
	 * e.g. 64-pixel tiles give 1408 and 1024. hero.applyLevelLength runs between the general
	 * setting and these exceptions.
	 */
	private void setupLevelLengths() {
		for (int i = 0; i < Levels.lengths.length; i++) {
			Levels.lengths[i] = 22 * roadTileWidth;
		}
		hero.applyLevelLength();
		switch (Levels.current + 1) {
		case 3:
			Levels.lengths[Levels.current] = 16 * roadTileWidth;
			break;

		default:
			break;
		}
		Levels.shortLength = 16 * roadTileWidth;
		if (Levels.getMode() == 3) {
			Levels.lengths[Levels.current] = 16 * roadTileWidth;
		}
	}

	/**
	 * Builds three 10x2 hill layers from images 222, 221 and 220 (cut into 2, 5 and 1 tiles
	 * across) and fills them from a random /u_h_ map. The map format: a char section count, rows
	 * and cols, then per section a skipped char, and for tile sections another skipped char
	 * followed by rows*cols tile chars stored one higher than the index passed to setCell.
	 */
	private final void loadHills() {
		farHills = new TileLayer(10, 2, Resources.images[222], Resources.widths[222] / 2, Resources.heights[222]);
		midHills = new TileLayer(10, 2, Resources.images[221], Resources.widths[221] / 5, Resources.heights[221]);
		nearHills = new TileLayer(10, 2, Resources.images[220], Resources.widths[220], Resources.heights[220]);

		int baseOffset1 = FixedPoint.toFixed(111);
		int baseOffset2 = FixedPoint.toFixed(169);
		int baseOffset3 = FixedPoint.toFixed(60);

		// heightRatio is 480 divided by the screen height in fixed point; dividing each base
		// offset by it scales the offset to the screen, e.g. at height 240 the ratio is 2 and 111
		// becomes about 55.
		int heightRatio = FixedPoint.div(FixedPoint.toFixed(480), FixedPoint.toFixed(GameCanvas.height));
		System.out.println("heightRatio: " + heightRatio);
		hillOffset1 = FixedPoint.toInt(FixedPoint.div(baseOffset1, heightRatio));
		hillOffset2 = FixedPoint.toInt(FixedPoint.div(baseOffset2, heightRatio));
		hillOffset3 = FixedPoint.toInt(FixedPoint.div(baseOffset3, heightRatio));
		System.out.println("hillOffset1: " + hillOffset1);
		System.out.println("hillOffset2: " + hillOffset2);
		System.out.println("hillOffset3: " + hillOffset3);

		// A read failure is swallowed, leaving cells not yet read as the TileLayer had them.
		try {
			InputStream is1 = getClass().getResourceAsStream("/u_h_" + Rnd.nextInt(2) + ".b");
			DataInputStream dis = new DataInputStream(is1);

			int cellCount = dis.readChar();
			int rows = dis.readChar();
			int cols = dis.readChar();

			for (int i = 0; i < cellCount; i++) {
				dis.readChar();
				switch (i) {
				case 0:
					dis.readChar();
					for (int j = 0; j < rows; j++) {
						for (int k = 0; k < cols; k++) {
							int imgIndex = (dis.readChar() - 1);
							farHills.setCell(j, k, imgIndex);
						}
					}
					break;
				case 1:
					dis.readChar();
					for (int j = 0; j < rows; j++) {
						for (int k = 0; k < cols; k++) {
							int imgIndex = (dis.readChar() - 1);
							midHills.setCell(j, k, imgIndex);
						}
					}
					break;
				case 2:
					dis.readChar();
					for (int j = 0; j < rows; j++) {
						for (int k = 0; k < cols; k++) {
							int imgIndex = (dis.readChar() - 1);
							nearHills.setCell(j, k, imgIndex);
						}
					}
					break;
				default:
					break;
				}
			}
			dis.close();
			is1.close();
		} catch (Exception exc) {
		}
	}

	private final void loadMountains() {
		mountains = new TileLayer(20, 1, Resources.images[219], mountainTileWidth, mountainTileHeight);
		// Mountains are lowered by 8/35 of one road row; e.g. a 128-pixel road image (64-pixel
		// rows) gives 14.
		mountainOffset = 8 * (Resources.heights[227] >> 1) / 35;

		try {
			InputStream is1 = getClass().getResourceAsStream("/u_m_" + Rnd.nextInt(3) + ".b");
			DataInputStream dis = new DataInputStream(is1);

			int cellCount = dis.readChar();
			int rows = dis.readChar();
			int cols = dis.readChar();

			for (int i = 0; i < cellCount; i++) {
				dis.readChar();
				switch (i) {
				case 0:
					dis.readChar();
					for (int j = 0; j < rows; j++) {
						for (int k = 0; k < cols; k++) {
							int imgIndex = (dis.readChar() - 1);
							mountains.setCell(j, k, imgIndex);
						}
					}
					break;
				default:
					break;
				}
			}
			dis.close();
			is1.close();
		} catch (Exception exc) {
		}
	}

	/**
	 * Fills the 40x4 road layer and both object layers from one of three random /u_c_ maps.
	 * Sections 1 and 2 list back and front objects: a short count, then per object a char image
	 * index and two int coordinates stored for a reference layout and scaled here to the screen.
	 */
	private final void loadRoad() {
		int yDelta = 0;
		road = new TileLayer(40, 4, Resources.images[227], roadTileWidth, roadTileHeight);
		backObjects = new ObjectLayer();
		frontObjects = new ObjectLayer();
		backObjects.clear();
		frontObjects.clear();
		// Coordinates are divided by base/screen in fixed point; e.g. a screen using 71x81 gives a
		// divisor of 2 horizontally, so a stored x of 400 becomes 200.
		int baseObW = FixedPoint.toFixed(142);
		int obW = 1;
		int baseObH = FixedPoint.toFixed(161);
		int obH = 1;

		// object coordinates are stored for a reference resolution
		if (GameCanvas.height == 480 && GameCanvas.width == 800) {
			obW = FixedPoint.toFixed(142);
			obH = FixedPoint.toFixed(161);
			yDelta = 57;
		} else if (GameCanvas.width == 640 && GameCanvas.height > 400 && GameCanvas.width > GameCanvas.height) {
			obW = FixedPoint.toFixed(107);
			obH = FixedPoint.toFixed(121);
		} else if (GameCanvas.height == 360 && GameCanvas.width == 640) {
			obW = FixedPoint.toFixed(107);
			obH = FixedPoint.toFixed(121);
		} else if (GameCanvas.width == 320 && GameCanvas.height > 190 && GameCanvas.height < 380) {
			obW = FixedPoint.toFixed(50);
			obH = FixedPoint.toFixed(56);
		} else if (GameCanvas.width == 176 && GameCanvas.width < GameCanvas.height) {
			obW = FixedPoint.toFixed(50);
			obH = FixedPoint.toFixed(56);
			yDelta = 1;
		} else if (GameCanvas.width == 128 && GameCanvas.width < GameCanvas.height) {
			obW = FixedPoint.toFixed(38);
			obH = FixedPoint.toFixed(42);
		} else if (GameCanvas.width == 220 && GameCanvas.height == 176) {
			obW = FixedPoint.toFixed(38);
			obH = FixedPoint.toFixed(42);
		} else if (GameCanvas.width == 400 && GameCanvas.width > GameCanvas.height) {
			obW = FixedPoint.toFixed(50);
			obH = FixedPoint.toFixed(56);
		} else if (GameCanvas.width == 480 && GameCanvas.height < 370) {
			obW = FixedPoint.toFixed(107);
			obH = FixedPoint.toFixed(121);
		} else if (GameCanvas.width == 320 && GameCanvas.height > 390) {
			obW = FixedPoint.toFixed(107);
			obH = FixedPoint.toFixed(121);
		} else if (GameCanvas.width == 240 && GameCanvas.height < 360) {
			obW = FixedPoint.toFixed(71);
			obH = FixedPoint.toFixed(81);
			yDelta = 0;
		} else if (GameCanvas.width == 240 && GameCanvas.height >= 360) {
			obW = FixedPoint.toFixed(71);
			obH = FixedPoint.toFixed(81);
			yDelta = 0;
		}

		int horObOffset = FixedPoint.div(baseObW, obW);
		int vertObOffset = FixedPoint.div(baseObH, obH);

		InputStream is2 = null;
		DataInputStream dis = null;
		try {
			int mapIndex = Rnd.nextInt(3);
			is2 = getClass().getResourceAsStream("/u_c_" + mapIndex + ".b");
			dis = new DataInputStream(is2);

			int cellCount = dis.readChar();
			int rows = dis.readChar();
			int cols = dis.readChar();

			for (int i = 0; i < cellCount; i++) {
				dis.readChar();
				switch (i) {
				case 0:
					dis.readChar();
					for (int j = 0; j < rows; j++) {
						for (int k = 0; k < cols; k++) {
							int imgIndex = (dis.readChar() - 1);
							road.setCell(j, k, imgIndex);
						}
					}
					break;
				case 1: {
					short objcount = dis.readShort();
					for (int j = 0; j < objcount; j++) {
						char obImageIndex = dis.readChar();
						int baseX = dis.readInt();
						int baseY = dis.readInt();
						int scrX = FixedPoint.toInt(FixedPoint.div(FixedPoint.toFixed(baseX), horObOffset));
						int scrY = FixedPoint.toInt(FixedPoint.div(FixedPoint.toFixed(baseY), vertObOffset));

						// Objects with indexes 20 and 11 are skipped. Objects whose resolved image
						// is 214-217 or 224 are pinned at y = hudHeight; the rest are placed
						// relative to the road top, adjusted by yDelta and bottomOffset.
						if (obImageIndex != 20 && obImageIndex != 11) {
							switch (Resources.imageIndexOf(obImageIndex)) {
							case 214:
							case 215:
							case 216:
							case 217:
							case 224:
								backObjects.add(scrX, hudHeight, obImageIndex);
								break;
							default:
								backObjects.add(scrX, roadY + scrY + yDelta + bottomOffset, obImageIndex);
								break;
							}
						}
					}
					break;
				}
				case 2: {
					short objcount = dis.readShort();
					for (int j = 0; j < objcount; j++) {
						char obImageIndex = dis.readChar();
						int baseX = dis.readInt();
						int baseY = dis.readInt();
						int scrX = FixedPoint.toInt(FixedPoint.div(FixedPoint.toFixed(baseX), horObOffset));
						int scrY = FixedPoint.toInt(FixedPoint.div(FixedPoint.toFixed(baseY), vertObOffset));

						if (obImageIndex != 20 && obImageIndex != 11) {
							switch (Resources.imageIndexOf(obImageIndex)) {
							case 214:
							case 215:
							case 216:
							case 217:
							case 224:
								frontObjects.add(scrX, hudHeight, obImageIndex);
								break;
							default:
								frontObjects.add(scrX, roadY + scrY + yDelta + bottomOffset, obImageIndex);
								break;
							}
						}
					}
					break;
				}
				default:
					break;
				}
			}
		} catch (Exception exc) {
			System.out.println("loadRoad exception: " + exc);
		}
		// The streams are closed in a separate block, so they are closed after a read error as
		// well.
		try {
			if (dis != null) {
				dis.close();
			}
			if (is2 != null) {
				is2.close();
			}
		} catch (Exception exc) {
			System.out.println("loadRoad closing streams exception: " + exc);
		}
	}

	/**
	 * Empties both page lists and refills them; level indexes above 29 use mode-based text keys,
	 * lower ones per-level keys.
	 */
	private void loadBrief(int level) {
		briefStart.removeAllElements();
		briefEnd.removeAllElements();
		StringBuffer sbStart = new StringBuffer();
		StringBuffer sbEnd = new StringBuffer();
		if (level > 29) {
			loadModeBrief(level, sbStart, sbEnd);
			return;
		}
		loadStoryBrief(level, sbStart, sbEnd);
	}

	/**
	 * Collects BRIEF_START_<level+1>_<n> for n = 0, 1, ... until a lookup returns null, then
	 * BRIEF_END_ keys the same way; e.g. level index 4 reads BRIEF_START_5_0, BRIEF_START_5_1 and
	 * so on. In mode 4 the first start page's [XX] is replaced by the time limit in seconds. A
	 * caught failure keeps the pages already collected.
	 */
	private void loadStoryBrief(int level, StringBuffer sbStart, StringBuffer sbEnd) {
		try {
			int index = 0;
			sbStart.append("BRIEF_START_");
			sbStart.append(level + 1);
			sbStart.append("_");
			sbStart.append(index++);
			String stext = Resources.texts[0].get(sbStart.toString());
			if (Levels.getMode() == 4 && stext.indexOf("[XX]") >= 0) {
				stext = Utils.replace("[XX]", "" + (Levels.getTimeLimit(level) / 1000), stext);
			}
			while (stext != null) {
				// The buffer is emptied before each new key is built, so it never holds more than
				// one key.
				sbStart.setLength(0);
				briefStart.addElement(stext);
				sbStart.append("BRIEF_START_");
				sbStart.append(level + 1);
				sbStart.append("_");
				sbStart.append(index++);
				stext = Resources.texts[0].get(sbStart.toString());
			}
			sbStart.setLength(0);
		} catch (Throwable t) {
		}
		// The first start page is laid out and its image loaded right away, because init can open
		// in the briefing state.
		try {
			layoutBriefStart();
		} catch (Exception e) {
		}
		loadBriefImage();
		try {
			int index = 0;
			sbEnd.append("BRIEF_END_");
			sbEnd.append(level + 1);
			sbEnd.append("_");
			sbEnd.append(index++);
			String stext = Resources.texts[0].get(sbEnd.toString());
			while (stext != null) {
				sbEnd.setLength(0);
				briefEnd.addElement(stext);
				sbEnd.append("BRIEF_END_");
				sbEnd.append(level + 1);
				sbEnd.append("_");
				sbEnd.append(index++);
				stext = Resources.texts[0].get(sbEnd.toString());
			}
			sbEnd.setLength(0);
		} catch (Throwable t) {
		}
	}

	/**
	 * Collects pages the same way as loadStoryBrief, but keys come from appendModeKey and depend
	 * on the mode rather than the level; start and end pages use the same key sequence.
	 */
	private void loadModeBrief(int level, StringBuffer sbStart, StringBuffer sbEnd) {
		try {
			int index = 0;
			appendModeKey(sbStart, index++);
			String stext = Resources.texts[0].get(sbStart.toString());
			if (Levels.getMode() == 4 && stext.indexOf("[XX]") >= 0) {
				stext = Utils.replace("[XX]", "" + (Levels.getTimeLimit(level) / 1000), stext);
			}
			while (stext != null) {
				sbStart.setLength(0);
				briefStart.addElement(stext);
				appendModeKey(sbStart, index++);
				stext = Resources.texts[0].get(sbStart.toString());
			}
			sbStart.setLength(0);
		} catch (Throwable t) {
		}
		try {
			layoutBriefStart();
		} catch (Exception e) {
		}
		loadBriefImage();
		try {
			int index = 0;
			appendModeKey(sbEnd, index++);
			String stext = Resources.texts[0].get(sbEnd.toString());
			while (stext != null) {
				sbEnd.setLength(0);
				briefEnd.addElement(stext);
				appendModeKey(sbEnd, index++);
				stext = Resources.texts[0].get(sbEnd.toString());
			}
			sbEnd.setLength(0);
		} catch (Throwable t) {
		}
	}

	/**
	 * Mode 4 uses OPAT_TIME_<n> and mode 5 OPAT_NEST_DESTROY_<n>; other modes append nothing.
	 */
	private static void appendModeKey(StringBuffer sb, int index) {
		switch (Levels.getMode()) {
		case 4:
			sb.append("OPAT_TIME_");
			sb.append(index);
			break;
		case 5:
			sb.append("OPAT_NEST_DESTROY_");
			sb.append(index);
			return;
		default:
			break;
		}
	}

	/**
	 * Drops the page on screen. It returns true after laying out the next page and loading its
	 * image, or false after removing the last page. The old image is unloaded before the removal,
	 * since its id is looked up from the list.
	 */
	private boolean nextBriefStart() {
		boolean ret = true;
		if (briefStart.size() > 1) {
			unloadBriefImage();
			briefStart.removeElementAt(0);

			try {
				layoutBriefStart();
				loadBriefImage();
			} catch (Exception e) {
			}
		} else {
			briefStart.removeElementAt(0);
			ret = false;
		}
		return ret;
	}

	/**
	 * Wraps page 0 to the text width and sets the panel height to six margins plus the text
	 * height, but never below 500/1173 of the screen; panel and text area are centred vertically.
	 * E.g. 150 pixels of text with margin 4 need 174, so on a 480-high screen the 204 minimum
	 * wins.
	 */
	private void layoutBriefStart() {
		textBox.setText((String) briefStart.elementAt(0), briefTextArea.width);
		int textHeight = textBox.getHeight();
		int h = 6 * briefMargin + textHeight;
		if (h < GameCanvas.height * 500 / 1173) {
			h = GameCanvas.height * 500 / 1173;
		}
		briefPanel.height = h;
		briefPanel.y = GameCanvas.centerY - (briefPanel.height >> 1);
		briefTextArea = new Rect(briefPanel.width - briefTextWidth - briefMargin, GameCanvas.centerY
				- ((textHeight + 2 * briefMargin) >> 1), briefTextWidth, textHeight + 2 * briefMargin);
		briefTextArea.setOrigin(briefTextArea.x, briefTextArea.y);
	}

	/**
	 * Same stepping as nextBriefStart for the end pages; here layoutBriefEnd loads the new page's
	 * image.
	 */
	private boolean nextBriefEnd() {
		boolean ret = true;
		if (briefEnd.size() > 1) {
			unloadBriefImage();
			briefEnd.removeElementAt(0);
			try {
				layoutBriefEnd();
			} catch (Exception e) {
			}
		} else {
			briefEnd.removeElementAt(0);
			ret = false;
		}
		return ret;
	}

	private void layoutBriefEnd() {
		textBox.setText((String) briefEnd.elementAt(0), briefTextArea.width);
		int textHeight = textBox.getHeight();
		int h = 6 * briefMargin + textHeight;
		if (h < GameCanvas.height * 500 / 1173)
			h = GameCanvas.height * 500 / 1173;
		briefPanel.height = h;
		briefPanel.y = GameCanvas.centerY - (briefPanel.height >> 1);
		briefTextArea = new Rect(briefPanel.width - briefTextWidth - briefMargin, GameCanvas.centerY
				- ((textHeight + 2 * briefMargin) >> 1), briefTextWidth, textHeight + 2 * briefMargin);
		briefTextArea.setOrigin(briefTextArea.x, briefTextArea.y);
		loadBriefImage();
	}

	/**
	 * Chooses target and objective from the one-based level number and the mode. Levels 2, 3, 4, 5
	 * and 7 use fixed story setups. Other levels go by mode: 2 and 4 have no target, 3 places the
	 * wagon near the end to be found, 5 places a nest with an overlay at the centre to destroy,
	 * and the rest defend the wagon next to the centre. Health is then reset, and the stars or
	 * wagon animation is prepared.
	 */
	private void setupObjective(int level) {
		level++;
		targetImage = -1;
		targetOverlay = -1;
		objective = 0;
		targetMaxHealth = 300;
		starsAnim = null;
		wagonAnim = null;
		if (level != 2 && level != 3 && level != 4 && level != 5 && level != 7) {
			switch (Levels.getMode()) {
			case 2:
			case 4:
				break;
			case 3:
				if (Resources.images[199] == null) {
					Resources.load(199);
				}
				targetImage = 199;
				// Gunner reach is half the wagon width plus the weapon range; e.g. width 120 and
				// range 100 give 160.
				gunnerRange = (Resources.widths[targetImage] >> 1) + WeaponStats.ranges[2];
				cannonRange = (Resources.widths[targetImage] >> 1) + WeaponStats.ranges[5];
				objective = 0;
				// Targets to find sit half a screen plus half their width before the level end,
				// which is fully inside the view when the camera stops at the end.
				targetX = Levels.getLength() - GameCanvas.centerX - (Resources.widths[targetImage] >> 1);
				break;
			case 5:
				targetMaxHealth = 500;
				targetImage = 83;
				targetOverlay = 84;
				Resources.load(targetImage);
				Resources.load(targetOverlay);
				objective = 2;
				targetX = Levels.getLength() >> 1;
				break;
			default:
				if (Resources.images[199] == null) {
					Resources.load(199);
				}
				targetImage = 199;
				objective = 1;
				// Targets to defend sit one target width right of the level centre.
				targetX = (Levels.getLength() >> 1) + Resources.widths[targetImage];
				gunnerRange = (Resources.widths[targetImage] >> 1) + WeaponStats.ranges[2];
				cannonRange = (Resources.widths[targetImage] >> 1) + WeaponStats.ranges[5];
				break;
			}
		} else {
			// Story levels start from the defended wagon and then swap image, health and objective
			// per level.
			if (Resources.images[199] == null) {
				Resources.load(199);
			}
			targetImage = 199;
			objective = 1;
			targetX = (Levels.getLength() >> 1) + Resources.widths[targetImage];
			gunnerRange = (Resources.widths[targetImage] >> 1) + WeaponStats.ranges[2];
			cannonRange = (Resources.widths[targetImage] >> 1) + WeaponStats.ranges[5];
			switch (level) {
			case 2:
				Resources.unload(199);
				if (Resources.images[201] == null) {
					Resources.load(201);
				}
				targetImage = 201;
				targetMaxHealth = 200;
				objective = 1;
				targetX = (Levels.getLength() >> 1) + Resources.widths[targetImage];
				break;
			case 3:
			case 4:
				Resources.unload(199);
				if (Resources.images[82] == null) {
					Resources.load(82);
				}
				targetImage = 82;
				targetMaxHealth = 200;
				// Level 3 asks the player to find this target and level 4 to defend it.
				if (level == 3)
					objective = 0;
				else if (level == 4)
					objective = 1;
				if (objective == 0) {
					targetX = Levels.getLength() - GameCanvas.centerX - (Resources.widths[targetImage] >> 1);
				} else {
					targetX = (Levels.getLength() >> 1) + Resources.widths[targetImage];
				}
				break;
			case 5:
				objective = 0;
				targetX = Levels.getLength() - GameCanvas.centerX - (Resources.widths[targetImage] >> 1);
				break;
			case 7:
				Resources.unload(199);
				if (Resources.images[202] == null) {
					Resources.load(202);
				}
				targetImage = 202;
				targetMaxHealth = 200;
				objective = 1;
				targetX = (Levels.getLength() >> 1) + Resources.widths[targetImage];
				break;
			default:
				break;
			}
		}
		// The radius is two thirds of half the width; e.g. width 120 gives 40.
		if (targetImage != -1) {
			targetHealth = targetMaxHealth;
			targetRadius = 2 * (Resources.widths[targetImage] >> 1) / 3;
			// A target other than the defended wagon gets the stars animation, in mode 3 only; the
			// defended wagon gets a gunner animation only when a slot-3 item is equipped.
			if (targetImage != 199 || objective != 1) {
				try {
					if (Levels.getMode() == 3) {
						starsSprite = SpriteLoader.load("/hviezdicky.anu", false, ImageCache.getInstance());
						starsAnim = new AnimatedSprite(starsSprite, -100, -100);

						if (targetImage == 201 || targetImage == 82 || targetImage == 202) {
							starsAnim.setAnimation(1);
						} else {
							starsAnim.setAnimation(2);
							starsAnim.setLoopMode(0);
						}
					}
				} catch (Exception exc) {
				}
			} else {
				try {
					if (canvas.profile.equipped[3] != null) {
						wagonSprite = SpriteLoader.load("/voz.anu", false, ImageCache.getInstance());
						// The wagon sprite stands at targetX, one image height above the ground
						// line.
						wagonAnim = new AnimatedSprite(wagonSprite, targetX, GameCanvas.groundY
								- (Resources.heights[targetImage] << 3) / 8);

						// WAGON_WEAPON2 mans the wagon with gunner 0 and weapon type 2,
						// WAGON_WEAPON5 with gunner 1 and type 5; each starts on its idle
						// animation.
						if (canvas.profile.equipped[3].kind == ItemTypes.WAGON_WEAPON2) {
							wagonGunner = 0;
							wagonRange = gunnerRange;
							wagonWeapon = new Item(2, 0);
							setWagonAnimation(wagonAnimations[0][0]);
						} else if (canvas.profile.equipped[3].kind == ItemTypes.WAGON_WEAPON5) {
							wagonGunner = 1;
							wagonWeapon = new Item(5, 0);
							setWagonAnimation(wagonAnimations[1][0]);
							wagonRange = cannonRange;
						}
						wagonAnim.setLoopMode(0);
					}
				} catch (Exception exc) {
				}
			}
		}
	}

	/**
	 * Centres the view on the hero, then clamps it to 0..length - width; a level narrower than the
	 * screen is centred instead. E.g. length 1408, width 320 and hero at 1300 give 1140, clamped
	 * to 1088.
	 */
	private void updateCamera(Hero target) {
		if (target != null) {
			cameraX = target.x - GameCanvas.centerX;
		} else {
			cameraX = -GameCanvas.centerX;
		}

		if (cameraX < 0)
			cameraX = 0;
		if (Levels.getLength() >= GameCanvas.width) {
			if (cameraX + GameCanvas.width > Levels.getLength()) {
				cameraX = Levels.getLength() - GameCanvas.width;
			}
		} else {
			cameraX = (GameCanvas.width - Levels.getLength()) >> 1;
		}
	}

	/**
	 * Unloads the level's images and sprite sets, disposes the tile layers, nulls scene, layout
	 * and sprite references, clears the event queue and releases the image cache prepared in init.
	 * It expects init to have completed, since mountains, road and several sprite data fields are
	 * used without null checks.
	 */
	public final void dispose() {
		Resources.unloadAll(new int[] { 20, 19 });
		Resources.unloadSprites(new int[] { 4, 18, 5, 0, 1, 2, 12, 13, 11 });
		Resources.unloadAll(new int[] { 219, 220, 221, 222, 223, 227, 40, 41, 207, 208, 209, 210, 211, 212, 213, 214,
				215, 216, 217, 218, 224, 225, 226, 78, 228 });
		Resources.unload(67);
		Resources.unload(68);
		arrowLeft = null;
		arrowRight = null;
		arrowDown = null;
		backgroundTile = null;
		hudImage = null;
		if (targetImage != -1) {
			Resources.unload(targetImage);
		}

		if (farHills != null) {
			farHills.dispose();
		}
		farHills = null;

		if (midHills != null) {
			midHills.dispose();
		}
		midHills = null;

		if (nearHills != null) {
			nearHills.dispose();
		}
		nearHills = null;

		mountains.dispose();
		mountains = null;

		road.dispose();
		road = null;

		backObjects = null;
		frontObjects = null;

		briefTextArea = null;

		textBox = null;
		hero = null;
		companion = null;
		for (int i = 0, length = enemies.length; i < length; i++) {
			enemies[i] = null;
		}
		enemies = null;

		clearRects(pauseButtons);
		pauseButtons = null;
		clearRects(softkeys);
		softkeys = null;
		clearRects(resultButtons);
		resultButtons = null;

		resultPanel = null;
		briefPanel = null;
		briefSoftkey = null;

		pickup = null;
		slotFourDrop = null;
		slotTwoDrop = null;
		slotOneDrop = null;
		slotFiveDrop = null;

		releaseHeroImages();

		// Empties the sprite frame lists before the sprite references are dropped.
		heroSprite.frames.removeAllElements();
		if (companionSprite != null)
			companionSprite.frames.removeAllElements();

		brainSprite.frames.removeAllElements();
		womanSprite.frames.removeAllElements();
		indianSprite.frames.removeAllElements();
		lumberjackSprite.frames.removeAllElements();
		preacherSprite.frames.removeAllElements();
		bloodSprite.frames.removeAllElements();
		explosionSprite.frames.removeAllElements();

		heroSprite = null;
		companionSprite = null;
		brainSprite = null;
		womanSprite = null;
		indianSprite = null;
		lumberjackSprite = null;
		preacherSprite = null;
		bloodSprite = null;
		explosionSprite = null;
		EventQueue.clear();
		if (starsSprite != null)
			starsSprite.frames.removeAllElements();

		starsSprite = null;
		starsAnim = null;
		wagonSprite = null;
		wagonAnim = null;

		ImageCache.getInstance().release();
	}

	private static void clearRects(Rect[] arr) {
		for (int i = 0, length = arr.length; i < length; i++) {
			arr[i] = null;
		}
	}

	/**
	 * Fills the pause info rows: level name, collected coins and level earnings. From play or the
	 * countdown it opens the pause menu with focus on the first button and the level timer paused.
	 * The revive timer pauses in any state. Held inputs are cleared and the hero stopped, so
	 * nothing keeps moving after resuming.
	 */
	public final void pause() {
		// Coin count width, measured so the icon can be drawn just left of the count.
		collectedWidth = canvas.font.stringWidth(("" + collectedCoins).toCharArray());

		pauseLabels[0] = (Resources.texts[0].get("LEVEL_NAME") + " " + (Levels.current + 1)).toCharArray();

		pauseValues = new char[][] { blank, ("" + collectedCoins).toCharArray(), blank,
				("" + canvas.profile.levelEarnings).toCharArray() };

		if (state == 0 || state == 3) {
			state = 1;
			if (pauseButtons != null && pauseButtons[0] != null) {
				GameCanvas.cursor.placeAt(pauseButtons[0]);
			}

			menuIndex = 0;

			if (levelTimer != null) {
				levelTimer.pause();
			}
		}
		if (reviveTimer != null) {
			reviveTimer.pause();
		}

		Keys.reset();
		firePressed = false;
		leftPressed = false;
		rightPressed = false;
		turnLeftPressed = false;
		turnRightPressed = false;
		hero.stop();
	}

	public final void update(long delta) {
		if (state == 0) {
			// Fire takes priority over movement, and left over right when both are held. Firing
			// also needs number keys 1 and 3 released and the hero not turning, reloading, firing
			// or hurt.
			if (!firePressed) {
				if (!Keys.isHeld(3) && !leftPressed) {
					if ((Keys.isHeld(4) || rightPressed) && hero != null) {
						hero.moveRight();
					}
				} else if (hero != null) {
					hero.moveLeft();
				}
			} else if (!Keys.isKeyHeld(Canvas.KEY_NUM1) && !Keys.isKeyHeld(Canvas.KEY_NUM3)
					&& hero != null && !hero.turning && !hero.reloading && !hero.firing && !hero.hurt) {
				hero.fire(enemies);
			}

			// In defend levels, enemies head for targetX unless flagged to ignore it; in find,
			// destroy and target-less levels they get -1.
			if (objective != 0 && objective != 2) {
				if (objective == 1 && enemies != null) {
					for (int i = 0; i < maxEnemies; i++) {
						if (enemies[i] != null) {
							if (enemies[i].ignoresTarget) {
								enemies[i].update(-1, delta);
							} else {
								enemies[i].update(targetX, delta);
							}
						}
					}
				}
			} else if (enemies != null) {
				for (int i = 0; i < maxEnemies; i++) {
					if (enemies[i] != null) {
						enemies[i].update(-1, delta);
					}
				}
			}

			if (pickup != null) {
				pickup.update();
			}
			if (slotFourDrop != null) {
				slotFourDrop.update();
			}
			if (slotTwoDrop != null) {
				slotTwoDrop.update();
			}
			if (slotOneDrop != null) {
				slotOneDrop.update();
			}
			if (slotFiveDrop != null) {
				slotFiveDrop.update();
			}

			if (hero != null) {
				hero.update();
			}
			if (companion != null) {
				companion.update();
			}

			if (hero != null) {
				updateCamera(hero);
			}
			// EventQueue is advanced only in the play state here, so spawns and the end check wait
			// while paused or briefing.
			EventQueue.update();

			// floating popups rise and fade out
			if (popupActive != null && popupPositions != null && popupAge != null) {
				// Each popup rises 5 pixels per frame and expires after ten frames, when its age
				// reaches 50.
				for (int i = 0; i < 20; i++) {
					if (popupActive[i]) {
						popupPositions[i][1] -= 5;
						popupAge[i] += 5;
						if (popupAge[i] >= 50) {
							popupActive[i] = false;
						}
					}
				}
			}

			if (blinkTimer != null) {
				blinkTimer.update();
			}
			if (rewardTimer != null) {
				rewardTimer.update();
			}
			if (titleTimer != null) {
				titleTimer.update();
			}
			if (reviveTimer != null) {
				reviveTimer.update();
			}
			if (endDelayTimer != null) {
				endDelayTimer.update();
			}

			// The wagon gunner only acts in defend levels where the wagon animation was created.
			if (targetImage == 199 && objective == 1 && wagonAnim != null) {
				updateWagon();
			}
		} else if (state == 1) {
			if (softkeys != null) {
				for (int i = 0; i < softkeys.length; i++) {
					softkeys[i].animate();
				}
			}
			GameCanvas.cursor.update();
		} else if (state == 2) {
			// Reveals one result row per ticksPerRow frames. On the final tick all rows show, the
			// counter stops at -1, input unlocks and the cursor moves to the result button; e.g.
			// with 7 rows, tick 35 shows 3 rows and tick 70 ends the reveal.
			if (resultTick != -1 && resultTick <= ticksPerRow * resultLabels.length) {
				resultRowsShown = resultTick / ticksPerRow;
				resultTick++;
				if (resultTick == ticksPerRow * resultLabels.length) {
					resultRowsShown = resultLabels.length;
					resultTick = -1;
					inputLocked = false;
					GameCanvas.cursor.moveTo(resultButtons[0]);
				}
			}
			GameCanvas.cursor.update();
		} else if (state != 5 && state != 6) {
			if (state == 3) {
				if (countdownTimer != null) {
					countdownTimer.update();
				}
			} else if (state == 7) {
				if (settingsPanel != null && settingsPanel.visible) {
					settingsPanel.update(delta);
				}
				GameCanvas.cursor.update();
			} else if (state == 9) {
				if (helpPanel != null && helpPanel.visible) {
					helpPanel.update(delta);
				}
				GameCanvas.cursor.update();
			} else if (state == 8) {
				GameCanvas.cursor.update();
			}
		}
		// Ticks in every state; states that must stop time pause levelTimer instead of skipping
		// this call.
		if (levelTimer != null) {
			levelTimer.update();
			if (clockTimer != null) {
				clockTimer.update();
			}
		}

		canvas.achievements.update();
	}

	/**
	 * A hit that would take the target to zero opens the revive offer (reason 1) without applying
	 * damage, unless last is true. With less than 600 money the offer is declined at once, which
	 * calls back here with last set to finish the target. Damage is ignored while reviveTimer
	 * runs. E.g. health 40 and a hit of 50 open the offer, and health stays 40.
	 */
	public final void damageTarget(int amount, boolean last) {
		if (targetHealth - amount <= 0 && !last) {
			layoutReviveDialog(Resources.texts[0].get("BUY_REVIVE"));
			if (levelTimer != null) {
				levelTimer.pause();
			}
			reviveReason = 1;
			state = 8;
			if (canvas.profile.money - 600 < 0) {
				declineRevive();
			}
			return;
		}
		if (targetHealth <= 0 && !last) {
			return;
		}
		if (reviveTimer != null) {
			return;
		}
		targetHealth -= amount;
		if (targetHealth <= 0)
			targetHealth = 0;
	}

	/**
	 * Opens the revive offer for the hero's death (reason 0) and pauses level time; with less than
	 * 600 money it is declined at once and the hero takes the fatal damage.
	 */
	public final void offerHeroRevive() {
		layoutReviveDialog(Resources.texts[0].get("BUY_REVIVE"));
		if (levelTimer != null) {
			levelTimer.pause();
		}
		reviveReason = 0;
		state = 8;
		if (canvas.profile.money - 600 < 0) {
			declineRevive();
		}
	}

	/**
	 * Returns to play and applies the deferred loss: 9999 damage to the hero or to the target,
	 * with last set so damageTarget does not reopen the offer.
	 */
	private void declineRevive() {
		state = 0;
		if (reviveReason == 0) {
			hero.damage(9999, true);
		}
		if (reviveReason == 1) {
			damageTarget(9999, true);
		}
		updateHealthText();
	}

	/**
	 * Sets the animation and looks it up in wagonAnimations: idle entries (column 0) get loop mode
	 * 0, firing entries (column 1) loop mode -1.
	 */
	private void setWagonAnimation(int animation) {
		wagonAnim.setAnimation(animation);
		wagonAnimation = animation;
		for (int i = 0; i < 2; i++) {
			for (int row = 0; row < 2; row++) {
				if (animation == wagonAnimations[row][i]) {
					switch (i) {
					case 0:
						wagonAnim.setLoopMode(0);
						return;
					case 1:
						wagonAnim.setLoopMode(-1);
						return;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Advances the wagon sprite and shot timer every frame. Once no shot timer is pending, it aims
	 * at the closest living enemy on either side of targetX and starts the firing animation when
	 * that enemy is within wagonRange. When a firing animation has stopped, the target takes the
	 * weapon's damage, a 120 ms shot timer starts and the gunner returns to idle.
	 */
	private void updateWagon() {
		wagonAnim.update();

		if (wagonShotTimer != null) {
			wagonShotTimer.update();
		}
		if (wagonShotTimer == null || wagonShotTimer.getRemaining() <= 0) {
			// pick the closest living enemy on either side of the wagon
			nearestRight = null;
			nearestLeft = null;
			// Sentinels far outside the level, so the first enemy found on each side replaces
			// them.
			nearestRightX = 1000000;
			nearestLeftX = -1000000;
			for (int i = 0; i < maxEnemies; i++) {
				if (enemies[i] != null && enemies[i].alive && !enemies[i].dying) {
					if (enemies[i].x >= targetX && enemies[i].x < nearestRightX) {
						nearestRightX = enemies[i].x;
						nearestRight = enemies[i];
					}
					if (enemies[i].x <= targetX && enemies[i].x > nearestLeftX) {
						nearestLeftX = enemies[i].x;
						nearestLeft = enemies[i];
					}
				}
			}
			if (nearestLeft == null && nearestRight != null) {
				wagonTarget = nearestRight;
			} else if (nearestRight == null && nearestLeft != null) {
				wagonTarget = nearestLeft;
			} else if (nearestRight != null && nearestLeft != null) {
				// On equal distance the left enemy is chosen.
				if (Math.abs(nearestRight.x - targetX) < Math.abs(nearestLeft.x - targetX)) {
					wagonTarget = nearestRight;
				} else {
					wagonTarget = nearestLeft;
				}
			} else {
				wagonTarget = null;
			}
			if (wagonTarget != null) {
				// Transform 0 when the target is right of the wagon, 1 when it is at or left of
				// it.
				if (targetX < wagonTarget.x) {
					wagonAnim.setTransform((byte) 0);
				} else {
					wagonAnim.setTransform((byte) 1);
				}
				boolean attack = Math.abs(wagonTarget.x - targetX) <= wagonRange;
				if (attack) {
					int fireAnimation = wagonAnimations[wagonGunner][1];
					if (!wagonFiring) {
						wagonFiring = true;
						setWagonAnimation(fireAnimation);
					}
				}
			}
		}
		// Damage is applied only after the firing animation has stopped, using the target chosen
		// when firing began.
		if (!wagonAnim.isAnimating()) {
			if (wagonFiring && wagonAnimation == wagonAnimations[wagonGunner][1]) {
				if (wagonTarget != null) {
					if (wagonGunner == 0) {
						wagonTarget.hit(WeaponStats.damage[2], wagonWeapon, targetX);
					} else {
						wagonTarget.hit(WeaponStats.damage[5], wagonWeapon, targetX);
					}
					if (wagonShotTimer != null) {
						wagonShotTimer.restart(120, this, 11);
					} else {
						wagonShotTimer = new GameTimer(120, this, 11);
					}
					wagonShotTimer.start();
				}
				setWagonAnimation(wagonAnimations[wagonGunner][0]);
				wagonFiring = false;
			}
		}
	}

	/**
	 * Draws the scene back to front below the HUD: sky image and fill, hills, mountains, road,
	 * image 228 at the hero, enemy shadows, back objects, target, enemies, companion, revive icon,
	 * hero, reload bar, effects, overlay, target bar, drops, particles, front objects, pickup
	 * arrow, popups, reward and title boxes and the pause softkey. The HUD strip is redrawn only
	 * when hudDirty is set.
	 */
	private final void paintGame(Graphics g) {
		effectsBehind = heroEffects.drawsBehind(hero);
		g.setClip(0, hudHeight, GameCanvas.width, GameCanvas.height);

		g.drawImage(Resources.images[223], 0, hudHeight, 0);
		// Fills the band between image 223 and the mountain base with a solid colour when that
		// band has positive height.
		if (GameCanvas.height - (Resources.heights[227] >> 1) + mountainOffset - hudHeight + Resources.heights[223] > 0) {
			g.setColor(2111784);
			g.fillRect(0, hudHeight + Resources.heights[223], GameCanvas.width, GameCanvas.height
					- (Resources.heights[227] >> 1) + mountainOffset - hudHeight + Resources.heights[223]);
		}

		if (farHills != null) {
			// All three hill layers scroll at one eighth of the camera speed.
			farHills.paint(g, -(cameraX >> 3), hudHeight);

			midHills.paint(g, -(cameraX >> 3), GameCanvas.height - Resources.heights[227] - Resources.heights[221]
					+ bottomOffset);

			nearHills.paint(g, -(cameraX >> 3), GameCanvas.height - Resources.heights[227] - Resources.heights[220]
					+ Resources.heights[221] + bottomOffset);
		}

		mountains.paint(g, -FixedPoint.toInt(FixedPoint.div(FixedPoint.toFixed(cameraX), mountainParallax)),
				GameCanvas.height - (Resources.heights[227] >> 1) - Resources.heights[219] + mountainOffset
						+ bottomOffset);

		// When the road was raised, the strip left at the bottom is filled with a solid colour.
		if (bottomOffset != 0) {
			g.setColor(1842204);
			g.fillRect(0, GameCanvas.height - Math.abs(bottomOffset), GameCanvas.width, Math.abs(bottomOffset));
		}

		road.paint(g, -cameraX, roadY + bottomOffset);

		g.drawImage(Resources.images[228], hero.x - (Resources.widths[228] >> 1) - cameraX, GameCanvas.groundY
				- (Resources.heights[228] >> 1), 0);
		for (int i = 0; i < maxEnemies; i++) {
			if (enemies[i] != null) {
				enemies[i].paintShadow(g);
			}
		}
		if (effectsBehind) {
			heroEffects.paint(g, hero);
		}

		backObjects.paint(g);

		// The defended wagon's gunner animation is drawn before the wagon image. Other targets
		// draw their image centred on targetX, except overlay targets, whose base ends at targetX
		// and whose overlay, drawn after the hero, starts there.
		if (targetImage != -1) {
			if (targetImage != 199 || objective != 1) {
				if (targetOverlay == -1) {
					g.drawImage(Resources.images[targetImage], targetX - cameraX
							- (Resources.widths[targetImage] >> 1), GameCanvas.groundY
							- (Resources.heights[targetImage] << 3) / 8, 0);
					if (starsAnim != null) {
						starsAnim.setX(targetX - cameraX);
						starsAnim.setY(GameCanvas.groundY);
						starsAnim.paint(g);
						starsAnim.update();
					}
				} else {
					g.drawImage(Resources.images[targetImage], targetX - cameraX - Resources.widths[targetImage],
							GameCanvas.groundY - Resources.heights[targetImage] * 7 / 8, 0);
				}
			} else {
				if (wagonAnim != null) {
					wagonAnim.setX(targetX - cameraX);
					wagonAnim.setY(GameCanvas.groundY);
					wagonAnim.paint(g);
				}

				g.drawImage(Resources.images[targetImage], targetX - cameraX - (Resources.widths[targetImage] >> 1),
						GameCanvas.groundY - (Resources.heights[targetImage] << 3) / 8, 0);
			}
		}

		for (int i = 0; i < maxEnemies; i++) {
			if (enemies[i] != null) {
				enemies[i].paint(g);
			}
		}

		if (companion != null) {
			companion.paint(g);
		}

		if (reviveTimer != null) {
			Panels.drawFrame(g, Resources.sprites[13], reviveIconBox);
			if (reviveBlink != 2) {
				if (reviveItem == null) {
					reviveIconBox.paintImage(g, canvas.profile.equipped[5].imageId);
				} else {
					reviveIconBox.paintImage(g, reviveItem.imageId);
				}
			}
		}

		hero.paint(g);

		// Reload bar above the hero, reloadTime*4 pixels wide, with its filled width scaled from
		// reloadProgress; it fills from the left or, for the other facing, from the right.
		if (hero.reloading) {
			reloadBarWidth = Utils.scale(hero.reloadTime, hero.reloadProgress + 1, hero.reloadTime << 2);
			if ((hero.getDirection() == 0 && !hero.flipped) || (hero.getDirection() == 1 && hero.flipped)) {
				g.setColor(16776960);
				g.fillRect(hero.screenX - (hero.reloadTime << 1), hero.screenY - ImageCache.offset - barHeight,
						hero.reloadTime << 2, barHeight);
				g.setColor(barColor);
				g.fillRect(hero.screenX - (hero.reloadTime << 1), hero.screenY - ImageCache.offset - barHeight,
						reloadBarWidth, barHeight);
				g.setColor(0);
				g.drawRect(hero.screenX - (hero.reloadTime << 1), hero.screenY - ImageCache.offset - barHeight,
						hero.reloadTime << 2, barHeight);
			} else {
				g.setColor(16776960);
				g.fillRect(hero.screenX - (hero.reloadTime << 1), hero.screenY - ImageCache.offset - barHeight,
						hero.reloadTime << 2, barHeight);
				g.setColor(barColor);
				g.fillRect(hero.screenX - (hero.reloadTime << 1) + (hero.reloadTime << 2) - reloadBarWidth,
						hero.screenY - ImageCache.offset - barHeight, reloadBarWidth, barHeight);
				g.setColor(0);
				g.drawRect(hero.screenX - (hero.reloadTime << 1), hero.screenY - ImageCache.offset - barHeight,
						hero.reloadTime << 2, barHeight);
			}
		}

		if (!effectsBehind) {
			heroEffects.paint(g, hero);
		}
		if (targetOverlay != -1) {
			g.drawImage(Resources.images[targetOverlay], targetX - cameraX, GameCanvas.groundY
					- Resources.heights[targetOverlay] * 7 / 8, 0);
			if (starsAnim != null) {
				starsAnim.setX(targetX - cameraX);
				starsAnim.setY(GameCanvas.groundY);
				starsAnim.paint(g);
				starsAnim.update();
			}
		}
		if (targetImage != -1 && objective != 0) {
			// target health bar, pinned below the HUD when the target is off screen
			if (targetX - cameraX >= 0 && targetX - cameraX <= GameCanvas.width) {
				// The bar is a quarter of the screen wide, and its filled part scales with
				// targetHealth over targetMaxHealth.
				targetBarWidth = Utils.scale(targetMaxHealth, targetHealth, GameCanvas.width >> 2);
				g.setColor(16711680);
				g.fillRect(targetX - cameraX - ((GameCanvas.width >> 2) >> 1), GameCanvas.groundY
						- Resources.heights[targetImage] - (barHeight << 1), GameCanvas.width >> 2, barHeight);
				g.setColor(barColor);
				g.fillRect(targetX - cameraX - ((GameCanvas.width >> 2) >> 1), GameCanvas.groundY
						- Resources.heights[targetImage] - (barHeight << 1), targetBarWidth, barHeight);
				g.setColor(0);
				g.drawRect(targetX - cameraX - ((GameCanvas.width >> 2) >> 1), GameCanvas.groundY
						- Resources.heights[targetImage] - (barHeight << 1), GameCanvas.width >> 2, barHeight);
			} else {
				targetBarWidth = Utils.scale(targetMaxHealth, targetHealth, GameCanvas.width >> 2);
				g.setColor(16711680);
				g.fillRect(GameCanvas.centerX - ((GameCanvas.width >> 2) >> 1), hudHeight + barHeight,
						GameCanvas.width >> 2, barHeight);
				g.setColor(barColor);
				g.fillRect(GameCanvas.centerX - ((GameCanvas.width >> 2) >> 1), hudHeight + barHeight,
						targetBarWidth, barHeight);
				g.setColor(0);
				g.drawRect(GameCanvas.centerX - ((GameCanvas.width >> 2) >> 1), hudHeight + barHeight,
						GameCanvas.width >> 2, barHeight);
			}
		}

		if (pickup != null) {
			pickup.paint(g);
		}
		if (slotFourDrop != null) {
			slotFourDrop.paint(g);
		}
		if (slotTwoDrop != null) {
			slotTwoDrop.paint(g);
		}
		if (slotOneDrop != null) {
			slotOneDrop.paint(g);
		}
		if (slotFiveDrop != null) {
			slotFiveDrop.paint(g);
		}
		particles.paint(g);

		frontObjects.paint(g);

		// arrow pointing towards the pickup
		if (pickup != null && !pickup.isCollected() && pickup.isActive()) {
			// An off-screen pickup gets a side arrow at mid-height, chosen by whether it lies
			// right of the hero; a visible one gets a bobbing down arrow, with arrowRange reset to
			// 1/12 of the width each frame.
			if (!pickup.isOnScreen()) {
				if (pickup.getX() > hero.x) {
					g.drawImage(arrowRight, GameCanvas.width - (arrowRight.getWidth() << 1), GameCanvas.centerY, 0);
				} else {
					g.drawImage(arrowLeft, arrowRight.getWidth(), GameCanvas.centerY, 0);
				}
			} else {
				arrowRange = GameCanvas.width / 12;
				if (arrowDescending) {
					arrowOffset++;
				} else {
					arrowOffset--;
				}
				if (arrowOffset >= arrowRange) {
					arrowDescending = false;
				}
				if (arrowOffset <= 0) {
					arrowDescending = true;
				}
				g.drawImage(arrowDown, pickup.getX() - cameraX - arrowDown.getWidth() / 2, GameCanvas.centerY
						+ arrowOffset, 0);
			}
		}
		// Popups draw frame 0 of sprite 11, centred on their stored position through the half-size
		// offsets.
		for (int i = 0; i < 20; i++) {
			if (popupActive[i]) {
				Resources.sprites[11].setFrame(0);
				Resources.sprites[11].setPosition(popupPositions[i][0] - popupOffsetX[i] - cameraX,
						popupPositions[i][1] - popupOffsetY[i]);
				Resources.sprites[11].paint(g);
			}
		}
		if (rewardTimer != null) {
			Panels.drawFrame(g, Resources.sprites[13], rewardBox);
			g.drawImage(Resources.images[174], rewardBox.x + padding, rewardBox.getCenterY()
					- (Resources.heights[174] >> 1), 0);
			canvas.font.drawChars(g, rewardText, rewardBox.getRight() - padding, rewardBox.getCenterY(), 10);
		}
		if (titleTimer != null) {
			Panels.drawPanel(g, Resources.sprites[5], titleBox);
			titleText.paint(g, titleBox, 0, 3);
		}
		// On touch screens the pause softkey is moved just below the HUD during play; the menu
		// states put it back at the bottom.
		if (GameCanvas.touchScreen) {
			softkeys[0].y = hudHeight + 1 + (canvas.font.getHeight() + (gap << 1));
		}
		// The pause softkey is not drawn during briefings.
		if (state != 5 && state != 6) {
			if (softkeyHighlight == 0) {
				softkeys[0].paintSoftkey(g, 1, 5);
			} else {
				softkeys[0].paintSoftkey(g, 0, 5);
			}
		}

		// The HUD repaint is clipped to the strip above the scene; blink phase 2 leaves out the
		// health or kills slot.
		if (hudDirty) {
			hudDirty = false;
			g.setClip(0, 0, GameCanvas.width, hudHeight);
			g.drawImage(hudImage, 0, 0, 0);

			if (healthBlink != 2) {
				Resources.sprites[11].setFrame(0);
				// Each icon starts half the slot content width left of the slot line, and its
				// digits are anchored half that width to the right of it.
				Resources.sprites[11].setPosition(hudLeft + hudSlotWidth - (hudSlotWidths[0] >> 1),
						hudMiddleY - (Resources.frameHeights[11] >> 1));
				Resources.sprites[11].paint(g);
				canvas.digitFont.drawChars(g, healthText, hudLeft + hudSlotWidth + (hudSlotWidths[0] >> 1),
						hudMiddleY, 10);
			}

			Resources.sprites[11].setFrame(ammoFrame);
			Resources.sprites[11].setPosition(hudLeft + hudSlotWidth * 3 - (hudSlotWidths[1] >> 1),
					hudMiddleY - (Resources.frameHeights[11] >> 1));
			Resources.sprites[11].paint(g);
			canvas.digitFont.drawChars(g, ammoText, hudLeft + hudSlotWidth * 3 + (hudSlotWidths[1] >> 1), hudMiddleY,
					10);

			Resources.sprites[11].setFrame(timeFrame);
			Resources.sprites[11].setPosition(hudLeft + hudSlotWidth * 5 - (hudSlotWidths[2] >> 1),
					hudMiddleY - (Resources.frameHeights[11] >> 1));
			Resources.sprites[11].paint(g);
			canvas.digitFont.drawChars(g, timeText, hudLeft + hudSlotWidth * 5 + (hudSlotWidths[2] >> 1), hudMiddleY,
					10);

			if (killsBlink != 2) {
				Resources.sprites[11].setFrame(killsFrame);
				Resources.sprites[11].setPosition(hudLeft + hudSlotWidth * 7 - (hudSlotWidths[3] >> 1),
						hudMiddleY - (Resources.frameHeights[11] >> 1));
				Resources.sprites[11].paint(g);
				canvas.digitFont.drawChars(g, killsText, hudLeft + hudSlotWidth * 7 + (hudSlotWidths[3] >> 1),
						hudMiddleY, 10);
			}
		}

		Utils.resetClip(g);
	}

	/**
	 * Sizes the reward box from padding, icon and text and centres it on the kills slot line,
	 * pulling it left when it would pass the right edge; e.g. a right edge at 330 on a 320-wide
	 * screen moves it 10 pixels left.
	 */
	public final void layoutRewardBox() {
		rewardBoxWidth = (padding << 1) + Resources.widths[174] + canvas.font.stringWidth(rewardText);

		if (rewardBox == null) {
			rewardBox = new Rect(hudLeft + hudSlotWidth * 7 - (rewardBoxWidth >> 1), hudHeight, rewardBoxWidth,
					canvas.font.getHeight() + (gap << 1));
		} else {
			rewardBox.x = hudLeft + hudSlotWidth * 7 - (rewardBoxWidth >> 1);
			rewardBox.width = rewardBoxWidth;
		}
		if (rewardBox.x + rewardBox.width > GameCanvas.width) {
			rewardBox.x = GameCanvas.width - rewardBox.width;
		}
	}

	/**
	 * Draws the current state. Play draws the scene; menus, dialogs and results draw it under the
	 * tiled background and add their own panel; the countdown draws the scene and the remaining
	 * digit; briefings draw the panel, text and picture. Achievements are drawn last in every
	 * state.
	 */
	public final void paint(Graphics g) {
		if (state == 0) {
			paintGame(g);
		} else if (state == 1) {
			paintGame(g);
			paintBackgroundTiles(g);
			// Puts the pause softkey back in the bottom corner after the play-state position.
			if (GameCanvas.touchScreen) {
				softkeys[0].y = GameCanvas.height - GameCanvas.margin - Resources.frameHeights[0];
			}
			if (softkeyHighlight == 0) {
				softkeys[0].paintSoftkey(g, 1, 5);
			} else {
				softkeys[0].paintSoftkey(g, 0, 5);
			}

			// The left softkey shows the sound setting: frame 0 on, frame 1 off, taken from sprite
			// 1 when highlighted and from sprite 0 otherwise.
			if (softkeyHighlight == 1) {
				if (GameCanvas.sound.isEnabled()) {
					Resources.sprites[1].setFrame(0);
				} else {
					Resources.sprites[1].setFrame(1);
				}
				Resources.sprites[1].setPosition(softkeys[1].x, softkeys[1].y);
				Resources.sprites[1].paint(g);
			} else {
				if (GameCanvas.sound.isEnabled()) {
					Resources.sprites[0].setFrame(0);
				} else {
					Resources.sprites[0].setFrame(1);
				}
				Resources.sprites[0].setPosition(softkeys[1].x, softkeys[1].y);
				Resources.sprites[0].paint(g);
			}
			// Pressed buttons use sprite 5; otherwise the first button uses sprite 18 and the
			// others sprite 4.
			for (int i = 0; i < pauseButtons.length; i++) {
				if (i == 0) {
					if (i == pressedButton) {
						Panels.drawPanel(g, Resources.sprites[5], pauseButtons[i]);
					} else {
						Panels.drawPanel(g, Resources.sprites[18], pauseButtons[i]);
					}
				} else if (i == pressedButton) {
					Panels.drawPanel(g, Resources.sprites[5], pauseButtons[i]);
				} else {
					Panels.drawPanel(g, Resources.sprites[4], pauseButtons[i]);
				}
			}
			if (pressedButton == 0) {
				pauseButtons[0].paintLabel(g, 12, 0);
			} else {
				pauseButtons[0].paintLabel(g, 2, 0);
			}

			if (pressedButton == 1) {
				pauseButtons[1].paintLabel(g, 12, 1);
			} else {
				pauseButtons[1].paintLabel(g, 2, 1);
			}

			if (pressedButton == 2) {
				pauseButtons[2].paintLabel(g, 12, 4);
			} else {
				pauseButtons[2].paintLabel(g, 2, 4);
			}

			if (!GameCanvas.touchScreen) {
				GameCanvas.cursor.paint(g);
			}

			Panels.drawPanel(g, Resources.sprites[5], pauseInfoPanel);
			// Row 0, the level name, is centred; the other labels are left-aligned and values
			// right-aligned, and row 1 also gets the icon left of the coin count.
			for (int i = 0; i < pauseValues.length; i++) {
				if (i == 0) {
					canvas.font.drawChars(g, pauseLabels[i], pauseInfoContent.getCenterX(), pauseInfoContent.y + i
							* canvas.font.getHeight(), 17);
				} else {
					canvas.font.drawChars(g, pauseLabels[i], pauseInfoContent.x, pauseInfoContent.y + i
							* canvas.font.getHeight(), 20);
				}
				canvas.font.drawChars(g, pauseValues[i], pauseInfoContent.getRight(), pauseInfoContent.y + i
						* canvas.font.getHeight(), 24);
				if (i == 1) {
					g.drawImage(Resources.images[174], pauseInfoContent.getRight() - GameCanvas.padding
							- collectedWidth - Resources.widths[174], pauseInfoContent.y + i * canvas.font.getHeight()
							+ (canvas.font.getHeight() >> 1) - (Resources.heights[174] >> 1), 0);
				}
			}
		} else if (state == 2) {
			paintGame(g);
			paintBackgroundTiles(g);

			Panels.drawPanel(g, Resources.sprites[5], resultPanel);
			// The button stays hidden while the reveal keeps input locked.
			if (!inputLocked) {
				for (int i = 0; i < resultButtons.length; i++) {
					if (i == 0) {
						if (i == pressedButton) {
							Panels.drawPanel(g, Resources.sprites[5], resultButtons[i]);
						} else {
							Panels.drawPanel(g, Resources.sprites[18], resultButtons[i]);
						}
					} else if (i == pressedButton) {
						Panels.drawPanel(g, Resources.sprites[5], resultButtons[i]);
					} else {
						Panels.drawPanel(g, Resources.sprites[4], resultButtons[i]);
					}
				}
				if (pressedButton == 0) {
					resultButtons[0].paintLabel(g, 12, 0);
				} else {
					resultButtons[0].paintLabel(g, 2, 0);
				}
			}

			// Rows appear as resultRowsShown grows; the last row also gets the icon and the gain
			// sign left of its value.
			if (levelWon) {
				for (int i = 0; i < resultValues.length; i++) {
					if (i + 1 <= resultRowsShown) {
						canvas.font.drawChars(g, resultLabels[i], resultContent.x, resultContent.y + i
								* canvas.font.getHeight(), 20);
						canvas.font.drawChars(g, resultValues[i], resultContent.getRight(), resultContent.y + i
								* canvas.font.getHeight(), 24);
						if (i == resultValues.length - 1) {
							g.drawImage(Resources.images[174], resultContent.getRight() - GameCanvas.padding
									- rewardWidth - Resources.widths[174], resultContent.y + i
									* canvas.font.getHeight() + (canvas.font.getHeight() >> 1)
									- (Resources.heights[174] >> 1), 0);
							canvas.font.drawChars(g, CurrencyLabels.gain, resultContent.getRight()
									- GameCanvas.padding - rewardWidth - Resources.widths[174], resultContent.y + i
									* canvas.font.getHeight() + (canvas.font.getHeight() >> 1), 10);
						}
					}
				}
			} else {
				// Failure table: row 0 is the wrapped title, and row 2 shows the penalty with the
				// loss sign.
				for (int i = 0; i < failedValues.length; i++) {
					if (i + 1 <= resultRowsShown) {
						if (i == 0) {
							failedTitle.paint(g, failedTitleArea, 0, 20);
						} else {
							canvas.font.drawChars(g, failedLabels[i], resultContent.x, resultContent.y + i
									* canvas.font.getHeight(), 20);
						}
						canvas.font.drawChars(g, failedValues[i], resultContent.getRight(), resultContent.y + i
								* canvas.font.getHeight(), 24);
						if (i == failedValues.length - 1) {
							g.drawImage(Resources.images[174], resultContent.getRight() - GameCanvas.padding
									- rewardWidth - Resources.widths[174], resultContent.y + i
									* canvas.font.getHeight() + (canvas.font.getHeight() >> 1)
									- (Resources.heights[174] >> 1), 0);
							canvas.font.drawChars(g, CurrencyLabels.loss, resultContent.getRight()
									- GameCanvas.padding - rewardWidth - Resources.widths[174], resultContent.y + i
									* canvas.font.getHeight() + (canvas.font.getHeight() >> 1), 10);
						}
					}
				}
			}
			if (GameCanvas.touchScreen) {
				softkeys[0].y = GameCanvas.height - GameCanvas.margin - Resources.frameHeights[0];
			}
			if (softkeyHighlight == 0) {
				softkeys[0].paintSoftkey(g, 1, 5);
			} else {
				softkeys[0].paintSoftkey(g, 0, 5);
			}
			ResultEffect.paint(g);
			if (!GameCanvas.touchScreen) {
				GameCanvas.cursor.paint(g);
			}
		} else if (state != 5 && state != 6) {
			if (state == 3) {
				if (countdownTimer != null) {
					paintGame(g);
					Panels.drawPanel(g, Resources.sprites[4], countdownBox);
					// Shows 3, 2 and 1 as getSeconds goes from 0 to 2.
					canvas.bigFont.drawChars(g, (3 - countdownTimer.getSeconds() + "").toCharArray(), countdownBox
							.getCenterX(), countdownBox.getCenterY(), 3);
				}
			} else if (state == 4) {
				paintGame(g);
				paintBackgroundTiles(g);
				Panels.drawPanel(g, Resources.sprites[5], quitPanel);
				canvas.font.drawChars(g, mainMenuLabel, quitPanel.getCenterX(), quitPanel.getCenterY(), 3);

				// Quit buttons use frames 2 and 3, taken from sprite 1 when highlighted.
				if (quitHighlight == 0) {
					Resources.sprites[1].setFrame(2);
					Resources.sprites[1].setPosition(quitButtons[0].x, quitButtons[0].y);
					Resources.sprites[1].paint(g);
				} else {
					Resources.sprites[0].setFrame(2);
					Resources.sprites[0].setPosition(quitButtons[0].x, quitButtons[0].y);
					Resources.sprites[0].paint(g);
				}

				if (quitHighlight == 1) {
					Resources.sprites[1].setFrame(3);
					Resources.sprites[1].setPosition(quitButtons[1].x, quitButtons[1].y);
					Resources.sprites[1].paint(g);
				} else {
					Resources.sprites[0].setFrame(3);
					Resources.sprites[0].setPosition(quitButtons[1].x, quitButtons[1].y);
					Resources.sprites[0].paint(g);
				}
			} else if (state == 7) {
				paintGame(g);
				paintBackgroundTiles(g);
				if (settingsPanel != null && settingsPanel.visible) {
					settingsPanel.paint(g);
				}
			} else if (state == 9) {
				paintGame(g);
				paintBackgroundTiles(g);
				if (helpPanel != null && helpPanel.visible) {
					helpPanel.paint(g);
				}
			} else if (state == 8) {
				paintGame(g);
				paintBackgroundTiles(g);
				Panels.drawPanel(g, Resources.sprites[5], reviveDialog);
				if (acceptButton != null) {
					if (reviveHighlight == 0) {
						Panels.drawPanel(g, Resources.sprites[5], acceptButton);
					} else {
						Panels.drawPanel(g, Resources.sprites[13], acceptButton);
					}
				}
				if (declineButton != null) {
					if (reviveHighlight == 1) {
						Panels.drawPanel(g, Resources.sprites[5], declineButton);
					} else {
						Panels.drawPanel(g, Resources.sprites[13], declineButton);
					}
				}

				textBox.paint(g, reviveText, 0, 20);
				if (acceptButton != null) {
					canvas.font.drawChars(g, acceptLabel, acceptButton.getCenterX(), acceptButton.getCenterY(), 3);
				}
				if (declineButton != null) {
					canvas.font.drawChars(g, declineLabel, declineButton.getCenterX(), declineButton.getCenterY(), 3);
				}
				if (!GameCanvas.touchScreen) {
					GameCanvas.cursor.paint(g);
				}
			}
		} else {
			// States 5 and 6 share the briefing layout; only the page list differs.
			paintGame(g);
			paintBackgroundTiles(g);

			Panels.drawPanel(g, Resources.sprites[5], briefPanel);
			if (softkeyHighlight == 0) {
				briefSoftkey.paintSoftkey(g, 1, 3);
			} else {
				briefSoftkey.paintSoftkey(g, 0, 3);
			}
			textBox.paint(g, briefTextArea, 0, 3);
			if (Levels.getBriefImage(briefStart, briefEnd) != -1
					&& Resources.images[Levels.getBriefImage(briefStart, briefEnd)] != null) {
				briefImageArea.paintImage(g, Levels.getBriefImage(briefStart, briefEnd));
			}
		}
		// Achievements are clipped to the area below the HUD.
		g.setClip(0, hudHeight, GameCanvas.width, GameCanvas.height);
		canvas.achievements.paint(g);

		Utils.resetClip(g);
	}

	/**
	 * Puts 600 in the message's [X], wraps it to the dialog width, and sizes the dialog as text
	 * plus six units plus one button row, centred on screen. The unit is 1/80 of the height, e.g.
	 * 6 on a 480-high screen, so the dialog is 24 pixels narrower than the screen. Both buttons
	 * take the wider label's width plus four units and sit side by side around the centre, with
	 * focus on accept.
	 */
	private final void layoutReviveDialog(String text) {
		String message = Utils.replace("[X]", "600 ", text);
		int unit = GameCanvas.height / 80;
		int dialogWidth = GameCanvas.width - (unit << 2);
		textBox.setText(message, dialogWidth - (unit << 2));
		int buttonHeight = canvas.font.getHeight() + (unit << 2);
		int textHeight = textBox.getHeight();
		int dialogHeight = textHeight + unit * 6 + buttonHeight;
		int buttonWidth;
		if (canvas.font.stringWidth(acceptLabel) > canvas.font.stringWidth(declineLabel)) {
			buttonWidth = canvas.font.substringWidth(acceptLabel, 0, acceptLabel.length) + (unit << 2);
		} else {
			buttonWidth = canvas.font.substringWidth(declineLabel, 0, declineLabel.length) + (unit << 2);
		}
		reviveDialog = new Rect(GameCanvas.centerX - (dialogWidth >> 1), GameCanvas.centerY - (dialogHeight >> 1),
				dialogWidth, dialogHeight);
		reviveDialog.setOrigin(reviveDialog.x, reviveDialog.y);
		reviveText = new Rect(reviveDialog.getLeft() + (unit << 1), reviveDialog.y + (unit << 1), reviveDialog.width
				- (unit << 2), textHeight);
		reviveText.setOrigin(reviveText.x, reviveText.y);
		acceptButton = new Rect(reviveDialog.getCenterX() - buttonWidth - unit, reviveDialog.getBottom()
				- buttonHeight - (unit << 1), buttonWidth, buttonHeight);
		acceptButton.setOrigin(acceptButton.x, acceptButton.y);
		declineButton = new Rect(acceptButton, buttonWidth + (unit << 1), 0);
		declineButton.setOrigin(declineButton.x, declineButton.y);
		GameCanvas.cursor.moveTo(acceptButton);
		reviveChoice = 0;
	}

	private void paintBackgroundTiles(Graphics g) {
		for (int i = 0; i < tileCols; i++) {
			for (int t = 0; t < tileRows; t++) {
				g.drawImage(backgroundTile, i * tileWidth, t * tileHeight, 0);
			}
		}
	}

	/**
	 * Replaces the pickup with a new item of a random type other than the hero's weapon, then
	 * places it. In mode 3 with outcome 0 the new pickup is left unspawned. On level index 1 with
	 * weapon type 0 it lands just ahead of the hero; otherwise it is placed near the target or the
	 * hero.
	 */
	public final void spawnItem() {
		boolean nearHero = false;
		if (Levels.current == 1 && hero.weapon.getType() == 0) {
			nearHero = true;
		}
		if (hero != null) {
			updateAmmoText();
		}
		this.pickup = new Item();
		this.pickup.imageId = 78;
		int itemType;

		// Draws types until one differs from the hero's weapon type, so Levels.randomItemType must
		// be able to return another type.
		while ((itemType = Levels.randomItemType()) == hero.getWeapon().getType()) {
		}
		if (Levels.getMode() == 3 && Levels.getOutcome() == 0) {
			return;
		}

		if (nearHero) {
			// E.g. hero at 500 on a 320-wide screen places it at 580.
			this.pickup.spawn(itemType, hero.x + (GameCanvas.centerX >> 1));
			return;
		}
		// Mode 1 picks within one screen width of the anchor point, other modes within three.
		int spread = Levels.getMode() == 1 ? 1 : 3;
		boolean findMode = Levels.getMode() == 3;
		int xposition;
		if (!findMode) {
			// keep the item inside the level and away from the target
			do {
				// E.g. targetX 700, width 320, side 1: x = 700 + 160 + r with r below 960,
				// accepted when it lies within 160..length - 160 and not strictly between 540 and
				// 860.
				int side = Rnd.nextInt(2);
				if (targetX != -1) {
					if (side == 0) {
						xposition = targetX - GameCanvas.centerX - Rnd.nextInt(spread * GameCanvas.width);
					} else {
						xposition = targetX + GameCanvas.centerX + Rnd.nextInt(spread * GameCanvas.width);
					}
				} else if (Rnd.nextInt(2) == 0) {
					xposition = hero.x - GameCanvas.centerX - Rnd.nextInt(spread * GameCanvas.width);
				} else {
					xposition = hero.x + GameCanvas.centerX + Rnd.nextInt(spread * GameCanvas.width);
				}
			} while (xposition < GameCanvas.centerX || xposition > Levels.getLength() - GameCanvas.centerX
					|| xposition > targetX - GameCanvas.centerX && xposition < targetX + GameCanvas.centerX);
		} else {
			// Find mode places it ahead of the hero, at least half a screen further on.
			while ((xposition = hero.x + GameCanvas.centerX + Rnd.nextInt(spread * GameCanvas.width)) < GameCanvas.centerX) {
			}
		}
		pickup.spawn(itemType, xposition);
	}

	/**
	 * With at least one of slots 1, 2, 4 or 5 equipped, a kill has a one-in-four chance to drop an
	 * item at the enemy's x. Random slots are drawn until an equipped one comes up. An active drop
	 * of that slot is kept rather than replaced, and the item image is loaded if needed.
	 */
	public final void onEnemyKilled(Enemy enemy) {
		if (canvas.profile.equipped[4] == null && canvas.profile.equipped[2] == null
				&& canvas.profile.equipped[1] == null && canvas.profile.equipped[5] == null) {
			return;
		}
		if (Rnd.nextInt(4) != 0) {
			return;
		}
		int index;
		do {
			index = Rnd.nextInt(4);
		} while (canvas.profile.equipped[dropSlots[index]] == null);
		switch (dropSlots[index]) {
		case 1:
			if (slotOneDrop == null || !slotOneDrop.active) {
				slotOneDrop = new SlotOneDrop();
				slotOneDrop.spawn(canvas.profile.equipped[1].kind, enemy.x);
				slotOneDrop.imageId = canvas.profile.equipped[1].imageId;
			}
			if (Resources.images[canvas.profile.equipped[1].imageId] == null) {
				Resources.load(canvas.profile.equipped[1].imageId);
			}
			break;
		case 2:
			if (slotTwoDrop == null || !slotTwoDrop.active) {
				slotTwoDrop = new SlotTwoDrop();
				slotTwoDrop.spawn(canvas.profile.equipped[2].kind, enemy.x);
				slotTwoDrop.imageId = canvas.profile.equipped[2].imageId;
			}
			if (Resources.images[canvas.profile.equipped[2].imageId] == null) {
				Resources.load(canvas.profile.equipped[2].imageId);
			}
			break;
		case 4:
			if (slotFourDrop == null || !slotFourDrop.active) {
				slotFourDrop = new SlotFourDrop();
				slotFourDrop.spawn(canvas.profile.equipped[4].kind, enemy.x);
				slotFourDrop.imageId = canvas.profile.equipped[4].imageId;
			}
			if (Resources.images[canvas.profile.equipped[4].imageId] == null) {
				Resources.load(canvas.profile.equipped[4].imageId);
			}
			break;
		case 5:
			if (slotFiveDrop == null || !slotFiveDrop.active) {
				slotFiveDrop = new SlotFiveDrop();
				slotFiveDrop.spawn(canvas.profile.equipped[5].kind, enemy.x);
				slotFiveDrop.imageId = canvas.profile.equipped[5].imageId;
			}
			if (Resources.images[canvas.profile.equipped[5].imageId] == null) {
				Resources.load(canvas.profile.equipped[5].imageId);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Handles queued events by type: 2 spawns a pickup, 0 spawns an enemy, and 3 checks the level
	 * outcome.
	 */
	public final void onEvent(GameEvent event) {
		eventType = event.type;
		if (eventType == 2) {
			spawnItem();
			return;
		}
		if (eventType == 0) {
			// find a free enemy slot
			int count = 0;
			boolean full = false;
			// Scans round-robin from spawnIndex for a null or dead slot and gives up once more
			// than maxEnemies steps have been taken.
			while (enemies[spawnIndex] != null && enemies[spawnIndex].alive) {
				if (count > maxEnemies) {
					full = true;
					break;
				}
				spawnIndex++;
				if (spawnIndex >= maxEnemies) {
					spawnIndex = 0;
				}
				count++;
			}
			if (full)
				return;

			// Levels with a kill target stop spawning once kills plus living enemies reach it;
			// e.g. a target of 30 with 25 kills and 5 alive spawns nothing.
			if (Levels.getEnemyCount(Levels.current, 0) != -1) {
				int kills = getKillCount();
				int alive = 0;
				for (int i = 0; i < maxEnemies; i++) {
					if (enemies[i] != null && enemies[i].alive) {
						alive++;
					}
				}
				if (kills + alive > Levels.getKillTarget(Levels.current) - 1) {
					return;
				}
			}

			if (enemies[spawnIndex] == null || !enemies[spawnIndex].alive) {
				enemies[spawnIndex] = null;

				// Collects the enemy types this level allows (count not 0) and picks one at
				// random, re-picking while a capped type has reached its count; a count of -1
				// means no cap.
				int kindCount = 0;
				for (int type = 0; type < 5; type++) {
					if (Levels.getEnemyCount(Levels.current, type) != 0) {
						kindCount++;
					}
				}

				int[] kinds = new int[kindCount];
				int kindIndex = 0;
				for (int type = 0; type < 5; type++) {
					if (Levels.getEnemyCount(Levels.current, type) != 0) {
						kinds[kindIndex++] = type;
					}
				}

				// At least one allowed type must still have room, or the re-pick loop below does
				// not end.
				int enemyType = kinds[Rnd.nextInt(kinds.length)];

				while (Levels.getEnemyCount(Levels.current, enemyType) != -1
						&& spawnedByType[enemyType] >= Levels.getEnemyCount(Levels.current, enemyType)) {
					enemyType = kinds[Rnd.nextInt(kinds.length)];
				}
				switch (enemyType) {
				case 0:
					enemies[spawnIndex] = new Enemy(brainSprite, 0, hero);
					break;
				case 1:
					enemies[spawnIndex] = new Enemy(womanSprite, 1, hero);
					break;
				case 2:
					enemies[spawnIndex] = new Enemy(indianSprite, 2, hero);
					break;
				case 3:
					enemies[spawnIndex] = new Enemy(lumberjackSprite, 3, hero);
					break;
				case 4:
					enemies[spawnIndex] = new Enemy(preacherSprite, 4, hero);
					break;
				default:
					break;
				}

				spawnedByType[enemyType]++;

				// Mode 1 enemies chase the target or ignore it at random, and appear one and a
				// half half-screens beyond both hero and target on a random side.
				if (Levels.getMode() == 1) {
					if (Rnd.nextInt(2) == 0) {
						enemies[spawnIndex].ignoresTarget = true;
					} else {
						enemies[spawnIndex].ignoresTarget = false;
					}

					if (Rnd.nextInt(2) == 0) {
						if (hero.x < targetX) {
							enemies[spawnIndex].setPosition(targetX + GameCanvas.centerX + (GameCanvas.centerX >> 1),
									GameCanvas.groundY);
						} else {
							enemies[spawnIndex].setPosition(hero.x + GameCanvas.centerX + (GameCanvas.centerX >> 1),
									GameCanvas.groundY);
						}
					} else if (hero.x > targetX) {
						enemies[spawnIndex].setPosition(targetX - GameCanvas.centerX - (GameCanvas.centerX >> 1),
								GameCanvas.groundY);
					} else {
						enemies[spawnIndex].setPosition(hero.x - GameCanvas.centerX - (GameCanvas.centerX >> 1),
								GameCanvas.groundY);
					}
				} else if (Rnd.nextInt(100) <= 60) {
					if (hero.getDirection() != 1) {
						enemies[spawnIndex].setPosition(hero.x + GameCanvas.centerX + (GameCanvas.centerX >> 1),
								GameCanvas.groundY);
					} else {
						enemies[spawnIndex].setPosition(hero.x - GameCanvas.centerX - (GameCanvas.centerX >> 1),
								GameCanvas.groundY);
					}
				} else if (Rnd.nextInt(2) == 0) {
					enemies[spawnIndex].setPosition(hero.x + GameCanvas.centerX + (GameCanvas.centerX >> 1),
							GameCanvas.groundY);
				} else {
					enemies[spawnIndex].setPosition(hero.x - GameCanvas.centerX - (GameCanvas.centerX >> 1),
							GameCanvas.groundY);
				}

				// at the level edges spawn just outside the visible area
				if (cameraX == 0 || cameraX == Levels.getLength() - GameCanvas.width) {
					// E.g. on a 320-wide screen with cameraX 0, the enemy appears at x -80 or 400.
					if (cameraX == 0) {
						if (Rnd.nextInt(2) == 0) {
							enemies[spawnIndex].setPosition(-(GameCanvas.centerX >> 1), GameCanvas.groundY);
						} else {
							enemies[spawnIndex].setPosition(GameCanvas.width + (GameCanvas.centerX >> 1),
									GameCanvas.groundY);
						}
					} else if (cameraX == Levels.getLength() - GameCanvas.width) {
						if (Rnd.nextInt(2) == 0) {
							enemies[spawnIndex].setPosition(Levels.getLength() + (GameCanvas.centerX >> 1),
									GameCanvas.groundY);
						} else {
							enemies[spawnIndex].setPosition(Levels.getLength() - GameCanvas.width
									- (GameCanvas.centerX >> 1), GameCanvas.groundY);
						}
					}
				}
				// The pointer moves past the new enemy, so the next search starts at the following
				// slot.
				spawnIndex++;
				if (spawnIndex >= maxEnemies) {
					spawnIndex = 0;
				}
			}
			return;
		}
		// When the outcome is not 2 and endDelayTimer is set, the event is rescheduled for the
		// rest of 2000 ms and the delay timer is dropped; e.g. 1500 ms elapsed reschedules it 500
		// ms later.
		if (eventType == 3) {
			outcome = Levels.getOutcome();
			if (outcome != 2 && endDelayTimer != null) {
				event.timer.setDuration((int) (2000L - endDelayTimer.elapsed));
				event.timer.start();
				endDelayTimer = null;
				return;
			}
			// A win pays 5 per remaining target health point (except in find levels and mode 5),
			// 10 per hero health point and the kill score, then opens the results.
			if (outcome == 0) {
				if (objective != 0 && Levels.getMode() != 5) {
					canvas.profile.addMoney(targetHealth * 5);
				}
				canvas.profile.addMoney(hero.health * 10);
				canvas.profile.addMoney(killScore);
				showWon();
				return;
			}
			if (outcome == 1) {
				showFailed();
			}
		}
	}

	/**
	 * Opens the failure results: resets the win streak, stops music and locks input for the
	 * reveal. It takes a penalty of 2% of current money, e.g. 1250 money loses 25, and clears the
	 * level's earnings. The panel is re-laid for three rows and centred with its button.
	 */
	private void showFailed() {
		GameCanvas.winStreak = 0;
		state = 2;
		if (GameCanvas.sound.isEnabled()) {
			GameCanvas.sound.stop();
		}
		GameCanvas.cursor.placeAtPoint(GameCanvas.width + GameCanvas.centerX, GameCanvas.centerY);

		levelWon = false;
		fillResults();
		lockInput();
		resultTick = 0;
		int penalty = (canvas.profile.money << 1) / 100;
		rewardWidth = canvas.font.stringWidth((penalty + "").toCharArray());
		canvas.profile.payPenalty(penalty);
		canvas.profile.levelEarnings = 0;
		if (canvas.profile.money <= 0) {
			canvas.profile.money = 0;
		}
		failedValues = new char[][] { blank, blank, ("" + penalty).toCharArray() };

		int sh = canvas.font.getHeight() * failedValues.length + 2 * padding;
		int total = sh + GameCanvas.padding + GameCanvas.buttonHeight;
		int sy = GameCanvas.centerY - (total >> 1);

		resultPanel.y = sy;
		resultPanel.height = sh;
		resultContent = new Rect(resultPanel.x + padding, resultPanel.y + padding, resultPanel.width - 2 * padding,
				resultPanel.height - 2 * padding);
		failedTitleArea = new Rect(resultContent.x, resultContent.y, resultContent.width, 2 * canvas.font.getHeight());

		resultButtons[0].y = resultPanel.getBottom() + padding;
		GameCanvas.feedback.trigger();
		menuIndex = 0;
	}

	/**
	 * Raises the win streak and pays 5 per streak step (streak 3 pays 15), reports achievements
	 * and pauses level time. With no end-briefing pages it goes straight to the results; otherwise
	 * it shows state 6, and keyReleased opens the results after the last page.
	 */
	private void showWon() {
		GameCanvas.hitTaken = false;
		GameCanvas.itemUsed = false;
		GameCanvas.winStreak++;
		canvas.profile.addReward(GameCanvas.winStreak * 5, false, true);

		canvas.achievements.report(AchievementIds.FAIL_STREAK, 0, null);
		canvas.achievements.report(AchievementIds.LEVELS_COMPLETED, 1, null);
		canvas.achievements.report(AchievementIds.RETRY_STREAK, 0, null);
		canvas.achievements.commit();

		if (levelTimer != null) {
			levelTimer.pause();
		}

		if (briefEnd.size() == 0) {
			state = 2;
			if (GameCanvas.sound.isEnabled()) {
				GameCanvas.sound.stop();
			}
			lockInput();

			ResultEffect.reset();
			GameCanvas.cursor.placeAtPoint(GameCanvas.width + GameCanvas.centerX, resultButtons[0].y);
			menuIndex = 0;
			levelWon = true;
		} else {
			state = 6;
			levelWon = true;
			try {
				layoutBriefEnd();
			} catch (Exception e) {
			}
		}
		// The table values are filled in both cases, so they are ready when the results appear.
		resultTick = 0;
		fillResults();
	}

	/**
	 * Consumes the drop-slot items 4, 2, 1 and 5 only when their drop was used this level, the
	 * slot-0 companion item whenever one is equipped, and the slot-3 item only when the wagon was
	 * a target to defend; each consumed slot is emptied.
	 */
	private void consumeItems() {
		if (canvas.profile.equipped[4] != null && SlotFourDrop.used) {
			canvas.profile.consume(canvas.profile.equipped[4]);
			canvas.profile.equipped[4] = null;
		}
		if (canvas.profile.equipped[2] != null && SlotTwoDrop.used) {
			canvas.profile.consume(canvas.profile.equipped[2]);
			canvas.profile.equipped[2] = null;
		}
		if (canvas.profile.equipped[1] != null && SlotOneDrop.used) {
			canvas.profile.consume(canvas.profile.equipped[1]);
			canvas.profile.equipped[1] = null;
		}
		if (canvas.profile.equipped[5] != null && SlotFiveDrop.used) {
			canvas.profile.consume(canvas.profile.equipped[5]);
			canvas.profile.equipped[5] = null;
		}
		if (canvas.profile.equipped[0] != null) {
			canvas.profile.consume(canvas.profile.equipped[0]);
			canvas.profile.equipped[0] = null;
		}
		if (canvas.profile.equipped[3] != null && objective != 0 && targetImage == 199) {
			canvas.profile.consume(canvas.profile.equipped[3]);
			canvas.profile.equipped[3] = null;
		}
	}

	private void lockInput() {
		inputLocked = true;
		if (levelTimer != null)
			levelTimer.pause();
		hero.idle = true;
		hero.firing = false;
	}

	/**
	 * Builds the seven win-table values: target bonus (5 per health point; N/A for find levels,
	 * levels without a target and mode 5), hero health times 10, their total with the kill score,
	 * earnings prefixed with t, and the streak reward. E.g. target 200, health 80 and kill score
	 * 150 give 1000, 800 and 1950.
	 */
	private void fillResults() {
		char[] targetText;
		int targetBonus = 0;
		if (targetImage != -1 && objective != 0 && Levels.getMode() != 5) {
			targetBonus = targetHealth * 5;
			targetText = ("" + targetBonus).toCharArray();
		} else {
			targetText = "N/A".toCharArray();
		}

		resultValues = new char[][] { targetText, (hero.health * 10 + "").toCharArray(),
				(killScore + hero.health * 10 + targetBonus + "").toCharArray(), blank,
				("t" + canvas.profile.levelEarnings).toCharArray(), blank,
				(GameCanvas.winStreak * 5 + "").toCharArray() };
		rewardWidth = canvas.font.stringWidth((GameCanvas.winStreak * 5 + "").toCharArray());
	}

	public final void addScore(int score, int coins) {
		killScore += score;
		collectedCoins += coins;
	}

	/**
	 * Handles GameTimer callbacks by id: 5 fails the level, 3 ticks the clock, 2 ends the
	 * countdown, 12 wins the timed level, 4 drives HUD blinking, and 6, 7, 9 and 10 retire the
	 * reward, title and revive timers; 1 and 30 are ignored.
	 */
	public final void onTimer(int id) {
		if (id == 1) {
			return;
		}
		if (id == 5) {
			showFailed();
			return;
		}
		if (id == 3) {
			// The clock re-arms itself for another second after each tick.
			updateTimeText();
			clockTimer.restart(1000, this, 3);
			clockTimer.start();
			return;
		}
		if (id == 2) {
			// Countdown over: play resumes and the level and revive timers continue.
			state = 0;
			countdownTimer = null;

			if (levelTimer != null) {
				levelTimer.resume();
			}
			if (reviveTimer != null) {
				reviveTimer.resume();
			}
			return;
		}
		if (id == 30) {
			return;
		}
		if (id == 12) {
			showWon();
			return;
		}
		if (id == 4) {
			// HUD blinking
			hudDirty = true;
			blinkTimer.restart(300, this, 4);
			blinkTimer.start();
			// Phases 1 and 2 alternate on each tick. A slot that is off starts at phase 2 (hidden)
			// when its condition holds: health of 10 or less, 3 or fewer kills left, or under 2000
			// ms of revive left.
			if (healthBlink == 1) {
				healthBlink = 2;
			} else if (healthBlink == 2) {
				healthBlink = 1;
			}

			if (reviveBlink == 1) {
				reviveBlink = 2;
			} else if (reviveBlink == 2) {
				reviveBlink = 1;
			}

			if (killsBlink == 1) {
				killsBlink = 2;
			} else if (killsBlink == 2) {
				killsBlink = 1;
			}

			if (reviveTimer != null && reviveTimer.getRemaining() < 2000 && reviveBlink == 0) {
				reviveBlink = 2;
			}

			if (healthBlink == 0) {
				if (hero.health <= 10) {
					healthBlink = 2;
				} else {
					healthBlink = 0;
				}
			}

			if (killsBlink == 0) {
				if (Levels.getEnemyCount(Levels.current, 0) != -1) {
					if (Levels.getKillTarget(Levels.current) - getKillCount() <= 3) {
						killsBlink = 2;
					} else {
						killsBlink = 0;
					}
				} else {
					killsBlink = 0;
				}
			}
			return;
		}
		if (id == 6) {
			rewardTimer = null;
			return;
		}
		if (id == 7) {
			titleTimer = null;
			return;
		}
		if (id == 9) {
			reviveTimer = null;
			return;
		}
		if (id == 10) {
			reviveItem = null;
			reviveTimer = null;
		}
	}

	/**
	 * Stores a popup at world x and screen y with half-frame offsets so it is drawn centred.
	 */
	public final void addPopup(int x, int y) {
		if (popupIndex >= 20) {
			popupIndex = 0;
		}
		popupPositions[popupIndex][0] = x;
		popupPositions[popupIndex][1] = y;
		popupActive[popupIndex] = true;
		popupAge[popupIndex] = 0;
		popupOffsetY[popupIndex] = Resources.frameHeights[11] >> 1;
		popupOffsetX[popupIndex] = Resources.frameWidths[11] >> 1;

		popupIndex++;
	}

	/**
	 * Handles presses for feedback and hero actions. In play it latches fire, turns on action 1
	 * and number keys 1 and 3, and highlights the pause softkey; in menus it marks the pressed
	 * button or softkey. The menu actions themselves run in keyReleased.
	 */
	public final void keyPressed(int key) {
		if (inputLocked) {
			return;
		}
		if (state == 0) {
			if (Keys.isRightSoft(key)) {
				softkeyHighlight = 0;
				return;
			}

			// Fire is latched only while the hero is not reloading, turning or hurt.
			if (Keys.isAction(5, key)) {
				if (!hero.reloading && !hero.turning && !hero.hurt) {
					firePressed = true;
					return;
				}
			} else {
				if (Keys.isAction(1, key)) {
					hero.turn(false);
					return;
				}
				// Key 1 calls turn(false) when the direction is 1 and turn(true) otherwise; key 3
				// does the same for direction 0.
				if (Keys.isKeyHeld(Canvas.KEY_NUM1)) {
					if (hero.getDirection() == 1) {
						hero.turn(false);
					} else {
						hero.turn(true);
					}
					return;
				}
				if (Keys.isKeyHeld(Canvas.KEY_NUM3)) {
					if (hero.getDirection() == 0) {
						hero.turn(false);
					} else {
						hero.turn(true);
					}
					return;
				}
			}
		} else if (state == 1) {
			if (Keys.isAction(5, key)) {
				GameCanvas.cursor.press();
				pressedButton = menuIndex;
			}

			if (Keys.isLeftSoft(key)) {
				softkeyHighlight = 1;
			}

			if (Keys.isRightSoft(key)) {
				softkeyHighlight = 0;
				return;
			}
		} else if (state == 2) {
			if (Keys.isAction(5, key)) {
				GameCanvas.cursor.press();
				pressedButton = menuIndex;
			}

			if (Keys.isRightSoft(key)) {
				softkeyHighlight = 0;
				return;
			}
		} else if (state != 5 && state != 6) {
			if (state == 4) {
				if (Keys.isLeftSoft(key)) {
					quitHighlight = 1;
				}
				if (Keys.isRightSoft(key)) {
					quitHighlight = 0;
					return;
				}
			} else if (state == 7) {
				if (Keys.isRightSoft(key)) {
					settingsPanel.backPressed();
					return;
				}
			} else if (state == 9) {
				if (Keys.isRightSoft(key)) {
					helpPanel.backPressed();
					return;
				}
			} else if (state == 8 && Keys.isAction(5, key)) {
				if (reviveChoice == 1) {
					GameCanvas.cursor.press();
					reviveHighlight = 1;
					return;
				}
				if (reviveChoice == 0) {
					GameCanvas.cursor.press();
					reviveHighlight = 0;
				}
			}
		} else if (Keys.isLeftSoft(key)) {
			// During briefings, the left softkey highlights the advance button.
			softkeyHighlight = 0;
			return;
		}
	}

	/**
	 * Carries out actions on release, by state, and finally clears every press highlight.
	 */
	public final void keyReleased(int key) {
		// skip the result table animation
		if (state == 2 && Keys.isAction(5, key) && resultRowsShown > 1) {
			// Jumps the reveal to two ticks before its end, so the next updates finish it; this
			// runs even while input is locked.
			resultTick = ticksPerRow * resultLabels.length - 2;
		}
		if (inputLocked) {
			return;
		}
		// Pause menu: actions 3 and 4 move focus with wrap-around, the left softkey toggles sound,
		// the right one opens the quit confirmation, and the action key runs the focused button.
		if (state == 1) {
			if (Keys.isAction(3, key)) {
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = pauseButtons.length - 1;
				}
				GameCanvas.cursor.moveTo(pauseButtons[menuIndex]);
			}

			if (Keys.isAction(4, key)) {
				menuIndex++;
				if (menuIndex >= pauseButtons.length) {
					menuIndex = 0;
				}
				GameCanvas.cursor.moveTo(pauseButtons[menuIndex]);
			}

			if (Keys.isLeftSoft(key)) {
				GameCanvas.sound.setEnabled(!GameCanvas.sound.isEnabled());
				if (GameCanvas.sound.isEnabled()) {
					GameCanvas.sound.stop();
					GameCanvas.sound.play(0, -1);
				}
			}
			if (Keys.isRightSoft(key)) {
				state = 4;
			}
			if (Keys.isAction(5, key)) {
				GameCanvas.cursor.release();
				GameCanvas.cursor.update();
				if (menuIndex == 0) {
					// Resuming goes through a three-second countdown (id 2) with the hero's action
					// flags cleared.
					if (countdownTimer == null) {
						countdownTimer = new GameTimer(3000, this, 2, false);
					} else {
						countdownTimer.reset(3000, this, 2);
					}
					countdownTimer.start();
					hudDirty = true;
					state = 3;
					unloadBriefImage();
					hero.idle = true;
					hero.firing = false;
					hero.turning = false;
					hero.reloading = false;
					hero.hurt = false;
				} else if (menuIndex == 1) {
					// The settings and help panels are created anew each time and disposed when
					// closed.
					state = 7;
					settingsPanel = new SettingsPanel(canvas);
					settingsPanel.open(4);
					GameCanvas.cursor.moveToPoint(GameCanvas.width + GameCanvas.centerX, GameCanvas.centerY);
				} else if (menuIndex == 2) {
					state = 9;
					helpPanel = new HelpPanel(canvas);
					helpPanel.open(4);
				}
			}
		} else if (state == 0) {
			// Play: the right softkey pauses. Releasing a turn key stops turning and firing,
			// releasing the fire key stops firing, and releasing a move key stops the hero unless
			// it is busy.
			if (Keys.isRightSoft(key)) {
				pause();
			} else if (!Keys.isLeftSoft(key)) {
				if (!Keys.isAction(3, key) && !Keys.isAction(4, key)) {
					if (Keys.isAction(1, key)) {
						hero.stopTurn();
						firePressed = false;
					} else if (Keys.isKeyHeld(Canvas.KEY_NUM1)) {
						hero.stopTurn();
						firePressed = false;
					} else if (Keys.isKeyHeld(Canvas.KEY_NUM3)) {
						hero.stopTurn();
						firePressed = false;
					} else if (Keys.isAction(5, key)) {
						firePressed = false;
					}
				} else if (!hero.turning && !hero.reloading && !hero.firing && !hero.hurt) {
					hero.stop();
				}
			}
			if (!hero.isMoving() && !hero.locked) {
				hero.idle = true;
			}
		} else if (state == 2) {
			if (Keys.isAction(3, key)) {
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = resultButtons.length - 1;
				}
				GameCanvas.cursor.moveTo(resultButtons[menuIndex]);
			} else if (Keys.isAction(4, key)) {
				menuIndex++;
				if (menuIndex >= resultButtons.length) {
					menuIndex = 0;
				}
				GameCanvas.cursor.moveTo(resultButtons[menuIndex]);
			} else if (Keys.isRightSoft(key)) {
				state = 4;
			} else if (Keys.isAction(5, key)) {
				if (menuIndex == 0) {
					if (targetImage != -1) {
						Resources.unload(targetImage);
					}
					if (targetOverlay != -1) {
						Resources.unload(targetOverlay);
					}
					consumeItems();

					if (levelWon) {
						// level keeps the finished level's one-based number for the switch below.
						int level = Levels.current + 1;
						canvas.profile.setLevel(Levels.current + 1);
						Levels.advance();
						GameCanvas.feedback.trigger();

						switch (level) {
						case 1: {
							// the first level continues straight into the next one
							state = 5;
							int nextLevel = Levels.current;
							EventQueue.clear();
							EventQueue.register(this);
							scheduleEvents(nextLevel);

							// The scenery layers are disposed and reloaded, so new random maps are
							// chosen.
							backObjects.clear();
							frontObjects.clear();

							if (farHills != null) {
								farHills.dispose();
							}
							farHills = null;

							if (midHills != null) {
								midHills.dispose();
							}
							midHills = null;

							if (nearHills != null) {
								nearHills.dispose();
							}
							nearHills = null;

							mountains.dispose();
							mountains = null;

							road.dispose();
							road = null;

							pickup = null;
							slotFourDrop = null;
							slotTwoDrop = null;
							slotOneDrop = null;
							slotFiveDrop = null;
							loadHills();
							loadMountains();
							loadRoad();
							briefTextArea = new Rect(briefPanel.width - briefTextWidth - briefMargin, briefPanel.y,
									briefTextWidth, briefPanel.height);
							briefTextArea.setOrigin(briefTextArea.x, briefTextArea.y);
							ListUtil.clear(heroEffects.effects);
							ListUtil.clear(particles.particles);
							enemies = new Enemy[maxEnemies];

							resetKills();
							setupLevelLengths();

							setupObjective(nextLevel);

							hero.reset();
							updateCamera(hero);
							hero.resetPosition();
							if (companion != null) {
								companion.reset();
							}
							if (Levels.getMode() == 1) {
								hero.setX(Levels.getLength() >> 1);
								updateCamera(hero);
							}
							refreshHud();
							spawnIndex = 0;
							hero.startLevel(nextLevel);

							updateAmmoText();
							healthBlink = 0;
							reviveBlink = 0;
							killsBlink = 0;

							firePressed = false;
							canvas.profile.setLevel(Levels.current);

							loadBrief(nextLevel);
							createTimers(Levels.current);
							if (briefStart.size() == 0) {
								state = 0;
								if (titleTimer == null) {
									titleTimer = new GameTimer(3000, this, 7);
								} else {
									titleTimer.restart(3000, this, 7);
								}
								titleTimer.start();
							}
							resultTick = -1;
							resultRowsShown = 0;
							spawnedByType = new int[5];
							if (GameCanvas.sound.isEnabled()) {
								GameCanvas.sound.stop();
								GameCanvas.sound.play(0, -1);
							}
							killScore = 0;
							collectedCoins = 0;
							break;
						}
						// After levels 2 and 3 a reward of 50 is added and screen 8 opens on tab
						// 0; after levels 4 and 7 it opens on a specific item.
						case 2:
						case 3:
							ShopScreen.tab = 0;
							ShopScreen.selected = 0;
							canvas.profile.addReward(50, false, true);
							canvas.showScreen(8, null);
							break;
						case 4:
							ShopScreen.selected = canvas.profile.shopIndex(canvas.profile.findItem(ItemTypes.LEVEL4_REWARD));
							ShopScreen.tab = 1;
							canvas.showScreen(8, null);
							break;
						case 7:
							ShopScreen.selected = canvas.profile.upgradeIndex(canvas.profile
									.findUpgrade(ItemTypes.COMPANION_WEAPON0));
							ShopScreen.tab = 2;
							canvas.showScreen(8, null);
							break;
						default: {
							// recommend the most expensive affordable upgrade
							int shopLength = canvas.profile.shop.length;
							int bestIndex = -1;
							int price = 0;

							// The price bar only rises: each unowned item priced at or above it
							// raises it, and becomes the pick only if affordable. E.g. prices 100,
							// 300 and 200 with 250 money pick the 100 item, because 300 lifts the
							// bar past 200.
							for (int i = 0; i < shopLength; i++) {
								if (canvas.profile.shop[i].item != null && !canvas.profile.shop[i].owned
										&& canvas.profile.shop[i].item.price >= price) {
									price = canvas.profile.shop[i].item.price;
									if (canvas.profile.money >= price) {
										bestIndex = i;
									}
								}
							}
							// Without a pick, screen 7 opens instead.
							if (bestIndex != -1) {
								ShopScreen.message = Resources.texts[0].get("RECOMMEND_UPGRADE");
								ShopScreen.tab = 0;
								ShopScreen.selected = bestIndex;
								canvas.showScreen(8, null);
								break;
							}
							ShopScreen.selected = 0;
							canvas.showScreen(7, null);
							break;
						}
						}
					} else if (Levels.current > 0) {
						if (hero.health > 0) {
							if (targetImage != -1 && targetHealth <= 0) {
								int ind = Rnd.nextInt(2);
								if (ind == 0 && canvas.profile.upgrades[0] != null
										&& canvas.profile.upgrades[0].owned || ind == 1
										&& canvas.profile.upgrades[3] != null && canvas.profile.upgrades[3].owned) {
									ShopScreen.selected = 0;
									canvas.showScreen(7, null);
								} else {
									if (ind == 0) {
										ShopScreen.message = Resources.texts[0].get("TROUBLE_COMPANION");
										ShopScreen.selected = canvas.profile.upgradeIndex(canvas.profile
												.findUpgrade(ItemTypes.COMPANION_WEAPON5));
									} else {
										ShopScreen.message = Resources.texts[0].get("TROUBLE_DEFENSE");
										ShopScreen.selected = canvas.profile.upgradeIndex(canvas.profile
												.findUpgrade(ItemTypes.WAGON_WEAPON5));
									}
									ShopScreen.tab = 2;
									canvas.showScreen(8, null);
								}
							}
						} else if (canvas.profile.upgrades[4] == null || !canvas.profile.upgrades[4].owned) {
							if (Rnd.nextInt(2) == 0) {
								ShopScreen.message = Resources.texts[0].get("TROUBLE_MEDIKIT");
								ShopScreen.selected = canvas.profile.shopIndex(canvas.profile
										.findItem(ItemTypes.MEDIKIT));
								ShopScreen.tab = 1;
								canvas.showScreen(8, null);
							} else {
								// recommend the cheapest weapon not owned yet
								int shopLength = canvas.profile.shop.length;
								int bestIndex = -1;
								int price = 999999999;

								// Finds the cheapest unowned item and drops it when the player
								// cannot afford it; e.g. prices 400 and 150 with 100 money give no
								// pick.
								for (int i = 0; i < shopLength; i++) {
									if (canvas.profile.shop[i].item != null && !canvas.profile.shop[i].owned
											&& canvas.profile.shop[i].item.price < price) {
										price = canvas.profile.shop[i].item.price;
										bestIndex = i;
									}
								}
								if (canvas.profile.money < price) {
									bestIndex = -1;
								}

								if (bestIndex != -1) {
									ShopScreen.message = Resources.texts[0].get("RECOMMEND_WEAPONS");
									ShopScreen.tab = 0;
									ShopScreen.selected = bestIndex;
									canvas.showScreen(8, null);
								} else {
									ShopScreen.selected = 0;
									canvas.showScreen(7, null);
								}
							}
						} else {
							ShopScreen.selected = 0;
							canvas.showScreen(7, null);
						}
					} else {
						ShopScreen.selected = 0;
						canvas.showScreen(7, null);
					}
				}
				if (hero != null) {
					hero.idle = true;
					hero.firing = false;
				}
			}
			GameCanvas.cursor.release();
			GameCanvas.cursor.update();
		} else if (state != 5 && state != 6) {
			// Revive dialog: accepting calls canvas.purchase(). On success, the revive item's icon
			// is shown, a four-second revive timer starts, health is restored, target health is
			// refilled, and play resumes after the countdown with the hero reset on the ground. On
			// failure the dialog stays open.
			if (state == 8) {
				if (Keys.isAction(5, key)) {
					if (reviveChoice == 0) {
						if (!canvas.purchase()) {
							hudDirty = true;
							reviveHighlight = -1;
							GameCanvas.cursor.release();
						} else {
							reviveItem = canvas.profile.findItem(ItemTypes.REVIVE);
							Resources.load(reviveItem.imageId);
							int iconWidth = Resources.widths[reviveItem.imageId] + (gap << 1);
							int iconHeight = Resources.heights[reviveItem.imageId] + (gap << 1);
							reviveIconBox = new Rect(hudLeft + hudSlotWidth - (iconWidth >> 1), hudHeight,
									iconWidth, iconHeight);
							reviveIconBox.setOrigin(reviveIconBox.x, reviveIconBox.y);
							canvas.achievements.report(AchievementIds.REVIVES_BOUGHT, 0, new Integer(1));

							if (reviveTimer == null) {
								reviveTimer = new GameTimer(4000, this, 9);
							} else {
								reviveTimer.restart(4000, this, 9);
							}
							reviveTimer.start();

							if (levelTimer != null) {
								levelTimer.resume();
							}
							hero.restoreHealth(999);
							healthBlink = 0;
							reviveBlink = 0;
							if (targetImage != -1) {
								targetHealth = targetMaxHealth;
							}

							if (countdownTimer == null) {
								countdownTimer = new GameTimer(3000, this, 2, false);
							} else {
								countdownTimer.reset(3000, this, 2);
							}
							countdownTimer.start();

							hudDirty = true;
							state = 3;

							hero.idle = true;
							hero.firing = false;
							hero.flipped = false;
							hero.turning = false;
							hero.reloading = false;
							hero.locked = false;
							hero.hurt = false;
							hero.setY(GameCanvas.groundY);
							hero.resetAnimation();

							GameCanvas.cursor.release();
						}
					} else {
						declineRevive();
					}
				} else if (Keys.isAction(3, key) || Keys.isAction(4, key)) {
					if (reviveChoice == 0) {
						reviveChoice = 1;
						GameCanvas.cursor.moveTo(declineButton);
					} else {
						reviveChoice = 0;
						GameCanvas.cursor.moveTo(acceptButton);
					}
				}
			} else if (state == 3) {
				if (Keys.isRightSoft(key)) {
					pause();
				}
			} else if (state == 4) {
				// Quit confirmation: the right softkey returns to the pause menu while the outcome
				// is 2, or to the results otherwise. The left softkey consumes used items, commits
				// achievements, switches the music and opens screen 3.
				if (Keys.isRightSoft(key)) {
					if (Levels.getOutcome() == 2) {
						state = 1;
					} else {
						state = 2;
					}
				} else if (Keys.isLeftSoft(key)) {
					consumeItems();
					canvas.achievements.commit();
					if (GameCanvas.sound.isEnabled()) {
						GameCanvas.sound.stop();
						GameCanvas.sound.play(MainMenu.music, -1);
					}
					canvas.showScreen(3, null);
				}
			} else if (state == 7) {
				// Navigation and selection keys are passed to the settings panel; the right
				// softkey closes it and returns to the pause menu.
				if (Keys.isAction(2, key) || Keys.isAction(5, key)) {
					settingsPanel.keyReleased(key);
				} else if (Keys.isAction(1, key)) {
					settingsPanel.keyReleased(key);
				} else if (Keys.isRightSoft(key)) {
					settingsPanel.close();
					GameCanvas.cursor.moveTo(pauseButtons[menuIndex]);
					settingsPanel.dispose();
					settingsPanel = null;
					hudDirty = true;
					state = 1;
				}
			} else if (state == 9) {
				if (Keys.isAction(2, key)) {
					helpPanel.keyReleased(key);
				} else if (Keys.isAction(1, key)) {
					helpPanel.keyReleased(key);
				} else if (Keys.isRightSoft(key)) {
					helpPanel.close();
					GameCanvas.cursor.moveTo(pauseButtons[menuIndex]);
					helpPanel.dispose();
					helpPanel = null;
					hudDirty = true;
					state = 1;
				}
			}
		} else if (Keys.isLeftSoft(key)) {
			// Briefings advance on the left softkey. After the last start page, play begins with
			// the title box and the timers started; after the last end page, the result reveal
			// starts.
			switch (state) {
			case 5:
				if (!nextBriefStart()) {
					state = 0;
					if (titleTimer == null) {
						titleTimer = new GameTimer(3000, this, 7);
					} else {
						titleTimer.restart(3000, this, 7);
					}
					titleTimer.start();
					titleBox.setOrigin(titleBox.x, titleBox.y);
					titleText = new TextBox(canvas.font);
					titleText.setText(Resources.texts[0].get("LEVEL_NAME") + ": " + (Levels.current + 1) + "\n"
							+ Resources.texts[0].get(objectiveKey()), GameCanvas.centerX);

					titleBox.height = titleText.getHeight() + 2 * gap;
					hudDirty = true;
					unloadBriefImage();

					if (levelTimer != null) {
						levelTimer.start();
						clockTimer.start();
					}
				}
				break;
			case 6:
				if (!nextBriefEnd()) {
					if (GameCanvas.sound.isEnabled()) {
						GameCanvas.sound.stop();
					}
					inputLocked = true;
					resultTick = 0;
					ResultEffect.reset();
					GameCanvas.cursor.placeAtPoint(GameCanvas.width + GameCanvas.centerX, resultButtons[0].y);
					menuIndex = 0;
					state = 2;
				}
				break;
			default:
				break;
			}
		}
		// Every release clears the press highlights.
		pressedButton = -1;
		softkeyHighlight = -1;
		reviveHighlight = -1;
		quitHighlight = -1;
	}

	/**
	 * Touch counterpart of keyPressed: marks what is under the pointer as pressed, and in play
	 * latches the touch control that was hit. Hits are tested in a fixed order: softkeys before
	 * buttons, then fire, move and turn zones.
	 */
	public final void pointerPressed(int x, int y) {
		if (inputLocked) {
			return;
		}
		if (state != 5 && state != 6) {
			if (state == 1) {
				if (softkeys[1].contains(x, y)) {
					softkeyHighlight = 1;
					return;
				}
				if (softkeys[0].contains(x, y)) {
					softkeyHighlight = 0;
					return;
				}
				if (pauseButtons[0].contains(x, y)) {
					pressedButton = 0;
					menuIndex = 0;
					return;
				}
				if (pauseButtons[1].contains(x, y)) {
					pressedButton = 1;
					menuIndex = 1;
					return;
				}
				if (pauseButtons[2].contains(x, y)) {
					pressedButton = 2;
					menuIndex = 2;
					return;
				}
			} else if (state == 2) {
				if (resultButtons[0].contains(x, y)) {
					pressedButton = 0;
					menuIndex = 0;
					return;
				}
				if (softkeys[0].contains(x, y)) {
					softkeyHighlight = 0;
					return;
				}
			} else {
				if (state == 7) {
					settingsPanel.pointerPressed(x, y);
					return;
				}
				if (state == 9) {
					helpPanel.pointerPressed(x, y);
					return;
				}
				if (state == 4) {
					if (quitButtons[1].contains(x, y)) {
						quitHighlight = 1;
						return;
					}
					if (quitButtons[0].contains(x, y)) {
						quitHighlight = 0;
						return;
					}
				} else if (state == 0) {
					// release any control still held from a previous touch
					if (firePressed || leftPressed || rightPressed || turnLeftPressed || turnRightPressed) {
						if (!hero.turning && !hero.reloading && !hero.firing && !hero.hurt) {
							hero.stop();
						}
						if (turnLeftPressed || turnRightPressed) {
							hero.stopTurn();
						}
						if (!hero.isMoving() && !hero.locked) {
							hero.idle = true;
						}
						firePressed = false;
						leftPressed = false;
						rightPressed = false;
						turnLeftPressed = false;
						turnRightPressed = false;
					}
					if (softkeys[0].contains(x, y)) {
						softkeyHighlight = 0;
						return;
					}
					// Touch zones are tested with y shifted by touchOffsetY.
					if (fireArea.contains(x, y + touchOffsetY)) {
						firePressed = true;
						return;
					}
					if (leftArea.contains(x, y + touchOffsetY)) {
						leftPressed = true;
						return;
					}
					if (rightArea.contains(x, y + touchOffsetY)) {
						rightPressed = true;
						return;
					}
					if (turnLeftArea.contains(x, y + touchOffsetY)) {
						// turnLeftArea calls turn(false) when the direction is 1 and turn(true)
						// otherwise; turnRightArea does the same for direction 0.
						turnLeftPressed = true;
						if (hero.getDirection() == 1) {
							hero.turn(false);
							return;
						}
						hero.turn(true);
						return;
					}
					if (turnRightArea.contains(x, y + touchOffsetY)) {
						turnRightPressed = true;
						if (hero.getDirection() == 0) {
							hero.turn(false);
							return;
						}
						hero.turn(true);
						return;
					}
				} else if (state == 8) {
					if (declineButton.contains(x, y)) {
						reviveHighlight = 1;
						return;
					}
					if (acceptButton.contains(x, y)) {
						reviveHighlight = 0;
					}
				}
			}
		} else if (briefSoftkey.contains(x, y)) {
			softkeyHighlight = 0;
			return;
		}
	}

	/**
	 * Keeps the touch controls in step with a moving finger. Leaving a held zone releases it
	 * through pointerReleased, which clears every held flag; entering a zone latches it. The
	 * settings and help panels handle their own drags.
	 */
	public final void pointerDragged(int x, int y) {
		if (inputLocked) {
			return;
		}
		if (state == 7) {
			settingsPanel.pointerDragged(x, y);
			return;
		}
		if (state == 9) {
			helpPanel.pointerDragged(x, y);
			return;
		}
		if (state == 0) {
			if (firePressed && !fireArea.contains(x, y + touchOffsetY)) {
				pointerReleased(x, y);
			} else if (fireArea.contains(x, y + touchOffsetY)) {
				firePressed = true;
			}
			if (leftPressed && !leftArea.contains(x, y + touchOffsetY)) {
				pointerReleased(x, y);
			} else if (leftArea.contains(x, y + touchOffsetY)) {
				leftPressed = true;
			}
			if (rightPressed && !rightArea.contains(x, y + touchOffsetY)) {
				pointerReleased(x, y);
			} else if (rightArea.contains(x, y + touchOffsetY)) {
				rightPressed = true;
			}
			if (turnLeftPressed && !turnLeftArea.contains(x, y + touchOffsetY)) {
				pointerReleased(x, y);
			} else if (turnLeftArea.contains(x, y + touchOffsetY)) {
				turnLeftPressed = true;
			}
			if (turnRightPressed && !turnRightArea.contains(x, y + touchOffsetY)) {
				pointerReleased(x, y);
				return;
			}
			if (turnRightArea.contains(x, y + touchOffsetY)) {
				turnRightPressed = true;
			}
		}
	}

	/**
	 * Unless input is locked, it turns touch releases into key codes passed to canvas.keyReleased
	 * (-6 for the left softkey, -7 for the right, KEY_NUM5 for action) in menus, dialogs and
	 * briefings. In play it stops movement and turning, then clears every held flag and highlight.
	 */
	public final void pointerReleased(int x, int y) {
		// skip the result table animation
		if (state == 2 && resultRowsShown > 0 && resultTick != -1 && levelWon) {
			// Only the win table can be skipped by touch, and only once its first row is showing.
			resultTick = ticksPerRow * resultLabels.length - 2;
		}
		if (inputLocked) {
			return;
		}
		if (state != 5 && state != 6) {
			if (state == 1) {
				if (softkeys[1].contains(x, y)) {
					canvas.keyReleased(-6);
				} else if (softkeys[0].contains(x, y)) {
					canvas.keyReleased(-7);
				} else if (pauseButtons[0].contains(x, y)) {
					canvas.keyReleased(Canvas.KEY_NUM5);
				} else if (pauseButtons[1].contains(x, y)) {
					canvas.keyReleased(Canvas.KEY_NUM5);
				} else if (pauseButtons[2].contains(x, y)) {
					canvas.keyReleased(Canvas.KEY_NUM5);
				}
			} else if (state == 2) {
				if (resultButtons[0].contains(x, y)) {
					canvas.keyReleased(Canvas.KEY_NUM5);
				} else if (softkeys[0].contains(x, y)) {
					canvas.keyReleased(-7);
				}
			} else if (state == 7) {
				settingsPanel.pointerReleased(x, y);
			} else if (state == 9) {
				helpPanel.pointerReleased(x, y);
			} else if (state == 4) {
				if (quitButtons[1].contains(x, y)) {
					canvas.keyReleased(-6);
				} else if (quitButtons[0].contains(x, y)) {
					canvas.keyReleased(-7);
				}
			} else if (state == 0) {
				if (softkeys[0].contains(x, y)) {
					canvas.keyReleased(-7);
				}
				if ((leftPressed || rightPressed) && !hero.turning && !hero.reloading && !hero.firing && !hero.hurt) {
					hero.stop();
				}
				if (turnLeftPressed || turnRightPressed) {
					hero.stopTurn();
				}
				if (!hero.isMoving() && !hero.locked) {
					hero.idle = true;
				}
			} else if (state == 8) {
				// reviveChoice is set from the touched button before the action release, so the
				// release acts on that button.
				if (declineButton.contains(x, y)) {
					reviveChoice = 1;
					canvas.keyReleased(Canvas.KEY_NUM5);
				} else if (acceptButton.contains(x, y)) {
					reviveChoice = 0;
					canvas.keyReleased(Canvas.KEY_NUM5);
				}
			}
		} else if (briefSoftkey.contains(x, y) || briefPanel.contains(x, y)) {
			canvas.keyReleased(-6);
		}
		firePressed = false;
		leftPressed = false;
		rightPressed = false;
		turnLeftPressed = false;
		turnRightPressed = false;
		pressedButton = -1;
		reviveHighlight = -1;
		softkeyHighlight = -1;
		quitHighlight = -1;
	}
}
