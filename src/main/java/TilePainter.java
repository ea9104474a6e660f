import javax.microedition.lcdui.Graphics;

/**
 * Callback through which the map view has single tiles drawn at pixel positions.
 */
public interface TilePainter {

    public abstract void drawTileAt(Graphics g, int draw, int tileId, int pixelX, int pixelY, int pixelSizeY, int type, boolean itemId);

    public abstract void drawTile(Graphics g, int frame, int x, int y, int pixelY, int pixelSizeY);
}
