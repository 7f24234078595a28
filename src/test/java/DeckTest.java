/*
 * Checks that a shuffled deck holds each of the 52 cards exactly once, that drawCard returns the
 * top card object, and that remove finds cards by suit and rank rather than by object identity.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeckTest
{
    @Test
    public void fullDeckShuffleDrawRemove()
    {
        Deck deck = new Deck();
        deck.shuffle();
        assertEquals(52, deck.cards.size());
        boolean[] seen = new boolean[52];
        for (int i = 0; i < 52; i++)
        {
            Card card = (Card)deck.cards.elementAt(i);
            // Each suit and rank pair has its own slot in seen, so a card dealt twice fails here.
            assertFalse(seen[card.suit * 13 + card.rank]);
            seen[card.suit * 13 + card.rank] = true;
        }
        Card top = (Card)deck.cards.elementAt(0);
        assertTrue(top == deck.drawCard());
        // A new Card with the same suit and rank is passed, so the count drops to 51 only if
        // remove matches by value.
        deck.remove(new Card(top.suit, top.rank));
        assertEquals(51, deck.cards.size());
        Card next = (Card)deck.cards.elementAt(0);
        deck.remove(new Card(next.suit, next.rank));
        assertEquals(50, deck.cards.size());
        // The next object itself was never passed to remove, so its absence shows the match is
        // made by value.
        assertFalse(deck.cards.contains(next));
        assertFalse(new Card().equals(next));
        assertEquals(52, deck.remaining);
    }
}
