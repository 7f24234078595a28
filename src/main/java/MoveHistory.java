import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The cards a player holds (or the board) and the evaluation of the best five-card poker hand.
 *
 * A hand is rated as a key in compare order: category * 14^5 plus five rank digits in base 14
 * (rank + 1, or 0 where a hand of fewer than five cards has no card), e.g. a pair of kings with
 * 9, 7, 4 or a flush by its five ranks. Categories run 0 high card, 1 pair, 2 two pair, 3 three
 * of a kind, 4 straight, 5 flush, 6 full house, 7 four of a kind, 8 straight flush, 9 royal
 * flush. score turns the key into a strength that keeps its order but weighs the categories
 * (the weights below; the kickers place a hand between its weight and the next), so a strength
 * over the board's average gives the percentages Fighter reads. With two hole cards on the river
 * they average about 45 for high card, 65 for a pair, 100 for two pair, 140 for three of a kind,
 * 250 for a straight and 330 for a full house. The largest score, a royal flush, is below 20
 * million, so GameController's (int)handRank*100 stays in range.
 *
 * Any five of the hole and board cards make the hand, except with four hole cards: then exactly
 * two of them and three of the board are used (GameController.altStepSizes, 3 for those games
 * and 5 for the others, reads as the board cards a hand may use).
 */
public final class MoveHistory
{
    /** Deals averaged by evaluate for the cards still to come. */
    private static final int SAMPLES = 16;
    /**
     * A key is the category times 14^5 plus at most 14^5 - 1 from its digits, so key /
     * CATEGORY_UNIT is the category.
     */
    private static final long CATEGORY_UNIT = 537824L; // 14^5
    /** Strength of each category; the kickers place a hand between its weight and the next. */
    private static final byte[] weights = {1, 2, 4, 7, 12, 16, 24, 30, 34, 36, 37};
    /** How many of the best five make each category: the pair, both pairs, all five of a straight. */
    private static final byte[] madeCards = {1, 2, 4, 3, 5, 5, 5, 4, 5, 5};
    /** Cards of each rank digit in the best five, by category (straights and flushes aside). */
    private static final byte[][] groupSizes = {
        {1, 1, 1, 1, 1}, {2, 1, 1, 1, 0}, {2, 2, 1, 0, 0}, {3, 1, 1, 0, 0}, null, null,
        {3, 2, 0, 0, 0}, {4, 1, 0, 0, 0}
    };
    /**
     * Indexed by rank 0 to 12, so rank 9 is the jack that isQualified asks for.
     */
    private static final String[] rankNames = {
        "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A"
    };

    /* Evaluator scratch; hands are evaluated on the game thread only. */
    private static final int[] rankCount = new int[13];
    private static final int[] suitCount = new int[4];
    /**
     * One bit per rank for each suit, for the flush and straight-flush tests.
     */
    private static final int[] suitRanks = new int[4];
    /**
     * Ranks of the rated hand, -1 where a short hand has no card; the key stores each plus one.
     */
    private static final int[] digits = new int[5];
    private static int flushSuit;
    private static int rated;
    /**
     * One combination of two hole cards and the board cards tried for an exactlyTwo hand.
     */
    private static final int[] five = new int[5];
    /**
     * Copy of the best combination so far; handCodes points here after an exactlyTwo rating.
     */
    private static final int[] bestFive = new int[5];
    private static int[] handCodes;
    private static int handSize;
    /**
     * Cards not among the known ones; its first entries are reshuffled for each sample.
     */
    private static final int[] pool = new int[52];

    /** The held cards; blanks fill the board's empty slots. */
    public Vector cards;
    /** The best five cards of the last evaluation, padded with blanks. */
    public Card[] best;
    /**
     * One of the categories 0 to 9 above, for the known cards alone.
     */
    public byte category;
    /** Rank of the hand's leading card: the pair, the trips, the top card of a straight. */
    public byte strength;
    /**
     * A strength, not a key; hands are ordered by compare, which reads the key.
     */
    public long score;
    /** The ranks of the best cards, e.g. "K K 9 7 4"; null before evaluation. */
    public String handName;
    /**
     * Follows cards.size() through add, discard and prepare; setCard leaves it.
     */
    public int count;
    /** Cursor of the discard screen. */
    public int selected;
    /** Discard step: -1 has to discard, 0 choosing, -2 done. */
    public int phase;

