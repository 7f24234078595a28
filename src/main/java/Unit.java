/*
 * Keeps three rectangular panels and a table of up to 32 drawable slots placed relative to them,
 * and paints both with slide and wipe effects driven by countdowns. A panel's state flags and
 * slideTimer feed computeClip, which narrows or shifts its area into the panel's clipRect and
 * clipOffset. tickAll lowers active panel timers by 10 per call and decayTimers lowers slot
 * countdowns, both stopping at zero. addSlot resolves an image, sprite sheet, text label or frame
 * image into slotObjects and records placement and clip settings in a parallel slots row, which
 * paintSlots walks in insertion order. initAll must run before the calls that use units, and
 * images and textTable must be set before slots that read them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit
{
   
   public static Unit[] units = new Unit[3];
   public static short slotCount; // index of next free slot
   /**
    * One row per slot: owner unit, item type, image index, absolute x and y, font page, mode (-1
    * unless an image), clip flags, clip countdown and group; slotObjects holds the matching
    * drawable.
    */
   public static short[][] slots = new short[32][10];
   public static Object[] slotObjects = new Object[32];
   
   public static Image[] images;
   public static TextTable textTable;
   public static boolean showBackground; 
   public static byte mode;
   
   public short[] rect = new short[4];
   public int color;
   public short slideTimer;
   public byte state;
   
   public short[] clipRect = new short[4];
   public short[] clipOffset = new short[2];
   
   private Unit() {}
   
   public static void initAll()
   {
      for (int i = 0; i < 3; i++) units[i] = new Unit();
   }

   public static void setRect(int i, int x, int y, int w, int h)
   {
      units[i].rect[0] = (short)x;
      units[i].rect[1] = (short)y;
      units[i].rect[2] = (short)w;
      units[i].rect[3] = (short)h;
   }

   public static void setState(int i, int color, byte state)
   {
      units[i].color = color;
      units[i].state = state;
      // The slide countdown starts at the panel width, so at 10 per tickAll a 120-wide panel
      // finishes in 12 calls.
      units[i].slideTimer = units[i].rect[2];
   }

   public static void resetAll()
   {
      for (int i = 0; i < 3; i++)
      {
         units[i].color = 0;
         units[i].state = 0;
         units[i].slideTimer = 0;
      }
   }

   public static int getRectX(int i) { return units[i].rect[0]; }
   public static int getRectY(int i) { return units[i].rect[1]; }

   public static void tickAll()
   {
      for (int i = 0; i < 3; i++)
         if (units[i].state != 0 && units[i].slideTimer > 0)
            if ((units[i].slideTimer -= 10) < 0) units[i].slideTimer = 0;
   }

   public static void paintUnit(Graphics g, int i)
   {
      units[i].computeClip(units[i].state, units[i].slideTimer);
      units[i].applyClip(g);
   }

   private void applyClip(Graphics g)
   {
      g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
   }

   private void computeClip(int flags, int timer)
   {
      int clipWidth = rect[2];
      int clipOffX = 0;
      int clipShiftX = 0;
      // Flag 2 shifts the content by the timer (right with 0x10, else left) and keeps the full
      // clip; otherwise flag 1 narrows the clip by the timer, keeping the right part with 0x10.
      // E.g. x 10, width 120, timer 40 and flags 0x11 give clip x 50, width 80.
      if ((flags & 2) != 0)
      {
         if ((flags & 0x10) != 0) clipOffX = timer;
         else clipOffX = -timer;
      }
      else if ((flags & 1) != 0)
      {
         clipWidth -= timer;
         if ((flags & 0x10) != 0) clipShiftX = timer;
      }
      clipRect[0] = (short)(clipShiftX > 0 ? rect[0] + clipShiftX : rect[0]);
      clipRect[1] = rect[1];
      clipRect[2] = (short)clipWidth;
      clipRect[3] = rect[3];
      clipOffset[0] = (short)clipOffX;
      clipOffset[1] = 0;
   }

   public static void addSlot(int itemType, int unitId, byte imageIndex,
                              short xPos, short yPos,
                              byte font, byte clipFlags, byte group,
                              boolean forceLayout)
   {
      int ownerX = getRectX(unitId);
      int ownerY = getRectY(unitId);
      // The default countdown is the width left between the item and the panel's right edge.
      int clip = units[unitId].rect[2] - xPos;

      switch (itemType)
      {
         case 0: slotObjects[slotCount] = images[imageIndex]; break;
         case 1:
            if (!Fighter.slotLoaded[imageIndex])
               Fighter.loadImages(imageIndex, "R3.PAK", "R5.PAK", true);
            slotObjects[slotCount] = Fighter.spriteSheets[imageIndex];
            break;
         case 2:
         {
            int foreground = -1;
            int background = -1;
            // In layout mode 1 or when forced, the label gets colours and a fixed width of 147;
            // otherwise both colours are -1 and only text is drawn. Time 0 keeps it out of Label's
            // pending table, and flag 1024 places it at its top-left.
            if (GameState.layoutMode == 1 || forceLayout)
            {
               foreground = (unitId == 2) ? 0xFFFFFF : 0xFFFF9E;
               background = 0;
               clip = 147;
            }
            // Label(text, images, width, height, font, time, fill, line, flags)
            Label label = new Label(textTable.getString(imageIndex),
               null, clip, -1,
               GameFlow.fontSmall,
               0, foreground, background,
               1024);
            slotObjects[slotCount] = label;
            break;
         }
         case 3:
         {
            // Type 3 picks one of a pair of images by GameFlow.keyPressed; a nonzero index names
            // the first of two consecutive entries.
            int frameIdx = GameFlow.keyPressed ? 0 : 1;
            slotObjects[slotCount] = (imageIndex == 0)
               ? GameFlow.frameImages[frameIdx]
               : images[imageIndex + frameIdx];
            break;
         }
      }

      // slotCount must stay below 32 until release resets it.
      slots[slotCount][0] = (short)unitId; // ownerIdx
      slots[slotCount][1] = (short)itemType; // type
      slots[slotCount][2] = imageIndex; // imageIdx
      slots[slotCount][3] = (short)(xPos + ownerX); // absX
      slots[slotCount][4] = (short)(yPos + ownerY); // absY
      slots[slotCount][5] = font; // font
      slots[slotCount][6] = (short)((itemType == 0) ? mode : -1); // mode
      slots[slotCount][7] = clipFlags; // clipFlags
      // The clip countdown is stored only when clipFlags has bit 0 or 1 set; paintSlots reads
      // this value as the timer for computeClip.
      slots[slotCount][8] = (short)((clipFlags & 3) != 0 ? clip : 0); // clipRemaining
      slots[slotCount][9] = group; // group
      slotCount++;
   }

   public static void decayTimers(int amount)
   {
      for (int i = 0; i < slotCount; i++)
         if ((slots[i][8] -= amount) < 0) slots[i][8] = 0;
   }

   public static void release()
   {
      if (images != null)
      {
         for (int i = images.length - 1; i >= 0; i--) images[i] = null;
         images = null;
      }
      if (slotObjects != null)
         for (int i = 31; i >= 0; i--) slotObjects[i] = null;
      slotCount = 0;
      TextTable.unload(textTable);
      textTable = null;
      System.gc();
      Thread.yield();
   }

   public static void paintSlots(Graphics g)
   {
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if (showBackground) GameState.paintBackground(g);

      for (int i = 0; i < slotCount; i++)
      {
         int itemType = slots[i][1];
         int absX = slots[i][3];
         int absY = slots[i][4];
         int fontStyle = slots[i][5];
         int ownerIdx = slots[i][0];
         int clipFlags = slots[i][7];
         int clipTimer = slots[i][8];
         int group = slots[i][9];

         if (itemType == 2)
         {
            // Text label: drawn when ungrouped or when its group is active
            if (group == 0 || (group > 0 && GameState.activeGroup == group))
            {
               g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               GameFlow.fontSmall.selectPage(fontStyle);
               ((Label)slotObjects[i]).paintLabel(g, absX, absY);
            }
         }
         else
         {
            // Non-label items: apply clip rect
            if (slots[i][6] >= 0)
               paintUnit(g, GameState.clipUnit);
            else if (clipFlags != 0 && clipTimer > 0)
            {
               // computeClip overwrites the owner's shared clipRect and clipOffset, so the owner's
               // later applyClip uses this slot's values.
               units[ownerIdx].computeClip(clipFlags, clipTimer);
               if ((clipFlags & 2) != 0)
               {
                  absX += units[ownerIdx].clipOffset[0];
                  absY += units[ownerIdx].clipOffset[1];
               }
               else units[ownerIdx].applyClip(g);
            }
            else if (((clipFlags | units[ownerIdx].state) & 4) != 0)
               paintUnit(g, ownerIdx);
            else g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            switch (itemType)
            {
               case 0: g.drawImage((Image)slotObjects[i], absX, absY, Graphics.TOP | Graphics.LEFT); break;
               case 1:
                  // Sprite sheets are clipped to the owner's last computed rectangle, which
                  // replaces the clip chosen above.
                  units[ownerIdx].applyClip(g);
                  ((SpriteSheet)slotObjects[i]).drawAnimation(g, 5, absX, absY, 0);
                  break;
               case 3:
               {
                  Image img = (Image)slotObjects[i];
                  // Frame images replace any chosen clip with their own bounds.
                  g.setClip(absX, absY, img.getWidth(), img.getHeight());
                  g.drawImage(img, absX, absY, Graphics.TOP | Graphics.LEFT);
                  break;
               }
            }
         }
      }
      GameFlow.fontSmall.selectPage(0);
   }

   public static void paintAll(Graphics g)
   {
      for (int i = 0; i < 3; i++) units[i].paintSelf(g);
   }

   private void paintSelf(Graphics g)
   {
      computeClip(state, slideTimer);
      g.setClip(rect[0], rect[1], rect[2], rect[3]);
      g.setColor(color);
      // The fill is clipped to the full panel, so as the timer falls the shifted or narrowed fill
      // grows back to cover it.
      g.fillRect(clipRect[0] + clipOffset[0], clipRect[1] + clipOffset[1], clipRect[2], clipRect[3]);
   }
}
