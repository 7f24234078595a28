/*
 * Loads each pack with the game's own loaders (BitmapFont, SpriteSheet, TextTable, ResourceLoader)
 * and checks the sizes, counts and contents that the game code relies on. A stub MIDlet and the
 * two fonts are built once in setUp and shared by every test. The large font also measures the
 * Help rules lines. The tests cover the fonts and their pixels, the text tables and which of their
 * lines are read, the card, softkey, icon, scene and menu sheets, and the character sheets,
 * including how chunks read in sequence match chunks loaded by index.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/** Loads every pack through the game's own loaders and checks what the code reads from it. */
public class ResourcePakTest
{
    /**
     * Every loader here is handed this empty MIDlet, whose lifecycle methods do nothing.
     */
    static MIDlet midlet;
    static BitmapFont small, large;

    @BeforeClass
    public static void setUp()
    {
        midlet = new MIDlet()
        {
            protected void startApp() {}
            protected void pauseApp() {}
            protected void destroyApp(boolean unconditional) {}
        };
        // The small font comes from image chunk 6 with sprite data chunk 7, and the large one from
        // chunks 8 and 9.
        small = new BitmapFont(midlet, "R0.PAK", 6, 7);
        large = new BitmapFont(midlet, "R0.PAK", 8, 9);
    }

    static SpriteSheet sheet(String pak, int chunk)
    {
        SpriteSheet s = new SpriteSheet();
        s.load(midlet, pak, chunk);
        return s;
    }

    static BufferedImage png(String pak, int chunk) throws Exception
    {
        // Decodes the raw bytes of one chunk with ImageIO, so a chunk that is not a readable image
        // fails the test.
        return ImageIO.read(new ByteArrayInputStream(ResourceLoader.loadBytes(pak, chunk, midlet)));
    }

    /** Loads a table, checks every line is non-empty and drawable, and returns its lines. */
    static String[] table(String pak, int chunk, int count)
    {
        TextTable t = TextTable.load(midlet, pak, chunk, count);
        assertNotNull(pak + " " + chunk, t);
        String[] lines = new String[count];
        for (int i = 0; i < count; i++)
        {
            lines[i] = t.getString(i);
            assertFalse(lines[i].isEmpty());
            for (char c : lines[i].toCharArray())
            {
                // A character is drawable when c - 32 indexes one of the 136 glyphs, which allows
                // codes 32 to 167, or when it is a newline.
                assertTrue(pak + " " + chunk + " line " + i, c == '\n' || (c >= 32 && c - 32 < 136));
            }
        }
        return lines;
    }

    @Test
    public void fontsHold136GlyphsWithBaselineAndSpace() throws Exception
    {
        for (BitmapFont f : new BitmapFont[] { small, large })
        {
            assertEquals(136, f.advances.length);
            // Glyph 0 must still advance the pen, so that a space takes room.
            assertTrue(f.advances[0] > 0);
            assertTrue(f.lineHeight > 2 && f.baseline > 0);
        }
        assertTrue(8 * large.advances[45] <= 88);
        // fontSmall is recoloured by exact ARGB, fontLarge is drawn as it is on dark screens.
        BufferedImage s = png("R0.PAK", 6), l = png("R0.PAK", 8);
        // Every small-font pixel must be exactly opaque black or fully transparent, because the
        // recolouring matches ARGB values exactly.
        for (int y = 0; y < s.getHeight(); y++)
            for (int x = 0; x < s.getWidth(); x++)
                assertTrue(s.getRGB(x, y) == 0xFF000000 || (s.getRGB(x, y) >>> 24) == 0);
        // The pixel just right of glyph 0's frame, on row 0, is where glyph 1's opaque white block
        // begins.
        assertEquals(0xFFFFFFFF, l.getRGB(large.fontSource.getRectWidth(0), 0));
    }

    @Test
    public void textTablesHoldWhatTheCodeReads()
    {
        // %SIBLING% (line 261) is filled from the bundle itself.
        GameFlow.textBundle = TextTable.load(midlet, "R7.PAK", 2, 262);
        String[] ui = table("R7.PAK", 2, 262);
        assertEquals(Arrays.asList("ROYAL FLUSH", "STRAIGHT FLUSH", "FOUR OF A KIND", "FULL HOUSE", "FLUSH",
                                   "STRAIGHT", "THREE OF A KIND", "TWO PAIR", "ONE PAIR", "HIGH CARD"),
                     Arrays.asList(ui).subList(45, 55));
        Set<Integer> read = new HashSet<Integer>();
        for (short[] row : MenuItem.itemTable)
        {
            // The low 12 bits of a row's first entry give its text id. The other entries count
            // only when the first lacks flag 0x4000, and then only those without bit 0x1000.
            read.add(row[0] & 0xFFF);
            for (int i = 1; i < row.length && (row[0] & 0x4000) == 0; i++)
                if ((row[i] & 0x1000) == 0) read.add((int) row[i]);
        }
        // Read by GameFlow, GameController and GameState (38, 39, 73-75), besides the menus.
        int[] others = { 2, 33, 34, 37, 38, 39, 40, 41, 42, 43, 56, 57, 58, 59, 60, 61, 62, 64, 65, 66, 67,
                         68, 69, 70, 72, 73, 74, 75, 77, 78, 80, 81, 82, 83, 84, 85, 86, 88, 89, 174, 175, 176,
                         177, 178, 179, 180, 181, 182, 183, 184, 185, 187, 188, 210, 211, 218, 222, 224, 226,
                         228, 256, 257, 258, 259, 260, 261 };
        for (int id : others) read.add(id);
        for (int id = 189; id <= 255; id++) read.add(id);
        read.removeAll(Arrays.asList(219, 220, 221, 223, 225, 227));
        // Every line collected here, less the six removed ids, must have real text in place of a
        // "-" placeholder.
        for (int id : read) assertFalse("line " + id + " is a placeholder", ui[id].equals("-"));
        assertTrue(ui[66].length() <= 8);
        assertFalse(ui[98].contains("%GAMETYPE%"));

        // Help -> Rules: 189..198 at x 13 and 199..209 at x 133 (240 px screen), an entry a row.
        for (int id = 189; id <= 209; id++)
        {
            int left = id < 199 ? 13 : 133, right = id < 199 ? 133 : 240;
            assertTrue("rules line " + id, ui[id].indexOf('\n') < 0
                    && left + large.measureWidth(ui[id].toCharArray(), 0, ui[id].length()) < right);
        }

        table("R7.PAK", 3, 250);
        table("R7.PAK", 4, 73);
        Set<String> names = new HashSet<String>();
        names.addAll(Arrays.asList(table("R2.PAK", 2, 76)));
        names.addAll(Arrays.asList(table("R2.PAK", 3, 76)));
        // The two 76-line name pools must give 152 distinct names, so no name repeats within or
        // across the pools.
        assertEquals(152, names.size());
    }

