import javax.microedition.lcdui.Graphics;

public final class GradientBox extends Widget {
  public int startColor, endColor;  
  public byte direction;
  
  /**
   * Solid fill by default; endColor -1 means no gradient.
   */
  public GradientBox(short x, short y, short width, short height, int color) {
    super(new Rect(x, y, width + x, height + y));
    this.startColor = color;
    this.endColor = -1;
    this.mode = 4;
  }
  
  public final void setColor(int color) {
    this.startColor = color;
    this.endColor = -1;
  }
  
  public final void onStateChange(byte event) {}
      
  public final void paint(Graphics g, Rect clip) {
    if (clip == null) {
      g.setClip(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
    } else {
      g.setClip(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
      g.clipRect(clip.left, clip.top, clip.getWidth(), clip.getHeight());
    }
    
    // The value -100 is a marker for diagonal black hatching every 2 pixels instead of a fill.
    if (-100 == startColor) {
      g.setColor(0);
      for (int x = bounds.left - bounds.getHeight(); x < bounds.right; x += 2)
        g.drawLine(x, bounds.top, x + bounds.getHeight(), bounds.bottom);
      return;
    }
    
    int r, g2, b, counter, end;
    if (endColor == -1) {
      g.setColor(startColor);
      g.fillRect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
      return;
    }
    
    // Only direction 1 draws a gradient; any other direction with an endColor set paints nothing.
    if (direction == 1) { // vertical
      // Colors here are read as four bytes from the top down, with the top byte shifted signed.
      int rStep = (endColor >> 24) - (startColor >> 24);
      int gStep = ((endColor >> 16) & 0xFF) - ((startColor >> 16) & 0xFF);
      int bStep = ((endColor >> 8) & 0xFF) - ((startColor >> 8) & 0xFF);
      int block = ((endColor) & 0xFF) - ((startColor) & 0xFF);
      end = bounds.getHeight();
      
      for (counter = 0; counter < end; counter++) {
        // Each row steps linearly from startColor toward endColor over the height; the last row
        // stops one step short.
        r = (startColor >> 24) + (counter * rStep) / end;
        g2 = ((startColor >> 16) & 0xFF) + (counter * gStep) / end;
        b = ((startColor >> 8) & 0xFF) + (counter * bStep) / end;
        int rb = (startColor & 0xFF) + (counter * block) / end;
        
        g.setColor((r << 24) | (g2 << 16) | (b << 8) | rb);
        g.drawLine(bounds.left, bounds.top + counter, bounds.right, bounds.top + counter);
      }
    }
  }
  
  public final String toString() {
    return "adr: " + hashCode() + "; type: " + getClass() + "; color1: " + startColor + "; color2: " + endColor + "; direction: " + direction + "; bounds: " + bounds;
  }
}