    /** The known cards' hand in compare order. */
    private long key;
    /** The real held cards, taken by prepare. */
    private Card[] held;

    public MoveHistory()
    {
        this(5);
    }

    /** The capacity is only a starting size; the hand grows as cards are added. */
    public MoveHistory(int capacity)
    {
        cards = new Vector(capacity);
        clear();
    }

    public MoveHistory(Card[] initial, int capacity)
    {
        this(capacity);
        for (int i = 0; i < initial.length; i++) add(initial[i]);
    }

    /** A copy that keeps the evaluation, for the recorded best hands. */
    public MoveHistory(MoveHistory copy)
    {
        cards = new Vector(copy.cards.size());
        for (int i = 0; i < copy.cards.size(); i++) cards.addElement(copy.cards.elementAt(i));
        best = new Card[5];
        // A new array but the same Card objects, so state and visible set later show on both
        // hands.
        System.arraycopy(copy.best, 0, best, 0, 5);
        category = copy.category;
        strength = copy.strength;
        score = copy.score;
        key = copy.key;
        handName = copy.handName;
        count = copy.count;
        selected = copy.selected;
        phase = copy.phase;
        // The held array itself is shared with the copy.
        held = copy.held;
    }

    public Card cardAt(int index)
    {
        return (Card)cards.elementAt(index);
    }

    public void add(Card card)
    {
        cards.addElement(card);
        count = cards.size();
    }

    public void setCard(int index, Card card)
    {
        cards.setElementAt(card, index);
    }

    public void discard(int index)
    {
        cards.removeElementAt(index);
        count = cards.size();
    }

    /** Empties the hand for the next round and forgets the last evaluation. */
    public void clear()
    {
        cards.removeAllElements();
        count = 0;
        selected = 0;
        // A new hand has not discarded yet. The discard step runs until each hand reaches -2.
        phase = -1;
        category = 0;
        // -1 until the hand is evaluated or read.
        strength = -1;
        score = 0;
        key = 0;
        handName = null;
        best = new Card[5];
        for (int i = 0; i < 5; i++) best[i] = new Card();
    }

    /** The real cards, without blank slots. */
    public Card[] toArray()
    {
        int n = 0;
        // A card with a suit below zero is a blank slot.
        for (int i = 0; i < cards.size(); i++) if (cardAt(i).suit >= 0) n++;
        Card[] result = new Card[n];
        n = 0;
        for (int i = 0; i < cards.size(); i++) if (cardAt(i).suit >= 0) result[n++] = cardAt(i);
        return result;
    }

    /** Takes the current cards for the next evaluate. The last evaluation is kept. */
    public void prepare()
    {
        // evaluate reads held, so prepare has to run before it.
        held = toArray();
        count = cards.size();
    }

