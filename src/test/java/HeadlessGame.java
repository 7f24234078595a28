import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

/**
 * Runs the game once per JVM in MicroEmulator without a window: the MIDlet on a 240x320 device
 * with record stores in memory, its classes loaded by the test's class loader so the tests see
 * its state. The game loop and the painting run on the emulator's threads as on a phone; the
 * helpers press keys as a player would and wait for the game to react.
 */
final class HeadlessGame
{
    static final int UP = 4096, DOWN = 8192, FIRE = 65536, RIGHT_SOFT = 262144, HASH = 1024;

    /** Starts the MIDlet once and waits for the main menu. */
    static void start()
    {
        // Starts only once per JVM: after the first start the canvas exists.
        if (MIDletMM.m_CanvasMM != null) return;
        // The system class loader puts the game's statics in the tests' view. Record stores in
        // memory leave nothing behind between runs.
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "240", "320", "--propertiesjad", "target/Poker.jad", "MIDletMM" });
        await(() -> GameFlow.currentState == 7);
        press(FIRE);
        // The settings below are restored here and by the tests that change them.
        await(() -> GameFlow.currentState == 4);
        // Heads-up for $100, blinds rising every 10 hands, so a game ends within a few dozen hands.
        MenuItem.indexStates[4] = 1;
        MenuItem.indexStates[6] = 1;
        MenuItem.indexStates[7] = 1;
    }

    /** Waits up to two minutes for done. */
    static void await(BooleanSupplier done)
    {
        long end = System.currentTimeMillis() + 120000;
        while (!done.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out in screen " + GameFlow.currentState + ", table state "
                        + GameController.state + " step " + GameController.step + ", menu " + GameState.menuOpen
                        + ", screen open " + GameState.dialogOpen);
            }
            // Hands run without the table's delays, as the rest of a hand does after a fold. Not
            // in the tutorial: there the showdown would run several script steps in one frame.
            if (GameFlow.currentState == 5 && !GameController.tutorialGame)
                GameController.fastMode = true;
            sleep(5);
        }
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Presses a key and waits for the game to take it and finish the frame; a key nobody takes is
     * let go after 2 s.
     */
    static void press(int mask)
    {
        GameCanvas.pressKeys(mask);
        long end = System.currentTimeMillis() + 2000;
        // The wait ends once the game has taken the key or after 2 s. Either way the key is
        // released, so none stays held into the next press.
        await(() -> !GameCanvas.isKeyHeld(mask) || System.currentTimeMillis() > end);
        GameCanvas.releaseKey(mask);
        // The frame that took the key finishes (a frame is 33 ms).
        sleep(60);
    }

    /** Moves the open menu of GameFlow to the entry with value id and selects it. */
    static void choose(int id)
    {
        await(() -> GameFlow.activeMenu != null && GameFlow.currentState == GameFlow.nextState);
        // A menu shown again keeps its cursor, so the walk starts from the top.
        for (int i = GameFlow.activeMenu.selectedIndex; i > 0; i--) press(UP);
        for (int i = 0; GameFlow.activeMenu.getCurrentValue() != id; i++)
        {
            // Ten downs without the entry fails rather than cycling through a wrapping menu
            // forever.
            if (i > 10) throw new AssertionError("no entry " + id + " in menu " + GameFlow.activeMenu.typeIndex
                    + " (at " + GameFlow.activeMenu.selectedIndex + ", screen " + GameFlow.currentState + ")");
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the main menu into a normal game: the saved one, or a new one. */
    static void startGame(boolean saved)
    {
        choose(125);
        while (true)
        {
            // The name and table screens come only the first time, the continue-or-new screen
            // only with a saved game.
            await(() -> GameFlow.currentState == GameFlow.nextState && (GameFlow.currentState == 5
                    || GameFlow.currentState == 15 || GameFlow.currentState == 14 && !GameFlow.nameDone
                    || GameFlow.currentState == 20 && GameState.canEnter(0, false)));
            int screen = GameFlow.currentState;
            if (screen == 5) return;
            if (screen == 20 && !saved)
            {
                choose(101);
                await(() -> GameFlow.currentState == 11);
                press(FIRE);
            }
            else choose(screen == 20 ? 100 : 148);
            await(() -> GameFlow.currentState != screen);
        }
    }

    /**
     * Plays the player's side until done: closes every screen, and in the player's turn picks the
     * entry action gives of the action menu (0 fold, 1 check or call, 2 bet or raise, or the last
     * entry when there are fewer) and confirms a bet, all in when allIn. Returns the screens closed.
     */
    static int playUntil(BooleanSupplier done, IntSupplier action, boolean allIn)
    {
        int screens = 0;
        while (true)
        {
            // In the player's turn the tutorial may still open a screen, until tutorialWaiting is
            // cleared.
            await(() -> done.getAsBoolean() || GameState.dialogOpen
                    || GameState.menuOpen && !GameController.tutorialWaiting);
            if (done.getAsBoolean()) return screens;
            if (GameState.dialogOpen)
            {
                press(FIRE);
                screens++;
                continue;
            }
            // Closing a screen and opening the next happen in one frame; look again a frame later.
            sleep(50);
            if (GameState.dialogOpen) continue;
            // Without an open submenu, the two ups bring the cursor to the first action entry
            // before stepping down.
            if (GameController.activeMenu == null)
            {
                press(UP);
                press(UP);
                for (int i = action.getAsInt(); i > 0; i--) press(DOWN);
            }
            else if (allIn) press(HASH);
            press(FIRE);
        }
    }

    /** Pauses the game and leaves it for the main menu. */
    static void quit()
    {
        press(RIGHT_SOFT);
        // 104 leaves the table; it needs a confirmation on screen 11.
        choose(104);
        await(() -> GameFlow.currentState == 11);
        press(FIRE);
        await(() -> GameFlow.currentState == 4);
    }
}
