import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * The {@code SpriteSheet} class loads and renders a sprite sheet
 * image together with its frame, animation and anchor data.
 */
public final class SpriteSheet
{
    public byte imageId;
    /** The sprite sheet image data. */
    public Image image;

    /** Flat array of frame rectangles {x, y, width, height} per frame. */
    private short[] frameRects;

    /** Animation flags: 0x04 and 0x10 turn the frames a quarter turn, swapping width and height. */
    private byte[] animFlags;

    /** Animation sequences, each stored as [frameIndex, offsetX, offsetY] triplets. */
    private short[][] animFrames;

    /** Anchor point data, each stored as [x, y] pairs. */
    private short[][] anchors;

    /** Maximum sprite width across all animations. */
    public short maxWidth;

    /** Maximum sprite height across all animations. */
    public short maxHeight;

    // --- Lifecycle ---

    /**
     * Releases all loaded resources and clears internal data.
     */
    public final void clear()
    {
        // Dropping references here lets the image and arrays be collected. Later accessor calls
        // will throw until load is called again.
        this.image = null;
        this.frameRects = null;
        this.animFlags = null;
        if (this.animFrames != null)
        {
            for (int i = 0; i < this.animFrames.length; i = i + 1)
            {
                // Inner arrays are nulled individually, so anything still holding the outer array
                // no longer reaches them.
                this.animFrames[i] = null;
            }
            this.animFrames = null;
        }
        if (this.anchors != null)
        {
            for (int i = 0; i < this.anchors.length; i = i + 1)
            {
                this.anchors[i] = null;
            }
            this.anchors = null;
        }
    }

    /**
     * Loads sprite sheet frame data from a binary resource.
     *
     * @param midlet   the MIDlet used for resource access
     * @param basePath the resource base path
     * @param id       the sprite sheet resource index
     */
    public final void load(MIDlet midlet, String basePath, int id)
    {
        byte[] data = ResourceLoader.loadBytes(basePath, id, midlet);
        // When no data is returned, all previously parsed data is left as it was.
        if (data != null)
        {
            parse(data);
        }
    }

    /**
     * Loads the sprite sheet image from an image resource.
     *
     * @param midlet   the MIDlet used for resource access
     * @param basePath the resource base path
     * @param id       the image resource index
     */
    public final void loadImage(MIDlet midlet, String basePath, int id)
    {
        this.image = ResourceLoader.loadImage(basePath, id, midlet);
    }

    /**
     * Releases the sprite sheet image and requests garbage collection.
     */
    public final void unloadImage()
    {
        this.image = null;
        // The gc call is only a hint. It lets the image memory be reclaimed before a new image is
        // loaded.
        System.gc();
    }

    // --- Resource parsing ---

