import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Build tool (not game code): writes src/main/resources/R0.PAK .. R7.PAK.
 *
 * Run from the repository root:  java tools/MakePak.java
 *
 * A pack is a row of records from chunk 0 on, each a big-endian int length followed by that many
 * payload bytes. Payloads are PNG images, sprite data in the layout SpriteSheet.parse reads, or
 * text tables in the layout TextTable.load reads ('|'-terminated single-byte lines). Images are
 * blank one-colour placeholders of the size their sprite data needs; the text comes from the
 * plain files in tools/text (one table line per file line, "\n" written as an escape).
 */
public class MakePak
{
    static final Path TEXT = Paths.get("tools", "text");
    static final Path OUT = Paths.get("src", "main", "resources");

    public static void main(String[] args) throws IOException
    {
        // Paths are relative, so running from anywhere but the repository root would find no text.
        if (!Files.isDirectory(TEXT))
        {
            throw new IOException("run from the repository root: " + TEXT + " not found");
        }
        Files.createDirectories(OUT);
        r0();
        r1();
        r2();
        r3();
        r4();
        r5();
        r6();
        r7();
    }

    // ------------------------------------------------------------------------------------------
    // R0: start-up images, name-screen images and the two fonts

    static final int SMALL_W = 6, SMALL_H = 10;   // small font cell; block 5x7 at its top-left
    static final int LARGE_W = 9, LARGE_H = 10;   // large font cell; block 7x9, drawn 3 px down
    static final int LARGE_TOP = 3;
    static final int GLYPHS = 136;
    static final int GLYPH_COLS = 16;

    static void r0() throws IOException
    {
        // Chunk numbers are the order of add calls, splash 0 to large font data 9; the game reads
        // them by number, so inserting one renumbers all that follow.
        Pak p = new Pak("R0.PAK");
        p.add("splash image (GameFlow.showSplash, drawn centred on white)", solid(128, 64, 0xFF2050A0));
        p.add("loading image (drawn centred on 0xAACACC)", solid(96, 32, 0xFF406080));
        p.add("logo image (title screen, centred)", solid(160, 64, 0xFFC08020));
        p.add("menu background (MenuItem.background, RIGHT|TOP at screen width, 0)", solid(240, 120, 0xFF203040));
        p.add("name-screen image 0 (GameFlow.frameImages[0], option 150)", solid(64, 96, 0xFF3070C0));
        p.add("name-screen image 1 (GameFlow.frameImages[1], option 151)", solid(64, 96, 0xFFC05080));
        // Exact opaque black on transparent, because the small font is recoloured by exact ARGB.
        p.add("small font image: opaque 0xFF000000 blocks on transparent", fontImage(SMALL_W, SMALL_H, 5, 7, 0xFF000000));
        p.add("small font sprite data: 136 glyphs in animation 0", fontSheet(SMALL_W, SMALL_H, 0).bytes("font small"));
        p.add("large font image: opaque white blocks on transparent", fontImage(LARGE_W, LARGE_H, 7, 9, 0xFFFFFFFF));
        p.add("large font sprite data: 136 glyphs in animation 0", fontSheet(LARGE_W, LARGE_H, LARGE_TOP).bytes("font large"));
        p.write();
    }

    /** One cell per glyph, 16 to a row. Glyph 0 (space) stays empty; every other holds a block. */
    static byte[] fontImage(int cw, int ch, int bw, int bh, int argb) throws IOException
    {
        // Rows rounded up: (136 + 15) / 16 = 9, so the small image is 96x90 and the large 144x90.
        int rows = (GLYPHS + GLYPH_COLS - 1) / GLYPH_COLS;
        BufferedImage img = new BufferedImage(cw * GLYPH_COLS, ch * rows, BufferedImage.TYPE_INT_ARGB);
        // Starts at 1: glyph 0, the space, stays transparent.
        for (int g = 1; g < GLYPHS; g++)
        {
            int x0 = (g % GLYPH_COLS) * cw, y0 = (g / GLYPH_COLS) * ch;
            for (int y = 0; y < bh; y++)
            {
                for (int x = 0; x < bw; x++)
                {
                    // The block sits at the cell's top-left; the large font's 3 px drop comes from
                    // the sub-frame offset, not the image.
                    img.setRGB(x0 + x, y0 + y, argb);
                }
            }
        }
        return png(img);
    }

