/*
 * Wraps text with a bitmap font into a box painted as a filled, outlined slanted shape that can
 * slide open and, after an optional time, slide closed or vanish. The constructor measures the
 * wrapped lines, sets the starting drawn height and registers a timed label in a shared 25-slot
 * pending table. updateAll subtracts the wall-clock time since its previous call from every
 * pending label and expires those that reach zero. paintLabel both draws the box and advances any
 * slide by slideStep per paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Label
{
   /**
    * Flag 1 adds both slanted ends and flag 2 only the right one; 256 slides open, 512 slides
    * closed on expiry, and 1024 paints at the given top-left instead of centring above the point.
    */
   public short flags;
   public BitmapFont font;
   public char[][] lines;
   public short[] lineHeights;
   public int totalHeight;
   public int width; 
   public int drawHeight; 
   public int height;
   public int fillColor;
   public int lineColor;

   public int timeLeft;     // displayTimer
   public int slideStep; // slideAmount

   private static Label[] pending = new Label[25];

   public Label(String text, Image[] images,
                int w, int ht, BitmapFont font, int time,
                int fill, int line, int flags)
   {
      this.font = font;
      this.fillColor = fill;
      this.lineColor = line;
      this.flags = (short)flags;
      lines = this.font.wrapText(text, w-2);
      measure();      
      this.width = w;
      this.totalHeight += 4;
      if (ht < this.totalHeight) ht = this.totalHeight;
      this.height = ht;
      if ((this.flags & 256) != 0)
      {
         this.drawHeight = 2;
         // Opening starts at 2 pixels and grows by a quarter of the height per paint, e.g. height
         // 40 goes 2, 12, 22, 32, then clamps to 40.
         this.slideStep = this.height / 4;
      }
      else this.drawHeight = this.height;
      if (time > 0)
      {
         timeLeft = time;
         // The labels already pending are counted down to now first, so they lose no time.
         updateAll();
         register(this);
      }
   }

   private void expire()
   {
      timeLeft = 0;
      if ((flags & 512) != 0)
         // slide the label closed
         slideStep = -(height / 4);
      else
         drawHeight = 0;
   }

   private static void register(Label l)
   {
      // If all 25 slots are taken the label is not added, so its time never runs down.
      for (int i = 0; i < 25; i++)
         if (pending[i] == null)
         {
            pending[i] = l;
            return;
         }
   }

   private static long lastTime = 0L;

   public static void updateAll()
   {
      // The first call after a long idle gets a large delta, since lastTime is only refreshed here
      // (a timed construction calls this too).
      long previous = lastTime;
      lastTime = System.currentTimeMillis();
      long delta = lastTime - previous;

      for (int i = 0; i < 25; i++)
         if (pending[i] != null && pending[i].timeLeft > 0)
         {
            pending[i].timeLeft = (int)(pending[i].timeLeft - delta);
            if (pending[i].timeLeft <= 0)
            {
               pending[i].expire();
               pending[i] = null;
            }
         }
   }

   private void measure()
   {
      totalHeight = 0;
      lineHeights = new short[lines.length];
      for (int i = 0; i < lines.length; i++)
      {
         int[] metrics = font.getTextMetrics(lines[i], 0, lines[i].length);
         int yinc = metrics[3];
         lineHeights[i] = (short)yinc;
         totalHeight += yinc;
      }
   }

   public final void paintLabel(Graphics g, int x, int y)
   {
      int w = width;
      int h = drawHeight;

      if ((flags & 1024) == 0)
         y -= h + ((height - drawHeight) >> 1);
      int leftExt = (flags & 1) != 0 ? height / 6 : 0;
      int rightExt = (flags & 3) != 0 ? height / 6 : 0;
      int totalWidth = w + leftExt + rightExt;

      if ((flags & 1024) == 0)
      {
         // Centres the box on x and keeps it on screen, e.g. width 100 with 6-pixel ends spans
         // 112, so x 50 becomes -6 and is clamped to 6.
         x -= totalWidth >> 1;
         if (x - leftExt < 0) x = leftExt;
         if (x + w + rightExt > GameCanvas.screenWidth) x = GameCanvas.screenWidth - w - rightExt;
      }
      if (fillColor >= 0)
      {
         g.setColor(fillColor);
         g.fillRect(x, y, w, h);
         g.fillTriangle(x, y, x, y + h, x - leftExt, y + h);
         g.fillTriangle(x + w, y, x + w, y + h, x + w + rightExt, y);
      }
      if (lineColor >= 0)
      {
         g.setColor(lineColor);
         g.drawLine(x, y, x + w + rightExt, y);
         g.drawLine(x + w + rightExt, y, x + w, y + h);
         g.drawLine(x + w, y + h, x - leftExt, y + h);
         g.drawLine(x - leftExt, y + h, x, y);
      }
      // After closing, slideStep stays negative, so each later paint clamps drawHeight to 0 and
      // returns without drawing text.
      if (slideStep != 0)
      {
         drawHeight += slideStep;
         if (drawHeight > height)
         {
            drawHeight = height;
            slideStep = 0;
            return;
         }
         else if (drawHeight <= 0)
         {
            drawHeight = 0;
            return;
         }
      }
      else
      {
         for (int i = 0; i < lines.length; i++)
         {
            if (GameState.screen == 5 && y == 168) y += 20;
            font.drawSimple(g, lines[i], x + 2, y);
            y += lineHeights[i];
         }
      }
   }
}
