import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game screen. GameFlow sets a table up here and then, once per frame, lets getStatus run it
 * and paint draw it. Before each frame of the table the HUD takes the player's keys: the action
 * and bet menus and the screens that wait for the select key. The class also keeps the saved
 * tables and the tutorial script; the last section holds the career state.
 */
public final class GameState
{
    /** Sub-state of the game screen. 1 is PLAYING, the only value GameCanvas pauses from. */
    public static int stateCode;
    /** True from the moment a table is set up until its game ends or is left. */
    public static boolean stateActive;
    /** The softkey row (a GameFlow.menuTable index) the game screen shows; resuming restores it. */
    public static byte slotIndex;
    /** When getStatus last ran the table, so reset can tell how long the pause lasted. */
    private static long lastFrame;

    /** Softkey frames (R7.PAK 1), loaded by GameFlow. */
    public static SpriteSheet menuSheet;
    /** Table icons (R2.PAK 5), loaded by GameFlow: dealing marker, dealer button. */
    public static SpriteSheet iconSheet;

    /** The action menu or the bet menu waits for the player. enterStage clears it. */
    public static boolean menuOpen;
    /** A screen waits for the select key; the table stands still meanwhile. enterStage clears it. */
    public static boolean dialogOpen;
    /** A timed message is showing. */
    public static boolean busy;

    /** Fold, check or call, bet or raise: the chosen index is GameController.selectedAction. */
    private static MenuItem actionMenu;
    /** Screen 0 is open: the player marks the card to throw away. */
    private static boolean choosingCard;
    private static char[][] messageLines;
    private static long messageEnd;
    private static char[][] helpLines;
    private static char[] helpTitle;
    private static long helpEnd;
    /** The queued result the open screen shows, if any. */
    private static char[][] dialogLines;
    /** Where the open screen points, or a negative y for no pointer. */
    private static int pointerX;
    private static int pointerY;

    /** Help line ids of showHelp: 0 the menu keys, 1 the menu keys and the hint key. */
    private static final short[][] helpTexts = { { 73, 74 }, { 73, 74, 75 } };

    // ---------------------------------------------------------------------------- game screen

    public static void setStage(int code)
    {
        stateCode = code;
    }

    /** Sets up a normal game or the tutorial; the game settings give the seats and the stacks. */
    public static void prepare()
    {
        openTable(0, 0);
    }

    /**
     * Loads the table images if needed, enters the stage, continuing the saved table of the game
     * mode when there is one, and starts the first hand. The tutorial starts at script step 0.
     * Every seat gets a random opponent. seats and stack (an index into startAmounts) count in
     * career mode only.
     */
    private static void openTable(int seats, int stack)
    {
        // enterStage reads settings 5 to 8 as the characters of the first four opponents, where -1
        // lets it pick one. settings[3], the career difficulty, stays 0: the intro-shown flags
        // have one entry.
        byte[] settings = { 0, 0, (byte) seats, 0, (byte) stack, -1, -1, -1, -1 };
        if (GameController.groundImage == null)
        {
            GameController.background = new SpriteSheet();
            GameController.background.load(MIDletMM.m_MIDlet, "R1.PAK", 1);
            GameController.background.image = ResourceLoader.loadImage("R1.PAK", 0, MIDletMM.m_MIDlet);
            GameController.groundImage = ResourceLoader.loadImage("R1.PAK", 2, MIDletMM.m_MIDlet);
        }
        closeHud();
        lastFrame = System.currentTimeMillis();
        GameController.fastMode = false;
        // The hand count is per table; a saved table does not keep it either.
        GameController.handsPlayed = 0;
        GameController.enterStage(canEnter(GameController.gameMode, true), settings);
        stateActive = true;
        selectRow(1);
        GameController.beginGame(false, false);
        if (GameController.tutorialActive) GameController.advanceMessage(0);
    }

