import javax.microedition.lcdui.Graphics;

/**
 * Sprite for semi-transparent frame. 
 */
public class AlphaSprite extends SpriteFrame {
  
  /**
   * Stored as a signed byte; -1 reads as 0xFF, fully opaque, once masked with 0xFF.
   */
  private byte alpha = -1;
  /**
   * Starts at 0, which applyAlpha treats as pixels not yet prepared.
   */
  private byte prevAlpha;
  private int[] pixels;
  private byte[] pixelAlphas;
  private byte prevModes;
  
  final public boolean isAlphaSprite() {
    return true;
  }
  
  public AlphaSprite(SpriteFrame frame) {
    frame.copyTo(this);
    init(frame);
  }
  
  private AlphaSprite() {
    
  };
  
  private void init(SpriteFrame frame) {
    ResourceLoader.touch();
    pixels = new int[this.width * this.height];
    BaseCanvas.copyRegion(frame.image, pixels, 0, this.width,
        frame.regionX, frame.regionY, this.width, this.height);    
  }
  
  /**
   * Brings pixel alpha from prevAlpha to alpha. Alpha 0 changes nothing, since draw skips the
   * sprite anyway. While the sprite is still fully opaque on first use, preparation is put off.
   */
  private void applyAlpha() {
    if (alpha == 0) {
      // no need to apply
      return;
    } else if (prevAlpha == 0) {
      // prepare pixels on first use
      if ((alpha & 0xFF) == 0xFF)
        return; // fully opaque, nothing to do
      prepareAlpha();
      // prepareAlpha leaves visible pixels at 0xFF or at their own per-pixel alpha, so this is the
      // starting point for the change below.
      prevAlpha = (byte) (0xFF);
    }
    // In per-pixel mode the new alpha is pixelAlpha*(alpha+1)/256, taken from the top byte; e.g.
    // 255 with alpha 127 gives 255*128>>8 = 127.
    if (pixelAlphas != null) {
      // scale per-pixel alpha values
      int scale = ((alpha & 0xFF) + 1) << 16;
      for (int i = pixels.length-1; i >= 0; i--) 
        pixels[i] =  ((pixelAlphas[i] & 0xFF) * (scale) & 0xFF000000) | (pixels[i] & 0xFFFFFF);
    } else {
      // set global alpha value
      int delta = (alpha ^ prevAlpha) << 24;
      // XOR flips the top byte from prevAlpha to alpha; e.g. going from 0xFF to 0x80 uses a delta
      // of 0x7F. The 0xff00ff marker has top byte 0 and is left alone, so transparent pixels stay
      // invisible.
      for (int i = pixels.length-1; i >= 0; i--)
        if (pixels[i] != 0xff00ff)
          pixels[i] ^= delta;
    }
    prevAlpha = alpha;
  }
  
  /**
   * Initialize pixels alpha channel or set transparent fuchsia pixels.
   */
  private void prepareAlpha() {
    // Any alpha other than 0 or 0xFF means the frame has soft edges, so its own alphas must be
    // kept for scaling.
    boolean hasAlpha = false;
    for (int i = pixels.length-1; i >= 0; i--) {
      int pixelAlpha =  pixels[i] >>> 24;
      if ((pixelAlpha != 0) && (pixelAlpha != 0xff)) {
        hasAlpha = true;
        break;
      }
    }
    if (hasAlpha) {
      pixelAlphas = new byte[pixels.length];
      for (int i = pixels.length-1; i >= 0; i--) {
        pixelAlphas[i] = (byte) (pixels[i] >>> 24);
      }
    } else {
      // make visible pixels opaque, mark transparent ones as 0xff00ff
      for (int i = pixels.length-1; i >= 0; i--) {
        // Without soft alpha, every pixel becomes either opaque or the 0xff00ff marker, which the
        // global XOR path skips.
        int pix = pixels[i];
        if ((pix & 0xFF000000) != 0)
          pixels[i] = pix & 0xFFffff |  0xFF000000;
        else
          pixels[i] = 0xff00ff;
      }
    }
  }
  
  public void draw(Graphics g, int x, int y, int modes) {
    if (alpha == 0)
      return;
    renderAt(g, x + this.getScreenX(modes), y + this.getScreenY(modes), modes);
  }

  /**
   * Transform goes before alpha, and transform is given prevModes XOR modes, the change from the
   * stored modes rather than the modes themselves.
   */
  private void renderAt(Graphics g, int x, int y, int modes) {
    if (prevModes != modes)
      applyTransform(modes);
    if (alpha != prevAlpha)
      applyAlpha();
    BaseCanvas.drawPixels(g, pixels, 0, this.width, x, y, this.width, this.height, true);
  }
  
  public void setAlpha(int newAlpha) {
    // Only records the value; pixels change at the next draw. E.g. 255 is stored as -1 and later
    // read as 0xFF.
    alpha = (byte) newAlpha;
  }
  
  private void applyTransform(int modes) {
    SpriteFrame.transform(pixels, width, height, prevModes ^ modes);
    if (pixelAlphas != null)
      SpriteFrame.transform(pixelAlphas, width, height, prevModes ^ modes);
    prevModes = (byte) modes;
  }
  
  public SpriteFrame copy() {
    // Returns this instance, so every holder shares one pixel buffer and one alpha state.
    return this;
  }
  
}
