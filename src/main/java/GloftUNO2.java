/*
 * Runs the game as a MIDlet. The first startApp creates the Game screen, calls init and then
 * start. Later startApp calls put that same screen back on the display and resume it. pauseApp
 * forwards to the game's pause, and destroyApp sets Game.exitCode to -1 once a game exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftUNO2
  extends MIDlet
{
  public static GloftUNO2 instance;

  private static Game gameScreen = null;
  private static Display display = null;

  public GloftUNO2()
  {
    instance = this;
  }

  public final void startApp()
  {
    if (display == null)
      display = Display.getDisplay(this);

    if (gameScreen == null)
    {
      gameScreen = new Game(this, Display.getDisplay(this));
      gameScreen.init();
      gameScreen.start();
    }
    else
    {
      display.setCurrent(gameScreen);
      gameScreen.resume();
    }
  }

  public final void pauseApp()
  {
    gameScreen.pause();
  }

  public final void destroyApp(boolean unconditional)
  {
    if (gameScreen != null)
      Game.exitCode = -1;
  }
}
