import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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
    /** The softkey row (a GameFlow.softkeyTable index) the game screen shows; resuming restores it. */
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
    /**
     * Two lines, the second possibly null, shown until messageEnd.
     */
    private static char[][] messageLines;
    private static long messageEnd;
    private static char[][] helpLines;
    private static char[] helpTitle;
    /**
     * -1 keeps the help up until closeMenu or back clears helpLines.
     */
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

    /**
     * Sets up a normal game or the tutorial; the game settings give the seats and the stacks.
     * Every seat gets a random opponent.
     */
    public static void prepare()
    {
        // enterStage reads settings 5 to 8 as the characters of the first four opponents, where -1
        // lets it pick one. Settings 2 to 4 count in career mode only.
        openTable(new byte[] { 0, 0, 0, 0, 0, -1, -1, -1, -1 });
    }

    /**
     * Loads the table images if needed, enters the stage with settings, continuing the saved
     * table of the game mode when there is one, and starts the first hand. The tutorial starts at
     * script step 0.
     */
    private static void openTable(byte[] settings)
    {
        // The check on groundImage gates all three loads; clearProgress nulls it, so the next
        // table loads them again.
        if (GameController.groundImage == null)
        {
            GameController.background = new SpriteSheet();
            GameController.background.load(MIDletMM.m_MIDlet, "R1.PAK", 1);
            GameController.background.image = ResourceLoader.loadImage("R1.PAK", 0, MIDletMM.m_MIDlet);
            GameController.groundImage = ResourceLoader.loadImage("R1.PAK", 2, MIDletMM.m_MIDlet);
        }
        // The queue is emptied before enterStage, so no result from an earlier table reaches the
        // new one.
        closeHud();
        // A pause before the first frame is then measured from the setup of the table.
        lastFrame = System.currentTimeMillis();
        GameController.fastMode = false;
        // The hand count is per table; a saved table brings back its own.
        GameController.handsPlayed = 0;
        // Only a saved table decides whether to continue; a CAREER record on its own starts a new
        // table.
        GameController.enterStage(canEnter(GameController.gameMode, true), settings);
        stateActive = true;
        selectRow(1);
        GameController.beginGame(false, false);
        if (GameController.tutorialActive) GameController.advanceMessage(0);
    }

    /**
     * Runs one frame: the HUD takes its keys, then the table moves on; a career story screen
     * (stateCode 2) runs instead of the table. Returns 2 when the pause softkey is pressed, 0
     * once the game is over and the last screen has been closed, and 1 otherwise.
     */
    public static int getStatus()
    {
        // The key pauses only while softkey 1 shows frame 0.
        if (GameFlow.getSoftkeyFrame(1) == 0 && GameCanvas.consumeKey(262144)) return 2;
        // A story screen skips the HUD and the table.
        if (stateCode == 2) return updateStory();
        handleKeys();
        GameController.tick();
        // Taken after tick, so reset measures the pause from the end of the last frame that ran.
        lastFrame = System.currentTimeMillis();
        busy = messageEnd > lastFrame;
        // During the bonus round each fully shown hand queues its own screen.
        if (bonusPlayed) holdBonusHand();
        // A result not yet shown, such as the end of the game, gets its screen now.
        if (!dialogOpen && !GameController.pendingEvents.isEmpty())
        {
            openDialog(-1, -1);
            showKeys();
        }
        // State 2 is the end of the game; an open screen holds the return until it is closed.
        if (GameController.state != 2 || dialogOpen) return 1;
        // A career table goes on to its bonus round and story screen.
        if (tableResult == 0) return 0;
        // closeLevel starts either the bonus round or the story screen, so the game screen stays.
        closeLevel();
        return 1;
    }

    /**
     * Continue from the pause menu: the table goes on where it stopped. The time spent paused is
     * not play time, so the clocks of the hand and of the turn move on by it.
     */
    public static void reset()
    {
        // A pause of 5000 ms moves both start times 5000 ms later, so timed turns do not run out
        // over it.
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

    /**
     * Entering the main menu drops the table or story screen in memory, finished or not. Saves
     * are kept.
     */
    public static void clearProgress()
    {
        finishStage();
        closeHud();
        closeStory();
        // With groundImage null, openTable loads the table images again.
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
        if (stateCode == 2)
        {
            Unit.paintSlots(g);
            // The last slot may have left a clip of its own.
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameFlow.paintSoftkeys(g);
            return;
        }
        GameController.paint(g);
        GameController.paintMessages(g);
        char[] hint = GameController.buildHud();
        if (hint != null) GameFlow.fontLarge.drawChars(g, hint, 2, 2, Graphics.TOP | Graphics.LEFT);

        // Menus and help stand above the player's cards, messages and screens in the middle.
        int lineHeight = GameFlow.fontLarge.lineHeight;
        // Blocks stack upward from 51 px above the bottom: the menu first, then the help above it.
        int y = GameCanvas.screenHeight - 51;
        // Each field is read once: paint may run beside the frame that changes them.
        MenuItem menu = GameController.activeMenu;
        // The bet menu wins over the action menu while both exist.
        if (menu == null) menu = actionMenu;
        if (menuOpen && menu != null)
        {
            y -= menu.lines.length * lineHeight;
            drawLines(g, menu.lines, y, menu.selectedIndex);
        }
        long now = System.currentTimeMillis();
        char[][] lines = helpLines;
        // helpEnd -1 shows the help for as long as helpLines is set.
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
                // A 12 px wide, 10 px tall triangle with its tip on (pointerX, pointerY).
                g.fillTriangle(pointerX - 6, pointerY - 10, pointerX + 6, pointerY - 10, pointerX, pointerY);
            }
        }
        GameFlow.paintSoftkeys(g);
    }

    /** Draws lines centred one under another from y on black, line selected on the highlight colour. */
    private static void drawLines(Graphics g, char[][] lines, int y, int selected)
    {
        for (int i = 0; i < lines.length; i++)
        {
            if (lines[i] != null)
                GameController.drawText(g, lines[i], GameCanvas.centerX, y, i == selected ? 0xbcbc37 : 0, 17);
            // A null line still takes its height, so a one-line message keeps the same place.
            y += GameFlow.fontLarge.lineHeight;
        }
    }

    private static void selectRow(int row)
    {
        slotIndex = (byte) row;
        GameFlow.selectSoftkeyRow(row);
    }

    /** Select and pause while something waits for the player, back and pause in the bet menu. */
    private static void showKeys()
    {
        // Order matters: a screen or the card choice goes before the bet menu, which goes before
        // the action menu.
        if (dialogOpen || choosingCard) selectRow(2);
        else if (GameController.activeMenu != null) selectRow(3);
        else selectRow(menuOpen ? 2 : 1);
    }

    // ------------------------------------------------------------------------------------ HUD

    private static void handleKeys()
    {
        // An open screen takes all keys; only select closes it.
        if (dialogOpen)
        {
            if (GameFlow.isSelectPressed()) closeDialog();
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
            if (GameFlow.isSelectPressed())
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
            betMenu.setLine(0, GameController.adjustBet(keys));
        }
        if (GameFlow.isBackPressed())
        {
            // Back returns to the action menu.
            GameController.activeMenu = null;
            // Back also drops the help shown over the bet menu, even help with no end time.
            helpLines = null;
            showKeys();
        }
        else if (GameFlow.isSelectPressed())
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
        // consumeKey takes the press, so one press moves the mark one card.
        if (GameCanvas.consumeKey(0x4010)) next--;
        else if (GameCanvas.consumeKey(0x8040)) next++;
        // The mark stays on the first or last card instead of wrapping.
        if (next != hand.selected && next >= 0 && next < hand.cards.size())
        {
            hand.cardAt(hand.selected).state = 0;
            hand.selected = next;
            // State 1 draws the marked card 5 px higher.
            hand.cardAt(next).state = 1;
        }
        if (GameFlow.isSelectPressed())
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
        // The head of the queue is only read; closeDialog takes it off.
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
        // A tutorial screen with no queued result removes nothing from the queue.
        if (dialogLines != null) GameController.pendingEvents.removeElementAt(0);
        dialogLines = null;
        showKeys();
        if (GameController.state == 20)
        {
            GameController.fighters[0].clearMessage();
            // The intro screen starts the deal only once the player closes it.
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
        // Queued results from the table left behind are dropped with it.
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
     * 4/6, * and # change the amount through GameController.adjustBet.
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
        // Any negative time is stored as -1, which paint reads as no end.
        helpEnd = time < 0 ? -1 : System.currentTimeMillis() + time;
    }

    /** Tutorial help at the player's turn: 0 the menu keys, 1 the menu keys and the hint key. */
    public static void showHelp(int n)
    {
        // n must be 0 or 1; other values throw.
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
                // Kinds 0, 1 and any other value not listed queue a and b as two lines.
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
        // && binds tighter than ||: a queued result, or a tutorial coach with a bubble, opens the
        // screen.
        if (!GameController.pendingEvents.isEmpty() || GameController.tutorialActive
                && GameController.fighters[GameController.tutorialFighter].bubble != null)
        {
            // With a screen already open only its lines change, so the pointer stays where it was.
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
        // A negative row keeps the softkeys as they are.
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
        // Records SLOT0, SLOT1 and SLOT2, each with its data in record 1.
        return "SLOT" + i;
    }

    /**
     * Saves the table after every hand, once the bust players are off it. The tutorial is never
     * saved. A career table saves the career with it: its goals and extra lives as they are now.
     */
    public static void autoSave()
    {
        if (GameController.tutorialGame) return;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GameController.saveState(new DataOutputStream(bytes));
        SaveStore.write(slotKey(GameController.gameMode), 1, bytes.toByteArray());
        // The career is written in the same step, so the CAREER record matches the saved table.
        if (GameController.gameMode == 1) saveCareer();
    }

    /** Continues the saved table of the game mode. A record that fails to load is deleted. */
    public static boolean loadSaved()
    {
        byte[] data = SaveStore.read(slotKey(GameController.gameMode), 1);
        if (data == null) return false;
        if (GameController.loadState(new DataInputStream(new ByteArrayInputStream(data)))) return true;
        // Deleting the record keeps canEnter from offering a table that cannot load.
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
        // A CAREER record alone counts only for mode 1 and only when tableOnly is false.
        return !tableOnly && mode == 1 && SaveStore.read("CAREER", 1) != null;
    }

    /** A new game instead of the saved one: drops the saved table and, if career, the career. */
    public static void resetRank(boolean career)
    {
        SaveStore.delete(slotKey(GameController.gameMode));
        // The CAREER record goes only when career is asked for in game mode 1.
        if (career && GameController.gameMode == 1) SaveStore.delete("CAREER");
    }

    /**
     * The game has ended, won or lost, so its table can no longer be continued. A career table
     * moves the career on.
     */
    public static void endGame(boolean won)
    {
        // The tutorial writes no slot, so there is none to delete.
        if (!GameController.tutorialGame) SaveStore.delete(slotKey(GameController.gameMode));
        if (GameController.gameMode == 1) endLevel(won);
    }

    // ------------------------------------------------------------------------------- tutorial

    /**
     * Scripted deals as (suit, rank) pairs: [preset][0] the player's cards, [1] the cards of seat
     * 2, [2] the five board cards. Preset 0 is the tutorial hand: the ace and king of suit 0 make
     * a pair of kings on the flop and a flush on the river. Presets 1 to 3 are the career's bonus
     * hands (bonusHands): a royal flush, four nines and queens full of fives. They hold four
     * cards, of which a table of two or three hole cards deals the first ones, and each hand is
     * made of the first two and three board cards, so it stands in every game type.
     */
    public static final byte[][][] presetCards = {
        { { 0, 12, 0, 11 }, { 2, 11, 2, 10 }, { 1, 11, 0, 5, 3, 0, 0, 7, 0, 2 } },
        { { 0, 12, 0, 11, 1, 0, 3, 5 }, {}, { 0, 10, 2, 2, 0, 9, 1, 7, 0, 8 } },
        { { 0, 7, 1, 7, 2, 2, 3, 4 }, {}, { 2, 7, 0, 11, 3, 7, 1, 1, 2, 3 } },
        { { 0, 10, 1, 10, 2, 1, 3, 9 }, {}, { 0, 3, 2, 10, 3, 0, 1, 3, 2, 6 } }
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
    // Game mode 1: seven tables, each with a story screen before it and one after it, which Unit
    // composes. The career is kept in the CAREER record, and a table left half-played is the
    // saved table of mode 1, which goes on first. GameController and Fighter read the state
    // below; the normal game and the tutorial leave it at its defaults.

    /**
     * The table the career is at, 0 to 6. At 4 every stranger comes from the first sprite family;
     * below 6 a bust player is taunted.
     */
    public static int careerLevel;
    /**
     * Goals of the table, 1 set and 2 reached: [0] bust character 5 and [1] bust character 11 in
     * a pot the player wins, [4] character 9's grab.
     */
    public static byte[] goals = new byte[5];
    /**
     * Story modifiers, 1 on: [2] opponents a skill step better, [3] one worse, [5] character 9
     * plays all.
     */
    public static byte[] modifiers = new byte[6];
    /** Set once character 11 has been busted: character 10 then plays as type 1. */
    public static boolean eventFlag;
    /** Extra lives: a bust player is refilled to the starting stack while any are left. */
    public static int revives;
    /** The player's folds per 100 hands, written after every career hand. */
    public static int foldRate;
    /**
     * The player's win rate, carried from table to table. While goal 4 is set it stays as it was
     * when the table began: the mark character 9's grab is measured against.
     */
    public static int targetRate;
    /** Starting stack of a career table, indexed by its settings[4]. */
    public static final int[] startAmounts = { 1000, 2500, 5000, 10000, 25000, 50000, 100000 };
    /**
     * Presets (presetCards rows) of the bonus round that follows a won table. GameController's
     * state 19 plays row 1; row 0 has none.
     */
    public static final byte[][] bonusHands = { {}, { 1, 2, 3 } };

    /**
     * The tables, one row each: seats (the player's included), game type (a
     * GameController.holeCardCounts index), starting stack (a startAmounts index), the characters of
     * the first four opponents (-1 a stranger; a sixth seat always gets one), the goals the table
     * sets (bit i sets goals[i]) and its modifier (bit 2 sets modifiers[2]). The first opponent
     * speaks on the story screen.
     */
    private static final byte[][] levels = {
        { 4, 0, 0, 5, 3, 2, -1, 1, 0 },
        { 4, 0, 1, 6, 7, 8, -1, 0, 0 },
        { 5, 2, 2, 11, 4, 1, -1, 2, 0 },
        { 5, 4, 3, 9, 10, 0, -1, 16, 0 },
        { 6, 0, 4, -1, -1, -1, -1, 0, 0 },
        { 6, 2, 5, 10, 9, 5, 11, 0, 4 },
        { 6, 0, 6, 12, 0, 1, 2, 0, 4 }
    };

    /** Cut-scene layout, read by Unit: 1 makes every label a speech box. */
    public static int layoutMode;
    /** The story screen shown: 0 to 6 the start of that table, 7 a table won, 8 lost, 9 the career won. */
    public static int screen;
    /** The page of the story screen: labels of group 0 always show, the others on their own page. */
    public static int activeGroup;
    /** The Unit whose wipe the picture of the story screen follows. */
    public static int clipUnit;
    /** The last page of the story screen. */
    private static int lastGroup;
    /** How the career table ended, for the story screen after it: 0 not yet, 1 won, 2 lost. */
    private static int tableResult;
    /** The bonus round of the won table has begun. */
    private static boolean bonusPlayed;

    /**
     * Continues the career, or starts one when there is no CAREER record: its saved table goes on
     * at once, otherwise the story screen of its table comes first.
     */
    public static void startRun()
    {
        loadCareer();
        // A saved career table skips the story screen; otherwise the story of careerLevel comes
        // first.
        if (canEnter(1, true)) openLevel();
        else openStory(careerLevel);
    }

    /** Hands the settings of the career's table to GameController.enterStage through openTable. */
    private static void openLevel()
    {
        byte[] row = levels[careerLevel];
        // Settings 0 and 1 stay 0; table 0 gives { 0, 0, 4, 0, 0, 5, 3, 2, -1 }.
        byte[] settings = new byte[9];
        // Settings 2 to 8 are the row's first seven columns.
        for (int i = 2; i < 9; i++) settings[i] = row[i - 2];
        closeStory();
        setStage(1);
        openTable(settings);
    }

    /** A new table of the career: its goals and modifier are set and the career saved. */
    private static void startLevel()
    {
        byte[] row = levels[careerLevel];
        // Bit i of column 7 sets goal i: table 3's 16 sets only goals[4], table 0's 1 only
        // goals[0].
        for (int i = 0; i < goals.length; i++) goals[i] = (byte) (row[7] >> i & 1);
        // Only bit 2 of column 8 counts: 4 turns modifiers[2] on.
        modifiers[2] = (byte) (row[8] >> 2 & 1);
        // Saved before the table opens, so a table left half-played comes back with these goals.
        saveCareer();
        // The loading screen covers the change from the story screen to the table.
        GameFlow.showLoading = true;
        openLevel();
    }

    /**
     * Composes story screen id with Unit (R4.PAK: the pictures and the text): three panels that
     * wipe in, the picture of the table in the top one. Before a table it is a dialogue of speech
     * boxes: the title, then page by page what the first opponent says (drawn beside it), the
     * answer beside the player's picture and the goal of the table. After a table a headline
     * tells how it went, and a page follows for each goal reached, or for the table lost.
     */
    private static void openStory(int id)
    {
        Unit.release();
        Unit.initAll();
        Unit.showBackground = true;
        Unit.textTable = TextTable.load(MIDletMM.m_MIDlet, "R4.PAK", 7, 35);
        // After a table its picture shows: a won table has already moved the career on.
        int picture = id < levels.length ? id : tableResult == 1 ? careerLevel - 1 : careerLevel;
        Unit.images = ResourceLoader.loadImages("R4.PAK", picture, 1, MIDletMM.m_MIDlet);
        int width = GameCanvas.screenWidth;
        // The panels are 112, 96 and 96 px tall at y 0, 112 and 208: 304 px in all.
        Unit.setRect(0, 0, 0, width, 112);
        Unit.setState(0, 0x203048, (byte) 1);
        Unit.setRect(1, 0, 112, width, 96);
        Unit.setState(1, 0x402818, (byte) 0x11);
        Unit.setRect(2, 0, 208, width, 96);
        Unit.setState(2, 0x183020, (byte) 1);
        clipUnit = 0;
        addSlot(0, 0, 0, 0, 32, 0);
        lastGroup = 0;
        if (id < levels.length)
        {
            layoutMode = 1;
            // Table id has text lines id * 4 to id * 4 + 3: the title, then three pages.
            addSlot(2, 0, id * 4, 4, 4, 0);
            // A character's figure starts 89 px below the point it is drawn at: -65 puts it 24 px
            // into the panel.
            if (levels[id][3] >= 0) addSlot(1, 1, levels[id][3], width - 40, -65, 0);
            addPage(1, id * 4 + 1, 8);
            // The player's picture is the name screen's, loaded there only when the name is new.
            if (GameFlow.frameImages == null)
                GameFlow.frameImages = ResourceLoader.loadImages("R0.PAK", 4, 2, MIDletMM.m_MIDlet);
            addSlot(3, 2, 0, 8, 0, 0);
            addPage(2, id * 4 + 2, 84);
            addPage(1, id * 4 + 3, 8);
        }
        else
        {
            layoutMode = 0;
            // The headline, lines 28 to 30 for screens 7 to 9: plain white text (font page 1).
            addSlot(2, 0, 21 + id, 8, 8, 1);
            if (tableResult == 2) addPage(1, 34, 8);
            else
            {
                if (goals[0] == 2) addPage(1, 31, 8);
                if (goals[1] == 2) addPage(1, 32, 8);
                if (goals[4] == 2) addPage(1, 33, 8);
            }
        }
        // The first page shows at once; a screen with no pages shows only group 0.
        activeGroup = lastGroup > 0 ? 1 : 0;
        screen = id;
        setStage(2);
        selectRow(2);
        GameFlow.showLoading = false;
    }

    /** The next page of the story screen: a speech box with text line at x in panel unit. */
    private static void addPage(int unit, int line, int x)
    {
        // Each page gets its own group, numbered from 1 up to lastGroup.
        Unit.addSlot(2, unit, (byte) line, (short) x, (short) 8, (byte) 0, (byte) 0, (byte) ++lastGroup, true);
    }

    /**
     * A slot on every page of the story screen: of type (0 picture, 1 character, 2 text, 3 the
     * player's picture) in panel unit, its picture, character or text line index at (x, y) in the
     * panel, text in font page page.
     */
    private static void addSlot(int type, int unit, int index, int x, int y, int page)
    {
        Unit.addSlot(type, unit, (byte) index, (short) x, (short) y, (byte) page, (byte) 0, (byte) 0, false);
    }

    /**
     * A frame of the story screen: the panels move on and select turns the page. After the last
     * page the table starts or, after a table, the game screen is done (status 0).
     */
    private static int updateStory()
    {
        Unit.tickAll();
        Unit.decayTimers(10);
        if (!GameFlow.isSelectPressed()) return 1;
        // On the last page, before a table (tableResult 0) the table starts; after a table the
        // game screen ends.
        if (activeGroup < lastGroup) activeGroup++;
        else if (tableResult == 0) startLevel();
        else
        {
            closeStory();
            return 0;
        }
        return 1;
    }

    /** Drops the story screen and the table result it told of. */
    private static void closeStory()
    {
        Unit.showBackground = false;
        Unit.release();
        // Clearing the result stops a later getStatus from taking a finished career table for a
        // new one.
        tableResult = 0;
    }

    /** Behind a story screen: black, and the three panels. */
    public static void paintBackground(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        Unit.paintAll(g);
    }

    /**
     * The career table is over: a won table plays the bonus round first (GameController's state
     * 19), then the story screen of the result comes.
     */
    private static void closeLevel()
    {
        if (tableResult == 1 && !bonusPlayed)
        {
            // Set first, so the next end of state 2 goes on to the story screen instead of a
            // second bonus round.
            bonusPlayed = true;
            // The player's cards stay up, and the hands are dealt at their own pace.
            GameController.fighters[0].active = true;
            GameController.fastMode = false;
            // The bonus round has no coach: with the script past its end, the calls of state 18
            // to GameController.advanceMessage say nothing.
            GameController.tutorialStep = tutorialScripts[GameController.tutorialIndex].length;
            GameController.setState(19);
            return;
        }
        // A win at table 6 moves careerLevel to 7, the number of tables, which picks screen 9.
        openStory(tableResult == 2 ? 8 : careerLevel < levels.length ? 7 : 9);
    }

    /** Each hand of the bonus round, once shown in full, waits on a screen with its name. */
    private static void holdBonusHand()
    {
        // Only a fully shown hand of state 18 queues, and never while a screen is open.
        if (GameController.state != 18 || GameController.step != 6 || dialogOpen) return;
        MoveHistory hand = GameController.fighters[0].history;
        char[][] lines = { GameController.categoryName(hand.category), hand.handName.toCharArray() };
        GameController.pendingEvents.addElement(lines);
    }

    /**
     * The end of a career table. Won, each of goals 0 and 1 reached gives an extra life and goal
     * 1 sets the event flag, character 9's grab makes him play every style from then on, and the
     * career moves to the next table; after the last one it is over and its record goes. Lost, the
     * table is played again against opponents a skill step worse.
     */
    private static void endLevel(boolean won)
    {
        tableResult = won ? 1 : 2;
        bonusPlayed = false;
        if (won)
        {
            // Goal value 2 is reached; 1 is only set.
            if (goals[0] == 2) revives++;
            if (goals[1] == 2)
            {
                revives++;
                eventFlag = true;
            }
            if (goals[4] == 2) modifiers[5] = 1;
            // A win drops the weaker opponents a loss gave.
            modifiers[3] = 0;
            careerLevel++;
        }
        else modifiers[3] = 1;
        // After the last table the career is over and its record goes.
        if (careerLevel < levels.length) saveCareer();
        else SaveStore.delete("CAREER");
    }

    /**
     * CAREER: byte table, byte extra lives, the goals and the modifiers a byte each, boolean event
     * flag, int target rate.
     */
    private static void saveCareer()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            // The write order is the read order of loadCareer; writeByte keeps the low 8 bits.
            out.writeByte(careerLevel);
            out.writeByte(revives);
            out.write(goals);
            out.write(modifiers);
            out.writeBoolean(eventFlag);
            out.writeInt(targetRate);
        }
        catch (IOException e)
        {
        }
        SaveStore.write("CAREER", 1, bytes.toByteArray());
    }

    /**
     * Reads the CAREER record. Without one a new career begins: the first table, two extra lives,
     * no modifiers. A record that fails to load is deleted and a new career begins too.
     */
    private static void loadCareer()
    {
        byte[] data = SaveStore.read("CAREER", 1);
        if (data != null)
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            try
            {
                // A record cut short throws EOFException, an IOException, and falls to the
                // defaults below.
                careerLevel = in.readByte();
                revives = in.readByte();
                in.readFully(goals);
                in.readFully(modifiers);
                eventFlag = in.readBoolean();
                targetRate = in.readInt();
                // return skips the defaults that would overwrite the loaded values.
                return;
            }
            catch (IOException e)
            {
                // Values already read are overwritten by the defaults that follow.
                SaveStore.delete("CAREER");
            }
        }
        careerLevel = 0;
        revives = 2;
        for (int i = 0; i < goals.length; i++) goals[i] = 0;
        for (int i = 0; i < modifiers.length; i++) modifiers[i] = 0;
        eventFlag = false;
        targetRate = 0;
    }
}
