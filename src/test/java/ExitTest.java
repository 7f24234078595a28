/*
 * Finds the thread whose stack runs GameCanvas.run, chooses menu entry 97 and confirms it with
 * FIRE, then waits up to 10 s for that thread to end and checks that GameFlow is back in state 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Exit from the main menu, confirmed, ends the MIDlet (see HeadlessGame). */
public class ExitTest
{
    @Test
    public void confirmedExitEndsTheMidlet() throws Exception
    {
        HeadlessGame.start();
        Thread loop = null;
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace())
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) loop = t;
        HeadlessGame.choose(97);
        HeadlessGame.press(HeadlessGame.FIRE);
        loop.join(10000);
        assertEquals(0, GameFlow.currentState);
        assertFalse("the game loop has ended", loop.isAlive());
    }
}
