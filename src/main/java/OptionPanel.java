/*
 * Draws a bar with a text label on each side and an optional center image, each looked up by
 * resource id, where a negative id leaves that part out. setLabels changes them, and saveState and
 * restoreState keep one snapshot of the six label fields so they can be put back later; each
 * change requests a repaint. When FontMetrics.instance.state is 47, the normal bar is replaced by
 * an optional title or by nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionPanel extends Widget {
  public int leftText;
  public int rightText;
  public int icon;
  public byte leftFont;
  public byte centerFont;
  public byte rightFont;
  public byte font;
  public boolean visible = true;
  public boolean showTitle = false;
  private int[] savedLabels;
    
  public OptionPanel(short x, short y, short width, short height, byte font) {
    super(new Rect(x, y, x + width, y + height));
    
    this.font = font;
    mode = 0;
  }
  
  public final void setLabels(int leftText, byte leftFont, int icon, byte rightFont, int rightText, byte centerFont) {
    
    this.leftText = leftText;
    this.leftFont = leftFont;
    this.icon = icon;
    this.rightFont = rightFont;
    this.rightText = rightText;
    this.centerFont = centerFont;
    
    invalidate((byte)30);
  }
  
  public final void saveState() {
    if (savedLabels == null)
      savedLabels = new int[6];
    
    savedLabels[0] = leftText;
    savedLabels[1] = leftFont;
    savedLabels[2] = icon;
    savedLabels[3] = rightFont;
    savedLabels[4] = rightText;
    savedLabels[5] = centerFont;
  }
  
  /**
   * Does nothing if saveState has never run. The fonts were widened to int for storage and are
   * narrowed back here with byte casts.
   */
  public final void restoreState() {
    if (savedLabels == null)
      return;
    
    leftText = savedLabels[0];
    leftFont = (byte) savedLabels[1];
    icon = savedLabels[2];
    rightFont = (byte) savedLabels[3];
    rightText = savedLabels[4];
    centerFont = (byte) savedLabels[5];
    
    invalidate((byte)30);
  }
  
  public final void onEvent(byte event) {
    invalidate( (byte)30);
  }
      
  public final void paint(Graphics g, Rect clip) {
    if (clip == null) {
      g.setClip(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
     } else {
      g.setClip(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
      g.clipRect(clip.left, clip.top, clip.getWidth(), clip.getHeight()); 
    }
    
    if (FontMetrics.instance.state == 47) {
      if (showTitle){
        g.setColor(0x630a0a);
        g.fillRect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
        
        byte[] textRaw = ByteArrays.upperBytes(Resources.getAuxChunk(60));
        FontMetrics.drawText(textRaw, bounds.right - FontMetrics.measureText(textRaw, font) >> 1, bounds.top + ((bounds.getHeight() - FontMetrics.getFontHeight(font)) >> 1), g, font);
      }
      return;
    }
    
    // Draw background
    g.drawImage(Resources.images[18], bounds.left, bounds.top, 20);
    
    if (!visible)
      return;
    byte[] rawText;
    
    // Positions use bounds.right as the full width, so the halves are measured from x = 0 with a
    // 30-pixel gap left in the middle, and a - b >> 1 shifts the difference. With right at 240 and
    // a 40-pixel label, the left text starts at (105 - 40) >> 1 = 32 and the right text at 135 +
    // 32 = 167.
    if (leftText >= 0) {
      rawText = ByteArrays.upperBytes(Resources.getAuxChunk(leftText));
      FontMetrics.drawText(rawText, ((bounds.right - 30) >> 1) - FontMetrics.measureText(rawText, font) >> 1, bounds.top + ((bounds.getHeight() - FontMetrics.getFontHeight(font)) >> 1), g, font);
    }
    
    if (rightText >= 0) {
      rawText = ByteArrays.upperBytes(Resources.getAuxChunk(rightText));
      FontMetrics.drawText(rawText, ((bounds.right + 30) >> 1) + (((bounds.right - 30) >> 1) - FontMetrics.measureText(rawText, font) >> 1), bounds.top + ((bounds.getHeight() - FontMetrics.getFontHeight(font)) >> 1), g, font);
    }
    
    if (icon >= 0)
      g.drawImage(Resources.images[icon], (bounds.right - Resources.images[icon].getWidth()) / 2, bounds.top, 20);
  }
  
  public final void setVisible(boolean visible) {
    this.visible = visible;
    invalidate((byte)30);
  }
  
  public final String toString() {
    return "adr: " + hashCode() + "; type: " + getClass() + "; bounds: " + bounds;
  }
}
