import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// the main application class of this MIDlet
// the IMARPG class is simply the application entry point, that creates an instance of the game canvas
public class IMARPG extends MIDlet implements GameConstants
{

    ////////////////////////////////////////////////////////////////////////////////
    // global variables
    ////////////////////////////////////////////////////////////////////////////////

    static IMARPG instance;
    static GameCanvas canvas;

    ////////////////////////////////////////////////////////////////////////////////
    // MIDlet methods
    ////////////////////////////////////////////////////////////////////////////////

    public IMARPG()
    {
        instance = this;
        canvas = new GameCanvas();
    }
    ////////////////////////////////////////////////////////////////////////////////

    public void startApp()
    {
        Display.getDisplay( this ).setCurrent( canvas );

        ( new Thread( canvas ) ).start();    // create and start a thread for the game canvas
    }
    ////////////////////////////////////////////////////////////////////////////////

    public void pauseApp()
    {
        GameCanvas.paused = true;

        notifyPaused();
    }
    ////////////////////////////////////////////////////////////////////////////////

    public void destroyApp( boolean unconditional )
    {
        notifyDestroyed();
    }
}
