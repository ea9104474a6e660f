import javax.microedition.lcdui.Graphics;

/**
 * Fills used by the canvas: a rectangle in the current colour at a given alpha, and a two-colour gradient.
 */
public interface TilePainter {

    public abstract void fillGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor, boolean horizontal);

    public abstract void fillTranslucent(Graphics g, int x, int y, int width, int height, int alpha);
}
