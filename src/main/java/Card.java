import javax.microedition.lcdui.Graphics;

/**
 * One playing card, or a blank board slot. The card sheet holds frame suit*13+rank for each face,
 * frame 52 for the back and frame 53 for an empty slot.
 */
public final class Card
{
    /** The card sheet (R2.PAK 4 on R7.PAK image 0), set by GameFlow once the assets load. */
    public static SpriteSheet sheet;

    /** Suit 0..3; -1 marks a blank slot. */
    public byte suit;
    /** Rank 0..12 stands for 2..ace; -1 marks a blank slot. */
    public byte rank;
    /** Face up for everyone. */
    public boolean visible;
    /** Set when the card is dealt; the card shows its back for a few paints, then turns. */
    public boolean animated;
    /** 0 normal, 1 selected (drawn raised), 2 dimmed, 3 highlighted. */
    public int state;

    /**
     * Paints shown while animated; once it passes 3 the face is drawn and animated clears.
     */
    private int flip;
    /**
     * One dim layer for all cards, filled with 0x90000000 and grown only when a larger card needs
     * more pixels.
     */
    private static int[] shade;

    /** A blank board slot. It compares equal to no real card. */
    public Card()
    {
        this(-1, -1);
    }

    public Card(int suit, int rank)
    {
        // Only the values are stored: GameFlow builds cards in its static initializer, before the
        // sheet is loaded.
        this.suit = (byte)suit;
        this.rank = (byte)rank;
    }

    public boolean equals(Object o)
    {
        // Only suit and rank count, so Deck.remove finds a card given as a separate object;
        // visible, state and animation are ignored.
        return o instanceof Card && ((Card)o).suit == suit && ((Card)o).rank == rank;
    }

    public int hashCode()
    {
        // Faces give 0..51, the same number as their sheet frame (suit 2, rank 5 gives 31); a
        // blank slot gives -14.
        return suit * 13 + rank;
    }

    /** Height of one grid row of cards. */
    public static int rowHeight()
    {
        // The back frame sets the size of every card, with 4 px between rows.
        return sheet.getRectHeight(52) + 4;
    }

    /** Step from one card to the next: the card width plus a 1 px gap, or half a card when fanned. */
    public static int colWidth(boolean fanned)
    {
        int width = sheet.getRectWidth(52);
        // A back 30 px wide gives a step of 15 fanned and 31 otherwise.
        return fanned ? width >> 1 : width + 1;
    }

    public void draw(Graphics g, int x, int y, boolean faceUp)
    {
        int frame;
        // A blank slot ignores state and animation; anchor 20 is TOP | LEFT.
        if (suit < 0) { sheet.drawFrame(g, 53, x, y, 20, 0); return; }
        frame = faceUp ? suit * 13 + rank : 52;
        if (animated)
        {
            // A dealt card shows its back for three paints before its face.
            if (++flip < 4) frame = 52;
            else animated = false;
        }
        // The raised y is also where the dim layer and the highlight frame go.
        if (state == 1) y -= 5;
        sheet.drawFrame(g, frame, x, y, 20, 0);

        int w = sheet.getRectWidth(frame), h = sheet.getRectHeight(frame);
        if (state == 2)
        {
            // A half-transparent black layer darkens the card.
            if (shade == null || shade.length < w * h)
            {
                // Rows are read with stride w, so an array grown earlier by a larger card still
                // lines up.
                shade = new int[w * h];
                for (int i = 0; i < shade.length; i++) shade[i] = 0x90000000;
            }
            // Only the part inside the clip is passed on: MicroEmulator's drawRGB fails on a
            // rectangle that runs past the screen, as a card sliding off the bottom does.
            int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
            int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
            int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
            // The layer is one colour, so reading from offset 0 gives the same look for any
            // clipped part.
            if (right > left && bottom > top) g.drawRGB(shade, 0, w, left, top, right - left, bottom - top, true);
        }
        else if (state == 3)
        {
            g.setColor(0xFFE000);
            // w + 1 by h + 1 from x - 1 puts a 1 px outline just outside the card.
            g.drawRect(x - 1, y - 1, w + 1, h + 1);
        }
    }
}