    /** Frame g is glyph g's whole cell (so the advance leaves a gap); sub-frame g shows frame g. */
    static Sheet fontSheet(int cw, int ch, int top)
    {
        Sheet s = new Sheet();
        for (int g = 0; g < GLYPHS; g++)
        {
            // A whole 6 or 9 px cell per frame gives advances one or two pixels wider than the 5
            // or 7 px block.
            s.frame((g % GLYPH_COLS) * cw, (g / GLYPH_COLS) * ch, cw, ch);
        }
        Anim a = s.anim(0);
        for (int g = 0; g < GLYPHS; g++)
        {
            a.sub(g, 0, top);
        }
        s.anchorSet(1, 0, 0);
        return s;
    }

    // ------------------------------------------------------------------------------------------
    // R1: table scene for GameState (GameController.background and groundImage)

    static void r1() throws IOException
    {
        Pak p = new Pak("R1.PAK");
        // Frame 0 is wider than the 240 px screen so the parallax has room to move.
        p.add("table background image (GameController.background.image)", solid(360, 182, 0xFF304828));
        Sheet s = new Sheet();
        s.frame(0, 0, 360, 182);
        // Three equal frames: frame 2's width must exceed 30 and frame 0's must match this image's
        // width.
        s.frame(0, 0, 360, 182);
        s.frame(0, 0, 360, 182);
        s.anim(0).sub(0, 0, 0);
        s.anchorSet(1, 0, 0);
        p.add("table background sprite data: frames 0..2 (drawn 0, 1; widths of 0, 2 read)", s.bytes("table"));
        // Drawn at y 182, once plain and once mirrored: 2 * 240 = 480 is the scene width.
        p.add("ground image (GameController.groundImage, y 182, width*2 = scene width)", solid(240, 60, 0xFF186030));
        p.write();
    }

    // ------------------------------------------------------------------------------------------
    // R2: name pools, card and icon sheets (on R7.PAK 0), menu sprites

    static void r2() throws IOException
    {
        Pak p = new Pak("R2.PAK");
        // Two empty chunks keep the name pools at 2 and 3, cards at 4, icons at 5 and menu sprites
        // at 7.
        p.add("unused (no code reads it)", new byte[0]);
        p.add("unused (no code reads it)", new byte[0]);
        List<String> a = table("R2_2_names.txt", 76);
        List<String> b = table("R2_3_names.txt", 76);
        // Checked before anything is written, so a duplicate name stops the build.
        checkNames(a, b);
        p.add("name pool A, 76 lines (Fighter.primaryNames)", text(a));
        p.add("name pool B, 76 lines (Fighter.secondaryNames)", text(b));
        p.add("card sheet data (Card.sheet, image R7.PAK 0)", cardSheet().bytes("cards"));
        p.add("icon sheet data (GameState.iconSheet, image R7.PAK 0)", iconSheet().bytes("icons"));
        p.add("menu sprite image (MenuItem.sprites.image)", solid(48, 12, 0xFF808040));
        p.add("menu sprite data: 20 animations (MenuItem.sprites)", menuSprites().bytes("menu sprites"));
        p.write();
    }

    // Layout of the shared image R7.PAK 0: cards, then softkeys, then icons, one below the other.
    static final int CARD_W = 25, CARD_H = 35;
    /**
     * KEY_Y = 5 * 35 = 175, just below the four face rows and the row holding back and empty slot.
     */
    static final int KEY_W = 30, KEY_H = 12, KEY_COLS = 10, KEY_FRAMES = 41, KEY_Y = 5 * CARD_H;
    static final int ICON = 16, ICON_COLS = 16, ICON_FRAMES = 64, ICON_ANIMS = 32;
    /**
     * ICON_Y = 175 + 5 * 12 = 235: 41 softkeys take five rows of ten.
     */
    static final int ICON_Y = KEY_Y + ((KEY_FRAMES + KEY_COLS - 1) / KEY_COLS) * KEY_H;
    static final int SHARED_W = 13 * CARD_W;
    /**
     * The shared image is 325x299: 13 * 25 wide, 235 + 4 * 16 high; 10 keys of 30 and 16 icons of
     * 16 both fit in 325.
     */
    static final int SHARED_H = ICON_Y + (ICON_FRAMES / ICON_COLS) * ICON;

