import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one game canvas and makes it current, and keeps itself and the canvas
 * where GameCanvas and GameFlow reach them.
 */
public final class MIDletMM extends MIDlet
{
    public static MIDletMM m_MIDlet;
    /**
     * Null until the first startApp, which is how a first start is told from a resume.
     */
    public static GameCanvas m_CanvasMM;

    public MIDletMM()
    {
        // GameCanvas reads the app properties through m_MIDlet in its constructor.
        m_MIDlet = this;
        // The Display is made here, before GameCanvas starts the game thread that also asks for it.
        Display.getDisplay(this);
    }

    protected void startApp()
    {
        // startApp runs again after pauseApp; the canvas is then only resumed.
        if (m_CanvasMM == null)
        {
            m_CanvasMM = new GameCanvas();
        }
        else
        {
            m_CanvasMM.resume();
        }
        // Set on every start, so the canvas is shown again after a pause too.
        Display.getDisplay(this).setCurrent(m_CanvasMM);
    }

    protected void pauseApp()
    {
        GameCanvas.paused = true;
        m_CanvasMM.pause();
    }

    protected void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}
