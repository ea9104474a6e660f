/*
 * Runs the whole game screen as one state machine held in gameState: update turns this call's key
 * presses into one inputAction code and calls the current screen's handler, and paint draws the
 * screen from the same state. The low byte picks a screen, the next byte a sub-screen, bits 16-23
 * carry a level, chosen entry or return state, and high flag bits mark steps already done or
 * pending. During play, runGameTick turns the queues fed by queueInput and queueAction into
 * popups, moves the map cursor and passes choices to the player. Lists, text screens and popups
 * share the same layout fields, so each setup overwrites the previous one.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends BaseGameCanvas {
    private int screenWidth;
    private int screenHeight;
    /**
     * Font slots that init fills at indices 0, 2, 3 and 4; slot 1 stays null, and getFont also
     * returns null for any index past the end.
     */
    private TextFont[] fonts = new TextFont[0];
    /**
     * Set the first time the days-remaining message sees a negative total score, so message 176 is
     * queued at most once for the life of this object.
     */
    private boolean warnedLowEnergy = false;
    /**
     * Menu pages from ItemTable.buildTables, indexed by menuId; handleMenuNav reads each page's
     * row names, the gameState codes the rows lead to, its footer labels and its back-key target
     * in keyStates[1].
     */
    private ItemTable[] menuPages;
    private int menuX;
    private int menuY;
    private int menuWidth;
    /**
     * Number of menu rows that fit between menuY and the bottom of the screen; paintMenu draws at
     * most this many starting at scrollRow.
     */
    private int visibleRows;
    private int rowGap;
    private int menuCursor;
    private int highlightColor;
    private int menuId;
    /**
     * Lets handleMenuNav notice a page change and move the highlight back to the first row.
     */
    private int prevMenuId;
    private int selectedRow;
    private int scrollRow;
    /**
     * Decorative tile ids drawn behind the menu; a cell value v draws tile sprite 1 + v, and 0
     * leaves the cell empty.
     */
    private final int[][] mapTemplate = new int[][] { { 3, 0, 4, 6, 0, 6, 0, 0, 5, 5 }, { 4, 3, 0, 8, 6, 0, 4, 0, 4, 0 }, { 0, 0, 3, 0, 0, 3, 0, 3, 0, 0 }, { 0, 5, 0, 0, 0, 4, 0, 6, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
    private int darkColor;
    /**
     * Pixel height of the laid-out text, line count times line height; compared with panelBottom
     * to decide whether the text must scroll.
     */
    private int textNeededHeight;
    /**
     * Height of the visible text area, rounded down to whole lines by layoutTextWrapped; text
     * screens and popups both write it.
     */
    private int panelBottom;
    private int textWidth;
    private int panelLeft;
    private int panelTop;
    private int textAnchorX;
    /**
     * Y at which the shared scrollText is drawn; scrolling moves it up or down and the clamps keep
     * the text inside the panel.
     */
    private int textScrollY;
    private int lineSpacing;
    private int textLineCount;
    private int scrollBarWidth;
    private int margin;
    private int scrollBarY;
    private int scrollBarHeight;
    /**
     * On text screens, how far the scroll thumb moves per scroll step; while a popup scrolls,
     * updatePopup reuses it as the target text y.
     */
    private int scrollMax;
    private int scrollBarColor;
    private int scrollThumbColor;
    private int scrollSpeed;
    private String titleText;
    private int menuOffsetX;
    private int footerHeight;
    private int messageIndex;
    private int headerHeight;
    private int headerY;
    private int headerOffset;
    private int statusBarHeight;
    private int iconFontIndex;
    private int textFontIndex;
    private int iconOffset;
    private int visibleItemCount;
    private int itemScrollTop;
    /**
     * A value of -1 is a request, handled at the end of handleSelection, to put the highlight and
     * the scroll position back at the first entry.
     */
    private int itemSelected;
    private int itemWidth;
    private int itemHeight;
    private int itemX;
    private int itemLeft;
    private int itemTop;
    private int itemPad;
    /**
     * gameState that the back key restores from a list screen.
     */
    private int returnState;
    private int listBackgroundAlpha;
    private int backgroundColor;
    private int itemColor;
    private int selectedItemColor;
    private int alertItemColor;
    /**
     * Packed list entries: the low byte is a number, bits 8-15 an index, and flag bits tell
     * paintList what the row shows and handleSelection what confirming it does.
     */
    private int[] itemValues;
    private String[] itemLabels;
    private long popupDuration;
    private long popupEndTime;
    /**
     * 1 makes the popup wait for confirm or back and fade four times faster; 0 makes it close by
     * itself after its timer; updatePopup sets -1 once a popup has fully closed.
     */
    private int popupKeyMode;
    private int popupOkState;
    private int popupCancelState;
    private int popupAltState;
    /**
     * 0 means no popup is open; showPopupFull only starts a new popup from 0.
     */
    private int popupPhase;
    private int popupAlpha;
    private int popupMaxAlpha;
    private int popupFontIndex;
    private int popupBorderColor;
    private int popupInnerColor;
    private int popupInset;
    private int popupFlags;
    /**
     * Current animated popup height, grown toward popupTargetHeight and shrunk back to 0 by
     * updatePopup; paintPopup clips to it.
     */
    private int popupCurHeight;
    private int popupWidth;
    private int popupTargetHeight;
    private int popupMaxHeightPx;
    private int popupX;
    private int popupY;
    private int popupBaseY;
    private int popupBaseX;
    private long introDeadline;
    private int introDuration;
    private SpriteFrame[] splashSprites;
    // low byte: screen, next byte: sub-screen, upper bits: flags
    int gameState;
    /**
     * Action code for this update: 1 and 3 move up and down, 2 and 4 right and left, 5 and 6
     * confirm, 7 back, and key codes 16 to 25 give 10 to 19. updatePopup may set it to 0 to
     * consume a key.
     */
    private int inputAction;
    private SpriteFrame[] tileSprites;
    /**
     * Accumulates frame time; once it passes 200 ms, update sets animTick for one call and starts
     * it again from 0.
     */
    private long animTickTimer;
    private long blinkUntil;
    /**
     * While this time lies in the future, runGameTick returns at once, so neither messages nor the
     * cursor move.
     */
    private long messageDelayEnd;
    /**
     * Runs at two thirds of the frame time; updatePopup waits on it before each popup scroll step
     * and resets it after moving.
     */
    private long scrollTimer;
    private int cursorCol;
    private int cursorRow;
    /**
     * Local copy of the board grid made by loadLevel; values above 0xFFFF carry animation state in
     * their high bits, and paintBoard rewrites cells as animations and events progress.
     */
    private int[][] tileGrid;
    /**
     * Per-cell state supplied through setOverlay, read at the same row and column as tileGrid;
     * state 1 draws a highlighted base tile.
     */
    private int[][] overlayGrid;
    /**
     * Animation group currently allowed to advance, from 0 to 50; paintBoard moves to the next
     * group once no visible cell of the current group is animating.
     */
    private int pulseCounter;
    /**
     * Next free slot in mapEvents; only loadLevel sets it back to 0, so a level can store at most
     * 100 events.
     */
    private int eventCount;
    private int animSpriteBase;
    private int animFrames;
    private int activeGroupCells;
    private int blinkPeriod;
    private int messageDuration;
    private int iconSize;
    /**
     * Events placed on the map; paintBoard applies each to its cell once and then marks it used by
     * setting its x to -1.
     */
    private MapEvent[] mapEvents;
    /**
     * Tile values that blink with the highlight sprite when the overlay marks their cell.
     */
    private int[] blockingTiles;
    /**
     * Action ids that, once chosen from the action list, only close the popup on the next tick
     * instead of asking for a follow-up choice.
     */
    private int[] actionIds;
    /**
     * Slot types whose message 48 does not pause the game tick.
     */
    private int[] allowedIds;
    private int[] unitColors;
    /**
     * Pairs of action id and text index, searched by GameBoard.indexOf and read at the found index
     * plus one.
     */
    private int[] actionTextPairs;
    /**
     * Pairs of message type and text index, read the same way as actionTextPairs.
     */
    private int[] textIdPairs;
    private TextBundle textBundle;
    private TextBundle uiText;
    private TextBundle creditsText;
    private boolean animTick;
    private boolean blinkOn;
    private ScrollingText scrollText;
    private TurnController player;
    private int visibleCols;
    private int visibleRowsMap;
    private int tileSize;
    private int mapTopRow;
    private int mapLeftCol;
    private int mapOriginY;
    private int mapOriginX;
    /**
     * Worker named as the actor when a pending action is shown; queueInput overwrites it, so the
     * last call wins.
     */
    private int pendingWorker;
    private IntStack pendingActions;
    private IntStack queuedActions;
    /**
     * Event keys kept in step with pendingActions: each action taken in runGameTick takes one key
     * with it and fires the event stored under that key.
     */
    private IntStack pendingEventKeys;
    private IntHashMap scheduledEvents;
    SpriteFrame[][] unitSprites;
    /**
     * Message types that runGameTick puts back behind another waiting message so the other one is
     * shown first.
     */
    int[] deferredMessageIds;
    /**
     * End time of the day banner that paintBoard draws over the board.
     */
    long flashUntil;
    /**
     * Board water frame, 0 to 3, advanced once every 10 paintBoard calls by frameCounter.
     */
    int frameIndex;
    int frameCounter;
    SpriteFrame[] introSprites;
    int introFrame;
    long creditsTimer;
    boolean creditsDone;
    int[] stepCounts;
    private GameBoard gameModel;

    /**
     * Only sets defaults; fonts, sprites and layout are loaded later by init, after update has
     * read the screen size. gameState 0 makes the first paint show the intro, and introDuration
     * gives the intro 2000 ms.
     */
    public GameScreen(final MIDlet owner) {
        super(owner);
        this.titleText = "";
        this.messageIndex = 0;
        this.itemValues = new int[0];
        this.itemLabels = new String[0];
        this.introDeadline = 0L;
        this.introDuration = 2000;
        this.gameState = 0;
        this.inputAction = 0;
        this.mapEvents = new MapEvent[100];
        this.blockingTiles = new int[0];
        this.actionIds = new int[0];
        this.allowedIds = new int[0];
        this.unitColors = new int[0];
        this.actionTextPairs = new int[0];
        this.textIdPairs = new int[0];
        this.gameModel = null;
        this.unitSprites = new SpriteFrame[0][];
        this.deferredMessageIds = new int[] { 32, 34, 33, 35 };
        this.flashUntil = 0L;
        this.frameIndex = 0;
        this.frameCounter = 0;
        this.introFrame = 0;
        this.creditsTimer = 0L;
        this.creditsDone = false;
        this.stepCounts = new int[] { 2, 3, 2, 2, 2, 4, 2, 2, 2 };
    }

    public void setScreen(final int state) {
        super.setScreen(state);
    }

    /**
     * Reads the screen size and timers, turns this call's key presses into one inputAction code
     * and hands control to the handler for the current screen.
     */
    public void update() {
        this.screenWidth = this.getScreenWidth();
        this.screenHeight = this.getScreenHeight();
        this.animTickTimer += this.getFrameTime();
        // Example: a 30 ms frame adds 30 to animTickTimer but only 20 to scrollTimer.
        this.scrollTimer += this.getFrameTime() * 2 / 3;
        this.animTick = false;
        // The timer is set to 0 rather than reduced by 200, so leftover time is dropped and
        // animTick is true for only one call at a time.
        if (this.animTickTimer > 200L) {
            this.animTick = true;
            this.animTickTimer = 0L;
        }
        // Reset on each call so that an action is seen only in the update in which its key was
        // pressed.
        this.inputAction = 0;
        this.pollInput();
        // The first matching key wins. Held keys count only while gameState is exactly 0; with any
        // other state or flag set, moving again needs a fresh press.
        if (this.isKeyPressed((byte)1) || this.isKeyPressed((byte)30) || (this.isKeyDown((byte)1) && this.gameState == 0)) {
            this.inputAction = 1;
        }
        else if (this.isKeyPressed((byte)6) || this.isKeyPressed((byte)31) || (this.isKeyDown((byte)6) && this.gameState == 0)) {
            this.inputAction = 3;
        }
        else if (this.isKeyPressed((byte)5) || (this.isKeyDown((byte)5) && this.gameState == 0)) {
            this.inputAction = 2;
        }
        else if (this.isKeyPressed((byte)2) || (this.isKeyDown((byte)2) && this.gameState == 0)) {
            this.inputAction = 4;
        }
        else if (this.isKeyPressed((byte)8)) {
            this.inputAction = 5;
        }
        else if (this.isKeyPressed((byte)27)) {
            this.inputAction = 6;
        }
        else if (this.isKeyPressed((byte)29)) {
            this.inputAction = 7;
        }
        else if (this.isKeyPressed((byte)16)) {
            this.inputAction = 10;
        }
        else if (this.isKeyPressed((byte)17)) {
            this.inputAction = 11;
        }
        else if (this.isKeyPressed((byte)18)) {
            this.inputAction = 12;
        }
        else if (this.isKeyPressed((byte)19)) {
            this.inputAction = 13;
        }
        else if (this.isKeyPressed((byte)20)) {
            this.inputAction = 14;
        }
        else if (this.isKeyPressed((byte)21)) {
            this.inputAction = 15;
        }
        else if (this.isKeyPressed((byte)22)) {
            this.inputAction = 16;
        }
        else if (this.isKeyPressed((byte)23)) {
            this.inputAction = 17;
        }
        else if (this.isKeyPressed((byte)24)) {
            this.inputAction = 18;
        }
        else if (this.isKeyPressed((byte)25)) {
            this.inputAction = 19;
        }
        // Only the low byte selects the screen, so sub-screen, parameter and flag bits do not
        // change which handler runs.
        switch (this.gameState & 0xFF) {
            case 1: {
                // Screen 1 waits for the deadline set by paintIntro and then opens the main menu,
                // screen 10 with sub-screen 0.
                if (System.currentTimeMillis() > this.introDeadline) {
                    this.gameState = 10;
                    return;
                }
                break;
            }
            case 2: {
                // paintIntro sets state 2 after drawing the splash, so init runs here with the
                // screen size already read, and state 1 then waits for the rest of the intro time.
                this.init();
                this.gameState = 1;
                return;
            }
            case 3: {
                this.handleIntro();
                return;
            }
            case 4: {
                // 267 is 0x10B: screen 11 with sub-screen 1, the game tick, with every flag
                // dropped.
                this.gameState = 267;
                break;
            }
            case 10: {
                this.handleMenuNav();
                return;
            }
            case 11: {
                this.dispatchMenu();
                return;
            }
            case 12: {
                this.updateTextScreen();
                return;
            }
            case 13: {
                this.buildScoreList();
                return;
            }
            case 14: {
                this.updateHelp();
                return;
            }
        }
    }

    /**
     * Draws the screen chosen by the same low byte that update uses. State 0 is handled only here:
     * paintIntro draws the splash and moves the state on. States 1, 2 and 4 draw nothing.
     */
    public void paint(final Graphics g) {
        switch (this.gameState & 0xFF) {
            case 0: {
                this.paintIntro(g);
                return;
            }
            case 3: {
                this.paintTitle(g);
                break;
            }
            case 10: {
                this.paintMenu(g);
                return;
            }
            case 11: {
                this.paintDispatch(g);
                return;
            }
            case 12: {
                this.paintOverlay(g, 0);
                return;
            }
            case 13: {
                this.paintList(g);
                // The score list is painted first and its header on top of it.
                this.paintHeader(g, this.uiText.get(31));
                return;
            }
            case 14: {
                this.paintHelp(g);
                return;
            }
            default: {}
        }
    }

    /**
     * Loads the menu fonts, sprites and text bundles and derives every layout size from the font
     * heights and the screen size read earlier in update. Example at 240 pixels wide: menuWidth is
     * (240 >> 3) * 6 = 180, menuX is 30, itemX is 30 and itemWidth is 180.
     */
    private void init() {
        this.menuId = 0;
        // Extra bytes passed to loadSpriteData so that font 3 is built from the same sprite
        // resource as font 2 plus this data.
        final byte[] scratch = ResourceLoader.getBytes(1031);
        (this.fonts = new TextFont[5])[0] = TextFont.fromSprites(ResourceLoader.loadSprites(1024));
        this.fonts[2] = TextFont.fromSprites(ResourceLoader.loadSprites(1026));
        this.fonts[3] = TextFont.fromSprites(ResourceLoader.loadSpriteData(1026, scratch));
        this.fonts[4] = TextFont.fromSprites(ResourceLoader.loadSprites(1025));
        this.tileSprites = ResourceLoader.loadSprites(6144);
        this.splashSprites = ResourceLoader.loadSprites(3072);
        this.rowGap = 4;
        // Places the first menu row below the logo: four thirds of the logo height plus one and a
        // half font heights.
        this.menuY = this.splashSprites[0].height * 4 / 3 + this.getFont(0).getHeight() * 3 / 2;
        this.menuWidth = (this.screenWidth >> 3) * 6;
        this.menuX = (this.screenWidth - this.menuWidth) / 2;
        // Example: height 320, menuY 100, font height 14 and rowGap 4 give 220 / 18 = 12 visible
        // rows.
        this.visibleRows = (this.screenHeight - this.menuY) / (this.getFont(0).getHeight() + this.rowGap);
        this.menuCursor = 0;
        this.highlightColor = 16019469;
        this.menuPages = ItemTable.buildTables();
        this.uiText = ResourceLoader.loadTextBundle(5122);
        this.creditsText = ResourceLoader.loadTextBundle(5120);
        this.tileSize = this.tileSprites[1].width;
        this.menuOffsetX = 0;
        this.footerHeight = this.getFont(0).getHeight() * 3 / 2;
        this.messageIndex = 0;
        this.headerY = 0;
        this.headerHeight = this.getFont(0).getHeight() * 3 / 2;
        this.headerOffset = 0;
        this.popupFontIndex = 2;
        this.popupMaxAlpha = 255;
        this.popupInnerColor = 16448250;
        // The popup inset is two space widths, and the popup width leaves that inset on both
        // sides.
        this.popupInset = this.getFont(this.popupFontIndex).charWidth(' ') << 1;
        this.popupWidth = this.screenWidth - (this.popupInset << 1);
        this.popupMaxHeightPx = this.screenHeight / 4 * 3;
        this.popupBaseX = this.popupInset;
        this.popupBaseY = this.headerHeight + this.popupInset;
        this.popupBorderColor = 5592405;
        this.itemX = this.screenWidth / 8;
        this.itemLeft = this.itemX;
        this.itemWidth = this.screenWidth - (this.itemX << 1);
        this.itemHeight = this.getFont(2).getHeight() << 1;
        this.itemTop = this.itemHeight + (this.itemHeight >> 1);
        this.itemPad = this.itemHeight / 4;
        // Example: height 320, font 2 height 14, so itemHeight 28, itemTop 42, itemPad 7 and
        // headerHeight 21: (320 - 21 - 63) / 35 = 6 visible list rows.
        this.visibleItemCount = (this.screenHeight - this.headerHeight - this.itemTop * 3 / 2) / (this.itemHeight + this.itemPad);
        this.listBackgroundAlpha = 200;
        this.backgroundColor = 5592405;
        this.itemColor = 5669632;
        this.selectedItemColor = 16019469;
        this.alertItemColor = 9109504;
        this.darkColor = 5592405;
        this.scrollBarColor = 13421772;
        this.scrollThumbColor = 16776960;
        this.scrollSpeed = 2;
        this.margin = 4;
        this.scrollBarWidth = 2;
        this.lineSpacing = 2;
        // Leaves a margin on each side plus room for the scroll bar; at 240 pixels wide this is
        // 240 - 8 - 6 = 226.
        this.textWidth = this.screenWidth - (this.margin << 1) - (this.margin + this.scrollBarWidth);
        this.panelLeft = this.margin;
        this.panelTop = this.headerHeight + this.margin;
        this.actionTextPairs = new int[] { 100, 55, 101, 39 };
        this.textIdPairs = new int[] { 144, 97, 160, 98, 163, 100, 164, 101, 169, 109, 171, 111, 170, 110, 175, 112, 33, 93, 32, 92, 35, 95, 34, 94, 148, 104, 172, 113, 149, 105, 176, 106 };
        this.scrollText = new ScrollingText(this);
        // Called once everything needed is loaded into fields.
        ResourceLoader.clearCache();
    }

    /**
     * Starts a level: builds the GameBoard and copies its grid into tileGrid, which paintBoard
     * then changes for animations and events. Only finished animations whose tile low byte is 11
     * or more are written back through gameModel.setCell.
     */
    private void loadLevel(final int id) {
        this.gameModel = new GameBoard(id, this);
        this.textBundle = ResourceLoader.loadTextBundle(5121);
        // The cursor starts at column 5, row 5; runGameTick also puts it back there whenever a
        // worker action message is shown.
        this.cursorCol = 5;
        this.cursorRow = 5;
        final int[][] src = this.gameModel.getGrid();
        // The copy takes its width from the first row, so the grid is treated as rectangular.
        this.tileGrid = new int[src.length][src[0].length];
        for (int i = 0; i < src.length; ++i) {
            for (int j = 0; j < src[0].length; ++j) {
                this.tileGrid[i][j] = src[i][j];
            }
        }
        this.pulseCounter = 0;
        this.activeGroupCells = 0;
        this.eventCount = 0;
        (this.actionIds = new int[5])[1] = 4;
        this.actionIds[2] = 8;
        this.actionIds[3] = 9;
        this.actionIds[4] = 10;
        // allowedIds becomes actionIds followed by 5, 6 and 1, that is {0, 4, 8, 9, 10, 5, 6, 1}.
        final int[] appended = { 5, 6, 1 };
        System.arraycopy(this.actionIds, 0, this.allowedIds = new int[this.actionIds.length + appended.length], 0, this.actionIds.length);
        System.arraycopy(appended, 0, this.allowedIds, this.actionIds.length, appended.length);
        this.pendingActions = new IntStack(8);
        this.queuedActions = new IntStack(4);
        this.pendingEventKeys = new IntStack(8);
        this.scheduledEvents = new IntHashMap(8);
        this.blockingTiles = new int[] { 7, 1, 8 };
        this.blinkPeriod = 1000;
        this.messageDuration = 2000;
        this.iconFontIndex = 2;
        this.textFontIndex = 3;
        // The status bar is one and a half heights of font 2; paintPlayerBar fills the top band
        // and paintStatusBar the band below it.
        this.statusBarHeight = this.getFont(this.iconFontIndex).getHeight() * 3 / 2;
        this.iconOffset = 0;
        // Example: a font 3 height of 12 gives worker squares 12 / 4 + 1 = 4 pixels wide.
        this.iconSize = this.fonts[3].getHeight() / 4 + 1;
        this.unitColors = new int[] { 16019469, 5669632, 9109504, 42990 };
        ResourceLoader.clearCache();
    }

    /**
     * Builds the score list on its first call, marking the state with 0x10000000, and on later
     * calls only handles keys through handleSelection.
     */
    protected void buildScoreList() {
        if (!hasFlag(this.gameState, 268435456)) {
            boolean needCleanup = false;
            if (this.gameModel == null) {
                this.gameModel = new GameBoard(this);
                // A board made just to read the score table is dropped afterwards, so dispatchMenu
                // still sees no game.
                needCleanup = true;
            }
            // three ints per entry: score, saved time / 100000 ms, label index
            final int[] scoreTable = this.gameModel.loadScores();
            this.gameState |= 0x10000000;
            // One row for each triple, including triples that have no saved time.
            this.itemValues = new int[scoreTable.length / 3];
            this.itemLabels = new String[scoreTable.length / 3];
            int slot = 0;
            Calendar cal;
            cal = Calendar.getInstance();
            for (int i = 0; i < scoreTable.length; i += 3) {
                // Entries with no saved time keep value 0 and get an empty label, so their row is
                // drawn blank.
                if (scoreTable[i + 1] > 0) {
                    // 0x40000000 makes paintList draw the entry's low byte as a number at the
                    // right of the row.
                    this.itemValues[slot] = (scoreTable[i] | 0x40000000);
                    // Example: a stored value of 12345 becomes 1,234,500,000 ms for Date.
                    final long ts = scoreTable[i + 1] * 100000L;
                    cal.setTime(new Date(ts));
                    // Shown as year/month/day; Calendar.MONTH is 0-based, so 1 is added to
                    // it.
                    this.itemLabels[slot++] = this.uiText.get(34 + scoreTable[i + 2]) + " (" + cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH) + ")";
                }
                else {
                    this.itemLabels[slot++] = "";
                }
            }
            // The back key on this list goes to the main menu.
            this.returnState = 10;
            if (needCleanup) {
                this.gameModel = null;
            }
        }
        else if (this.inputAction == 18) {
            // Clears key state 16 in the base class and resets the state to plain 13, which drops
            // the built flag, so the next update reads the scores again.
            this.clearKeyState(16);
            this.gameState = 13;
        }
        // Also runs on the call that builds the list, so a key pressed in that update is handled
        // at once.
        this.handleSelection();
    }

    /**
     * Screen 11 switches on its sub-screen byte: 0 is the in-game menu, 1 the game tick, 3 starts
     * a level, 4, 5 and 6 are the stats, action and worker lists, and 8 leaves the game. Other
     * values do nothing.
     */
    protected void dispatchMenu() {
        switch ((this.gameState >> 8) & 0xFF) {
            case 0: {
                // Menu page 4 while an unfinished game exists, otherwise page 1. Because the low
                // byte here is 11, handleMenuNav keeps this menuId instead of reading it from
                // gameState.
                this.menuId = ((this.gameModel != null && !this.gameModel.isFinishing()) ? 4 : 1);
                this.handleMenuNav();
                return;
            }
            case 1: {
                this.runGameTick();
                return;
            }
            case 3: {
                // The level id comes from bits 16-23; for example state 0x2030B, which is 131851,
                // loads level 2.
                this.loadLevel((this.gameState >> 16) & 0xFF);
                // The state is replaced before the player is fetched, which drops the level byte
                // and any flags.
                this.gameState = 267;
                this.player = this.gameModel.getSpecialWorker();
                return;
            }
            case 4: {
                this.loadStatsList();
                return;
            }
            case 5: {
                this.loadActionList();
                return;
            }
            case 6: {
                this.loadWorkerList();
                return;
            }
            case 8: {
                // Leaving drops the board and its grid; state 11 then shows menu page 1, because
                // gameModel is now null.
                this.gameModel = null;
                this.tileGrid = null;
                this.gameState = 11;
                break;
            }
            default: {}
        }
    }

    /**
     * Runs one game frame in a fixed order: flags left by the last popup choice are applied first,
     * then either the open popup or the message queues are advanced, then the cursor and confirm
     * keys are handled, and finally the viewport is recomputed.
     */
    protected void runGameTick() {
        // The pause returns before input and layoutBoard, so the cursor cannot move while it
        // lasts.
        if (this.messageDelayEnd > System.currentTimeMillis()) {
            return;
        }
        if (this.inputAction == 16) {
            System.out.println(String.valueOf(this.cursorRow) + ", " + this.cursorCol);
        }
        // 0x8000000 is the cancel target of the move prompt below; it ends the current worker's
        // turn and closes the popup.
        if (hasFlag(this.gameState, 134217728)) {
            this.gameState &= 0xF7FFFFFF;
            this.gameState &= 0xFBFFFFFF;
            this.player.resetSelection();
            this.gameModel.markWorkerDone(this.player.getIndex());
            // Empty text with a negative duration is the close request that showPopupFull
            // understands.
            this.showPopup("", -1L, 0);
            return;
        }
        // In game mode 0x10000000 means "open the list": the state is replaced by 1291 (0x50B,
        // screen 11 sub 5, the action list), dropping every flag.
        if (hasFlag(this.gameState, 268435456)) {
            this.gameState = 1291;
            this.showPopup("", -1L, 0);
            this.player.handleCommand(2);
            return;
        }
        // 0x2000000 is set by the confirm target of message popups and by loadActionList for
        // simple actions; it only closes the popup.
        if (hasFlag(this.gameState, 33554432)) {
            this.gameState &= 0xFDFFFFFF;
            this.showPopup("", -1L, 0);
        }
        else if (hasFlag(this.gameState, 16777216)) {
            this.player.handleAction(102);
            this.gameState &= 0xFEFFFFFF;
            this.gameState |= 0x800000;
            this.showPopup("", -1L, 0);
        }
        // While a popup is open, updatePopup consumes the keys and both queues wait.
        if (!this.updatePopup()) {
            // The board updates only when the player is not waiting for a move and both queues are
            // empty; pending actions are shown before queued messages.
            if (!this.player.isMoveReady() && this.pendingActions.isEmpty() && this.queuedActions.isEmpty()) {
                this.gameModel.update();
            }
            else if (this.pendingActions.isEmpty() && !this.queuedActions.isEmpty()) {
                // A queued value packs the message type in the low byte and details in bits 8-15
                // and 16-23.
                int packedValue = this.queuedActions.take();
                // Ids in deferredMessageIds are put back when another message waits, so the other one is
                // shown first.
                if (GameBoard.contains(this.deferredMessageIds, packedValue & 0xFF) && !this.queuedActions.isEmpty()) {
                    this.queuedActions.add(packedValue);
                    packedValue = this.queuedActions.take();
                }
                final int typeId = packedValue & 0xFF;
                int ok = 1;
                String body = "";
                int dur = 60000;
                int altii = -1;
                // Defaults: a key-waiting popup of 60 s whose confirm returns to this state with
                // 0x2000000, so the next tick only closes it; flags 4096 show uiText 0 as the left
                // soft label.
                int okii = this.gameState | 0x2000000;
                int ciii = -1;
                int msgId = 4096;
                System.out.print(String.valueOf(typeId) + ": ");
                // Types below 19 map directly to text, for example type 5 to text 77.
                if (typeId < 19) {
                    body = this.textBundle.get(72 + typeId);
                }
                else {
                    // Example: type 160 is at index 2 of textIdPairs, so text 98 is used and its
                    // $0 becomes the worker threshold.
                    final int textIndex = GameBoard.indexOf(this.textIdPairs, typeId);
                    if (textIndex != -1) {
                        body = this.textBundle.get(this.textIdPairs[textIndex + 1]);
                        switch (typeId) {
                            case 144:
                            case 160: {
                                body = formatString(body, new String[] { Integer.toString(this.gameModel.getWorkerThreshold()) });
                                break;
                            }
                            case 148: {
                                // Type 148 puts a fixed 4 in $0 and the threshold in $1.
                                body = formatString(body, new String[] { "4", Integer.toString(this.gameModel.getWorkerThreshold()) });
                                break;
                            }
                        }
                    }
                    else {
                        switch (typeId) {
                            case 166: {
                                // Worker kinds start at 3, so kind minus 3 indexes the worker
                                // names from text 11 onward; every name lookup in this class uses
                                // this offset.
                                final int tmpType = this.gameModel.getWorker(packedValue >> 8).getKind() - 3;
                                final String[] vars = { this.textBundle.get(11 + tmpType), new StringBuffer().append(this.gameModel.countWorkersWithPositive()).toString() };
                                body = formatString(this.textBundle.get(102), vars);
                                // Clears the queue so that no other waiting message follows this
                                // one.
                                this.queuedActions.clear();
                                break;
                            }
                            case 168: {
                                final int worth = this.player.getStat(2);
                                final int day = this.gameModel.getDayNumber();
                                final String[] dayVars = { new StringBuffer().append(day).toString(), new StringBuffer().append(worth).toString() };
                                body = formatString(this.textBundle.get(107), dayVars);
                                break;
                            }
                            case 162: {
                                body = formatString(this.textBundle.get(99), new String[] { new StringBuffer().append(this.gameModel.getDaysRemaining()).toString() });
                                // Confirm opens the worker list, 1547 = 0x60B; back and the
                                // fallback return to the game, 267; flags 272 = 256 | 16 show
                                // uiText 3 on the left and uiText 4 on the right.
                                okii = 1547;
                                ciii = 267;
                                altii = 267;
                                msgId = 272;
                                if (!this.warnedLowEnergy && this.gameModel.getTotalScore() < 0) {
                                    // Queued behind the current message, so the warning follows
                                    // the days-remaining text.
                                    this.queuedActions.add(176);
                                    this.warnedLowEnergy = true;
                                    break;
                                }
                                break;
                            }
                            case 167: {
                                body = new StringBuffer().append(this.textBundle.get(103)).append("\n").append("Or press 0 to join us on Facebook.").toString();
                                // Confirm opens the in-game menu, screen 11; back goes to the main
                                // menu, screen 10.
                                okii = 11;
                                ciii = 10;
                                msgId = 272;
                                break;
                            }
                            case 48: {
                                // ok 0 makes this a 2 s popup that closes by itself without
                                // waiting for keys.
                                ok = 0;
                                dur = 2000;
                                final int nearbyWorker = packedValue >> 16 & 0xFF;
                                final int slotType = packedValue >> 8 & 0xFF;
                                body = this.textBundle.get(58 + slotType);
                                System.out.println(new StringBuffer().append("UI: ").append(slotType).append(", ").append(nearbyWorker).toString());
                                // Example: packed 0x20330 is type 48 with slotType 3 and nearby
                                // worker 2; text 61 gets the name of worker index 1 in $0, and a
                                // second pass puts "2" into any $0 still left.
                                if (nearbyWorker > 0 && (slotType == 3 || slotType == 5)) {
                                    final String workerName = this.textBundle.get(11 + (this.gameModel.getWorker(nearbyWorker - 1).getKind() - 3));
                                    body = formatString(body, new String[] { workerName });
                                }
                                if (nearbyWorker > 0) {
                                    body = formatString(body, new String[] { new StringBuffer().append(nearbyWorker).toString() });
                                }
                                if (!GameBoard.contains(this.allowedIds, slotType)) {
                                    // Slot types outside allowedIds pause runGameTick for
                                    // messageDuration, 2000 ms.
                                    this.messageDelayEnd = System.currentTimeMillis() + this.messageDuration;
                                }
                                // Slot type 2 shows nothing and cancels the pause.
                                if (slotType == 2) {
                                    body = "";
                                    this.messageDelayEnd = 0L;
                                    break;
                                }
                                break;
                            }
                        }
                    }
                }
                System.out.println(body);
                // An empty body means no popup, and the message is dropped.
                if (!body.equals("")) {
                    this.showPopupFull(body, dur, ok, okii, ciii, msgId, altii);
                }
            }
            else if (!this.pendingActions.isEmpty()) {
                // The event stored under the taken key by addEvent is moved into mapEvents now, so
                // paintBoard plays it while the message shows.
                final int action = this.pendingActions.take();
                // pendingEventKeys is filled in step with pendingActions by queueInput, so both are
                // taken together.
                final int spare = this.pendingEventKeys.take();
                this.fireScheduled(spare);
                int subtype = 0;
                int actionId = action;
                // Negative actions keep their whole value as the id and, unless listed in
                // actionTextPairs, show error text 23.
                if (action >= 0) {
                    subtype = (action >> 8 & 0xFF);
                    actionId = (action & 0xFF);
                }
                String message = this.textBundle.get(42);
                final String actorName = this.textBundle.get(11 + (this.gameModel.getWorker(this.pendingWorker).getKind() - 3));
                String[] extra = new String[0];
                this.cursorCol = 5;
                this.cursorRow = 5;
                // Ids 0 to 10 use text 43 + id; 100 and 101 use texts 55 and 39 through
                // actionTextPairs; any other id keeps text 42.
                if (actionId < 11 && actionId >= 0) {
                    message = this.textBundle.get(43 + actionId);
                }
                else {
                    final int resultIndex;
                    if ((resultIndex = GameBoard.indexOf(this.actionTextPairs, actionId)) != -1) {
                        message = this.textBundle.get(this.actionTextPairs[resultIndex + 1]);
                    }
                    else if (actionId < 0) {
                        message = this.textBundle.get(23);
                        System.out.println(new StringBuffer().append("ERROR: ").append(actionId).toString());
                    }
                }
                // A non-zero subtype names a second worker, index subtype - 1, which goes into $1
                // after the actor in $0.
                if (subtype > 0) {
                    final String subtypeName = this.textBundle.get(11 + (this.gameModel.getWorker(subtype - 1).getKind() - 3));
                    extra = new String[] { actorName, subtypeName };
                }
                else {
                    extra = new String[] { actorName };
                }
                // Shown for 2.5 s without waiting for keys.
                this.showPopup(formatString(message, extra), 2500L, 0);
            }
            else if (this.player.isMoveReady()) {
                String body2 = null;
                int dur2 = 30000;
                int altii2 = -1;
                int okii2 = -1;
                // Cancelling any of these prompts adds 0x8000000, so the next tick ends this
                // worker's turn.
                int ciii2 = this.gameState | 0x8000000;
                int msgId2 = 0;
                int opening = 0;
                int textId = -1;
                if (this.player.getCommand() == 5) {
                    textId = 38;
                    // 0x4000000 makes paintGame show text 5 as the left soft label.
                    this.gameState |= 0x4000000;
                }
                else if (this.player.getCommand() == 1 && !hasFlag(this.gameState, 8388608)) {
                    textId = 16;
                }
                else if (hasFlag(this.gameState, 8388608)) {
                    textId = 22;
                    this.gameState |= 0x4000000;
                    msgId2 = 4096;
                }
                else if (this.player.getCommand() == 6 && this.player.isIdle()) {
                    textId = 18;
                    // Confirming adds 0x10000000, which the next tick turns into opening the
                    // action list.
                    okii2 = (this.gameState | 0x10000000);
                    msgId2 = 272;
                    opening = 1;
                }
                else if (this.player.getCommand() == 6 && this.player.isEmpty()) {
                    textId = 19;
                    altii2 = ciii2;
                    okii2 = ciii2;
                    msgId2 = 4096;
                    opening = 1;
                }
                else if (this.player.getCommand() == 6) {
                    textId = 20;
                    altii2 = ciii2;
                    okii2 = ciii2;
                    msgId2 = 4096;
                    opening = 1;
                }
                else if (this.player.getCommand() == 4) {
                    textId = 21;
                    msgId2 = 272;
                    // Confirming adds 0x1000000, which the next tick turns into action 102.
                    okii2 = (this.gameState | 0x1000000);
                    opening = 1;
                }
                else if (this.player.getCommand() == 3) {
                    textId = 39;
                }
                if (textId > 0) {
                    body2 = this.textBundle.get(textId);
                    if (this.player.getCommand() == 4) {
                        if (this.gameModel.lastVictimIndex == 0) {
                            this.gameModel.lastVictimIndex = 3;
                        }
                        final String workerName2 = this.textBundle.get(11 + (this.gameModel.getWorker(this.gameModel.getSelectedIndex()).getKind() - 3));
                        body2 = formatString(body2, new String[] { workerName2 });
                    }
                }
                // Timed prompts use showPopup; the others go through showPopupFull, which returns
                // at once when no case set a body.
                if (opening == 0 && body2 != null) {
                    this.showPopup(body2, 30000L, opening);
                }
                else {
                    this.showPopupFull(body2, 30000L, opening, okii2, ciii2, msgId2, altii2);
                }
            }
        }
        else if (this.player.isMoveReady()) {}
        // The cursor moves even while a popup is open, unless updatePopup has already consumed the
        // key.
        if (this.inputAction == 1) {
            --this.cursorRow;
            if (this.cursorRow < 0) {
                this.cursorRow = 0;
            }
        }
        else if (this.inputAction == 3) {
            ++this.cursorRow;
            // Rows are clamped to the grid height and columns to the width of the first row.
            if (this.cursorRow >= this.tileGrid.length) {
                this.cursorRow = this.tileGrid.length - 1;
            }
        }
        else if (this.inputAction == 2) {
            ++this.cursorCol;
            if (this.cursorCol >= this.tileGrid[0].length) {
                this.cursorCol = this.tileGrid[0].length - 1;
            }
        }
        else if (this.inputAction == 4) {
            --this.cursorCol;
            if (this.cursorCol < 0) {
                this.cursorCol = 0;
            }
        }
        else if (this.inputAction == 10) {
            this.platformRequest("http://www.facebook.com/pages/ExampleGame/100000000000?v=wall");
        }
        else if (this.inputAction == 15) {
            this.showPopup("", -1L, 0);
        }
        else if (this.player.isMoveReady()) {
            // Confirming places the choice at the cursor, returns to the plain game state and
            // closes the popup.
            if (this.inputAction == 5 || this.inputAction == 6) {
                this.player.setCell(this.cursorCol, this.cursorRow);
                this.player.refresh();
                this.gameState = 267;
                this.showPopup("", -1L, 0);
            }
            else if (this.inputAction == 7) {
                this.gameState = 1291;
                this.showPopup("", -1L, 0);
            }
        }
        else if (this.inputAction == 5 || this.inputAction == 6) {
            // 778 is 0x30A, screen 10 with sub-screen 3, so handleMenuNav shows menu page 3.
            this.gameState = 778;
        }
        else if (this.inputAction == 7) {
            // 1291 is 0x50B, the action list.
            this.gameState = 1291;
        }
        // Action 19 on the bottom-right cell sets state 4, which update turns into 267 on its next
        // call, dropping every flag.
        if (this.inputAction == 19 && this.cursorRow == this.tileGrid.length - 1 && this.cursorCol == this.tileGrid[this.tileGrid.length - 1].length - 1) {
            this.gameState = 4;
        }
        // Recomputed on every tick that gets this far so that the view follows the cursor.
        this.layoutBoard();
    }

    /**
     * Works in two passes. It first builds the list of the player's targets; once handleSelection
     * has put a chosen index in bits 16-23 and set 0x40000000, the next call returns to the game
     * and passes that index to the player.
     */
    protected void loadActionList() {
        final int returnToInt = this.gameState >> 16 & 0xFF;
        if (hasFlag(this.gameState, 1073741824)) {
            // Replacing the state drops the built flag, so the list is rebuilt the next time it
            // opens.
            this.gameState = 267;
            if (this.player.isMoveReady()) {
                // Actions in actionIds only close the popup on the next tick; any other action
                // sets 0x800000 so that the next prompt uses text 22.
                if (GameBoard.contains(this.actionIds, returnToInt)) {
                    this.gameState |= 0x2000000;
                }
                else {
                    this.gameState |= 0x800000;
                }
                this.player.handleAction(returnToInt);
            }
        }
        else if (!hasFlag(this.gameState, 268435456)) {
            this.gameState |= 0x10000000;
            final int[] foodList = this.player.getTargets();
            final int[] listTemp = new int[foodList.length];
            final String[] names = new String[11];
            int count = 0;
            for (int i = 0; i < foodList.length; ++i) {
                if (foodList[i] > 0) {
                    // Packs the slot index into bits 8-15 and the target into the low byte;
                    // 0x20000000 is added only while the player waits for a move, and only such
                    // entries can be chosen. Example: index 2 and target 5 give 0x205 plus that
                    // flag.
                    listTemp[count] = (i << 8 | foodList[i] | (this.player.isMoveReady() ? 536870912 : 0));
                    names[count] = this.textBundle.get(26 + i);
                }
                else {
                    listTemp[count] = foodList[i];
                    // Entries with no positive target get 0x2000000, which paintList draws with
                    // the alert colour and a blocked icon.
                    listTemp[count] |= 33554432;
                    names[count] = this.textBundle.get(26 + i);
                }
                // The sign bit makes paintList draw the slot's cost and bonus next to the entry.
                listTemp[count] |= 0x80000000;
                ++count;
            }
            this.itemValues = new int[count];
            System.arraycopy(listTemp, 0, this.itemValues, 0, count);
            this.itemLabels = new String[count];
            System.arraycopy(names, 0, this.itemLabels, 0, count);
            this.returnState = 267;
        }
        this.handleSelection();
    }

    /**
     * Lists the board's workers with the worker index in bits 8-15 and 0x4000000, so paintList
     * draws each row as that worker's stats; no labels are set, so these rows show no text label.
     */
    protected void loadWorkerList() {
        if (!hasFlag(this.gameState, 268435456)) {
            this.gameState |= 0x10000000;
            final int[] food = this.gameModel.getWorkerIndices();
            this.itemValues = new int[food.length];
            this.itemLabels = new String[0];
            int itemIndex = 0;
            for (int i = 0; i < food.length; ++i) {
                final Combatant member = this.gameModel.getWorker(i);
                this.itemValues[itemIndex++] = ((member.getIndex() << 8) | 0x4000000);
            }
            this.returnState = 267;
        }
        this.handleSelection();
    }

    /**
     * Builds three stat rows; each packs a creditsText index in bits 16-23 (10, 14 and 12), the
     * stat in the low bits, 0x40000000 to show the number and 0x8000000 so that confirming opens
     * the text screen for that index.
     */
    protected void loadStatsList() {
        if (!hasFlag(this.gameState, 268435456)) {
            this.gameState |= 0x10000000;
            final int[] statItems = { 655360 | this.player.getStat(0) | 0x40000000 | 0x8000000, 917504 | this.player.getStat(1) | 0x40000000 | 0x8000000, 786432 | this.player.getStat(2) | 0x40000000 | 0x8000000 };
            final String[] statNames = { this.textBundle.get(7), this.textBundle.get(9), this.textBundle.get(8) };
            this.itemValues = new int[statItems.length];
            this.itemLabels = new String[this.itemValues.length];
            System.arraycopy(statItems, 0, this.itemValues, 0, statItems.length);
            System.arraycopy(statNames, 0, this.itemLabels, 0, statItems.length);
            this.returnState = 267;
        }
        this.handleSelection();
    }

    /**
     * Key handling shared by every list screen. Up and down wrap around the ends; example with 5
     * entries and 3 visible: up from the first entry selects entry 4 and scrolls to entry 2.
     * Confirm acts on the entry's flags, back restores returnState, and both end with the
     * highlight reset to the top.
     */
    protected void handleSelection() {
        if (this.inputAction == 1) {
            --this.itemSelected;
            if (this.itemSelected < 0) {
                this.itemSelected = this.itemValues.length - 1;
                this.itemScrollTop = this.itemValues.length - this.visibleItemCount;
            }
            // Scrolls up once the highlight reaches the top visible row, keeping one row above it
            // visible.
            if (this.itemSelected == this.itemScrollTop) {
                --this.itemScrollTop;
            }
            if (this.itemScrollTop < 0) {
                this.itemScrollTop = 0;
            }
        }
        else if (this.inputAction == 3) {
            ++this.itemSelected;
            if (this.itemSelected > this.itemValues.length - 1) {
                this.itemScrollTop = (this.itemSelected = 0);
            }
            // Example: 6 visible rows, top 0, moving to entry 5 scrolls the top to 1; the top is
            // then clamped to the list length minus the visible count.
            if (this.itemSelected == this.itemScrollTop + this.visibleItemCount - 1) {
                ++this.itemScrollTop;
            }
            if (this.itemScrollTop > this.itemValues.length - this.visibleItemCount) {
                this.itemScrollTop = this.itemValues.length - this.visibleItemCount;
            }
            if (this.itemScrollTop < 0) {
                this.itemScrollTop = 0;
            }
        }
        else if (this.inputAction == 5 || this.inputAction == 6) {
            if (hasFlag(this.itemValues[this.itemSelected], 536870912)) {
                // Copies the entry's bits 8-15 into bits 16-23 of the state and sets 0x40000000;
                // the list's loader reads them on its next call. Example: entry 0x205 stores index
                // 2.
                this.gameState |= ((this.itemValues[this.itemSelected] >> 8 & 0xFF) << 16) | 0x40000000;
                this.itemSelected = -1;
            }
            else if (hasFlag(this.itemValues[this.itemSelected], 134217728)) {
                // Opens screen 12 with the item's bits 16-23 as the text index and 0x40B (stats
                // list, plus 0x4000000) as the way back. For the first stat this gives
                // 0x40B0A0C.
                this.gameState = (0x40B0000 | (this.itemValues[this.itemSelected] >> 16 & 0xFF) << 8 | 0xC);
                this.itemSelected = -1;
            }
        }
        else if (this.inputAction == 7) {
            this.gameState = this.returnState;
            this.itemSelected = -1;
        }
        if (this.itemSelected == -1) {
            this.itemSelected = 0;
            this.itemScrollTop = 0;
        }
    }

    /**
     * True only when every bit of the mask is set in data; a mask of 0 always gives true.
     */
    public static boolean hasFlag(final int data, final int mask) {
        return (data & mask) == mask;
    }

    /**
     * Draws the board, dims it with a translucent fill and draws the visible rows from
     * itemScrollTop, each row's content chosen by the flag bits of its entry in itemValues.
     */
    protected void paintList(final Graphics g) {
        this.paintBoard(g);
        g.setColor(this.backgroundColor);
        this.paintArea(g, 0, 0, this.screenWidth, this.screenHeight, this.listBackgroundAlpha);
        final int x = this.itemLeft;
        int y = this.itemTop;
        // Sprite 53 marks hidden rows above.
        if (this.itemScrollTop > 0) {
            this.tileSprites[53].draw(g, this.screenWidth >> 1, y, 0);
        }
        // The last drawn row is bounded by the list length as well as by the visible count.
        int item2 = this.visibleItemCount + this.itemScrollTop;
        if (item2 > this.itemValues.length) {
            item2 = this.itemValues.length;
        }
        for (int i = this.itemScrollTop; i < item2; ++i) {
            final int flags = this.itemValues[i];
            final int itemColor = (i == this.itemSelected) ? this.selectedItemColor : this.itemColor;
            // Rows with 0x2000000 use the alert colour, or a brighter red when selected.
            if ((flags & 0x2000000) == 0x2000000) {
                g.setColor((i == this.itemSelected) ? 16711680 : this.alertItemColor);
            }
            else {
                g.setColor(itemColor);
            }
            g.fillRect(x, y, this.itemWidth, this.itemHeight);
            g.setColor(16776960);
            g.drawRect(x, y, this.itemWidth, this.itemHeight);
            // Worker rows show that worker's stats in compact form, filled with the colour for its
            // kind.
            if (hasFlag(flags, 67108864)) {
                final Combatant member = this.gameModel.getWorker(flags >> 8 & 0xFF);
                this.paintUnitInfo(member, g, x, y, this.itemWidth + 1, this.itemHeight + 1, 2, 3, this.unitColors[member.getKind() - 3], true);
            }
            // Slot rows, marked by the sign bit, read the slot at the row's index and the board's
            // special worker to work out a cost and a bonus.
            if (hasFlag(flags, Integer.MIN_VALUE)) {
                final Combatant member = this.gameModel.getWorker(this.gameModel.specialWorkerIndex);
                final Cell cell = this.gameModel.getSlot(i);
                final int cell_type = cell.getType();
                int cost = 0;
                switch (cell_type) {
                    case 2: {
                        // Cell type 2 costs 2 instead of 3 when the entry is not blocked and the
                        // worker's stat 1 is below 3. Because painting repeats every frame, the "
                        // (rubble)" suffix is added only while the label does not yet end with
                        // ")".
                        final boolean isRubble = !hasFlag(flags, 33554432) && member.getStat(1) < 3;
                        cost = (isRubble ? 2 : 3);
                        if (isRubble && !this.itemLabels[i].endsWith(")")) {
                            this.itemLabels[i] = this.itemLabels[i] + " (rubble)";
                            break;
                        }
                        break;
                    }
                    case 7: {
                        cost = 4;
                        break;
                    }
                    case 10: {
                        cost = 4;
                        break;
                    }
                    case 8: {
                        cost = 5;
                        break;
                    }
                    case 9: {
                        cost = 5;
                        break;
                    }
                }
                SpriteFrame bonus_sprite = null;
                final int[] add = cell.getBonus();
                final int int2 = cell.getBonusAmount();
                // The bonus sprite is chosen by the first element and needs at least two elements.
                if (add != null && add.length > 1) {
                    switch (add[0]) {
                        case 0: {
                            bonus_sprite = this.tileSprites[78];
                            break;
                        }
                        case 4: {
                            bonus_sprite = this.tileSprites[80];
                            break;
                        }
                        case 6: {
                            bonus_sprite = this.tileSprites[83];
                            break;
                        }
                        case 2: {
                            bonus_sprite = this.tileSprites[79];
                            break;
                        }
                        case 5: {
                            bonus_sprite = this.tileSprites[82];
                            break;
                        }
                        case 8: {
                            bonus_sprite = this.tileSprites[84];
                            break;
                        }
                        case 1: {
                            bonus_sprite = this.tileSprites[77];
                            break;
                        }
                        case 3: {
                            bonus_sprite = this.tileSprites[81];
                            break;
                        }
                        case 7: {
                            bonus_sprite = this.tileSprites[85];
                            break;
                        }
                    }
                }
                // Blocked entries show sprite 52 instead of their bonus.
                if (hasFlag(flags, 33554432)) {
                    this.tileSprites[52].draw(g, x - this.itemPad + this.itemWidth - this.tileSprites[49].width - (this.tileSprites[52].width << 1), y + (this.itemHeight >> 1), 0);
                }
                else if (bonus_sprite != null) {
                    final int offset = x - this.itemPad + this.itemWidth - this.tileSprites[52].width - (this.tileSprites[52].width << 1) - this.itemPad;
                    g.setColor(0);
                    // Black boxes go behind the numbers so they stay readable over the row colour.
                    g.fillRect(offset - this.tileSprites[48].width, y + 1, x + this.itemWidth - offset + this.tileSprites[48].width, this.itemHeight - 1);
                    g.setColor(16776960);
                    bonus_sprite.draw(g, offset, y + (this.itemHeight >> 1), 0);
                    this.drawText(g, new StringBuffer().append(int2).toString(), offset + bonus_sprite.width + this.getFont(3).stringWidth(new StringBuffer().append(int2).toString()), y + (this.itemHeight >> 1), 2, 3);
                }
                // The cost box is drawn after the bonus, at the far right, so it covers that part
                // of the row.
                if (cost != 0) {
                    g.setColor(0);
                    final int offset2 = x - this.itemPad + this.itemWidth - (this.tileSprites[52].width << 1);
                    g.fillRect(offset2, y + 1, x + this.itemWidth - offset2, this.itemHeight - 1);
                    g.setColor(16776960);
                    this.tileSprites[50].draw(g, x - this.itemPad + this.itemWidth - (this.tileSprites[50].width << 1) - this.getFont(3).stringWidth(new StringBuffer().append(cost).toString()), y + (this.itemHeight >> 1), 0);
                    this.drawText(g, new StringBuffer().append(cost).toString(), x - this.itemPad + this.itemWidth - this.getFont(3).stringWidth(new StringBuffer().append(cost).toString()), y + (this.itemHeight >> 1), 2, 3);
                }
            }
            if (i < this.itemLabels.length && this.itemLabels != null) {
                this.drawText(g, this.itemLabels[i], x + this.itemPad, y + (this.itemHeight >> 1), 2, 2);
            }
            // Entries with 0x40000000 show their low byte, right-aligned.
            if (hasFlag(flags, 1073741824)) {
                final int food = flags & 0xFF;
                this.drawText(g, new StringBuffer().append(food).toString(), x - this.itemPad + this.itemWidth - this.getFont(3).stringWidth(new StringBuffer().append(food).toString()), y + (this.itemHeight >> 1), 2, 3);
            }
            y += this.itemHeight + this.itemPad;
        }
        // Sprite 54 marks hidden rows below unless the last entry is selected.
        if (this.itemValues.length > this.visibleItemCount && this.itemSelected != this.itemValues.length - 1) {
            this.tileSprites[54].draw(g, this.screenWidth >> 1, y, 0);
        }
        String sk0 = "";
        final String sk2 = this.uiText.get(2);
        // The left soft label appears only when the selected entry can be chosen or opens a text
        // screen.
        if (this.itemValues.length > 0 && (hasFlag(this.itemValues[this.itemSelected], 536870912) || hasFlag(this.itemValues[this.itemSelected], 134217728))) {
            sk0 = this.uiText.get(0);
        }
        this.paintFooter(g, sk0, sk2);
        if (this.gameModel != null) {
            this.paintPlayerBar(g);
        }
    }

    /**
     * Sub-screens 4, 5 and 6 draw the game and then the list over it; paintList repaints and dims
     * the board itself.
     */
    protected void paintDispatch(final Graphics g) {
        switch ((this.gameState >> 8) & 0xFF) {
            case 0: {
                this.paintMenu(g);
                return;
            }
            case 1: {
                this.paintGame(g);
                return;
            }
            case 4:
            case 5:
            case 6: {
                this.paintGame(g);
                this.paintList(g);
                return;
            }
            default: {
                this.paintMenu(g);
            }
        }
    }

    /**
     * Draws the board, both bars, the footer and the popup in that order, so the popup covers the
     * bars, and then a row of coloured squares, one per worker, with the selected worker outlined
     * in white.
     */
    void paintGame(final Graphics g) {
        this.paintBoard(g);
        this.paintPlayerBar(g);
        this.paintStatusBar(g);
        this.paintEnergyBar(g);
        this.paintFooter(g, this.player.isMoveReady() ? (hasFlag(this.gameState, 67108864) ? this.textBundle.get(5) : "") : this.textBundle.get(3), this.textBundle.get(4));
        this.paintPopup(g);
        // Each square takes three square widths; example with squares of 4 and four colours: the
        // row starts 24 pixels left of the centre.
        int slotX = (this.screenWidth >> 1) - (this.iconSize * 3 * this.unitColors.length >> 1);
        final int slotY = this.screenHeight - (this.footerHeight >> 1);
        final int[] members = this.gameModel.getWorkerIndices();
        for (int i = 0; i < members.length; ++i) {
            final int unitType = this.gameModel.getWorker(i).getKind() - 3;
            if (i == this.gameModel.getSelectedIndex()) {
                g.setColor(16777215);
                g.drawRect(slotX - 1, slotY - 1, this.iconSize + 1, this.iconSize + 1);
            }
            g.setColor(this.unitColors[unitType]);
            g.fillRect(slotX, slotY, this.iconSize, this.iconSize);
            slotX += this.iconSize * 3;
        }
    }

    /**
     * Draws the visible part of tileGrid in offset columns, with blinking highlights, damage
     * numbers and animated tiles, and moves animation and event state forward while doing so. It
     * then draws the day banner or the splash over the board when the board asks for them.
     */
    private void paintBoard(final Graphics g) {
        // frameIndex runs from 0 to 3, one step every 10 calls.
        if (++this.frameCounter == 10) {
            if (++this.frameIndex == 4) {
                this.frameIndex = 0;
            }
            this.frameCounter = 0;
        }
        g.setColor(15851173);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // Without a grid only the background is drawn, so lists opened outside a game still get a
        // backdrop.
        if (this.tileGrid == null) {
            return;
        }
        this.activeGroupCells = 0;
        // Runs from -1 to the visible count inclusive so that partly visible cells at the edges
        // are drawn; cells off the grid get tile -1.
        for (int i = -1; i <= this.visibleCols; ++i) {
            int yOffset;
            // odd columns are shifted up half a tile
            if ((this.mapLeftCol + i) % 2 == 0) {
                yOffset = 0;
            }
            else {
                yOffset = -this.tileSize / 2;
            }
            for (int j = -1; j <= this.visibleRowsMap; ++j) {
                int state = 0;
                int tile;
                if (j + this.mapTopRow < this.tileGrid.length && i + this.mapLeftCol < this.tileGrid[0].length && j + this.mapTopRow >= 0 && i + this.mapLeftCol >= 0) {
                    // Only plain tiles take events: the first stored event at this cell replaces
                    // the tile with its end tile and is marked used.
                    if (this.tileGrid[j + this.mapTopRow][this.mapLeftCol + i] < 65536) {
                        for (int k = 0; k < this.mapEvents.length; ++k) {
                            if (this.mapEvents[k] != null && this.mapEvents[k].x != -1 && this.mapEvents[k].x == this.mapLeftCol + i && this.mapEvents[k].y == this.mapTopRow + j) {
                                this.tileGrid[j + this.mapTopRow][this.mapLeftCol + i] = this.mapEvents[k].endTile;
                                this.mapEvents[k].x = -1;
                                break;
                            }
                        }
                    }
                    tile = this.tileGrid[j + this.mapTopRow][this.mapLeftCol + i];
                    if (this.overlayGrid != null) {
                        state = this.overlayGrid[j + this.mapTopRow][this.mapLeftCol + i];
                    }
                }
                else {
                    tile = -1;
                }
                // The blink stays on for blinkPeriod and off for half of it, 1000 and 500 ms after
                // loadLevel; the check sits in the cell loop but toggles only when the period runs
                // out.
                if (this.blinkUntil < System.currentTimeMillis()) {
                    this.blinkOn = !this.blinkOn;
                    this.blinkUntil = System.currentTimeMillis() + (this.blinkOn ? this.blinkPeriod : (this.blinkPeriod >> 1));
                }
                int tempTile = 1;
                // Overlay state 1 draws base sprite 18; empty cells, and blocking tiles during the
                // on phase, also show sprite 17.
                if (state == 1) {
                    tempTile = 18;
                    if (tile == 0 || (GameBoard.contains(this.blockingTiles, tile) && this.blinkUntil > System.currentTimeMillis() && this.blinkOn)) {
                        tile = 17;
                    }
                }
                else if ((tile & 0xFF) == 0x8) {
                    // Example: durability 1 gives base sprite 94; any durability above 2 gives 93.
                    tempTile = 93 + ((this.gameModel.getDurability(this.mapLeftCol + i, j + this.mapTopRow) > 2) ? 0 : this.gameModel.getDurability(this.mapLeftCol + i, j + this.mapTopRow));
                }
                else if ((tile >> 8 & 0xFF) == 1) {
                    tempTile = 2;
                }
                // Columns are three quarters of a tile apart; with tileSize 32 they step by 24
                // pixels.
                this.tileSprites[tempTile].draw(g, this.mapOriginX + i * this.tileSize / 8 * 6, this.mapOriginY + j * this.tileSize + yOffset, 0);
                int iconIndex = -1;
                // values above 0xFFFF are animated tiles: bits 16-23 frame, bits 25-28 group, bits 29+ kind
                if (tile > 65535) {
                    // Kinds 1 to 4 choose their sprite range by kind; a low byte from 3 to 6 also
                    // picks an icon drawn under the animation.
                    if (tile >> 29 != 0) {
                        if (tile >> 29 == 1) {
                            this.animSpriteBase = 61;
                            this.animFrames = 4;
                        }
                        else if (tile >> 29 == 2) {
                            this.animSpriteBase = 65;
                            this.animFrames = 4;
                        }
                        else if (tile >> 29 == 3) {
                            this.animSpriteBase = 69;
                            this.animFrames = 4;
                        }
                        else if (tile >> 29 == 4) {
                            this.animSpriteBase = 69;
                            this.animFrames = 4;
                        }
                        iconIndex = 0;
                        if ((tile & 0xFF) > 2 && (tile & 0xFF) < 7) {
                            iconIndex = (tile & 0xFF) - 3;
                        }
                    }
                    else if (tile >> 29 == 0) {
                        if ((tile & 0xFF) > 2 && (tile & 0xFF) < 7 && (tile >> 8 & 0xFF) == 0) {
                            this.animSpriteBase = 19;
                            this.animFrames = 4;
                        }
                        else if ((tile & 0xFF) == 0x8 && ((tile >> 8 & 0xFF) == 0 || (tile >> 8 & 0xFF) == 7)) {
                            this.animSpriteBase = 90;
                            this.animFrames = 3;
                        }
                        else if ((tile & 0xFF) > 2 && (tile & 0xFF) < 7 && (tile >> 8 & 0xFF) == 7) {
                            this.animSpriteBase = 28;
                            this.animFrames = 5;
                        }
                        else if ((tile >> 24 & 0x1) == 0x1 && (tile >> 8 & 0xFF) > 2 && (tile >> 8 & 0xFF) < 7 && (tile & 0xFF) == 7) {
                            this.animSpriteBase = 33;
                            this.animFrames = 5;
                        }
                        else if ((tile >> 8 & 0xFF) > 2 && (tile >> 8 & 0xFF) < 7 && (tile & 0xFF) == 7) {
                            this.animSpriteBase = 23;
                            this.animFrames = 5;
                        }
                        else if ((tile >> 8 & 0xFF) == 1 && (tile & 0xFF) == 2) {
                            this.animSpriteBase = 43;
                            this.animFrames = 5;
                        }
                        else if ((tile >> 8 & 0xFF) == 8 && (tile & 0xFF) == 9) {
                            this.animSpriteBase = 38;
                            this.animFrames = 5;
                        }
                        else if ((tile & 0xFF) >= 11 && (tile & 0xFF) <= 16) {
                            this.animSpriteBase = 19;
                            this.animFrames = 4;
                        }
                    }
                    // Counts visible cells of the current group; only that group advances, once
                    // per animTick, and the next group starts after none of its cells are still
                    // animating in view.
                    if ((tile >> 25 & 0xF) == this.pulseCounter) {
                        ++this.activeGroupCells;
                    }
                    if (this.animTick && (tile >> 25 & 0xF) == this.pulseCounter) {
                        // Adds one to the frame in bits 16-23 and keeps every other bit; example:
                        // 0x20008 becomes 0x30008.
                        this.tileGrid[j + this.mapTopRow][this.mapLeftCol + i] = (tile >> 24 << 24 | ((tile >> 16 & 0xFF) + 1 << 16) | (tile & 0xFFFF));
                    }
                    // Kind 0 ends after frame animFrames + 1 and other kinds after frame
                    // animFrames - 1; with 4 frames, kind 0 ends on reaching frame 6 and others on
                    // reaching 4.
                    if ((this.tileGrid[j + this.mapTopRow][this.mapLeftCol + i] >> 16 & 0xFF) > this.animFrames + ((tile >> 29 == 0) ? 1 : -1)) {
                        if (tile >> 29 == 0) {
                            // A finished kind 0 cell settles to its low byte, other kinds to bits
                            // 8-15.
                            this.tileGrid[j + this.mapTopRow][this.mapLeftCol + i] = (tile & 0xFF);
                        }
                        else {
                            this.tileGrid[j + this.mapTopRow][this.mapLeftCol + i] = (this.tileGrid[j + this.mapTopRow][this.mapLeftCol + i] >> 8 & 0xFF);
                        }
                        System.out.println(new StringBuffer().append("------------- anim end: ").append(this.tileGrid[j + this.mapTopRow][this.mapLeftCol + i]).toString());
                        if ((tile & 0xFF) >= 11) {
                            // Only low bytes of 11 and up are written back to the board, with the
                            // row passed first.
                            this.gameModel.setCell(j + this.mapTopRow, this.mapLeftCol + i, this.tileGrid[j + this.mapTopRow][this.mapLeftCol + i]);
                            System.out.println(new StringBuffer().append("set ").append(j + this.mapTopRow).append(" ").append(this.mapLeftCol + i).append(" to ").append(this.tileGrid[j + this.mapTopRow][this.mapLeftCol + i]).toString());
                        }
                    }
                    // A kind 0 cell at frame 1 is drawn as its plain start tile from bits 8-15.
                    if ((tile >> 16 & 0xFF) == 1 && tile >> 29 == 0) {
                        tile = (tile >> 8 & 0xFF);
                    }
                    // Clears bit 24 in the value used for drawing and keeps bits 25 and up plus
                    // the low 23 bits.
                    if ((tile >> 24 & 0x1) == 0x1) {
                        tile = (tile >> 25 << 25 | (tile & 0x7FFFFF));
                    }
                }
                if (tile < 65536 && tile > -2) {
                    if (tile == 1) {
                        // Tile 1 cycles sprites 87, 88, 89, 88, since frame 3 is drawn as 1.
                        this.tileSprites[87 + ((this.frameIndex == 3) ? 1 : this.frameIndex)].draw(g, this.mapOriginX + i * this.tileSize / 8 * 6, this.mapOriginY + j * this.tileSize + yOffset, 0);
                    }
                    else {
                        // Any other plain tile draws sprite 1 + tile; off-grid cells, tile -1,
                        // draw sprite 1.
                        this.tileSprites[1 + ((tile == -1) ? 0 : tile)].draw(g, this.mapOriginX + i * this.tileSize / 8 * 6, this.mapOriginY + j * this.tileSize + yOffset, 0);
                    }
                    // Damaged tiles of value 8 show their durability once it is 3 or less.
                    if (tile == 8 && this.gameModel.getDurability(this.mapLeftCol + i, j + this.mapTopRow) <= 3) {
                        final int numberX = this.mapOriginX + i * this.tileSize / 8 * 6 + this.tileSprites[9].width + this.tileSprites[9].originX;
                        final int numberY = this.mapOriginY + j * this.tileSize + yOffset + (this.tileSprites[9].height >> 1);
                        this.drawText(g, new StringBuffer().append(this.gameModel.getDurability(this.mapLeftCol + i, j + this.mapTopRow)).toString(), numberX, numberY, 0, 4);
                    }
                }
                else if ((tile & 0xFFFFFFF) > -2) {
                    if (iconIndex >= 0) {
                        // Kind 0 frames start at 2, so 2 is subtracted; example: base 19 at frame
                        // 2 draws sprite 19.
                        this.tileSprites[57 + iconIndex].draw(g, this.mapOriginX + i * this.tileSize / 8 * 6, this.mapOriginY + j * this.tileSize + yOffset, 0);
                    }
                    this.tileSprites[this.animSpriteBase + (tile >> 16 & 0xFF) - ((tile >> 29 == 0) ? 2 : 0)].draw(g, this.mapOriginX + i * this.tileSize / 8 * 6, this.mapOriginY + j * this.tileSize + yOffset, 0);
                }
                else {
                    System.out.println(new StringBuffer().append(tile).append(", ").append(this.mapLeftCol + i).append(", ").append(j + this.mapTopRow).toString());
                    System.out.println(new StringBuffer().append(tile & 0xFF).append(", ").append(this.mapLeftCol + i).append(", ").append(j + this.mapTopRow).toString());
                }
                // Sprite 0 marks the cursor cell on top of everything in it.
                if (this.cursorCol == this.mapLeftCol + i && this.cursorRow == this.mapTopRow + j) {
                    this.tileSprites[0].draw(g, this.mapOriginX + i * this.tileSize / 8 * 6, this.mapOriginY + j * this.tileSize + yOffset, 0);
                }
            }
        }
        // After the loop, advance to the next group when the current one had no visible animating
        // cells, wrapping after 50.
        if (this.activeGroupCells == 0) {
            ++this.pulseCounter;
        }
        if (this.pulseCounter > 50) {
            this.pulseCounter = 0;
        }
        // While the board reports an active turn, the banner end is pushed 1 s ahead, so it stays
        // up for a second after the turn ends.
        if (this.gameModel.turnActive) {
            this.flashUntil = System.currentTimeMillis() + 1000L;
        }
        // The banner covers the whole board and shows the day count against GameBoard.maxDays.
        if (this.flashUntil != 0L && System.currentTimeMillis() < this.flashUntil) {
            g.setColor(16777215);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.fillVerticalGradient(g, 0, 0, this.screenWidth, this.screenHeight / 2, 16767232, 16777215);
            this.tileSprites[86].draw(g, 120, 160, 0);
            this.drawText(g, String.valueOf(this.gameModel.dayCount) + " of " + GameBoard.maxDays, 120, 160, 1, 2);
        }
        // The splash is drawn when the board's subPhase has a low byte of 0xA8.
        if ((this.gameModel.subPhase & 0xFF) == 0xA8) {
            this.paintSplash(g);
        }
    }

    /**
     * Draws a full-screen splash whose intro frame advances on each animTick and cycles 0 to 3,
     * with frame 2 drawn as sprite 0, so the sprites shown run 0, 1, 0, 3. Sprite sets are loaded
     * on first use.
     */
    void paintSplash(final Graphics g) {
        if (this.splashSprites == null) {
            this.splashSprites = ResourceLoader.loadSprites(3072);
        }
        g.setColor(16777215);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.fillVerticalGradient(g, 0, 0, this.screenWidth, this.screenHeight / 2, 16767232, 16777215);
        if (this.introSprites == null) {
            this.introSprites = ResourceLoader.loadSprites(7168);
        }
        this.introSprites[(this.introFrame == 2) ? 0 : this.introFrame].draw(g, this.screenWidth / 2, this.screenHeight / 2, 0);
        if (this.animTick) {
            ++this.introFrame;
        }
        if (this.introFrame == 4) {
            this.introFrame = 0;
        }
        this.splashSprites[0].draw(g, this.screenWidth / 2, this.screenHeight / 2, 0);
    }

    /**
     * Draws the splash on the first paint and moves to state 2; the intro deadline counts from
     * here, so the time init takes on the next update is part of the 2000 ms.
     */
    void paintIntro(final Graphics g) {
        this.splashSprites = ResourceLoader.loadSprites(3072);
        g.setColor(16777215);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.fillVerticalGradient(g, 0, 0, this.screenWidth, this.screenHeight / 2, 16767232, 16777215);
        this.splashSprites[0].draw(g, this.screenWidth / 2, this.screenHeight / 2, 0);
        this.introDeadline = System.currentTimeMillis() + this.introDuration;
        this.gameState = 2;
    }

    /**
     * On screen 3, confirm hands screen 3 to the base class's setScreen and back goes to the main
     * menu.
     */
    void handleIntro() {
        if (this.inputAction == 6 || this.inputAction == 5) {
            this.setScreen(3);
        }
        else if (this.inputAction == 7) {
            this.gameState = 10;
        }
    }

    /**
     * Shows the logo with a header and both soft labels from uiText.
     */
    void paintTitle(final Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.splashSprites[0].draw(g, this.screenWidth / 2, this.screenHeight / 2, 0);
        this.paintHeader(g, this.uiText.get(5));
        this.paintFooter(g, this.uiText.get(3), this.uiText.get(4));
    }

    /**
     * Moves the highlight through the current menu page, with no wrap at either end, and on
     * confirm or back replaces gameState with the code stored in the page.
     */
    void handleMenuNav() {
        // On screen 10 the page comes from the sub-screen byte; on screen 11 dispatchMenu has
        // already set menuId.
        if ((this.gameState & 0xFF) == 0xA) {
            this.menuId = (this.gameState >> 8 & 0xFF);
        }
        if (this.prevMenuId != this.menuId) {
            this.prevMenuId = this.menuId;
            this.selectedRow = 0;
        }
        if (this.inputAction == 1) {
            --this.selectedRow;
            if (this.selectedRow < 0) {
                this.selectedRow = 0;
            }
            // Scrolls up once the highlight moves above the top visible row.
            if (this.selectedRow == this.scrollRow - 1) {
                --this.scrollRow;
            }
            if (this.scrollRow < 0) {
                this.scrollRow = 0;
            }
        }
        else if (this.inputAction == 3) {
            ++this.selectedRow;
            if (this.selectedRow > this.menuPages[this.menuId].names.length - 1) {
                this.selectedRow = this.menuPages[this.menuId].names.length - 1;
            }
            // Scrolls down once the highlight passes the last visible row.
            if (this.selectedRow == this.scrollRow + this.visibleRows) {
                ++this.scrollRow;
            }
            if (this.scrollRow > this.menuPages[this.menuId].names.length - this.visibleRows) {
                this.scrollRow = this.menuPages[this.menuId].names.length - 1 - this.visibleRows;
            }
            if (this.scrollRow < 0) {
                this.scrollRow = 0;
            }
        }
        else if (this.inputAction == 5 || this.inputAction == 6) {
            // Row 3 of page 0 opens a link through platformRequest instead of changing state.
            if (this.menuId != 0 || this.selectedRow != 3) {
                this.gameState = this.menuPages[this.menuId].codes[this.selectedRow];
            }
            else {
                this.platformRequest("http://www.facebook.com/pages/ExampleGame/100000000000?v=wall");
            }
        }
        else if (this.inputAction == 7) {
            this.gameState = this.menuPages[this.menuId].keyStates[1];
        }
    }

    /**
     * Draws the menu background (gradient, logo, a strip of ground sprites and the decorative
     * template) and then the visible rows with the selected one highlighted, followed by the
     * page's footer labels.
     */
    void paintMenu(final Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        final int offset = this.getFont(0).getHeight();
        if (this.splashSprites == null) {
            this.splashSprites = ResourceLoader.loadSprites(3072);
        }
        this.fillVerticalGradient(g, 0, 0, this.screenWidth, this.screenHeight / 2, 16767232, 16777215);
        this.splashSprites[0].draw(g, this.screenWidth / 2, offset * 3 / 2, 0);
        // The ground strip fills the lower three eighths of the screen, starting at five eighths
        // of its height.
        for (int i = 0; i < this.screenHeight / 8 * 3; i += this.splashSprites[1].height) {
            for (int j = 0; j < this.screenWidth; j += this.splashSprites[1].width) {
                this.splashSprites[1].draw(g, j, i + this.screenHeight / 8 * 5, 0);
            }
        }
        for (int i = 0; i < this.mapTemplate.length; ++i) {
            for (int j = 0; j < this.mapTemplate[0].length; ++j) {
                if (this.mapTemplate[i][j] != 0) {
                    // Template columns are three quarters of a tile apart and rows half a tile,
                    // drawn over the strip.
                    this.tileSprites[1 + this.mapTemplate[i][j]].draw(g, j * this.tileSize / 4 * 3, i * this.tileSize / 2 + this.screenHeight / 8 * 5, 0);
                }
            }
        }
        for (int i = this.scrollRow; i < this.scrollRow + this.visibleRows && i < this.menuPages[this.menuId].names.length; ++i) {
            if (i == this.selectedRow) {
                g.setColor(this.highlightColor);
            }
            else {
                g.setColor(0);
            }
            // Row y is (i - scrollRow) * (font height + rowGap) + menuY; three offset outlines in
            // different colours frame each row.
            g.fillRect(this.menuX, (i - this.scrollRow) * (offset + this.rowGap) + this.menuY, this.menuWidth, offset);
            g.setColor(16767232);
            g.drawRect(this.menuX, (i - this.scrollRow) * (offset + this.rowGap) + this.menuY - 1, this.menuWidth + 1, offset + 1);
            g.setColor(55552);
            g.drawRect(this.menuX - 1, (i - this.scrollRow) * (offset + this.rowGap) + this.menuY, this.menuWidth + 1, offset + 1);
            g.setColor(16711680);
            g.drawRect(this.menuX, (i - this.scrollRow) * (offset + this.rowGap) + this.menuY, this.menuWidth, offset);
            this.drawText(g, this.menuPages[this.menuId].names[i], this.screenWidth / 2, (i - this.scrollRow) * (offset + this.rowGap) + this.menuY + offset / 4 * 3, 3, 0);
        }
        this.paintFooter(g, this.menuPages[this.menuId].labels[0], this.menuPages[this.menuId].labels[1]);
    }

    /**
     * Places the viewport around the cursor and shifts it back near the right and bottom edges.
     * Example: grid 10 columns wide, width 240, tileSize 32: visibleCols is 8; cursor 5 gives left
     * column 1; cursor 9 gives 5, then 9 > 6 shifts it by 3 to 2.
     */
    private void layoutBoard() {
        this.visibleCols = this.screenWidth / this.tileSize + 1;
        this.mapLeftCol = this.cursorCol - this.visibleCols / 2;
        if (this.mapLeftCol < 0) {
            this.mapLeftCol = 0;
        }
        if (this.cursorCol > this.tileGrid[0].length - this.visibleCols / 2) {
            this.mapLeftCol -= this.cursorCol - (this.tileGrid[0].length - this.visibleCols / 2);
        }
        // Centres the visible columns and then adds three quarters of a tile to the origin.
        this.mapOriginX = (this.screenWidth - this.visibleCols * this.tileSize) / 2 + this.tileSize / 4 + this.tileSize / 2;
        // the height is reduced temporarily to leave room for the bars
        this.screenHeight -= this.getFont(0).getHeight() * 3;
        this.visibleRowsMap = this.screenHeight / this.tileSize + 1;
        // Rows centre the cursor one row lower than the plain half of the visible rows would.
        this.mapTopRow = this.cursorRow - this.visibleRowsMap / 2 + 1;
        if (this.mapTopRow < 0) {
            this.mapTopRow = 0;
        }
        if (this.cursorRow > this.tileGrid.length - this.visibleRowsMap / 2) {
            this.mapTopRow -= this.cursorRow - (this.tileGrid.length - this.visibleRowsMap / 2);
        }
        this.mapOriginY = (this.screenHeight - this.visibleRowsMap * this.tileSize) / 2 + this.tileSize / 4 + this.tileSize / 2;
        // Moves the board down by one and a half font heights, below the header.
        this.mapOriginY += this.getFont(0).getHeight() * 3 / 2;
        // The field is restored before returning, so paint code sees the full height again.
        this.screenHeight += this.getFont(0).getHeight() * 3;
    }

    /**
     * On the first call, measures the nine help entries joined by blank lines at a width 20 pixels
     * narrower, then clears the shared text because paintHelp draws the entries itself; later
     * calls handle back and scrolling.
     */
    void updateHelp() {
        if (!hasFlag(this.gameState, 134217728)) {
            String text = "";
            text = text + this.creditsText.get(42);
            text = text + "\n\n" + this.creditsText.get(44);
            text = text + "\n\n" + this.creditsText.get(45);
            text = text + "\n\n" + this.creditsText.get(41);
            text = text + "\n\n" + this.creditsText.get(43);
            text = text + "\n\n" + this.creditsText.get(46);
            text = text + "\n\n" + this.creditsText.get(47);
            text = text + "\n\n" + this.creditsText.get(49);
            text = text + "\n\n" + this.creditsText.get(48);
            this.panelBottom = this.screenHeight - this.panelTop - this.footerHeight;
            this.layoutTextWrapped(0, text, this.textWidth - 20, this.panelBottom, this.lineSpacing, false);
            if (this.panelBottom < this.textNeededHeight) {
                // Example: line height 16, scrollSpeed 2, thumb height 100 and panelBottom 200
                // give a thumb step of 16 * 2 * 100 / 200 = 16.
                this.scrollMax = this.scrollText.getLineHeight() * this.scrollSpeed * this.scrollBarHeight / this.panelBottom;
            }
            else {
                this.scrollMax = 0;
            }
            this.textAnchorX = this.panelLeft;
            this.textScrollY = this.panelTop;
            this.scrollBarY = this.textScrollY;
            // 0x8000000 marks the text as laid out; paintOverlay draws nothing until it is set.
            this.gameState |= 0x8000000;
        }
        else if (this.inputAction == 7) {
            // Bits 16-26 hold the return state; bit 27, the laid-out flag, is masked off. For an
            // entry opened from the stats list, 0x40B is 1035, screen 11 sub 4, and its list is rebuilt
            // because that state has no 0x10000000.
            final int backTo = this.gameState >> 16 & 0x7FF;
            this.gameState = ((backTo == 0) ? 10 : backTo);
            this.scrollText.reset();
        }
        else if (this.scrollMax > 0 && this.inputAction == 1) {
            this.textScrollY += this.scrollText.getLineHeight() * this.scrollSpeed;
            this.scrollBarY -= this.scrollMax;
            if (this.textScrollY > this.panelTop) {
                this.textScrollY = this.panelTop;
                this.scrollBarY = this.panelTop;
            }
        }
        else if (this.scrollMax > 0 && this.inputAction == 3) {
            this.textScrollY -= this.scrollText.getLineHeight() * this.scrollSpeed;
            this.scrollBarY += this.scrollMax;
            if (this.panelBottom - this.textScrollY > this.textNeededHeight) {
                this.textScrollY = this.panelBottom - this.textNeededHeight;
                this.scrollBarY = this.panelBottom - this.scrollBarHeight + this.panelTop;
            }
        }
    }

    /**
     * Shows one creditsText page: the sub-screen byte is the title index and the next index holds
     * the body. Example: index 10, opened from the stats list, shows text 10 as title and text 11
     * as body. Back and scrolling work the same way as in updateHelp.
     */
    void updateTextScreen() {
        if (!hasFlag(this.gameState, 134217728)) {
            final int index = this.gameState >> 8 & 0xFF;
            this.titleText = this.creditsText.get(index);
            String text = this.creditsText.get(index + 1);
            // Page 6 has its $0 filled with a fixed string.
            if (index == 6) {
                text = formatString(text, new String[] { "1.0.6" });
            }
            this.panelBottom = this.screenHeight - this.panelTop - this.footerHeight;
            this.layoutText(0, text, this.textWidth, this.panelBottom, this.lineSpacing);
            if (this.panelBottom < this.textNeededHeight) {
                this.scrollMax = this.scrollText.getLineHeight() * this.scrollSpeed * this.scrollBarHeight / this.panelBottom;
            }
            else {
                this.scrollMax = 0;
            }
            this.textAnchorX = this.panelLeft;
            this.textScrollY = this.panelTop;
            this.scrollBarY = this.textScrollY;
            this.gameState |= 0x8000000;
        }
        else if (this.inputAction == 7) {
            final int bckTo = this.gameState >> 16 & 0x7FF;
            this.gameState = ((bckTo == 0) ? 10 : bckTo);
            this.scrollText.reset();
        }
        else if (this.scrollMax > 0 && this.inputAction == 1) {
            this.textScrollY += this.scrollText.getLineHeight() * this.scrollSpeed;
            this.scrollBarY -= this.scrollMax;
            if (this.textScrollY > this.panelTop) {
                this.textScrollY = this.panelTop;
                this.scrollBarY = this.panelTop;
            }
        }
        else if (this.scrollMax > 0 && this.inputAction == 3) {
            this.textScrollY -= this.scrollText.getLineHeight() * this.scrollSpeed;
            this.scrollBarY += this.scrollMax;
            if (this.panelBottom - this.textScrollY > this.textNeededHeight) {
                this.textScrollY = this.panelBottom - this.textNeededHeight;
                this.scrollBarY = this.panelBottom - this.scrollBarHeight + this.panelTop;
            }
        }
    }

    /**
     * Draws the help page: the overlay supplies the background, header, footer and scroll bar,
     * then each entry gets icon 77 + i and its own wrapped text in a block four font heights tall,
     * all offset by textScrollY.
     */
    void paintHelp(final Graphics g) {
        this.paintOverlay(g, 20);
        // The clip uses fixed 240 by 320 bounds rather than the measured screen size.
        g.setClip(0, this.panelTop, 240, 320 - this.panelTop - this.footerHeight);
        final ScrollingText stxt = new ScrollingText(this);
        final TextFont font = this.getFont(0);
        final int textBlock = font.getHeight() * 4;
        final int iconX = 4;
        final int textX = 20;
        final int lineWidth = this.screenWidth - 20 - 8;
        final String[] lines = { this.creditsText.get(42), this.creditsText.get(44), this.creditsText.get(45), this.creditsText.get(41), this.creditsText.get(43), this.creditsText.get(46), this.creditsText.get(47), this.creditsText.get(49), this.creditsText.get(48) };
        for (int i = 0; i < lines.length; ++i) {
            this.tileSprites[77 + i].draw(g, 4, this.textScrollY + this.tileSprites[77 + i].height + i * textBlock, 0);
            stxt.setText(font, lines[i], lineWidth);
            stxt.draw(g, 20, this.textScrollY + i * textBlock, 0);
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws nothing until the text is laid out; the panel clip keeps scrolled text off the header
     * and footer, and the scroll bar is drawn only when the text overflows.
     */
    void paintOverlay(final Graphics g, final int offset) {
        if (!hasFlag(this.gameState, 134217728)) {
            return;
        }
        g.setColor(this.darkColor);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setClip(this.panelLeft, this.panelTop, this.screenWidth, this.panelBottom);
        this.scrollText.draw(g, this.textAnchorX + offset, this.textScrollY, 0);
        if (this.scrollMax > 0) {
            g.setColor(this.scrollBarColor);
            g.fillRect(this.screenWidth - this.margin - this.scrollBarWidth, 0, this.scrollBarWidth, this.screenHeight);
            g.setColor(this.scrollThumbColor);
            g.fillRect(this.screenWidth - this.margin - this.scrollBarWidth, this.scrollBarY, this.scrollBarWidth, this.scrollBarHeight);
        }
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.paintHeader(g, this.titleText);
        this.paintFooter(g, "", this.uiText.get(2));
    }

    /**
     * Lays out text and keeps it in the shared scrollText for drawing.
     */
    private void layoutText(final int fontId, final String text, final int wrapWidth, final int outWidth, final int maxLines) {
        this.layoutTextWrapped(fontId, text, wrapWidth, outWidth, maxLines, true);
    }

    /**
     * Wraps the text into the shared scrollText, sets the line spacing from the fifth argument,
     * and derives the needed height and the thumb height; the fourth argument is not read.
     */
    private void layoutTextWrapped(final int fontId, final String text, final int wrapWidth, final int outWidth, final int maxLines, final boolean keep) {
        this.textLineCount = this.scrollText.setText(this.getFont(fontId), text, wrapWidth);
        this.scrollText.setSpacing(maxLines);
        this.textNeededHeight = this.textLineCount * this.scrollText.getLineHeight();
        // Rounds the caller's panelBottom down to whole lines; example: 250 with a line height of
        // 16 becomes 240.
        this.panelBottom -= this.panelBottom % this.scrollText.getLineHeight();
        if (this.panelBottom != 0 && this.textNeededHeight != 0) {
            // Thumb height as a whole percentage of the panel; example: panelBottom 200 and text
            // height 400 give 50 percent, so 100 pixels.
            this.scrollBarHeight = 100 * this.panelBottom / this.textNeededHeight * this.panelBottom / 100;
        }
        // When not kept, the shared text is emptied after measuring, leaving only the
        // measurements.
        if (!keep) {
            this.scrollText.setText(this.getFont(fontId), "", wrapWidth);
        }
    }

    /**
     * Opens a popup with no state targets and no soft labels; an empty text with a negative
     * duration closes the open popup.
     */
    public void showPopup(final String text, final long duration, final int opening) {
        this.showPopupFull(text, duration, opening, -1, -1, 0, -1);
    }

    /**
     * Lays out and starts a popup with the states to enter on confirm, back and fallback, plus
     * soft-label flags; updatePopup plays it and paintPopup draws it.
     */
    void showPopupFull(final String text, final long duration, final int opening, final int okNav, final int cancelNav, final int flags, final int altNav) {
        if (text == null) {
            return;
        }
        // Only opens a popup when none is open. While one is open, a duration below 1 closes it
        // and any other request is dropped, not queued.
        if (this.popupPhase != 0 || duration <= 0L) {
            if (this.popupPhase > 0 && duration < 1L) {
                this.popupPhase = -1;
            }
            return;
        }
        // Shares panelBottom, the text position and scrollText with the text screens, so opening a
        // popup replaces their layout.
        this.panelBottom = this.popupMaxHeightPx - (this.popupInset << 1);
        this.layoutText(this.popupFontIndex, text, this.popupWidth - (this.popupInset << 1), this.panelBottom, 1);
        this.scrollMax = 0;
        this.popupX = this.popupBaseX;
        this.popupY = this.popupBaseY;
        this.textAnchorX = this.popupX + this.popupInset;
        this.textScrollY = this.popupY + this.popupInset;
        this.popupTargetHeight = this.popupMaxHeightPx;
        // Short text shrinks the popup to fit and moves it to sit just above the footer; longer
        // text keeps the full height at popupBaseY.
        if (this.textNeededHeight < this.panelBottom) {
            this.popupTargetHeight = this.textNeededHeight + (this.popupInset << 1);
            this.popupY = this.screenHeight - this.footerHeight - this.popupTargetHeight - this.popupInset;
            this.textScrollY = this.popupY + this.popupInset;
        }
        // A single line is centred both ways inside the popup.
        if (this.textLineCount == 1) {
            this.textAnchorX = (this.screenWidth >> 1) - (this.getFont(this.popupFontIndex).stringWidth(this.scrollText.getText()) >> 1);
            this.textScrollY = this.popupY + (this.popupTargetHeight >> 1) - (this.getFont(this.popupFontIndex).stringHeight(this.scrollText.getText()) >> 1);
        }
        this.popupPhase = 1;
        this.popupDuration = duration;
        this.popupKeyMode = opening;
        this.popupOkState = okNav;
        this.popupCancelState = cancelNav;
        this.popupAltState = altNav;
        this.popupFlags = flags;
    }

    // phases: 1 grow, 2 fade in, 16-19 scroll, 22 wait, -1 shrink, -16 closed
    boolean updatePopup() {
        // Advances the open popup one step per call and returns true while it is open; in key mode
        // it also applies the chosen state and consumes the key.
        if (this.popupPhase == 0) {
            return false;
        }
        if (this.popupPhase > 0 && this.scrollText.getText() == null) {
            this.popupPhase = -1;
        }
        // The step shrinks as the height nears its target; example: target 120 gives 22 at height
        // 0 and 5 at height 100.
        final int step = 2 + (this.popupTargetHeight - this.popupCurHeight) / 6;
        final int stepFill = (this.popupKeyMode == 0) ? 8 : 32;
        switch (this.popupPhase) {
            case 1: {
                if ((this.popupCurHeight += step) >= this.popupTargetHeight) {
                    this.popupPhase = 2;
                    this.popupCurHeight = this.popupTargetHeight;
                }
                // During growth the alpha rises by a quarter step.
                this.popupAlpha += stepFill >> 2;
                break;
            }
            case 2: {
                this.popupAlpha += stepFill;
                if (this.popupAlpha >= this.popupMaxAlpha) {
                    this.popupPhase = 16;
                    this.popupAlpha = this.popupMaxAlpha;
                    break;
                }
                break;
            }
            case -16: {
                // The closed phase lasts one call, then the popup is gone and the shared text is
                // reset.
                this.popupPhase = 0;
                this.popupKeyMode = -1;
                this.scrollText.reset();
                break;
            }
            case -1: {
                // Shrinking uses double steps for both height and alpha.
                this.popupCurHeight -= step << 1;
                this.popupAlpha -= stepFill << 1;
                if (this.popupAlpha <= 0 || this.popupCurHeight <= 0) {
                    this.popupPhase = -16;
                    this.popupAlpha = (this.popupCurHeight = 0);
                    break;
                }
                break;
            }
        }
        Label_0829: {
            // Overflowing text goes on to scroll; otherwise the popup goes straight to waiting.
            if (this.popupPhase == 16) {
                if (this.panelBottom < this.textNeededHeight) {
                    this.popupPhase = 17;
                }
                else {
                    this.popupPhase = 19;
                }
            }
            else if (this.popupPhase == 17 && (this.scrollTimer >= 180L || this.inputAction == 1)) {
                this.scrollMax = this.textScrollY - this.panelBottom + this.margin;
                this.popupPhase = 18;
            }
            else if (this.popupPhase == 18 && this.textScrollY != this.scrollMax && this.scrollTimer >= 200L) {
                this.scrollTimer = 0L;
                this.textScrollY += ((this.textScrollY < this.scrollMax) ? 2 : -3);
            }
            else if (this.popupPhase == 18) {
                if (this.scrollMax < this.popupY - this.textNeededHeight + (this.panelBottom - this.margin) - this.panelBottom) {
                    this.popupPhase = 19;
                }
                else {
                    this.popupPhase = 16;
                }
            }
            else if (this.popupPhase == 19) {
                // The display timer starts only once scrolling has finished.
                this.popupPhase = 22;
                this.popupEndTime = System.currentTimeMillis() + this.popupDuration;
            }
            else {
                if (this.popupPhase != 22) {
                    break Label_0829;
                }
                // On timeout a key-mode popup fakes confirm, so its confirm state applies; any
                // other popup shrinks.
                if (System.currentTimeMillis() > this.popupEndTime) {
                    if (this.popupKeyMode == 1) {
                        this.inputAction = 5;
                    }
                    else {
                        this.popupPhase = -1;
                    }
                }
            }
        }
        // Zeroing inputAction stops runGameTick from also acting on the key. Confirm works in any
        // phase; back works only in the waiting phase with a cancel state, but is consumed in
        // every phase.
        if (this.popupKeyMode == 1) {
            if (this.inputAction == 5 || this.inputAction == 6) {
                this.popupPhase = -1;
                if (this.popupOkState >= 0) {
                    this.gameState = this.popupOkState;
                }
                else if (this.popupAltState >= 0) {
                    this.gameState = this.popupAltState;
                }
                this.inputAction = 0;
            }
            else if (this.inputAction == 7) {
                if (this.popupPhase == 22 && this.popupCancelState >= 0) {
                    this.popupPhase = -1;
                    this.gameState = this.popupCancelState;
                }
                this.inputAction = 0;
            }
        }
        // true makes runGameTick hold back the message queues and the board update.
        if (this.popupPhase != 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws the popup body at its current height and alpha, its border and text once growth is
     * done, and in key mode the soft labels chosen by popupFlags.
     */
    private void paintPopup(final Graphics g) {
        g.setColor(this.popupBorderColor);
        g.setClip(this.popupX, this.popupY, this.popupWidth + 1, this.popupCurHeight + 1);
        // paintArea receives popupAlpha as its last argument, after the border colour has been
        // set.
        this.paintArea(g, this.popupX, this.popupY, this.popupWidth, this.popupCurHeight, this.popupAlpha);
        if (this.popupPhase > 1) {
            g.setColor(this.popupInnerColor);
            g.drawRect(this.popupX, this.popupY, this.popupWidth, this.popupCurHeight);
            this.scrollText.draw(g, this.textAnchorX, this.textScrollY, 0);
        }
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.popupKeyMode == 1) {
            String left = "";
            String right = "";
            // 4096 puts uiText 0 on the left, 16 replaces it with uiText 3, and 256 puts uiText 4
            // on the right; 272 gives 3 and 4.
            if (hasFlag(this.popupFlags, 4096)) {
                left = this.uiText.get(0);
            }
            if (hasFlag(this.popupFlags, 16)) {
                left = this.uiText.get(3);
            }
            if (hasFlag(this.popupFlags, 256)) {
                right = this.uiText.get(4);
            }
            this.paintFooter(g, left, right);
        }
    }

    /**
     * Left label at x 2, right label ending 2 pixels from the edge, both centred in the footer
     * with font 0.
     */
    private void paintFooter(final Graphics g, final String sk0, final String sk1) {
        g.setColor(0);
        g.fillRect(0, this.screenHeight - this.footerHeight, this.screenWidth, this.footerHeight);
        this.drawText(g, sk0, 2, this.screenHeight - this.footerHeight / 2, 2, 0);
        this.drawText(g, sk1, this.screenWidth - this.getFont(0).stringWidth(sk1) - 2, this.screenHeight - this.footerHeight / 2, 2, 0);
    }

    private void paintHeader(final Graphics g, final String headerText) {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.headerHeight);
        // Header text starts at x 4, centred vertically.
        this.drawText(g, headerText, 4, this.headerHeight >> 1, 2, 0);
    }

    /**
     * Fills the band just below the player bar and draws each action-table row with a non-zero
     * count: an icon, the count when it is above 1, and a separator line.
     */
    private void paintStatusBar(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, this.statusBarHeight, this.screenWidth, this.statusBarHeight);
        final int[] iconMap = { 78, 77, 79, 81, 80, 82, 83, 85, 84 };
        final int[][] tools = this.gameModel.getActionTable();
        final TextFont font = this.getFont(this.textFontIndex);
        int iconX = 0;
        final int midY = this.statusBarHeight + (this.statusBarHeight >> 1);
        g.setColor(16777184);
        for (int i = 0; i < iconMap.length; ++i) {
            if (tools[i][1] != 0) {
                this.tileSprites[iconMap[tools[i][0]]].draw(g, iconX, midY, 0);
                iconX += this.tileSprites[iconMap[i]].width + this.tileSprites[iconMap[i]].originX + font.charWidth(' ');
                if (tools[i][1] > 1) {
                    final String countText = Integer.toString(tools[i][1]);
                    this.drawText(g, countText, iconX, midY, 2, this.textFontIndex);
                    iconX += this.getFont(this.textFontIndex).stringWidth(countText) + 2;
                }
                g.drawLine(iconX, this.statusBarHeight + this.statusBarHeight / 4, iconX, this.statusBarHeight + this.statusBarHeight * 3 / 4);
                iconX += 2;
            }
        }
    }

    /**
     * Draws a gradient meter in the right quarter with a marker at seven eighths of the width plus
     * score * width / 8000, clamped 2 pixels inside. Example at width 240: score 1000 gives 240,
     * clamped to 238; score -800 gives 186.
     */
    private void paintEnergyBar(final Graphics g) {
        final int meterX = this.screenWidth * 3 / 4 + this.screenWidth / 8;
        final int meterY = this.statusBarHeight + this.statusBarHeight / 4;
        final int meterL = this.screenWidth * 3 / 4 + 2;
        final int meterR = this.screenWidth - 2;
        final int score = this.gameModel.getTotalScore();
        g.setColor(0);
        g.fillRect(this.screenWidth * 3 / 4, this.statusBarHeight, this.screenWidth / 4, this.statusBarHeight);
        this.fillHorizontalGradient(g, this.screenWidth * 3 / 4, meterY, this.screenWidth / 4, this.statusBarHeight / 2, 16711680, 65280);
        int mc = meterX + score * this.screenWidth / 8000;
        if (mc < meterL) {
            mc = meterL;
        }
        if (mc > meterR) {
            mc = meterR;
        }
        g.setColor(0);
        this.fillTriangle(g, mc - 2, meterY, mc + 2, meterY, mc, meterY + 3);
    }

    /**
     * The top band shows the player's stats with labels on a colour-0 background.
     */
    private void paintPlayerBar(final Graphics g) {
        this.paintUnitInfo(this.player, g, 0, 0, this.screenWidth, this.statusBarHeight, this.iconFontIndex, this.textFontIndex, 0, false);
    }

    /**
     * Draws three icon-value pairs left to right, in the order stat 0, stat 2, stat 1, each
     * followed by its label unless compact; x advances by the widths actually drawn.
     */
    private void paintUnitInfo(final Combatant unit, final Graphics g, int x, final int y, final int w, final int h, final int labelFont, final int valueFont, final int color, final boolean compact) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        final int[] icons = { 48, 49, 50 };
        final String[] values = { new StringBuffer(String.valueOf(unit.getStat(0))).append(" ").toString(), new StringBuffer(String.valueOf(unit.getStat(2))).append(" ").toString(), new StringBuffer(String.valueOf(unit.getStat(1))).append(" ").toString() };
        final String[] labels = { new StringBuffer(String.valueOf(this.textBundle.get(0))).append(" ").toString(), new StringBuffer(String.valueOf(this.textBundle.get(1))).append(" ").toString(), new StringBuffer(String.valueOf(this.textBundle.get(2))).append(" ").toString() };
        final int midY = y + (h >> 1);
        final TextFont font = this.getFont(labelFont);
        for (int i = 0; i < icons.length; ++i) {
            this.tileSprites[icons[i]].draw(g, x, midY, 0);
            final int valueX = x + (this.tileSprites[icons[i]].width + this.tileSprites[icons[i]].originX) + font.charWidth(' ');
            this.drawText(g, values[i], valueX, midY, 2, valueFont);
            x = valueX + font.stringWidth(values[i]);
            // the compact form leaves out the labels
            if (!compact) {
                x = x + this.drawText(g, labels[i], x, midY, 2, labelFont) + this.tileSprites[icons[i]].originX;
            }
        }
    }

    /**
     * Anchor bit 1 centres horizontally and bit 2 vertically before drawing at Graphics.TOP |
     * Graphics.LEFT, which is 20; returns the text width so callers can advance x.
     */
    private int drawText(final Graphics g, final String text, int x, int y, final int anchor, final int fontIndex) {
        if ((anchor & 0x1) == 0x1) {
            x -= this.getFont(fontIndex).stringWidth(text) >> 1;
        }
        if ((anchor & 0x2) == 0x2) {
            y -= this.getFont(fontIndex).getHeight() >> 1;
        }
        this.getFont(fontIndex).drawString(g, text, x, y, 20);
        return this.getFont(fontIndex).stringWidth(text);
    }

    /**
     * Adds one pending action and its event key together, which keeps the two stacks in step for
     * runGameTick.
     */
    public void queueInput(final int extra, final int id, final int row) {
        this.pendingActions.add(id);
        this.pendingEventKeys.add(extra);
        this.pendingWorker = row;
    }

    /**
     * Adds a packed message: the type in the low byte and details in the higher bytes.
     */
    public void queueAction(final int code) {
        this.queuedActions.add(code);
    }

    /**
     * Keeps the array given, not a copy, so later changes by the caller show up on the board.
     */
    public void setOverlay(final int[][] flags) {
        this.overlayGrid = flags;
    }

    /**
     * Returns null for indices past the array, and also for slot 1, which init never fills.
     */
    private TextFont getFont(final int index) {
        if (index < this.fonts.length) {
            return this.fonts[index];
        }
        return null;
    }

    public void paintArea(final Graphics g, final int x, final int y, final int w, final int h, final int color) {
        super.paintArea(g, x, y, w, h, color);
    }

    // replaces $0, $1, ... with the given values
    public static String formatString(final String format, final String[] data) {
        // Example: "$0 has $1" with {"A", "2"} gives "A has 2".
        final StringBuffer value = new StringBuffer(format);
        for (int i = 0; i < data.length; ++i) {
            StringUtils.replaceAll(value, "$" + i, data[i]);
        }
        return value.toString();
    }

    /**
     * Events with an id wait in scheduledEvents until a pending action with that key is taken; id
     * -1 stores the event now. Either way the event records the cell's current tile.
     */
    public void addEvent(final int eventId, final int x, final int y, final boolean id, final int delay, final int timeout) {
        final MapEvent evt = new MapEvent(this, x, y, id, delay, this.tileGrid[y][x], timeout);
        if (eventId != -1) {
            this.scheduledEvents.put(eventId, evt);
        }
        else if (eventId == -1) {
            this.storeEvent(evt);
        }
    }

    /**
     * Like addEvent, but the mask is shifted to bit 29 and ORed into the delay argument, and only
     * the low byte of the current tile is recorded.
     */
    public void addEventWithMask(final int eventId, final int x, final int y, final boolean id, final int delay, final int timeout, final int mask) {
        final MapEvent evt = new MapEvent(this, x, y, id, delay | mask << 29, this.tileGrid[y][x] & 0xFF, timeout);
        if (eventId != -1) {
            this.scheduledEvents.put(eventId, evt);
        }
        else if (eventId == -1) {
            this.storeEvent(evt);
        }
    }

    /**
     * Removing the event makes it fire only once; unknown keys do nothing.
     */
    private void fireScheduled(final int key) {
        final MapEvent evt = (MapEvent)this.scheduledEvents.remove(key);
        if (evt != null) {
            this.storeEvent(evt);
        }
    }

    /**
     * Appends the event and sets its cell to the start tile at once; paintBoard later replaces it
     * with the end tile.
     */
    private void storeEvent(final MapEvent evt) {
        this.mapEvents[this.eventCount++] = evt;
        this.tileGrid[evt.y][evt.x] = evt.startTile;
    }

    /**
     * Takes x then y, but the grid is indexed row first.
     */
    public void setTile(final int x, final int y, final int tile) {
        this.tileGrid[y][x] = tile;
    }

    public void clearPending() {
        this.pendingActions.clear();
    }
}
