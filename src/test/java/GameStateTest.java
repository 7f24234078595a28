import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game screen driven through the game's own menus and keys, headless (see HeadlessGame). */
public class GameStateTest
{
    @BeforeClass
    public static void boot()
    {
        HeadlessGame.start();
    }

    @Test
    public void quickGameIsPlayedToItsEnd()
    {
        HeadlessGame.startGame(false);
        Fighter player = GameController.fighters[0];
        // TOTAL WON: what the player puts in lowers it, what comes back raises it
        long notWon = player.lifetimeGain - player.meter.value;
        HeadlessGame.playUntil(() -> GameFlow.currentState != 5, () -> 2, true);

        HeadlessGame.await(() -> GameFlow.currentState == 4);
        assertFalse(GameState.stateActive);
        assertFalse("a finished game cannot be continued", GameState.canEnter(0, false));
        int stack = GameController.fighters[0].meter.value;
        // Two seats of $100 each, so the game ends with the player holding nothing or everything.
        assertTrue("the player ends bust or with all $200: " + stack, stack == 0 || stack == 200);
        assertEquals("TOTAL WON changes by what the stack changes", notWon, player.lifetimeGain - stack);
    }

    @Test
    public void pauseMenuContinuesTheSameHand()
    {
        HeadlessGame.startGame(false);
        HeadlessGame.playUntil(() -> GameState.menuOpen, () -> 0, false);
        Fighter[] table = GameController.fighters;
        int hands = GameController.handsPlayed;

        // The right softkey opens the pause screen (6); entry 100 returns to the table.
        HeadlessGame.press(HeadlessGame.RIGHT_SOFT);
        HeadlessGame.await(() -> GameFlow.currentState == 6);
        HeadlessGame.choose(100);
        HeadlessGame.await(() -> GameFlow.currentState == 5);

        // The same array shows the table was not rebuilt.
        assertSame(table, GameController.fighters);
        assertEquals(hands, GameController.handsPlayed);
        assertTrue(GameState.menuOpen);
        assertEquals("select and pause are back on the softkeys", 2, GameFlow.softkeyRow);
        // Folds the hand to its end so the next test starts from a finished hand.
        HeadlessGame.playUntil(() -> GameController.handsPlayed > hands, () -> 0, false);
        HeadlessGame.quit();
    }

    @Test
    public void savedGameIsContinuedWithoutItsBustSeats()
    {
        // Three seats, so the game goes on after an opponent is bust. The player goes all in
        // until a hand leaves an opponent bust and the player not; that table is saved, and the
        // next hand is dealt.
        MenuItem.indexStates[7] = 2;
        try
        {
            boolean[] seated = new boolean[6];
            int bust = -1;
            for (int game = 0; bust < 0; game++)
            {
                assertTrue("no opponent went bust in twenty games", game < 20);
                HeadlessGame.startGame(false);
                // Recorded at the start, so seats that were empty from the beginning are not taken
                // for bust.
                for (int i = 0; i < 6; i++) seated[i] = GameController.fighters[i].alive;
                HeadlessGame.playUntil(() -> GameFlow.currentState != 5
                        || bustSeat(seated) > 0 && GameController.state == 1, () -> 2, true);
                // A game that ended is left from the main menu, and another is started.
                if (GameFlow.currentState != 5) HeadlessGame.await(() -> GameFlow.currentState == 4);
                else bust = bustSeat(seated);
            }
            // spent is added back so the stack compares equal whether or not the hand had begun.
            int stack = GameController.fighters[0].meter.value + GameController.fighters[0].spent;
            int dealer = GameController.dealer;
            HeadlessGame.quit();
            assertTrue(GameState.canEnter(0, false));

            HeadlessGame.startGame(true);
            HeadlessGame.await(() -> GameController.state == 1);
            assertEquals(stack, GameController.fighters[0].meter.value + GameController.fighters[0].spent);
            assertEquals(dealer, GameController.dealer);
            Fighter left = GameController.fighters[bust];
            // A bust seat is neither alive nor given an index.
            assertFalse("the bust seat is not at the table", left.alive || left.index >= 0);
            HeadlessGame.playUntil(() -> GameFlow.currentState != 5, () -> 2, true);
            HeadlessGame.await(() -> GameFlow.currentState == 4);
            assertFalse(GameState.canEnter(0, false));
        }
        finally
        {
            MenuItem.indexStates[7] = 1;
        }
    }