    /**
     * Runs one frame: the HUD takes its keys, then the table moves on. Returns 2 when the pause
     * softkey is pressed, 0 once the game is over and the last screen has been closed, and 1
     * otherwise.
     */
    public static int getStatus()
    {
        if (GameFlow.getMenuValue(1) == 0 && GameCanvas.consumeKey(262144)) return 2;
        handleKeys();
        GameController.tick();
        lastFrame = System.currentTimeMillis();
        busy = messageEnd > lastFrame;
        // A result not yet shown, such as the end of the game, gets its screen now.
        if (!dialogOpen && !GameController.pendingEvents.isEmpty())
        {
            openDialog(-1, -1);
            showKeys();
        }
        return GameController.state == 2 && !dialogOpen ? 0 : 1;
    }

    /**
     * Continue from the pause menu: the table goes on where it stopped. The time spent paused is
     * not play time, so the clocks of the hand and of the turn move on by it.
     */
    public static void reset()
    {
        long paused = System.currentTimeMillis() - lastFrame;
        GameController.roundStartTime += paused;
        GameController.turnStartTime += paused;
    }

    /** The game is over: GameCanvas no longer pauses into it. */
    public static void finishStage()
    {
        stateActive = false;
        stateCode = 0;
    }

    /** Entering the main menu drops the table in memory, finished or not. Saves are kept. */
    public static void clearProgress()
    {
        finishStage();
        closeHud();
        GameController.background = null;
        GameController.groundImage = null;
    }

    /** Before every hand outside the tutorial: a player who folded the last hand is back in. */
    public static void prepareRound()
    {
        GameController.fastMode = false;
    }

    public static void paint(Graphics g)
    {
        GameController.paint(g);
        GameController.paintSlots(g);
        char[] hint = GameController.buildHud();
        if (hint != null) GameFlow.fontLarge.drawChars(g, hint, 2, 2, Graphics.TOP | Graphics.LEFT);

        // Menus and help stand above the player's cards, messages and screens in the middle.
        int lineHeight = GameFlow.fontLarge.lineHeight;
        int y = GameCanvas.screenHeight - 51;
        // Each field is read once: paint may run beside the frame that changes them.
        MenuItem menu = GameController.activeMenu;
        if (menu == null) menu = actionMenu;
        if (menuOpen && menu != null)
        {
            y -= menu.lines.length * lineHeight;
            drawLines(g, menu.lines, y, menu.selectedIndex);
        }
        long now = System.currentTimeMillis();
        char[][] lines = helpLines;
        if (lines != null && (helpEnd < 0 || now < helpEnd))
        {
            y -= lines.length * lineHeight;
            drawLines(g, lines, y, -1);
            char[] title = helpTitle;
            if (title != null) GameController.drawText(g, title, GameCanvas.centerX, y - lineHeight, 0, 17);
        }
        if (messageEnd > now) drawLines(g, messageLines, GameCanvas.screenHeight / 3, -1);
        if (dialogOpen)
        {
            lines = dialogLines;
            if (lines != null) drawLines(g, lines, GameCanvas.centerY, 0);
            if (pointerY >= 0)
            {
                g.setColor(0xffffff);
                g.fillTriangle(pointerX - 6, pointerY - 10, pointerX + 6, pointerY - 10, pointerX, pointerY);
            }
        }
        GameFlow.paintMenuItems(g);
    }

    /** Draws lines centred one under another from y on black, line selected on the highlight colour. */
    private static void drawLines(Graphics g, char[][] lines, int y, int selected)
    {
        for (int i = 0; i < lines.length; i++)
        {
            if (lines[i] != null)
                GameController.drawText(g, lines[i], GameCanvas.centerX, y, i == selected ? 0xbcbc37 : 0, 17);
            y += GameFlow.fontLarge.lineHeight;
        }
    }

    private static void selectRow(int row)
    {
        slotIndex = (byte) row;
        GameFlow.selectMenuItem(row);
    }

    /** Select and pause while something waits for the player, back and pause in the bet menu. */
    private static void showKeys()
    {
        if (dialogOpen || choosingCard) selectRow(2);
        else if (GameController.activeMenu != null) selectRow(3);
        else selectRow(menuOpen ? 2 : 1);
    }

    // ------------------------------------------------------------------------------------ HUD

