// The game's MIDlet: shows GameCanvas and starts its loop.
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet
{
  static GameMidlet instance;

  GameCanvas canvas;

  protected final void startApp()
  {
    // A later startApp after a pause finds the canvas already set, so the canvas is created and
    // started only once.
    if ( canvas == null )
    {
      instance = this;
      canvas = new GameCanvas();
      Display.getDisplay( this ).setCurrent( canvas );
      canvas.start();
    }
  }

  protected final void pauseApp()
  {
  }

  protected final void destroyApp( boolean unconditional )
  {
  }
}
