import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menus' own jobs, through GameFlow's state machine with the keys it reads (see HeadlessGame). */
public class MenuJobsTest
{
    /**
     * Key-state values handed to HeadlessGame.press, alongside its own FIRE and RIGHT_SOFT.
     */
    static final int LEFT = 16384, LEFT_SOFT = 131072;

    @BeforeClass
    public static void boot()
    {
        // The game starts once for the whole class, so every test runs on the same instance and
        // ends back in menu state 4 or at the root menu for the next one.
        HeadlessGame.start();
    }

    static String text(char[] chars)
    {
        // A missing line reads as "", so startsWith and equals compare it instead of throwing.
        return chars == null ? "" : new String(chars);
    }

    /**
     * Closes a text or grid screen with fire and waits until the menu is back: the root menu
     * after a text screen, the menu it came from after a grid.
     */
    static void close()
    {
        // The state is taken before the press, so the wait ends on any change, whichever menu
        // comes back.
        int screen = GameFlow.currentState;
        HeadlessGame.press(HeadlessGame.FIRE);
        HeadlessGame.await(() -> GameFlow.currentState != screen);
    }

    /** Presses a digit key on the canvas, as the keypad does, so the key's letters cycle. */
    static void type(char digit)
    {
        GameCanvas.instance.keyPressed(digit);
        // The release is sent only after the canvas's key state reads 0 again.
        HeadlessGame.await(() -> GameCanvas.getKeyState() == 0);
        GameCanvas.instance.keyReleased(digit);
    }

    /** Walks back to the root menu with the softkey that shows back (frame 2 or 39). */
    static void toRoot()
    {
        // Six presses at most: a menu with no way back fails here instead of looping forever.
        for (int i = 0; GameFlow.activeMenu.parent != null; i++)
        {
            if (i > 5) throw new AssertionError("no way back from menu " + GameFlow.activeMenu.typeIndex
                    + " in screen " + GameFlow.currentState);
            // A left softkey showing frame 2 or 39 is back; otherwise back sits on the right
            // softkey.
            int left = GameFlow.getSoftkeyFrame(0);
            HeadlessGame.press(left == 2 || left == 39 ? LEFT_SOFT : HeadlessGame.RIGHT_SOFT);
        }
    }

    @Test
    public void optionIsSavedAtOnceAndAppliedAfterARestart() throws Exception
    {
        HeadlessGame.choose(4109);
        HeadlessGame.choose(4097);
        HeadlessGame.choose(119);
        assertEquals(2, GameController.speechMode);
        // SETTINGS record 1 as read here: a byte, a UTF name only when that byte is positive, two
        // booleans, an int, then the value of row 1.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(SaveStore.read("SETTINGS", 1)));
        if (in.readByte() > 0) in.readUTF();
        in.readBoolean();
        in.readBoolean();
        in.readInt();
        assertEquals("row 1 is saved as soon as it is chosen", 2, in.readInt());
        toRoot();

        // A restart loads the game again from state 3, which reads SETTINGS back.
        MenuItem.indexStates[1] = 0;
        // Both in-memory copies are zeroed, so the 2s checked after the restart can only come from
        // the saved record.
        GameController.speechMode = 0;
        GameFlow.setNextState((byte) 3);
        HeadlessGame.await(() -> GameFlow.currentState == 7);
        HeadlessGame.press(HeadlessGame.FIRE);
        HeadlessGame.await(() -> GameFlow.currentState == 4);
        assertEquals(2, MenuItem.indexStates[1]);
        assertEquals(2, GameController.speechMode);
    }

    @Test
    public void helpScreensShowTheGamesTexts()
    {
        HeadlessGame.choose(4114);
        HeadlessGame.choose(142);
        HeadlessGame.await(() -> GameFlow.currentState == 11);
        assertTrue(text(GameFlow.textLines[0]).startsWith(text(GameFlow.textBundle.getLine(189))));
        close();
        HeadlessGame.choose(4114);
        HeadlessGame.choose(143);
        HeadlessGame.await(() -> GameFlow.currentState == 12);
        assertEquals(10, GameFlow.gridCells.length);
        assertArrayEquals(GameFlow.textBundle.getLine(45), GameFlow.gridTexts[0]);
        close();
        HeadlessGame.choose(4115);
        HeadlessGame.choose(145);
        HeadlessGame.await(() -> GameFlow.currentState == 11);
        assertEquals(text(GameFlow.textBundle.getLine(210)), text(GameFlow.textLines[0]));
        close();
        toRoot();

        HeadlessGame.choose(95);
        HeadlessGame.await(() -> GameFlow.currentState == 10);
        assertEquals("VERSION: " + MIDletMM.m_MIDlet.getAppProperty("MIDlet-Version"), text(GameCanvas.versionText));
        // The text scrolls up and the screen closes by itself once it is gone, or on back.
        HeadlessGame.await(() -> GameFlow.currentState == 4);
        HeadlessGame.choose(95);
        HeadlessGame.await(() -> GameFlow.currentState == 10);
        HeadlessGame.press(HeadlessGame.RIGHT_SOFT);
        HeadlessGame.await(() -> GameFlow.currentState == 4);
    }

