/*
 * Runs the game's menus: handleKeys advances a state machine keyed by screenState from each
 * frame's key presses, and paint redraws the current screen into a centred panel when needsRepaint
 * is set. init loads images, localized strings and sprites and fits menuLayout to the panel;
 * onShow and onSelect reset navigation, fold in records or the latest level score, and reread
 * application properties. Many actions pass through yes/no dialog state 27, whose pendingAction
 * picks exit, a browser URL, a registration thread or a next screen. Worker threads call
 * LobbyClient and report through flags that paint polls. A multi-tap editor fills zero-terminated
 * byte buffers.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends Screen {
    /**
     * Shared scratch text. drawHeader, drawPanel and drawMessageBox draw whatever it holds, so
     * each paint branch clears and refills it right before the call. The URL builders also reuse
     * it.
     */
    private StringBuffer textBuffer = new StringBuffer();
    private String versionString;
    /**
     * Current screen number. Both handleKeys and paint switch on it, and states 0 to 23 also index
     * rows of menuLayout when drawMenuItems draws their items.
     */
    private byte screenState;
    /**
     * Screen to go back to in several cases: when dialog 27 is declined, when the operator image
     * (36) or a text page (24, 28, 29, 30) is left with back, and when account info (48) is
     * closed.
     */
    private byte returnState;
    /**
     * Decides what confirming dialog 27 does: -1 exits, -62 opens the score URL, -63 opens
     * operatorUrl and 18 opens the registration URL. 16 starts the registration thread, and any
     * other value becomes the next screenState, as 2 does after a player name is entered.
     * drawDialog also reads it to choose the dialog text.
     */
    private byte pendingAction;
    /**
     * Set by onSelect when the level just played reached its threshold in scoreLevels. State 32
     * then shows the unlock text instead of the retry text.
     */
    private boolean showingResult = false;
    /**
     * Cleared by onSelect when the level played is not the player's highest unlocked one. State 35
     * then skips result screen 32 and returns to the player menu.
     */
    private boolean resultSuccess = false;
    /**
     * Set by the registration and score threads on failure. Paint states 16 and 49 show error text
     * while it is true, and state 16 sends the player back to the form.
     */
    private boolean requestFailed = false;
    /**
     * Item positions in the options menu (soundItem, volumeItem, backItem) and in the main menu
     * (wapItem, helpItem, aboutItem). They are static and get reassigned by init,
     * readOperatorProperties and the language step. As a result the main menu either shows the
     * operator item at 3 with help and about after it, or omits it with help at 3 and about at 4.
     */
    private static byte soundItem = 0;
    private static byte volumeItem = -1;
    private static byte backItem = 1;
    private static byte wapItem = 50;
    private static byte helpItem = 3;
    private static byte aboutItem = 4;
    /**
     * Reference sizes. scaleLayout divides them by the panel width and height to get the integer
     * factors it applies to menuLayout, textY, panelSize and headerSize.
     */
    private int screenWidthBase = 1760;
    private int screenHeightBase = 2080;
    /**
     * Gate for paint. When false, paint returns without drawing and the previous frame stays on
     * screen; handleKeys sets it each frame from key activity and screen type.
     */
    private boolean needsRepaint = false;
    /**
     * One row per menu screen, indexed by screenState. [0] is the y offset of the first item, [1]
     * the y offset of the last, [2] the item count, and [3] the first index into textStrings (or
     * into labels for states 14, 15 and 18) for the item captions. scaleLayout reduces the
     * offsets, and the item counts of rows 0, 4 and 14 are rewritten at run time.
     */
    private int[][] menuLayout = {
            {670, 1690, 5, 16},
            {800, 1150, 2, 21},
            {600, 1610, 4, 22},
            {670, 1690, 6, 20},
            {850, 1410, 3, 27},
            {600, 1610, 5, 30},
            {600, 1610, 4, 0},
            {750, 1510, 3, 4},
            {750, 1510, 3, 7},
            {750, 1510, 3, 10},
            {750, 1510, 3, 13},
            {600, 1610, 5, 12},
            {1250, 1680, 3, 23},
            {750, 1510, 3, 4},
            {750, 1510, 3, 0},
            {600, 1610, 4, 20},
            {600, 1610, 4, 0},
            {600, 1610, 4, 27},
            {800, 1150, 2, 27},
            {800, 1150, 2, 27},
            {600, 1610, 4, 27},
            {800, 1150, 2, 54},
            {850, 1410, 3, 56},
            {800, 1150, 2, 59}
    };
    /**
     * Stored in reference units like textY and panelSize and divided by the scale factors in
     * scaleLayout. [0] is the text-page view height and [1] its top offset in states 29, 30 and
     * 41.
     */
    private int[] headerSize = {1280, 520};
    /**
     * Header y offsets: [0] for most screens, [1] for screens whose header sits lower, such as
     * player choice, level choice and the record tables.
     */
    private int[] textY = {150, 150};
    /**
     * Panel widths after scaling. [0] is used for the result and briefing panels, [1] for the
     * record and leaderboard tables, whose left edge is computed from it.
     */
    private int[] panelSize = {1080, 1400};
    private int logoY = 8;
    /**
     * x,y of sprite frame 19 followed by x,y of frame 20, both relative to the panel origin, drawn
     * by drawPanel.
     */
    private int[] iconBox = {20, 40, 169, 36};
    /**
     * Vertical text offsets: [0] for a caption inside a menu button and the message box, [1] for
     * dialog button labels, [2] for header text inside frame 13, and [3] for characters inside
     * input boxes.
     */
    private int[] textPadding = {5, 3, 4, 3};
    private int lineSpacing = 3;
    private int bottomMargin = 2;
    /**
     * Small pixel offsets used unscaled. listOffset shifts the record tables, cursorOffset the
     * input-screen button, barPadding and barInset the stats legend, and scoreTextGap the average
     * text below the chart.
     */
    private byte listOffset = 5;
    private int cursorOffset = 2;
    private byte barPadding = 2;
    private byte barInset = 3;
    private byte scoreTextGap = 7;
    /**
     * Extra y shift applied only to the final text pass of drawMessageBox.
     */
    private byte messageOffset = 0;
    /**
     * Set by scaleLayout. init checks it so the layout tables are divided only once, even if init
     * runs again.
     */
    private boolean layoutScaled = false;
    /**
     * Resource paths. messagesPath holds numbered string sections read through loadMessages;
     * helpPath and aboutPath hold whole texts read through loadText.
     */
    private static String messagesPath = "/msg.loc";
    private static String helpPath = "/help.cmh";
    private static String aboutPath = "/about.cmh";
    /**
     * Dialog strings from section 4. [1] and [2] are the value captions for the options menu, and
     * drawDialog reads a question plus two button labels starting at 0, 3, 6, 9 or 12.
     */
    private StringBuffer[] messages = new StringBuffer[10];
    private StringBuffer aboutText;
    /**
     * Language captions in languageIndex order. The same index selects the rows of menuOptions,
     * operatorMenus and buttonFrames and the title frame 21 plus the index.
     */
    private String[] languageNames = {"english", "fran\u00e7ais", "deutsch", "italiano", "espa\u00f1ol", "portugu\u00eas"};
    /**
     * Splash image source rectangles as x, y, width, height, followed by the drawing offset from
     * the panel origin. Row 0 is drawn first, then the row for the chosen language is drawn over
     * it.
     */
    private int[][] buttonFrames = {{0, 0, 208, 208, 0, 0}, {209, 0, 127, 91, 44, 49}, {0, 209, 128, 102, 38, 40},
            {129, 209, 131, 92, 40, 47}, {0, 0, 208, 208, 0, 0}, {209, 92, 117, 93, 48, 46}};
    /**
     * Cursor on the current menu. Text pages (24, 28, 29, 30, 41) reuse it as the first visible
     * line, and the registration form (42) uses it as the active field.
     */
    private byte selectedIndex;
    /**
     * Parent-menu cursor position, restored when going back to the previous screen.
     */
    private byte savedIndex;
    /**
     * Highlighted choice in the two-button screens 25, 26 and 27. Left sets it true and right sets
     * it false, and drawDialog swaps the button sprites to match. On leaving state 25 it becomes
     * the sound mode.
     */
    private boolean soundOn = true;
    /**
     * Value suffixes appended to the option captions in state 4, rebuilt from messages by
     * initMenuLabels.
     */
    private StringBuffer[] menuLabels = new StringBuffer[3];
    /**
     * Whether the current screen overlays its warning box. handleKeys clears it two seconds after
     * lastActionTime, or sooner on select, back, up or down.
     */
    private boolean showWarning;
    private long lastActionTime;
    /**
     * Scratch fields for splitting a millisecond time into minutes, seconds and tenths while
     * painting.
     */
    private int seconds;
    private int minutes;
    private int tenths;
    /**
     * Fill colours of the four stat bars in state 12, also used for their legend swatches.
     */
    private int[] barColors = {11561726, 6209831, 16711680, 16742400};
    /**
     * Minimum levelScore needed to unlock the next level, indexed by selectedLevel 0 to 4.
     * onSelect compares against it and state 34 displays it.
     */
    private int[] scoreLevels = {70, 75, 80, 85, 100};
    /**
     * Per-player names built from name bytes with separator characters dropped.
     */
    private String[] nameParts = new String[3];
    /**
     * Name edit buffers, one per player or slot. Each holds six characters plus a final byte that
     * appendChar keeps as a zero terminator; resetNameSlots replaces the array with slotCount
     * rows.
     */
    private byte[][] nameSlots = new byte[6][7];
    /**
     * selectedSlot is the profile or slot being named. cursorPos is the box drawn highlighted in
     * the editors, and paint recomputes it each frame.
     */
    private byte selectedSlot;
    private byte cursorPos;
    /**
     * Number of name slots in state 11; the item after the last slot starts the game.
     */
    private byte slotCount = 4;
    private String operatorUrl = "http://www.operator.example";
    /**
     * Image shown over the whole panel in state 36. A failed load sets imageFailed, which disables
     * the operator item.
     */
    private Image operatorImage;
    private boolean operatorEnabled = false;
    private boolean imageFailed = false;
    /**
     * When true, choosing the operator item shows operatorImage instead of asking to leave for
     * operatorUrl.
     */
    private boolean operatorNoWap = true;
    /**
     * Records whether Operator-Menu-XX supplied a caption for each language. The language step
     * shows the operator item only when the chosen language has one.
     */
    private boolean enMenuEnabled;
    private boolean frMenuEnabled;
    private boolean itMenuEnabled;
    private boolean deMenuEnabled;
    private boolean esMenuEnabled;
    private boolean ptMenuEnabled;
    /**
     * Operator item caption per language index, drawn at main-menu position 3.
     */
    private String[] operatorMenus = new String[6];
    /**
     * Set by pause. While it is true, handleKeys ignores input until any key resumes and restarts
     * the music.
     */
    private boolean isPaused = false;
    /**
     * Chooses the title of leaderboard state 40: labels[20] when true, labels[21] when false.
     */
    private boolean showGlobal = false;
    /**
     * True only when the seven Ex properties other than ExWin are all present. It decides whether
     * main-menu item 2 opens the online menu (14) or the info list (23).
     */
    private boolean propsComplete = false;
    /**
     * Leaderboard columns filled by syncLeaderboard: scoreValues holds LobbyClient.ranks,
     * playerNames the gamer tags and playerTimes LobbyClient.scores. scoreValues is assigned after
     * the others are filled, and paint shows a waiting line while it is null.
     */
    private long[] scoreValues;
    private byte[][] playerNames;
    private long[] playerTimes;
    /**
     * Board ids read from ExTableOne and ExTableTwo. The first two items of state 15 pass them to
     * syncLeaderboard.
     */
    private int tableOne = 0;
    private int tableTwo = 0;
    /**
     * Lobby settings taken from application properties. In wap mode serverHost is replaced by the
     * ExWapPage value and becomes the base of the registration and score URLs.
     */
    private static int retailerId = 0;
    private static String retailerName = "";
    private static int titleId = 0;
    private static String serverHost = "dev1.lobby.example:80";
    private static String wapPage;
    /**
     * String sections 9 and 10. labels holds the online and account texts; labelsAlt holds the
     * error messages chosen through messageIndex.
     */
    private StringBuffer[] labels = new StringBuffer[10];
    private StringBuffer[] labelsAlt = new StringBuffer[10];
    /**
     * Y offsets of the name, password and confirmation fields in states 42 and 48. The input boxes
     * sit one line plus rowSpacing below each offset.
     */
    private short[] fieldY = {35, 85, 135};
    private byte rowSpacing = 5;
    /**
     * Error text index set by the worker threads. In state 49 it indexes labelsAlt directly,
     * because submitScoreReport already maps it through errorMessageIndex. In state 16, paint maps
     * the raw value left by submitRegistration.
     */
    private byte messageIndex;
    /**
     * Picks the warning in state 42: 0 when the confirmation is too short, 1 when it differs from
     * the password.
     */
    private byte mismatchState;
    /**
     * Score to report, copied from localRecords[0][6] before the report thread or the score URL
     * uses it.
     */
    private int currentScore;
    /**
     * Whether the stored name was missing from the fetched entries. In that case playerIndex stays
     * 6, and paint adds the player's own entry as an extra row.
     */
    private boolean newPlayer;
    private byte playerIndex;
    /**
     * Result of the last registerNewUser call, where null means success. retryRegister passes it
     * back on the next attempt.
     */
    private byte[][] registerResult;
    private boolean retryRegister;
    /**
     * Set by the worker threads on success. States 16 and 49 combine it with requestFailed to
     * choose between waiting, success and error text.
     */
    private boolean requestDone = false;
    /**
     * Marks the registration form as reached from the wap sign-in path. It changes the form title
     * and, in wap mode, makes the form open the score URL instead of the registration URL.
     */
    private boolean forgotPassword = false;
    /**
     * True only when ExWap is 1. Registration and score reporting then go through browser URLs;
     * otherwise they go through LobbyClient calls on worker threads.
     */
    private boolean wapMode;
    /**
     * True only when ExWin is 1. The online menu then keeps three items, and its title and the
     * main-menu item 2 caption come from labels[24].
     */
    private boolean winEnabled;
    /**
     * Key passed to LobbyClient.setHeaderAndKey and to computeDigest for the score URL.
     */
    private long appKey = 0L;
    /**
     * Maps a LobbyClient.errorCode to an index into labelsAlt.
     */
    private byte[] errorMessageIndex = {0, 0, 0, 0, 0, 1, 2, 7, 0, 0, 0, 7, 3, 4, 0, 0, 5, 0, 0, 0, 0, 6, 7};
    /**
     * Select and back captions for the language screen, one row per language. This lets the
     * softkeys follow the highlighted language before its strings are loaded.
     */
    private String[][] menuOptions = {
            {"select", "exit"},
            {"s\u00e9lect.", "retour"},
            {"w\u00e4hlen", "zur\u00fcck"},
            {"seleziona", "ind."},
            {"seleccionar", "volver"},
            {"selecione", "volte"}
    };
    /**
     * Handshake with the language loader thread. loadLanguage sets showWaiting after loading its
     * first full table and sets loadDone at the end, and handleKeys waits on loadDone.
     */
    private boolean loadDone = false;
    private boolean showWaiting = false;
    /**
     * Set at the end of init so that handleKeys discards the keys of the first frame.
     */
    private boolean firstFrame = false;
    /**
     * Whether input boxes other than the cursor box show an asterisk instead of the character. The
     * paths into states 31 and 33 clear it before editing.
     */
    private boolean maskChars = true;
    // Multi-tap keypad layout: keys 0-9 cycle through these characters
    private static final byte[][] charTable = {{'0'}, {'1'}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}};
    /**
     * Multi-tap state. activeChars is the key table, charIndex the position of the last typed
     * character (-1 when empty), lastKey and keyCycle the key being cycled and its current
     * character, and lastKeyTime when that key was pressed.
     */
    private byte[][] activeChars;
    private byte charIndex;
    private int lastKey;
    private int keyCycle;
    private long lastKeyTime;
    /**
     * Buffer the editor writes into. It aliases nameBuf, passwordBuf, confirmBuf or a nameSlots
     * row, so edits land directly in that array.
     */
    private byte[] inputBuffer;

    /**
     * Prepares the screen before first use. It sizes the centred panel from the background image
     * and draws the splash and load bar, then loads string tables, the help and about texts and
     * the sprite sheet, advancing the bar after each step.
     */
    public final void init() {
        canvasWidth = gameView.getWidth();
        canvasHeight = gameView.getHeight();
        try {
            background = Image.createImage("/b.png");
        } catch (Exception e) {
        }
        // The panel origin centres the background image on the canvas; every later drawing offset
        // is relative to originX and originY.
        originX = canvasWidth / 2 - background.getWidth() / 2;
        originY = canvasHeight / 2 - background.getHeight() / 2;
        panelWidth = background.getWidth();
        panelHeight = background.getHeight();
        gameView.graphics.setClip(originX, originY, panelWidth, panelHeight);
        headerLabels = loadMessages(messagesPath, 5);
        gameLoop.setLoadTotal(10);
        GameLoop.drawSplash(gameView.graphics);
        gameLoop.advanceLoad();
        gameView.flushGraphics();
        versionString = "1.0.17";
        try {
            operatorImage = Image.createImage("/of.png");
        } catch (Exception e) {
            imageFailed = true;
        }

        if (operatorImage == null) {
            imageFailed = true;
        }

        // Each table is loaded only if it holds fewer than two entries, so tables loaded before
        // this call are kept.
        if (textStrings.length < 2) {
            textStrings = loadMessages(messagesPath, 1);
        }

        gameLoop.advanceLoad();
        if (dialogStrings.length < 2) {
            dialogStrings = loadMessages(messagesPath, 3);
        }

        gameLoop.advanceLoad();
        if (softkeyLabels.length < 2) {
            softkeyLabels = loadMessages(messagesPath, 2);
        }

        gameLoop.advanceLoad();
        if (extraStrings.length < 2) {
            extraStrings = loadMessages(messagesPath, 7);
        }

        gameLoop.advanceLoad();
        helpText = loadText(helpPath, -1);
        gameLoop.advanceLoad();
        messages = loadMessages(messagesPath, 4);
        labels = loadMessages(messagesPath, 9);
        gameLoop.advanceLoad();
        labelsAlt = loadMessages(messagesPath, 10);
        // versionString is appended to the about text, so the about page ends with it.
        aboutText = loadText(aboutPath, -1);
        aboutText.append(versionString);
        gameLoop.advanceLoad();
        // Section 6 is handed to TextTable, which keeps it for use outside this class.
        TextTable.setMessages(loadMessages(messagesPath, 6));
        System.gc();

        try {
            sprites = new SpriteSheet("/FEss.csp");
        } catch (Exception e) {
        }

        gameLoop.advanceLoad();
        // Runs once per instance. The main menu starts with six items (operator item at 3, help at
        // 4, about at 5) and options row 4 is cut to two items, then every offset is scaled.
        // readOperatorProperties may later drop the main menu back to five items.
        if (!layoutScaled) {
            menuLayout[4][0] = 850;
            menuLayout[4][1] = 1100;
            menuLayout[4][2] = 2;
            wapItem = 3;
            helpItem = 4;
            aboutItem = 5;
            menuLayout[0][2] = 6;
            scaleLayout();
        }

        // Clears the last key and held softkeys so a press made while loading does not act on the
        // first menu.
        gameView.lastKeyCode = 0;
        gameView.softKeyLeftHeld = false;
        gameView.softKeyRightHeld = false;
        updateView();
        resetView();
        firstFrame = true;
    }

    /**
     * Releases the sprite sheet and the operator image. paint and the drawing helpers need sprites
     * again, and init reloads them.
     */
    public final void destroy() {
        sprites.release();
        sprites = null;
        operatorImage = null;
    }

    /**
     * Runs each time this screen is shown. reloadSettings may change the sound mode, so the mode
     * in effect before the call is put back and saved; then the player records are checked and the
     * start screen is chosen.
     */
    public final void onShow() {
        byte oldMode = soundManager.mode;
        reloadSettings();
        if (oldMode != soundManager.mode) {
            soundManager.setMode(oldMode);
            persistRecords();
        }
        // A zero first byte in player 0 is taken as unset records: clearRecords marks all three
        // players empty (-1) and saves. Otherwise the names are rebuilt.
        if (playerData[0][0] == 0) {
            clearRecords();
        } else {
            loadNames();
        }
        updateView();
        initMenuLabels();
        screenState = 0;
        selectedIndex = 0;
        // The first show opens language choice (3) with the cursor on the stored language, and
        // only headers and softkeys are reloaded. Later shows return to the player menu (12) in
        // player mode or to the main menu, with the music restarted.
        if (initialized) {
            if (playerMode) {
                screenState = 12;
            } else {
                screenState = 0;
            }
            playMusic();
        } else {
            initialized = true;
            selectedIndex = (byte) languageIndex;
            screenState = 3;
            loadLanguage(languageIndex, false);
        }
        needsRepaint = true;
        // readOperatorProperties runs last. When the operator item is unavailable, its five-item
        // main menu overrides the six-item layout set in init.
        readServerProperties();
        readOperatorProperties();
    }

    /**
     * Prepares result screen 35. In player score mode it saves any pending record. If the level
     * played is the player's highest unlocked level and levelScore meets scoreLevels for it, the
     * next level is unlocked, up to 4. Example: with unlocked level 2, a levelScore of 82 against
     * 80 raises it to 3 and sets showingResult, while 78 leaves it at 2.
     */
    public final void onSelect() {
        updateView();
        initMenuLabels();
        showingResult = false;
        resultSuccess = true;
        if ((playerMode) && (scoreMode)) {
            if (recordReady) {
                saveCurrentEntry();
                persistRecords();
            }
            // Replaying an earlier level never unlocks anything. It clears resultSuccess, so state
            // 35 returns to the player menu instead of showing 32.
            if (playerData[selectedPlayer][6] == selectedLevel) {
                if (levelScore >= scoreLevels[selectedLevel]) {
                    if (playerData[selectedPlayer][6] < 4) {
                        playerData[selectedPlayer][6]++;
                    }
                    showingResult = true;
                } else {
                    showingResult = false;
                }
                persistRecords();
            } else {
                resultSuccess = false;
            }
        } else if ((playerMode) && (onlineMode) && recordReady) {
            saveCurrentEntry();
            persistRecords();
        }
        screenState = 35;
        selectedIndex = 0;
        needsRepaint = true;
        readServerProperties();
        readOperatorProperties();
    }

    /**
     * Reads the Ex application properties. Each missing one clears propsComplete, except ExWin,
     * which only decides winEnabled. Numeric values go through Integer.parseInt, which throws
     * NumberFormatException to the caller on non-numeric text.
     */
    private void readServerProperties() {
        propsComplete = true;
        String property;
        if ((property = midlet.getAppProperty("ExRetailer")) != null) {
            retailerId = Integer.parseInt(property.trim());
        } else {
            propsComplete = false;
        }

        if ((property = midlet.getAppProperty("ExServer")) != null) {
            serverHost = property.trim();
        } else {
            propsComplete = false;
        }

        if ((property = midlet.getAppProperty("ExWapPage")) != null) {
            wapPage = property.trim();
        } else {
            propsComplete = false;
        }

        if ((property = midlet.getAppProperty("ExRetailerString")) != null) {
            retailerName = property.trim();
        } else {
            propsComplete = false;
        }

        if ((property = midlet.getAppProperty("ExTableOne")) != null) {
            tableOne = Integer.parseInt(property.trim());
        } else {
            propsComplete = false;
        }

        if ((property = midlet.getAppProperty("ExTableTwo")) != null) {
            tableTwo = Integer.parseInt(property.trim());
        } else {
            propsComplete = false;
        }

        int val = 0;
        if ((property = midlet.getAppProperty("ExWap")) != null) {
            val = Integer.parseInt(property.trim());
        } else {
            propsComplete = false;
        }

        // wapMode holds only for ExWap exactly 1. A missing property leaves val at 0 and so also
        // selects the LobbyClient path.
        wapMode = true;
        if (val != 1) {
            wapMode = false;
        }

        val = 0;
        if ((property = midlet.getAppProperty("ExWin")) != null) {
            val = Integer.parseInt(property.trim());
        } else {
            winEnabled = false;
        }

        // Unless ExWin is 1, the online menu (row 14) takes the top and bottom offsets of row 1
        // and shows two items, dropping its third.
        if (val == 1) {
            winEnabled = true;
        } else {
            winEnabled = false;
            menuLayout[14][0] = menuLayout[1][0];
            menuLayout[14][1] = menuLayout[1][1];
            menuLayout[14][2] = 2;
        }

        // In wap mode serverHost becomes the ExWapPage value used for the browser URLs. Otherwise
        // the LobbyClient header, key and host are set here, before any worker thread calls
        // LobbyClient.
        if (wapMode) {
            serverHost = wapPage;
        } else {
            LobbyClient.setHeaderAndKey(retailerId, titleId, 1, 0, appKey);
            LobbyClient.setServerHost(serverHost);
        }

    }

    /**
     * Enables the operator item only if Operator-Url is present and operatorImage loaded.
     * Operator-NoWap equal to 1 makes the item show the image instead of leaving for the URL. Each
     * language's caption comes from Operator-Menu-XX, and its flag records whether one was given.
     */
    private void readOperatorProperties() {
        String property;
        operatorEnabled = true;
        operatorNoWap = false;
        if ((property = midlet.getAppProperty("Operator-Url")) != null) {
            operatorUrl = property.trim();
        } else {
            operatorEnabled = false;
        }

        if ((property = midlet.getAppProperty("Operator-NoWap")) != null && Integer.parseInt(property.trim()) == 1) {
            operatorNoWap = true;
        }

        enMenuEnabled = true;
        frMenuEnabled = true;
        deMenuEnabled = true;
        itMenuEnabled = true;
        esMenuEnabled = true;
        ptMenuEnabled = true;
        if ((property = midlet.getAppProperty("Operator-Menu-EN")) != null) {
            operatorMenus[0] = property.trim();
        } else {
            enMenuEnabled = false;
        }

        if ((property = midlet.getAppProperty("Operator-Menu-FR")) != null) {
            operatorMenus[1] = property.trim();
        } else {
            frMenuEnabled = false;
        }

        if ((property = midlet.getAppProperty("Operator-Menu-DE")) != null) {
            operatorMenus[2] = property.trim();
        } else {
            deMenuEnabled = false;
        }

        if ((property = midlet.getAppProperty("Operator-Menu-IT")) != null) {
            operatorMenus[3] = property.trim();
        } else {
            itMenuEnabled = false;
        }

        if ((property = midlet.getAppProperty("Operator-Menu-ES")) != null) {
            operatorMenus[4] = property.trim();
        } else {
            esMenuEnabled = false;
        }

        if ((property = midlet.getAppProperty("Operator-Menu-PT")) != null) {
            operatorMenus[5] = property.trim();
        } else {
            ptMenuEnabled = false;
        }

        if (imageFailed) {
            operatorEnabled = false;
        }

        // Without the operator item the main menu has five items, with help at 3 and about at 4.
        // wapItem may still equal 3, but handleKeys tests helpItem first, so position 3 opens
        // help.
        if (!operatorEnabled) {
            helpItem = 3;
            aboutItem = 4;
            menuLayout[0][2] = 5;
        }

    }

    /**
     * Called once per frame. It reads the key presses, updates the warning and pause state, runs
     * the branch for screenState, and finally decides needsRepaint.
     */
    public final void handleKeys() {
        boolean right = keyPressed(GameCanvas.RIGHT_PRESSED);
        boolean left = keyPressed(GameCanvas.LEFT_PRESSED);
        boolean up = keyPressed(GameCanvas.UP_PRESSED);
        boolean down = keyPressed(GameCanvas.DOWN_PRESSED);
        // The fire action or keyPressed code 65536 counts as select; code 131072 counts as back.
        boolean select = keyPressed(GameCanvas.FIRE_PRESSED) || keyPressed(65536);
        boolean back = keyPressed(131072);
        // The first frame after init ignores its keys.
        if (firstFrame) {
            firstFrame = false;
            return;
        }
        // The warning box stays up for two seconds after lastActionTime unless select, back, up or
        // down dismisses it sooner.
        if (lastActionTime < nowTime - 2000L || select || back || up || down) {
            showWarning = false;
        }

        // Any key resumes from pause and restarts the music. That same key is then also handled by
        // the switch below.
        if (isPaused) {
            if ((right || left || up || down || select || back) && isPaused) {
                isPaused = false;
                playMusic();
            }

            if (isPaused) {
                return;
            }
        }

        switch (screenState) {
            case 0:
                // Wrapping cursor: adding the item count before subtracting keeps the value
                // non-negative. Example with five items: up from 0 gives (0 + 5 - 1) % 5 = 4, and
                // down from 4 gives (4 + 5 + 1) % 5 = 0.
                if (up) {
                    selectedIndex = (byte) ((selectedIndex + menuLayout[screenState][2] - 1) % menuLayout[screenState][2]);
                }

                if (down) {
                    selectedIndex = (byte) ((selectedIndex + menuLayout[screenState][2] + 1) % menuLayout[screenState][2]);
                }

                // Back on the main menu asks to exit. It opens dialog 27 with pendingAction -1,
                // the second button highlighted, and returnState pointing here.
                if (back) {
                    returnState = screenState;
                    pendingAction = -1;
                    soundOn = false;
                    screenState = 27;
                } else if (select) {
                    // savedIndex keeps the main-menu position so the submenu's back returns the
                    // cursor to it.
                    savedIndex = selectedIndex;
                    if (selectedIndex == 0) {
                        screenState = 1;
                        selectedIndex = 0;
                    } else if (selectedIndex == 1) {
                        screenState = 4;
                        selectedIndex = 0;
                    } else if (selectedIndex == 2) {
                        // Item 2 opens the online menu only when all required server properties
                        // are present; otherwise it opens the info list 23.
                        returnState = screenState;
                        if (propsComplete) {
                            savedIndex = selectedIndex;
                            screenState = 14;
                            selectedIndex = 0;
                        } else {
                            selectedIndex = 0;
                            screenState = 23;
                        }
                    } else if (selectedIndex == helpItem) {
                        menuFont.resetPages();
                        selectedIndex = 0;
                        returnState = screenState;
                        screenState = 29;
                    } else if (selectedIndex == aboutItem) {
                        menuFont.resetPages();
                        selectedIndex = 0;
                        returnState = screenState;
                        screenState = 30;
                    } else if (selectedIndex == wapItem) {
                        // With operatorNoWap the image screen 36 opens. Otherwise dialog 27 asks
                        // to leave for operatorUrl (pendingAction -63).
                        if (operatorNoWap) {
                            returnState = screenState;
                            screenState = 36;
                        } else {
                            try {
                                requestFailed = false;
                                pendingAction = -63;
                                returnState = screenState;
                                soundOn = false;
                                screenState = 27;
                            } catch (Exception e) {
                                returnState = screenState;
                                screenState = 36;
                            }
                        }
                    }
                }
                break;
            case 1:
                if (up) {
                    selectedIndex = (byte) ((selectedIndex + menuLayout[screenState][2] - 1) % menuLayout[screenState][2]);
                }

                if (down) {
                    selectedIndex = (byte) ((selectedIndex + menuLayout[screenState][2] + 1) % menuLayout[screenState][2]);
                }

                if (back) {
                    selectedIndex = savedIndex;
                    screenState = 0;
                } else if (select) {
                    // Item 0 enters profile play through player choice 2. Item 1 enters multi-slot
                    // play with fresh slot names in state 11.
                    if (selectedIndex == 0) {
                        playerMode = true;
                        screenState = 2;
                    } else if (selectedIndex == 1) {
                        playerMode = false;
                        scoreMode = false;
                        onlineMode = false;
                        nameSlotMode = true;
                        resetNameSlots();
                        screenState = 11;
                        selectedIndex = 0;
                    }
                }
                break;
            case 2:
                // Player choice has playerCount + 1 items, the last being a direct game, so the
                // cursor wraps between 0 and playerCount inclusive.
                if (up) {
                    --selectedIndex;
                    if (selectedIndex < 0) {
                        selectedIndex = playerCount;
                    }
                }

                if (down) {
                    ++selectedIndex;
                    if (selectedIndex > playerCount) {
                        selectedIndex = 0;
                    }
                }

                if (back) {
                    selectedIndex = savedIndex;
                    screenState = 1;
                } else if (select) {
                    // selectedPlayer also indexes playerData and nameSlots for the rest of profile
                    // play.
                    selectedPlayer = selectedIndex;
                    // Index 3 starts a score-mode game at level 0 without a profile. An empty
                    // profile (-1) opens name entry 33 for it, and any other profile opens the
                    // player menu 12.
                    if (selectedPlayer == 3) {
                        selectedLevel = 0;
                        scoreMode = true;
                        playerMode = false;
                        nameSlotMode = false;
                        onlineMode = false;
                        fromMenu = false;
                        selectedIndex = 0;
                        enterGame();
                    } else if (playerData[selectedIndex][0] == -1) {
                        selectedSlot = selectedIndex;
                        cursorPos = 0;
                        loadNamesExcept();
                        maskChars = false;
                        setInputBuffer(nameSlots[selectedSlot]);
                        screenState = 33;
                    } else {
                        screenState = 12;
                    }

                    selectedIndex = 0;
                }
                break;
            case 3:
                // Moving in the language list sets languageIndex at once, so the title sprite and
                // softkey captions follow the highlight.
                if (up) {
                    selectedIndex = (byte) ((selectedIndex + menuLayout[screenState][2] - 1) % menuLayout[screenState][2]);
                    languageIndex = selectedIndex;
                }

                if (down) {
                    selectedIndex = (byte) ((selectedIndex + menuLayout[screenState][2] + 1) % menuLayout[screenState][2]);
                    languageIndex = selectedIndex;
                }

                // Back asks to exit with dialog 27, and returnState brings a declined exit back
                // here.
                if (back) {
                    soundOn = false;
                    returnState = screenState;
                    pendingAction = -1;
                    soundOn = false;
                    screenState = 27;
                }

                // Select shows the splash with the chosen language's button and loads all its
                // strings on a thread. It then picks the main-menu layout: the operator item goes
                // at 3 only if that language has an operator caption and the item is enabled.
                if (select) {
                    try {
                        background = Image.createImage("/splash.png");
                        System.gc();
                        drawImagePart(gameView.graphics, background, buttonFrames[0][0], buttonFrames[0][1], buttonFrames[0][2], buttonFrames[0][3], originX + buttonFrames[0][4], originY + buttonFrames[0][5], 0);
                        drawImagePart(gameView.graphics, background, buttonFrames[languageIndex][0], buttonFrames[languageIndex][1], buttonFrames[languageIndex][2], buttonFrames[languageIndex][3], originX + buttonFrames[languageIndex][4], originY + buttonFrames[languageIndex][5], 0);
                        gameView.flushGraphics();
                        loadDone = false;
                        showWaiting = false;

                        (new Thread() {
                            public final void run() {
                                loadLanguage(selectedIndex, true);
                            }
                        }).start();
                        System.gc();
                        // The two-second sleep keeps the splash visible. The loop then redraws a
                        // waiting message once loadLanguage sets showWaiting, and continues until
                        // it sets loadDone.
                        Thread.sleep(2000L);

                        while (!loadDone) {
                            if (showWaiting) {
                                textBuffer.setLength(0);
                                textBuffer.append(textStrings[51]);
                                drawMessageBox(gameView.graphics);
                                gameView.flushGraphics();
                            }
                        }

                        int operatorMenu = 0;
                        if (languageIndex == 0 && enMenuEnabled) {
                            operatorMenu = 1;
                        } else if (languageIndex == 1 && frMenuEnabled) {
                            operatorMenu = 1;
                        } else if (languageIndex == 2 && deMenuEnabled) {
                            operatorMenu = 1;
                        } else if (languageIndex == 3 && itMenuEnabled) {
                            operatorMenu = 1;
                        } else if (languageIndex == 4 && esMenuEnabled) {
                            operatorMenu = 1;
                        } else if (languageIndex == 5 && ptMenuEnabled) {
                            operatorMenu = 1;
                        }

                        if (operatorMenu != 0 && operatorEnabled) {
                            wapItem = 3;
                            helpItem = 4;
                            aboutItem = 5;
                            menuLayout[0][2] = 6;
                        } else {
                            helpItem = 3;
                            aboutItem = 4;
                            menuLayout[0][2] = 5;
                        }
                    } catch (Exception e) {
                    }

                    // The menu background replaces the splash before the sound question.
                    try {
                        background = Image.createImage("/b.png");
                    } catch (Exception e) {
                    }

                    // The sound question 25 opens with the current mode highlighted: left (soundOn
                    // true) when the mode is non-zero.
                    if (soundManager.mode != 0) {
                        soundOn = true;
                    } else {
                        soundOn = false;
                    }

                    screenState = 25;
                }
                break;
            // Options menu. The back item opens record-reset choice 13. On the other items left or
            // right change the value, and select acts like right.
            case 4: {
                if (back) {
                    selectedIndex = savedIndex;
                    persistRecords();
                    screenState = 0;
                }

                if (up) {
                    --selectedIndex;
                    if (selectedIndex < 0) {
                        selectedIndex = (byte) (menuLayout[screenState][2] - 1);
                    }
                }

                if (down) {
                    ++selectedIndex;
                    if (selectedIndex > menuLayout[screenState][2] - 1) {
                        selectedIndex = 0;
                    }
                }

                if (selectedIndex == backItem && select) {
                    selectedIndex = 0;
                    screenState = 13;
                    needsRepaint = true;
                    return;
                }

                int direction = 0;
                if (left) {
                    direction = -1;
                } else if (right || select) {
                    direction = 1;
                }

                if (direction != 0) {
                    // The sound item toggles between mode 0 and 1 whatever the direction. Its
                    // caption becomes messages[1] for mode 1 or messages[2] for mode 0, and the
                    // music restarts so the change takes effect.
                    if (selectedIndex == soundItem) {
                        if (soundManager.mode == 0) {
                            soundManager.setMode(1);
                            menuLabels[soundItem].setLength(0);
                            menuLabels[soundItem].append(messages[1]);
                        } else {
                            soundManager.setMode(0);
                            menuLabels[soundItem].setLength(0);
                            menuLabels[soundItem].append(messages[2]);
                        }

                        playMusic();
                    } else if (selectedIndex == volumeItem) {
                        // Volume changes by 25 per press. A volume of 0 shows messages[2]; any
                        // other value shows the number and unitSuffix.
                        soundManager.setVolume(soundManager.volume + 25 * direction);
                        menuLabels[volumeItem].setLength(0);
                        if (soundManager.volume == 0) {
                            menuLabels[volumeItem].append(messages[2]);
                        } else {
                            menuLabels[volumeItem].append(soundManager.volume);
                            menuLabels[volumeItem].append(unitSuffix);
                        }

                        playMusic();
                    }
                }
                break;
            }
            // Levels above the player's highest unlocked one (playerData[..][6]) only flash a
            // warning. In score mode a chosen level goes to briefing 34; in other modes it goes to
            // state 6.
            case 5:
                if (up) {
                    selectedIndex = (byte) ((selectedIndex + menuLayout[screenState][2] - 1) % menuLayout[screenState][2]);
                }

                if (down) {
                    selectedIndex = (byte) ((selectedIndex + menuLayout[screenState][2] + 1) % menuLayout[screenState][2]);
                }

                if (select) {
                    if (selectedIndex > playerData[selectedPlayer][6]) {
                        showWarning = true;
                        lastActionTime = nowTime;
                        needsRepaint = true;
                    } else {
                        selectedLevel = selectedIndex;
                        returnState = screenState;
                        if (scoreMode) {
                            screenState = 34;
                        } else {
                            selectedIndex = 0;
                            screenState = 6;
                        }
                    }
                }

                if (back) {
                    selectedIndex = 0;
                    screenState = 12;
                }
                break;
            case 6:
                if (up) {
                    --selectedIndex;
                    if (selectedIndex < 0) {
                        selectedIndex = 3;
                    }
                }

                if (down) {
                    ++selectedIndex;
                    if (selectedIndex > 3) {
                        selectedIndex = 0;
                    }
                }

                if (select) {
                    // Items 0 to 3 open states 7 to 10, each a page of three choices.
                    screenState = (byte) (7 + selectedIndex);
                    savedIndex = selectedIndex;
                    selectedIndex = 0;
                }

                if (back) {
                    selectedIndex = 0;
                    screenState = 5;
                }
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                if (up) {
                    --selectedIndex;
                    if (selectedIndex < 0) {
                        selectedIndex = 2;
                    }
                }

                if (down) {
                    ++selectedIndex;
                    if (selectedIndex > 2) {
                        selectedIndex = 0;
                    }
                }

                if (select) {
                    // choice numbers the items across the four pages as item + 1 + (page) * 3; for
                    // example, state 9 item 1 gives 1 + 1 + 6 = 8. On level 0, choices 3, 5, 9 and
                    // 10 are refused with a warning, and drawMenuItems greys out the same four
                    // items.
                    byte choice = (byte) (selectedIndex + 1 + (screenState - 7) * 3);
                    if (selectedLevel == 0 && (choice == 3 || choice == 5 || choice == 10 || choice == 9)) {
                        showWarning = true;
                        lastActionTime = nowTime;
                        needsRepaint = true;
                    } else {
                        levelChoice = choice;
                        enterGame();
                    }
                }

                if (back) {
                    selectedIndex = savedIndex;
                    screenState = 6;
                }
                break;
            // Slot list with slotCount slots followed by a start item. Moving skips empty slots
            // past filledSlots. Example with 4 slots and filledSlots 1: down from 1 jumps to 4,
            // and up from 4 lands on 1.
            case 11:
                if (up) {
                    --selectedIndex;
                    if (selectedIndex < 0) {
                        selectedIndex = slotCount;
                    } else if (selectedIndex != slotCount && selectedIndex > filledSlots) {
                        selectedIndex = filledSlots;
                    }
                }

                if (down) {
                    ++selectedIndex;
                    if (selectedIndex > slotCount) {
                        selectedIndex = 0;
                    } else if (selectedIndex != slotCount && selectedIndex > filledSlots) {
                        selectedIndex = slotCount;
                    }
                }

                if (back) {
                    selectedIndex = savedIndex;
                    screenState = 1;
                } else if (select) {
                    // A slot can be edited if it is filled or is the next empty one (index
                    // filledSlots). The start item needs at least two filled slots.
                    if (selectedIndex >= 0 && selectedIndex <= filledSlots && selectedIndex != slotCount) {
                        selectedSlot = selectedIndex;
                        loadNamesExcept();
                        maskChars = false;
                        setInputBuffer(nameSlots[selectedSlot]);
                        screenState = 33;
                        break;
                    }

                    if (selectedIndex == slotCount && filledSlots > 1) {
                        enterGame();
                    }
                }
                break;
            // Player menu. Items 0 and 1 choose level play without or with score mode: item 1 goes
            // to state 21 when playerFlags marks this player, and otherwise both go to level
            // choice 5. Item 2 lists online boards (22); other items only repaint.
            case 12:
                if (up) {
                    --selectedIndex;
                    if (selectedIndex < 0) {
                        selectedIndex = (byte) (menuLayout[screenState][2] - 1);
                    }
                }

                if (down) {
                    ++selectedIndex;
                    if (selectedIndex > menuLayout[screenState][2] - 1) {
                        selectedIndex = 0;
                    }
                }

                if (back) {
                    selectedIndex = 0;
                    screenState = 2;
                } else if (select) {
                    if (selectedIndex == 1 || selectedIndex == 0) {
                        if (selectedIndex == 1) {
                            scoreMode = true;
                        } else {
                            scoreMode = false;
                        }

                        onlineMode = false;
                        if (selectedIndex == 1 && playerFlags[selectedPlayer] == 1) {
                            returnState = screenState;
                            screenState = 21;
                            nameSlotMode = false;
                            selectedIndex = 0;
                        } else {
                            fromMenu = false;
                            returnState = screenState;
                            screenState = 5;
                            nameSlotMode = false;
                            selectedIndex = 0;
                        }
                    } else if (selectedIndex == 2) {
                        selectedIndex = 0;
                        screenState = 22;
                    } else {
                        needsRepaint = true;
                    }
                }
                break;
            case 13:
                if (up) {
                    --selectedIndex;
                    if (selectedIndex < 0) {
                        selectedIndex = (byte) (menuLayout[screenState][2] - 1);
                    }
                }

                if (down) {
                    ++selectedIndex;
                    if (selectedIndex > menuLayout[screenState][2] - 1) {
                        selectedIndex = 0;
                    }
                }

                if (back) {
                    selectedIndex = 0;
                    screenState = 4;
                } else if (select && playerData[selectedIndex][0] != -1) {
                    returnState = screenState;
                    soundOn = false;
                    screenState = 26;
                    selectedPlayer = selectedIndex;
                    selectedIndex = 0;
                }
                break;
            // Online menu. Item 0 signs in or registers, item 1 opens the info list 23, and any
            // other item opens text page 41.
            case 14:
                if (up) {
                    selectedIndex = (byte) ((selectedIndex + menuLayout[screenState][2] - 1) % menuLayout[screenState][2]);
                }

                if (down) {
                    selectedIndex = (byte) ((selectedIndex + menuLayout[screenState][2] + 1) % menuLayout[screenState][2]);
                }

                if (back) {
                    selectedIndex = savedIndex;
                    screenState = 0;
                } else if (select) {
                    if (selectedIndex == 1) {
                        savedIndex = selectedIndex;
                        returnState = screenState;
                        selectedIndex = 0;
                        screenState = 23;
                    } else if (selectedIndex == 0) {
                        // In wap mode, sign-in goes through menu 18. Otherwise an empty stored
                        // name opens registration form 42 with zeroed buffers, while a stored name
                        // is trimmed and passed to LobbyClient before board menu 15 opens.
                        if (wapMode) {
                            selectedIndex = 0;
                            screenState = 18;
                        } else if (nullTermLength(nameBuf) <= 0) {
                            nameBuf = new byte[7];

                            for (int it = 0; it < 7; ++it) {
                                nameBuf[it] = 0;
                            }

                            password = new byte[9];
                            passwordBuf = new byte[9];
                            confirmBuf = new byte[9];

                            for (int it = 0; it < password.length; ++it) {
                                password[it] = 0;
                                passwordBuf[it] = 0;
                                confirmBuf[it] = 0;
                            }

                            setInputBuffer(nameBuf);
                            selectedIndex = 0;
                            screenState = 42;
                        } else {
                            // String.trim removes characters at or below space, which drops the
                            // zero padding so LobbyClient gets only the typed bytes. Example:
                            // 'abcd' followed by three zero bytes becomes a 4-byte array.
                            nameBuf = (new String(nameBuf)).trim().getBytes();
                            password = (new String(password)).trim().getBytes();
                            LobbyClient.setUserInfo(nameBuf, nameBuf.length, password, password.length, null, 0);
                            selectedIndex = 0;
                            screenState = 15;
                        }
                    } else {
                        selectedIndex = 0;
                        returnState = screenState;
                        screenState = 41;
                    }
                }
                break;
            // Board menu. Items 0 and 1 fetch leaderboards tableOne and tableTwo on a thread and
            // show state 40. Item 2 reports the best local score if it is above 0 and warns
            // otherwise. Item 3 shows account details (48), and other items show page 41.
            case 15:
                if (up) {
                    selectedIndex = (byte) ((selectedIndex + menuLayout[screenState][2] - 1) % menuLayout[screenState][2]);
                }

                if (down) {
                    selectedIndex = (byte) ((selectedIndex + menuLayout[screenState][2] + 1) % menuLayout[screenState][2]);
                }

                if (back) {
                    selectedIndex = 0;
                    screenState = 14;
                } else if (select) {
                    if (selectedIndex == 0) {
                        screenState = 40;
                        showGlobal = true;
                        // scoreValues is cleared first so paint shows the waiting line until this
                        // fetch assigns it.
                        scoreValues = null;
                        (new Thread() {
                            public final void run() {
                                syncLeaderboard(tableOne);
                            }
                        }).start();
                    } else if (selectedIndex == 1) {
                        showGlobal = false;
                        screenState = 40;
                        scoreValues = null;
                        (new Thread() {
                            public final void run() {
                                syncLeaderboard(tableTwo);
                            }
                        }).start();
                    } else if (selectedIndex == 2) {
                        currentScore = localRecords[0][6];
                        if (currentScore <= 0) {
                            showWarning = true;
                            lastActionTime = nowTime;
                        } else {
                            // requestDone is cleared before the thread starts so state 49 shows
                            // waiting text until the report finishes.
                            requestDone = false;
                            (new Thread() {
                                public final void run() {
                                    submitScoreReport();
                                }
                            }).start();
                            screenState = 49;
                        }
                    } else if (selectedIndex == 3) {
                        selectedIndex = 0;
                        returnState = screenState;
                        screenState = 48;
                    } else {
                        menuFont.resetPages();
                        selectedIndex = 0;
                        screenState = 41;
                    }
                }
                break;
            case 16:
                // After registration. On failure, any key clears the name and passwords and
                // reopens form 42. On success, only select saves and opens the board menu. While
                // the thread is still running, keys do nothing.
                if (select || back) {
                    if (requestFailed) {
                        password = new byte[9];
                        passwordBuf = new byte[9];
                        confirmBuf = new byte[9];

                        for (int it = 0; it < password.length; ++it) {
                            passwordBuf[it] = 0;
                            confirmBuf[it] = 0;
                        }

                        nameBuf = new byte[7];

                        for (int it = 0; it < 7; ++it) {
                            nameBuf[it] = 0;
                        }

                        retryRegister = false;
                        setInputBuffer(nameBuf);
                        selectedIndex = 0;
                        screenState = 42;
                    } else if (requestDone && !back) {
                        persistRecords();
                        selectedIndex = 0;
                        screenState = 15;
                    }
                }
                break;
            // Wap sign-in menu. Item 0 registers a new account through form 42. The other item
            // reloads stored settings; it then asks in state 19 to submit when a name is stored,
            // or opens the form in forgotPassword mode when none is.
            case 18:
                gameView.softKeyLeftHeld = false;
                gameView.softKeyRightHeld = false;
                if (up) {
                    selectedIndex = (byte) ((selectedIndex + menuLayout[screenState][2] - 1) % menuLayout[screenState][2]);
                }

                if (down) {
                    selectedIndex = (byte) ((selectedIndex + menuLayout[screenState][2] + 1) % menuLayout[screenState][2]);
                }

                if (back) {
                    selectedIndex = 0;
                    screenState = 14;
                }

                if (select) {
                    currentScore = localRecords[0][6];
                    if (selectedIndex == 0) {
                        forgotPassword = false;
                        nameBuf = new byte[7];

                        for (int it = 0; it < 7; ++it) {
                            nameBuf[it] = 0;
                        }

                        password = new byte[9];
                        passwordBuf = new byte[9];
                        confirmBuf = new byte[9];

                        for (int it = 0; it < password.length; ++it) {
                            password[it] = 0;
                            passwordBuf[it] = 0;
                            confirmBuf[it] = 0;
                        }

                        setInputBuffer(nameBuf);
                        selectedIndex = 0;
                        screenState = 42;
                    } else {
                        reloadSettings();
                        if (nullTermLength(nameBuf) <= 0) {
                            nameBuf = new byte[7];

                            for (int it = 0; it < 7; ++it) {
                                nameBuf[it] = 0;
                            }

                            password = new byte[9];
                            passwordBuf = new byte[9];
                            confirmBuf = new byte[9];

                            for (int it = 0; it < password.length; ++it) {
                                password[it] = 0;
                                passwordBuf[it] = 0;
                                confirmBuf[it] = 0;
                            }

                            setInputBuffer(nameBuf);
                            selectedIndex = 0;
                            forgotPassword = true;
                            screenState = 42;
                        } else {
                            selectedIndex = 0;
                            screenState = 19;
                        }
                    }
                }
                break;
            // Item 0 confirms leaving for the score URL (pendingAction -62) with the stored name.
            // The other item re-enters name and password in forgotPassword mode.
            case 19:
                if (up) {
                    selectedIndex = (byte) ((selectedIndex + menuLayout[screenState][2] - 1) % menuLayout[screenState][2]);
                }

                if (down) {
                    selectedIndex = (byte) ((selectedIndex + menuLayout[screenState][2] + 1) % menuLayout[screenState][2]);
                }

                if (back) {
                    selectedIndex = 0;
                    screenState = 18;
                } else if (select) {
                    if (selectedIndex == 0) {
                        try {
                            requestFailed = false;
                            pendingAction = -62;
                            returnState = screenState;
                            soundOn = false;
                            screenState = 27;
                        } catch (Exception e) {
                        }
                    } else {
                        nameBuf = new byte[7];

                        for (int it = 0; it < 7; ++it) {
                            nameBuf[it] = 0;
                        }

                        password = new byte[9];
                        passwordBuf = new byte[9];
                        confirmBuf = new byte[9];

                        for (int it = 0; it < password.length; ++it) {
                            password[it] = 0;
                            passwordBuf[it] = 0;
                            confirmBuf[it] = 0;
                        }

                        setInputBuffer(nameBuf);
                        selectedIndex = 0;
                        forgotPassword = true;
                        screenState = 42;
                    }
                }
                break;
            // Item 0 starts a score-mode game from this menu with fromMenu set. Item 1 opens level
            // choice 5.
            case 21:
                if (up) {
                    selectedIndex = (byte) ((selectedIndex + menuLayout[screenState][2] - 1) % menuLayout[screenState][2]);
                }

                if (down) {
                    selectedIndex = (byte) ((selectedIndex + menuLayout[screenState][2] + 1) % menuLayout[screenState][2]);
                }

                if (back) {
                    screenState = 12;
                    selectedIndex = 0;
                }

                if (select) {
                    if (selectedIndex == 0) {
                        fromMenu = true;
                        scoreMode = true;
                        onlineMode = false;
                        nameSlotMode = false;
                        enterGame();
                    } else if (selectedIndex == 1) {
                        returnState = screenState;
                        screenState = 5;
                        nameSlotMode = false;
                        selectedIndex = 0;
                    }
                }
                break;
            case 22:
                if (up) {
                    selectedIndex = (byte) ((selectedIndex + menuLayout[screenState][2] - 1) % menuLayout[screenState][2]);
                }

                if (down) {
                    selectedIndex = (byte) ((selectedIndex + menuLayout[screenState][2] + 1) % menuLayout[screenState][2]);
                }

                if (back) {
                    screenState = 12;
                    selectedIndex = 2;
                }

                // The selected online board sets boardId and onlineTime before the game starts in
                // online mode.
                if (select) {
                    boardId = boardIds[selectedIndex];
                    onlineTime = boardTimes[selectedIndex];
                    scoreMode = false;
                    onlineMode = true;
                    nameSlotMode = false;
                    enterGame();
                }
                break;
            case 23:
                if (up) {
                    selectedIndex = (byte) ((selectedIndex + menuLayout[screenState][2] - 1) % menuLayout[screenState][2]);
                }

                if (down) {
                    selectedIndex = (byte) ((selectedIndex + menuLayout[screenState][2] + 1) % menuLayout[screenState][2]);
                }

                // Back returns to the online menu when it is available (propsComplete), else to
                // the main menu.
                if (back) {
                    if (propsComplete) {
                        screenState = 14;
                    } else {
                        screenState = 0;
                    }
                    selectedIndex = 0;
                }

                if (select) {
                    if (selectedIndex == 0) {
                        returnState = screenState;
                        savedIndex = selectedIndex;
                        selectedIndex = 0;
                        screenState = 28;
                    } else if (selectedIndex == 1) {
                        returnState = screenState;
                        savedIndex = selectedIndex;
                        selectedIndex = 0;
                        screenState = 24;
                    }
                }
                break;
            // Text and table pages. selectedIndex acts as the first visible line and moves while
            // up or down is held; paint clamps it to the text length.
            case 24:
            case 28:
            case 29:
            case 30:
                if (back) {
                    selectedIndex = savedIndex;
                    screenState = returnState;
                }

                if (keyHeld(GameCanvas.UP_PRESSED)) {
                    --selectedIndex;
                }

                if (keyHeld(GameCanvas.DOWN_PRESSED)) {
                    ++selectedIndex;
                }
                break;
            // Sound question. Left picks a non-zero mode and right picks mode 0. Select stores the
            // mode, refreshes captions, saves and plays music before opening the main menu; back
            // asks to exit.
            case 25:
                if (left) {
                    soundOn = true;
                } else if (right) {
                    soundOn = false;
                }

                if (select) {
                    soundManager.setMode(soundOn ? 1 : 0);
                    initMenuLabels();
                    persistRecords();
                    playMusic();
                    selectedIndex = 0;
                    screenState = 0;
                }

                if (back) {
                    pendingAction = -1;
                    returnState = screenState;
                    soundOn = false;
                    screenState = 27;
                }
                break;
            case 26:
                if (left) {
                    soundOn = true;
                } else if (right) {
                    soundOn = false;
                }

                // The first button resets the profile chosen in state 13 and returns to options.
                // The second button or back returns to state 13.
                if (select && soundOn) {
                    screenState = 4;
                    resetRecord(selectedPlayer);
                } else if (select || back) {
                    screenState = returnState;
                }
                break;
            case 27:
                if (left) {
                    soundOn = true;
                } else if (right) {
                    soundOn = false;
                }

                // First-button branch of the generic dialog. platformRequest hands each URL to the
                // device and exitGame follows; if either throws, the exception is caught and the
                // branch continues.
                if (select && soundOn) {
                    if (pendingAction == -1) {
                        persistRecords();
                        soundManager.setMuted(true);
                        midlet.exitGame();
                    } else if (pendingAction == 18) {
                        textBuffer.setLength(0);

                        try {
                            midlet.platformRequest(buildRegisterUrl());
                            midlet.exitGame();
                        } catch (Exception e) {
                        }

                        selectedIndex = 0;
                        screenState = pendingAction;
                        persistRecords();
                    } else if (pendingAction == -62) {
                        try {
                            midlet.platformRequest(buildScoreUrl(currentScore));
                            midlet.exitGame();
                        } catch (Exception e) {
                        }
                    } else if (pendingAction == -63) {
                        try {
                            midlet.platformRequest(operatorUrl);
                            midlet.exitGame();
                        } catch (Exception e) {
                        }
                    } else if (pendingAction == 16) {
                        requestDone = false;
                        (new Thread() {
                            public final void run() {
                                submitRegistration();
                            }
                        }).start();
                        screenState = pendingAction;
                    } else {
                        screenState = pendingAction;
                    }
                    break;
                }

                // The second button or back returns to returnState. Returning to form 42
                // re-selects the name buffer, and returning to sound question 25 re-highlights the
                // current mode because this dialog reused soundOn.
                if (select || back) {
                    if (returnState == 42) {
                        setInputBuffer(nameBuf);
                        selectedIndex = 0;
                        screenState = returnState;
                    }

                    screenState = returnState;
                    if (screenState == 25) {
                        if (soundManager.mode != 0) {
                            soundOn = true;
                        } else {
                            soundOn = false;
                        }
                    }
                }
                break;
            case 31:
            case 33: {
                int digit;
                // Digit keys 0 to 9 type through multi-tap and end key handling for this frame.
                if ((digit = gameView.lastKeyCode - GameCanvas.KEY_NUM0) >= 0 && digit <= 9) {
                    appendChar(digit);
                    return;
                }

                // Left deletes, and select or down confirms, except when the last key code is 4 or
                // 5. MIDP devices commonly map those keys to the left and fire game actions.
                if (left && gameView.lastKeyCode != GameCanvas.KEY_NUM4) {
                    deleteChar();
                }

                if ((select || down) && gameView.lastKeyCode != GameCanvas.KEY_NUM5) {
                    boolean nameValid = true;
                    // Profile name: the six typed bytes, minus separator characters, become the
                    // name.
                    if (playerMode) {
                        filledSlots = 0;
                        nameParts[selectedPlayer] = "";
                        int nameLength = 0;

                        for (int i = 0; i < 6; ++i) {
                            if (!String.valueOf((char) nameSlots[selectedPlayer][i]).equals(separator)) {
                                ++nameLength;
                                nameParts[selectedPlayer] += (char) nameSlots[selectedPlayer][i];
                            }
                        }

                        // Duplicate check against each other profile. Positions match when the
                        // bytes are equal, or when a space or zero here meets a zero there; six
                        // matching positions reject the name with a warning. Example: 'ANN' plus
                        // three spaces against a stored 'ANN' plus three zeros is a duplicate.
                        for (int other = 0; other < playerCount; ++other) {
                            if (other != selectedPlayer) {
                                int i = 0;
                                while (i < 6 && (nameSlots[selectedPlayer][i] == playerData[other][i]
                                        || (nameSlots[selectedPlayer][i] == 32 || nameSlots[selectedPlayer][i] == 0) && playerData[other][i] == 0)) {
                                    if (++i == 6) {
                                        showWarning = true;
                                        lastActionTime = nowTime;
                                        nameValid = false;
                                        needsRepaint = true;
                                    }
                                }
                            }
                        }

                        // A name made only of spaces is rejected without a warning.
                        if (nameParts[selectedPlayer].trim().length() == 0) {
                            nameValid = false;
                        }

                        if (nameValid) {
                            // The name is copied into the profile, its stats are zeroed and saved,
                            // then dialog 27 opens with pendingAction 2. Confirming goes to player
                            // choice 2; declining returns to editing (returnState 33).
                            for (int i = 0; i < nameLength; ++i) {
                                playerData[selectedPlayer][i] = nameParts[selectedPlayer].charAt(i);
                            }

                            loadNames();
                            clearScores();
                            pendingAction = 2;
                            returnState = 33;
                            soundOn = false;
                            screenState = 27;
                        }
                    } else if (nameSlotMode) {
                        // Slot name: separators are dropped from all seven bytes, and a name equal
                        // to another slot's shows a warning.
                        filledSlots = 0;
                        slotNames[selectedSlot] = "";

                        for (int i = 0; i < 7; ++i) {
                            if (!String.valueOf((char) nameSlots[selectedSlot][i]).equals(separator)) {
                                slotNames[selectedSlot] += (char) nameSlots[selectedSlot][i];
                            }
                        }

                        for (int i = 0; i < slotCount; ++i) {
                            if (slotNames[selectedSlot].equals(slotNames[i]) && selectedSlot != i) {
                                showWarning = true;
                                lastActionTime = nowTime;
                                nameValid = false;
                                needsRepaint = true;
                            }
                        }

                        if (nameValid) {
                            // filledSlots counts the named slots, so the slot list can allow the
                            // next empty one and the start item.
                            for (int i = 0; i < slotCount; ++i) {
                                if (slotNames[i] != null) {
                                    ++filledSlots;
                                }
                            }

                            screenState = 11;
                        }
                    } else {
                        // After a game outside profile and slot play, the typed name is stored in
                        // the record row and the local table 28 is shown.
                        saveCurrentEntry();
                        persistRecords();
                        screenState = 28;
                    }
                }

                if (back) {
                    if (playerMode) {
                        screenState = 2;
                    } else if (nameSlotMode) {
                        screenState = 11;
                    }
                }
                break;
            }
            case 32:
                if (select) {
                    screenState = 0;
                }
                break;
            case 34:
                if (select) {
                    enterGame();
                }

                if (back) {
                    screenState = 5;
                }
                break;
            // Result screen. In profile play, score mode with a valid result goes to 32, and
            // anything else goes back to the player menu. Otherwise, score mode goes to name entry
            // 31 if a record is waiting, or to the local table if not.
            case 35:
                if (select) {
                    if (playerMode) {
                        if (scoreMode && resultSuccess) {
                            screenState = 32;
                        } else {
                            screenState = 12;
                        }
                    } else if (scoreMode) {
                        if (recordReady) {
                            cursorPos = 0;
                            maskChars = false;
                            setInputBuffer(nameSlots[selectedSlot]);
                            screenState = 31;
                        } else {
                            screenState = 28;
                        }
                    }
                }
                break;
            // Leaving the operator image resets the key state and the view so the next screen
            // starts clean.
            case 36:
                if (back || select) {
                    selectedIndex = 0;
                    screenState = returnState;
                    gameView.lastKeyCode = 0;
                    gameView.softKeyLeftHeld = false;
                    gameView.softKeyRightHeld = false;
                    updateView();
                    resetView();
                }
                break;
            case 40:
                if (back) {
                    screenState = 15;
                    selectedIndex = 0;
                }
                break;
            case 41:
                if (back) {
                    screenState = 14;
                    selectedIndex = 0;
                }

                // Page 41 scrolls like the other text pages; back always returns to online menu
                // 14.
                if (keyHeld(GameCanvas.UP_PRESSED)) {
                    --selectedIndex;
                }

                if (keyHeld(GameCanvas.DOWN_PRESSED)) {
                    ++selectedIndex;
                }
                break;
            // Registration form. selectedIndex is the field (0 name, 1 password, 2 confirmation),
            // and each field is confirmed with select or down.
            case 42: {
                if (selectedIndex > 2) {
                    selectedIndex = 0;
                }

                int digit;
                if ((digit = gameView.lastKeyCode - GameCanvas.KEY_NUM0) >= 0 && digit <= 9) {
                    appendChar(digit);
                    return;
                }

                if (left && gameView.lastKeyCode != GameCanvas.KEY_NUM4) {
                    deleteChar();
                }

                if ((select || down) && gameView.lastKeyCode != GameCanvas.KEY_NUM5) {
                    if (selectedIndex == 0) {
                        // The name needs at least 4 characters and the password at least 6 before
                        // focus moves on.
                        if (nullTermLength(nameBuf) < 4) {
                            showWarning = true;
                            lastActionTime = nowTime;
                        } else {
                            setInputBuffer(passwordBuf);
                            ++selectedIndex;
                        }
                    } else if (selectedIndex == 1) {
                        if (nullTermLength(passwordBuf) < 6) {
                            showWarning = true;
                            lastActionTime = nowTime;
                        } else {
                            setInputBuffer(confirmBuf);
                            ++selectedIndex;
                        }
                    } else if (selectedIndex == 2) {
                        if (nullTermLength(confirmBuf) < 6) {
                            mismatchState = 0;
                            showWarning = true;
                            lastActionTime = nowTime;
                        } else if ((new String(passwordBuf)).equals(new String(confirmBuf))) {
                            // In wap mode, a forgotPassword form stores the password and asks to
                            // leave for the score URL, while a new account asks to leave for the
                            // registration URL. Outside wap mode, dialog 27 with pendingAction 16
                            // starts the registration thread.
                            if (wapMode) {
                                if (forgotPassword) {
                                    password = passwordBuf;
                                    persistRecords();

                                    try {
                                        requestFailed = false;
                                        pendingAction = -62;
                                        returnState = screenState;
                                        soundOn = false;
                                        screenState = 27;
                                    } catch (Exception e) {
                                    }

                                    // These lines overwrite the returnState set just above, so
                                    // declining returns to menu 18 rather than to the form.
                                    selectedIndex = 0;
                                    returnState = 18;
                                } else {
                                    password = passwordBuf;
                                    requestFailed = false;
                                    pendingAction = 18;
                                    returnState = screenState;
                                    soundOn = false;
                                    screenState = 27;
                                }
                            } else {
                                password = passwordBuf;
                                requestFailed = false;
                                pendingAction = 16;
                                returnState = screenState;
                                soundOn = false;
                                screenState = 27;
                            }
                        } else {
                            // Mismatch: both password fields are cleared, focus returns to the
                            // password field, and mismatchState 1 selects warning labels[7].
                            password = new byte[9];
                            passwordBuf = new byte[9];
                            confirmBuf = new byte[9];

                            for (int it = 0; it < password.length; ++it) {
                                passwordBuf[it] = 0;
                                confirmBuf[it] = 0;
                            }

                            setInputBuffer(passwordBuf);
                            selectedIndex = 1;
                            mismatchState = 1;
                            showWarning = true;
                            lastActionTime = nowTime;
                        }
                    }
                }

                // Back discards the typed name and password and returns to the online menu.
                if (back) {
                    password = new byte[9];

                    for (int i = 0; i < 9; ++i) {
                        password[i] = 0;
                    }

                    nameBuf = new byte[7];

                    for (int i = 0; i < 7; ++i) {
                        nameBuf[i] = 0;
                    }

                    selectedIndex = 0;
                    screenState = 14;
                }
                break;
            }
            case 48:
                if (back) {
                    screenState = returnState;
                }
                break;
            case 49:
                // The score-report screen can be left only after the thread has finished, whether
                // it succeeded or failed.
                if (back && (requestDone || requestFailed)) {
                    screenState = 15;
                }
                break;
            default:
                break;
        }

        // Frames with no key on the other screens stop redrawing once three seconds have passed
        // since lastActionTime. The listed screens change without keys (cursor timing, thread
        // results, the waiting loop), so they repaint every frame.
        if (!select && !up && !down && !right && !left && !back && screenState != 3 && screenState != 25 && screenState != 29 && screenState != 30
                && screenState != 0 && screenState != 33 && screenState != 31 && screenState != 42 && screenState != 40 && screenState != 16 && screenState != 49
                && screenState != 41 && screenState != 36 && lastActionTime <= nowTime - 3000L) {
            needsRepaint = false;
            return;
        }
        needsRepaint = true;
    }

    /**
     * Builds the browser registration URL from serverHost, the trimmed name and password, titleId
     * and retailerId. trim removes the zero padding of the byte buffers.
     */
    private String buildRegisterUrl() {
        textBuffer.setLength(0);
        textBuffer.append(serverHost).append("?action=registernewuser&protocolid=2&gamertag=").append((new String(nameBuf)).trim()).append("&password=").append((new String(password)).trim()).append("&titleid=").append(titleId).append("&retailerid=").append(retailerId).append("&handsetid=1&charsetid=1");
        return textBuffer.toString();
    }

    /**
     * Builds the browser score URL. The digest covers the trimmed name and onlineRank keyed by
     * appKey, while the score appears only as a plain parameter.
     */
    private String buildScoreUrl(int score) {
        String digest = computeDigest((new String(nameBuf)).trim(), onlineRank, appKey);
        textBuffer.setLength(0);
        textBuffer.append(serverHost)
                .append("?action=scorereport&protocolid=2&gamertag=")
                .append((new String(nameBuf)).trim())
                .append("&password=").append((new String(password)).trim())
                .append("&retailerid=").append(retailerId)
                .append("&titleid=")
                .append(titleId)
                .append("&handsetid=1&charsetid=1&level=0&score=")
                .append(score)
                .append("&scoreinfo=0")
                .append("&digest=")
                .append(digest);
        return textBuffer.toString();
    }

    // Eight upper-case hex digits of the checksum over (name, value) keyed by the key's bytes
    private static String computeDigest(String name, int value, long key) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // data is the UTF-8 name followed by the value as four big-endian bytes; for example,
            // name 'ab' with 300 gives 61 62 00 00 01 2C.
            out.write(name.getBytes("UTF-8"));
            out.writeInt(value);
            byte[] data = bytes.toByteArray();
            // reset empties the stream, so keyBytes holds only the eight big-endian bytes of key.
            bytes.reset();
            out.writeLong(key);
            byte[] keyBytes = bytes.toByteArray();
            out.close();
            bytes.close();
            int sum = checksum(data, keyBytes);
            // Seven zeros are prepended and the last eight characters kept. A sum of 0x1A2B gives
            // 00001A2B; a negative sum already has eight digits from toHexString.
            String hex = "0000000" + Integer.toHexString(sum).toUpperCase();
            return hex.substring(hex.length() - 8);
        } catch (Exception e) {
            // Any encoding or stream exception yields null.
            return null;
        }
    }

    /**
     * Makes two passes over data, each from the last byte to the first. Every byte is combined
     * with two of the key's bytes into a running sum, and the result is the wrapped sum of both
     * passes.
     */
    private static int checksum(byte[] data, byte[] key) {
        int[] sums = new int[2];
        // keyPos stays within 0 to 63 because of the mask below. Pass 0 starts it at 1 and pass 1
        // at 32, so the passes pair bytes with different key positions.
        int keyPos = 1;

        try {
            for (int pass = 0; pass < 2; ++pass) {
                sums[pass] = 0;

                for (int i = data.length - 1; i >= 0; --i) {
                    // The high three bits of keyPos pick the multiplier byte and the low three
                    // bits the divisor byte. When the two picks are equal, first moves up by one
                    // and keyPos skips ahead two; for example, keyPos 9 gives 1 and 1, so first
                    // becomes 2 and keyPos 11.
                    int first = keyPos >> 3;
                    int second = keyPos & 7;
                    if (first == second) {
                        ++first;
                        keyPos += 2;
                    } else {
                        ++keyPos;
                    }

                    keyPos &= 63;
                    // int arithmetic wraps on overflow, and % keeps the sign of the dividend, so
                    // negative bytes give negative terms.
                    sums[pass] = 5899 * sums[pass] + 219353373 * (key[first] * data[i] % key[second]);
                }

                keyPos = 32;
            }
        } catch (ArithmeticException e) {
            // a zero key byte: keep the sums computed so far, as LobbyClient.computeChecksum does
        }

        return sums[0] + sums[1];
    }

    /**
     * Starts slot play with no filled slots and fresh scores and names. Each edit buffer is
     * prefilled with ASCII 'P' and a letter counting up from 'A', so slot 1 holds 'PB'.
     */
    private void resetNameSlots() {
        filledSlots = 0;
        slotScores = new int[slotCount][3];
        slotNames = new String[slotCount];
        nameSlots = new byte[slotCount][7];

        for (int i = 0; i < slotCount; ++i) {
            nameSlots[i][0] = 80;
            nameSlots[i][1] = (byte) (65 + i);
        }

    }

    /**
     * Copies the six name bytes of the current profile or slot into row recordIndex of the online
     * or local records. The callers then call persistRecords.
     */
    private void saveCurrentEntry() {
        int i;
        if (onlineMode) {
            if (playerMode) {
                for (i = 0; i < 6; ++i) {
                    onlineRecords[recordIndex][i] = playerData[selectedPlayer][i];
                }
            } else {
                for (i = 0; i < 6; ++i) {
                    onlineRecords[recordIndex][i] = nameSlots[selectedSlot][i];
                }
            }
        } else if (playerMode) {
            for (i = 0; i < 6; ++i) {
                localRecords[recordIndex][i] = playerData[selectedPlayer][i];
            }
        } else {
            for (i = 0; i < 6; ++i) {
                localRecords[recordIndex][i] = nameSlots[selectedSlot][i];
            }
        }

    }

    /**
     * When needsRepaint is set, draws the background and then the current screen clipped to the
     * panel, and finishes with the softkey captions.
     */
    public final void paint(Graphics g) {
        if (!needsRepaint) {
            return;
        }
        g.drawImage(background, originX, originY, 0);
        g.setClip(originX, originY, panelWidth, panelHeight);
        switch (screenState) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 6:
            case 14:
            case 15:
            case 18:
            case 19:
            case 21:
            case 22:
            case 23:
                // Generic menu screens: the logo on the main and language menus, then the items
                // from menuLayout, then a header chosen per state.
                if (screenState == 0 || screenState == 3) {
                    drawTitle(g);
                }
                drawMenuItems(g, screenState);
                if (screenState == 4) {
                    textBuffer.setLength(0);
                    textBuffer.append(textStrings[17]);
                    drawHeader(g, textY[0]);
                } else if (screenState == 6) {
                    textBuffer.setLength(0);
                    textBuffer.append(textStrings[42]);
                    drawHeader(g, textY[0]);
                } else if (screenState == 1) {
                    textBuffer.setLength(0);
                    textBuffer.append(textStrings[41]);
                    drawHeader(g, textY[0]);
                } else if (screenState == 23) {
                    textBuffer.setLength(0);
                    textBuffer.append(headerLabels[0]);
                    drawHeader(g, textY[0]);
                } else if (screenState == 22) {
                    textBuffer.setLength(0);
                    textBuffer.append(textStrings[25]);
                    drawHeader(g, textY[0]);
                } else if (screenState == 21) {
                    textBuffer.setLength(0);
                    textBuffer.append(textStrings[24]);
                    drawHeader(g, textY[0]);
                } else if (screenState == 14 || screenState == 15) {
                    textBuffer.setLength(0);
                    if (winEnabled) {
                        textBuffer.append(labels[24]);
                    } else {
                        textBuffer.append(headerLabels[0]);
                    }
                    drawHeader(g, textY[0]);
                } else if (screenState == 18 || screenState == 19) {
                    textBuffer.setLength(0);
                    textBuffer.append(labels[28]);
                    drawHeader(g, textY[0]);
                }
                // State 15 overlays the warning set when there is no score above 0 to report.
                if (showWarning && screenState == 15) {
                    textBuffer.setLength(0);
                    textBuffer.append(labels[18]);
                    drawMessageBox(g);
                }
                // The language screen draws its own softkeys from menuOptions in the highlighted
                // language, because the regular captions at the end of paint skip state 3.
                if (screenState == 3) {
                    textBuffer.setLength(0);
                    textBuffer.append(menuOptions[languageIndex][0]);
                    menuFont.drawString(g, textBuffer, originX + 5, originY + panelHeight - menuFont.lineHeight - bottomMargin, 0);
                    textBuffer.setLength(0);
                    textBuffer.append(menuOptions[languageIndex][1]);
                    menuFont.drawString(g, textBuffer, originX + panelWidth - menuFont.getWidth(textBuffer) - 8, originY + panelHeight - menuFont.lineHeight - bottomMargin, 0);
                }
                break;
            case 2:
                textBuffer.setLength(0);
                textBuffer.append(textStrings[46]);
                drawHeader(g, textY[1]);
                drawMenuItems(g, screenState);
                break;
            case 5:
                textBuffer.setLength(0);
                textBuffer.append(textStrings[45]);
                drawHeader(g, textY[1]);
                textBuffer.setLength(0);
                if (!scoreMode) {
                    textBuffer.append(textStrings[23]);
                } else {
                    textBuffer.append(textStrings[24]);
                }
                // Below the header, textStrings[23] appears outside score mode and textStrings[24]
                // in it.
                bodyFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + textY[1] + sprites.frameHeight(13), Graphics.HCENTER);
                drawMenuItems(g, screenState);
                // The locked-level warning names the highest unlocked level through textStrings[30
                // + level].
                if (showWarning && playerMode) {
                    textBuffer.setLength(0);
                    textBuffer.append(dialogStrings[16]);
                    textBuffer.append(separator);
                    textBuffer.append(textStrings[30 + playerData[selectedPlayer][6]]);
                    textBuffer.append(separator);
                    textBuffer.append(dialogStrings[17]);
                    drawMessageBox(g);
                }
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                textBuffer.setLength(0);
                // Page headers are textStrings[0] to [3] for states 7 to 10.
                textBuffer.append(textStrings[screenState - 7]);
                drawHeader(g, textY[0]);
                drawMenuItems(g, screenState);
                if (showWarning) {
                    textBuffer.setLength(0);
                    textBuffer.append(dialogStrings[11]);
                    textBuffer.append(separator);
                    textBuffer.append(textStrings[30]);
                    textBuffer.append(separator);
                    textBuffer.append(dialogStrings[12]);
                    drawMessageBox(g);
                }
                break;
            case 11:
                textBuffer.setLength(0);
                textBuffer.append(dialogStrings[0]);
                drawHeader(g, textY[1]);
                drawMenuItems(g, screenState);
                break;
            case 12: {
                // Player stats: frame 14 frames four bars for playerData[7..10] read as
                // percentages, with a legend box to the right.
                sprites.drawFrame(g, 14, originX + panelWidth / 6, originY + panelHeight / 5 + 5);
                int barX = originX + panelWidth / 6 + (sprites.frameWidth(14) - sprites.frameWidth(15)) / 2 + 2;
                int barTop = originY + panelHeight / 5 + 5 + (sprites.frameHeight(14) - sprites.frameHeight(15)) / 2 + 2;
                int barWidth = (sprites.frameWidth(15) - 4) / 4;
                int barMaxHeight = sprites.frameHeight(15) - 4;
                int legendRow = (sprites.frameHeight(14) - barInset) / 4;
                int legendWidth = panelWidth / 3 + barPadding + barWidth + barPadding + 8;
                g.setColor(24, 32, 64);
                g.drawRect(originX + panelWidth / 2, originY + panelHeight / 5 + 5, legendWidth, sprites.frameHeight(14));
                g.setColor(16777215);
                g.fillRect(originX + panelWidth / 2 + 1, originY + panelHeight / 5 + 6, legendWidth - 1, sprites.frameHeight(14) - 1);

                for (int i = 0; i < 4; ++i) {
                    // Bar height scales a 0-100 value to barMaxHeight and grows up from the
                    // bottom. Example: 50 with a 40-pixel maximum gives a 20-pixel bar starting 20
                    // pixels below the top.
                    int barY = barTop + barMaxHeight - playerData[selectedPlayer][7 + i] * barMaxHeight / 100;
                    int barHeight = playerData[selectedPlayer][7 + i] * barMaxHeight / 100;
                    g.setColor(barColors[i]);
                    g.fillRect(barX, barY, barWidth, barHeight);
                    g.fillRect(originX + panelWidth / 2 + 3, originY + panelHeight / 5 + 8 + i * legendRow, barWidth - 1, legendRow);
                    g.setColor(24, 32, 64);
                    g.drawRect(originX + panelWidth / 2 + 2, originY + panelHeight / 5 + 7 + i * legendRow, barWidth, legendRow + 1);
                    textBuffer.setLength(0);
                    textBuffer.append(textStrings[0 + i]);
                    scoreFont.drawString(g, textBuffer, originX + panelWidth / 2 + 5 + barWidth, originY + panelHeight / 5 + 8 + barPadding + i * legendRow, 0);
                    barX += 1 + barWidth;
                }

                textBuffer.setLength(0);

                // The header shows the profile name with spaces, zeros and carriage returns left
                // out.
                for (int i = 0; i < 6; ++i) {
                    if (playerData[selectedPlayer][i] != ' ' && playerData[selectedPlayer][i] != '\0' && playerData[selectedPlayer][i] != '\r') {
                        textBuffer.append((char) playerData[selectedPlayer][i]);
                    }
                }

                drawHeader(g, textY[1]);

                int total = 0;
                for (int i = 0; i < 4; ++i) {
                    total += playerData[selectedPlayer][7 + i];
                }

                // Average of the four stats by integer division; for example, 70, 80, 90 and 95
                // give 335 / 4 = 83.
                int average = total / 4;
                textBuffer.setLength(0);
                textBuffer.append(average);
                textBuffer.append(unitSuffix);
                textBuffer.append(separator);
                textBuffer.append(dialogStrings[16]);
                bodyFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + panelHeight / 5 + sprites.frameHeight(14) + 6 + scoreTextGap, Graphics.HCENTER);
                drawMenuItems(g, screenState);
                break;
            }
            case 13:
                textBuffer.setLength(0);
                textBuffer.append(textStrings[47]);
                drawHeader(g, textY[0]);
                drawMenuItems(g, screenState);
                break;
            case 16:
                // Registration status: error (title labels[11], message mapped through
                // errorMessageIndex), success, or waiting text while the thread runs.
                if (requestFailed) {
                    textBuffer.setLength(0);
                    textBuffer.append(labels[11]);
                    drawPanel(g, textY[0], 0);
                    textBuffer.setLength(0);
                    textBuffer.append(labelsAlt[errorMessageIndex[messageIndex]]);
                    bodyFont.drawTextWrapped(g, textBuffer, originX + panelWidth / 2, originY + 50, panelWidth - 25, 0, true, true);
                } else if (requestDone) {
                    textBuffer.setLength(0);
                    textBuffer.append(labels[13]);
                    drawPanel(g, textY[0], 0);
                    textBuffer.setLength(0);
                    textBuffer.append(labels[12]);
                    bodyFont.drawTextWrapped(g, textBuffer, originX + panelWidth / 2, originY + 50, panelWidth - 25, 0, true, true);
                } else {
                    textBuffer.setLength(0);
                    textBuffer.append(labels[13]);
                    drawPanel(g, textY[0], 0);
                    textBuffer.setLength(0);
                    textBuffer.append(textStrings[51]);
                    bodyFont.drawTextWrapped(g, textBuffer, originX + panelWidth / 2, originY + 50, panelWidth - 25, 0, true, true);
                }
                break;
            case 24: {
                textBuffer.setLength(0);
                textBuffer.append(textStrings[60]);
                drawPanel(g, textY[1], panelSize[1]);
                // Table x offset relative to the panel. Columns sit 40 pixels apart plus 9, and
                // rows sit 10 apart starting 15 below the header line.
                int listX = panelWidth / 2 - panelSize[1] / 2 + listOffset;
                int listY = originY + textY[1] + 5 + sprites.frameHeight(13);

                for (int row = 0; row < recordCount; ++row) {
                    for (int column = 0; column < 3; ++column) {
                        if (column == 0) {
                            textBuffer.setLength(0);
                            for (int i = 0; i < 6; ++i) {
                                textBuffer.append((char) onlineRecords[row][i]);
                            }
                            // Column headers are drawn again on every row at listY in bold, and
                            // bold is switched off again for the data.
                            scoreFont.drawString(g, textBuffer, originX + listX, listY + 15 + 10 * row, 0);
                            scoreFont.setBold(scoreFont.modeOn);
                            scoreFont.drawString(g, headerLabels[1], originX + listX, listY, 0);
                            scoreFont.setBold(scoreFont.modeOff);
                        } else {
                            textBuffer.setLength(0);
                            if (column == 2) {
                                // Column 2 is a millisecond time shown as minutes, timeSeparator,
                                // zero-padded seconds, decimalPoint and tenths. Example: 83456
                                // gives 83 seconds and 4 tenths, then 1 minute and 23 seconds.
                                seconds = onlineRecords[row][column + 5] / 1000;
                                tenths = onlineRecords[row][column + 5] % 1000 / 100;
                                minutes = seconds / 60;
                                seconds -= minutes * 60;
                                textBuffer.append(minutes);
                                textBuffer.append(timeSeparator);
                                if (seconds < 10) {
                                    textBuffer.append(zeroPad);
                                }

                                textBuffer.append(seconds);
                                textBuffer.append(decimalPoint);
                                textBuffer.append(tenths);
                            } else {
                                textBuffer.append(onlineRecords[row][column + 5]);
                            }

                            scoreFont.drawString(g, textBuffer, originX + listX + 40 * column + 9, listY + 15 + 10 * row, 0);
                            scoreFont.setBold(scoreFont.modeOn);
                            scoreFont.drawString(g, headerLabels[1 + column], originX + listX + 40 * column + 9, listY, 0);
                            scoreFont.setBold(scoreFont.modeOff);
                        }
                    }
                }
                break;
            }
            case 25:
            case 26:
            case 27:
                // The two-button screens are all drawn by drawDialog.
                drawDialog(g);
                break;
            // Same layout as the online table in state 24, but reading localRecords.
            case 28: {
                textBuffer.setLength(0);
                textBuffer.append(textStrings[59]);
                drawPanel(g, textY[1], panelSize[1]);
                int listX = panelWidth / 2 - panelSize[1] / 2 + listOffset;
                int listY = originY + textY[1] + 5 + sprites.frameHeight(13);

                for (int row = 0; row < recordCount; ++row) {
                    for (int column = 0; column < 3; ++column) {
                        if (column == 0) {
                            textBuffer.setLength(0);
                            for (int i = 0; i < 6; ++i) {
                                textBuffer.append((char) localRecords[row][i]);
                            }
                            scoreFont.drawString(g, textBuffer, originX + listX, listY + 15 + 10 * row, 0);
                            scoreFont.setBold(scoreFont.modeOn);
                            scoreFont.drawString(g, headerLabels[1], originX + listX, listY, 0);
                            scoreFont.setBold(scoreFont.modeOff);
                        } else {
                            textBuffer.setLength(0);
                            if (column == 2) {
                                seconds = localRecords[row][column + 5] / 1000;
                                tenths = localRecords[row][column + 5] % 1000 / 100;
                                minutes = seconds / 60;
                                seconds -= minutes * 60;
                                textBuffer.append(minutes);
                                textBuffer.append(timeSeparator);
                                if (seconds < 10) {
                                    textBuffer.append(zeroPad);
                                }
                                textBuffer.append(seconds);
                                textBuffer.append(decimalPoint);
                                textBuffer.append(tenths);
                            } else {
                                textBuffer.append(localRecords[row][column + 5]);
                            }

                            scoreFont.drawString(g, textBuffer, originX + listX + 40 * column + 9, listY + 15 + 10 * row, 0);
                            scoreFont.setBold(scoreFont.modeOn);
                            scoreFont.drawString(g, headerLabels[1 + column], originX + listX + 40 * column + 9, listY, 0);
                            scoreFont.setBold(scoreFont.modeOff);
                        }
                    }
                }
                break;
            }
            case 29:
            case 30:
            case 41: {
                textBuffer.setLength(0);
                // Text pages: the header is labels[24] for page 41, and textStrings[19] for help
                // (29) or textStrings[20] for about (30).
                if (screenState == 41) {
                    textBuffer.append(labels[24]);
                } else {
                    textBuffer.append(textStrings[19 + screenState - 29]);
                }
                drawPanel(g, textY[0], 0);
                int textX = originX + panelWidth / 6 + 6;
                int textTop = originY + headerSize[1];
                int viewHeight = headerSize[0] - 15;
                // An up arrow appears when the page is scrolled down: frame 6 while up is held,
                // frame 5 otherwise. A negative offset is reset to 0.
                if (selectedIndex > 0) {
                    if (keyHeld(GameCanvas.UP_PRESSED)) {
                        sprites.drawFrame(g, 6, originX + (panelWidth - sprites.frameWidth(5)) / 2, textTop - 8);
                    } else {
                        sprites.drawFrame(g, 5, originX + (panelWidth - sprites.frameWidth(5)) / 2, textTop - 8);
                    }
                } else {
                    selectedIndex = 0;
                }

                // A down arrow shows while lines remain below the view. Past the end, the offset
                // is clamped to pageLines minus the visible line count.
                if (selectedIndex < menuFont.pageLines - viewHeight / menuFont.lineHeight) {
                    if (keyHeld(GameCanvas.DOWN_PRESSED)) {
                        sprites.drawFrame(g, 8, originX + (panelWidth - sprites.frameWidth(6)) / 2, textTop + headerSize[0] - sprites.frameHeight(6) * 2);
                    } else {
                        sprites.drawFrame(g, 7, originX + (panelWidth - sprites.frameWidth(6)) / 2, textTop + headerSize[0] - sprites.frameHeight(6) * 2);
                    }
                } else {
                    selectedIndex = (byte) (menuFont.pageLines - viewHeight / menuFont.lineHeight);
                }

                // Scrolling moves the text up one line height per line of offset, and
                // drawTextPaged also receives the offset and the visible line count.
                int scrolledTop = textTop - selectedIndex * menuFont.lineHeight;
                if (screenState == 41) {
                    // Page 41 rebuilds its text each frame from labels[25], a newline and
                    // labels[26], with the paging reset.
                    menuFont.resetPages();
                    textBuffer.setLength(0);
                    textBuffer.append(labels[25]).append("\n").append(labels[26]);
                }

                if (screenState == 29) {
                    menuFont.drawTextPaged(g, helpText, textX + 1, scrolledTop + 2, panelWidth * 4 / 6 - 12, selectedIndex, viewHeight / menuFont.lineHeight);
                } else if (screenState == 41) {
                    menuFont.drawTextPaged(g, textBuffer, textX + 1, scrolledTop + 2, panelWidth * 4 / 6 - 12, selectedIndex, viewHeight / menuFont.lineHeight);
                } else {
                    menuFont.drawTextPaged(g, aboutText, textX + 1, scrolledTop + 2, panelWidth * 4 / 6 - 12, selectedIndex, viewHeight / menuFont.lineHeight);
                }
                break;
            }
            case 31:
            case 33: {
                // Name-entry headers show the player number, the slot number, or a generic prompt
                // after a game, each followed by instruction dialogStrings[25].
                if (playerMode) {
                    textBuffer.setLength(0);
                    textBuffer.append(textStrings[48]);
                    textBuffer.append(separator);
                    textBuffer.append(selectedPlayer + 1);
                    bodyFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + panelHeight / 5, Graphics.HCENTER);
                    textBuffer.setLength(0);
                    textBuffer.append(dialogStrings[25]);
                    menuFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + panelHeight / 5 + smallFont.lineHeight + 6, Graphics.HCENTER);
                } else if (nameSlotMode) {
                    textBuffer.setLength(0);
                    textBuffer.append(textStrings[49]);
                    textBuffer.append(separator);
                    textBuffer.append(selectedSlot + 1);
                    bodyFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + panelHeight / 5, Graphics.HCENTER);
                    textBuffer.setLength(0);
                    textBuffer.append(dialogStrings[25]);
                    menuFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + panelHeight / 5 + smallFont.lineHeight + 6, Graphics.HCENTER);
                } else {
                    textBuffer.setLength(0);
                    textBuffer.append(dialogStrings[26]);
                    bodyFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + panelHeight / 5, Graphics.HCENTER);
                    textBuffer.setLength(0);
                    textBuffer.append(dialogStrings[25]);
                    menuFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + panelHeight / 5 + smallFont.lineHeight + 6, Graphics.HCENTER);
                }

                sprites.drawFrame(g, 1, originX + panelWidth / 2 - sprites.frameWidth(0) / 2, originY + panelHeight / 2 - cursorOffset);
                int boxWidth = bodyFont.getCharWidth('W') + 4;
                int boxHeight = bodyFont.lineHeight + lineSpacing;
                // The last byte of the buffer is the terminator and gets no box. The boxes are
                // centred by starting boxCount / 2 widths left of centre; for example, 6 boxes 10
                // pixels wide start 30 pixels left.
                byte boxCount = (byte) (inputBuffer.length - 1);

                for (int box = 0; box < boxCount; ++box) {
                    g.setColor(1064265);
                    g.drawRect(originX + panelWidth / 2 - boxWidth * (boxCount / 2) + box * boxWidth, originY + panelHeight / 2, boxWidth, boxHeight);
                    // Within 550 ms of a key, the cursor stays on the character being cycled;
                    // after that it moves to the next box, clamped to the box range.
                    if (lastKeyTime < nowTime - 550L) {
                        cursorPos = (byte) (charIndex + 1);
                    } else {
                        cursorPos = charIndex;
                    }

                    if (cursorPos < 0) {
                        cursorPos = 0;
                    } else if (cursorPos > boxCount) {
                        cursorPos = boxCount;
                    }

                    if (box == cursorPos) {
                        g.setColor(4902633);
                        g.fillRect(originX + 1 + panelWidth / 2 - boxWidth * (boxCount / 2) + box * boxWidth, originY - 1 + panelHeight / 2 + 2, boxWidth - 1, boxHeight - 1);
                    }

                    // When masking is on, boxes other than the cursor box show * for typed
                    // characters and nothing for empty ones.
                    if (maskChars && box != cursorPos) {
                        textBuffer.setLength(0);
                        if (inputBuffer[box] != '\0') {
                            textBuffer.append('*');
                        }
                    } else {
                        textBuffer.setLength(0);
                        textBuffer.append((char) inputBuffer[box]);
                    }

                    menuFont.drawString(g, textBuffer, originX + panelWidth / 2 - boxWidth * (boxCount / 2) + box * boxWidth + boxWidth / 2 + 1, originY + panelHeight / 2 + textPadding[3], Graphics.HCENTER);
                }

                if (showWarning) {
                    textBuffer.setLength(0);
                    textBuffer.append(dialogStrings[27]);
                    drawMessageBox(g);
                }
                break;
            }
            case 32:
                // After passing level 4, a completion text is shown. Otherwise the score appears
                // with pass text naming the next level or retry text naming the same level.
                if (showingResult && selectedLevel == 4) {
                    textBuffer.setLength(0);
                    textBuffer.append(dialogStrings[28]);
                    drawPanel(g, textY[0], 0);
                    menuFont.drawTextWrapped(g, dialogStrings[29], originX + panelWidth / 2, originY + panelHeight / 2 - menuFont.lineHeight, originX + panelWidth / 2 + sprites.frameWidth(16) / 2 - 25, 0, true, true);
                } else {
                    textBuffer.setLength(0);
                    textBuffer.append(textStrings[43]);
                    drawPanel(g, textY[0], panelSize[0]);
                    textBuffer.setLength(0);
                    textBuffer.append(dialogStrings[20]);
                    menuFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + textY[0] + sprites.frameHeight(0) * 2, Graphics.HCENTER);
                    textBuffer.setLength(0);
                    textBuffer.append(levelScore);
                    textBuffer.append(unitSuffix);
                    menuFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + textY[0] + sprites.frameHeight(0) * 2 + 3 + menuFont.lineHeight, Graphics.HCENTER);
                    if (showingResult) {
                        textBuffer.setLength(0);
                        textBuffer.append(dialogStrings[21]);
                        bodyFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + panelHeight / 2 - bodyFont.lineHeight / 2, Graphics.HCENTER);
                        textBuffer.setLength(0);
                        textBuffer.append(dialogStrings[23]);
                        menuFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + panelHeight / 2 + 6, Graphics.HCENTER);
                        textBuffer.setLength(0);
                        textBuffer.append(textStrings[30 + selectedLevel + 1]);
                        bodyFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + panelHeight / 2 + 6 + menuFont.lineHeight + 3, Graphics.HCENTER);
                    } else {
                        textBuffer.setLength(0);
                        textBuffer.append(dialogStrings[22]);
                        bodyFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + panelHeight / 2 - smallFont.lineHeight / 2, Graphics.HCENTER);
                        textBuffer.setLength(0);
                        textBuffer.append(dialogStrings[24]);
                        menuFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + panelHeight / 2 + 6, Graphics.HCENTER);
                        textBuffer.setLength(0);
                        textBuffer.append(textStrings[30 + selectedLevel]);
                        bodyFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + panelHeight / 2 + 6 + menuFont.lineHeight + 3, Graphics.HCENTER);
                    }

                    textBuffer.setLength(0);
                    textBuffer.append(dialogStrings[12]);
                    menuFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + panelHeight / 2 + 6 + menuFont.lineHeight + bodyFont.lineHeight + 6, Graphics.HCENTER);
                }
                break;
            case 34:
                textBuffer.setLength(0);
                textBuffer.append(textStrings[44]);
                drawPanel(g, textY[0], panelSize[0]);
                textBuffer.setLength(0);
                textBuffer.append(textStrings[30 + selectedLevel]);
                bodyFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + panelHeight / 3, Graphics.HCENTER);
                textBuffer.setLength(0);
                textBuffer.append(dialogStrings[12]);
                menuFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + panelHeight / 3 + smallFont.lineHeight + 3, Graphics.HCENTER);
                // The threshold line appears outside profile play, or when the profile has not yet
                // passed this level.
                if (!playerMode || playerMode && playerData[selectedPlayer][6] <= selectedLevel) {
                    textBuffer.setLength(0);
                    textBuffer.append(dialogStrings[18]);
                    textBuffer.append(separator);
                    textBuffer.append(scoreLevels[selectedLevel]);
                    textBuffer.append(unitSuffix);
                    textBuffer.append(separator);
                    textBuffer.append(dialogStrings[19]);
                    menuFont.drawTextWrapped(g, textBuffer, originX + panelWidth / 2, originY + panelHeight / 3 + smallFont.lineHeight + menuFont.lineHeight * 3 + 6, 100, 0, true, true);
                }
                break;
            case 35:
                textBuffer.setLength(0);
                textBuffer.append(textStrings[43]);
                drawPanel(g, textY[0], panelSize[0]);
                // Result screen with time, score and rank. Online mode uses onlineTime; local mode
                // uses localTime and shows the rank only in score mode.
                if (onlineMode) {
                    seconds = onlineTime / 1000;
                    tenths = onlineTime % 1000 / 100;
                    minutes = seconds / 60;
                    seconds -= minutes * 60;
                    if (playerMode) {
                        textBuffer.setLength(0);

                        for (int i = 0; i < 6; ++i) {
                            if (playerData[selectedPlayer][i] != ' ' && playerData[selectedPlayer][i] != '\0' && playerData[selectedPlayer][i] != '\r') {
                                textBuffer.append((char) playerData[selectedPlayer][i]);
                            }
                        }

                        menuFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + panelHeight / 3, Graphics.HCENTER);
                    }

                    textBuffer.setLength(0);
                    textBuffer.append(dialogStrings[13]);
                    menuFont.drawString(g, textBuffer, originX + (panelWidth - panelSize[0]) / 2 - 5, originY + panelHeight / 2, 0);
                    textBuffer.setLength(0);
                    textBuffer.append(minutes);
                    textBuffer.append(timeSeparator);
                    if (seconds < 10) {
                        textBuffer.append(zeroPad);
                    }

                    textBuffer.append(seconds);
                    textBuffer.append(decimalPoint);
                    textBuffer.append(tenths);
                    menuFont.drawString(g, textBuffer, originX + panelWidth / 2 + 10, originY + panelHeight / 2, 0);
                    textBuffer.setLength(0);
                    textBuffer.append(dialogStrings[14]);
                    menuFont.drawString(g, textBuffer, originX + (panelWidth - panelSize[0]) / 2 - 5, originY + panelHeight / 2 + menuFont.lineHeight * 2, 0);
                    textBuffer.setLength(0);
                    textBuffer.append(levelScore);
                    textBuffer.append(unitSuffix);
                    menuFont.drawString(g, textBuffer, originX + panelWidth / 2 + 10, originY + panelHeight / 2 + menuFont.lineHeight * 2, 0);
                    textBuffer.setLength(0);
                    textBuffer.append(dialogStrings[15]);
                    menuFont.drawString(g, textBuffer, originX + (panelWidth - panelSize[0]) / 2 - 5, originY + panelHeight / 2 + menuFont.lineHeight * 4, 0);
                    textBuffer.setLength(0);
                    textBuffer.append(onlineRank);
                    menuFont.drawString(g, textBuffer, originX + panelWidth / 2 + 10, originY + panelHeight / 2 + menuFont.lineHeight * 4, 0);
                } else {
                    seconds = localTime / 1000;
                    tenths = localTime % 1000 / 100;
                    minutes = seconds / 60;
                    seconds -= minutes * 60;
                    if (playerMode) {
                        textBuffer.setLength(0);

                        for (int i = 0; i < 6; ++i) {
                            if (playerData[selectedPlayer][i] != ' ' && playerData[selectedPlayer][i] != '\0' && playerData[selectedPlayer][i] != '\r') {
                                textBuffer.append((char) playerData[selectedPlayer][i]);
                            }
                        }

                        menuFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + panelHeight / 3, Graphics.HCENTER);
                    }

                    textBuffer.setLength(0);
                    textBuffer.append(dialogStrings[13]);
                    menuFont.drawString(g, textBuffer, originX + (panelWidth - panelSize[0]) / 2 - 5, originY + panelHeight / 2, 0);
                    textBuffer.setLength(0);
                    textBuffer.append(minutes);
                    textBuffer.append(timeSeparator);
                    if (seconds < 10) {
                        textBuffer.append(zeroPad);
                    }
                    textBuffer.append(seconds);
                    textBuffer.append(decimalPoint);
                    textBuffer.append(tenths);
                    menuFont.drawString(g, textBuffer, originX + panelWidth / 2 + 10, originY + panelHeight / 2, 0);
                    textBuffer.setLength(0);
                    textBuffer.append(dialogStrings[14]);
                    menuFont.drawString(g, textBuffer, originX + (panelWidth - panelSize[0]) / 2 - 5, originY + panelHeight / 2 + menuFont.lineHeight * 2, 0);
                    textBuffer.setLength(0);
                    textBuffer.append(levelScore);
                    textBuffer.append(unitSuffix);
                    menuFont.drawString(g, textBuffer, originX + panelWidth / 2 + 10, originY + panelHeight / 2 + menuFont.lineHeight * 2, 0);
                    if (scoreMode) {
                        textBuffer.setLength(0);
                        textBuffer.append(dialogStrings[15]);
                        menuFont.drawString(g, textBuffer, originX + (panelWidth - panelSize[0]) / 2 - 5, originY + panelHeight / 2 + menuFont.lineHeight * 4, 0);
                        textBuffer.setLength(0);
                        textBuffer.append(onlineRank);
                        menuFont.drawString(g, textBuffer, originX + panelWidth / 2 + 10, originY + panelHeight / 2 + menuFont.lineHeight * 4, 0);
                    }
                }
                break;
            case 36:
                // The operator image covers the panel.
                g.drawImage(operatorImage, originX, originY, 0);
                break;
            case 40: {
                textBuffer.setLength(0);
                if (showGlobal) {
                    textBuffer.append(labels[20]);
                } else {
                    textBuffer.append(labels[21]);
                }
                drawPanel(g, textY[1], panelSize[1]);
                // Until syncLeaderboard assigns scoreValues, a waiting line from labels[19] is
                // shown instead of the table.
                if (scoreValues == null) {
                    textBuffer.setLength(0);
                    textBuffer.append(labels[19]);
                    smallFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + 50, Graphics.HCENTER);
                    break;
                }
                int tableX = panelWidth / 2 - panelSize[1] / 2 + listOffset + 25;
                int tableTop = originY + textY[1] + 3 + sprites.frameHeight(13);
                textBuffer.setLength(0);
                textBuffer.append(retailerName);
                smallFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + tableTop - 2, Graphics.HCENTER);
                int rowTop = tableTop + (smallFont.lineHeight + 4);
                int rowCount = scoreValues.length;
                // For a player outside the fetched list, two rows are added: a blank gap and their
                // own entry read from LobbyClient. Example: 5 fetched rows give rowCount 7; row 5
                // is skipped as the gap and row 6 is drawn.
                if (newPlayer) {
                    rowCount += 2;
                }

                for (int row = 0; row < rowCount; ++row) {
                    if (row != rowCount - 2 || !newPlayer) {
                        try {
                            // Rows whose playerTimes entry is zero or above 5 are skipped. An
                            // index past the end of playerTimes throws and is caught, and in that
                            // case only the last row is drawn.
                            if (playerTimes[row] == 0L || playerTimes[row] > 5L) {
                                continue;
                            }
                        } catch (Exception e) {
                            if (row != rowCount - 1) {
                                continue;
                            }
                        }

                        for (int column = 0; column < 3; ++column) {
                            // Bold marks the player's own row: the appended last row, or the row
                            // matched at playerIndex.
                            if (row == rowCount - 1 && newPlayer || row == playerIndex && !newPlayer) {
                                scoreFont.setBold(scoreFont.modeOn);
                            } else {
                                scoreFont.setBold(scoreFont.modeOff);
                            }

                            if (column == 0) {
                                textBuffer.setLength(0);
                                if (newPlayer && row == rowCount - 1) {
                                    try {
                                        textBuffer.append(new String(LobbyClient.gamerTags[0]));
                                    } catch (Exception e) {
                                    }
                                } else {
                                    textBuffer.append(new String(playerNames[row]));
                                }
                                scoreFont.drawString(g, textBuffer, originX + tableX, rowTop + 15 + 10 * row, 0);
                                scoreFont.setBold(scoreFont.modeOn);
                                scoreFont.drawString(g, headerLabels[1], originX + tableX, rowTop, 0);
                                scoreFont.setBold(scoreFont.modeOff);
                            } else if (column == 2) {
                                textBuffer.setLength(0);
                                if (newPlayer && row == rowCount - 1) {
                                    try {
                                        textBuffer.append(LobbyClient.scores[0]);
                                    } catch (Exception e) {
                                    }
                                } else {
                                    textBuffer.append(playerTimes[row]);
                                }
                                // Column 2 (playerTimes) is drawn 25 pixels left of the name
                                // column and has no header.
                                scoreFont.drawString(g, textBuffer, originX + tableX - 25, rowTop + 15 + 10 * row, 0);
                            } else {
                                textBuffer.setLength(0);
                                if (newPlayer && row == rowCount - 1) {
                                    try {
                                        textBuffer.append(LobbyClient.ranks[0]);
                                    } catch (Exception e) {
                                    }
                                } else {
                                    textBuffer.append(scoreValues[row]);
                                }
                                scoreFont.drawString(g, textBuffer, originX + tableX + 42 * column + 9, rowTop + 15 + 10 * row, 0);
                                scoreFont.setBold(scoreFont.modeOn);
                                scoreFont.drawString(g, headerLabels[1 + column], originX + tableX + 42 * column + 9, rowTop, 0);
                                scoreFont.setBold(scoreFont.modeOff);
                            }

                            if (row == playerIndex) {
                                scoreFont.setBold(scoreFont.modeOn);
                            } else {
                                scoreFont.setBold(scoreFont.modeOff);
                            }
                        }
                    }
                }
                break;
            }
            // Registration form: the title depends on forgotPassword, and three labelled rows of
            // boxes follow. The name row has nameBuf.length - 1 boxes and both password rows have
            // password.length - 1.
            case 42: {
                textBuffer.setLength(0);
                if (forgotPassword) {
                    textBuffer.append(labels[28]);
                } else {
                    textBuffer.append(labels[8]);
                }
                drawPanel(g, textY[0], 0);
                textBuffer.setLength(0);
                textBuffer.append(labels[4]);
                bodyFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + fieldY[0], Graphics.HCENTER);
                textBuffer.setLength(0);
                textBuffer.append(labels[9]);
                bodyFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + fieldY[1], Graphics.HCENTER);
                textBuffer.setLength(0);
                textBuffer.append(labels[10]);
                bodyFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + fieldY[2], Graphics.HCENTER);
                int boxWidth = bodyFont.getCharWidth('W') + 4;
                int boxHeight = bodyFont.lineHeight + lineSpacing;

                for (int field = 0; field < 3; ++field) {
                    byte boxCount;
                    if (field == 0) {
                        boxCount = (byte) (nameBuf.length - 1);
                    } else {
                        boxCount = (byte) (password.length - 1);
                    }

                    for (int box = 0; box < boxCount; ++box) {
                        g.setColor(1064265);
                        g.drawRect(originX + panelWidth / 2 - boxWidth * (boxCount / 2) + box * boxWidth, originY + fieldY[field] + (bodyFont.lineHeight + rowSpacing), boxWidth, boxHeight);
                        if (lastKeyTime < nowTime - 550L) {
                            cursorPos = (byte) (charIndex + 1);
                        } else {
                            cursorPos = charIndex;
                        }

                        if (cursorPos < 0) {
                            cursorPos = 0;
                        } else if (cursorPos > boxCount) {
                            cursorPos = boxCount;
                        }

                        // Only the active field shows the cursor.
                        if (box == cursorPos && field == selectedIndex) {
                            g.setColor(4902633);
                            g.fillRect(originX + 1 + panelWidth / 2 - boxWidth * (boxCount / 2) + box * boxWidth, originY + fieldY[field] + (bodyFont.lineHeight + rowSpacing) + 1, boxWidth - 1, boxHeight - 1);
                        }

                        textBuffer.setLength(0);
                        if (field == 0) {
                            textBuffer.append((char) nameBuf[box]);
                        } else if (field == 1) {
                            textBuffer.append((char) passwordBuf[box]);
                        } else {
                            textBuffer.append((char) confirmBuf[box]);
                        }

                        menuFont.drawString(g, textBuffer, originX + panelWidth / 2 - boxWidth * (boxCount / 2) + box * boxWidth + boxWidth / 2 + 1, originY + fieldY[field] + (bodyFont.lineHeight + rowSpacing) + textPadding[3], Graphics.HCENTER);
                    }
                }

                // Warning text is labels[5] on the name field; on the other fields it is labels[6]
                // or labels[7], chosen by mismatchState.
                if (showWarning) {
                    textBuffer.setLength(0);
                    if (selectedIndex == 0) {
                        textBuffer.append(labels[5]);
                    } else if (mismatchState == 0) {
                        textBuffer.append(labels[6]);
                    } else {
                        textBuffer.append(labels[7]);
                    }
                    drawMessageBox(g);
                }
                break;
            }
            case 48:
                textBuffer.setLength(0);
                textBuffer.append(labels[23]);
                drawPanel(g, textY[0], 0);
                textBuffer.setLength(0);
                textBuffer.append(labels[3]);
                bodyFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + fieldY[0], Graphics.HCENTER);
                textBuffer.setLength(0);
                // Account details show the stored name and password as plain text from their
                // buffers.
                textBuffer.append(new String(nameBuf));
                bodyFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + fieldY[0] + bodyFont.lineHeight + 3, Graphics.HCENTER);
                textBuffer.setLength(0);
                textBuffer.append(labels[9]);
                bodyFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + fieldY[1], Graphics.HCENTER);
                textBuffer.setLength(0);
                textBuffer.append(new String(password));
                bodyFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + fieldY[1] + bodyFont.lineHeight + 3, Graphics.HCENTER);
                break;
            case 49:
                if (requestFailed) {
                    textBuffer.setLength(0);
                    textBuffer.append(labels[11]);
                    drawPanel(g, textY[0], 0);
                    textBuffer.setLength(0);
                    // messageIndex is already a labelsAlt index here; it was mapped when the
                    // report failed.
                    textBuffer.append(labelsAlt[messageIndex]);
                    bodyFont.drawTextWrapped(g, textBuffer, originX + panelWidth / 2, originY + 50, panelWidth - 25, 0, true, true);
                } else if (requestDone) {
                    textBuffer.setLength(0);
                    textBuffer.append(labels[16]);
                    drawPanel(g, textY[0], 0);
                    textBuffer.setLength(0);
                    textBuffer.append(labels[17]);
                    bodyFont.drawTextWrapped(g, textBuffer, originX + panelWidth / 2, originY + 50, panelWidth - 25, 0, true, true);
                } else {
                    textBuffer.setLength(0);
                    textBuffer.append(labels[16]);
                    drawPanel(g, textY[0], 0);
                    textBuffer.setLength(0);
                    textBuffer.append(textStrings[51]);
                    bodyFont.drawTextWrapped(g, textBuffer, originX + panelWidth / 2, originY + 50, panelWidth - 25, 0, true, true);
                }
                break;
            default:
                break;
        }

        // The left softkey shows softkeyLabels[0] except on the listed pages, where only state 16
        // (by request outcome) and the name editors draw a caption. The right softkey shows [1] on
        // the main menu and sound question, and [2] elsewhere except states 31, 32, 35, 16 and 36.
        if (screenState != 3) {
            BitmapFont font = menuFont;
            if (screenState == 33 || screenState == 31 || screenState == 29 || screenState == 30 || screenState == 28 || screenState == 49 || screenState == 16 || screenState == 48 || screenState == 41 || screenState == 40 || screenState == 36 || screenState == 24) {
                if (screenState == 16 && requestDone) {
                    textBuffer.setLength(0);
                    textBuffer.append(softkeyLabels[3]);
                    font.drawString(g, textBuffer, originX + 8, originY + panelHeight - font.lineHeight - bottomMargin, 0);
                } else if (screenState == 16 && requestFailed) {
                    textBuffer.setLength(0);
                    textBuffer.append(softkeyLabels[2]);
                    font.drawString(g, textBuffer, originX + panelWidth - font.getWidth(textBuffer) - 8, originY + panelHeight - font.lineHeight - bottomMargin, 0);
                } else if (screenState == 31 || screenState == 33) {
                    textBuffer.setLength(0);
                    textBuffer.append(softkeyLabels[3]);
                    font.drawString(g, textBuffer, originX + 5, originY + panelHeight - font.lineHeight - bottomMargin, 0);
                }
            } else {
                textBuffer.setLength(0);
                textBuffer.append(softkeyLabels[0]);
                font.drawString(g, textBuffer, originX + 5, originY + panelHeight - font.lineHeight - bottomMargin, 0);
            }

            if (screenState != 0 && screenState != 25 && screenState != 3) {
                if (screenState != 31 && screenState != 32 && screenState != 35 && screenState != 16 && screenState != 36) {
                    textBuffer.setLength(0);
                    textBuffer.append(softkeyLabels[2]);
                    font.drawString(g, textBuffer, originX + panelWidth - font.getWidth(textBuffer) - 5, originY + panelHeight - font.lineHeight - bottomMargin, 0);
                }
            } else {
                textBuffer.setLength(0);
                textBuffer.append(softkeyLabels[1]);
                font.drawString(g, textBuffer, originX + panelWidth - font.getWidth(textBuffer) - 5, originY + panelHeight - font.lineHeight - bottomMargin, 0);
            }
        }

    }

    /**
     * Draws header frame 13 centred at y, with textBuffer centred inside it.
     */
    private void drawHeader(Graphics g, int y) {
        sprites.drawFrame(g, 13, originX + panelWidth / 2 - sprites.frameWidth(13) / 2, originY + y);
        smallFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + y + textPadding[2], Graphics.HCENTER);
    }

    /**
     * Draws a bordered white panel from below the header to a text line above the bottom, then the
     * header frame with textBuffer (skipped in dialog 27), then decoration frames 4, 17, 19 and
     * 20.
     */
    private void drawPanel(Graphics g, int y, int width) {
        int f17w = sprites.frameWidth(17);
        g.setColor(1854293);
        g.fillRect(originX + panelWidth / 2 - f17w / 2, originY + y + sprites.frameHeight(13), f17w, panelHeight - y - sprites.frameHeight(13) - smallFont.lineHeight - 9);
        g.setColor(16777215);
        g.fillRect(originX + panelWidth / 2 - f17w / 2 + 2, originY + y + sprites.frameHeight(13) + 1, f17w - 4, panelHeight - y - sprites.frameHeight(13) - smallFont.lineHeight - 12);

        if (screenState != 27) {
            sprites.drawFrame(g, 13, originX + panelWidth / 2 - sprites.frameWidth(13) / 2, originY + y - 6);
            smallFont.drawString(g, textBuffer, originX + panelWidth / 2, originY + y + textPadding[2] - 6, Graphics.HCENTER);
        }

        sprites.drawFrame(g, 4, originX + panelWidth / 2 - f17w / 2, originY + y + panelHeight - y - sprites.frameHeight(13) / 2 - smallFont.lineHeight - 2);
        sprites.drawFrame(g, 17, originX + panelWidth / 2 - f17w / 2, originY + y + sprites.frameHeight(13) - 2);
        sprites.drawFrame(g, 19, originX + iconBox[0], originY + iconBox[1]);
        sprites.drawFrame(g, 20, originX + iconBox[2], originY + iconBox[3]);
    }

    /**
     * Draws the text twice. The first wrapped draw, with its first flag false, leaves the line
     * count in pageLines, which sizes a box of lineHeight * lines + 10 raised 5 pixels per line;
     * the text is then drawn inside it. Example: 3 lines raise the box by 15 and start the text
     * one line height above centre.
     */
    private void drawMessageBox(Graphics g) {
        int lines;
        menuFont.resetPages();
        menuFont.drawTextWrapped(g, textBuffer, originX + panelWidth / 2, originY + panelHeight / 2 - textPadding[0], panelWidth - panelWidth / 6 - 3, 0, false, true);
        lines = menuFont.pageLines;
        menuFont.resetPages();
        g.setColor(24, 32, 64);
        g.drawRect(originX + panelWidth / 12, originY + panelHeight / 2 - textPadding[0] - 5 * lines, panelWidth - panelWidth / 6, menuFont.lineHeight * lines + 10);
        g.drawRect(originX + panelWidth / 12, originY + panelHeight / 2 - textPadding[0] - 5 * lines, panelWidth - panelWidth / 6 - 1, menuFont.lineHeight * lines + 9);
        g.setColor(16777215);
        g.fillRect(originX + panelWidth / 12 + 1, originY + panelHeight / 2 - textPadding[0] - 5 * lines + 1, panelWidth - panelWidth / 6 - 2, menuFont.lineHeight * lines + 8);
        menuFont.drawTextWrapped(g, textBuffer, originX + panelWidth / 2, originY + panelHeight / 2 - textPadding[0] - (lines - 1) * (menuFont.lineHeight / 2) + messageOffset, panelWidth - panelWidth / 6 - 3, 0, true, true);
    }

    /**
     * Draws logo frame 21 plus languageIndex, centred at logoY.
     */
    private void drawTitle(Graphics g) {
        sprites.drawFrame(g, 21 + languageIndex, originX + panelWidth / 2 - sprites.frameWidth(21 + languageIndex) / 2, originY + logoY);
    }

    /**
     * Mutes sound and hands control to the game loop. Callers set the mode flags first.
     */
    private static void enterGame() {
        soundManager.setMuted(true);
        gameLoop.showGame(false, 0);
    }

    /**
     * Draws the menu rows for screen menu, evenly spaced from menuLayout[menu][0] to [1], with
     * frame 1 at selectedIndex and the caption chosen by screen. Example: top 67 and bottom 169
     * with 5 items give a step of 102 / 4 = 25.
     */
    private void drawMenuItems(Graphics g, int menu) {
        try {
            int top = menuLayout[menu][0];
            int step = (menuLayout[menu][1] - menuLayout[menu][0]) / (menuLayout[menu][2] - 1);
            for (int item = 0; item < menuLayout[menu][2]; item++) {
                BitmapFont font = menuFont;
                try {
                    // In level choice, levels above the profile's unlocked level use disabledFont.
                    if (playerMode && item > playerData[selectedPlayer][6] && screenState == 5) {
                        font = disabledFont;
                    }
                } catch (Exception e) {
                }
                if (selectedLevel == 0 && (screenState == 7 && item == 2 || screenState == 8 && item == 1 || screenState == 10 && item == 0
                        || screenState == 9 && item == 2)) {
                    font = disabledFont;
                }
                if (selectedIndex == item) {
                    sprites.drawFrame(g, 1, originX + panelWidth / 2 - sprites.frameWidth(0) / 2, originY + top + step * item);
                } else {
                    sprites.drawFrame(g, 0, originX + panelWidth / 2 - sprites.frameWidth(0) / 2, originY + top + step * item);
                }
                // Options captions: the back item takes the string one index later and no value
                // suffix, and the other items get their menuLabels value appended.
                if (screenState == 4) {
                    textBuffer.setLength(0);
                    if (item == backItem) {
                        textBuffer.append(textStrings[menuLayout[menu][3] + item + 1]);
                    } else {
                        textBuffer.append(textStrings[menuLayout[menu][3] + item]);
                    }
                    if (item != backItem) {
                        textBuffer.append(menuLabels[item]);
                    }
                    font.drawString(g, textBuffer, originX + panelWidth / 2, originY + top + step * item + textPadding[0], Graphics.HCENTER);
                } else if (screenState == 3) {
                    textBuffer.setLength(0);
                    textBuffer.append(languageNames[item]);
                    font.drawString(g, textBuffer, originX + panelWidth / 2, originY + top + step * item + textPadding[0], Graphics.HCENTER);
                } else if (screenState != 2 && screenState != 13) {
                    if (screenState == 11) {
                        if (item < slotCount) {
                            textBuffer.setLength(0);
                            textBuffer.append(textStrings[49]);
                            textBuffer.append(item + 1);
                            textBuffer.append(timeSeparator);
                            textBuffer.append(separator);
                            if (slotNames[item] == null) {
                                textBuffer.append(textStrings[50]);
                            } else {
                                textBuffer.append(slotNames[item]);
                            }
                        } else {
                            textBuffer.setLength(0);
                            textBuffer.append(softkeyLabels[4]);
                        }
                        font.drawString(g, textBuffer, originX + panelWidth / 2, originY + top + step * item + textPadding[0], Graphics.HCENTER);
                    } else if (screenState != 14 && screenState != 15 && screenState != 18) {
                        if (screenState == 19) {
                            textBuffer.setLength(0);
                            if (item == 0) {
                                textBuffer.append(new String(nameBuf));
                            } else {
                                textBuffer.append(labels[30]);
                            }
                            font.drawString(g, textBuffer, originX + panelWidth / 2, originY + top + step * item + textPadding[0], Graphics.HCENTER);
                        } else if (menuLayout[0][2] == 6 && screenState == 0) {
                            if (item == 3) {
                                textBuffer.setLength(0);
                                textBuffer.append(operatorMenus[languageIndex]);
                                font.drawString(g, textBuffer, originX + panelWidth / 2, originY + top + step * item + textPadding[0], Graphics.HCENTER);
                            } else if (item == 2 && propsComplete && winEnabled) {
                                font.drawString(g, labels[24], originX + panelWidth / 2, originY + top + step * item + textPadding[0], Graphics.HCENTER);
                            } else if (item <= 2) {
                                font.drawString(g, textStrings[menuLayout[menu][3] + item], originX + panelWidth / 2, originY + top + step * item + textPadding[0], Graphics.HCENTER);
                            } else {
                                font.drawString(g, textStrings[menuLayout[menu][3] + item - 1], originX + panelWidth / 2, originY + top + step * item + textPadding[0], Graphics.HCENTER);
                            }
                        } else if (item == 2 && propsComplete && screenState == 0 && winEnabled) {
                            font.drawString(g, labels[24], originX + panelWidth / 2, originY + top + step * item + textPadding[0], Graphics.HCENTER);
                        } else {
                            font.drawString(g, textStrings[menuLayout[menu][3] + item], originX + panelWidth / 2, originY + top + step * item + textPadding[0], Graphics.HCENTER);
                        }
                    } else {
                        font.drawString(g, labels[menuLayout[menu][3] + item], originX + panelWidth / 2, originY + top + step * item + textPadding[0], Graphics.HCENTER);
                    }
                } else {
                    // Player choice and reset lists show textStrings[48], the number,
                    // timeSeparator and the name for each profile, the empty marker
                    // textStrings[50] for -1 profiles, and textStrings[37] for the extra item.
                    if (item < playerCount) {
                        textBuffer.setLength(0);
                        textBuffer.append(textStrings[48]);
                        textBuffer.append(separator);
                        textBuffer.append(item + 1);
                        textBuffer.append(separator);
                        textBuffer.append(timeSeparator);
                        textBuffer.append(separator);
                        if (playerData[item][0] == -1) {
                            textBuffer.append(textStrings[50]);
                        } else {
                            for (int i = 0; i < 6; i++) {
                                textBuffer.append((char) playerData[item][i]);
                            }
                        }
                    } else {
                        textBuffer.setLength(0);
                        textBuffer.append(textStrings[37]);
                    }
                    font.drawString(g, textBuffer, originX + panelWidth / 2, originY + top + step * item + textPadding[0], Graphics.HCENTER);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Picks the dialog text block: 9 for pendingAction -2, -62 and 18; 12 for -63; otherwise
     * (screenState - 25) * 3, which is 0, 3 or 6 for states 25, 26 and 27. messages[frame] is the
     * question and the next two entries are the button labels; blocks 9 and 12 sit in a panel with
     * a narrower wrap.
     */
    private void drawDialog(Graphics g) {
        int frame;
        if (pendingAction == -2) {
            frame = 9;
        } else if (pendingAction != -62 && pendingAction != 18) {
            if (pendingAction == -63) {
                frame = 12;
            } else {
                frame = (screenState - 25) * 3;
            }
        } else {
            frame = 9;
        }

        if (frame != 9 && frame != 12) {
            bodyFont.drawTextWrapped(g, messages[frame], originX + panelWidth / 2, originY + panelHeight / 2 - 10 - sprites.frameHeight(0) + textPadding[0], panelWidth - 15, 0, true, true);
        } else {
            drawPanel(g, textY[0], 0);
            bodyFont.drawTextWrapped(g, messages[frame], originX + panelWidth / 2, originY + panelHeight / 2 - 10 - sprites.frameHeight(0) + textPadding[0] - menuFont.lineHeight * 4, panelWidth * 4 / 6 - 12, 0, true, true);
        }

        int y = originY + panelHeight / 2 + 5;
        // The highlighted sprite (11) sits on the left when soundOn is true and on the right
        // otherwise; the labels stay in place.
        if (soundOn) {
            sprites.drawFrame(g, 11, originX + panelWidth / 2 - sprites.frameWidth(11) - 1, y);
            sprites.drawFrame(g, 12, originX + panelWidth / 2 + 1, y);
        } else {
            sprites.drawFrame(g, 12, originX + panelWidth / 2 - sprites.frameWidth(12) - 1, y);
            sprites.drawFrame(g, 11, originX + panelWidth / 2 + 1, y);
        }

        menuFont.drawString(g, messages[frame + 1], originX + panelWidth / 2 - sprites.frameWidth(12) / 2 - 1, y + textPadding[1], Graphics.HCENTER);
        menuFont.drawString(g, messages[frame + 2], originX + panelWidth / 2 + sprites.frameWidth(12) / 2 + 1, y + textPadding[1], Graphics.HCENTER);
    }

    /**
     * Derives rounded integer factors from base divided by panel size and divides the layout
     * tables by them. Example: panel width 176 gives 1760 / 176 = 10 exactly; width 170 gives 10
     * remainder 60, below 85, so also 10; width 160 gives 11.
     */
    private void scaleLayout() {
        int scaleX = this.screenWidthBase / panelWidth;
        int scaleY = this.screenHeightBase / panelHeight;
        // Rounds to nearest: a remainder of at least half the divisor bumps the factor by one.
        if (this.screenWidthBase % panelWidth >= panelWidth / 2) {
            ++scaleX;
        }

        if (this.screenHeightBase % panelHeight >= panelHeight / 2) {
            ++scaleY;
        }

        for (int i = 0; i < this.menuLayout.length; ++i) {
            this.menuLayout[i][0] /= scaleY;
            this.menuLayout[i][1] /= scaleY;
        }

        this.textY[0] /= scaleY;
        this.textY[1] /= scaleY;
        this.panelSize[0] /= scaleX;
        this.panelSize[1] /= scaleX;
        this.headerSize[0] /= scaleY;
        this.headerSize[1] /= scaleY;
        this.layoutScaled = true;
    }

    /**
     * Rebuilds the options suffixes. The sound caption follows the current mode (messages[1] for
     * non-zero, messages[2] for zero), and the volume slot is set to messages[2].
     */
    private void initMenuLabels() {
        this.menuLabels[0] = new StringBuffer();
        this.menuLabels[1] = new StringBuffer();
        this.menuLabels[0].setLength(0);
        this.menuLabels[1].setLength(0);
        if (soundManager.mode != 0) {
            this.menuLabels[0].append(this.messages[1]);
        } else {
            this.menuLabels[0].append(this.messages[2]);
        }

        this.menuLabels[1].append(this.messages[2]);
    }

    /**
     * Sets languageIndex and reloads the headers and softkeys. With forceReload it also reloads
     * every other table and the help and about texts, setting showWaiting after the first of them
     * so handleKeys starts drawing its waiting message. loadDone is set last, which releases the
     * waiting loop in state 3.
     */
    private void loadLanguage(int lang, boolean forceReload) {
        languageIndex = lang;
        headerLabels = loadMessages(messagesPath, 5);
        softkeyLabels = loadMessages(messagesPath, 2);
        if (forceReload) {
            textStrings = loadMessages(messagesPath, 1);
            showWaiting = true;
            labels = loadMessages(messagesPath, 9);
            labelsAlt = loadMessages(messagesPath, 10);
            dialogStrings = loadMessages(messagesPath, 3);
            extraStrings = loadMessages(messagesPath, 7);
            messages = loadMessages(messagesPath, 4);
            TextTable.setMessages(loadMessages(messagesPath, 6));
            helpText = loadText(helpPath, -1);
            aboutText = loadText(aboutPath, -1);
            aboutText.append(versionString);
        }

        System.gc();
        loadDone = true;
    }

    /**
     * Starts sound 0 with argument -1 on the shared soundManager.
     */
    private static void playMusic() {
        soundManager.playSound(0, -1);
    }

    /**
     * Marks all three profiles empty, resets validPlayers and saves.
     */
    private static void clearRecords() {
        for (int i = 0; i < 3; ++i) {
            playerData[i][0] = -1;
        }

        validPlayers = 0;
        persistRecords();
    }

    /**
     * Counts the profiles whose first byte is not -1 into validPlayers.
     */
    private void loadNames() {
        validPlayers = 0;

        for (int i = 0; i < 3; ++i) {
            if (playerData[i][0] != -1) {
                ++validPlayers;
                this.nameParts[i] = null;

                for (int j = 0; j < 6; ++j) {
                    if (!String.valueOf((char) nameSlots[i][j]).equals(separator)) {
                        nameParts[i] += (char) nameSlots[i][j];
                    }
                }
            }
        }

    }

    private void loadNamesExcept() {
        for (int i = 0; i < 3; ++i) {
            if (i != selectedPlayer) {
                this.nameParts[i] = null;

                for (int j = 0; j < 6; ++j) {
                    if (!String.valueOf((char) playerData[i][j]).equals(separator)) {
                        nameParts[i] += (char) playerData[i][j];
                    }
                }
            }
        }

    }

    /**
     * Zeroes stat bytes 6 to 11 of the selected profile (the unlocked level at 6 and the bar
     * values at 7 to 10) and saves.
     */
    private static void clearScores() {
        validPlayers = 0;

        for (int i = 0; i < 6; ++i) {
            playerData[selectedPlayer][6 + i] = 0;
        }
        persistRecords();

    }

    /**
     * Zeroes all twelve bytes of a profile, then sets byte 0 to -1, the empty marker the menus
     * test. Back from state 4 calls persistRecords afterwards.
     */
    private static void resetRecord(int playerIdx) {
        for (int i = 0; i < 12; ++i) {
            playerData[playerIdx][i] = 0;
        }

        playerData[playerIdx][0] = -1;
    }

    /**
     * Marks the screen paused and mutes sound; the next key press in handleKeys resumes.
     */
    public final void pause() {
        isPaused = true;
        soundManager.setMuted(true);
    }

    /**
     * Worker thread: trims the buffers, passes them to LobbyClient and registers. A null result
     * means success; a non-null result is kept for the retry and reported as 5. A
     * LobbyClient.pendingException reports its errorCode, any other exception reports 21, and
     * paint maps these through errorMessageIndex.
     */
    private void submitRegistration() {
        try {
            nameBuf = (new String(nameBuf)).trim().getBytes();
            password = (new String(password)).trim().getBytes();
            LobbyClient.setUserInfo(nameBuf, nameBuf.length, password, password.length, null, 0);
            if (retryRegister) {
                LobbyClient.registerNewUser(registerResult);
            } else {
                registerResult = LobbyClient.registerNewUser(null);
            }

            retryRegister = false;
            if (registerResult == null) {
                requestFailed = false;
                requestDone = true;
            } else {
                requestFailed = true;
                messageIndex = 5;
            }
        } catch (Exception e) {
            requestFailed = true;
            messageIndex = e == LobbyClient.pendingException ? LobbyClient.errorCode : 21;
        }

    }

    /**
     * Worker thread: reports currentScore with a one-byte info field. Success sets requestDone;
     * failure maps LobbyClient.errorCode through errorMessageIndex, or uses 6 for any other
     * exception.
     */
    private void submitScoreReport() {
        try {
            byte[] rankInfo = new byte[]{'l'};
            // nullTermLength gives 1 here because the single byte is not zero.
            int infoLength = nullTermLength(rankInfo);
            LobbyClient.reportScore(currentScore, rankInfo, infoLength, null, 0, null, 0);
            requestFailed = false;
            requestDone = true;
        } catch (Exception e) {
            if (e == LobbyClient.pendingException) {
                requestFailed = true;
                messageIndex = errorMessageIndex[LobbyClient.errorCode];
            } else {
                requestFailed = true;
                messageIndex = 6;
            }
        }
    }

    /**
     * Worker thread: requests the board (type byte 8 for id 0, otherwise 24 with the id), copies
     * names, ranks and scores, then looks for the stored name. If the name is absent, newPlayer
     * stays true, playerIndex stays 6, and a second request for the player's own entry fills the
     * LobbyClient arrays that paint reads for the extra row.
     */
    private void syncLeaderboard(int boardId) {
        try {
            byte[] rankInfo = new byte[]{'l'};
            int infoLength = nullTermLength(rankInfo);
            if (boardId == 0) {
                LobbyClient.getScores(null, 0, rankInfo, infoLength, (byte) 8, 0, 0, 0, 5);
            } else {
                LobbyClient.getScores(null, 0, rankInfo, infoLength, (byte) 24, boardId, 0, 0, 5);
            }

            int count = LobbyClient.gamerTags.length;
            playerNames = new byte[count][];
            long[] values = new long[count];
            playerTimes = new long[count];

            for (int entry = 0; entry < count; ++entry) {
                playerNames[entry] = new byte[LobbyClient.gamerTags[entry].length];

                for (int i = 0; i < LobbyClient.gamerTags[entry].length; ++i) {
                    playerNames[entry][i] = LobbyClient.gamerTags[entry][i];
                }

                values[entry] = LobbyClient.ranks[entry];
                playerTimes[entry] = LobbyClient.scores[entry];
            }
            scoreValues = values;

            newPlayer = true;
            playerIndex = 6;

            for (int entry = 0; entry < count; ++entry) {
                // Both names are trimmed, so the zero padding in nameBuf does not prevent a match.
                if ((new String(nameBuf)).trim().equals((new String(playerNames[entry])).trim())) {
                    playerIndex = (byte) entry;
                    newPlayer = false;
                }
            }

            int nameLength = nullTermLength(nameBuf);
            if (newPlayer) {
                if (boardId == 0) {
                    LobbyClient.getScores(nameBuf, nameLength, rankInfo, infoLength, (byte) 8, 0, 0, 0, 1);
                } else {
                    LobbyClient.getScores(nameBuf, nameLength, rankInfo, infoLength, (byte) 24, boardId, 0, 0, 1);
                }
            }
        } catch (Exception e) {
            if (e == LobbyClient.pendingException) {
                messageIndex = errorMessageIndex[LobbyClient.errorCode];
            } else {
                messageIndex = 6;
            }
        }
    }

    /**
     * Returns the length of a zero-terminated byte string: the index of the first zero, or the
     * array length when there is none, and 0 for null. Example: {'a','b',0,0} gives 2.
     */
    private static int nullTermLength(byte[] buffer) {
        if (buffer == null) {
            return 0;
        } else {
            int i;
            for (i = 0; i < buffer.length; ++i) {
                if (buffer[i] == 0) {
                    return i;
                }
            }
            return buffer.length;
        }
    }

    /**
     * Points the editor at buffer. charIndex becomes the last typed position, so 'abc' gives 2 and
     * an empty buffer gives -1; lastKey -1 makes the next digit start a new character.
     */
    private void setInputBuffer(byte[] buffer) {
        inputBuffer = buffer;
        charIndex = (byte) (nullTermLength(buffer) - 1);
        activeChars = charTable;
        lastKey = -1;
        lastKeyTime = nowTime;
    }

    /**
     * Multi-tap input: pressing the same multi-character key again within 550 ms cycles the
     * character in place; any other press takes a new position. Example: 2 then 2 quickly writes
     * 'a' and then replaces it with 'b', while key 1 always advances.
     */
    private void appendChar(int key) {
        if (key == lastKey && activeChars[key].length != 1 && nowTime - lastKeyTime <= 550L) {
            keyCycle = (keyCycle + 1) % activeChars[key].length;
        } else {
            ++charIndex;
            keyCycle = 0;
        }

        // Keeps the last byte free so the zero written after the character stays in bounds. When
        // the buffer is full, the last character is overwritten.
        if (charIndex >= this.inputBuffer.length - 1) {
            --charIndex;
        }

        this.inputBuffer[charIndex] = activeChars[key][keyCycle];
        lastKeyTime = nowTime;
        lastKey = key;
        this.inputBuffer[charIndex + 1] = 0;
    }

    /**
     * Clears the last typed character and steps back, leaving an empty buffer as it is. lastKey -1
     * ensures the next digit starts a new character.
     */
    private void deleteChar() {
        if (charIndex >= 0) {
            inputBuffer[charIndex] = 0;
            --charIndex;
        }

        lastKey = -1;
        keyCycle = -1;
        lastKeyTime = nowTime;
    }
}