    /** Frame suit*13+rank is a face, 52 the back, 53 an empty board slot. */
    static Sheet cardSheet()
    {
        Sheet s = new Sheet();
        for (int f = 0; f < 52; f++)
        {
            // Row is the suit, column the rank, so frame suit * 13 + rank is that face.
            s.frame((f % 13) * CARD_W, (f / 13) * CARD_H, CARD_W, CARD_H);
        }
        // Frame 52, the back, at (0, 140); frame 53, the empty slot, beside it at (25, 140).
        s.frame(0, 4 * CARD_H, CARD_W, CARD_H);
        s.frame(CARD_W, 4 * CARD_H, CARD_W, CARD_H);
        s.anim(0).sub(52, 0, 0);
        s.anchorSet(1, 0, 0);
        return s;
    }

    /** Frames 0..3 dealing marker, 50 and 51 HUD icons; animation a shows frame a (18, 27 used). */
    static Sheet iconSheet()
    {
        Sheet s = new Sheet();
        for (int f = 0; f < ICON_FRAMES; f++)
        {
            s.frame((f % ICON_COLS) * ICON, ICON_Y + (f / ICON_COLS) * ICON, ICON, ICON);
        }
        for (int a = 0; a < ICON_ANIMS; a++)
        {
            // Animation a shows frame a for a below 32; frames 32..63 are reached only by frame
            // number.
            s.anim(0).sub(a, 0, 0);
        }
        s.anchorSet(1, 0, 0);
        return s;
    }

    /** Softkey frames; 0, 2, 39 and 40 are the labels GameFlow draws. */
    static Sheet softkeySheet()
    {
        Sheet s = new Sheet();
        for (int f = 0; f < KEY_FRAMES; f++)
        {
            // Ten per row; frame 40 is row 4, column 0, at y 175 + 48 = 223.
            s.frame((f % KEY_COLS) * KEY_W, KEY_Y + (f / KEY_COLS) * KEY_H, KEY_W, KEY_H);
        }
        s.anim(0).sub(0, 0, 0);
        s.anchorSet(1, 0, 0);
        return s;
    }

    /** 20 animations of 1..4 layers (12x12 blocks in a 2x2 square, at most 26x26). */
    static Sheet menuSprites()
    {
        Sheet s = new Sheet();
        for (int f = 0; f < 4; f++)
        {
            s.frame(f * 12, 0, 12, 12);
        }
        for (int a = 0; a < 20; a++)
        {
            Anim an = s.anim(0);
            // a % 4 + 1 layers; offsets of 0 or 14 plus a 12 px block keep every animation within
            // 26x26.
            for (int j = 0; j <= a % 4; j++)
            {
                an.sub(j, (j % 2) * 14, (j / 2) * 14);
            }
        }
        s.anchorSet(1, 0, 0);
        return s;
    }

    // ------------------------------------------------------------------------------------------
    // R3 / R5: pool characters (13 sheets on 10 images); R6: generated characters

    static final byte[] SLOT_TO_IMAGE = { 1, 1, 0, 4, 4, 2, 3, 7, 5, 8, 9, 6, 4 };
    static final int BODY_W = 36, BODY_H = 48, BODY_FRAMES = 4;
    static final int BASE_W = 44, BASE_H = 16, BASE_FRAMES = 2;
    /** Animation 0, sub-frame 0 sits at y 91: Fighter aligns every sheet on that baseline. */
    static final int BODY_Y = 91;
    /**
     * Set 7 holds 8 steps because the test needs more than 5 there.
     */
    static final int ANIMS = 10, SUBS = 4, LONG_ANIM = 7, LONG_SUBS = 8, TICKS = 3;

    static void r3() throws IOException
    {
        Pak p = new Pak("R3.PAK");
        for (int slot = 0; slot < SLOT_TO_IMAGE.length; slot++)
        {
            p.add("pool sheet " + slot + " data, 10 animations and timelines (image R5.PAK " + SLOT_TO_IMAGE[slot] + ")",
                  characterSheet(BODY_W, BODY_H, BODY_FRAMES, BODY_Y, false).bytes("pool " + slot));
        }
        p.write();
    }