    private static void handleKeys()
    {
        if (dialogOpen)
        {
            if (GameFlow.isAnyKeyHeld()) closeDialog();
            return;
        }
        if (choosingCard)
        {
            chooseCard();
            return;
        }
        if (!menuOpen) return;
        int keys = GameCanvas.getKeyState();
        MenuItem betMenu = GameController.activeMenu;
        if (betMenu == null)
        {
            if ((keys & 0x3104) != 0) actionMenu.navigate(4100, 8448, keys);
            if (GameFlow.isAnyKeyHeld())
            {
                // For a bet or raise GameController then opens the bet menu.
                GameController.selectedAction = actionMenu.selectedIndex;
                closeMenu();
            }
            return;
        }
        if ((keys & 0xcc50) != 0)
        {
            GameCanvas.releaseKey(0xcc50);
            betMenu.setLine(0, GameController.decodeFlags(keys));
        }
        if (GameFlow.isActionPressed())
        {
            // Back returns to the action menu.
            GameController.activeMenu = null;
            helpLines = null;
            showKeys();
        }
        else if (GameFlow.isAnyKeyHeld())
        {
            // The amount is in GameController.betAmount; autoAction plays the bet or raise.
            GameController.activeMenu = null;
            GameController.autoAction = true;
            closeMenu();
        }
    }

    private static void closeMenu()
    {
        menuOpen = false;
        helpLines = null;
        showKeys();
    }

    /** Screen 0: 4 and 6 move the mark over the player's cards, select throws the marked one away. */
    private static void chooseCard()
    {
        MoveHistory hand = GameController.fighters[0].history;
        int next = hand.selected;
        if (GameCanvas.consumeKey(0x4010)) next--;
        else if (GameCanvas.consumeKey(0x8040)) next++;
        if (next != hand.selected && next >= 0 && next < hand.cards.size())
        {
            hand.cardAt(hand.selected).state = 0;
            hand.selected = next;
            hand.cardAt(next).state = 1;
        }
        if (GameFlow.isAnyKeyHeld())
        {
            hand.discard(hand.selected);
            // Phase -2 tells GameController that the player is done.
            hand.phase = -2;
            choosingCard = false;
            showKeys();
        }
    }

    private static void openDialog(int x, int y)
    {
        dialogOpen = true;
        pointerX = x < 0 ? GameCanvas.centerX : x;
        pointerY = y;
        showQueued();
    }

    private static void showQueued()
    {
        Vector queue = GameController.pendingEvents;
        dialogLines = queue.isEmpty() ? null : (char[][]) queue.firstElement();
    }

    /**
     * Closing a screen takes the result it showed off the queue. Leaving the intro screen (state
     * 20) takes the player's intro line away and starts the deal. In the tutorial the coach goes
     * on with the rest of the script step; the last step may come after the game has ended and
     * its text has been dropped.
     */
    private static void closeDialog()
    {
        dialogOpen = false;
        if (dialogLines != null) GameController.pendingEvents.removeElementAt(0);
        dialogLines = null;
        showKeys();
        if (GameController.state == 20)
        {
            GameController.fighters[0].clearMessage();
            GameController.setState(1);
        }
        else if (GameController.tutorialActive && GameController.tutorialText != null)
            GameController.nextMessage();
    }

    private static void closeHud()
    {
        menuOpen = false;
        dialogOpen = false;
        choosingCard = false;
        actionMenu = null;
        GameController.activeMenu = null;
        messageEnd = 0;
        busy = false;
        helpLines = null;
        dialogLines = null;
        GameController.pendingEvents.removeAllElements();
    }

    /** The player's turn: lines are fold, check or call, and bet or raise (null when not allowed). */
    public static MenuItem openMenu(char[][] lines, int mode)
    {
        actionMenu = MenuItem.createFromText(lines, null, mode);
        menuOpen = true;
        showKeys();
        return actionMenu;
    }

    /**
     * The amount of a bet or raise, shown as text, which GameController keeps as activeMenu.
     * 4/6, * and # change the amount through GameController.decodeFlags.
     */
    public static MenuItem openBetMenu(char[] text, int mode)
    {
        MenuItem menu = MenuItem.createFromText(new char[][] { text }, null, mode);
        menuOpen = true;
        GameController.activeMenu = menu;
        showKeys();
        return menu;
    }

    /** Help lines above the menu, under title if any, for time ms or (time -1) until the menu closes. */
    public static void showLines(char[][] lines, char[] title, long time)
    {
        helpLines = lines;
        helpTitle = title;
        helpEnd = time < 0 ? -1 : System.currentTimeMillis() + time;
    }

