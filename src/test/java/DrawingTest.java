/*
 * Checks text layout with the large font from ResourcePakTest: wrapText keeps words too wide for a
 * line whole, insertBreaks turns spaces into newlines inside the given array, and a TextTable line
 * keeps its percent marks. It then builds a sprite sheet byte by byte and checks that
 * drawAnimation and the extent getters use the bounds of a whole animation.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** How the game lays out its text and aligns its sprites, with the fonts and tables of the packs. */
public class DrawingTest
{
    static BitmapFont font;

    @BeforeClass
    public static void setUp()
    {
        ResourcePakTest.setUp();
        font = ResourcePakTest.large;
    }

    static int width(String text)
    {
        return font.measureWidth(text.toCharArray(), 0, text.length());
    }

    static String[] wrap(String text, int maxWidth)
    {
        char[][] lines = font.wrapText(text, maxWidth);
        String[] result = new String[lines.length];
        for (int i = 0; i < lines.length; i++) result[i] = new String(lines[i]);
        return result;
    }

    /**
     * The timeout ends the test if wrapping never finishes.
     */
    @Test(timeout = 5000)
    public void labelTextWrapsAtSpacesAndKeepsTooWideWordsWhole()
    {
        int w = width("ABCDE");
        // The limit fits five letters, so ABCDEFGH and KLMNOPQRST each stand alone on their line,
        // and IJ cannot join KLMNOPQRST.
        assertArrayEquals(new String[] { "ABCDEFGH", "IJ", "KLMNOPQRST", "UV" }, wrap("ABCDEFGH IJ KLMNOPQRST UV", w));
        StringBuffer many = new StringBuffer("AB");
        for (int i = 1; i < 20; i++) many.append(" AB");
        // The limit leaves no room for a space and another AB, so the twenty words give twenty
        // lines.
        assertEquals(20, wrap(many.toString(), width("AB")).length);
    }

    @Test(timeout = 5000)
    public void screenTextBreaksInPlace()
    {
        char[] first = "ABCDEFGH IJ".toCharArray();
        // ABCDEFGH is wider than the limit and stays whole; only the space after it becomes a
        // newline, so the length is unchanged.
        font.insertBreaks(first, width("IJ ") + 1);
        assertEquals("ABCDEFGH\nIJ", new String(first));
        char[] last = "AB CD EFGHIJKL".toCharArray();
        // AB CD plus a space fits the limit, so the break comes at the second space.
        font.insertBreaks(last, width("AB CD ") + 1);
        assertEquals("AB CD\nEFGHIJKL", new String(last));
    }

    @Test
    public void aLonePercentMarkStaysInTheLine()
    {
        TextTable table = TextTable.load(ResourcePakTest.midlet, "R7.PAK", 2, 262);
        table.setLine(0, "100% OF %X%".toCharArray());
        assertEquals("100% OF %X%", table.getString(0));
    }

    /** Records where drawRegion puts each region. */
    static final class Recorder extends Graphics
    {
        /**
         * The x value -1 means nothing has been drawn yet, so only the first region's position is
         * kept.
         */
        int x = -1, y = -1;

        public void drawRegion(Image src, int sx, int sy, int w, int h, int transform, int dx, int dy, int anchor)
        {
            if (x < 0) { x = dx; y = dy; }
        }
    }

    @Test
    public void animationsAreAlignedByTheirWholeExtent() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The data begins with a text line, then the frame count and four shorts for each frame.
        out.writeBytes("TEST\n");
        // Frames x, y, width, height: 10x4, 6x12, 14x2.
        short[][] frames = { { 0, 0, 10, 4 }, { 0, 0, 6, 12 }, { 0, 0, 14, 2 } };
        out.writeShort(frames.length);
        for (short[] f : frames) for (short v : f) out.writeShort(v);
        // Animation 0 turned a quarter (flag 4) shows all three; animation 1 has its second frame
        // at -5, -3.
        short[][] anims = { { 0, 0, 0, 1, 0, 0, 2, 0, 0 }, { 0, 0, 0, 1, -5, -3 } };
        out.writeShort(anims.length);
        for (int a = 0; a < anims.length; a++)
        {
            // Each part is three shorts: a frame index, then its x and y offsets.
            out.writeShort(anims[a].length / 3);
            out.writeInt(a == 0 ? 4 : 0);
            for (short v : anims[a]) out.writeShort(v);
        }
        out.writeShort(0);
        SpriteSheet sheet = new SpriteSheet();
        assertTrue(sheet.parse(bytes.toByteArray()));
        // A blank image gives drawRegion a source to draw from.
        sheet.image = new Image();

        // Turned, the frames are drawn 14 high at most (a width) and 12 wide at most (a height).
        Recorder g = new Recorder();
        sheet.drawAnimation(g, 0, 100, 100, Graphics.BOTTOM | Graphics.RIGHT);
        // The anchor sits at the bottom right, so the left edge is 100 minus the turned width of
        // 12 and the top edge is 100 minus the turned height of 14.
        assertEquals(100 - 12, g.x);
        assertEquals(100 - 14, g.y);
        // Frame 0 spans 0 to 10 and frame 1 spans -5 to 1, so the width is 15; the heights span 0
        // to 4 and -3 to 9, so the height is 12.
        assertEquals(10 + 5, sheet.getAnimWidth(1));
        assertEquals(12, sheet.getAnimHeight(1));
    }
}
