import javax.microedition.lcdui.Graphics;

/**
 * An animated instance of a SpriteSheet. The sheet's anchor sets are the timelines: set a is
 * animation a, and its point k is one step that draws composite getAnchorX(a, k) (a drawAnimation
 * index) for getAnchorY(a, k) ticks. Fighter draws its base sheet the same way from this view's
 * animation and frame.
 */
public final class SpriteView
{
    public SpriteSheet sheet;
    public int x, y;
    public int animation;
    /** The current step of the animation. */
    public int frame;
    /** A play or playFor is still running. */
    public boolean busy;

    private int ticks;
    /** Ticks left of a playFor; 0 loops without end, -1 plays once. */
    private int ticksLeft;

    public SpriteView(SpriteSheet sheet)
    {
        this.sheet = sheet;
    }

    /** Advances one tick. */
    public void update()
    {
        // getAnchorY is the step's length in ticks. A length of 0 or 1 advances every tick.
        if (++ticks >= sheet.getAnchorY(animation, frame))
        {
            ticks = 0;
            // After a single play ends, each later tick steps past the end and back again, so the
            // last step stays shown.
            if (++frame >= sheet.getAnchorCount(animation))
            {
                // A single play holds its last step; the others start over.
                if (ticksLeft < 0) { frame--; busy = false; }
                else frame = 0;
            }
        }
        // Only a positive count runs down. After a playFor's duration busy clears whatever step is
        // showing, and the animation keeps looping.
        if (ticksLeft > 0 && --ticksLeft == 0) busy = false;
    }

    /** Loops an animation; it is not restarted when it already loops. */
    public void loop(int anim)
    {
        // An animation still running from play or playFor is restarted, even when it is the same
        // one.
        if (anim == animation && ticksLeft == 0 && !busy) return;
        start(anim, 0);
        // busy is cleared after start sets it, so a loop never reports busy.
        busy = false;
    }

    /** Plays an animation once; busy until its last step has run. */
    public void play(int anim)
    {
        start(anim, -1);
    }

    /** Plays an animation over and over for the given number of ticks. */
    public void playFor(int anim, int duration)
    {
        start(anim, duration);
    }

    private void start(int anim, int duration)
    {
        animation = anim;
        frame = 0;
        ticks = 0;
        ticksLeft = duration;
        busy = true;
    }

    public void draw(Graphics g, int anchor)
    {
        sheet.drawAnimation(g, sheet.getAnchorX(animation, frame), x, y, anchor);
    }
}
