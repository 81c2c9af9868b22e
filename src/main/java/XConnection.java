import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and runs its frame thread.
 */
public class XConnection
    extends MIDlet {
  private GameCanvas canvas;

  protected void startApp() {
    // startApp runs again after a pause: the canvas and its thread are made only once.
    if (canvas == null) {
      canvas = new GameCanvas(this);
      canvas.startThread();
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp() {
    canvas.pauseGame();
  }

  public void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }

  /**
   * Opens a web page in the phone's browser: 0 the more-games page, 1 the ranking page. The
   * addresses are the JAD entries More-Games-URL and Ranking-URL. The callers end the game after it.
   */
  public void wap(byte page) {
    try {
      platformRequest(getAppProperty(page == 0 ? "More-Games-URL" : "Ranking-URL"));
    }
    catch (ConnectionNotFoundException ex) {
      ex.printStackTrace();
    }
  }
}