    /**
     * Rates the held cards with the known extra cards (the board) and unknown cards still to come.
     * category, strength, best and handName always describe the known cards alone. score is the
     * strength of that hand when nothing is to come; otherwise the average strength over a fixed
     * series of deals of the unknown cards from the cards this hand does not know (unseen is the
     * callers' count of those; the evaluator builds the pool itself). The series starts from the
     * same seed every time, so equal cards give equal scores.
     * In tableMode the held cards are the board, and the first cardsPerSeat unknown cards form
     * an imagined hand, so the score is the baseline of an average hand on this board.
     */
    public void evaluate(Card[] extra, int unknown, int unseen, boolean tableMode)
    {
        Card[] known = new Card[held.length + extra.length];
        System.arraycopy(held, 0, known, 0, held.length);
        System.arraycopy(extra, 0, known, held.length, extra.length);
        // Hole cards first, then the board.
        int nh = tableMode ? 0 : held.length;
        int nb = known.length - nh;
        // Room for the known cards and the dealt ones; every sample rewrites it.
        int[] codes = new int[known.length + unknown];
        long seen = 0;
        for (int i = 0; i < known.length; i++)
        {
            codes[i] = known[i].suit * 13 + known[i].rank;
            // One bit per card code 0 to 51, so the pool can leave the known cards out.
            seen |= 1L << codes[i];
        }

        // The made hand of the known cards.
        key = bestOf(codes, nh, nb, nh == 4);
        // Rated again on the chosen cards: the last rate inside bestOf may have been a losing
        // combination, and digits, rated and flushSuit must match the winner.
        rate(handCodes, handSize);
        category = (byte)rated;
        strength = (byte)digits[0];
        int[] chosen = new int[5];
        int picked = pickFive(rated, chosen);
        best = new Card[5];
        for (int i = 0; i < 5; i++)
        {
            best[i] = new Card();
            // Slots from picked on stay blank, as with fewer than five known cards.
            for (int j = 0; i < picked && j < known.length; j++)
                if (codes[j] == chosen[i]) { best[i] = known[j]; break; }
        }
        nameHand();
        // With nothing to come, score is the exact strength of the known hand.
        if (unknown <= 0) { score = strengthOf(key); return; }

        int poolSize = 0;
        for (int c = 0; c < 52; c++) if ((seen >> c & 1) == 0) pool[poolSize++] = c;
        // At most the whole pool can be dealt.
        if (unknown > poolSize) unknown = poolSize;
        // In tableMode the first dealt cards are the imagined hole cards; otherwise every dealt
        // card goes to the board.
        int toHole = tableMode ? Math.min(unknown, GameController.cardsPerSeat) : 0;
        // The same seed on every call gives equal cards equal scores.
        int seed = 0x2545F491;
        long sum = 0;
        for (int s = 0; s < SAMPLES; s++)
        {
            // The first unknown pool entries, shuffled in turn, are the cards dealt.
            for (int k = 0; k < unknown; k++)
            {
                // The int product wraps modulo 2^32, which this step relies on.
                seed = seed * 1103515245 + 12345;
                // The unsigned shift keeps the value non-negative, and j lies in k to poolSize -
                // 1; poolSize - k stays above 0 because unknown is at most poolSize.
                int j = k + (seed >>> 8) % (poolSize - k);
                int c = pool[k]; pool[k] = pool[j]; pool[j] = c;
            }
            int n = 0;
            // bestOf takes hole cards first, so dealt hole cards follow the real ones and come
            // before the board.
            for (int i = 0; i < nh; i++) codes[n++] = known[i].suit * 13 + known[i].rank;
            for (int k = 0; k < toHole; k++) codes[n++] = pool[k];
            for (int i = nh; i < known.length; i++) codes[n++] = known[i].suit * 13 + known[i].rank;
            for (int k = toHole; k < unknown; k++) codes[n++] = pool[k];
            sum += strengthOf(bestOf(codes, nh + toHole, n - nh - toHole, nh + toHole == 4));
        }
        // Integer mean; the remainder is dropped.
        score = sum / SAMPLES;
    }

    /** 1 when this hand beats the other, 0 on a tie, -1 when it loses. */
    public int compare(MoveHistory other)
    {
        // Only the known hands are compared; score is not used, so cards still to come never
        // decide.
        return key > other.key ? 1 : key == other.key ? 0 : -1;
    }

    /** A pair of jacks or better. */
    public boolean isQualified()
    {
        return category > 1 || (category == 1 && strength >= 9);
    }

    public void dim()
    {
        for (int i = 0; i < cards.size(); i++) cardAt(i).state = 2;
    }

    /** Lights the best five, board cards included. */
    public void highlight()
    {
        light(5);
    }

    public void reveal()
    {
        for (int i = 0; i < cards.size(); i++) cardAt(i).visible = true;
    }

    /**
     * Turns up and lights the best cards part by part: 1 the leading card, 2 the cards that make
     * the category (both cards of a pair, all five of a straight), 3 the kickers too.
     */
    public void revealUpTo(int part)
    {
        // Two pair, for example, shows one card at part 1, four at part 2 and all five at part 3.
        int n = part < 2 ? part : part == 2 ? madeCards[category] : 5;
        light(n);
        for (int i = 0; i < n; i++) best[i].visible = true;
    }

    private void light(int n)
    {
        // Blank padding is never lit.
        for (int i = 0; i < n; i++) if (best[i].suit >= 0) best[i].state = 3;
    }

    /** Draws the cards left to right, fanned at half a card apart; faceUp turns every card up. */
    public void draw(Graphics g, int x, int y, boolean fanned, boolean faceUp)
    {
        for (int i = 0; i < cards.size(); i++)
        {
            Card card = cardAt(i);
            card.draw(g, x + i * Card.colWidth(fanned), y, faceUp || card.visible);
        }
    }