    @Test
    public void refundedTopStakesAreNotPaidAgainFromTheNextSidePot()
    {
        // Four seats with $10,000 each, played to the river. There two opponents who put in 300
        // have folded, the player has 200 in the pot and an opponent still in the hand 100.
        MenuItem.indexStates[4] = 21;
        MenuItem.indexStates[7] = 3;
        try
        {
            // Calling every bet, the player may be bust (or the table won) before a river; then
            // the next game is played.
            for (int game = 0; ; game++)
            {
                assertTrue("no river reached in five games", game < 5);
                HeadlessGame.startGame(false);
                HeadlessGame.playUntil(() -> GameFlow.currentState != 5
                        || GameState.menuOpen && GameController.stageNumber == 3, () -> 1, false);
                if (GameFlow.currentState == 5) break;
                HeadlessGame.await(() -> GameFlow.currentState == 4);
            }
            HeadlessGame.press(HeadlessGame.RIGHT_SOFT);
            HeadlessGame.await(() -> GameFlow.currentState == 6);
            // The first opponent still in the hand becomes the caller.
            int caller = 1;
            while (!GameController.fighters[caller].active) caller++;
            int[] stakes = new int[6];
            stakes[0] = 200;
            stakes[caller] = 100;
            // The other opponents are marked folded. The first two are given 300 and the rest 0.
            for (int i = 1, folded = 0; i < 6; i++)
            {
                if (i == caller) continue;
                GameController.fighters[i].active = false;
                stakes[i] = folded++ < 2 ? 300 : 0;
            }
            for (int i = 0; i < 6; i++)
                GameController.fighters[i].accumulated = GameController.fighters[i].spent = stakes[i];
            // 900 is the sum of the stakes: 200 + 100 + 300 + 300.
            GameController.pot.value = 900;
            GameController.setState(8);
            // Each folded 300 gets 100 back; 400 is left for the main pot and 300 for the player's
            // side pot.
            assertEquals(700, GameController.pot.value);
            // 400 is 100 from each of the four seats; 300 is the next 100 from the player and the
            // two folded seats. The 200 refunded to the folded seats is not paid out again.
            assertEquals(700, GameController.payoutTotal);
            // Leaving needs a confirmation on screen 11.
            HeadlessGame.choose(104);
            HeadlessGame.await(() -> GameFlow.currentState == 11);
            HeadlessGame.press(HeadlessGame.FIRE);
            HeadlessGame.await(() -> GameFlow.currentState == 4);
        }
        finally
        {
            MenuItem.indexStates[4] = 1;
            MenuItem.indexStates[7] = 1;
        }
    }

    /** The first opponent seated at the start that is no longer alive, or -1. */
    static int bustSeat(boolean[] seated)
    {
        // Seat 0 is the player and is skipped, so callers test for a result above 0.
        for (int i = 1; i < seated.length; i++)
            if (seated[i] && !GameController.fighters[i].alive) return i;
        return -1;
    }

    @Test
    public void tutorialTakesThePlayerThroughItsScript()
    {
        HeadlessGame.choose(4114);
        HeadlessGame.choose(146);
        HeadlessGame.await(() -> GameFlow.currentState == 5);
        int start = GameController.fighters[0].meter.value;
        // The coach asks for a call, a bet on the flop, a call and a check.
        int screens = HeadlessGame.playUntil(() -> GameFlow.currentState != 5,
                () -> GameController.stageNumber == 1 ? 2 : 1, false);

        assertEquals("one screen per line of the script", 73, screens);
        // The script ran to its last step.
        assertEquals(GameState.tutorialScripts[0].length - 1, GameController.tutorialStep);
        assertTrue("the flush wins the pot", GameController.fighters[0].meter.value > start);
    }
}
