/*
 * Runs the game's screen flow as a byte state machine. Each frame update first calls
 * applyStateChange, which runs the entry action of a requested state and then makes it current,
 * and then runs the current state's handler; paint draws that state, or a loading overlay while
 * showLoading is set. Startup goes through splash (1), asset loading (2), settings load (3) and
 * logo (7) to the main menu (4). From the menus the flow opens text screens (11), the card grid
 * (12), help (10), the name screens (14, 15), the rank screen (20) and the game (5) with its pause
 * menu (6). The menu stack, softkey row, scroll band and return states live in shared static
 * fields, and settings persist as one SETTINGS record whose field order saveSettings and
 * loadSettings must keep alike.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public final class GameFlow {
    /**
     * While true, paint draws only the black loading overlay in place of the current state's
     * screen; applyModeSettings turns it on before a game.
     */
    public static boolean showLoading;
    /**
     * State whose handler update runs each frame; it changes in applyStateChange, or where a
     * handler assigns it directly to skip an entry action.
     */
    public static byte currentState;
    /**
     * Requested state, acted on by applyStateChange at the start of the next update. A negative
     * value is ignored, and a state with no case there stays pending without being entered.
     */
    public static byte nextState;
    public static BitmapFont fontSmall;
    public static BitmapFont fontLarge;
    public static TextTable textBundle;
    public static Image loadingImage;
    public static Image splashImage;
    public static Image logoImage;
    /**
     * Set once every character of the name is deleted; while set, the name cannot be accepted and
     * popMenu can pick softkey row 0, which shows no softkeys.
     */
    public static boolean nameCleared = false;
    /**
     * Top of the menu stack: openMenu pushes a child onto it and popMenu replaces it with what
     * detach returns. Null when no menu is shown.
     */
    public static MenuItem activeMenu;
    /**
     * Loading progress from 0 to 2; paintLoading draws a stage only when drawnStage lags behind
     * it, so each stage is drawn once.
     */
    public static byte loadStage;
    public static byte drawnStage;
    public static byte gameType;

    // per menu screen: left softkey frame, right softkey frame, slide-in flag
    public static final byte[][] softkeyTable = { { -1, -1, 0 }, { -1, 0, 0 }, { 40, 0, 1 }, { 2, 0, 1 }, { 40, -1, 0 },
            { 40, 39, 0 }, { -1, 39, 0 } };

    /**
     * Name being edited, space-padded to 8 characters by showNameScreen and loadSettings.
     * resetSettings sets it to null, and saveSettings stores a name only when it is not null.
     */
    public static char[] playerName;
    public static String defaultName = "YOU";
    public static boolean keyPressed = true;
    /**
     * Row of softkeyTable in use; selectSoftkeyRow compares the new row against it before
     * overwriting it to decide which frames slide in.
     */
    public static byte softkeyRow = 0;
    /**
     * Downward pixel offsets of the left and right softkey frames; decayOffsets lowers them by 4
     * per call until they reach 0.
     */
    public static short[] softkeyOffsets = new short[2];
    public static boolean nameDone;
    public static boolean nameSaved;
    /**
     * Passed to applyLinkSettings; loadSaveAndStart sets it to 0 first, so the link name and URL
     * are read.
     */
    public static byte loadFlag = 0;
    /**
     * True while menus run from the pause menu; a confirmed type 1 text screen then goes to state
     * 6 instead of its confirmState.
     */
    public static boolean fromPause = false;
    /**
     * Only the first entry is written to and read from the settings record.
     */
    public static boolean[] introShown = new boolean[7];
    // language row of GameController's separator and currency tables; stays 0 unless set
    public static int language = 0;
    // set by GameCanvas.refresh when a repaint is forced
    public static boolean repaintRequested;
    /**
     * Fraction of screen height for the top of the logo screen title; 0.850 of a 208-pixel screen
     * puts it at about 176.
     */
    public static final FixedPoint titleYRatio;
    public static int titleY;
    /**
     * Text line ids of the scrolling help text in order; -1 adds an empty line and 186 is replaced
     * by the version text.
     */
    public static final short[] helpLineIds;
    /**
     * Built on the first visit to the help screen and reused on later visits.
     */
    private static char[] helpText;
    /**
     * Starting y of the help text as a fraction of screen height: 0.0625 gives 13 pixels on a
     * 208-pixel screen.
     */
    public static final FixedPoint helpTopRatio;
    private static int helpY;
    private static int helpHeight;
    public static char[] headerText;
    /**
     * Up to three text pages, shown together or one at a time by paintScroll; unused pages are
     * null.
     */
    public static char[][] textLines;
    /**
     * Text screen mode set by showTextScreen or showTextList: 1 has a confirm and a back key, 3
     * scrolls the first page inside a clipped band, 4 shows one page at a time, and 0 or 2 can
     * only go back.
     */
    public static int screenType;
    /**
     * Page shown when screenType is 4; showTextList resets it to 0.
     */
    public static byte cursorIndex;
    /**
     * State entered when the 196640 key leaves a text or grid screen.
     */
    public static byte backState;
    /**
     * State entered when a type 1 text screen is confirmed with the 1310720 key, unless fromPause
     * is set.
     */
    public static byte confirmState;
    /**
     * Font for the text, grid and loading screens; null until computeLayout sets it to fontLarge.
     */
    private static BitmapFont activeFont;
    /**
     * Top of the scroll band and the highest value scrollPos may take; the band ends the same
     * distance above the screen bottom.
     */
    public static int scrollLimit;
    /**
     * Current y of the first line of scrolled text or grid content; scrolling up clamps it to
     * scrollLimit.
     */
    public static int scrollPos;
    /**
     * x position for each textLines page; pageAnchor gives its horizontal anchor, and both are set
     * by the show methods.
     */
    public static int[] pageX;
    public static int[] pageAnchor;
    /**
     * Softkey row in use when a text or grid screen opened; updateGridScroll and finishLink
     * restore it.
     */
    public static int savedMenu;
    public static final FixedPoint textYRatio;
    public static int textY;
    public static int textX;
    /**
     * When true, leaving a text or grid screen resets MenuItem.currentId and redoes the active
     * menu's layout.
     */
    public static boolean confirmed;
    public static int marginX;
    public static int marginY;
    /**
     * Column x positions for the two help pages, both left-anchored, so the second page starts at
     * mid screen plus the margin.
     */
    public static int[] helpXPositions;
    /**
     * Label column at the left margin and value column right-aligned at the right margin, for the
     * two results pages.
     */
    public static int[] resultsXPositions;
    public static final FixedPoint marginYRatio;
    public static final FixedPoint marginXRatio;
    public static final int[] helpAnchors;
    public static final int[] resultsAnchors;
    /**
     * Example hands for the hand-ranking grid: one row of five cards for each entry of handNameIds
     * with the same index.
     */
    public static final Card[][] handExamples;
    public static final int[] handNameIds;
    public static int[] gridTextIds;
    /**
     * Rows drawn by paintGrid; a null row ends the grid and a null card ends its row.
     */
    public static Card[][] gridCells;
    /**
     * Caption under each grid row; a null entry draws no caption and adds no height.
     */
    public static char[][] gridTexts;
    /**
     * Top of the grid's scroll band as a fraction of screen height: 0.175 gives about 36 pixels on
     * a 208-pixel screen.
     */
    public static final FixedPoint gridTopRatio;
    public static int contentHeight; // total height of the grid rows and their texts
    public static byte nameStep; // 0 = choosing from the menu, 1 = editing the name
    /**
     * Two images loaded by showNameScreen; paintNameField picks one by indexStates[8].
     */
    public static Image[] frameImages;
    /**
     * Rank screen title line, indexed by gameMode, so only modes 0 and 1 have an entry.
     */
    private static final int[] topLineIds;
    /**
     * Result of GameState.canEnter when the rank screen opened; false makes updateRankScreen move
     * straight on.
     */
    private static boolean rankAvailable;

    static {
        FixedPoint.parse("0.042");
        FixedPoint.parse("0.333");
        titleYRatio = FixedPoint.parse("0.850");
        helpLineIds = new short[] { 178, -1, -1, 179, 180, -1, -1, 181, 182, -1, -1, 183, 184, -1, -1, 185, -1, -1,
                186, -1, -1, 187 };
        helpTopRatio = FixedPoint.parse("0.0625");
        textLines = new char[3][];
        pageX = new int[3];
        pageAnchor = new int[3];
        textYRatio = FixedPoint.parse("0.094");
        marginYRatio = FixedPoint.parse("0.155");
        marginXRatio = FixedPoint.parse("0.055");
        helpAnchors = new int[] { Graphics.LEFT, Graphics.LEFT };
        resultsAnchors = new int[] { Graphics.LEFT, Graphics.RIGHT };
        // Ten rows, matching the ten ids in handNameIds by index; paintGrid centers each row by
        // the length of the first.
        handExamples = new Card[][] {
                { new Card(0, 8), new Card(0, 9), new Card(0, 10), new Card(0, 11), new Card(0, 12) },
                { new Card(3, 2), new Card(3, 3), new Card(3, 4), new Card(3, 5), new Card(3, 6) },
                { new Card(1, 11), new Card(3, 11), new Card(0, 11), new Card(2, 11), new Card(2, 1) },
                { new Card(1, 8), new Card(0, 8), new Card(2, 8), new Card(3, 12), new Card(2, 12) },
                { new Card(2, 8), new Card(2, 11), new Card(2, 0), new Card(2, 4), new Card(2, 5) },
                { new Card(3, 5), new Card(2, 6), new Card(1, 7), new Card(2, 8), new Card(0, 9) },
                { new Card(3, 3), new Card(0, 3), new Card(2, 3), new Card(1, 9), new Card(0, 12) },
                { new Card(1, 12), new Card(0, 12), new Card(3, 1), new Card(2, 1), new Card(3, 9) },
                { new Card(1, 10), new Card(0, 10), new Card(0, 0), new Card(2, 6), new Card(3, 7) },
                { new Card(2, 12), new Card(3, 1), new Card(1, 2), new Card(3, 3), new Card(0, 4) } };
        Card[][] rankedHands = {
                { new Card(3, 3), new Card(3, 2), new Card(3, 1), new Card(3, 0), new Card(3, 12) },
                { new Card(1, 3), new Card(3, 2), new Card(0, 1), new Card(2, 0), new Card(2, 12) },
                { new Card(1, 4), new Card(3, 2), new Card(0, 1), new Card(2, 0), new Card(2, 12) },
                { new Card(1, 4), new Card(3, 3), new Card(0, 1), new Card(2, 0), new Card(2, 12) },
                { new Card(1, 4), new Card(3, 3), new Card(0, 2), new Card(2, 0), new Card(2, 12) },
                { new Card(1, 4), new Card(3, 3), new Card(0, 2), new Card(2, 1), new Card(2, 12) },
                { new Card(1, 4), new Card(3, 3), new Card(0, 2), new Card(2, 1), new Card(2, 0) },
                { new Card(1, 5), new Card(3, 2), new Card(0, 1), new Card(2, 0), new Card(2, 12) },
                { new Card(1, 5), new Card(3, 3), new Card(0, 1), new Card(2, 0), new Card(2, 12) },
                { new Card(1, 5), new Card(3, 3), new Card(0, 2), new Card(2, 0), new Card(2, 12) },
                { new Card(1, 5), new Card(3, 3), new Card(0, 2), new Card(2, 1), new Card(2, 12) },
                { new Card(1, 5), new Card(3, 3), new Card(0, 2), new Card(2, 1), new Card(2, 0) } };
        handNameIds = new int[] { 45, 46, 47, 48, 49, 50, 51, 52, 53, 54 };
        gridTopRatio = FixedPoint.parse("0.175");
        topLineIds = new int[] { 125, 140 };
        (new String[1][])[0] = new String[] { "R2.PAK", "R6.PAK" };
    }

    public static int getCurrentState() {
        return currentState;
    }

    // runs one frame of the current state; returns true when there is no state to run
    public static boolean update() {
        // Entry actions run before the tick, so a state requested during the last frame finishes
        // its setup before its first handler call.
        applyStateChange();
        switch (currentState) {
            case 0:
                return true;
            case 1:
                showSplash();
                return false;
            case 2:
                // Asset loading starts only once GameCanvas.frameCounter passes 5, and the
                // settings load once it passes 10; until then these states do nothing each frame.
                if (GameCanvas.frameCounter > 5)
                    loadGameAssets();
                return false;
            case 3:
                if (GameCanvas.frameCounter > 10)
                    loadSaveAndStart();
                return false;
            case 4:
                handleMenuInput();
                return false;
            case 5:
                // The status check runs first, then a synchronous repaint, so each game frame is
                // painted before update returns.
                updateStageStatus();
                repaintNow();
                return false;
            case 6:
                handleMenuTick();
                return false;
            case 7:
                updateLogoScreen();
                return false;
            case 10:
                updateHelp();
                return false;
            case 11:
                updateScroll();
                return false;
            case 12:
                updateGridScroll();
                return false;
            case 13:
                finishLink();
                return false;
            case 14:
                updateNameInput();
                return false;
            case 15:
                updateNameEntry();
                return false;
            case 17:
                goBack();
                return false;
            // State 18 does nothing and waits for another state to be requested.
            case 18:
                return false;
            case 20:
                updateRankScreen();
                return false;
            case 21:
                leaveRankScreen();
                return false;
            // Unknown states return true, as state 0 does.
            default:
                return true;
        }
    }

    /**
     * serviceRepaints blocks until the queued repaint has been painted, so the screen is current
     * when this returns.
     */
    public static void repaintNow() {
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
    }

    /**
     * A short tone when board cards are dealt. A device without tone support throws, and the
     * game then stays silent.
     */
    public static void playSound() {
        try {
            Manager.playTone(84, 60, 50);
        } catch (Exception e) {
        }
    }

    /**
     * Writes, in order: a name-length byte followed by the name when playerName is set (else a
     * single 0), nameDone, nameSaved, the 22 indexStates ints and introShown[0]. loadSettings
     * reads the same order, so the two must change together. A write error is swallowed and the
     * bytes written so far are still stored.
     */
    public static void saveSettings() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            if (playerName != null) {
                // loadSettings only tests whether this byte is above 0 before reading the name.
                out.writeByte(defaultName.length());
                out.writeUTF(defaultName);
            } else {
                out.writeByte(0);
            }
            out.writeBoolean(nameDone);
            out.writeBoolean(nameSaved);
            for (int i = 0; i < 22; i++)
                out.writeInt(MenuItem.indexStates[i]);
            for (int i = 0; i < 1; i++)
                out.writeBoolean(introShown[0]);
        } catch (Exception e) {
        }
        SaveStore.write("SETTINGS", 1, stream.toByteArray());
    }

    /**
     * Returns false when no record exists or reading fails, and loadSaveAndStart then deletes the
     * record. A saved name is copied into a new 8-character space-padded playerName; a name longer
     * than 8 characters makes getChars throw, which also returns false.
     */
    private static boolean loadSettings() {
        byte[] data;
        if ((data = SaveStore.read("SETTINGS", 1)) == null)
            return false;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            if (in.readByte() > 0) {
                defaultName = in.readUTF();
                playerName = new char[8];
                for (int i = 0; i < 8; i++)
                    playerName[i] = ' ';
                defaultName.getChars(0, defaultName.length(), playerName, 0);
            }
            nameDone = in.readBoolean();
            nameSaved = in.readBoolean();
            for (int i = 0; i < 22; i++)
                MenuItem.indexStates[i] = in.readInt();
            // The saved settings take effect now, as resetSettings made the defaults do.
            for (int i = 0; i < 8; i++)
                applySetting(i);
            for (int i = 0; i < 1; i++)
                introShown[0] = in.readBoolean();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs once as state 1: loads the four startup images, both fonts and the layout, sizes the
     * fighter caches, then requests loading state 2. computeLayout must follow the font creation,
     * since it makes fontLarge the active font for later screens.
     */
    private static void showSplash() {
        final Image[] images = ResourceLoader.loadImages("R0.PAK", 0, 4, MIDletMM.m_MIDlet);
        splashImage = images[0];
        loadingImage = images[1];
        logoImage = images[2];
        MenuItem.background = images[3];

        fontSmall = new BitmapFont(MIDletMM.m_MIDlet, "R0.PAK", 6, 7);
        fontSmall.addPage(1, new int[][] { { 0xff000000, 0xffffffff } });
        fontLarge = new BitmapFont(MIDletMM.m_MIDlet, "R0.PAK", 8, 9);

        computeLayout();

        Fighter.allocateCaches(13);

        // Both loading counters start at 0 so paintLoading draws each stage afresh.
        loadStage = 0;
        drawnStage = 0;
        setNextState((byte)2);
    }

    /**
     * Fills the screen and centers the splash image; nothing is drawn until showSplash has loaded
     * the image.
     */
    private static void paintSplash(Graphics g) {
        if (splashImage != null) {
            g.setColor(0x00ffffff);
            g.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
            g.drawImage(splashImage, GameCanvas.centerX, GameCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Runs once as state 2: loads the text tables and sprite sheets, then requests state 3.
     * Card.sheet, GameState.menuSheet and GameState.iconSheet each load their own frame data but
     * share the single image loaded from R7.PAK, while MenuItem.sprites loads its own image.
     * loadStage is 1 during the work and 2 once it is done.
     */
    private static void loadGameAssets() {
        ++loadStage;

        System.gc();
        Thread.yield();

        textBundle = TextTable.load(MIDletMM.m_MIDlet, "R7.PAK", 2, 262);
        GameController.speechText = TextTable.load(MIDletMM.m_MIDlet, "R7.PAK", 3, 250);
        Fighter.primaryNames = TextTable.load(MIDletMM.m_MIDlet, "R2.PAK", 2, 76);
        Fighter.secondaryNames = TextTable.load(MIDletMM.m_MIDlet, "R2.PAK", 3, 76);

        final Image sheetImage = ResourceLoader.loadImage("R7.PAK", 0, MIDletMM.m_MIDlet);
        Card.sheet = new SpriteSheet();
        Card.sheet.load(MIDletMM.m_MIDlet, "R2.PAK", 4);
        Card.sheet.image = sheetImage;

        GameState.menuSheet = new SpriteSheet();
        GameState.menuSheet.load(MIDletMM.m_MIDlet, "R7.PAK", 1);
        GameState.menuSheet.image = sheetImage;

        GameState.iconSheet = new SpriteSheet();
        GameState.iconSheet.load(MIDletMM.m_MIDlet, "R2.PAK", 5);
        GameState.iconSheet.image = sheetImage;

        MenuItem.sprites = new SpriteSheet();
        MenuItem.sprites.loadImage(MIDletMM.m_MIDlet, "R2.PAK", 6);
        MenuItem.sprites.load(MIDletMM.m_MIDlet, "R2.PAK", 7);

        playerName = textBundle.getLine(66);
        defaultName = String.valueOf(playerName);

        System.gc();
        loadStage++;

        setNextState((byte)3);
    }

    private static void paintLoading(Graphics g) {
        // At frame 10 a loader that has not yet started is moved to stage 1, so the loading image
        // is drawn.
        if (GameCanvas.frameCounter == 10 && loadStage == 0)
            loadStage++;

        if (drawnStage < loadStage) {
            switch (loadStage) {
                case 1:
                    if (loadingImage != null) {
                        g.setColor(0x00aacacc);
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g.drawImage(loadingImage, GameCanvas.centerX, GameCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;
                case 2:
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    activeFont.drawChars(g, textBundle.getLine(GameController.tutorialPending ? 42 : 41), 2,
                                         GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                    break;
            }

            drawnStage = loadStage;
        }
    }

    /**
     * Runs once as state 3. resetSettings first applies every setting from its current index, so
     * settings take effect even when no record exists or reading fails, in which case the stored
     * record is deleted. The link properties are then read and the logo screen (7) is requested.
     */
    private static void loadSaveAndStart() {
        Fighter.loadSideSprites("R6.PAK");
        Fighter.loadAllPackages();

        resetSettings();
        loadFlag = 0;
        if (!loadSettings()) SaveStore.delete("SETTINGS");

        applyLinkSettings(loadFlag);

        setNextState((byte)7);
    }

    /**
     * Same black screen and text as loading stage 2, drawn each frame while state 3 waits.
     */
    private static void paintBlank(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        activeFont.drawChars(g, textBundle.getLine(GameController.tutorialPending ? 42 : 41), 2,
                             GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Requests the splash state and always returns true.
     */
    public static boolean startSplash() {
        setNextState((byte)1);
        return true;
    }

    /**
     * Entry action of state 7: clears the menu selection id and mode, and places the title at
     * titleYRatio of the screen height.
     */
    private static void startLogoScreen() {
        MenuItem.currentId = -1;
        MenuItem.setMode((byte)-1);

        titleY = FixedPoint.mul(FixedPoint.fromInt(GameCanvas.screenHeight), titleYRatio).toInt();
    }

    /**
     * The 196640 key moves to the main menu; the key is released and the three startup images are
     * dropped, and paintLogo then draws only the background.
     */
    private static void updateLogoScreen() {
        if (GameCanvas.isKeyHeld(196640)) {
            setNextState((byte)4);
            GameCanvas.releaseKey(196640);
            logoImage = null;
            loadingImage = null;
            splashImage = null;
            System.gc();
        }
        MenuItem.tick();
    }

    private static void paintLogo(Graphics g) {
        MenuItem.drawBackground(g);
        if (logoImage == null)
            return;

        SpriteSheet.drawImage(g, logoImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
                              0, 0, logoImage.getWidth(), logoImage.getHeight(), Graphics.HCENTER | Graphics.VCENTER,
                              0);

        fontLarge.drawChars(g, textBundle.getLine(33), GameCanvas.screenWidth >> 1, titleY, Graphics.HCENTER | Graphics.TOP);
        fontLarge.drawChars(g, textBundle.getLine(182), 2, GameCanvas.screenHeight - 2,
                                 Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Entry action of state 4. It reloads the menu background and sprites only when they are null,
     * empties the menu stack, clears progress and menu state, opens root menu 9 when the game link
     * is enabled or 10 otherwise, and creates a new human fighter at seat 0.
     */
    private static void startMainMenu() {
        if (MenuItem.background == null)
            MenuItem.background = ResourceLoader.loadImage("R0.PAK", 3, MIDletMM.m_MIDlet);
        if (MenuItem.sprites == null) {
            MenuItem.sprites = new SpriteSheet();
            MenuItem.sprites.loadImage(MIDletMM.m_MIDlet, "R2.PAK", 6);
            MenuItem.sprites.load(MIDletMM.m_MIDlet, "R2.PAK", 7);
        }
        // popMenu leaves the parent as activeMenu, so the field is then cleared outright to empty
        // the stack before the root menu opens.
        popMenu();
        activeMenu = null;
        fromPause = false;
        GameState.clearProgress();
        MenuItem.resetState();
        openMenu(GameCanvas.linkEnabled ? 9 : 10);
        GameController.humanFighter = new Fighter(0, -1, GameController.seatX(0), GameController.seatY(0), false);
    }

    /**
     * Per-frame menu input. Back pops one level; select either commits a setting (apply, mark
     * changed, save, pop), opens submenu value & 0xFFF when bit 0x1000 is set, or runs the action
     * for the item's value. Returns an unhandled value so callers such as the name screens can act
     * on it, and -1 otherwise.
     */
    private static int handleMenuInput() {
        final int keys = GameCanvas.getKeyState();

        decayOffsets();
        MenuItem.tick();

        // 0x3104 is 0x1004 | 0x2100, the two masks also passed to navigate as 4100 and 8448. When
        // navigate does not take the keys, the same keys step the item's value and the key state
        // is cleared.
        if ((keys & 0x3104) != 0) {
            if (!activeMenu.navigate(4100, 8448, keys)) {
                updateMenuText(activeMenu, keys);
                GameCanvas.clearKeyState();
            }
        }

        // The && tests in isBackPressed call consumeKey only for a softkey whose frame has the
        // back role, so a select softkey is left for isSelectPressed.
        if (isBackPressed()) {
            popMenu();
        } else if (isSelectPressed()) {
            final int currentValue = activeMenu.getCurrentValue();
            if (activeMenu.commitSetting()) {
                applySetting(activeMenu.typeIndex);
                MenuItem.settingChanged[activeMenu.typeIndex] = true;
                saveSettings();
                popMenu();
            } else if ((currentValue & 0x1000) != 0) {
                openMenu(currentValue & 0xFFF);
            } else {
                int targetState = -1;

                switch (currentValue) {
                    case 142:
                        // Help is two pages side by side, of type 0, returning to the current
                        // state.
                        showTextList(textBundle.getLine(142), buildHelpPages(), 0, currentState,
                                     (byte) -1, marginY, helpXPositions, helpAnchors);
                        break;
                    case 96:
                        // Type 1 text with backState 13, so the 196640 key launches the link, and
                        // a confirmState that returns to the current state.
                        showTextScreen(null, textBundle.getLine(256), 1, (byte)13, currentState,
                                       GameCanvas.screenHeight >> 1, GameCanvas.screenWidth >> 1, Graphics.HCENTER);
                        break;
                    case 98:
                        // The game type screen lists seat 0's hole card count and five text lines
                        // under headings 212 to 217.
                        final char[] gameTypeText = buildGameTypeText(GameController.holeCardCounts[0], textBundle.getLine(2),
                                                                textBundle.getLine(218), textBundle.getLine(222),
                                                                textBundle.getLine(226), textBundle.getLine(224));
                        showTextScreen(getNameHint(), gameTypeText, 0, currentState, (byte) -1, marginY, marginX,
                                       Graphics.LEFT);
                        break;
                    case 143:
                        setupGridScreen((byte)0, currentState);
                        break;
                    case 95:
                        targetState = 10;
                        break;
                    case 97:
                        // backState 0 ends the flow, since update returns true for state 0;
                        // confirmState 4 returns to the main menu.
                        showTextScreen(null, textBundle.getLine(89), 1, (byte)0, (byte)4, GameCanvas.screenHeight >> 1,
                                       GameCanvas.screenWidth >> 1, Graphics.HCENTER);
                        break;
                    case 145:
                        showTextScreen(textBundle.getLine(145), textBundle.getLine(210), 3,
                                       currentState, (byte) -1, marginY, marginX, Graphics.LEFT);
                        break;
                    case 146:
                        // The tutorial forces game type 0 and mode 2; applyModeSettings later sets
                        // six slots for mode 2.
                        gameType = 0;
                        GameController.tutorialPending = true;
                        GameController.gameMode = 2;
                        targetState = 5;
                        MIDletMM.m_CanvasMM.resetForGame();
                        break;
                    case 110:
                        TextTable.clearBuffer();
                        TextTable.buffer.insert(0, textBundle.getLine(34));
                        TextTable.buffer.append('\n');
                        TextTable.buffer.append(textBundle.getLine(40));
                        final char[] confirmText = TextTable.toChars(TextTable.buffer);
                        fontLarge.insertBreaks(confirmText, GameCanvas.screenWidth - 40);
                        showTextScreen(textBundle.getLine(110), confirmText, 1,
                                       (byte)17, (byte)4, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth >> 1,
                                       Graphics.HCENTER);
                        break;
                    case 229:
                        // Results use type 3, so the label and value pages scroll together inside
                        // the clipped band.
                        showTextList(textBundle.getLine(229), buildResultsPages(), 3, currentState,
                                     (byte) -1, marginY, resultsXPositions, resultsAnchors);
                        break;
                    case 104:
                        TextTable.clearBuffer();
                        TextTable.buffer.insert(0, textBundle.getLine(34));
                        TextTable.buffer.append('\n');
                        TextTable.buffer.append(textBundle.getLine(37));
                        showTextScreen(null, TextTable.toChars(TextTable.buffer), 1, (byte)4, (byte)6,
                                       GameCanvas.screenHeight >> 1, GameCanvas.screenWidth >> 1, Graphics.HCENTER);
                        break;
                    case 230:
                        if (GameController.humanFighter == null) {
                            showTextList(textBundle.getLine(230), buildResultsPages(), 3, currentState,
                                         (byte) -1, marginY, resultsXPositions, resultsAnchors);
                            break;
                        }
                        setupStatsGrid(currentState);
                        break;
                    case 87:
                        showTextScreen(null, textBundle.getLine(34), 1, (byte)4, (byte)6,
                                       GameCanvas.screenHeight >> 1, GameCanvas.screenWidth >> 1, Graphics.HCENTER);
                        break;
                    case 100:
                        // Resume: both state fields are set to 5 directly, so applyStateChange
                        // sees no change and startGame does not run. The softkey row saved by
                        // startPauseMenu is restored when GameCanvas.hidden is set.
                        activeMenu = null;
                        GameState.reset();
                        selectSoftkeyRow(GameState.slotIndex);
                        nextState = 5;
                        currentState = 5;
                        fromPause = false;
                        if (GameCanvas.hidden) {
                            softkeyRow = GameCanvas.savedSoftkeyRow;
                            GameCanvas.hidden = false;
                        }
                        break;
                    case 125:
                        // MODE_NORMAL and MODE_GAME both go through the name screen (14) before
                        // play.
                        GameController.gameMode = GameController.MODE_NORMAL;
                        targetState = 14;
                        break;
                    case 140:
                        GameController.gameMode = GameController.MODE_GAME;
                        targetState = 14;
                        break;
                    default:
                        // Unhandled values are returned to the caller; the name screens rely on
                        // 147 and 148 arriving here.
                        return currentValue;
                }

                if (targetState > -1)
                    setNextState((byte)targetState);
            }
        }

        return -1;
    }

    /**
     * Turns the layout ratios into pixels for the current screen. On a 176 by 208 screen, textY is
     * about 19, marginY about 32 and marginX about 9, the help columns sit at 9 and 97, and the
     * results columns at 9 and 167. It also makes fontLarge the active font, so it must run after
     * the fonts exist.
     */
    private static void computeLayout() {
        activeFont = fontLarge;
        textY = FixedPoint.mul(textYRatio, FixedPoint.fromInt(GameCanvas.screenHeight)).toInt();
        textX = FixedPoint.mul(MenuItem.startXFixed, FixedPoint.fromInt(GameCanvas.screenWidth)).toInt();
        marginY = FixedPoint.mul(marginYRatio, FixedPoint.fromInt(GameCanvas.screenHeight)).toInt();
        marginX = FixedPoint.mul(marginXRatio, FixedPoint.fromInt(GameCanvas.screenWidth)).toInt();
        helpXPositions = new int[] { marginX, marginX + (GameCanvas.screenWidth >> 1) };
        int[] centeredPositions = { marginX, (GameCanvas.screenWidth >> 1) - (marginX >> 1) };
        resultsXPositions = new int[] { marginX, GameCanvas.screenWidth - marginX };
    }

    /**
     * Steps the item's stored index by one within descriptor[2]..descriptor[1] for the 0x1004 or
     * 0x2100 keys, then formats the new value into the item's dynamic text and re-measures it.
     * With keys 0, as openMenu passes, the current value is only formatted. At a bound the index
     * stays, but formatMenuValue still gets the step flag.
     */
    private static void updateMenuText(MenuItem item, int keys) {
        final int typeIndex = item.typeIndex;

        int currentIndex = MenuItem.indexStates[typeIndex];
        int targetValue = currentIndex;
        boolean increment = false;
        boolean decrement = false;

        if ((keys & 0x1004) != 0) {
            increment = true;
            if (currentIndex < item.descriptor[1]) // max
                targetValue = currentIndex + 1;
        } else if ((keys & 0x2100) != 0) {
            decrement = true;
            if (currentIndex > item.descriptor[2]) // min
                targetValue = currentIndex - 1;
        }

        MenuItem.dynamicTexts[typeIndex] = formatMenuValue(typeIndex, targetValue, increment, decrement);
        item.measure(fontLarge, MenuItem.dynamicTexts[typeIndex]);
    }

    /**
     * Builds the display text for setting 4 (a score amount) and setting 7 (a plain number) and
     * stores the value in indexStates. Every other type returns null and leaves indexStates
     * unchanged.
     */
    public static char[] formatMenuValue(int typeIndex, int targetValue, boolean increment,
                                         boolean decrement) {
        char[] text = null;

        switch (typeIndex) {
            case 4:
                // When stepping, multiples of 10 from 10 upward are skipped: stepping up from 9
                // lands on 11, and stepping down from 11 lands on 9.
                if ((increment || decrement) && targetValue >= 10 && targetValue % 10 == 0)
                    targetValue += increment ? 1 : -1;
                text = GameController.formatScore(targetValue);
                break;
            case 7:
                text = TextTable.intToChars(targetValue);
                break;
        }

        if (text != null)
            MenuItem.indexStates[typeIndex] = targetValue;

        return text;
    }

    /**
     * Copies one stored setting into the game's globals. A negative index means unset, so the
     * default in column 3 of the item table is used and written back, and saveSettings will then
     * store it.
     */
    private static void applySetting(int typeIndex) {
        int optionIndex = MenuItem.indexStates[typeIndex];
        if (optionIndex < 0) // not set yet: take the default from the item table
        {
            optionIndex = MenuItem.itemTable[typeIndex][3];
            MenuItem.indexStates[typeIndex] = optionIndex;
        }

        switch (typeIndex) {
            case 5:
                GameController.limitBets = optionIndex == 1;
                break;
            case 4:
                ScoreMeter.defaultAmount = GameController.amountForOption(optionIndex);
                break;
            case 0:
                switch (optionIndex) {
                    case 0:
                        GameController.introMode = 1;
                        break;
                    case 1:
                        GameController.introMode = 2;
                        break;
                    case 2:
                        GameController.introMode = 0;
                        break;
                }
                break;
            case 2:
                // Option 3 maps to 4. The other options are used as the mode directly.
                if (optionIndex == 3) GameController.hintMode = 4;
                else
                    GameController.hintMode = optionIndex;
                break;
            case 3:
                gameType = (byte)optionIndex;
                break;
            case 6:
                switch (optionIndex) {
                    case 0:
                        GameController.raiseRule = 8207;
                        break;
                    case 1:
                        GameController.raiseRule = 4106;
                        break;
                    default:
                        GameController.raiseRule = 0;
                        break;
                }
                break;
            case 1:
                switch (optionIndex) {
                    case 0:
                        GameController.speechMode = 0;
                        break;
                    case 1:
                        GameController.speechMode = 1;
                        break;
                    case 2:
                        GameController.speechMode = 2;
                        break;
                }
                break;
            case 7:
                // Example: option 3 gives 4 slots.
                GameController.totalSlots = optionIndex + 1;
                break;
        }
    }

    /**
     * Applies every setting from its current index, using defaults for any that are still
     * negative, then clears the name and its flags. It does not reset indexStates itself.
     */
    private static void resetSettings() {
        for (int i = 0; i < 8; i++)
            applySetting(i);
        playerName = null;
        nameDone = false;
        nameSaved = false;
        for (int i = 0; i < 1; i++)
            introShown[0] = false;
    }

    /**
     * Pushes menu id on top of activeMenu. A single-line item has its value text formatted at
     * once. A child menu gets softkey row 5 (select and back), and a root menu gets row 4 (select
     * only).
     */
    private static MenuItem openMenu(int id) {
        activeMenu = MenuItem.create(textBundle, id, MenuItem.itemTable[id], activeMenu);
        if (activeMenu.singleLine)
            updateMenuText(activeMenu, 0);
        if (activeMenu.parent != null)
            selectSoftkeyRow(5);
        else
            selectSoftkeyRow(4);
        return activeMenu;
    }

    /**
     * Replaces activeMenu with what detach returns and picks a softkey row for it: row 5 for a
     * child outside the name screen, row 0 once the name is cleared, and row 4 otherwise. Returns
     * null when there was no menu or none remains, and the softkey row is then left as it was.
     */
    private static MenuItem popMenu() {
        if (activeMenu == null)
            return null;
        activeMenu = activeMenu.detach();
        if (activeMenu == null)
            return null;
        if (activeMenu.parent != null && currentState != 14)
            selectSoftkeyRow(5);
        else if (nameCleared)
            selectSoftkeyRow(0);
        else
            selectSoftkeyRow(4);
        return activeMenu;
    }

    /**
     * Final setup for each game mode. MODE_NORMAL re-applies settings 3 to 7, undoing values
     * forced by other modes; MODE_GAME forces raise rule 8207, and mode 2 forces six slots. These
     * three modes each reset the canvas and turn on the loading overlay; any other mode does
     * neither.
     */
    private static void applyModeSettings() {
        switch (GameController.gameMode) {
            case GameController.MODE_NORMAL:
                for (int i = 3; i < 8; i++)
                    applySetting(i);
                MIDletMM.m_CanvasMM.resetForGame();
                showLoading = true;
                return;
            case GameController.MODE_GAME:
                GameController.raiseRule = 8207;
                MIDletMM.m_CanvasMM.resetForGame();
                showLoading = true;
                return;
            case 2:
                GameController.totalSlots = 6;
                MIDletMM.m_CanvasMM.resetForGame();
                showLoading = true;
                return;
        }
    }

    /**
     * Entry action of state 5: frees menu resources and applies the mode's settings, then starts a
     * run in MODE_GAME or prepares stage 1 otherwise.
     */
    private static void startGame() {
        MenuItem.releaseResources();
        activeMenu = null;
        applyModeSettings();
        if (GameController.gameMode == GameController.MODE_GAME) {
            GameState.startRun();
        } else {
            GameState.setStage(1);
            GameState.prepare();
        }
        System.gc();
        Thread.yield();
    }

    /**
     * Draws the menu stack and the softkeys, and returns whether render reported the menu as
     * drawn; paintNameField draws its field only then.
     */
    private static boolean paintActiveMenu(Graphics g) {
        if (activeMenu == null) return false;

        boolean drawn;
        if ((drawn = activeMenu.render(g)) && activeMenu != null) {
            int y = MenuItem.cursorY;
            int x = MenuItem.cursorX;

            boolean focused = false;

            // A setting menu draws its parent first and then itself beside it. It goes at the right
            // half plus textOffset, or further left if the menu's maxWidth would not fit there.
            // Its y is also pushed up so its bottom stays above the softkey band.
            if (activeMenu.isSetting) {
                y = activeMenu.parent.paint(g, fontLarge, x, y, Graphics.LEFT, false);
                // Example: on a 176-pixel screen with textOffset 8 and maxWidth 100, besideX is 96
                // and fitX 76, so the menu starts at 76.
                final int besideX = (GameCanvas.screenWidth >> 1) + MenuItem.textOffset;
                final int fitX = GameCanvas.screenWidth - activeMenu.maxWidth;
                x = fitX > besideX ? besideX : fitX;
                focused = true;

                final int barHeight = softkeyHeight();
                // Example: screen height 208, a 16-pixel bar and a 60-pixel menu at y 150 give
                // 210, which is at least 192, so y becomes 132.
                if (y + activeMenu.height >= GameCanvas.screenHeight - barHeight)
                    y = GameCanvas.screenHeight - barHeight - activeMenu.height;
            }
            // The menu is drawn 6 pixels left of the computed x.
            activeMenu.paint(g, fontLarge, x - 6, y, Graphics.LEFT, focused);
        }

        paintSoftkeys(g);

        return drawn;
    }

    private static void paintStage(Graphics g, int width, int height) {
        GameState.paint(g);
    }

    /**
     * Polls GameState each frame: status 0 finishes the stage and returns to the main menu, status
     * 2 opens the pause menu, and any other status keeps playing.
     */
    private static void updateStageStatus() {
        decayOffsets();
        switch (GameState.getStatus()) {
            case 0:
                GameState.finishStage();
                setNextState((byte)4);
                return;
            case 2:
                setNextState((byte)6);
                break;
        }
    }

    /**
     * Entry action of state 6: opens pause menu 11 as a new root, keeps the softkey row in
     * GameCanvas.savedSoftkeyRow for resuming, and sets fromPause so confirm screens come back
     * here.
     */
    private static void startPauseMenu() {
        if (GameController.hudHidden) {
        }
        activeMenu = MenuItem.create(textBundle, 11, MenuItem.itemTable[11], null);
        GameCanvas.savedSoftkeyRow = softkeyRow;
        fromPause = true;
        selectSoftkeyRow(4);
    }

    /**
     * The pause menu uses the same input handling as the main menu.
     */
    private static void handleMenuTick() {
        handleMenuInput();
    }

    /**
     * Draws the pause menu at the cursor position, without the beside-the-parent layout that
     * paintActiveMenu gives setting menus.
     */
    private static void paintMenuScreen(Graphics g) {
        if (activeMenu != null && activeMenu.render(g)) {
            activeMenu.paint(g, fontLarge, MenuItem.cursorX, MenuItem.cursorY, Graphics.LEFT, false);
        }
        paintSoftkeys(g);
    }

    private static void applyLinkSettings(final int flag) {
        final String enabled = MIDletMM.m_MIDlet.getAppProperty("GameLinkEnabled");
        if (enabled == null) return;
        GameCanvas.linkEnabled = enabled.equals("TRUE");
        if (!GameCanvas.linkEnabled) return;
        TextTable.clearBuffer();
        if (flag <= 4) {
            String linkName;
            if ((linkName = MIDletMM.m_MIDlet.getAppProperty("GameLinkName")) != null) {
                textBundle.setLine(96, TextTable.unescape(linkName.toUpperCase()));
            }
            GameCanvas.gameUrl = MIDletMM.m_MIDlet.getAppProperty("GameUrl");
        }
    }

    /**
     * Entry action of state 10: the text restarts at helpY, the top menu is popped and softkey row
     * 6 (back only) is shown. The help text is built and measured only on the first visit.
     */
    private static void initHelpScreen() {
        helpY = FixedPoint.mul(FixedPoint.fromInt(GameCanvas.screenHeight), helpTopRatio).toInt();
        activeMenu = popMenu();
        MenuItem.setMode((byte)-1);
        selectSoftkeyRow(6);
        if (helpText != null) return;

        final TextTable table = textBundle;

        TextTable.clearBuffer();
        TextTable.buffer.insert(0, table.getLine(helpLineIds[0]));
        TextTable.buffer.append('\n');

        // A -1 entry in helpLineIds adds an empty line. Id 186 is replaced by
        // GameCanvas.versionText instead of its table line.
        for (int i = 1; i < helpLineIds.length; i++) {
            if (helpLineIds[i] == -1) TextTable.buffer.append('\n');
            else {
                if (helpLineIds[i] == 186)
                    TextTable.buffer.append(GameCanvas.versionText);
                else
                    TextTable.buffer.append(table.getLine(helpLineIds[i]));
                TextTable.buffer.append('\n');
            }
        }

        helpText = TextTable.toChars(TextTable.buffer);
        helpHeight = fontLarge.measureHeight(helpText, 0, helpText.length);
    }

    /**
     * Moves the help text up one pixel per frame and returns to the main menu on the 1310720 key
     * or once the text is fully above the screen. Example: starting at 13 with 400 pixels of text,
     * it leaves after 414 frames.
     */
    private static void updateHelp() {
        MenuItem.tick();
        helpY--;
        if (GameCanvas.isKeyHeld(1310720) ||
            helpY + helpHeight < 0) {
            GameCanvas.clearKeyState();
            setNextState((byte)4);
        }
    }

    private static void paintHelp(Graphics g) {
        MenuItem.drawBackground(g);
        fontLarge.drawChars(g, helpText, GameCanvas.screenWidth >> 1, helpY, Graphics.HCENTER | Graphics.TOP);
        paintSoftkeys(g);
    }

    /**
     * Entry action of state 15: shows menu 16 as a new root with the select softkey.
     */
    private static void startNameEntry() {
        activeMenu = MenuItem.create(textBundle, 16, MenuItem.itemTable[16], null);
        selectSoftkeyRow(4);
    }

    /**
     * Waits for value 148 from handleMenuInput, then marks the name saved, stores the settings and
     * starts the game. decayOffsets also runs inside handleMenuInput, so offsets fall by 8 per
     * frame here.
     */
    private static void updateNameEntry() {
        decayOffsets();
        if (handleMenuInput() == 148) {
            popMenu();
            nameSaved = true;
            saveSettings();
            setNextState((byte)5);
        }
    }

    private static void paintMenuLayer(Graphics g, int width, int height) {
        paintActiveMenu(g);
    }

    /**
     * In MODE_NORMAL an unsaved name leads to the name entry menu (15); otherwise the game starts
     * (5).
     */
    private static void routeAfterName() {
        if (GameController.gameMode == GameController.MODE_NORMAL && !nameSaved) {
            setNextState((byte)15);
            return;
        }
        if (GameController.gameMode == GameController.MODE_GAME && !GameState.canEnter(GameController.gameMode, false)) {
        }
        setNextState((byte)5);
    }

    private static void showNameScreen() {
        if (nameDone) return;

        activeMenu = MenuItem.create(textBundle, 15, MenuItem.itemTable[15], activeMenu);

        nameStep = 0;
        frameImages = ResourceLoader.loadImages("R0.PAK", 4, 2, MIDletMM.m_MIDlet);

        if (playerName == null) {
            playerName = new char[8];
            char[] init = textBundle.getLine(66);
            for (int i = 0; i < 8; i++) {
                if (i < init.length)
                    playerName[i] = init[i];
                else
                    playerName[i] = ' ';
            }
            defaultName = String.valueOf(playerName).trim();
        }

        selectSoftkeyRow(4);
    }

    /**
     * Has two steps. In step 0 the menu runs: value 147 starts editing and 148 accepts the name.
     * In step 1 keys edit playerName until the 196640 key returns to step 0.
     */
    private static void updateNameInput() {
        decayOffsets();

        if (nameDone) {
            setNextState((byte)20);
            return;
        }

        switch (nameStep) {
            case 0:
                final int id;
                if ((id = handleMenuInput()) == 147) {
                    nameStep = 1;
                    GameCanvas.resetTextInput();
                    // charIndex is set to the last character before the first space: for YOU
                    // padded with spaces it is 2, and a name made only of spaces gives -1.
                    int index = 0;
                    while (index < playerName.length && playerName[index] != ' ') {
                        index++;
                    }
                    GameCanvas.charIndex = (byte)(index - 1);
                } else if (id == 148 && !nameCleared) {
                    popMenu();
                    nameDone = true;
                    saveSettings();
                    activeMenu = MenuItem.create(textBundle, 16, MenuItem.itemTable[16], null);
                    routeAfterName();
                }
                break;

            case 1:
                decayOffsets();
                MenuItem.tick();

                // 1023 is passed to isKeyHeld as a mask; when it matches, text input is applied to
                // playerName and nothing else runs this frame.
                if (GameCanvas.isKeyHeld(1023)) {
                    GameCanvas.applyTextInput(playerName);
                    GameCanvas.clearKeyState();
                    return;
                }

                // Leaving editing is allowed only while nameCleared is false; the trimmed name is
                // then copied to defaultName.
                if (GameCanvas.consumeKey(196640)) {
                    if (!nameCleared) {
                        nameStep = 0;
                        defaultName = String.valueOf(playerName).trim();
                        break;
                    }
                } else if (GameCanvas.consumeKey(16384) && GameCanvas.charIndex >= 0) {
                    playerName[GameCanvas.charIndex] = ' ';
                    GameCanvas.charIndex--;
                    if (GameCanvas.charIndex <= -1) {
                        GameCanvas.charIndex = -1;
                        softkeyRow = 0;
                        nameCleared = true;
                        break;
                    }
                } else if (GameCanvas.consumeKey(524288) && GameCanvas.charIndex >= 0) {
                    playerName[GameCanvas.charIndex] = ' ';
                    GameCanvas.charIndex--;
                    if (GameCanvas.charIndex <= -1) {
                        GameCanvas.charIndex = -1;
                        softkeyRow = 0;
                        nameCleared = true;
                    }
                }
                break;
        }
    }

    /**
     * Draws the name menu, then the frame image chosen by indexStates[8], which must be 0 or 1
     * since two images are loaded. In step 1 the name is drawn in a 90-pixel black box with a
     * white border; in step 0 defaultName is drawn, over a highlight bar when the cursor is on
     * item 147.
     */
    private static void paintNameField(Graphics g, int width, int height) {
        if (activeMenu == null) return;
        if (nameDone) return;

        int y = MenuItem.cursorY;
        int x = (GameCanvas.screenWidth >> 1) + MenuItem.textOffset;
        int lineH = activeFont.lineHeight - 2;
        int boxY = y + 4;

        if (paintActiveMenu(g)) {
            int frameIndex = MenuItem.indexStates[8];

            if (frameImages != null) {
                g.drawImage(frameImages[frameIndex], 56, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }

            if (nameStep == 1) {
                g.setColor(0);
                g.fillRect(x - 2, boxY, 90, lineH);
                g.setColor(0xffffff);
                g.drawRect(x - 2, boxY, 90, lineH);
                activeFont.drawChars(g, playerName, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                if (activeMenu.getCurrentValue() == 147) {
                    g.setColor(0xbcbc37);
                    g.fillRect(x, boxY, GameCanvas.screenWidth - x, lineH);
                }
                activeFont.drawString(g, defaultName, x, y,
                                      Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Entry action of state 17: clears the round count, deletes the stats, settings, career and
     * three slot records, resets settings in memory and creates a new human fighter. The settings
     * are saved and their record then deleted, so only the in-memory values remain until the next
     * save.
     */
    private static void resetUserStats() {
        GameController.roundCount = 0;
        SaveStore.delete("USER_STATS");
        resetSettings();
        saveSettings();
        SaveStore.delete("SETTINGS");
        SaveStore.delete("CAREER");
        for (int i = 0; i < 3; i++)
            SaveStore.delete(GameState.slotKey(i));

        GameController.humanFighter = new Fighter(0, -1, GameController.seatX(0), GameController.seatY(0),
                                          false);
    }

    /**
     * State 17's tick returns to the main menu on the frame after the reset.
     */
    private static void goBack() {
        setNextState((byte)4);
    }

    /**
     * Entry action of state 20. When GameState.canEnter allows it, this pushes menu 14 for
     * MODE_NORMAL or 21 otherwise, with select and back softkeys and a title from topLineIds; when
     * it does not, rankAvailable stays false and nothing is shown.
     */
    private static void startRankScreen() {
        if (rankAvailable = GameState.canEnter(GameController.gameMode, false)) {
            if (GameController.gameMode == GameController.MODE_NORMAL)
                activeMenu = MenuItem.create(textBundle, 14, MenuItem.itemTable[14], activeMenu);
            else
                activeMenu = MenuItem.create(textBundle, 21, MenuItem.itemTable[21], activeMenu);
            selectSoftkeyRow(5);
            activeMenu.label = textBundle.getLine(topLineIds[GameController.gameMode]);
        }
    }

    /**
     * Moves straight on when the screen is unavailable. On the rank menu itself, back returns to
     * the main menu, value 100 continues, and 101 asks for confirmation with backState 21, which
     * resets the rank. A submenu opened from here uses the normal menu input.
     */
    private static void updateRankScreen() {
        if (!rankAvailable) {
            routeAfterName();
            return;
        }
        if (activeMenu.typeIndex == 14 || activeMenu.typeIndex == 21) {
            decayOffsets();

            final int keys;

            keys = GameCanvas.getKeyState();

            decayOffsets();
            MenuItem.tick();

            // navigate's result is not checked here, so the rank menu never steps values.
            if ((keys & 0x3104) != 0) {
                activeMenu.navigate(4100, 8448, keys);
            }

            if (isBackPressed()) {
                popMenu();
                setNextState((byte)4);
            } else if (isSelectPressed()) {
                int value;

                if (((value = activeMenu.getCurrentValue()) & 0x1000) != 0)
                    openMenu(value & 0xFFF);
                else {
                    switch (value) {
                        case 100:
                            popMenu();
                            routeAfterName();
                            break;

                        case 101:
                            popMenu();
                            TextTable.clearBuffer();
                            TextTable.buffer.insert(0, textBundle.getLine(34));
                            TextTable.buffer.append('\n');
                            TextTable.buffer.append(textBundle.getLine(40));
                            final char[] confirmText = TextTable.toChars(TextTable.buffer);
                            fontLarge.insertBreaks(confirmText, GameCanvas.screenWidth - 40);
                            showTextScreen(null, confirmText, 1, (byte)21, (byte)20,
                                           GameCanvas.screenHeight >> 1, GameCanvas.screenWidth >> 1, Graphics.HCENTER);
                    }

                }

            }

        } else {
            handleMenuInput();
        }
    }

    private static void paintRankLayer(Graphics g, int width, int height) {
        paintActiveMenu(g);
    }

    /**
     * State 21's tick: resets the rank and continues as after the name screen.
     */
    private static void leaveRankScreen() {
        GameState.resetRank(true);
        routeAfterName();
    }

    /**
     * Each softkeyTable row holds the left softkey frame, the right softkey frame and a slide-in
     * flag, where -1 means no softkey. A frame starts below the screen edge, offset by its own
     * height, only when the new row has the slide flag set and the frame differs from the current
     * row's. Otherwise it is drawn in place.
     */
    public static void selectSoftkeyRow(int row) {
        for (int i = 0; i <= 1; i++) {
            byte frame = softkeyTable[row][i];
            if (frame > -1 && frame != softkeyTable[softkeyRow][i] &&
                    (softkeyTable[row][2] & 1) != 0) {
                // Example: going from row 4 to row 2, the left frame 40 is unchanged and stays in
                // place, while the right frame 0 replaces -1 and starts its full height below.
                softkeyOffsets[i] = (short)GameState.menuSheet.getRectHeight(frame);
            } else
                softkeyOffsets[i] = 0;
        }
        softkeyRow = (byte)row;
    }

    /**
     * Moves sliding softkeys up 4 pixels per call; a 14-pixel offset goes 10, 6, 2, 0 over four
     * calls.
     */
    private static void decayOffsets() {
        for (int i = 0; i <= 1; i++) {
            if (softkeyOffsets[i] > 0) {
                softkeyOffsets[i] -= 4;
                if (softkeyOffsets[i] < 0)
                    softkeyOffsets[i] = 0;
            }
        }
    }

    /**
     * True when a softkey whose frame has the back role is pressed. Because of the &&
     * short-circuit, consumeKey is reached only for such a side.
     */
    public static boolean isBackPressed() {
        if (getSoftkeyRole(0) == 1 && GameCanvas.consumeKey(131072)
                || getSoftkeyRole(1) == 1 && GameCanvas.consumeKey(262144)) {
            return true;
        }
        return false;
    }

    /**
     * The 65568 key always selects; a softkey selects only when its frame has the select role.
     */
    public static boolean isSelectPressed() {
        if (GameCanvas.consumeKey(65568) ||
                getSoftkeyRole(1) == 0 && GameCanvas.consumeKey(262144) ||
                getSoftkeyRole(0) == 0 && GameCanvas.consumeKey(131072)) {
            return true;
        }
        return false;
    }

    /**
     * Frame on side i (0 left, 1 right) of the current row, or -1 when that side has none.
     */
    public static int getSoftkeyFrame(int i) {
        return softkeyTable[softkeyRow][i];
    }

    /**
     * Maps the softkey frame on side i to its role: 40 selects (0), 2 and 39 go back (1), 0
     * returns 2, and any other frame or -1 returns -1. Changing a frame number in softkeyTable
     * therefore changes what that key does.
     */
    private static int getSoftkeyRole(int i) {
        switch (getSoftkeyFrame(i)) {
            case 0:
                return 2;

            case 2:

            case 39:
                return 1;

            case 40:
                return 0;

            default:
                return -1;
        }
    }

    /**
     * The left frame is anchored at x 1 and the right frame at the right edge minus 1, both on the
     * bottom line; a positive offset pushes a frame below its resting place.
     */
    public static void paintSoftkeys(Graphics g) {
        if (softkeyTable[softkeyRow] == null)
            return;
        int bottomY = GameCanvas.screenHeight - 1;
        byte frame = softkeyTable[softkeyRow][0];
        if (frame > -1)
            GameState.menuSheet.drawFrame(g, frame, 1, bottomY + softkeyOffsets[0], Graphics.BOTTOM |
                    Graphics.LEFT, 0);
        frame = softkeyTable[softkeyRow][1];
        if (frame > -1)
            GameState.menuSheet.drawFrame(g, frame, GameCanvas.screenWidth - 1,
                    bottomY + softkeyOffsets[1], Graphics.BOTTOM | Graphics.RIGHT, 0);
    }

    /**
     * Height of the taller softkey frame in the current row, or 0 when no frame is shown or the
     * menu sheet is not loaded.
     */
    private static int softkeyHeight() {
        if (GameState.menuSheet == null)
            return 0;
        byte frame = softkeyTable[softkeyRow][0];
        int height = 0;
        if (frame > -1)
            height = GameState.menuSheet.getRectHeight(frame);
        frame = softkeyTable[softkeyRow][1];
        if (frame > -1 && height < GameState.menuSheet.getRectHeight(frame))
            height = GameState.menuSheet.getRectHeight(frame);
        return height;
    }

    /**
     * The overlay takes the place of every state's paint while showLoading is set.
     */
    public static void paint(Graphics g, int width, int height) {
        if (showLoading) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            activeFont.drawChars(g, textBundle.getLine(GameController.tutorialPending ? 42 : 41), 2, GameCanvas.screenHeight - 2,
                    Graphics.BOTTOM | Graphics.LEFT);
            activeFont.drawChars(g, textBundle.getLine(98 + gameType), 2, 2,
                    Graphics.TOP | Graphics.LEFT);
            return;
        }
        // States without a case here, such as 13, 17, 18 and 21, paint nothing.
        switch (currentState)
        {
            default:
                return;
            case 1:
                paintSplash(g);
                return;
            case 2:
                paintLoading(g);
                return;
            case 3:
                paintBlank(g);
                return;
            case 7:
                paintLogo(g);
                return;
            case 4:
                paintActiveMenu(g);
                return;

            case 5:
                paintStage(g, width, height);
                return;

            case 11:
                paintScroll(g);
                return;
            case 15:
            case 19:
                paintMenuLayer(g, width, height);
                return;

            case 14:
                paintNameField(g, width, height);
                return;

            case 10:
                paintHelp(g);
                return;

            case 12:
                paintGrid(g, gridCells, gridTexts);
                return;

            case 20:
                paintRankLayer(g, width, height);
                return;

            case 6:
                paintMenuScreen(g);
                return;
        }

    }

    /**
     * Only records the request; it takes effect at the next applyStateChange.
     */
    public static void setNextState(byte state) {
        nextState = state;
    }

    // runs the entry action of a newly requested state
    public static void applyStateChange() {
        // Entry actions run only on a change, so requesting the current state again does nothing.
        if (currentState == nextState)
            return;
        if (nextState < 0) {
            return;
        }
        switch (nextState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 11:
            case 12:
            case 18:
            case 21:
                break;
            case 4:
                startMainMenu();
                break;
            case 5:
                startGame();
                break;
            case 6:
                startPauseMenu();
                break;
            case 7:
                startLogoScreen();
                break;
            case 10:
                initHelpScreen();
                break;
            case 13:
                launchLink();
                break;
            case 14:
                showNameScreen();
                break;
            case 15:
                startNameEntry();
                break;
            case 17:
                resetUserStats();
                break;
            case 20:
                startRankScreen();
                break;
            // Any other state is not entered, and its request stays pending.
            default:
                return;
        }
        // currentState is taken from nextState after the entry action, so an action that requests
        // another state moves there at once: when launchLink catches an exception it requests 11,
        // and state 13 never becomes current.
        currentState = nextState;
    }

    /**
     * Fills the grid for type 0 (the hand examples and their names) and opens state 12 with a
     * scroll band starting at gridTopRatio of the screen height. savedMenu is read before
     * selectSoftkeyRow(4) replaces the row, so leaving restores the earlier softkeys.
     * contentHeight adds each row's card height and, for captioned rows, the caption height plus
     * one line.
     */
    private static void setupGridScreen(byte type, byte returnTo) {
        switch (type) {
            case 0:
                gridTextIds = handNameIds;
                gridCells = handExamples;
                headerText = textBundle.getLine(228);
                break;
        }
        gridTexts = new char[gridTextIds.length][];
        for (int i = 0; i < gridTexts.length; i++) {
            if (gridTextIds[i] == -1)
                gridTexts[i] = null;
            else
                gridTexts[i] = textBundle.getLine(gridTextIds[i]);
        }
        backState = returnTo;
        setNextState((byte)12);
        savedMenu = softkeyRow;
        // Example: a 208-pixel screen gives a band top, and starting scroll position, of about 36.
        scrollPos = scrollLimit = FixedPoint.mul(gridTopRatio, FixedPoint.fromInt(GameCanvas.screenHeight)).toInt();
        MenuItem.setMode((byte)-1);
        selectSoftkeyRow(4);
        contentHeight = 0;
        for (int i = 0; i < gridCells.length; i++) {
            contentHeight += Card.rowHeight();
            if (gridTextIds[i] != -1)
                contentHeight += activeFont.measureHeight(gridTexts[i], 0, gridTexts[i].length) + activeFont.lineHeight;
        }
    }

    /**
     * Grid rows are filled only up to the first empty recentResults entry. The rows after it stay
     * null, which paintGrid treats as the end of the grid.
     */
    private static void setupStatsGrid(byte returnTo) {
        if (GameController.humanFighter == null)
            return;
        final Fighter f = GameController.humanFighter;
        headerText = textBundle.getLine(230);
        gridCells = new Card[5][5];
        gridTexts = new char[5][];
        for (int i = 0; i < gridCells.length && f.recentResults[i] != null; i++) {
            for (int j = 0; j < gridCells[i].length; j++)
                gridCells[i][j] = new Card(f.recentResults[i].best[j].suit, f.recentResults[i].best[j].rank);
            gridTexts[i] = GameController.categoryName(f.recentResults[i].category);
        }
        backState = returnTo;
        scrollPos = scrollLimit = FixedPoint.mul(gridTopRatio, FixedPoint.fromInt(GameCanvas.screenHeight)).toInt();
        MenuItem.setMode((byte)-1);
        savedMenu = softkeyRow;
        selectSoftkeyRow(4);
        setNextState((byte)12);
        contentHeight = 0;
        for (int i = 0; i < gridCells.length; i++) {
            contentHeight += Card.rowHeight();
            if (gridTexts[i] != null)
                contentHeight += activeFont.measureHeight(gridTexts[i], 0, gridTexts[i].length) + activeFont.lineHeight;
        }
    }

    private static void paintGrid(Graphics g, Card[][] items, char[][] itemsTexts) {
        MenuItem.drawBackground(g);
        MenuItem.drawText(g, headerText, textX, textY, Graphics.TOP | Graphics.LEFT);

        final int oldClipX = g.getClipX();
        final int oldClipY = g.getClipY();
        final int oldClipW = g.getClipWidth();
        final int oldClipH = g.getClipHeight();

        // Example: height 208 and scrollLimit 36 give a band from y 36 that is 136 pixels tall.
        g.setClip(0, scrollLimit, GameCanvas.screenWidth, GameCanvas.screenHeight - (scrollLimit << 1));

        int y = scrollPos;
        int x = (GameCanvas.screenWidth >> 1) -
                (Card.colWidth(false) * items[0].length >> 1);

        if (items != null)
            for (int i = 0; i < items.length && items[i] != null; ++i) {
                int cellX = x;
                for (int j = 0; j < items[i].length && items[i][j] != null; ++j) {
                    items[i][j].draw(g, cellX, y, true);
                    cellX += Card.colWidth(false);
                }
                y += Card.rowHeight();

                if (itemsTexts[i] != null) {
                    activeFont.drawChars(g, itemsTexts[i], (GameCanvas.screenWidth >> 1), y,
                            Graphics.HCENTER | Graphics.TOP);
                    y += activeFont.measureHeight(itemsTexts[i], 0, itemsTexts[i].length) + activeFont.lineHeight;
                }
            }

        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);

        activeFont.drawChars(g, textBundle.getLine(188), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight -
                scrollLimit, Graphics.HCENTER | Graphics.TOP);

        paintSoftkeys(g);
    }

    /**
     * The 196640 key leaves by setting both state fields, so the return state's entry action does
     * not run and the menu stack is kept; the menu layout is redone instead.
     */
    private static void updateGridScroll() {
        MenuItem.tick();

        if (GameCanvas.consumeKey(196640)) {
            selectSoftkeyRow(savedMenu);
            nextState = currentState = backState;

            MenuItem.currentId = -1;
            MenuItem.updateLayout(activeMenu);
        }

        // Scrolling down stops once the content's bottom lies inside the band: with scrollPos 36,
        // contentHeight 300 and a band bottom of 172, it moves while 36 + 300 > 172. Scrolling up
        // is clamped to scrollLimit.
        if (GameCanvas.isKeyHeld(8448)) {
            if (scrollPos + contentHeight > GameCanvas.screenHeight - scrollLimit)
                scrollPos -= activeFont.lineHeight;
            GameCanvas.clearKeyState();
        } else if (GameCanvas.isKeyHeld(4100)) {
            scrollPos += activeFont.lineHeight;

            if (scrollPos > scrollLimit)
                scrollPos = scrollLimit;
        }
    }

    private static void paintScroll(Graphics g) {
        MenuItem.drawBackground(g);
        MenuItem.drawText(g, headerText, textX, textY, Graphics.TOP | Graphics.LEFT);

        final int oldClipX = g.getClipX();
        final int oldClipY = g.getClipY();
        final int oldClipW = g.getClipWidth();
        final int oldClipH = g.getClipHeight();

        if (screenType == 3)
            g.setClip(0, scrollLimit, GameCanvas.screenWidth, GameCanvas.screenHeight - (scrollLimit << 1));

        if (screenType == 4)
            activeFont.drawChars(g, textLines[cursorIndex], pageX[cursorIndex], scrollPos,
                    pageAnchor[cursorIndex] | Graphics.TOP);
        else
            for (int i = 0; i < textLines.length; i++)
                if (textLines[i] != null)
                    activeFont.drawChars(g, textLines[i], pageX[i], scrollPos,
                            pageAnchor[i] | Graphics.TOP);

        if (screenType == 3 || screenType == 4) {
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
            activeFont.drawChars(g, textBundle.getLine(188), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight -
                    scrollLimit, Graphics.HCENTER | Graphics.TOP);
        }

        paintSoftkeys(g);
    }

    /**
     * Handles keys for text screens. Type 1 confirms with 1310720, going to the pause menu when
     * fromPause is set, or goes back with 196640; the other types only go back, with type 3 also
     * scrolling and type 4 paging.
     */
    private static void updateScroll() {
        MenuItem.tick();
        decayOffsets();

        switch (screenType) {
            case 1:
                if (GameCanvas.consumeKey(1310720)) {
                    if (fromPause)
                        setNextState((byte)6);
                    else
                        setNextState(confirmState);

                    if (confirmed) {
                        MenuItem.currentId = -1;
                        if (activeMenu != null)
                            MenuItem.updateLayout(activeMenu);
                    }
                } else if (GameCanvas.consumeKey(196640)) {
                    setNextState(backState);
                    if (confirmed) {
                        MenuItem.currentId = -1;
                        if (activeMenu != null)
                            MenuItem.updateLayout(activeMenu);
                    }
                }
                break;

            case 2:

            case 0:

            case 3:

            case 4:
                if (GameCanvas.consumeKey(196640)) {
                    setNextState(backState);
                    if (confirmed) {
                        MenuItem.currentId = -1;
                        if (activeMenu != null)
                            MenuItem.updateLayout(activeMenu);
                    }
                }
                if (screenType == 3) {
                    // Only the first page's height limits scrolling; the test matches the grid's,
                    // with this height in place of contentHeight.
                    final int textHeight = activeFont.measureHeight(textLines[0], 0, textLines[0].length);

                    if (GameCanvas.isKeyHeld(8448)) {
                        if (scrollPos + textHeight > GameCanvas.screenHeight - scrollLimit)
                            scrollPos -= activeFont.lineHeight;
                        GameCanvas.clearKeyState();
                    } else if (GameCanvas.isKeyHeld(4100)) {
                        scrollPos += activeFont.lineHeight;

                        if (scrollPos > scrollLimit)
                            scrollPos = scrollLimit;
                    }
                } else if (screenType == 4) {
                    // 4100 moves to the previous page and 8448 to the next, within 0 to
                    // textLines.length - 1.
                    if (GameCanvas.consumeKey(4100) &&
                            cursorIndex > 0)
                        cursorIndex--;
                    else if (GameCanvas.consumeKey(8448) &&
                            cursorIndex < textLines.length - 1)
                        cursorIndex++;
                }
                break;
        }
    }

    /**
     * Shows one text page as state 11 and does nothing for null text. The text is wrapped to the
     * screen width less both margins, the other pages are cleared, top becomes both the scroll
     * start and the limit, and type 1 gets softkey row 5 while other types get row 4.
     */
    public static void showTextScreen(final char[] title, final char[] text, final int mode,
                                      final byte returnTo, final byte confirm, final int top, final int x, final int anchor) {
        if (text == null)
            return;

        headerText = title;

        textLines[0] = text;

        activeFont.insertBreaks(textLines[0], GameCanvas.screenWidth - (marginX << 1));

        for (int i = 1; i < textLines.length; i++)
            textLines[i] = null;

        screenType = mode;
        backState = returnTo;
        confirmState = confirm;
        savedMenu = softkeyRow;

        // The scroll starts at top and can never move above it.
        scrollLimit = scrollPos = top;
        pageX[0] = x;
        pageAnchor[0] = anchor;

        MenuItem.setMode((byte)-1);
        setNextState((byte)11);

        if (screenType == 1)
            selectSoftkeyRow(5);
        else
            selectSoftkeyRow(4);
    }

    /**
     * Like showTextScreen but for several pages, each wrapped to the screen width less 20. A list
     * of more than three pages, or position arrays longer than three, is ignored with no state
     * change. cursorIndex restarts at the first page.
     */
    public static void showTextList(final char[] title, final char[][] text, final int mode,
                                    final byte returnTo, final byte confirm, final int top, final int[] xPos, final int[] anchors) {
        if (text == null) return;

        if (text.length > textLines.length
                || xPos.length > pageX.length
                || anchors.length > pageAnchor.length)
            return;

        headerText = title;

        for (int i = 0; i < text.length; i++) {
            textLines[i] = text[i];
            pageX[i] = xPos[i];
            pageAnchor[i] = anchors[i];
            activeFont.insertBreaks(textLines[i], GameCanvas.screenWidth - 20);
        }

        for (int i = text.length; i < textLines.length; i++)
            textLines[i] = null;

        screenType = mode;
        cursorIndex = 0;
        backState = returnTo;
        confirmState = confirm;
        savedMenu = softkeyRow;
        scrollLimit = scrollPos = top;
        MenuItem.setMode((byte)-1);
        setNextState((byte)11);
        if (screenType == 1)
            selectSoftkeyRow(5);
        else
            selectSoftkeyRow(4);
    }

    private static char[][] buildHelpPages() {
        char[][] pages = new char[2][];

        TextTable.clearBuffer();
        TextTable.buffer.insert(0, textBundle.getLine(189));
        for (int i = 190; i < 199; i++) {
            TextTable.buffer.append("\n\n");
            TextTable.buffer.append(textBundle.getLine(i));
        }
        pages[0] = TextTable.toChars(TextTable.buffer);

        TextTable.clearBuffer();
        TextTable.buffer.insert(0, textBundle.getLine(200));
        TextTable.buffer.append("\n\n");
        TextTable.buffer.append(textBundle.getLine(199));
        TextTable.buffer.append("\n\n");
        TextTable.buffer.append(textBundle.getLine(201));
        for (int i = 202; i < 210; i++) {
            TextTable.buffer.append("\n\n");
            TextTable.buffer.append(textBundle.getLine(i));
        }
        pages[1] = TextTable.toChars(TextTable.buffer);

        return pages;
    }

    /**
     * Title for the game type screen.
     */
    private static char[] getNameHint() {
        return textBundle.getLine( 211);
    }

    /**
     * Six sections, each a heading line (212 to 217) with its value on the next line and a line
     * holding one space between sections. The first value is the number passed in; the rest are
     * the given text lines.
     */
    private static char[] buildGameTypeText(final int value, final char[] line1, final char[] line2,
                                         final char[] line3, final char[] line4, final char[] line5) {
        TextTable.clearBuffer();

        TextTable.buffer.insert(0, textBundle.getLine( 212));
        TextTable.buffer.append("\n");
        TextTable.buffer.append(value);
        TextTable.buffer.append("\n \n");
        TextTable.buffer.append(textBundle.getLine( 213));
        TextTable.buffer.append("\n");
        TextTable.buffer.append(line1);
        TextTable.buffer.append("\n \n");
        TextTable.buffer.append(textBundle.getLine( 214));
        TextTable.buffer.append("\n");
        TextTable.buffer.append(line2);
        TextTable.buffer.append("\n \n");
        TextTable.buffer.append(textBundle.getLine( 215));
        TextTable.buffer.append("\n");
        TextTable.buffer.append(line3);
        TextTable.buffer.append("\n \n");
        TextTable.buffer.append(textBundle.getLine( 216));
        TextTable.buffer.append("\n");
        TextTable.buffer.append(line4);
        TextTable.buffer.append("\n \n");
        TextTable.buffer.append(textBundle.getLine( 217));
        TextTable.buffer.append("\n");
        TextTable.buffer.append(line5);

        return TextTable.toChars(TextTable.buffer);
    }

    public static char[][] buildResultsPages() {
        char[][] text = new char[2][];

        TextTable.clearBuffer();

        if (GameController.humanFighter == null) {
            TextTable.buffer.insert(0, textBundle.getLine(43));
            text[0] = TextTable.toChars(TextTable.buffer);
            TextTable.clearBuffer();
            text[1] = TextTable.toChars(TextTable.buffer);
            return text;
        }

        TextTable.buffer.insert(0, textBundle.getLine( 231));
        TextTable.buffer.append(" \n \n");

        for (int i = 232; i < 256; i++) {
            TextTable.buffer.append( textBundle.getLine(i));
            TextTable.buffer.append(" \n \n");
        }

        text[0] = TextTable.toChars(TextTable.buffer);

        final Fighter f = GameController.humanFighter;

        final int roundCount = GameController.roundCount;

        // avoid dividing by zero
        final int showdownCount = f.showdownCount;
        final int turnCount = f.turnCount;
        final int divShowdownCount = showdownCount == 0 ? 1 : showdownCount;
        final int divRoundCount = roundCount == 0 ? 1 : roundCount;
        final int divTurnCount = turnCount == 0 ? 1 : turnCount;

        final char[] bankedMoney = GameController.formatMoney(f.lifetimeGain);
        final char[] biggestWin = GameController.formatMoney(f.biggestWin);

        TextTable.clearBuffer();

        // A null name still fills its entry with a space, so the rows stay paired.
        if (defaultName == null) {
            TextTable.buffer.insert(0, " ");
            TextTable.buffer.append(" \n \n");
        } else {
            TextTable.buffer.insert(0, defaultName);
            TextTable.buffer.append(" \n \n");
        }

        TextTable.buffer.append(roundCount);
        TextTable.buffer.append(" \n \n");

        // Percentages truncate: 3 wins in 12 rounds give 25, and 1 in 3 gives 33.
        TextTable.buffer.append(f.winCount * 100 / divRoundCount);
        TextTable.buffer.append("% \n \n");
        TextTable.buffer.append(f.splitPotCount * 100 / divRoundCount);
        TextTable.buffer.append("% \n \n");
        TextTable.buffer.append(f.sawFlopCount * 100 / divRoundCount);
        TextTable.buffer.append("% \n \n");

        TextTable.buffer.append(showdownCount * 100 / divRoundCount);
        TextTable.buffer.append("% \n \n");
        TextTable.buffer.append(f.showdownWinCount * 100 / divShowdownCount);
        TextTable.buffer.append("% \n \n");

        TextTable.buffer.append(bankedMoney);
        TextTable.buffer.append(" \n \n");
        TextTable.buffer.append(biggestWin);
        TextTable.buffer.append(" \n \n");
        TextTable.buffer.append(f.longestDryRun);
        TextTable.buffer.append(" \n \n");
        TextTable.buffer.append(f.bestWinStreak);
        TextTable.buffer.append(" \n \n");

        TextTable.buffer.append(" \n \n");

        TextTable.buffer.append(f.allInBetCount * 100 / divTurnCount);
        TextTable.buffer.append("% \n \n");
        TextTable.buffer.append(f.foldCount * 100 / divTurnCount);
        TextTable.buffer.append("% \n \n");
        TextTable.buffer.append(f.checkCount * 100 / divTurnCount);
        TextTable.buffer.append("% \n \n");
        TextTable.buffer.append(f.callCount * 100 / divTurnCount);
        TextTable.buffer.append("% \n \n");
        TextTable.buffer.append(f.betCount * 100 / divTurnCount);
        TextTable.buffer.append("% \n \n");
        TextTable.buffer.append(f.firstRaiseCount * 100 / divTurnCount);
        TextTable.buffer.append("% \n \n");
        TextTable.buffer.append(f.reRaiseCount * 100 / divTurnCount);
        TextTable.buffer.append("% \n \n");

        final int preflopFoldRatio = f.preflopFoldCount * 100 / divRoundCount;
        final int flopFoldRatio = f.flopFoldCount * 100 / divRoundCount;
        final int turnFoldRatio = f.turnFoldCount * 100 / divRoundCount;
        final int riverFoldRatio = f.riverFoldCount * 100 / divRoundCount;
        final int wonAfterFlopRatio = f.wonAfterFlopCount * 100 / divRoundCount;

        TextTable.buffer.append(" \n \n");
        TextTable.buffer.append(preflopFoldRatio);
        TextTable.buffer.append("% \n \n");
        TextTable.buffer.append(flopFoldRatio);
        TextTable.buffer.append("% \n \n");
        TextTable.buffer.append(turnFoldRatio);
        TextTable.buffer.append("% \n \n");
        TextTable.buffer.append(riverFoldRatio);
        TextTable.buffer.append("% \n \n");
        TextTable.buffer.append(wonAfterFlopRatio);
        TextTable.buffer.append("% \n \n");

        text[1] = TextTable.toChars(TextTable.buffer);

        return text;
    }

    /**
     * Entry action of state 13. In MIDP, platformRequest returns true when the MIDlet must exit
     * before the request is handled, so the flow moves to state 0 and the MIDlet is destroyed. On
     * false it waits one second and stays in 13, whose tick, finishLink, returns to the menu. If
     * the request throws, the URL is shown on a text screen that returns to the main menu.
     */
    private static void launchLink() {
        try {
            if (MIDletMM.m_MIDlet.platformRequest(GameCanvas.gameUrl)) {
                setNextState((byte)0);
                MIDletMM.m_MIDlet.notifyDestroyed();
                GameCanvas.clearKeyState();
                GameCanvas.clearKeyRepeat();
            } else {
                Thread.sleep(1000L);
                GameCanvas.clearKeyState();
                GameCanvas.clearKeyRepeat();
            }
        } catch (Exception e) {

            TextTable.clearBuffer();
            TextTable.buffer.insert(0, textBundle.getLine(257));
            TextTable.buffer.append('\n');
            TextTable.buffer.append(GameCanvas.gameUrl);

            GameCanvas.clearKeyState();
            GameCanvas.clearKeyRepeat();
            showTextScreen(null, TextTable.toChars(TextTable.buffer), 0,
                    (byte) 4, (byte) -1, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth >> 1, Graphics.HCENTER);
        }
    }

    /**
     * Clears the menu and returns to the main menu, restoring the softkey row saved when the link
     * screen opened and clearing pending keys.
     */
    private static void finishLink() {
        activeMenu = null;
        setNextState((byte)4);
        MenuItem.setMode((byte)0);
        selectSoftkeyRow(savedMenu);
        GameCanvas.clearKeyState();
        GameCanvas.clearKeyRepeat();
    }
}