    /** Saves what compare and the best-hands grid need. */
    public void write(DataOutputStream out) throws IOException
    {
        // read rebuilds score, strength and the name from these, so the order here and in read
        // must stay the same.
        out.writeByte(category);
        out.writeLong(key);
        for (int i = 0; i < 5; i++)
        {
            out.writeByte(best[i].suit);
            out.writeByte(best[i].rank);
        }
    }

    public void read(DataInputStream in) throws IOException
    {
        category = in.readByte();
        key = in.readLong();
        // Nothing is to come after a read, so score is the plain strength of the key.
        score = strengthOf(key);
        for (int i = 0; i < 5; i++) best[i] = new Card(in.readByte(), in.readByte());
        strength = best[0].rank;
        nameHand();
    }

    private void nameHand()
    {
        StringBuffer name = new StringBuffer();
        for (int i = 0; i < 5; i++)
        {
            if (best[i].suit < 0) continue;
            if (name.length() > 0) name.append(' ');
            name.append(rankNames[best[i].rank]);
        }
        // null when every slot is blank.
        handName = name.length() > 0 ? name.toString() : null;
    }

    private static long strengthOf(long key)
    {
        // weights has one entry more than there are categories, so category 9 also has a next
        // weight.
        int weight = (int)(key / CATEGORY_UNIT);
        // A royal flush is 9 * 14^5 + 13 * 14^4; its strength is 36 * 537824 + 1 * 499408 =
        // 19861072.
        return weights[weight] * CATEGORY_UNIT + (weights[weight + 1] - weights[weight]) * (key % CATEGORY_UNIT);
    }

    /**
     * The best key of codes[0..nh) as hole cards with codes[nh..nh+nb) as board. handCodes and
     * handSize are left on the cards it was made of.
     */
    private static long bestOf(int[] codes, int nh, int nb, boolean exactlyTwo)
    {
        // Any five of the cards may play, and rate picks them itself.
        if (!exactlyTwo)
        {
            handCodes = codes;
            handSize = nh + nb;
            return rate(codes, handSize);
        }
        // Every key is at least 0, so the first combination always replaces -1.
        long top = -1;
        // Four hole cards give 6 pairs; with five board cards that is 10 triples each, 60 ratings.
        for (int a = 0; a < nh; a++)
            for (int b = a + 1; b < nh; b++)
            {
                five[0] = codes[a];
                five[1] = codes[b];
                if (nb < 3)
                {
                    // Before the flop every board card is used.
                    for (int i = 0; i < nb; i++) five[2 + i] = codes[nh + i];
                    top = keep(top, 2 + nb);
                    continue;
                }
                for (int c = nh; c < nh + nb; c++)
                    for (int d = c + 1; d < nh + nb; d++)
                        for (int e = d + 1; e < nh + nb; e++)
                        {
                            five[2] = codes[c];
                            five[3] = codes[d];
                            five[4] = codes[e];
                            top = keep(top, 5);
                        }
            }
        // pickFive reads the winning combination from here.
        handCodes = bestFive;
        return top;
    }

    private static long keep(long top, int n)
    {
        long k = rate(five, n);
        // Strictly greater, so on a tie the first combination found is kept.
        if (k > top)
        {
            System.arraycopy(five, 0, bestFive, 0, n);
            handSize = n;
            return k;
        }
        return top;
    }