    @Test
    public void sharedImageSheets() throws Exception
    {
        SpriteSheet cards = sheet("R2.PAK", 4), keys = sheet("R7.PAK", 1), icons = sheet("R2.PAK", 5);
        for (int f = 0; f < 54; f++)
        {
            // All 54 card frames are 25 by 35 pixels.
            assertEquals(25, cards.getRectWidth(f));
            assertEquals(35, cards.getRectHeight(f));
        }
        for (int f : new int[] { 0, 2, 39, 40 }) assertEquals(12, keys.getRectHeight(f));
        for (int f : new int[] { 0, 1, 2, 3, 50, 51, 63 }) assertTrue(icons.getRectWidth(f) > 0);
        // The icon sheet needs at least 32 animations, and animations 18 and 27 must have frames.
        assertTrue(icons.getAnimCount() >= 32 && icons.getFrameCount(18) > 0 && icons.getFrameCount(27) > 0);
        assertNotNull(png("R7.PAK", 0));
    }

    @Test
    public void sceneAndMenuSheets() throws Exception
    {
        SpriteSheet bg = sheet("R1.PAK", 1);
        // Background frame 0 must be at least the 240-pixel screen width.
        assertTrue(bg.getRectWidth(0) >= 240 && bg.getRectWidth(2) > 30 && bg.getRectHeight(1) > 0);
        // The ground image doubled must be wider than the screen.
        assertTrue(png("R1.PAK", 2).getWidth() * 2 > 240);
        assertEquals(bg.getRectWidth(0), png("R1.PAK", 0).getWidth());
        SpriteSheet menu = sheet("R2.PAK", 7);
        // The vertical room left for menu sprites is the 320-pixel height minus the height of
        // chunk 3 of R0.PAK.
        int free = 320 - png("R0.PAK", 3).getHeight();
        assertEquals(20, menu.getAnimCount());
        for (int a = 0; a < 20; a++)
            assertTrue(menu.getFrameCount(a) > 0 && menu.getAnimWidth(a) <= 40 && menu.getAnimHeight(a) < free);
        for (int i = 0; i < 6; i++) assertNotNull(png("R0.PAK", i));
    }

    @Test
    public void characterSheets() throws Exception
    {
        // One open stream reads the R3 records in order, and each readChunk result must equal the
        // chunk loadBytes fetches by index for the same slot.
        InputStream in = ResourceLoader.open("R3.PAK", 0, midlet);
        for (int slot = 0; slot < 13; slot++)
        {
            byte[] chunk = ResourceLoader.readChunk(in);
            assertTrue(Arrays.equals(ResourceLoader.loadBytes("R3.PAK", slot, midlet), chunk));
            SpriteSheet s = sheet("R3.PAK", slot);
            // Composite 0 starts at y 91, anchor set 7 holds more than five points, and the first
            // point of each of the first ten sets names an existing animation.
            assertTrue(s.getAnimCount() >= 10 && s.getFrameY(0, 0) == 91 && s.getAnchorCount(7) > 5);
            for (int a = 0; a < 10; a++) assertTrue(s.getAnchorX(a, 0) < s.getAnimCount());
            BufferedImage img = png("R5.PAK", Fighter.slotToImage[slot]);
            // The R5 image chosen through slotToImage must be at least four frames wide and one
            // frame tall.
            assertTrue(img.getWidth() >= 4 * s.getRectWidth(3) && img.getHeight() >= s.getRectHeight(0));
        }
        in.close();
        // Anchor sets are timelines: set a, point k draws composite getAnchorX(a, k). A base sheet
        // is read with the body's animation and step.
        for (int i = 0; i < 11; i++)
        {
            // Even R6 chunks hold sheet data and odd chunks their images. The body sheet checked
            // against is chunk 4 for the first six and chunk 16 for the rest.
            SpriteSheet s = sheet("R6.PAK", i * 2), body = sheet("R6.PAK", i < 6 ? 4 : 16);
            assertNotNull(png("R6.PAK", i * 2 + 1));
            assertTrue(s.getAnimCount() >= 10 && body.getAnchorCount(7) > 5);
            for (int a = 0; a < 10; a++)
                for (int k = 0; k < body.getAnchorCount(a); k++)
                    assertTrue(s.getAnchorX(a, k) >= 0 && s.getAnchorX(a, k) < s.getAnimCount());
        }
    }
}
