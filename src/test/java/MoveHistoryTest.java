/*
 * Checks MoveHistory's hand evaluation by building hands from short card text and asserting
 * category, hand name, strength, best cards and compare results. cards() turns text into Card
 * objects, and hand() adds the hole cards, calls prepare and then evaluates against an optional
 * board. Every evaluation here follows the order of cards added or discarded, then prepare, then
 * evaluate. The last test also scores a board alone as a baseline, compares hands with it as whole
 * percentages, and round-trips a hand through write and read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Hand rules through MoveHistory, used the way GameController.evaluateHands uses it. */
public class MoveHistoryTest
{
    /** "Ah Td" -> cards; suits c d h s = 0..3, ranks 2..A = 0..12. */
    static Card[] cards(String text)
    {
        // Each space-separated token is rank then suit; "Td" gives rank 8, since 'T' is at index 8
        // of "23456789TJQKA", and suit 1 for 'd'.
        String[] parts = text.split(" ");
        Card[] result = new Card[parts.length];
        for (int i = 0; i < parts.length; i++)
            result[i] = new Card("cdhs".indexOf(parts[i].charAt(1)), "23456789TJQKA".indexOf(parts[i].charAt(0)));
        return result;
    }

    static MoveHistory hand(String hole, String board)
    {
        MoveHistory hand = new MoveHistory(new Card[0], 2);
        Card[] own = cards(hole);
        for (int i = 0; i < own.length; i++) hand.add(own[i]);
        hand.prepare();
        // A null board is evaluated as an empty card array, so hole cards alone can be scored.
        hand.evaluate(board == null ? new Card[0] : cards(board), 0, 45, false);
        return hand;
    }

    @Test
    public void everyCategory()
    {
        // Each row holds hole cards, board and expected category, from 0 (high card) up to 9 (A K
        // Q J T of one suit). The hole text doubles as the assertion message.
        String[][] cases = {
            {"As Jd", "9c 7h 4s 3d 2c", "0"}, {"As Ad", "9c 7h 4s 3d 2c", "1"},
            {"As 9d", "9c 7h 4s 4d 2c", "2"}, {"9s 9d", "9c 7h 4s 3d 2c", "3"},
            {"8s 6d", "9c 7h 5s 3d 2c", "4"}, {"As 6s", "9s 7s 4s 3d 2c", "5"},
            {"9s 9d", "9c 7h 7s 3d 2c", "6"}, {"9s 9d", "9c 9h 7s 3d 2c", "7"},
            {"8s 6s", "9s 7s 5s 3d 2c", "8"}, {"As Ks", "Qs Js Ts 3d 2c", "9"}};
        for (int i = 0; i < cases.length; i++)
            assertEquals(cases[i][0], Integer.parseInt(cases[i][2]), hand(cases[i][0], cases[i][1]).category);
        // Strength and best[1] both give rank 11, which is K in the rank string, because the pair
        // of kings leads the name "K K 9 7 4".
        MoveHistory pair = hand("Ks 4d", "9c 7h Kh 3d 2c");
        assertEquals("K K 9 7 4", pair.handName);
        assertEquals(11, pair.strength);
        assertEquals(11, pair.best[1].rank);
    }

    @Test
    public void aceLowStraight()
    {
        // A 2 3 4 5 counts as a straight and is named with the ace last. It loses (-1) to the
        // 6-high straight and beats a pair of aces (1).
        MoveHistory wheel = hand("Ac 2d", "3h 4s 5c 9d Jh");
        assertEquals(4, wheel.category);
        assertEquals("5 4 3 2 A", wheel.handName);
        assertEquals(-1, wheel.compare(hand("6c 2d", "3h 4s 5c 9d Jh")));
        assertEquals(1, wheel.compare(hand("Ac Ad", "3h 4s 8c 9d Jh")));
    }

