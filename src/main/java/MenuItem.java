/*
 * Builds, lays out and paints the game's menus and drives their animated backdrop. create turns a
 * descriptor row (usually from itemTable) into an item: it resolves string ids through TextTable,
 * sizes the lines with GameFlow.fontLarge and picks an initial selection, while createFromText
 * wraps ready-made text. The static indexStates and dynamicTexts arrays, indexed by itemTable row,
 * hold each setting's saved choice and display text across item instances, and paint reads them to
 * show values beside referenced rows. The static layout, mode and sprite fields form one shared
 * backdrop: updateLayout positions it per menu, setMode and resetAnimation choose a sprite, tick
 * advances it and render draws it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem
{

    /**
     * Set from the 0x2000 flag of the descriptor's first entry; updateLayout returns at once for
     * such items, leaving the shared layout as it was.
     */
    public boolean isSetting;
    /**
     * Row of itemTable and index into indexStates and dynamicTexts that this item's saved state
     * lives under.
     */
    public int typeIndex;
    public char label[];
    public int selectedIndex;
    /**
     * Widest line in pixels; paint sizes the frame and selection bar from it.
     */
    public int maxWidth;
    /**
     * Summed line heights from create, but measure replaces it with a single text's height.
     */
    public int height;
    public char lines[][];
    public MenuItem parent;
    /**
     * Raw row this item was built from: entry 0 holds flags and the label id, entry i+1 backs line
     * i.
     */
    public short descriptor[];
    public TextTable strings;
    public int lineCount;
    public boolean singleLine;

    private MenuItem(MenuItem parent)
    {
        this.parent = parent;
        isSetting = false;
        typeIndex = 0;
        label = null;
        selectedIndex = 0;
        height = 0;
        maxWidth = 0;
    }


    public static MenuItem create(TextTable strings, int type, short descriptor[], MenuItem parent)
    {
        if (strings == null)
            return null;
        if (descriptor == null)
            return null;
        MenuItem item = new MenuItem(parent);
        item.typeIndex = type;
        // low 12 bits hold the label id, the high bits hold flags
        short first = descriptor[0x0];
        if ((first & 0x2000) != 0)
            item.isSetting = true;
        item.label = strings.getLine(first & 0xfff);
        item.lines = new char[descriptor.length - 1][];
        if ((first & 0x4000) != 0)
        {
            // A single-line item shows one computed value, so the slots of lines stay null and
            // paint draws dynamicTexts[typeIndex] instead.
            item.singleLine = true;
            // Only the first build seeds the state: the static initialiser sets such rows to -1,
            // so a row like {24707, 41, 1, 21} starts at descriptor[3] = 21 and later builds keep
            // whatever value was stored since.
            if (indexStates[type] < 0)
                indexStates[type] = descriptor[0x3];
        } else
        {
            for (int i = 1; i < descriptor.length; i++)
            {
                char line[];
                if ((descriptor[i] & 0x1000) != 0)
                {
                    // entry refers to another row of itemTable
                    int itemIndex = descriptor[i] & 0xfff;
                    line = strings.getLine(itemTable[itemIndex][0x0] & 0xfff);
                    // The referenced row's current state is formatted now so paint can show it; a
                    // null result keeps the text already cached.
                    char state[] = GameFlow.formatMenuValue(itemIndex, indexStates[itemIndex], false, false);
                    if (state != null)
                        dynamicTexts[itemIndex] = state;
                } else
                {
                    line = strings.getLine(descriptor[i]);
                }
                item.lines[i - 1] = line;
                int extent[] = GameFlow.fontLarge.getTextMetrics(line, 0, line.length);
                if (extent[0x0] > item.maxWidth)
                    item.maxWidth = extent[0x0];
                item.height += extent[0x2];
            }

        }
        item.strings = strings;
        item.descriptor = descriptor;
        int sel = 0x0;
        if (item.singleLine)
            sel = indexStates[item.typeIndex];
        else
        if ((first & 0x8000) != 0)
            sel = first & 0xfff;
        item.selectedIndex = sel;
        item.lineCount = item.lines.length;
        // Runs after descriptor and typeIndex are stored because updateLayout keys the shared
        // layout on typeIndex.
        updateLayout(item);
        return item;
    }

    /**
     * Bit 0x1 of mode adds arrow hints: for three entries A, B, C the lines become "A >", "< B >"
     * and "< C". A null source yields one line holding a space so paint still has a row.
     */
    public static MenuItem createFromText(char source[][], MenuItem parent, int mode)
    {
        MenuItem item = new MenuItem(parent);
        int count = 0x0;
        if (source == null)
        {
            item.lines = new char[0x1][];
            item.lines[0x0] = new char[] {' '};
        } else
        {
            for (int i = 0; i < source.length; i++)
                if (source[i] != null)
                    count++;

            item.lines = new char[count][];
            StringBuffer line = new StringBuffer();
            int i = 0;
            do
            {
                // Copying stops at the first null entry, while the array was sized by counting
                // every non-null entry.
                if (i >= source.length || source[i] == null)
                    break;
                if ((mode & 0x1) != 0)
                {
                    TextTable.setChars(line, source[i]);
                    if (i > 0)
                        TextTable.prependString("< ", line);
                    if (i < count - 1)
                        TextTable.appendString(line, " >");
                    item.lines[i] = TextTable.toChars(line);
                } else
                {
                    item.lines[i] = source[i];
                }
                i++;
            } while (true);
        }
        item.descriptor = null;
        item.lineCount = item.lines.length;
        return item;
    }

    /**
     * Dropping lines makes paint and paintSelected return early for this item. The parent's layout
     * is reapplied, or with no parent currentId is cleared so the next menu lays out afresh. The
     * caller continues with the returned parent.
     */
    public final MenuItem detach()
    {
        lines = null;
        descriptor = null;
        if (parent != null)
            updateLayout(parent);
        else
            currentId = -1;
        return parent;
    }

    public final void setLine(int index, char text[])
    {
        if (lines == null)
            return;
        if (text == null)
            return;
        if (index < 0 || index >= lines.length)
            return;
        else
            lines[index] = text;
    }

    public final void setSelectedIndex(int index)
    {
        if (lines == null)
            return;
        if (index < 0 || index >= lines.length)
            return;
        else
            selectedIndex = index;
    }

    /**
     * Decides from itemTable[typeIndex], not from this item's descriptor, whether the choice is
     * stored. A single-line setting keeps its value in indexStates already, so it only reports
     * true.
     */
    public final boolean commitSetting()
    {
        if ((itemTable[typeIndex][0x0] & 0x2000) != 0)
        {
            if (!singleLine)
                indexStates[typeIndex] = selectedIndex;
            return true;
        }
        return false;
    }

    /**
     * Returns the raw descriptor entry behind the selected line, so the result can be a string id
     * or a value carrying 0x1000 with a row index in its low bits; -1 means the item has no
     * descriptor.
     */
    public final int getCurrentValue()
    {
        if (descriptor == null)
            return -1;
        if (singleLine)
            return indexStates[typeIndex];
        else
            return descriptor[selectedIndex + 0x1];
    }

    /**
     * Selection clamps at both ends rather than wrapping, and the handled key is released so one
     * press moves a single step. Single-line items ignore both keys and return false.
     */
    public final boolean navigate(int backKey, int forwardKey, int keyMask)
    {
        if (descriptor != null && (descriptor[0x0] & 0x4000) != 0)
            return false;
        if ((keyMask & backKey) != 0)
        {
            selectedIndex = selectedIndex > 0x0 ? selectedIndex - 1 : 0x0;
            GameCanvas.releaseKey(backKey);
            return true;
        }
        if ((keyMask & forwardKey) != 0)
        {
            selectedIndex = selectedIndex < lineCount - 1 ? selectedIndex + 1 : selectedIndex;
            GameCanvas.releaseKey(forwardKey);
            return true;
        } else
        {
            return false;
        }
    }

    public final void measure(BitmapFont font, char text[])
    {
        int extent[] = font.getTextMetrics(text, 0, text.length);
        if (extent[0x0] > maxWidth)
            maxWidth = extent[0x0];
        height = extent[0x2];
    }

    /**
     * Each row's descriptor entry is read, so this expects an item built by create. The return
     * value is the top of the selected row (selTop minus the 4 added below), or -5 when no row is
     * selected.
     */
    public final int paint(Graphics g, BitmapFont font, int x, int y, int anchor, boolean focused)
    {
        if (g == null)
            return -1;
        if (font == null)
            return -1;
        if (lines == null)
            return -1;
        if (focused)
        {
            g.setColor(0x0);
            g.fillRect(x - 0x4, y + 0x2, maxWidth + 0x8, height);
            g.setColor(0xffffff);
            g.drawRect(x - 0x4, y + 0x2, maxWidth + 0x8, height);
        }
        int lineHeight = font.lineHeight - 0x2;
        int selTop = -1;
        int drawY = y;
        int rows;
        if (singleLine)
            rows = 0x1;
        else
            rows = lines.length;
        for (int i = 0; i < rows; i++)
        {
            char text[] = null;
            if (i == selectedIndex)
            {
                g.setColor(0xbcbc37);
                // The bar is maxWidth plus twice the pad plus one; with maxWidth 60 and focus that
                // is 67, so a RIGHT anchor puts it at x - 64, HCENTER at x - 30 and LEFT at x - 3.
                int pad = focused ? 0x3 : 0x4;
                int width = maxWidth + (pad << 0x1) + 0x1;
                selTop = drawY + 0x4;
                int selX;
                if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
                    selX = x - width + pad;
                else
                if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
                    selX = x - (width >> 0x1) + pad;
                else
                    selX = x - pad;
                g.fillRect(selX, selTop, width, lineHeight);
            }
            // A row that references another setting also shows that setting's current value, drawn
            // from the screen's horizontal centre plus textOffset.
            if ((descriptor[i + 0x1] & 0x1000) != 0)
            {
                int itemIndex = descriptor[i + 0x1] & 0xfff;
                if ((itemTable[itemIndex][0x0] & 0x2000) != 0)
                {
                    // Single-line settings show their cached text, others the string listed in
                    // their row at position state + 1.
                    if ((itemTable[itemIndex][0x0] & 0x4000) != 0)
                        text = dynamicTexts[itemIndex];
                    else
                        text = strings.getLine(itemTable[itemIndex][indexStates[itemIndex] + 0x1]);
                    int textX = (GameCanvas.screenWidth >> 0x1) + textOffset;
                    if (i == selectedIndex)
                        g.fillRect(x + maxWidth, selTop, GameCanvas.screenWidth - (x + maxWidth), lineHeight);
                    font.drawChars(g, text, textX - 0x5, drawY, anchor);
                }
            }
            if (singleLine)
                text = dynamicTexts[typeIndex];
            else
                text = lines[i];
            font.drawChars(g, text, x, drawY, anchor);
            drawY += font.lineHeight;
        }

        return selTop - 0x4;
    }

    public final void paintSelected(Graphics g, BitmapFont font, int x, int y, int anchor)
    {
        if (g == null)
            return;
        if (font == null)
            return;
        if (lines == null)
            return;
        // An out-of-range selection is reset to 0 and nothing is drawn on this call.
        if (selectedIndex >= lines.length)
        {
            selectedIndex = 0x0;
            return;
        } else
        {
            font.drawChars(g, lines[selectedIndex], x, y, anchor);
            return;
        }
    }

    /**
     * Drops the backdrop image and sprite sheet, then asks the VM to collect and yields so the
     * collector can run.
     */
    public static void releaseResources()
    {
        background = null;
        if (sprites != null)
            sprites.clear();
        sprites = null;
        System.gc();
        Thread.yield();
    }

    public static void updateLayout(MenuItem item)
    {
        // Setting items keep the shared layout untouched.
        if (item.isSetting)
            return;
        // textOffset is recomputed for every non-setting item as 0.040 of the screen width, before
        // the currentId check.
        textOffset = FixedPoint.mul(textOffsetFixed, FixedPoint.fromInt(GameCanvas.screenWidth)).toInt();
        // Layout is only redone when a different menu arrives, background is loaded and typeIndex
        // is not negative; returning to the same menu keeps mode and positions as they were.
        if (item.typeIndex == currentId)
            return;
        if (background != null && item.typeIndex >= 0)
        {
            currentId = item.typeIndex;
            // Mode 0 makes drawBackground draw the image and makes resetAnimation place sprites
            // below it.
            mode = 0;
            bgY = FixedPoint.mul(FixedPoint.fromInt(GameCanvas.screenHeight), bgYFixed).toInt();
            startY = FixedPoint.mul(FixedPoint.fromInt(GameCanvas.screenHeight), startYFixed).toInt();
            startX = FixedPoint.mul(FixedPoint.fromInt(GameCanvas.screenWidth), startXFixed).toInt();
            cursorY = FixedPoint.mul(FixedPoint.fromInt(GameCanvas.screenHeight), cursorYFixed).toInt();
            cursorX = FixedPoint.mul(FixedPoint.fromInt(GameCanvas.screenWidth), cursorXFixed).toInt();
        }
    }

    /**
     * Called when the main menu opens. A game can end with no menu left to detach, so currentId
     * may still name the menu shown before it; clearing it makes the next menu redo its layout,
     * which also sets mode 0 again so the background is drawn.
     */
    public static void resetState()
    {
        currentId = -1;
    }

    /**
     * Mode -1 hides the background image and picks a new sprite anywhere on screen; any other mode
     * only recomputes bgY.
     */
    public static void setMode(byte newMode)
    {
        mode = newMode;
        if (newMode == -1)
            resetAnimation();
        else
            bgY = FixedPoint.mul(FixedPoint.fromInt(GameCanvas.screenHeight), bgYFixed).toInt();
    }

    public static void tick()
    {
        updateAnimation();
    }

    public final boolean render(Graphics g)
    {
        drawBackground(g);
        drawText(g, label, startX, startY, Graphics.LEFT);
        return true;
    }

    /**
     * After drawing the text, an underline is drawn at the font's baseline: a LEFT anchor runs it
     * from the screen's left edge to the end of the text, any other anchor from the text's start
     * to the right screen edge.
     */
    public static void drawText(Graphics g, char text[], int x, int y, int anchor)
    {
        if (text == null)
            return;
        GameFlow.fontLarge.drawChars(g, text, x, y, anchor);
        int lineY = y + GameFlow.fontLarge.baseline;
        int lineStart;
        int lineEnd;
        if ((anchor & Graphics.LEFT) == Graphics.LEFT)
        {
            lineStart = 0x0;
            lineEnd = x + GameFlow.fontLarge.measureWidth(text, 0, text.length);
        } else
        {
            lineStart = x - GameFlow.fontLarge.measureWidth(text, 0, text.length);
            lineEnd = GameCanvas.screenWidth;
        }
        g.setColor(0xffffff);
        g.drawLine(lineStart, lineY, lineEnd, lineY);
    }

    public static void drawBackground(Graphics g)
    {
        g.setColor(0x0);
        g.fillRect(0x0, 0x0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (background == null)
            return;
        // A negative mode leaves only the black fill and the sprites.
        if (mode >= 0)
            SpriteSheet.drawImage(g, background, GameCanvas.screenWidth, bgY, 0x0, 0x0, background.getWidth(), background.getHeight(), Graphics.TOP | Graphics.RIGHT, 0x0);
        drawSprites(g);
    }

    /**
     * Without a background image (mode -1) one of groups 0, 4, 8 or 12 is chosen, otherwise group
     * 16, then one of the four sprites in it; a roll of 2 gives sprites 8 to 11. Positions are
     * random within the free area plus half the sprite size, so that area must exceed the sprite.
     * frameIndex -1 shows nothing until the first frame step.
     */
    public static void resetAnimation()
    {
        if (sprites == null)
            return;
        int groupStart = 0;
        if (mode < 0)
            groupStart = Math.abs(GameCanvas.random.nextInt()) % 0x4 * 0x4;
        else
            groupStart = 0x10;
        spriteIndex = groupStart + Math.abs(GameCanvas.random.nextInt()) % 0x4;
        frameIndex = -1;
        if (mode < 0)
            spriteY = Math.abs(GameCanvas.random.nextInt()) % (GameCanvas.screenHeight - sprites.getAnimHeight(spriteIndex)) + (sprites.getAnimHeight(spriteIndex) >> 0x1);
        else
        {
            // In mode 0 the sprite is kept in the strip below the background image.
            int stripHeight = GameCanvas.screenHeight - background.getHeight();
            spriteY = Math.abs(GameCanvas.random.nextInt()) % (stripHeight - sprites.getAnimHeight(spriteIndex)) + (sprites.getAnimHeight(spriteIndex) >> 0x1);
            spriteY += background.getHeight();
        }
        spriteX = Math.abs(GameCanvas.random.nextInt()) % (GameCanvas.screenWidth - sprites.getAnimWidth(spriteIndex)) + (sprites.getAnimWidth(spriteIndex) >> 0x1);
        lastTickMillis = System.currentTimeMillis();
    }

    /**
     * Each 600 ms one more frame is revealed; once all frames show, the last picture holds for
     * 1500 ms before a new sprite is picked.
     */
    private static void updateAnimation()
    {
        if (sprites == null)
            return;
        if (frameIndex >= sprites.getFrameCount(spriteIndex))
        {
            if (System.currentTimeMillis() - lastTickMillis > 1500L)
                resetAnimation();
        } else
        if (System.currentTimeMillis() - lastTickMillis > 600L)
        {
            frameIndex++;
            lastTickMillis = System.currentTimeMillis();
        }
    }

    private static void drawSprites(Graphics g)
    {
        if (sprites == null)
            return;
        if (spriteIndex >= 0)
        {
            // Frames are layered: frames 0 to frameIndex are all drawn, capped at the last frame
            // once the animation has finished.
            int maxLayer = frameIndex >= sprites.getFrameCount(spriteIndex) ? sprites.getFrameCount(spriteIndex) - 0x1 : frameIndex;
            for (int i = 0; i <= maxLayer; i++)
                sprites.drawSubFrame(g, spriteIndex, i, spriteX, spriteY, Graphics.TOP | Graphics.LEFT, sprites.getFlags(spriteIndex));

        }
    }

    public static final FixedPoint textOffsetFixed;
    public static int textOffset;
    /**
     * One saved choice per itemTable row; -1 marks a single-line row whose value create has not
     * seeded yet.
     */
    public static int indexStates[];
    /**
     * Created with nine slots; the static initialiser only clears the first eight.
     */
    public static boolean settingChanged[];
    /**
     * Display text for single-line settings, "---" until GameFlow.formatMenuValue supplies a value
     * in create.
     */
    public static char dynamicTexts[][];
    public static final FixedPoint bgYFixed;
    public static Image background;
    public static SpriteSheet sprites;
    /**
     * Starts at -1, so until a menu is laid out the background image is hidden and sprites use the
     * whole screen.
     */
    public static byte mode;
    /**
     * typeIndex of the menu whose layout is applied; -1 forces the next updateLayout to redo it.
     */
    public static int currentId;
    public static int bgY;
    public static int startX;
    public static int startY;
    public static int cursorX;
    public static int cursorY;
    public static int spriteIndex;
    public static int frameIndex;
    public static int spriteX;
    public static int spriteY;
    public static long lastTickMillis;
    public static FixedPoint startXFixed;
    public static final FixedPoint startYFixed;
    public static final FixedPoint cursorYFixed;
    public static final FixedPoint cursorXFixed;
    /**
     * Row layout: entry 0 holds the label id in its low 12 bits, 0x2000 for a stored setting,
     * 0x4000 for a single-line value and 0x8000 for a preset selection. Later entries are string
     * ids, or 0x1000 plus a row index for a reference to another row.
     */
    public static final short itemTable[][] = {
        {
            8304, 113, 114, 115
        }, {
            8308, 117, 118, 119
        }, {
            8312, 121, 122, 123, 124
        }, {
            8322, 98
        }, {
            24707, 41, 1, 21
        }, {
            8324, 133, 134
        }, {
            8327, 136, 137, 138
        }, {
            24715, 999, 1, 10
        }, {
            8341, 150, 151
        }, {
            90, 140, 125, 4116, 4109, 4114, 95, 96, 97
        }, {
            90, 140, 125, 4116, 4109, 4114, 95, 97
        }, {
            99, 100, 4109, 4116, 4114, 104
        }, {
            99, 100, 4109, 4116, 4114, 87
        }, {
            105, 4096, 4097, 4098, 110, 4113
        }, {
            125, 100, 101, 4113
        }, {
            127, 147, 4104, 148
        }, {
            129, 4099, 4100, 4101, 4102, 4103, 148
        }, {
            129, 4099, 4100, 4101, 4102, 4103
        }, {
            141, 142, 143, 4115, 146
        }, {
            144, 145, 98
        }, {
            92, 229, 230
        }, {
            140, 100, 101
        }
    };
    public static final short altTable[][] = {
        {
            -32768, 152, 153, 154
        }, {
            -32768, 155
        }, {
            -32767, 157, 156
        }, {
            -32767, 159, 158
        }
    };

    static 
    {
        (new char[1])[0] = '>';
        textOffsetFixed = FixedPoint.parse("0.040");
        indexStates = new int[22];
        settingChanged = new boolean[9];
        dynamicTexts = new char[9][];
        bgYFixed = FixedPoint.parse("0.000");
        mode = -1;
        currentId = -1;
        startXFixed = FixedPoint.parse("0.113");
        startYFixed = FixedPoint.parse("0.450");
        cursorYFixed = FixedPoint.parse("0.530");
        cursorXFixed = FixedPoint.parse("0.067");
        // indexStates has one slot per itemTable row, so every row gets an initial state; rows
        // flagged 0x4000 must stay below 9 to fit dynamicTexts.
        for (int i = 0; i < indexStates.length; i++)
        {
            if (i < 8)
                settingChanged[i] = false;
            if ((itemTable[i][0x0] & 0x4000) != 0)
            {
                indexStates[i] = -1;
                dynamicTexts[i] = "---".toCharArray();
            } else
            {
                indexStates[i] = 0;
            }
        }

    }
}