    /** Tutorial help at the player's turn: 0 the menu keys, 1 the menu keys and the hint key. */
    public static void showHelp(int n)
    {
        char[][] lines = new char[helpTexts[n].length][];
        for (int i = 0; i < lines.length; i++) lines[i] = GameFlow.textBundle.getLine(helpTexts[n][i]);
        showLines(lines, null, -1L);
    }

    /** One or two lines (second may be null) in the middle of the table for time ms. */
    public static void showMessage(char[] first, char[] second, long time)
    {
        messageLines = new char[][] { first, second };
        messageEnd = System.currentTimeMillis() + time;
        busy = true;
    }

    /**
     * Announces a result. 0: the player wins the pot and 1: an opponent wins it while the player
     * is still in the hand, a being "NAME - WINS -" and b the amount; 2: one winner of a split pot
     * (a the name); 3: the player has won the game (a the stack); 4: the player is out of chips.
     * A split share shows as a message. The others are queued in GameController.pendingEvents,
     * which the end of the game waits on, and each gets a screen in turn.
     */
    public static void announce(int kind, char[] a, char[] b)
    {
        switch (kind)
        {
            case 2:
                showMessage(TextTable.concat(TextTable.concat(a, TextTable.SEP), GameFlow.textBundle.getLine(62)),
                        b, 2400L);
                break;
            case 3:
                GameController.pendingEvents.addElement(new char[][] { GameFlow.textBundle.getLine(38), a });
                break;
            case 4:
                GameController.pendingEvents.addElement(new char[][] { GameFlow.textBundle.getLine(39) });
                break;
            default:
                GameController.pendingEvents.addElement(new char[][] { a, b });
                break;
        }
    }

    /**
     * Shows the first queued result, or the line the tutorial's coach has just said, on a screen
     * that waits for the select key. A result announced while a screen is open shows on that
     * screen.
     */
    public static void showPending()
    {
        if (!GameController.pendingEvents.isEmpty() || GameController.tutorialActive
                && GameController.fighters[GameController.tutorialFighter].bubble != null)
        {
            if (dialogOpen) showQueued();
            else openDialog(-1, -1);
            showKeys();
        }
    }

    public static void openScreen(int id, int row)
    {
        openScreenAt(id, row, -1, -1);
    }

    /**
     * Opens screen id. 0: the player marks a card to throw away. 1: the player has folded, and the
     * rest of the hand runs without delays. 3: a screen that waits for the select key, pointing
     * down at (x, y) when y is not negative; x -1 is the middle of the screen. row is the softkey
     * row to show, or -1 to keep the current one.
     */
    public static void openScreenAt(int id, int row, int x, int y)
    {
        switch (id)
        {
            case 0:
                choosingCard = true;
                break;
            case 1:
                GameController.fastMode = true;
                break;
            case 3:
                openDialog(x, y);
                break;
        }
        if (row >= 0) selectRow(row);
    }

    /** The screen waits for the player: the table stands still. */
    public static boolean isBlocking()
    {
        return dialogOpen;
    }

    // ---------------------------------------------------------------------------- saved games

    /** Record store of the saved table of game mode i (0 normal, 1 career, 2 tutorial). */
    public static String slotKey(int i)
    {
        return "SLOT" + i;
    }

    /** Saves the table after every hand. The tutorial is never saved. */
    public static void autoSave()
    {
        if (GameController.tutorialGame) return;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GameController.saveState(new DataOutputStream(bytes));
        SaveStore.write(slotKey(GameController.gameMode), 1, bytes.toByteArray());
    }

    /** Continues the saved table of the game mode. A record that fails to load is deleted. */
    public static boolean loadSaved()
    {
        byte[] data = SaveStore.read(slotKey(GameController.gameMode), 1);
        if (data == null) return false;
        if (GameController.loadState(new DataInputStream(new ByteArrayInputStream(data)))) return true;
        SaveStore.delete(slotKey(GameController.gameMode));
        return false;
    }

    /**
     * True when there is something to continue in game mode mode: a saved table or, unless
     * tableOnly, a career under way.
     */
    public static boolean canEnter(int mode, boolean tableOnly)
    {
        if (SaveStore.read(slotKey(mode), 1) != null) return true;
        return !tableOnly && mode == 1 && SaveStore.read("CAREER", 1) != null;
    }