    @Test
    public void nameIsTypedSavedAndShownInTheStatistics()
    {
        HeadlessGame.choose(125);
        HeadlessGame.await(() -> GameFlow.currentState == 14 && GameFlow.activeMenu != null);
        HeadlessGame.choose(147);
        // An emptied name is refused: fire does not leave the editor while nothing is left.
        for (int i = 0; i < 8; i++) HeadlessGame.press(LEFT);
        assertTrue(GameFlow.nameCleared);
        HeadlessGame.press(HeadlessGame.FIRE);
        // nameStep is still 1: fire on an empty name did not move on.
        assertEquals(1, GameFlow.nameStep);
        // A single press gives a key's first letter on the phone keypad: 9 gives W, 6 gives M.
        type('9');
        type('6');
        HeadlessGame.press(HeadlessGame.FIRE);
        assertEquals("WM", GameFlow.defaultName);
        HeadlessGame.choose(148);
        // Bytes 0..4 are the flag byte, the two-byte UTF length and "WM": 1 + 2 + 2 = 5.
        assertTrue(new String(SaveStore.read("SETTINGS", 1), 0, 5).endsWith("WM"));
        // The table settings come next; from there the game starts, and is left at once.
        HeadlessGame.await(() -> GameFlow.currentState == 15);
        HeadlessGame.choose(148);
        HeadlessGame.await(() -> GameFlow.currentState == 5 && GameState.stateActive);
        assertEquals("WM", GameController.fighters[0].name);
        HeadlessGame.quit();

        HeadlessGame.choose(4116);
        HeadlessGame.choose(229);
        HeadlessGame.await(() -> GameFlow.currentState == 11);
        assertTrue(text(GameFlow.textLines[1]).startsWith("WM"));
        close();
        HeadlessGame.choose(4116);
        HeadlessGame.choose(230);
        HeadlessGame.await(() -> GameFlow.currentState == 12);
        close();
        toRoot();
    }

    @Test
    public void resetRemovesTheStatisticsAndSavesOnceConfirmed()
    {
        // A non-zero count and a saved USER_STATS record make the reset visible.
        GameController.roundCount = 12;
        Fighter.saveStats(GameController.humanFighter);
        HeadlessGame.choose(4109);
        HeadlessGame.choose(110);
        HeadlessGame.await(() -> GameFlow.currentState == 11);
        HeadlessGame.press(HeadlessGame.FIRE);
        HeadlessGame.await(() -> GameFlow.currentState == 4);
        assertNull(SaveStore.read("USER_STATS", 1));
        assertNull(SaveStore.read("SETTINGS", 1));
        assertEquals(0, GameController.roundCount);
    }

    @Test
    public void aKeyHeldAsTheTutorialBeginsIsNotRepeated()
    {
        // The press arms the repeat timer; the tutorial, which does not extend it, starts while the
        // key is still down (as beginGame sets it).
        int at = GameFlow.activeMenu.selectedIndex, moves = 0;
        GameCanvas.instance.keyPressed(-2);
        GameController.tutorialActive = true;
        try
        {
            // Samples for 1.5 s every 2 ms; every change of selectedIndex counts as a move.
            for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; HeadlessGame.sleep(2))
            {
                if (GameFlow.activeMenu.selectedIndex != at) moves++;
                at = GameFlow.activeMenu.selectedIndex;
            }
        }
        finally
        {
            // Restored even on failure, so no later test starts with the tutorial on or the key
            // held.
            GameController.tutorialActive = false;
            GameCanvas.instance.keyReleased(-2);
        }
        assertEquals("only the press itself moves the cursor", 1, moves);
    }

    @Test
    public void linkFollowsThePlatformsAnswer()
    {
        assertEquals("the JAD enables the link", 9, GameFlow.activeMenu.typeIndex);
        HeadlessGame.choose(96);
        HeadlessGame.press(HeadlessGame.FIRE);
        // MicroEmulator without a window declines the request, so the game goes back to its menu.
        HeadlessGame.await(() -> GameFlow.currentState == 4);
        assertEquals(MIDletMM.m_MIDlet.getAppProperty("GameUrl"), GameCanvas.gameUrl);
    }
}
