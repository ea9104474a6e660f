/*
 * Hands the MIDlet lifecycle to one canvas: the first start creates and shows it, later starts and
 * pauses forward show and hide notifications, and destroy shuts it down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MCMIDlet extends MIDlet {
  public void destroyApp(boolean unconditional) {
    canvas.shutdown(3);
  }

  public void pauseApp() {
    canvas.hideNotify();
  }

  public void startApp() {
    if (canvas == null) {
      // first invocation, no pause
      canvas = new GameScreen(this);
      Display.getDisplay(this).setCurrent(canvas);
    } else {
      // resume from pause
      canvas.showNotify();
    }
  }

  private BaseCanvas canvas;
}