    /**
     * Parses raw binary data into frame rectangles, animation sequences,
     * and anchor points.
     *
     * @param data the raw resource data
     * @return {@code true} if parsing completed; {@code false} on any error
     */
    public final boolean parse(byte[] data)
    {
        try
        {
            int pos = 0;
            int frameCount;
            int animCount;

            // The maxima are reset before parsing, so they reflect only this resource's
            // animations.
            this.maxHeight = 0;
            this.maxWidth = 0;

            // Skip header text (terminated by newline)
            while (data[pos++] != 10)
            {
                // skip
            }

            // Frame rectangles
            frameCount = StreamUtil.readShort(data, pos);
            pos += 2;
            // Frame record layout is four big shorts per frame: x, y, width, height. Frame i
            // starts at index i*4.
            this.frameRects = new short[frameCount * 4];
            for (int i = 0; i < frameCount; i = i + 1)
            {
                this.frameRects[i * 4 + 0] = StreamUtil.readShort(data, pos);
                pos += 2;
                this.frameRects[i * 4 + 1] = StreamUtil.readShort(data, pos);
                pos += 2;
                this.frameRects[i * 4 + 2] = StreamUtil.readShort(data, pos);
                pos += 2;
                this.frameRects[i * 4 + 3] = StreamUtil.readShort(data, pos);
                pos += 2;
            }

            // Animation sequences
            animCount = StreamUtil.readShort(data, pos);
            pos += 2;
            // With a count of zero, animFlags and animFrames keep whatever they held before this
            // call.
            if (animCount > 0)
            {
                this.animFlags = new byte[animCount];
                this.animFrames = new short[animCount][];

                for (int anim = 0; anim < animCount; anim = anim + 1)
                {
                    int seqLen = StreamUtil.readShort(data, pos);
                    pos += 2;
                    // Each animation record is a short count, a 4-byte flags field, then count
                    // triplets of shorts (frame, offsetX, offsetY).
                    this.animFrames[anim] = new short[seqLen * 3];

                    // Flags occupy four bytes in the data, but only the low byte is kept. Any
                    // higher bits are dropped.
                    this.animFlags[anim] = (byte) StreamUtil.readInt(data, pos);
                    pos += 4;

                    for (int f = 0; f < seqLen; f = f + 1)
                    {
                        this.animFrames[anim][f * 3 + 0] = StreamUtil.readShort(data, pos);
                        pos += 2;
                        this.animFrames[anim][f * 3 + 1] = StreamUtil.readShort(data, pos);
                        pos += 2;
                        this.animFrames[anim][f * 3 + 2] = StreamUtil.readShort(data, pos);
                        pos += 2;
                    }

                    // This must run after the triplets and frameRects are filled, because
                    // getAnimWidth/getAnimHeight read both.
                    int animWidth = getAnimWidth(anim);
                    int animHeight = getAnimHeight(anim);
                    if (animWidth > this.maxWidth)
                    {
                        this.maxWidth = (short) animWidth;
                    }
                    if (animHeight > this.maxHeight)
                    {
                        this.maxHeight = (short) animHeight;
                    }
                }
            }

            // Anchor points
            int anchorCount = StreamUtil.readShort(data, pos);
            pos += 2;
            // With a count of zero, anchors keeps whatever it held before this call.
            if (anchorCount > 0)
            {
                this.anchors = new short[anchorCount][];

                for (int a = 0; a < anchorCount; a = a + 1)
                {
                    int pointCount = StreamUtil.readShort(data, pos);
                    pos += 2;
                    this.anchors[a] = new short[pointCount * 2];

                    for (int p = 0; p < pointCount; p = p + 1)
                    {
                        this.anchors[a][p * 2 + 0] = StreamUtil.readShort(data, pos);
                        pos += 2;
                        this.anchors[a][p * 2 + 1] = StreamUtil.readShort(data, pos);
                        pos += 2;
                    }
                }
            }

            return true;
        }
        catch (Exception ex)
        {
            // Fields assigned before the failure point stay replaced, so the sheet can hold a mix
            // of new and earlier data.
            return false;
        }
    }

    // --- Rendering ---

    /**
     * Draws a single frame from the sprite sheet.
     *
     * @param g         the graphics context
     * @param frameIdx  the frame index
     * @param x         screen X coordinate
     * @param y         screen Y coordinate
     * @param anchor    Graphics draw anchor
     * @param transform sprite transform flags
     */
    public final void drawFrame(Graphics g, int frameIdx, int x, int y,
                                int anchor, int transform)
    {
        // frameIdx must be within the parsed frame count, otherwise indexing frameRects throws.
        int baseIdx = frameIdx * 4;
        drawImage(g, this.image, x, y,
                  this.frameRects[baseIdx + 0],
                  this.frameRects[baseIdx + 1],
                  this.frameRects[baseIdx + 2],
                  this.frameRects[baseIdx + 3],
                  anchor, transform);
    }

    /**
     * Draws a rectangular region of an image onto the graphics context.
     *
     * @param g         the graphics context (may be null)
     * @param img       the source image (may be null)
     * @param x         screen X coordinate
     * @param y         screen Y coordinate
     * @param regX      source region X
     * @param regY      source region Y
     * @param regW      source region width
     * @param regH      source region height
     * @param anchor    the reference anchor
     * @param transform the sprite transform flags
     */
    public static void drawImage(Graphics g, Image img, int x, int y,
                                 int regX, int regY, int regW, int regH,
                                 int anchor, int transform)
    {
        if (img == null || g == null)
        {
            return;
        }

        drawRegion(g, img, x, y, regX, regY, regW, regH, anchor, transform);
    }

    /**
     * Draws an image region.
     *
     * @param g         the graphics context
     * @param img       the source image
     * @param x         screen X coordinate
     * @param y         screen Y coordinate
     * @param regX      source region X
     * @param regY      source region Y
     * @param regW      source region width
     * @param regH      source region height
     * @param anchor    the reference anchor
     * @param transform the sprite transform flags
     */
    private static void drawRegion(Graphics g, Image img, int x, int y,
                                   int regX, int regY, int regW, int regH,
                                   int anchor, int transform)
    {
        int realX = x;
        int realY = y;

        // Horizontal alignment
        if ((anchor & Graphics.RIGHT) != 0)
        {
            realX -= regW;
        }
        else if ((anchor & Graphics.HCENTER) != 0)
        {
            // Centering uses an integer half. For example, regW 15 shifts left by 7.
            realX -= regW >> 1;
        }

        // Vertical alignment
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            realY -= regH;
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            realY -= regH >> 1;
        }