    @Test
    public void kickersAndSplitPot()
    {
        String board = "Kc Kh 8d 5s 2c";
        // Against K K 8 5 2, A K K 8 5 beats K K Q J 8 but loses to A K K Q 8.
        assertEquals(1, hand("Ah 3d", board).compare(hand("Qh Jd", board)));
        assertEquals(-1, hand("Ah 3d", board).compare(hand("As Qd", board)));
        // Both play A K K 8 5: the pot is split.
        assertEquals(0, hand("Ah 3d", board).compare(hand("As 4h", board)));
        // Both hands play the four aces and king from the board, so the hole cards cannot break
        // the tie.
        assertEquals(0, hand("9h 9d", "Ac Ah As Ad Kc").compare(hand("2h 3d", "Ac Ah As Ad Kc")));
    }

    @Test
    public void fourHoleCardsUseExactlyTwo()
    {
        // With four hole cards, a single heart in the hole gives no flush even with four hearts on
        // the board. A flush needs Ah Kh from the hole.
        assertEquals(0, hand("Ah 2c 3d 4s", "Kh Qh Jh 9h 8c").category);
        MoveHistory flush = hand("Ah Kh 2c 3d", "Qh Jh 9h 8c 7s");
        assertEquals(5, flush.category);
        assertEquals("A K Q J 9", flush.handName);
        // Three kings in the hole make only a pair: two of them can play.
        assertEquals(1, hand("Kd Kc Ks 3d", "Qh Jh 9h 8c 2s").category);
    }

    @Test
    public void threeHoleCardsAndDiscard()
    {
        MoveHistory hand = hand("9s 9d 9c", "Kh Kd 2c 5s 7h");
        assertEquals(6, hand.category);
        // After discard(0) removes a nine, prepare must run again before evaluate. Only two nines
        // are left, which gives two pair instead of the full house.
        hand.discard(0);
        hand.prepare();
        hand.evaluate(cards("Kh Kd 2c 5s 7h"), 0, 45, false);
        assertEquals(2, hand.category);
        assertEquals("K K 9 9 7", hand.handName);
    }

    @Test
    public void boardBaselineAndRecord() throws Exception
    {
        // Blank cards count as empty slots: toArray leaves them out until setCard fills them.
        GameController.cardsPerSeat = 2;
        Card[] blanks = new Card[5];
        for (int i = 0; i != 5; i ++) blanks[i] = new Card();
        MoveHistory table = new MoveHistory(blanks, 5);
        assertEquals(0, table.toArray().length);
        Card[] flop = cards("Kc 7h 2d");
        for (int i = 0; i < 3; i++) table.setCard(i, flop[i]);
        Card[] board = table.toArray();
        assertEquals(3, board.length);
        table.prepare();
        // The same flop scores higher with 4 than with 2 as the second argument. Evaluating again
        // with the same arguments gives the same score, so the baseline does not drift between
        // calls.
        table.evaluate(new Card[0], 4, 47, true);
        long full = table.score;
        table.evaluate(new Card[0], 2, 47, true);
        assertTrue(table.score > 0 && full > table.score);
        assertEquals(0, table.category);
        assertEquals(11, table.strength);
        long again = table.score;
        table.evaluate(new Card[0], 2, 47, true);
        assertEquals(again, table.score);

        MoveHistory strong = hand("Kd Ks", "Kc 7h 2d");
        // Scores are compared as whole percentages of the board baseline: trip kings reach at
        // least 285, while 4 3 offsuit falls below 100.
        assertTrue(strong.score * 100 / table.score >= 285);
        assertTrue(hand("4c 3s", "Kc 7h 2d").score * 100 / table.score < 100);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A hand written and read back into a fresh MoveHistory must tie with a copy of the
        // original. It must also keep category 3, the name, and K (rank 11) as best[2].
        strong.write(new DataOutputStream(bytes));
        MoveHistory copy = new MoveHistory();
        copy.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(0, copy.compare(new MoveHistory(strong)));
        assertEquals(3, copy.category);
        assertEquals(strong.handName, copy.handName);
        assertEquals(11, copy.best[2].rank);
    }
}