    /** The key of the best five of codes[0..n); leaves rated, digits and flushSuit set. */
    private static long rate(int[] codes, int n)
    {
        int ranks = 0, top = -1, low;
        for (int i = 0; i < 13; i++) rankCount[i] = 0;
        for (int i = 0; i < 4; i++) { suitCount[i] = 0; suitRanks[i] = 0; }
        for (int i = 0; i < n; i++)
        {
            int suit = codes[i] / 13, rank = codes[i] % 13;
            rankCount[rank]++;
            suitCount[suit]++;
            suitRanks[suit] |= 1 << rank;
            ranks |= 1 << rank;
        }
        flushSuit = -1;
        // With fewer than ten cards at most one suit can hold five.
        for (int s = 0; s < 4; s++) if (suitCount[s] >= 5) flushSuit = s;
        // A digit left at -1 becomes 0 in the key, below any real rank.
        for (int i = 0; i < 5; i++) digits[i] = -1;
        // Looked up first because both the full house and trips test it.
        int trips = group(3, -1);

        // A straight flush topped by the ace rates as royal.
        if (flushSuit >= 0 && (top = straightTop(suitRanks[flushSuit])) >= 0)
        { rated = top == 12 ? 9 : 8; digits[0] = top; }
        else if ((top = group(4, -1)) >= 0)
        { rated = 7; digits[0] = top; fill(1, 2, ranks, top, -1); }
        else if (trips >= 0 && (low = group(2, trips)) >= 0)
        { rated = 6; digits[0] = trips; digits[1] = low; }
        else if (flushSuit >= 0)
        { rated = 5; fill(0, 5, suitRanks[flushSuit], -1, -1); }
        else if ((top = straightTop(ranks)) >= 0)
        { rated = 4; digits[0] = top; }
        else if (trips >= 0)
        { rated = 3; digits[0] = trips; fill(1, 3, ranks, trips, -1); }
        else if ((top = group(2, -1)) >= 0 && (low = group(2, top)) >= 0)
        { rated = 2; digits[0] = top; digits[1] = low; fill(2, 3, ranks, top, low); }
        else if (top >= 0)
        { rated = 1; digits[0] = top; fill(1, 4, ranks, top, -1); }
        else
        { rated = 0; fill(0, 5, ranks, -1, -1); }

        long result = rated;
        // A pair of kings with 9, 7, 4 has digits 11, 7, 5, 2, -1, giving 1 * 14^5 + 12 * 14^4 + 8
        // * 14^3 + 6 * 14^2 + 3 * 14 + 0 = 1021986.
        for (int i = 0; i < 5; i++) result = result * 14 + digits[i] + 1;
        return result;
    }

    /** The highest rank held at least min times, other than skip; -1 if none. */
    private static int group(int min, int skip)
    {
        // Scans down from the ace, so the highest qualifying rank wins.
        for (int r = 12; r >= 0; r--) if (rankCount[r] >= min && r != skip) return r;
        return -1;
    }

    /** Fills digits[from..to) with the highest ranks of the mask, leaving out two ranks. */
    private static void fill(int from, int to, int mask, int skipA, int skipB)
    {
        for (int r = 12; r >= 0 && from < to; r--)
            if ((mask >> r & 1) != 0 && r != skipA && r != skipB) digits[from++] = r;
    }

    /** Top rank of the highest five in a row of the mask; the ace also plays low (5-4-3-2-A). */
    private static int straightTop(int mask)
    {
        // 31 is five set bits, the ranks top - 4 up to top.
        for (int top = 12; top >= 4; top--) if ((mask >> (top - 4) & 31) == 31) return top;
        // 0x100F holds the ace and the two to five; that straight tops at the five, rank 3.
        return (mask & 0x100F) == 0x100F ? 3 : -1;
    }

    /** Picks the codes of the best five from handCodes after rate, in order. */
    private static int pickFive(int category, int[] chosen)
    {
        int n = 0, used = 0;
        for (int k = 0; k < 5; k++)
        {
            int rank, suit = -1, times = 1;
            // Straights count down from the top rank; below the two the count wraps to the ace.
            if (category == 4 || category >= 8)
            {
                rank = digits[0] - k;
                if (rank < 0) rank = 12;
                if (category != 4) suit = flushSuit;
            }
            else if (category == 5)
            {
                rank = digits[k];
                suit = flushSuit;
            }
            else
            {
                rank = digits[k];
                // A full house, for example, takes three cards of digits[0] and two of digits[1].
                times = groupSizes[category][k];
            }
            // A rank of -1 means the short hand has no card there, so nothing is taken.
            for (int i = 0; i < handSize && times > 0 && rank >= 0; i++)
            {
                int code = handCodes[i];
                // used marks positions in handCodes, so no card is picked twice.
                if ((used >> i & 1) == 0 && code % 13 == rank && (suit < 0 || code / 13 == suit))
                {
                    used |= 1 << i;
                    chosen[n++] = code;
                    times--;
                }
            }
        }
        // Fewer than five when the hand holds fewer cards.
        return n;
    }
}