    static final int[] CHARACTER_COLOURS = {
        0xFF9C4A3A, 0xFF3A6C9C, 0xFF8A3A9C, 0xFF3A9C6A, 0xFF9C8A3A,
        0xFF5A5A9C, 0xFF9C5A7A, 0xFF4A8A8A, 0xFF7A6A4A, 0xFF6A9C3A, 0xFF9C6A3A
    };

    static void r5() throws IOException
    {
        Pak p = new Pak("R5.PAK");
        for (int i = 0; i < 10; i++)
        {
            p.add("pool character image " + i + " (holds the R3 frames)",
                  solid(BODY_W * BODY_FRAMES, BODY_H, CHARACTER_COLOURS[i]));
        }
        p.write();
    }

    static void r6() throws IOException
    {
        Pak p = new Pak("R6.PAK");
        for (int i = 0; i < 11; i++)
        {
            // Sheets 0, 1, 6 and 7 are bases; the others are bodies, and only bodies use
            // CHARACTER_COLOURS.
            boolean base = i == 0 || i == 1 || i == 6 || i == 7;
            if (base)
            {
                p.add("side sheet " + i + " data (base: 10 animations, 10 timelines of 8 steps)",
                      characterSheet(BASE_W, BASE_H, BASE_FRAMES, BODY_Y + BODY_H - BASE_H, true).bytes("base " + i));
                p.add("side sheet " + i + " image", solid(BASE_W * BASE_FRAMES, BASE_H, 0xFF504030));
            }
            else
            {
                p.add("side sheet " + i + " data (body: 10 animations and timelines)",
                      characterSheet(BODY_W, BODY_H, BODY_FRAMES, BODY_Y, false).bytes("body " + i));
                p.add("side sheet " + i + " image", solid(BODY_W * BODY_FRAMES, BODY_H, CHARACTER_COLOURS[i]));
            }
        }
        p.write();
    }

    /**
     * Frames of w x h side by side. Animations are composites (all their sub-frames drawn at once,
     * SpriteSheet.drawAnimation): 10 of one layer each, centred on x, at y top (composite 0
     * exactly at top). Anchor sets are timelines (SpriteView): set a plays animation a, point k is
     * one step that draws composite getAnchorX for getAnchorY ticks. Sets hold 4 steps, set 7
     * holds 8 (Fighter shows the inactive marker after its sixth). A base sheet is drawn with the
     * body's animation and step as set and point, so its sets hold 8 steps each.
     */
    static Sheet characterSheet(int w, int h, int frames, int top, boolean base)
    {
        Sheet s = new Sheet();
        for (int f = 0; f < frames; f++)
        {
            s.frame(f * w, 0, w, h);
        }
        for (int a = 0; a < ANIMS; a++)
        {
            // A small rise per composite, so a change of animation shows.
            s.anim(0).sub(a % frames, -(w / 2), top - (a % 3));
        }
        for (int a = 0; a < ANIMS; a++)
        {
            // A base runs on the body's step numbers, up to 8, so all its sets hold 8 steps.
            int steps = base || a == LONG_ANIM ? LONG_SUBS : SUBS;
            // Every point of set a draws composite a for 3 ticks, so each point names an existing
            // animation.
            s.anchorSet(steps, a, TICKS);
        }
        return s;
    }

    // ------------------------------------------------------------------------------------------
    // R4: the career's story screens (GameState.openStory, composed by Unit)

    static final int SCENE_W = 240, SCENE_H = 80;
    static final int[] SCENE_COLOURS = {
        0xFF5A4030, 0xFF30506A, 0xFF4A3060, 0xFF6A5020, 0xFF304A30, 0xFF603030, 0xFF404048
    };

    static void r4() throws IOException
    {
        Pak p = new Pak("R4.PAK");
        for (int i = 0; i < SCENE_COLOURS.length; i++)
        {
            // Seven pictures take chunks 0..6, so the story text lands at chunk 7.
            p.add("story picture of career table " + i + " (Unit.images[0], top panel)",
                  solid(SCENE_W, SCENE_H, SCENE_COLOURS[i]));
        }
        p.add("text, 35 lines (career story, Unit.textTable)", text(table("R4_7_story.txt", 35)));
        p.write();
    }

