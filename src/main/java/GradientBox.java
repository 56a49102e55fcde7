/*
 * Fills its bounds with one of three looks chosen by the color fields. It draws a diagonal black
 * hatch when startColor is -100, a solid fill when endColor is -1, or, when direction is 1, a
 * vertical gradient from startColor to endColor. The constructor and setColor both leave it in the
 * solid-fill case.
 */
import javax.microedition.lcdui.Graphics;

public final class GradientBox extends Widget {
  public int startColor, endColor;  
  public byte direction;
  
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
  
  public final void onEvent(byte event) {}
      
  public final void paint(Graphics g, Rect clip) {
    if (clip == null) {
      g.setClip(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
    } else {
      g.setClip(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
      g.clipRect(clip.left, clip.top, clip.getWidth(), clip.getHeight());
    }
    
    // Lines run at 45 degrees, one every 2 pixels, starting a full height left of the bounds so
    // the left corner is covered too.
    if (-100 == startColor) {
      g.setColor(0);
      for (int x = bounds.left - bounds.getHeight(); x < bounds.right; x += 2)
        g.drawLine(x, bounds.top, x + bounds.getHeight(), bounds.bottom);
      return;
    }
    
    int byte3, byte2, byte1, row, height;
    if (endColor == -1) {
      g.setColor(startColor);
      g.fillRect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
      return;
    }
    
    // Each of the four color bytes is interpolated per row as start + row * delta / height. With
    // height 10 and the low byte going from 0 to 255, row 5 gets 127. The last row stops one step
    // short of endColor.
    if (direction == 1) { // vertical
      int byte3Step = (endColor >> 24) - (startColor >> 24);
      int byte2Step = ((endColor >> 16) & 0xFF) - ((startColor >> 16) & 0xFF);
      int byte1Step = ((endColor >> 8) & 0xFF) - ((startColor >> 8) & 0xFF);
      int byte0Step = ((endColor) & 0xFF) - ((startColor) & 0xFF);
      height = bounds.getHeight();
      
      for (row = 0; row < height; row++) {
        byte3 = (startColor >> 24) + (row * byte3Step) / height;
        byte2 = ((startColor >> 16) & 0xFF) + (row * byte2Step) / height;
        byte1 = ((startColor >> 8) & 0xFF) + (row * byte1Step) / height;
        int byte0 = (startColor & 0xFF) + (row * byte0Step) / height;
        
        g.setColor((byte3 << 24) | (byte2 << 16) | (byte1 << 8) | byte0);
        g.drawLine(bounds.left, bounds.top + row, bounds.right, bounds.top + row);
      }
    }
  }
  
  public final String toString() {
    return "adr: " + hashCode() + "; type: " + getClass() + "; color1: " + startColor + "; color2: " + endColor + "; direction: " + direction + "; bounds: " + bounds;
  }
}
