import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The {@code GameCanvas} class is the main display canvas and
 * game loop for the application.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /** Off-screen double buffer image (null if double-buffered). */
    private static Image buffer;

    /** Shared random number generator. */
    public static Random random;

    /** Whether the game is currently paused. */
    public static boolean paused;

    /** Canvas width in pixels. */
    public static short screenWidth;

    /** Canvas height in pixels. */
    public static short screenHeight;

    /** Horizontal center (width / 2). */
    public static short centerX;

    /** Vertical center (height / 2). */
    public static short centerY;

    /** Singleton instance. */
    public static GameCanvas instance;

    /** Splash animation frame counter. */
    public static short frameCounter = 0;

    /** Timestamp for key repeat handling. */
    private static long repeatTime;

    /** Keycode used for repeat tracking. */
    private static int repeatKey;

    /** App version text ("VERSION: " and the MIDlet-Version), shown in the help text. */
    public static char[] versionText;

    public static String gameUrl;

    public static boolean textMode;

    /** Whether the GameLinkEnabled property is "TRUE"; the main menu then offers the link. */
    public static boolean linkEnabled;

    /** Menu state saved when the canvas is hidden. */
    public static byte savedSoftkeyRow;

    /** Whether the canvas has been hidden. */
    public static boolean hidden;

    /** Current key state bitmask for multi-key combos. */
    private static int keyState;

    /** Timestamp of last text character entry. */
    private static long lastCharTime;

    /** Last key digit pressed (0-9, or -1). */
    public static byte lastKeyDigit;

    /** Previous key digit for repeat detection. */
    public static byte prevKey;

    /** Current text cursor position. */
    public static byte charIndex;

    /**
     * Keypad character mapping table.
     * Indexed by digit value (row index).
     * Each row lists the characters for that key, followed by the digit itself.
     */
    private static final char[][] keyChars =
    {
        { ' ', '0' },
        { '-', '.', '?', '!', '[', ']', '1' },
        { 'A', 'B', 'C', '2' },
        { 'D', 'E', 'F', '3' },
        { 'G', 'H', 'I', '4' },
        { 'J', 'K', 'L', '5' },
        { 'M', 'N', 'O', '6' },
        { 'P', 'Q', 'R', 'S', '7' },
        { 'T', 'U', 'V', '8' },
        { 'W', 'X', 'Y', 'Z', '9' }
    };

    // --- Canvas lifecycle ---

    /**
     * Constructs the canvas, reads the app version property via
     * {@link MIDletMM}, and starts the splash animation thread
     * and the game loop thread.
     */
    public GameCanvas()
    {
        GameCanvas.instance = this;
        this.setFullScreenMode(true);

        String version = MIDletMM.m_MIDlet.getAppProperty("MIDlet-Version");

        // Build version display string in the shared text buffer
        TextTable.clearBuffer();
        TextTable.buffer.insert(0, "VERSION: ");
        TextTable.buffer.append(version);

        // Copy the version string into the char array shown in the help text
        versionText = new char[TextTable.buffer.length()];
        TextTable.buffer.getChars(0, TextTable.buffer.length(), versionText, 0);

        GameFlow.startSplash();

        GameCanvas.random = new Random(System.currentTimeMillis());

        // Start the splash screen animation thread:
        // increments frame counter every 200 ms while state < 4,
        // then triggers garbage collection.
        Thread splashThread = new Thread(new Runnable()
        {
            public final void run()
            {
                try
                {
                    // The splash counter stops once the state reaches 4. The thread then ends
                    // after a gc hint.
                    while (GameFlow.getCurrentState() < 4)
                    {
                        GameCanvas.frameCounter++;
                        GameCanvas.this.repaint();
                        Thread.sleep(200L);
                    }
                    System.gc();
                }
                catch (Exception ex)
                {
                }
            }
        });
        splashThread.start();

        // Start the main game loop thread
        new Thread(this).start();
    }

    /**
     * Reads the screen size and creates an off-screen buffer when the
     * display is not double-buffered.
     */
    private void initScreen()
    {
        GameCanvas.screenHeight = (short) this.getHeight();
        GameCanvas.screenWidth = (short) this.getWidth();
        // The center is an integer half. For example, a width of 240 gives 120 and 241 also gives
        // 120.
        GameCanvas.centerX = (short) (GameCanvas.screenWidth >> 1);
        GameCanvas.centerY = (short) (GameCanvas.screenHeight >> 1);

        Display.getDisplay(MIDletMM.m_MIDlet);

        if (!this.isDoubleBuffered())
        {
            GameCanvas.buffer = Image.createImage(screenWidth, screenHeight);
        }
    }

    // --- Pause / resume ---

    /**
     * Clears the paused flag and requests garbage collection.
     */
    public final void resume()
    {
        resumeGame();
    }

    /**
     * Switches an active game to state 6 if applicable.
     */
    public final void pause()
    {
        pauseGame();
    }

    /**
     * Requests garbage collection followed by a thread yield.
     */
    public static void collectGarbage()
    {
        System.gc();
        Thread.yield();
    }

    /**
     * Called when the canvas's container is shown by the system.
     * Resumes the game from a paused state.
     */
    public final void showNotify()
    {
        resumeGame();
    }

    /**
     * Called when the canvas's container is hidden by the system.
     * Waits briefly, saves the current menu state, then pauses a running game.
     */
    public final void hideNotify()
    {
        try
        {
            // The short sleep gives any in-progress frame time before state is saved. Interruption
            // is ignored.
            Thread.sleep(80L);
        }
        catch (Exception ex)
        {
        }
        // Only menus 2 and 3 are remembered. Other menus leave savedSoftkeyRow unchanged.
        if (GameFlow.softkeyRow == 2 || GameFlow.softkeyRow == 3)
        {
            GameCanvas.savedSoftkeyRow = GameFlow.softkeyRow;
        }
        GameCanvas.hidden = true;
        pauseGame();
    }

    /**
     * Resumes from pause by clearing the paused flag and requesting GC.
     */
    private static void resumeGame()
    {
        System.gc();
        GameCanvas.paused = false;
    }

    /**
     * If in PLAYING state, transitions to state 6 via
     * {@link GameFlow#setNextState(byte)} and {@link GameFlow#applyStateChange()}.
     */
    private static void pauseGame()
    {
        if (GameState.stateCode == 1 && GameState.stateActive)
        {
            GameFlow.setNextState((byte) 6);
            GameFlow.applyStateChange();
        }
    }

    // --- Game loop ---

    /**
     * The main game loop executed on a dedicated thread.
     * Polls for pause state, handles key repeat timing,
     * updates the game state machine, and renders each frame.
     * The loop ends quietly on any exception or out-of-memory error.
     */
    public final void run()
    {
        try
        {
            initScreen();
            while (true)
            {
                // Handle pause state
                if (GameCanvas.paused)
                {
                    // While paused, a running game is moved to state 6 on each pass. Key state is
                    // cleared so input is not carried over.
                    if (GameState.stateCode == 1 && GameState.stateActive)
                    {
                        GameFlow.setNextState((byte) 6);
                        GameFlow.applyStateChange();
                    }
                    clearKeyState();
                    // A paused loop only yields without sleeping, so it keeps the thread busy.
                    Thread.yield();
                    continue;
                }

                long frameStart = System.currentTimeMillis();

                // Key repeat: if a repeat timer has elapsed, synthesize a keyPressed; none while
                // the tutorial is active, since there the timer is not extended
                if (repeatTime > 0L && frameStart > repeatTime && !GameController.tutorialActive)
                {
                    keyPressed(repeatKey);
                }

                // Update the state machine; a true result ends the application
                if (GameFlow.update())
                {
                    // A true result destroys the MIDlet and ends this thread.
                    MIDletMM.m_MIDlet.destroyApp(true);
                    break;
                }

                // Render the frame
                this.repaint();
                this.serviceRepaints();

                // Frame rate cap at ~30 fps (33 ms per frame)
                while (System.currentTimeMillis() - frameStart < 33L)
                {
                    Thread.yield();
                }
            }
        }
        catch (Exception ex)
        {
        }
        catch (OutOfMemoryError err)
        {
        }
    }

    /**
     * Forces an immediate repaint by setting the repaint flag,
     * requesting a paint, and servicing it synchronously.
     */
    public final void refresh()
    {
        GameFlow.repaintRequested = true;
        this.repaint();
        this.serviceRepaints();
    }

    // --- Rendering ---

    /**
     * Renders the current state to a graphics context.
     * Uses the off-screen image when the display is not double-buffered,
     * then resets the clip and draws the image to the actual graphics context.
     *
     * @param g the target graphics context
     */
    public final void paint(Graphics g)
    {
        // Drawing goes to the off-screen buffer only when one was created, that is when the
        // display is not double-buffered.
        Graphics target = (GameCanvas.buffer == null) ? g : GameCanvas.buffer.getGraphics();

        GameFlow.paint(target, screenWidth, screenHeight);

        if (GameCanvas.buffer != null)
        {
            // The clip is reset so the full buffer is copied even if the system passed a smaller
            // clip.
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.drawImage(GameCanvas.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    // --- Input handling ---

    /**
     * Handles a key-press event.
     * Converts the raw keycode to a bitmask, ORs it into the key state,
     * and schedules a key-repeat timer.
     *
     * @param keyCode the raw key code from the platform
     */
    public final void keyPressed(int keyCode)
    {
        int mask = keyToMask(keyCode);
        if (mask != 0)
        {
            pressKeys(mask);
        }
        // While the tutorial is active, the repeat timer is neither set nor extended.
        if (!GameController.tutorialActive)
        {
            repeatKey = keyCode;
            // A zero timer means a fresh press, so the first repeat is delayed 500 ms.
            if (repeatTime == 0L)
            {
                repeatTime = System.currentTimeMillis() + 500L;
            }
            else
            {
                repeatTime = System.currentTimeMillis() + 250L;
            }
        }
    }

    /**
     * Handles a key-release event.
     * Converts the raw keycode to a bitmask, clears it from the key state,
     * and disables key repeat.
     *
     * @param keyCode the raw key code from the platform
     */
    public final void keyReleased(int keyCode)
    {
        releaseKey(keyToMask(keyCode));
        clearKeyRepeat();
    }

    /**
     * Called before every game. Keys still held or repeating from the menus are dropped, and the
     * hidden flag is cleared, since it only concerns the game during which the canvas was hidden.
     */
    public final void resetForGame()
    {
        clearKeyState();
        clearKeyRepeat();
        GameCanvas.hidden = false;
    }

    /**
     * Disables the key-repeat timer.
     */
    public static void clearKeyRepeat()
    {
        // A zero value stops run() from synthesizing presses until the next keyPressed.
        repeatTime = 0L;
    }

    /**
     * Converts a raw keycode to a game action bitmask.
     * Sets {@code lastKeyDigit} for digit keys.
     *
     * @param keyCode the raw key code from the platform
     * @return the corresponding bitmask, or 0 for unknown keycodes
     */
    private static int keyToMask(int keyCode)
    {
        // Reset first, so any non-digit key leaves -1 and nextKeyChar then returns '\0'.
        lastKeyDigit = -1;
        switch (keyCode)
        {
        // Bits 0 to 9 are digits 0 to 9, bit 10 is '#', bit 11 is '*', and codes -1 to -8 map to
        // bits 12 to 19.
        case -8:
            return 524288;
        case -7:
            return 262144;
        case -6:
            return 131072;
        case -5:
            return 65536;
        case -4:
            return 32768;
        case -3:
            return 16384;
        case -2:
            return 8192;
        case -1:
            return 4096;
        case 35: // '#'
            return 1024;
        case 42: // '*'
            return 2048;
        case 48: // '0'
            lastKeyDigit = 0;
            return 1;
        case 49: // '1'
            lastKeyDigit = 1;
            return 2;
        case 50: // '2'
            lastKeyDigit = 2;
            return 4;
        case 51: // '3'
            lastKeyDigit = 3;
            return 8;
        case 52: // '4'
            lastKeyDigit = 4;
            return 16;
        case 53: // '5'
            lastKeyDigit = 5;
            return 32;
        case 54: // '6'
            lastKeyDigit = 6;
            return 64;
        case 55: // '7'
            lastKeyDigit = 7;
            return 128;
        case 56: // '8'
            lastKeyDigit = 8;
            return 256;
        case 57: // '9'
            lastKeyDigit = 9;
            return 512;
        default:
            return 0;
        }
    }

    // --- Key state queries ---

    /** Returns the current key state bitmask. */
    public static int getKeyState()
    {
        return keyState;
    }

    /** Clears all key state. */
    public static synchronized void clearKeyState()
    {
        keyState = 0;
    }

    /** Clears a specific key action bit from the key state. */
    public static synchronized void releaseKey(int mask)
    {
        // A mask of 0 leaves keyState unchanged.
        keyState &= ~mask;
    }

    /** Returns {@code true} if the given key action bit is set. */
    public static boolean isKeyHeld(int mask)
    {
        if ((keyState & mask) != 0)
        {
            return true;
        }
        return false;
    }

    /** Returns {@code true} if any key is currently held. */
    public static boolean isAnyKeyHeld()
    {
        if (keyState != 0)
        {
            return true;
        }
        return false;
    }

    /** Consumes a key action: returns {@code true} if held and clears the bit. */
    public static synchronized boolean consumeKey(int mask)
    {
        // Clearing the bit means a single press is handled once, even if it is polled every frame.
        if (isKeyHeld(mask))
        {
            GameCanvas.releaseKey(mask);
            return true;
        }
        return false;
    }

    // --- Text input ---

    /**
     * Returns the next character in the key-cycle sequence for the
     * currently pressed digit key.
     *
     * @param currentChar the current character at the cursor
     * @return the next character in the cycle sequence
     */
    private static char nextKeyChar(int currentChar)
    {
        if (lastKeyDigit == -1)
        {
            return '\0';
        }

        // Find the current character in the mapping and return the next one
        for (int i = 0; i < GameCanvas.keyChars[lastKeyDigit].length; i = i + 1)
        {
            if (currentChar == GameCanvas.keyChars[lastKeyDigit][i])
            {
                int next = i + 1;
                // The cycle wraps: key 2 goes 'A', 'B', 'C', '2', then back to 'A'.
                if (next >= GameCanvas.keyChars[lastKeyDigit].length)
                {
                    next = 0;
                }
                return GameCanvas.keyChars[lastKeyDigit][next];
            }
        }

        // Character not found in the current key's characters; start at beginning
        return GameCanvas.keyChars[lastKeyDigit][0];
    }

    /**
     * Resets the text input cursor and key tracking state.
     */
    public static void resetTextInput()
    {
        // A cursor of -1 means the first digit press moves to slot 0, because prevKey -1 differs
        // from any digit.
        charIndex = -1;
        prevKey = -1;
    }

    /**
     * Cycles the character at the current cursor position through
     * the available characters for the last key pressed.
     * Advances the cursor when a different digit is pressed
     * than the previous one.
     *
     * @param chars the text buffer array
     */
    public static void applyTextInput(char[] chars)
    {
        // If too much time has passed since the last key, forget the previous key
        if (System.currentTimeMillis() > lastCharTime + 1000L)
        {
            // After more than 1 s without input, the next press counts as a new key and moves to
            // the next slot.
            prevKey = -1;
        }

        if (charIndex >= chars.length)
        {
            return;
        }

        // Advance to the next position if a different key was pressed
        if (prevKey != lastKeyDigit && charIndex < chars.length - 1)
        {
            charIndex++;
        }

        if (charIndex >= 0)
        {
            // A non-digit last key writes '\0' into the slot, because nextKeyChar returns '\0'
            // when lastKeyDigit is -1.
            chars[charIndex] = nextKeyChar(chars[charIndex]);
            prevKey = lastKeyDigit;
            lastCharTime = System.currentTimeMillis();
            GameFlow.softkeyRow = 4;
            GameFlow.nameCleared = false;
        }
    }

    /**
     * Sets key state bits.
     */
    public static synchronized void pressKeys(int mask)
    {
        keyState |= mask;
    }
}