        // Map composite flag combinations to Sprite transform constants
        int drawTransform = Sprite.TRANS_NONE;

        // Combined flag checks must come before the single-bit checks, or a later test would catch
        // them first. For example, transform 2|4 must give 7, not 2. The results 0 to 7 are the
        // MIDP Sprite transform constants.
        if ((transform & 2) == 2 && (transform & 4) == 4)
        {
            drawTransform = Sprite.TRANS_MIRROR_ROT90;
        }
        else if ((transform & 2) == 2 && (transform & 16) == 16)
        {
            drawTransform = Sprite.TRANS_MIRROR_ROT270;
        }
        else if ((transform & 1) == 1 && (transform & 2) == 2)
        {
            drawTransform = Sprite.TRANS_ROT180;
        }
        else if ((transform & 8) == 8)
        {
            drawTransform = Sprite.TRANS_ROT180;
        }
        else if ((transform & 2) == 2)
        {
            drawTransform = Sprite.TRANS_MIRROR;
        }
        else if ((transform & 1) == 1)
        {
            drawTransform = Sprite.TRANS_MIRROR_ROT180;
        }
        else if ((transform & 4) == 4)
        {
            drawTransform = Sprite.TRANS_ROT90;
        }
        else if ((transform & 16) == 16)
        {
            drawTransform = Sprite.TRANS_ROT270;
        }

