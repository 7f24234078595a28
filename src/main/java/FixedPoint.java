/**
 * A decimal fixed-point number with four decimal places (scale 10000), used for screen ratios.
 * Products use long math, so 0.45 * 240 gives 108 and 0.175 * 320 gives 56.
 */
public final class FixedPoint
{
    private static final long SCALE = 10000L;

    /** The number times SCALE. */
    private final long value;

    private FixedPoint(long value)
    {
        this.value = value;
    }

    /**
     * Parses a decimal such as "0.0625" or "-1.5". Digits past the fourth decimal place are
     * dropped.
     */
    public static FixedPoint parse(String text)
    {
        int pos = 0;
        boolean negative = false;
        // The sign is optional; "+1" and "1" parse the same.
        if (text.length() > 0 && (text.charAt(0) == '-' || text.charAt(0) == '+'))
        {
            negative = text.charAt(0) == '-';
            pos = 1;
        }
        long whole = 0;
        // An empty whole part reads as 0, so ".5" and "-.5" parse, and so does "".
        while (pos < text.length() && text.charAt(pos) != '.')
        {
            whole = whole * 10 + digit(text.charAt(pos));
            pos++;
        }
        long fraction = 0;
        long unit = SCALE;
        // Skip the point, then take the decimals while a place is left.
        for (pos++; pos < text.length() && unit > 1; pos++)
        {
            unit /= 10;
            fraction += digit(text.charAt(pos)) * unit;
        }
        long v = whole * SCALE + fraction;
        return new FixedPoint(negative ? -v : v);
    }

    public static FixedPoint fromInt(int n)
    {
        // SCALE is long, so n * SCALE is done in long and cannot overflow for any int n.
        return new FixedPoint(n * SCALE);
    }

    public static FixedPoint mul(FixedPoint a, FixedPoint b)
    {
        // 0.45 * 240 is 4500 * 2400000 / 10000 = 1080000, which toInt turns into 108; the division
        // drops the remainder toward zero.
        return new FixedPoint(a.value * b.value / SCALE);
    }

    /** Returns the whole part, rounded toward zero. */
    public int toInt()
    {
        // -1.5 gives -1.
        return (int) (value / SCALE);
    }

    private static int digit(char c)
    {
        if (c < '0' || c > '9')
        {
            throw new NumberFormatException();
        }
        return c - '0';
    }
}
