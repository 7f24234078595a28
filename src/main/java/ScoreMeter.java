import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/** A chip count (a player's stack or the pot) with its display text and chip stack. */
public final class ScoreMeter
{
    /** Starting stack of a quick game; GameFlow sets it from the settings menu. */
    public static int defaultAmount = 1000;
    /** Chips worth one drawn chip: the big blind, set by setUnit. */
    private static int unit = 1;
    /** Chip colours of the pot, the human and a computer player. */
    private static final int[] colors = {0xE0B020, 0x3070E0, 0xC03030};

    public int value;
    public char[] text;
    /** 0 the pot, 1 the human, 2 a computer player. */
    private final int kind;

    public ScoreMeter(int kind)
    {
        this.kind = kind;
        update();
    }

    public static void setUnit(int amount)
    {
        // Zero or negative amounts become 1, so draw never divides by zero.
        unit = amount > 0 ? amount : 1;
    }

    /** Refreshes the text after value was written directly. */
    public void update()
    {
        text = GameController.formatMoney(value);
    }

    public void set(int amount)
    {
        value = amount;
        update();
    }

    /** Withdraws up to amount, never more than the count holds, and returns what was taken. */
    public int take(int amount)
    {
        // The clamp keeps value from going negative. For example, with value 300, take(500)
        // returns 300 and leaves 0.
        if (amount > value) amount = value;
        value -= amount;
        update();
        return amount;
    }

    /** Draws a stack of up to 12 chips, one per unit, growing up from (x, y). */
    public void draw(Graphics g, int x, int y)
    {
        if (value <= 0) return;
        // For example, with unit 20, value 50 gives 2 chips, value 5 still gives 1, and value 1000
        // is capped at 12.
        int chips = value / unit;
        if (chips < 1) chips = 1;
        else if (chips > 12) chips = 12;
        for (int i = 0; i < chips; i++)
        {
            // Chips are 6 high and rise 3 per chip, so each covers half the one below. The first
            // ends at y.
            int top = y - 6 - 3 * i;
            // kind indexes colors, so it must be 0, 1 or 2.
            g.setColor(colors[kind]);
            g.fillArc(x, top, 14, 6, 0, 360);
            g.setColor(0);
            g.drawArc(x, top, 14, 6, 0, 360);
        }
    }

    public void write(DataOutputStream out) throws IOException
    {
        // Only value is stored; read rebuilds text through update.
        out.writeInt(value);
    }

    public void read(DataInputStream in) throws IOException
    {
        value = in.readInt();
        update();
    }
}