        // Alignment was already applied to realX/realY above, so the region
        // is always placed by its top-left corner.
        g.drawRegion(img, regX, regY, regW, regH,
                     drawTransform, realX, realY, Graphics.TOP | Graphics.LEFT);
    }

    // --- Animation ---

    /**
     * Draws a single sub-frame of an animation, applying the per-frame
     * x/y offsets specified in the animation sequence.
     *
     * @param g         the graphics context
     * @param animIdx   the animation index
     * @param frameIdx  the sub-frame index within the animation
     * @param x         screen X coordinate
     * @param y         screen Y coordinate
     * @param anchor    the reference anchor
     * @param transform the sprite transform flags
     */
    public final void drawSubFrame(Graphics g, int animIdx, int frameIdx,
                                   int x, int y, int anchor, int transform)
    {
        // Sub-frame offsets are added before anchor alignment, so they move the point that the
        // anchor is measured from.
        int actualX = x + this.animFrames[animIdx][frameIdx * 3 + 1];
        int actualY = y + this.animFrames[animIdx][frameIdx * 3 + 2];
        drawFrame(g, this.animFrames[animIdx][frameIdx * 3 + 0],
                  actualX, actualY, anchor, transform);
    }

    /**
     * Draws all sub-frames of an animation, aligned as a whole.
     *
     * @param g       the graphics context
     * @param animIdx the animation index
     * @param x       screen X coordinate
     * @param y       screen Y coordinate
     * @param anchor  Graphics anchor bits: 0x20 = bottom, 0x02 = vertical
     *                center, 0x08 = right, 0x01 = horizontal center
     */
    public final void drawAnimation(Graphics g, int animIdx, int x, int y, int anchor)
    {
        // Out-of-range indices draw nothing. This still requires animFrames to be non-null.
        if (animIdx < 0 || animIdx >= this.animFrames.length)
        {
            return;
        }

        int shiftY = 0;
        int shiftX = 0;
        int seqLen = this.animFrames[animIdx].length / 3;
        // A quarter-turned sub-frame is compared and assigned by the side it is drawn with.
        boolean rotated = (this.animFlags[animIdx] & 4) != 0 || (this.animFlags[animIdx] & 16) != 0;

        // Vertical extent, subtracted from y
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM || (anchor & Graphics.VCENTER) == Graphics.VCENTER)
        {
            for (int i = 0; i < seqLen; i = i + 1)
            {
                int farEdge = this.animFrames[animIdx][i * 3 + 2]
                        + this.frameRects[this.animFrames[animIdx][i * 3 + 0] * 4 + (rotated ? 2 : 3)];
                if (shiftY < farEdge)
                {
                    // Quarter-turn rotation: measure width; otherwise: measure height
                    if (rotated)
                    {
                        shiftY = this.animFrames[animIdx][i * 3 + 2]
                                + this.frameRects[this.animFrames[animIdx][i * 3 + 0] * 4 + 2];
                    }
                    else
                    {
                        shiftY = this.animFrames[animIdx][i * 3 + 2]
                                + this.frameRects[this.animFrames[animIdx][i * 3 + 0] * 4 + 3];
                    }
                }
            }
            if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
            {
                // For vertical centering the extent is halved. For example, an extent of 40 shifts
                // y up by 20.
                shiftY >>= 1;
            }
        }

        // Horizontal extent, subtracted from x
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT || (anchor & Graphics.HCENTER) == Graphics.HCENTER)
        {
            for (int i = 0; i < seqLen; i = i + 1)
            {
                int farEdge = this.animFrames[animIdx][i * 3 + 1]
                        + this.frameRects[this.animFrames[animIdx][i * 3 + 0] * 4 + (rotated ? 3 : 2)];
                if (shiftX < farEdge)
                {
                    if (rotated)
                    {
                        shiftX = this.animFrames[animIdx][i * 3 + 1]
                                + this.frameRects[this.animFrames[animIdx][i * 3 + 0] * 4 + 3];
                    }
                    else
                    {
                        shiftX = this.animFrames[animIdx][i * 3 + 1]
                                + this.frameRects[this.animFrames[animIdx][i * 3 + 0] * 4 + 2];
                    }
                }
            }
            if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            {
                // For horizontal centering the extent is halved. For example, an extent of 31
                // shifts x left by 15.
                shiftX >>= 1;
            }
        }

        // Draw all sub-frames
        for (int i = 0; i < seqLen; i = i + 1)
        {
            // Every sub-frame is drawn TOP|LEFT at the same shifted origin, so the group is
            // aligned as a whole. The animation flags serve as the transform.
            drawSubFrame(g, animIdx, i, x - shiftX, y - shiftY, Graphics.TOP | Graphics.LEFT,
                         this.animFlags[animIdx]);
        }
    }

    // --- Accessors ---

    /** Returns the source-sheet frame index for an animation sub-frame. */
    public final int getFrameIndex(int animIdx, int subIdx)
    {
        return this.animFrames[animIdx][subIdx * 3 + 0];
    }

    /** Returns the X offset of a sub-frame within its animation. */
    public final int getFrameX(int animIdx, int subIdx)
    {
        if (animIdx < 0 || animIdx >= this.animFrames.length)
        {
            return 0;
        }
        // Out-of-range sub-frame indices return 0 instead of throwing.
        if (subIdx < 0 || subIdx >= this.animFrames[animIdx].length / 3)
        {
            return 0;
        }
        return this.animFrames[animIdx][subIdx * 3 + 1];
    }

    /** Returns the Y offset of a sub-frame within its animation. */
    public final int getFrameY(int animIdx, int subIdx)
    {
        if (animIdx < 0 || animIdx >= this.animFrames.length)
        {
            return 0;
        }
        if (subIdx < 0 || subIdx >= this.animFrames[animIdx].length / 3)
        {
            return 0;
        }
        return this.animFrames[animIdx][subIdx * 3 + 2];
    }

    /**
     * Returns the drawn height of a sub-frame's rectangle,
     * accounting for the animation's quarter-turn flags.
     */
    public final int getFrameExtent(int animIdx, int subIdx)
    {
        // For a quarter-turned animation, the stored width is the drawn height.
        if ((this.animFlags[animIdx] & 4) != 0 || (this.animFlags[animIdx] & 16) != 0)
        {
            return getRectWidth(getFrameIndex(animIdx, subIdx));
        }
        return getRectHeight(getFrameIndex(animIdx, subIdx));
    }

    /** Returns the animation flags for the given animation index. */
    public final int getFlags(int animIdx)
    {
        return this.animFlags[animIdx];
    }

    // --- Anchor accessors ---

    public final int getAnchorY(int set, int index)
    {
        return this.anchors[set][index * 2 + 1];
    }

    public final int getAnchorX(int set, int index)
    {
        return this.anchors[set][index * 2 + 0];
    }

    // --- Rectangle accessors ---

    public final int getRectWidth(int index)
    {
        return this.frameRects[index * 4 + 2];
    }

    public final int getRectHeight(int index)
    {
        return this.frameRects[index * 4 + 3];
    }

    // --- Animation dimension queries ---

    /**
     * Calculates the total pixel width spanned by an animation,
     * accounting for frame offsets and either the normal width
     * or the alternate dimension depending on rotation flags.
     */
    public final int getAnimWidth(int animIdx)
    {
        if (animIdx >= this.animFrames.length)
        {
            return 0;
        }

        int seqLen = this.animFrames[animIdx].length / 3;
        int minOffset = 0;

        // Shift by the most negative sub-frame X offset
        for (int i = 0; i < seqLen; i = i + 1)
        {
            if (this.animFrames[animIdx][i * 3 + 1] < minOffset)
            {
                minOffset = this.animFrames[animIdx][i * 3 + 1];
            }
        }

        // The shift makes extents start at zero. For example, an offset of -4 with width 10 gives
        // 10 - 4 + 4 = 10.
        int originShift = Math.abs(minOffset);
        // Field 3 (height) is used when the animation is quarter-turned, otherwise field 2
        // (width).
        int dimField = (getFlags(animIdx) & 4) != 0 || (getFlags(animIdx) & 16) != 0 ? 3 : 2;

        int maxWidth = this.frameRects[this.animFrames[animIdx][0] * 4 + dimField]
                + this.animFrames[animIdx][1] + originShift;
        for (int i = 1; i < seqLen; i = i + 1)
        {
            int edge = this.frameRects[this.animFrames[animIdx][i * 3 + 0] * 4 + dimField]
                    + this.animFrames[animIdx][i * 3 + 1] + originShift;
            if (edge > maxWidth)
            {
                maxWidth = edge;
            }
        }
        return maxWidth;
    }

    /**
     * Calculates the total pixel height spanned by an animation,
     * accounting for frame offsets and either the normal height
     * or the alternate dimension depending on rotation flags.
     */
    public final int getAnimHeight(int animIdx)
    {
        if (animIdx >= this.animFrames.length)
        {
            return 0;
        }

        int seqLen = this.animFrames[animIdx].length / 3;
        int minOffset = 0;

        for (int i = 0; i < seqLen; i = i + 1)
        {
            if (this.animFrames[animIdx][i * 3 + 2] < minOffset)
            {
                minOffset = this.animFrames[animIdx][i * 3 + 2];
            }
        }

        int originShift = Math.abs(minOffset);
        // This is the reverse of getAnimWidth: height unless quarter-turned, in which case width.
        int dimField = (getFlags(animIdx) & 4) == 0 && (getFlags(animIdx) & 16) == 0 ? 3 : 2;

        int maxHeight = this.frameRects[this.animFrames[animIdx][0] * 4 + dimField]
                + this.animFrames[animIdx][2] + originShift;
        for (int i = 1; i < seqLen; i = i + 1)
        {
            int edge = this.frameRects[this.animFrames[animIdx][i * 3 + 0] * 4 + dimField]
                    + this.animFrames[animIdx][i * 3 + 2] + originShift;
            if (edge > maxHeight)
            {
                maxHeight = edge;
            }
        }
        return maxHeight;
    }

    // --- Collection queries ---

    /** Returns the total number of animations. */
    public final int getAnimCount()
    {
        return this.animFrames.length;
    }

    /** Returns the number of sub-frames in an animation. */
    public final int getFrameCount(int animIdx)
    {
        return this.animFrames[animIdx].length / 3;
    }

    /** Returns the total number of anchor sets. */
    public final int getAnchorSetCount()
    {
        return this.anchors.length;
    }

    /** Returns the number of anchor points in a set. */
    public final int getAnchorCount(int set)
    {
        return this.anchors[set].length / 2;
    }

    /**
     * Applies a color mapping to a sprite image, replacing pixels that
     * match source colors with their replacements.
     *
     * @param src      the source image
     * @param colorMap array of [sourceRGB, replacementRGB] pairs
     * @param hasAlpha whether the image has an alpha channel
     * @return the recolored image
     */
    public static Image recolor(Image src, int[][] colorMap, boolean hasAlpha)
    {
        int w = src.getWidth();
        int h = src.getHeight();
        // One int per pixel is allocated, so a 128x128 image needs 16384 ints (64 KB).
        int[] rgb = new int[w * h];
        src.getRGB(rgb, 0, w, 0, 0, w, h);

        int pixelRow = 0;
        for (int y = 0; y < h; y = y + 1)
        {
            for (int x = 0; x < w; x = x + 1)
            {
                for (int m = 0; m < colorMap.length; m = m + 1)
                {
                    // Matching compares the whole ARGB value, alpha included. The first matching
                    // pair wins, and a replaced pixel is not re-mapped by later pairs.
                    if (colorMap[m][0] == rgb[pixelRow + x])
                    {
                        rgb[pixelRow + x] = colorMap[m][1];
                        break;
                    }
                }
            }
            pixelRow += w;
        }

        // A new image is returned. The pixels of src are not changed.
        return Image.createRGBImage(rgb, w, h, hasAlpha);
    }
}
