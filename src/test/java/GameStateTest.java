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
        HeadlessGame.playUntil(() -> GameFlow.currentState != 5, () -> 2, true);

        HeadlessGame.await(() -> GameFlow.currentState == 4);
        assertFalse(GameState.stateActive);
        assertFalse("a finished game cannot be continued", GameState.canEnter(0, false));
        int stack = GameController.fighters[0].meter.value;
        assertTrue("the player ends bust or with all $200: " + stack, stack == 0 || stack == 200);
    }

    @Test
    public void pauseMenuContinuesTheSameHand()
    {
        HeadlessGame.startGame(false);
        HeadlessGame.playUntil(() -> GameState.menuOpen, () -> 0, false);
        Fighter[] table = GameController.fighters;
        int hands = GameController.handsPlayed;

        HeadlessGame.press(HeadlessGame.RIGHT_SOFT);
        HeadlessGame.await(() -> GameFlow.currentState == 6);
        HeadlessGame.choose(100);
        HeadlessGame.await(() -> GameFlow.currentState == 5);

        assertSame(table, GameController.fighters);
        assertEquals(hands, GameController.handsPlayed);
        assertTrue(GameState.menuOpen);
        assertEquals("select and pause are back on the softkeys", 2, GameFlow.selectedMenu);
        HeadlessGame.playUntil(() -> GameController.handsPlayed > hands, () -> 0, false);
        HeadlessGame.quit();
    }

    @Test
    public void savedGameIsContinued()
    {
        HeadlessGame.startGame(false);
        // The player folds, so the game goes on. Once a hand is settled and saved, the next one
        // is dealt; the player's stack is counted with the blind the player may have posted.
        HeadlessGame.playUntil(() -> GameController.handsPlayed > 0 && GameController.state == 1,
                () -> 0, false);
        int stack = GameController.fighters[0].meter.value + GameController.fighters[0].spent;
        int dealer = GameController.dealer;
        HeadlessGame.quit();
        assertTrue(GameState.canEnter(0, false));

        HeadlessGame.startGame(true);
        HeadlessGame.await(() -> GameController.state == 1);
        assertEquals(stack, GameController.fighters[0].meter.value + GameController.fighters[0].spent);
        assertEquals(dealer, GameController.dealer);
        HeadlessGame.quit();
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
        assertEquals(GameState.tutorialScripts[0].length - 1, GameController.tutorialStep);
        assertTrue("the flush wins the pot", GameController.fighters[0].meter.value > start);
    }
}