    // ------------------------------------------------------------------------------------------
    // R7: shared image, softkey sheet, text tables

    static void r7() throws IOException
    {
        Pak p = new Pak("R7.PAK");
        p.add("shared image " + SHARED_W + "x" + SHARED_H + " (cards R2.PAK 4, softkeys R7.PAK 1, icons R2.PAK 5)",
              solid(SHARED_W, SHARED_H, 0xFFE8E8E0));
        p.add("softkey sheet data, 41 frames (GameState.menuSheet)", softkeySheet().bytes("softkeys"));
        List<String> ui = table("R7_2_ui.txt", 262);
        // A line holding the token it is substituted into would format itself forever.
        if (ui.get(98).contains("%GAMETYPE%") || ui.get(259).contains("%SIBLING%") || ui.get(260).contains("%SIBLING%"))
        {
            throw new IOException("R7_2_ui.txt: line 98 or 259/260 would format itself forever");
        }
        p.add("text, 262 lines (GameFlow.textBundle)", text(ui));
        p.add("text, 250 lines (opponent speech, GameController.speechText)", text(table("R7_3_speech.txt", 250)));
        p.add("text, 73 lines (tutorial, GameController.tutorialText)", text(table("R7_4_tutorial.txt", 73)));
        p.write();
    }

    // ------------------------------------------------------------------------------------------
    // Text tables

