import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The career driven through the game's own menus and keys, headless (see HeadlessGame): its story
 * screen, its first table played to the end, the progress it saves and the career continued.
 */
public class CareerTest
{
    @BeforeClass
    public static void boot()
    {
        HeadlessGame.start();
    }

    /**
     * From the main menu into the career: through the name screen the first time and, when there
     * is a career to continue, the continue-or-new menu (continue when saved, otherwise new and
     * confirmed). Returns once the game screen runs.
     */
    static void startCareer(boolean saved)
    {
        HeadlessGame.choose(140);
        while (true)
        {
            // The wait needs currentState == nextState so no screen change is pending. It accepts
            // screen 14 only before the name is done and 20 only with a career to continue.
            HeadlessGame.await(() -> GameFlow.currentState == GameFlow.nextState && (GameFlow.currentState == 5
                    || GameFlow.currentState == 14 && !GameFlow.nameDone
                    || GameFlow.currentState == 20 && GameState.canEnter(1, false)));
            // Held in a local so the lambda at the end of the loop compares against the screen
            // that was left.
            int screen = GameFlow.currentState;
            if (screen == 5) return;
            if (screen == 20 && !saved)
            {
                // A new career over a saved one needs a confirmation on screen 11.
                HeadlessGame.choose(101);
                HeadlessGame.await(() -> GameFlow.currentState == 11);
                HeadlessGame.press(HeadlessGame.FIRE);
            }
            else HeadlessGame.choose(screen == 20 ? 100 : 148);
            HeadlessGame.await(() -> GameFlow.currentState != screen);
        }
    }

    /** Presses select on the story screen and waits for the next page or the end of the screen. */
    static void turnPage()
    {
        // Read before the press. The wait also ends when the story screen closes, so the last page
        // does not hang.
        int page = GameState.activeGroup;
        HeadlessGame.press(HeadlessGame.FIRE);
        HeadlessGame.await(() -> GameState.activeGroup == page + 1 || GameState.stateCode != 2);
    }

    /** The CAREER record: table, extra lives. */
    static int[] record() throws Exception
    {
        byte[] data = SaveStore.read("CAREER", 1);
        assertNotNull("the career is saved", data);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // The record starts with two signed bytes, the table and then the extra lives.
        return new int[] { in.readByte(), in.readByte() };
    }

    @Test
    public void careerTableIsPlayedToItsEndAndTheCareerContinued() throws Exception
    {
        startCareer(false);
        // A new career opens on the story screen of its first table: a dialogue on three panels.
        HeadlessGame.await(() -> GameState.stateCode == 2);
        assertEquals(0, GameState.screen);
        assertEquals(1, GameState.layoutMode);
        assertEquals(1, GameState.activeGroup);
        assertTrue(Unit.showBackground);
        assertNotNull(Unit.textTable);
        assertNotNull(Unit.images[0]);
        assertEquals("picture, title, both figures, what each says and the goal", 7, Unit.slotCount);
        // Three presses: pages 1 and 2 advance, and the third leaves the story screen.
        for (int page = 1; page <= 3; page++) turnPage();

        // The first table: the player and three characters of the career, with their own lines.
        HeadlessGame.await(() -> GameState.stateCode == 1 && GameState.stateActive);
        assertEquals(1, GameController.gameMode);
        assertEquals(GameState.startAmounts[0], GameController.startMoney);
        assertEquals(1, GameState.goals[0]);
        int characters = 0;
        for (int i = 1; i < GameController.fighterCount; i++)
        {
            Fighter f = GameController.fighters[i];
            if (!f.alive) continue;
            assertTrue(f.fromPool);
            assertEquals(Fighter.playerNames[f.index], f.name);
            // Each character's lines are 15 apart, starting at 54.
            assertEquals(String.valueOf(GameController.speechText.getLine(54 + f.index * 15)),
                         String.valueOf(f.getSpeechLine(0)));
            characters++;
        }
        assertEquals(3, characters);
        // The table is not counted until it is won.
        assertEquals(0, record()[0]);

        // A hand, then the table is left and continued from the main menu where it stopped.
        HeadlessGame.playUntil(() -> GameController.handsPlayed > 0 && GameController.state == 1, () -> 1, false);
        // spent is added back so the comparison holds whatever the current hand has taken from the
        // stack.
        int stack = GameController.fighters[0].meter.value + GameController.fighters[0].spent;
        HeadlessGame.quit();
        assertTrue(GameState.canEnter(1, true));
        startCareer(true);
        HeadlessGame.await(() -> GameController.state == 1);
        assertEquals("a saved table needs no story screen", 1, GameState.stateCode);
        assertEquals(stack, GameController.fighters[0].meter.value + GameController.fighters[0].spent);

        // Played to its end, all in every hand and winning every pot the player is in: YURI goes
        // bust in a pot of the player's, so goal 0 pays an extra life, and the table is won. The
        // bonus round follows, a screen for each hand, then the story screen of the result.
        int lives = GameState.revives;
        // Set only around this play, so the table's other hands are dealt normally.
        GameController.forceHumanWin = true;
        HeadlessGame.playUntil(() -> GameState.stateCode == 2, () -> 2, true);
        GameController.forceHumanWin = false;
        // Every hand of the bonus round was played.
        assertEquals(GameState.bonusHands[1].length, GameController.bonusIndex);
        assertEquals("queens full of fives", 6, GameController.fighters[0].history.category);
        assertEquals(7, GameState.screen);
        assertEquals(0, GameState.layoutMode);
        assertEquals(2, GameState.goals[0]);
        assertEquals(lives + 1, GameState.revives);
        assertFalse("the table is over", GameState.canEnter(1, true));
        int[] saved = record();
        assertEquals(1, saved[0]);
        assertEquals(lives + 1, saved[1]);
        assertEquals("the goal's page", 1, GameState.activeGroup);
        while (GameState.stateCode == 2) turnPage();
        HeadlessGame.await(() -> GameFlow.currentState == 4);

        // Continued from the main menu: the career is read back and its next table's story shows.
        GameState.careerLevel = -1;
        GameState.revives = -1;
        startCareer(true);
        HeadlessGame.await(() -> GameState.stateCode == 2);
        assertEquals(1, GameState.careerLevel);
        assertEquals(1, GameState.screen);
        assertEquals(lives + 1, GameState.revives);
        HeadlessGame.quit();
    }
}
