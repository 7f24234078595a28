import java.util.Vector;

/** The 52-card deck of one hand. The top of the deck is index 0. */
public final class Deck
{
    public Vector cards = new Vector(52);
    /**
     * The cards the deck was built with. drawCard does not lower it: callers subtract the cards
     * they know of (hole cards and board) to get the count still unseen from one player's view.
     */
    public int remaining;

    public Deck()
    {
        for (int suit = 0; suit < 4; suit++)
            for (int rank = 0; rank < 13; rank++)
                cards.addElement(new Card(suit, rank));
        remaining = cards.size();
    }

    public void shuffle()
    {
        // Fisher-Yates from the end: position i swaps with index j, picked by randomInt(i + 1).
        for (int i = cards.size() - 1; i > 0; i--)
        {
            int j = GameController.randomInt(i + 1);
            Object card = cards.elementAt(i);
            cards.setElementAt(cards.elementAt(j), i);
            cards.setElementAt(card, j);
        }
    }

    /** Takes the top card. */
    public Card drawCard()
    {
        // An empty deck makes elementAt throw; every later card shifts down one place.
        Card card = (Card)cards.elementAt(0);
        cards.removeElementAt(0);
        return card;
    }

    /** Removes the card with the same suit and rank, if the deck still holds it. */
    public void remove(Card card)
    {
        // removeElement matches by Card.equals and takes only the first match.
        cards.removeElement(card);
    }
}