    /**
     * Reads a table source: exactly count lines, none empty; "\n" is the only escape; every
     * other byte is a space or one of '!'..'Z' (lower case and '|' would break the table).
     */
    static List<String> table(String file, int count) throws IOException
    {
        // ISO-8859-1 maps every byte to one char, so no input fails to decode.
        List<String> raw = Files.readAllLines(TEXT.resolve(file), StandardCharsets.ISO_8859_1);
        if (raw.size() != count)
        {
            throw new IOException(file + ": " + raw.size() + " lines, expected " + count);
        }
        List<String> out = new ArrayList<>();
        for (int i = 0; i < raw.size(); i++)
        {
            String line = raw.get(i);
            String where = file + " line " + (i + 1) + " (id " + i + ")";
            if (line.isEmpty())
            {
                throw new IOException(where + ": empty line");
            }
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < line.length(); k++)
            {
                char c = line.charAt(k);
                if (c == '\\')
                {
                    // A backslash followed by 'n' becomes one newline; any other backslash is
                    // refused.
                    if (k + 1 < line.length() && line.charAt(k + 1) == 'n')
                    {
                        sb.append('\n');
                        k++;
                        continue;
                    }
                    throw new IOException(where + ": only \\n is an escape");
                }
                // 32..90 is space to 'Z': lower case and '|', the line terminator, fall outside
                // it.
                if (c < 32 || c > 90)
                {
                    throw new IOException(where + ": character '" + c + "' has no glyph");
                }
                sb.append(c);
            }
            checkTokens(where, sb.toString());
            out.add(sb.toString());
        }
        return out;
    }

    static final String[] TOKENS = { "%GAMETYPE%", "%PLAYER%", "%SIBLING%", "%TPLAYERS%" };

    /** '%' pairs are tokens TextTable.format fills; anything else would show literally. */
    static void checkTokens(String where, String line) throws IOException
    {
        int from = 0;
        int open;
        while ((open = line.indexOf('%', from)) >= 0)
        {
            int close = line.indexOf('%', open + 1);
            if (close < 0)
            {
                // A '%' with no partner is left alone.
                return;
            }
            String token = line.substring(open, close + 1);
            boolean known = false;
            for (String t : TOKENS)
            {
                known |= t.equals(token);
            }
            if (!known)
            {
                throw new IOException(where + ": unknown token " + token);
            }
            // Scanning resumes after the closing '%', so a token's close is never taken as the
            // next one's open.
            from = close + 1;
        }
    }

    /** Fighter.pickName loops until it finds an unused name, so every name must be distinct. */
    static void checkNames(List<String> a, List<String> b) throws IOException
    {
        Set<String> seen = new HashSet<>();
        for (String n : a)
        {
            if (!seen.add(n))
            {
                throw new IOException("name used twice: " + n);
            }
        }
        for (String n : b)
        {
            if (!seen.add(n))
            {
                throw new IOException("name used twice: " + n);
            }
        }
    }

    static byte[] text(List<String> lines)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String line : lines)
        {
            byte[] b = line.getBytes(StandardCharsets.ISO_8859_1);
            out.write(b, 0, b.length);
            // Every line, the last included, ends in '|'.
            out.write('|');
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------------------------------
    // Images

    static byte[] solid(int w, int h, int argb) throws IOException
    {
        // TYPE_INT_RGB drops alpha, so every placeholder is opaque whatever argb is given.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                img.setRGB(x, y, argb);
            }
        }
        return png(img);
    }

    static byte[] png(BufferedImage img) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false when no PNG writer is present, so nothing is silently lost.
        if (!ImageIO.write(img, "png", out))
        {
            throw new IOException("no PNG writer");
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------------------------------
    // Sprite data (SpriteSheet.parse): header line, frames, animations, anchor sets, big-endian

    static class Anim
    {
        final int flags;
        final List<int[]> subs = new ArrayList<>();

        Anim(int flags)
        {
            this.flags = flags;
        }

        Anim sub(int frame, int dx, int dy)
        {
            subs.add(new int[] { frame, dx, dy });
            return this;
        }
    }

    static class Sheet
    {
        final List<int[]> frames = new ArrayList<>();
        final List<Anim> anims = new ArrayList<>();
        final List<int[]> anchors = new ArrayList<>();

        void frame(int x, int y, int w, int h)
        {
            frames.add(new int[] { x, y, w, h });
        }

        Anim anim(int flags)
        {
            Anim a = new Anim(flags);
            anims.add(a);
            return a;
        }

        /** An anchor set of n points, all at (x, y). */
        void anchorSet(int n, int x, int y)
        {
            int[] p = new int[n * 2];
            for (int i = 0; i < n; i++)
            {
                p[i * 2] = x;
                p[i * 2 + 1] = y;
            }
            anchors.add(p);
        }

        byte[] bytes(String header) throws IOException
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            out.write((header + "\n").getBytes(StandardCharsets.ISO_8859_1));
            // writeShort keeps the low 16 bits big-endian, so a negative offset such as -18 is
            // written in two's complement.
            out.writeShort(frames.size());
            for (int[] f : frames)
            {
                for (int v : f)
                {
                    out.writeShort(v);
                }
            }
            out.writeShort(anims.size());
            for (Anim a : anims)
            {
                if (a.subs.isEmpty())
                {
                    throw new IOException(header + ": an animation needs a sub-frame");
                }
                out.writeShort(a.subs.size());
                // Flags take a full 32-bit int, unlike every other field.
                out.writeInt(a.flags);
                for (int[] s : a.subs)
                {
                    // A sub-frame index past the last frame fails the build rather than the game.
                    if (s[0] >= frames.size())
                    {
                        throw new IOException(header + ": sub-frame names a missing frame");
                    }
                    out.writeShort(s[0]);
                    out.writeShort(s[1]);
                    out.writeShort(s[2]);
                }
            }
            out.writeShort(anchors.size());
            for (int[] p : anchors)
            {
                // Point count first, then its x, y pairs.
                out.writeShort(p.length / 2);
                for (int v : p)
                {
                    out.writeShort(v);
                }
            }
            out.flush();
            return bout.toByteArray();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Pack writer

    static class Pak
    {
        final String name;
        final List<byte[]> chunks = new ArrayList<>();
        final List<String> notes = new ArrayList<>();

        Pak(String name)
        {
            this.name = name;
        }

        void add(String note, byte[] payload)
        {
            notes.add(note);
            chunks.add(payload);
        }

        void write() throws IOException
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            System.out.println(name);
            for (int i = 0; i < chunks.size(); i++)
            {
                // A 4-byte big-endian length leads each payload; an empty payload is just a zero
                // length and still takes up a chunk number.
                out.writeInt(chunks.get(i).length);
                out.write(chunks.get(i));
                System.out.printf("  %2d  %6d bytes  %s%n", i, chunks.get(i).length, notes.get(i));
            }
            out.flush();
            // Overwrites any earlier pack of the same name.
            Files.write(OUT.resolve(name), bout.toByteArray());
        }
    }
}