    /** A new game instead of the saved one: drops the saved table and, if career, the career. */
    public static void resetRank(boolean career)
    {
        SaveStore.delete(slotKey(GameController.gameMode));
        if (career && GameController.gameMode == 1) SaveStore.delete("CAREER");
    }

    /** The game has ended, won or lost, so its table can no longer be continued. */
    public static void endGame(boolean won)
    {
        if (!GameController.tutorialGame) SaveStore.delete(slotKey(GameController.gameMode));
    }

    // ------------------------------------------------------------------------------- tutorial

    /**
     * Scripted deals as (suit, rank) pairs: [preset][0] the player's cards, [1] the cards of seat
     * 2, [2] the five board cards. Preset 0 is the tutorial hand: the ace and king of suit 0 make
     * a pair of kings on the flop and a flush on the river.
     */
    public static final byte[][][] presetCards = {
        { { 0, 12, 0, 11 }, { 2, 11, 2, 10 }, { 1, 11, 0, 5, 3, 0, 0, 7, 0, 2 } }
    };

    /**
     * The coach's lines per tutorial (GameController.tutorialIndex) and step. Each entry is a line
     * of GameController.tutorialText that the player acknowledges with the select key; with flag
     * 0x1000 the next entry is the y of a pointer (204 is just above the board cards). Step 0
     * opens the hand, and GameController moves one step on at each point where the hand stops for
     * the player: after the deal, at the first turn, the flop, after the bet, the calls, the turn,
     * the check, the coach's bet, the fold, the next turn, the river, the two shown hands, the
     * payout and the end. The last step has one line, as the text is dropped when the game ends.
     */
    public static final short[][][] tutorialScripts = {
        {
            { 0, 1, 2, 3, 4, 5, 6, 7, 8 },
            { 9, 10, 11, 12, 13, 14, 15, 16 },
            { 17, 18, 19, 20, 21, 22, 23, 24, 25 },
            { 0x1000 | 26, 204, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36 },
            { 37, 38, 39, 40 },
            { 41, 42, 43 },
            { 0x1000 | 44, 204, 45, 46 },
            { 47 },
            { 48 },
            { 49 },
            { 50, 51, 52, 53 },
            { 0x1000 | 54, 204, 55, 56, 57 },
            { 58 },
            { 59, 60 },
            { 61, 62 },
            { 63, 64, 65, 66, 67, 68, 69, 70, 71 },
            { 72 }
        }
    };

    // ================================================================================= career
    // Game mode 1. GameController and Fighter read this state; the normal game and the tutorial
    // leave it at its defaults.

    /** Career progress; below 6 a bust player is taunted. */
    public static int careerLevel;
    /** Career goals, 1 set and 2 reached: [0] bust character 5, [1] character 11, [4] survive 9's grab. */
    public static byte[] goals = new byte[5];
    /** Story modifiers, 1 on: [2] opponents a skill step better, [3] one worse, [5] character 9 plays all. */
    public static byte[] modifiers = new byte[6];
    /** While set, character 10 plays as type 1. */
    public static boolean eventFlag;
    /** Extra lives: a bust player is refilled to the starting stack while any are left. */
    public static int revives;
    /** The player's folds per 100 hands, written after every career hand. */
    public static int foldRate;
    /** The win rate character 9's grab is measured against. */
    public static int targetRate;
    /** Starting stack of a career table, indexed by its settings[4]. */
    public static final int[] startAmounts = { 1000, 2500, 5000, 10000, 25000, 50000, 100000 };
    /** Presets (presetCards rows) of the bonus hands per table; state 19 shows row 1. */
    public static byte[][] bonusHands = { {}, {} };

    /** Cut-scene layout, read by Unit and Label. */
    public static int layoutMode;
    public static int screen;
    public static int activeGroup;
    public static int clipUnit;

    /** Starts or continues a career table: three opponents, the stack of the career level. */
    public static void startRun()
    {
        setStage(1);
        openTable(4, careerLevel);
    }

    public static void paintBackground(Graphics g)
    {
        MenuItem.drawBackground(g);
    }
}
